/*
 * An immutable backend pipeline whose lifetime follows its shader: isClosed asks the shader, and
 * close releases nothing.
 */
package net.irisshaders.iris.pipeline;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.pipeline.programs.ExtendedShader;

// Pairs an Iris shader with its source pipeline, its vertex formats and the uniform
// descriptions collected from the source pipeline's bind groups.
public record IrisRenderPipeline(ExtendedShader shader, RenderPipeline source, List<VertexFormat> vertexFormats,
								 Map<String, BindGroupLayout.UniformDescription> uniforms) implements BackendRenderPipeline {
	public IrisRenderPipeline(ExtendedShader shader, RenderPipeline source, List<VertexFormat> vertexFormats) {
		this(shader, source, vertexFormats, uniforms(source));
	}

	/**
	 * Copies make both collections read-only; Map.copyOf also rejects null names or descriptions
	 * and does not keep the collected order.
	 */
	public IrisRenderPipeline {
		vertexFormats = Collections.unmodifiableList(new ArrayList<>(vertexFormats));
		uniforms = Map.copyOf(uniforms);
	}

	private static Map<String, BindGroupLayout.UniformDescription> uniforms(RenderPipeline source) {
		LinkedHashMap<String, BindGroupLayout.UniformDescription> uniforms = new LinkedHashMap<>();
		// Groups are walked in order, and a later uniform with the same name replaces an earlier
		// one, so when two groups declare one name the last group's description is kept.
		for (BindGroupLayout group : source.getBindGroupLayouts()) {
			for (BindGroupLayout.UniformDescription uniform : group.uniforms()) {
				uniforms.put(uniform.name(), uniform);
			}
		}
		return uniforms;
	}

	public boolean isClosed() {
		return shader.isClosed();
	}

	public void close() {
		// the shader is not owned here
	}
}
