// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRDynamicRendering;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkMemoryBarrier;
import org.lwjgl.vulkan.VkRenderingInfo;

import java.util.ArrayList;
import java.util.List;

public class VulkanCommandEncoder implements CommandEncoderBackend {
	private final VkCommandBuffer commandBuffer;
	private final List<Destroyable> pendingDestroys = new ArrayList<>();
	public VulkanRenderPass currentRenderPass;
	private long currentSubmitIndex;
	private long completedSubmitIndex;

	public VulkanCommandEncoder(VkCommandBuffer commandBuffer) {
		this.commandBuffer = commandBuffer;
	}

	public VkCommandBuffer commandBuffer() {
		return commandBuffer;
	}

	public void queueForDestroy(Destroyable destroyable) {
		pendingDestroys.add(destroyable);
	}

	public static void memoryBarrier(VkCommandBuffer command, MemoryStack stack) {
		VK10.vkCmdPipelineBarrier(command, VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, 0,
			VkMemoryBarrier.calloc(1, stack).sType$Default()
				.srcAccessMask(VK10.VK_ACCESS_MEMORY_WRITE_BIT)
				.dstAccessMask(VK10.VK_ACCESS_MEMORY_READ_BIT | VK10.VK_ACCESS_MEMORY_WRITE_BIT), null, null);
	}

	public void memoryBarrier(MemoryStack stack) {
		memoryBarrier(commandBuffer, stack);
	}

	@Override
	public RenderPassBackend createRenderPass(RenderPassDescriptor descriptor) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			KHRDynamicRendering.vkCmdBeginRenderingKHR(commandBuffer, VkRenderingInfo.calloc(stack).sType$Default());
		}
		currentRenderPass = new VulkanRenderPass(commandBuffer);
		return currentRenderPass;
	}

	@Override
	public void submitRenderPass() {
		KHRDynamicRendering.vkCmdEndRenderingKHR(commandBuffer);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			memoryBarrier(stack);
		}
		currentRenderPass = null;
	}

	@Override
	public void copyToBuffer(GpuBufferSlice source, GpuBufferSlice destination) {
	}

	@Override
	public CommandEncoder.TransientMemory transientMemory() {
		throw new UnsupportedOperationException("transient memory is not part of the renderer stand-in");
	}

	/**
	 * Runs the queued destroys once the work that used them has completed.
	 */
	public void finishSubmit() {
		currentSubmitIndex++;
		pendingDestroys.forEach(Destroyable::destroy);
		pendingDestroys.clear();
		completedSubmitIndex = currentSubmitIndex;
	}

	@FunctionalInterface
	public interface Destroyable {
		void destroy();
	}
}
