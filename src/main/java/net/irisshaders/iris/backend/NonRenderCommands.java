package net.irisshaders.iris.backend;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

import net.irisshaders.iris.shaderpack.FilledIndirectPointer;

import org.joml.Vector3i;
import org.joml.Vector4f;

/**
 * Work a backend records outside of any render pass: dispatches, clears, copies and mipmaps.
 */
public interface NonRenderCommands {
	void dispatch(ComputePipeline pipeline, Vector3i groups, FilledIndirectPointer indirect);

	void generateMipmaps(GpuTexture texture, boolean linear);

	/**
	 * Copies the top level from the origin of source to the origin of destination.
	 */
	default void copyTexture(GpuTexture source, GpuTexture destination, int width, int height) {
		RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(source, destination, 0, 0, 0, 0, 0, width, height);
	}

	void clearColors(List<GpuTextureView> colors, Vector4f color);

	void generateDepthMips(GpuTexture texture);
}
