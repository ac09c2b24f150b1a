// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

public interface RenderPass extends AutoCloseable {
	void setUniform(String name, GpuBufferSlice slice);

	void setPipeline(com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline pipeline);

	void setVertexBuffer(int slot, GpuBufferSlice buffer);

	void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance);

	@Override
	void close();

	record RenderArea(int x, int y, int width, int height) {
	}
}
