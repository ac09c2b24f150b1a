package net.irisshaders.iris.uniforms.custom;

import java.util.List;

import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;
import net.irisshaders.iris.uniforms.custom.cached.CachedUniform;

/**
 * The pack's custom uniforms that change once per frame; each is bound to the holder by name.
 */
public class CustomUniforms {
	private final List<CachedUniform> uniforms;

	public CustomUniforms(List<CachedUniform> uniforms) {
		this.uniforms = List.copyOf(uniforms);
	}

	public List<CachedUniform> frameUniforms() {
		return uniforms;
	}

	public void assignTo(BufferUniformHolder holder) {
		uniforms.forEach(holder::bindCachedUniform);
	}
}
