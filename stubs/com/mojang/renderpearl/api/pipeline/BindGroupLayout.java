// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

public record BindGroupLayout(List<UniformDescription> uniforms) {
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * A uniform; texel buffers also name the format their texels are read as (null otherwise).
	 */
	public record UniformDescription(String name, UniformType type, GpuFormat gpuFormat) {
		public UniformDescription(String name, UniformType type) {
			this(name, type, null);
		}
	}

	public static final class Builder {
		private final List<UniformDescription> uniforms = new ArrayList<>();

		public Builder withUniform(String name, UniformType type) {
			uniforms.add(new UniformDescription(name, type));
			return this;
		}

		public BindGroupLayout build() {
			return new BindGroupLayout(List.copyOf(uniforms));
		}
	}
}
