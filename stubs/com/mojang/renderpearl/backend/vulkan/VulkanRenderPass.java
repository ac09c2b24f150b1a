// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import org.lwjgl.PointerBuffer;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.function.Supplier;

public class VulkanRenderPass implements RenderPassBackend {
	private final VkCommandBuffer commandBuffer;

	public VulkanRenderPass(VkCommandBuffer commandBuffer) {
		this.commandBuffer = commandBuffer;
	}

	@Override public void pushDebugGroup(Supplier<String> label) { }
	@Override public void popDebugGroup() { }
	@Override public void setPipeline(BackendRenderPipeline pipeline) { }
	@Override public void setUniform(int ubo, Object data) { }
	@Override public void pushConstants(ByteBuffer data) { }
	@Override public void enableScissor(int x, int y, int width, int height) { }
	@Override public void disableScissor() { }
	@Override public void setVertexBuffer(int binding, GpuBufferSlice buffer) { }
	@Override public void setIndexBuffer(GpuBuffer buffer, IndexType indexType) { }
	@Override public void writeTimestamp(GpuQueryPool pool, int index) { }
	@Override public void draw(int firstVertex, int vertexCount, int firstInstance, int instanceCount) { VK10.vkCmdDraw(commandBuffer, vertexCount, instanceCount, firstVertex, firstInstance); }
	@Override public void drawIndexed(int firstIndex, int indexCount, int baseVertex, int firstInstance, int instanceCount) { VK10.vkCmdDrawIndexed(commandBuffer, indexCount, instanceCount, firstIndex, baseVertex, firstInstance); }
	@Override public void drawIndirect(GpuBufferSlice buffer, int stride) { }
	@Override public void drawIndexedIndirect(GpuBufferSlice buffer, int stride) { }
	@Override public void multiDraw(IntBuffer indirectData, int maxDrawCount, int stride, int stride1) { }
	@Override public void multiDrawIndexed(IntBuffer indirectData, int maxDrawCount, int stride, int stride1) { }
	@Override public void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int drawCount) { }
	@Override public void multiDrawIndexed(PointerBuffer indexBuffer, IntBuffer indexCounts, IntBuffer vertexCounts, int drawCount) { }
}
