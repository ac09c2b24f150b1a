// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.pipeline.IndexType;
import org.lwjgl.PointerBuffer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.function.Supplier;

public interface RenderPassBackend {
	void pushDebugGroup(Supplier<String> label);

	void popDebugGroup();

	void setPipeline(BackendRenderPipeline pipeline);

	void setUniform(int ubo, Object data);

	void pushConstants(ByteBuffer data);

	void enableScissor(int x, int y, int width, int height);

	void disableScissor();

	void setVertexBuffer(int binding, GpuBufferSlice buffer);

	void setIndexBuffer(GpuBuffer buffer, IndexType indexType);

	void writeTimestamp(GpuQueryPool pool, int index);

	void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance);

	void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance);

	void drawIndirect(GpuBufferSlice buffer, int stride);

	void drawIndexedIndirect(GpuBufferSlice buffer, int stride);

	void multiDraw(IntBuffer indirectData, int maxDrawCount, int stride, int stride1);

	void multiDrawIndexed(IntBuffer indirectData, int maxDrawCount, int stride, int stride1);

	void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int drawCount);

	void multiDrawIndexed(PointerBuffer indexBuffer, IntBuffer indexCounts, IntBuffer vertexCounts, int drawCount);
}
