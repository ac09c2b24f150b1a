// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkFenceCreateInfo;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkBufferCopy;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkRenderingAttachmentInfo;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.lwjgl.vulkan.VkViewport;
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

	private final VkQueue queue;
	private final long fence;

	/**
	 * One command buffer of queue family 0, recording from the start; {@link #submit()} runs it.
	 */
	public VulkanCommandEncoder(VkDevice device) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			LongBuffer handle = stack.mallocLong(1);
			VK10.vkCreateCommandPool(device, VkCommandPoolCreateInfo.calloc(stack).sType$Default()
				.flags(VK10.VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT).queueFamilyIndex(0), null, handle);
			PointerBuffer buffer = stack.mallocPointer(1);
			VK10.vkAllocateCommandBuffers(device, VkCommandBufferAllocateInfo.calloc(stack).sType$Default().commandPool(handle.get(0))
				.level(VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1), buffer);
			commandBuffer = new VkCommandBuffer(buffer.get(0), device);
			VK10.vkCreateFence(device, VkFenceCreateInfo.calloc(stack).sType$Default(), null, handle);
			fence = handle.get(0);
			PointerBuffer queueHandle = stack.mallocPointer(1);
			VK10.vkGetDeviceQueue(device, 0, 0, queueHandle);
			queue = new VkQueue(queueHandle.get(0), device);
			VK10.vkBeginCommandBuffer(commandBuffer, VkCommandBufferBeginInfo.calloc(stack).sType$Default());
		}
	}

	/**
	 * Runs what was recorded, waits for it, and starts recording again.
	 */
	public void submit() {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VK10.vkEndCommandBuffer(commandBuffer);
			VulkanUtils.crashIfFailure(null, VK10.vkQueueSubmit(queue, VkSubmitInfo.calloc(stack).sType$Default()
				.pCommandBuffers(stack.pointers(commandBuffer)), fence), "vkQueueSubmit");
			VulkanUtils.crashIfFailure(null, VK10.vkWaitForFences(commandBuffer.getDevice(), fence, true, -1L), "vkWaitForFences");
			VK10.vkResetFences(commandBuffer.getDevice(), fence);
			VK10.vkResetCommandBuffer(commandBuffer, 0);
			VK10.vkBeginCommandBuffer(commandBuffer, VkCommandBufferBeginInfo.calloc(stack).sType$Default());
		}
		finishSubmit();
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

	/**
	 * Dynamic rendering into the descriptor's views, all in the general layout; an attachment with a
	 * clear value is cleared, any other loaded.
	 */
	@Override
	public RenderPassBackend createRenderPass(RenderPassDescriptor descriptor) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			var colors = descriptor.colorAttachments();
			VkRenderingAttachmentInfo.Buffer attachments = VkRenderingAttachmentInfo.calloc(colors.size(), stack);
			for (int i = 0; i < colors.size(); i++) {
				var color = colors.get(i);
				VkRenderingAttachmentInfo attachment = attachments.get(i).sType$Default().imageView(((VulkanGpuTextureView) color.textureView()).vkImageView())
					.imageLayout(VK10.VK_IMAGE_LAYOUT_GENERAL).storeOp(VK10.VK_ATTACHMENT_STORE_OP_STORE)
					.loadOp(color.clearValue().isPresent() ? VK10.VK_ATTACHMENT_LOAD_OP_CLEAR : VK10.VK_ATTACHMENT_LOAD_OP_LOAD);
				color.clearValue().ifPresent(value -> attachment.clearValue().color().float32(0, value.x()).float32(1, value.y()).float32(2, value.z()).float32(3, value.w()));
			}
			var area = descriptor.renderArea();
			VkRenderingInfo info = VkRenderingInfo.calloc(stack).sType$Default().layerCount(1).pColorAttachments(attachments);
			info.renderArea().offset().set(area.x(), area.y());
			info.renderArea().extent().set(area.width(), area.height());
			var depth = descriptor.depthAttachment();
			if (depth != null) {
				VkRenderingAttachmentInfo attachment = VkRenderingAttachmentInfo.calloc(stack).sType$Default().imageView(((VulkanGpuTextureView) depth.textureView()).vkImageView())
					.imageLayout(VK10.VK_IMAGE_LAYOUT_GENERAL).storeOp(VK10.VK_ATTACHMENT_STORE_OP_STORE)
					.loadOp(depth.clearValue().isPresent() ? VK10.VK_ATTACHMENT_LOAD_OP_CLEAR : VK10.VK_ATTACHMENT_LOAD_OP_LOAD);
				depth.clearValue().ifPresent(value -> attachment.clearValue().depthStencil().depth((float) value));
				info.pDepthAttachment(attachment);
			}
			KHRDynamicRendering.vkCmdBeginRenderingKHR(commandBuffer, info);
			VK10.vkCmdSetViewport(commandBuffer, 0, VkViewport.calloc(1, stack).x(area.x()).y(area.y()).width(area.width()).height(area.height()).maxDepth(1.0F));
			VkRect2D.Buffer scissor = VkRect2D.calloc(1, stack);
			scissor.offset().set(area.x(), area.y());
			scissor.extent().set(area.width(), area.height());
			VK10.vkCmdSetScissor(commandBuffer, 0, scissor);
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
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VK10.vkCmdCopyBuffer(commandBuffer, ((VulkanGpuBuffer) source.buffer()).vkBuffer(), ((VulkanGpuBuffer) destination.buffer()).vkBuffer(),
				VkBufferCopy.calloc(1, stack).srcOffset(source.offset()).dstOffset(destination.offset()).size(source.length()));
			memoryBarrier(stack);
		}
	}

	/**
	 * The game's device, which owns this encoder.
	 */
	private static VulkanDevice device() {
		return (VulkanDevice) ((com.mojang.renderpearl.frontend.FrontendGpuDevice) com.mojang.blaze3d.systems.RenderSystem.getDevice()).backend();
	}

	/**
	 * Through a staging buffer that is destroyed after the next submit.
	 */
	@Override
	public void writeToTexture(com.mojang.renderpearl.api.textures.GpuTexture texture, java.nio.ByteBuffer data, int mipLevel, int depthOrLayer, int destX, int destY, int width, int height) {
		VulkanGpuBuffer staging = device().createBuffer(() -> "upload", 0, data);
		queueForDestroy(staging);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			memoryBarrier(stack);
			org.lwjgl.vulkan.VkBufferImageCopy.Buffer region = org.lwjgl.vulkan.VkBufferImageCopy.calloc(1, stack);
			region.imageSubresource().set(VulkanDevice.aspect(texture.getFormat()), mipLevel, depthOrLayer, 1);
			region.imageOffset().set(destX, destY, 0);
			region.imageExtent().set(width, height, 1);
			VK10.vkCmdCopyBufferToImage(commandBuffer, staging.vkBuffer(), ((VulkanGpuTexture) texture).vkImage(), VK10.VK_IMAGE_LAYOUT_GENERAL, region);
			memoryBarrier(stack);
		}
	}

	/**
	 * Each upload gets a buffer of its own, destroyed after the next submit.
	 */
	@Override
	public CommandEncoder.TransientMemory transientMemory() {
		return (data, alignment, minSize) -> {
			// uniform and storage usage
			VulkanGpuBuffer buffer = device().createBuffer(() -> "transient", 0x100080, Math.max(data.remaining(), minSize));
			org.lwjgl.system.MemoryUtil.memCopy(org.lwjgl.system.MemoryUtil.memAddress(data), buffer.mappedAddress(), data.remaining());
			queueForDestroy(buffer);
			return buffer.slice();
		};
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
