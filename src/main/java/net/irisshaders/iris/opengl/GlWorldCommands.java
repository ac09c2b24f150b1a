/*
 * Records world-pass draws onto OpenGL and forwards the remaining render-pass calls to a wrapped
 * backend pass. setVertexBuffer and setIndexBuffer only store state, and bindPipeline binds at
 * once. prepareDraw then pushes the stored vertices and element buffer to GL right before each
 * draw. Every draw path ends with an all-bits memory barrier when the bound pipeline writes
 * storage. Buffer textures for texel-buffer uniforms are cached per slice and format, then
 * released through a fenced task in end, which close calls for passes this object created itself.
 */
package net.irisshaders.iris.opengl;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.opengl.GlConst;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.backend.ForwardingRenderPass;
import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.WorldPassCommands;
import net.irisshaders.iris.gl.IrisRenderSystem;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.ARBBaseInstance;
import org.lwjgl.opengl.ARBTextureBufferRange;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryUtil;

public final class GlWorldCommands extends ForwardingRenderPass implements WorldPassCommands {
	private final CommandEncoderBackend encoder;
	/**
	 * True only when this object created the backend pass through the descriptor constructor; only
	 * then does close submit the pass and run end.
	 */
	private final boolean owned;
	/**
	 * Indexed by vertex slot; a slot of 16 or more makes setVertexBuffer throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private final GpuBufferSlice[] vertices = new GpuBufferSlice[16];
	/**
	 * Keyed by buffer handle, offset, length and format so repeated requests for the same range
	 * reuse one texture; emptied by end.
	 */
	private final Map<TexelBufferKey, TexelBufferView> texels = new HashMap<>();
	/**
	 * The pass area that disableScissor clips to.
	 */
	private final RenderPass.RenderArea area;

	/**
	 * Guards close so a second call submits nothing.
	 */
	private boolean closed;
	private GpuBuffer indices;
	/**
	 * Means 32-bit indices until setIndexBuffer is called.
	 */
	private IndexType indexType = IndexType.INT;
	private GlGraphicsShader.Pipeline pipeline;
	private boolean storageWrites;

	public GlWorldCommands(CommandEncoderBackend encoder, RenderPassDescriptor descriptor) {
		// Creates the backend pass from the descriptor and marks it owned, so close will submit
		// it.
		this(encoder, encoder.createRenderPass(descriptor), descriptor.renderArea(), true);
	}

	public GlWorldCommands(CommandEncoderBackend encoder, RenderPassBackend pass, RenderPass.RenderArea area, boolean owned) {
		super(pass);
		this.encoder = encoder;
		this.owned = owned;
		this.area = area;
	}

	@Override
	public void setViewport(int x, int y, int width, int height) {
		GlStateManager._viewport(x, y, width, height);
	}

	@Override
	public void pushConstants(ByteBuffer data) {
		if (pipeline == null) throw new IllegalStateException("no graphics pipeline bound");
		// Requires bindPipeline first. The bytes are copied into transient GPU memory aligned to
		// the device's minimum uniform offset alignment, and the resulting slice is handed to the
		// pipeline.
		pipeline.pushConstants(upload(data, RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment()));
	}

	@Override
	public void close() {
		if (owned && !closed) {
			closed = true;
			encoder.submitRenderPass();
			end();
		}
	}

	// Pipelines are bound through bindPipeline instead, so nothing is recorded here.
	@Override
	public void setPipeline(BackendRenderPipeline pipeline) {}

	@Override
	public void setUniform(int index, Object value) {}

	@Override
	public void setVertexBuffer(int slot, GpuBufferSlice slice) {
		vertices[slot] = slice;
	}

	@Override
	public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
		indices = buffer;
		indexType = type;
	}

	@Override
	public void enableScissor(int x, int y, int width, int height) {
		GlStateManager._enableScissorTest();
		GlStateManager._scissorBox(x, y, width, height);
	}

	// Instead of turning the scissor test off, clip to the whole pass area.
	@Override
	public void disableScissor() {
		enableScissor(area.x(), area.y(), area.width(), area.height());
	}

	private GpuBufferSlice upload(ByteBuffer data, int alignment) {
		return encoder.transientMemory().uploadGpu(data, alignment, 128);
	}

	@Override
	public void bindPipeline(GraphicsPipeline pipeline) {
		// The cast throws ClassCastException for any other pipeline type. hasStorageWrites is
		// cached so each draw checks a field rather than asking the pipeline.
		this.pipeline = (GlGraphicsShader.Pipeline) pipeline;
		this.storageWrites = this.pipeline.hasStorageWrites();
		this.pipeline.bind();
	}

	@Override
	public void setAttachments(List<GpuTextureView> colors, GpuTextureView depth, RenderPass.RenderArea area) {
		int framebuffer = GlRenderBackend.getFramebuffer(colors, depth);
		GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);

		// One draw buffer per color view in order: three views give GL_COLOR_ATTACHMENT0, 1 and 2,
		// and an empty list gives no draw buffers.
		int[] buffers = new int[colors.size()];
		for (int index = 0; index < buffers.length; index++) {
			buffers[index] = GL30C.GL_COLOR_ATTACHMENT0 + index;
		}
		IrisRenderSystem.drawBuffers(framebuffer, buffers);
	}

	// Creates one buffer texture per slice and format; without ranged texture buffers a
	// partial slice is copied into its own buffer first.
	@Override
	public long getTexelBufferView(GpuBufferSlice slice, GpuFormat format) {
		// Two requests for the same buffer with equal offset, length and format make equal keys
		// and so share a texture; the int texture name is returned widened to long.
		TexelBufferKey key = new TexelBufferKey(((GlBuffer) slice.buffer()).handle(), slice.offset(), slice.length(), format);
		return texels.computeIfAbsent(key, ignored -> {
			int texture = GlStateManager._genTexture();
			GL11C.glBindTexture(GL31C.GL_TEXTURE_BUFFER, texture);

			GpuBuffer copy = null;
			int internalFormat = GlConst.toGlInternalId(format);
			// Ranged binding is tried first through the extension, then through GL 4.3 core.
			// Without either, a slice covering the whole buffer (offset 0, length equal to the
			// buffer size) is bound directly, and any other slice takes the copy path.
			if (GL.getCapabilities().GL_ARB_texture_buffer_range) {
				ARBTextureBufferRange.glTexBufferRange(GL31C.GL_TEXTURE_BUFFER, internalFormat, key.buffer(), slice.offset(), slice.length());
			} else if (GL.getCapabilities().OpenGL43) {
				GL43C.glTexBufferRange(GL31C.GL_TEXTURE_BUFFER, internalFormat, key.buffer(), slice.offset(), slice.length());
			} else if (slice.offset() == 0L && slice.length() == slice.buffer().size()) {
				GL31C.glTexBuffer(GL31C.GL_TEXTURE_BUFFER, internalFormat, key.buffer());
			} else {
				// The copy is kept in the view so end can close it together with the texture.
				copy = RenderSystem.getDevice().createBuffer(() -> "Iris buffer texture slice", 264, slice.length());
				encoder.copyToBuffer(slice, copy.slice());
				GL31C.glTexBuffer(GL31C.GL_TEXTURE_BUFFER, internalFormat, ((GlBuffer) copy).handle());
			}
			return new TexelBufferView(texture, copy);
		}).texture();
	}

	// Frees the buffer textures and copies once the GPU is done with them.
	@Override
	public void end() {
		// Nothing was created, so no fenced task is queued.
		if (texels.isEmpty()) return;
		// Snapshot the views before clearing the map, since the deferred task runs after the fence
		// and must still reach them.
		List<TexelBufferView> textures = List.copyOf(texels.values());
		RenderSystem.queueFencedTask(() -> {
			textures.forEach(view -> {
				GlStateManager._deleteTexture(view.texture());
				if (view.buffer() != null) view.buffer().close();
			});
		});
		texels.clear();
	}

	private record TexelBufferKey(int buffer, long offset, long length, GpuFormat format) {}

	private record TexelBufferView(int texture, GpuBuffer buffer) {}

	/**
	 * Requires a bound pipeline, which is dereferenced here. With no index buffer set, the element
	 * array binding is left as it is.
	 */
	private void prepareDraw() {
		pipeline.bindVertices(vertices);
		if (indices != null) GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, ((GlBuffer) indices).handle());
	}

	/**
	 * Any index type other than INT is treated as 16-bit, both here and in getIndexSize.
	 */
	private int getGlIndexType() {
		return indexType == IndexType.INT ? GL11C.GL_UNSIGNED_INT : GL11C.GL_UNSIGNED_SHORT;
	}

	private int getIndexSize() {
		return indexType == IndexType.INT ? Integer.BYTES : Short.BYTES;
	}

	private void applyStorageBarrier() {
		// Uses all barrier bits so later commands see the storage writes of the previous draw;
		// skipped for pipelines without storage writes.
		if (storageWrites) IrisRenderSystem.memoryBarrier(GL42C.GL_ALL_BARRIER_BITS);
	}

	@Override
	public void draw(int vertexCount, int instanceCount, int firstVertex, int baseInstance) {
		prepareDraw();
		drawArrays(vertexCount, instanceCount, firstVertex, baseInstance);
	}

	private void drawArrays(int vertexCount, int instanceCount, int firstVertex, int baseInstance) {
		// A zero base instance uses the core instanced call, while a nonzero one needs the
		// ARB_base_instance entry point.
		if (baseInstance == 0) {
			GL31C.glDrawArraysInstanced(pipeline.getTopology(), firstVertex, vertexCount, instanceCount);
		} else {
			ARBBaseInstance.glDrawArraysInstancedBaseInstance(pipeline.getTopology(), firstVertex, vertexCount, instanceCount, baseInstance);
		}
		applyStorageBarrier();
	}

	@Override
	public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance) {
		prepareDraw();
		drawElements(indexCount, instanceCount, firstIndex, baseVertex, baseInstance);
	}

	private void drawElements(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance) {
		if (baseInstance == 0) {
			// The element buffer byte offset is firstIndex times the index size, computed in long:
			// firstIndex 6 gives 24 bytes with INT indices and 12 with 16-bit ones.
			GL32C.glDrawElementsInstancedBaseVertex(pipeline.getTopology(), indexCount, getGlIndexType(), (long) firstIndex * getIndexSize(), instanceCount, baseVertex);
		} else {
			ARBBaseInstance.glDrawElementsInstancedBaseVertexBaseInstance(pipeline.getTopology(), indexCount, getGlIndexType(), (long) firstIndex * getIndexSize(), instanceCount, baseVertex, baseInstance);
		}
		applyStorageBarrier();
	}

	@Override
	public void drawIndirect(GpuBufferSlice commands, int drawCount) {
		prepareDraw();
		// Commands are read from the slice's buffer starting at its offset. The stride 16 is the
		// size of the standard four-uint DrawArraysIndirectCommand.
		GlStateManager._glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, ((GlBuffer) commands.buffer()).handle());
		GL43C.glMultiDrawArraysIndirect(pipeline.getTopology(), commands.offset(), drawCount, 16);
		applyStorageBarrier();
	}

	@Override
	public void drawIndexedIndirect(GpuBufferSlice commands, int drawCount) {
		prepareDraw();
		GlStateManager._glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, ((GlBuffer) commands.buffer()).handle());
		// Stride 20 matches the standard five-uint DrawElementsIndirectCommand; indices come from
		// the element buffer bound in prepareDraw.
		GL43C.glMultiDrawElementsIndirect(pipeline.getTopology(), getGlIndexType(), commands.offset(), drawCount, 20);
		applyStorageBarrier();
	}

	@Override
	public void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int drawCount) {
		prepareDraw();
		// memAddress points at each buffer's current position, so both buffers must hold drawCount
		// ints from there.
		GL14C.nglMultiDrawArrays(pipeline.getTopology(), MemoryUtil.memAddress(firstVertices), MemoryUtil.memAddress(vertexCounts), drawCount);
		applyStorageBarrier();
	}

	@Override
	public void multiDrawIndexed(PointerBuffer indices, IntBuffer indexCounts, IntBuffer baseVertices, int drawCount) {
		prepareDraw();
		// Without base vertices the plain multi-draw is used; otherwise GL adds each draw's base
		// vertex to its indices.
		if (baseVertices == null) {
			GL14C.nglMultiDrawElements(pipeline.getTopology(), MemoryUtil.memAddress(indexCounts), getGlIndexType(), MemoryUtil.memAddress(indices), drawCount);
		} else {
			GL32C.nglMultiDrawElementsBaseVertex(pipeline.getTopology(), MemoryUtil.memAddress(indexCounts), getGlIndexType(), MemoryUtil.memAddress(indices), drawCount, MemoryUtil.memAddress(baseVertices));
		}
		applyStorageBarrier();
	}

	// Each command is a (first vertex, vertex count) pair.
	@Override
	public void multiDraw(IntBuffer commands, int instanceCount, int baseInstance, int drawCount) {
		prepareDraw();
		for (int index = 0; index < drawCount; index++) {
			// Absolute reads leave the buffer position unchanged: with position 4, command 1 reads
			// its first vertex at 6 and its count at 7. Each drawArrays call issues its own
			// barrier when storage writes are on.
			int offset = commands.position() + index * 2;
			drawArrays(commands.get(offset + 1), instanceCount, commands.get(offset), baseInstance);
		}
	}

	// Each command is a (first index, index count, base vertex) triple.
	@Override
	public void multiDrawIndexed(IntBuffer commands, int instanceCount, int baseInstance, int drawCount) {
		prepareDraw();
		for (int index = 0; index < drawCount; index++) {
			// Triples start at position plus three times the index: command 2 from position 0
			// reads its first index at 6, its count at 7 and its base vertex at 8.
			int offset = commands.position() + index * 3;
			drawElements(commands.get(offset + 1), instanceCount, commands.get(offset), commands.get(offset + 2), baseInstance);
		}
	}
}
