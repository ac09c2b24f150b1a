// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.RenderPassBackend;

import java.nio.ByteBuffer;

public class FrontendCommandEncoder implements CommandEncoder {
	private final CommandEncoderBackend backend;
	private boolean inRenderPass;

	public FrontendCommandEncoder(CommandEncoderBackend backend) {
		this.backend = backend;
	}

	public CommandEncoderBackend backend() {
		return backend;
	}

	public boolean isInRenderPass() {
		return inRenderPass;
	}

	@Override
	public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
		RenderPassBackend pass = backend.createRenderPass(descriptor);
		inRenderPass = true;
		return new FrontendRenderPass(pass, descriptor.renderArea(), () -> {
			backend.submitRenderPass();
			inRenderPass = false;
		});
	}

	@Override
	public void copyToBuffer(GpuBufferSlice source, GpuBufferSlice destination) {
		backend.copyToBuffer(source, destination);
	}

	@Override
	public TransientMemory transientMemory() {
		return backend.transientMemory();
	}

	@Override
	public void clearDepthTexture(GpuTexture texture, double depth) {
		throw new UnsupportedOperationException("depth clears are not part of the renderer stand-in yet");
	}

	@Override
	public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY, int sourceX, int sourceY, int width, int height) {
		throw new UnsupportedOperationException("texture copies are not part of the renderer stand-in yet");
	}

	@Override
	public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
		throw new UnsupportedOperationException("buffer writes are not part of the renderer stand-in yet");
	}

	@Override
	public void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int depthOrLayer, int destX, int destY, int width, int height) {
		backend.writeToTexture(texture, data, mipLevel, depthOrLayer, destX, destY, width, height);
	}
}
