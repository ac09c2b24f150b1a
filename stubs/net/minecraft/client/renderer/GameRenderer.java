// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.util.Optional;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;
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
		// The scene's model-view matrix, in a uniform buffer (usage 0x80) that the pass carries.
		ByteBuffer matrix = MemoryUtil.memAlloc(64);
		new Matrix4f().get(matrix);
		GpuBuffer transforms = RenderSystem.getDevice().createBuffer(() -> "DynamicTransforms", 0x80, matrix);
		MemoryUtil.memFree(matrix);
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "Level")
				.withColorAttachment(view, Optional.of(new Vector4f(0.5F, 0.7F, 1.0F, 1.0F)))
				.withRenderArea(new RenderPass.RenderArea(0, 0, color.getWidth(0), color.getHeight(0))).build())) {
			pass.setUniform("DynamicTransforms", transforms.slice());
			pass.setPipeline(pipeline);
			pass.setVertexBuffer(0, vertices.slice());
			pass.draw(vertexCount, 1, 0, 0);
		}
		transforms.close();
		view.close();
	}
}
