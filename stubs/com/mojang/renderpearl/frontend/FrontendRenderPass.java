// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.backend.api.RenderPassBackend;

import java.util.HashMap;

public class FrontendRenderPass implements RenderPass {
	protected GpuBuffer indexBuffer;
	protected final HashMap<String, Object> uniforms = new HashMap<>();
	private final RenderPass.RenderArea renderArea;
	private final GpuBufferSlice[] vertexBuffers = new GpuBufferSlice[16];
	private boolean isClosed;
	private final RenderPassBackend backend;
	private final Runnable onClose;

	public FrontendRenderPass(RenderPassBackend backend, RenderPass.RenderArea renderArea, Runnable onClose) {
		this.backend = backend;
		this.renderArea = renderArea;
		this.onClose = onClose;
	}

	@Override
	public void setPipeline(com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline pipeline) {
		backend.setPipeline(((FrontendRenderPipeline) pipeline).backend());
	}

	@Override
	public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
		backend.draw(vertexCount, instanceCount, firstVertex, firstInstance);
	}

	@Override
	public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
		vertexBuffers[slot] = buffer;
		backend.setVertexBuffer(slot, buffer);
	}

	public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
		indexBuffer = buffer;
		backend.setIndexBuffer(buffer, type);
	}

	@Override
	public void setUniform(String name, GpuBufferSlice slice) {
		uniforms.put(name, slice);
	}

	@Override
	public void close() {
		if (!isClosed) {
			isClosed = true;
			onClose.run();
		}
	}
}
