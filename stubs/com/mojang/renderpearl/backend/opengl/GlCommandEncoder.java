// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.opengl;

import java.nio.ByteBuffer;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;

/**
 * GL runs commands as they are made: a render pass binds its framebuffer, viewport and clears at
 * once, and submitting it flushes.
 */
public class GlCommandEncoder implements CommandEncoderBackend {
	private final GlDevice device;

	public GlCommandEncoder(GlDevice device) {
		this.device = device;
	}

	@Override
	public GlRenderPass createRenderPass(RenderPassDescriptor descriptor) {
		List<FrameBufferAttachment> colors = descriptor.colorAttachments().stream()
			.map(attachment -> (FrameBufferAttachment) attachment.textureView()).toList();
		FrameBufferAttachment depth = descriptor.depthAttachment() == null ? null : (FrameBufferAttachment) descriptor.depthAttachment().textureView();
		GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, device.frameBufferCache().getFbo(device.directStateAccess(), colors, depth));
		int[] buffers = new int[colors.size()];
		for (int i = 0; i < buffers.length; i++) {
			buffers[i] = GL30C.GL_COLOR_ATTACHMENT0 + i;
		}
		GL30C.glDrawBuffers(buffers);
		var area = descriptor.renderArea();
		GlStateManager._viewport(area.x(), area.y(), area.width(), area.height());
		for (int i = 0; i < buffers.length; i++) {
			int index = i;
			descriptor.colorAttachments().get(i).clearValue().ifPresent(color -> GL30C.glClearBufferfv(GL11C.GL_COLOR, index,
				new float[] { color.x(), color.y(), color.z(), color.w() }));
		}
		if (depth != null) {
			descriptor.depthAttachment().clearValue().ifPresent(value -> {
				GlStateManager._depthMask(true);
				GL30C.glClearBufferfv(GL11C.GL_DEPTH, 0, new float[] { (float) value });
			});
		}
		return new GlRenderPass();
	}

	@Override
	public void submitRenderPass() {
		GL11C.glFlush();
	}

	@Override
	public void copyToBuffer(GpuBufferSlice source, GpuBufferSlice destination) {
		GlStateManager._glBindBuffer(GL31C.GL_COPY_READ_BUFFER, ((GlBuffer) source.buffer()).handle());
		GlStateManager._glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, ((GlBuffer) destination.buffer()).handle());
		GL31C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER, source.offset(), destination.offset(), source.length());
	}

	@Override
	public void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int depthOrLayer, int destX, int destY, int width, int height) {
		GlStateManager._bindTexture(((GlTexture) texture).glId());
		GlStateManager._pixelStore(GL11C.GL_UNPACK_ALIGNMENT, 1);
		GlStateManager._texSubImage2D(GL11C.GL_TEXTURE_2D, mipLevel, destX, destY, width, height,
			GlConst.toGlExternalId(texture.getFormat()), GlConst.toGlType(texture.getFormat()), data);
	}

	/**
	 * Each upload gets its own buffer, freed once the GPU is past the frame.
	 */
	@Override
	public CommandEncoder.TransientMemory transientMemory() {
		return (data, alignment, minSize) -> {
			ByteBuffer copy = ByteBuffer.allocateDirect(Math.max(data.remaining(), minSize)).put(data.duplicate()).clear();
			GlBuffer buffer = device.createBuffer(() -> "transient", 0, copy);
			RenderSystem.queueFencedTask(buffer::close);
			return buffer.slice();
		};
	}
}
