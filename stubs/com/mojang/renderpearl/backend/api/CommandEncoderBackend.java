// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.api;

import java.nio.ByteBuffer;

import com.mojang.renderpearl.api.textures.GpuTexture;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;

public interface CommandEncoderBackend {
	RenderPassBackend createRenderPass(RenderPassDescriptor descriptor);

	void submitRenderPass();

	void copyToBuffer(GpuBufferSlice source, GpuBufferSlice destination);

	CommandEncoder.TransientMemory transientMemory();

	/**
	 * Tightly packed pixels of the texture's format.
	 */
	void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int depthOrLayer, int destX, int destY, int width, int height);
}
