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
	@Override public void setPipeline(BackendRenderPipeline pipeline) { VK10.vkCmdBindPipeline(commandBuffer, VK10.VK_PIPELINE_BIND_POINT_GRAPHICS, ((VulkanRenderPipeline) pipeline).vkPipeline()); }
	@Override public void setUniform(int ubo, Object data) { }
	@Override public void pushConstants(ByteBuffer data) { }
	@Override public void enableScissor(int x, int y, int width, int height) { }
	@Override public void disableScissor() { }
	@Override public void setVertexBuffer(int binding, GpuBufferSlice buffer) { VK10.vkCmdBindVertexBuffers(commandBuffer, binding, new long[] { ((VulkanGpuBuffer) buffer.buffer()).vkBuffer() }, new long[] { buffer.offset() }); }
	@Override public void setIndexBuffer(GpuBuffer buffer, IndexType indexType) { VK10.vkCmdBindIndexBuffer(commandBuffer, ((VulkanGpuBuffer) buffer).vkBuffer(), 0, indexType == IndexType.INT ? VK10.VK_INDEX_TYPE_UINT32 : VK10.VK_INDEX_TYPE_UINT16); }
	@Override public void writeTimestamp(GpuQueryPool pool, int index) { }
	@Override public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) { VK10.vkCmdDraw(commandBuffer, vertexCount, instanceCount, firstVertex, firstInstance); }
	@Override public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) { VK10.vkCmdDrawIndexed(commandBuffer, indexCount, instanceCount, firstIndex, baseVertex, firstInstance); }
	@Override public void drawIndirect(GpuBufferSlice buffer, int stride) { }
	@Override public void drawIndexedIndirect(GpuBufferSlice buffer, int stride) { }
	@Override public void multiDraw(IntBuffer indirectData, int maxDrawCount, int stride, int stride1) { }
	@Override public void multiDrawIndexed(IntBuffer indirectData, int maxDrawCount, int stride, int stride1) { }
	@Override public void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int drawCount) { }
	@Override public void multiDrawIndexed(PointerBuffer indexBuffer, IntBuffer indexCounts, IntBuffer vertexCounts, int drawCount) { }
}
