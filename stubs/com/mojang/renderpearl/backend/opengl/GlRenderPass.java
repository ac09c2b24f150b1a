// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.opengl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL42C;

/**
 * The game's own draws on GL, triangles only.
 */
public class GlRenderPass implements RenderPassBackend {
	private GlRenderPipeline pipeline;
	private IndexType indexType = IndexType.INT;

	@Override
	public void pushDebugGroup(Supplier<String> label) {
	}

	@Override
	public void popDebugGroup() {
	}

	@Override
	public void setPipeline(BackendRenderPipeline pipeline) {
		this.pipeline = (GlRenderPipeline) pipeline;
		this.pipeline.bind();
	}

	@Override
	public void setUniform(int ubo, Object data) {
		GpuBufferSlice slice = (GpuBufferSlice) data;
		org.lwjgl.opengl.GL30C.glBindBufferRange(org.lwjgl.opengl.GL31C.GL_UNIFORM_BUFFER, ubo, ((GlBuffer) slice.buffer()).handle(), slice.offset(), slice.length());
	}

	@Override
	public void pushConstants(ByteBuffer data) {
		throw new UnsupportedOperationException("push constants are not part of the GL stand-in");
	}

	@Override
	public void enableScissor(int x, int y, int width, int height) {
		GlStateManager._enableScissorTest();
		GlStateManager._scissorBox(x, y, width, height);
	}

	@Override
	public void disableScissor() {
		GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
	}

	@Override
	public void setVertexBuffer(int binding, GpuBufferSlice buffer) {
		pipeline.bindVertices(buffer);
	}

	@Override
	public void setIndexBuffer(GpuBuffer buffer, IndexType indexType) {
		this.indexType = indexType;
		GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, ((GlBuffer) buffer).handle());
	}

	@Override
	public void writeTimestamp(GpuQueryPool pool, int index) {
	}

	@Override
	public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
		GL42C.glDrawArraysInstancedBaseInstance(GL11C.GL_TRIANGLES, firstVertex, vertexCount, instanceCount, firstInstance);
	}

	@Override
	public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
		int size = indexType == IndexType.INT ? 4 : 2;
		GL42C.glDrawElementsInstancedBaseVertexBaseInstance(GL11C.GL_TRIANGLES, indexCount,
			indexType == IndexType.INT ? GL11C.GL_UNSIGNED_INT : GL11C.GL_UNSIGNED_SHORT, (long) firstIndex * size, instanceCount, baseVertex, firstInstance);
	}

	@Override
	public void drawIndirect(GpuBufferSlice buffer, int stride) {
		throw new UnsupportedOperationException("indirect draws are not part of the GL stand-in");
	}

	@Override
	public void drawIndexedIndirect(GpuBufferSlice buffer, int stride) {
		throw new UnsupportedOperationException("indirect draws are not part of the GL stand-in");
	}

	@Override
	public void multiDraw(IntBuffer indirectData, int maxDrawCount, int stride, int stride1) {
		throw new UnsupportedOperationException("multi draws are not part of the GL stand-in");
	}

	@Override
	public void multiDrawIndexed(IntBuffer indirectData, int maxDrawCount, int stride, int stride1) {
		throw new UnsupportedOperationException("multi draws are not part of the GL stand-in");
	}

	@Override
	public void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int drawCount) {
		throw new UnsupportedOperationException("multi draws are not part of the GL stand-in");
	}

	@Override
	public void multiDrawIndexed(PointerBuffer indexBuffer, IntBuffer indexCounts, IntBuffer vertexCounts, int drawCount) {
		throw new UnsupportedOperationException("multi draws are not part of the GL stand-in");
	}
}
