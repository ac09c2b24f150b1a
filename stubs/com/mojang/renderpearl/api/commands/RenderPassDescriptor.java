// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import org.joml.Vector4fc;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public record RenderPassDescriptor(Supplier<String> label, List<Attachment<Optional<Vector4fc>>> colorAttachments,
								   Attachment<OptionalDouble> depthAttachment, RenderPass.RenderArea renderArea) {
	public static Builder builder(Supplier<String> label) {
		return new Builder(label);
	}

	public record Attachment<T>(GpuTextureView textureView, T clearValue) {
	}

	public static final class Builder {
		private final Supplier<String> label;
		private final List<Attachment<Optional<Vector4fc>>> colors = new ArrayList<>();
		private Attachment<OptionalDouble> depth;
		private RenderPass.RenderArea area;

		private Builder(Supplier<String> label) {
			this.label = label;
		}

		public Builder withColorAttachment(GpuTextureView view, Optional<Vector4fc> clear) {
			colors.add(new Attachment<>(view, clear));
			return this;
		}

		public Builder withDepthAttachment(GpuTextureView view, OptionalDouble clear) {
			depth = new Attachment<>(view, clear);
			return this;
		}

		public Builder withRenderArea(RenderPass.RenderArea area) {
			this.area = area;
			return this;
		}

		public RenderPassDescriptor build() {
			return new RenderPassDescriptor(label, List.copyOf(colors), depth, area);
		}
	}
}
