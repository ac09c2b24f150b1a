// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.nio.ByteBuffer;

public interface CommandEncoder {
	RenderPass createRenderPass(RenderPassDescriptor descriptor);

	void clearDepthTexture(GpuTexture texture, double depth);

	void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY, int sourceX, int sourceY, int width, int height);

	void writeToBuffer(GpuBufferSlice slice, ByteBuffer data);

	void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int depthOrLayer, int destX, int destY, int width, int height);

	void copyToBuffer(GpuBufferSlice source, GpuBufferSlice destination);

	TransientMemory transientMemory();

	interface TransientMemory {
		GpuBufferSlice uploadGpu(ByteBuffer data, int alignment, int minSize);
	}
}
