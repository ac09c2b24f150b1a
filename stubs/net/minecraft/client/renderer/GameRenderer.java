// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer;

import java.util.Optional;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import org.joml.Vector4f;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class GameRenderer {
	private final RenderTarget mainRenderTarget;
	private final GpuTextureView levelLightmap;

	public GameRenderer(RenderTarget mainRenderTarget, GpuTextureView levelLightmap) {
		this.mainRenderTarget = mainRenderTarget;
		this.levelLightmap = levelLightmap;
	}

	public RenderTarget mainRenderTarget() {
		return mainRenderTarget;
	}

	public GpuTextureView levelLightmap() {
		return levelLightmap;
	}

	/**
	 * The world's pass: the main target, cleared to the sky colour, and the scene's vertices drawn
	 * as triangles with the given pipeline.
	 */
	public void renderLevel(CompiledRenderPipeline pipeline, GpuBuffer vertices, int vertexCount) {
		var color = mainRenderTarget.getColorTexture();
		var view = RenderSystem.getDevice().createTextureView(color, 0, 1);
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "Level")
				.withColorAttachment(view, Optional.of(new Vector4f(0.5F, 0.7F, 1.0F, 1.0F)))
				.withRenderArea(new RenderPass.RenderArea(0, 0, color.getWidth(0), color.getHeight(0))).build())) {
			pass.setPipeline(pipeline);
			pass.setVertexBuffer(0, vertices.slice());
			pass.draw(vertexCount, 1, 0, 0);
		}
	}
}
