/*
 * Creates and caches Vulkan render passes keyed by each attachment's format, load op and layout,
 * and begins them on command buffers using framebuffers from a VulkanFramebufferCache. The public
 * begin overloads reduce a descriptor, a view list or raw arrays to format arrays, image view
 * handles and a shared size. That size is the smallest width and height among the attachments,
 * each at least 1. The private begin then checks the render area. It fetches the framebuffer using
 * the load-only pass for the same formats, so passes that differ only in load ops share
 * framebuffers. Passes and framebuffers live until close queues their destruction.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTextureView;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkAttachmentDescription;
import org.lwjgl.vulkan.VkAttachmentReference;
import org.lwjgl.vulkan.VkClearValue;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkRenderPassBeginInfo;
import org.lwjgl.vulkan.VkRenderPassCreateInfo;
import org.lwjgl.vulkan.VkSubpassDescription;

import static org.lwjgl.vulkan.VK10.*;

public class VulkanRenderPassCache {
	private final VkDevice device;
	/**
	 * computeIfAbsent on a ConcurrentHashMap runs create at most once per key. Callers that ask
	 * for an equal key get the same handle.
	 */
	private final Map<Key, Long> renderPasses = new ConcurrentHashMap<>();
	private final VulkanFramebufferCache framebuffers;
	private volatile boolean closed;

	public VulkanRenderPassCache(VkDevice device) {
		this.device = device;
		this.framebuffers = new VulkanFramebufferCache(device);
	}

	private static void describe(VkAttachmentDescription target, Attachment attachment) {
		// The initial and final layouts are equal, so the pass performs no layout transition.
		// Color and depth are always stored, and stencil is ignored.
		target.format(attachment.format()).samples(VK_SAMPLE_COUNT_1_BIT).loadOp(attachment.load()).storeOp(VK_ATTACHMENT_STORE_OP_STORE)
				.stencilLoadOp(VK_ATTACHMENT_LOAD_OP_DONT_CARE).stencilStoreOp(VK_ATTACHMENT_STORE_OP_DONT_CARE).initialLayout(attachment.layout()).finalLayout(attachment.layout());
	}

	public long get(int[] colors, int depth) {
		// A new int array is zero-filled, and VK_ATTACHMENT_LOAD_OP_LOAD is 0 in Vulkan, so every
		// color slot loads. This is also the compatible pass that framebuffers are keyed on.
		return this.get(colors, depth, new int[colors.length], VK_ATTACHMENT_LOAD_OP_LOAD, VK_IMAGE_LAYOUT_GENERAL);
	}

	/**
	 * loads must have at least as many entries as colors. A depth of 0, which is
	 * VK_FORMAT_UNDEFINED, means no depth attachment, and the key then holds null. Color slots
	 * with format 0 stay in the key as unused slots.
	 */
	private long get(int[] colors, int depth, int[] loads, int depthLoad, int colorLayout) {
		if (this.closed) {
			throw new IllegalStateException("render pass cache is closed");
		}

		ArrayList<Attachment> attachments = new ArrayList<>();
		for (int i = 0; i < colors.length; i++) {
			attachments.add(new Attachment(colors[i], loads[i], colorLayout));
		}

		Key key = new Key(List.copyOf(attachments), depth == 0 ? null : new Attachment(depth, depthLoad, VK_IMAGE_LAYOUT_GENERAL));
		return this.renderPasses.computeIfAbsent(key, this::create);
	}

	private long create(Key key) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			int colorCount = key.colors().size();

			// Only defined color formats and depth get attachment descriptions, but one color
			// reference is kept per slot so slot positions hold. Example: colors [A, UNDEFINED, B]
			// plus depth gives count 3; slot 0 refers to attachment 0, slot 1 to
			// VK_ATTACHMENT_UNUSED, slot 2 to attachment 1, and depth to attachment 2.
			int count = (int) key.colors().stream().filter(c -> c.format() != VK_FORMAT_UNDEFINED).count() + (key.depth() == null ? 0 : 1);
			VkAttachmentDescription.Buffer attachments = VkAttachmentDescription.calloc(count, stack);

			VkAttachmentReference.Buffer colors = VkAttachmentReference.calloc(colorCount, stack);
			int index = 0;

			for (int i = 0; i < colorCount; i++) {
				Attachment color = key.colors().get(i);

				if (color.format() == VK_FORMAT_UNDEFINED) {
					colors.get(i).attachment(VK_ATTACHMENT_UNUSED).layout(VK_IMAGE_LAYOUT_UNDEFINED);
				} else {
					describe(attachments.get(index), color);
					colors.get(i).attachment(index++).layout(color.layout());
				}
			}

			// The color attachment count covers every slot, including unused ones.
			VkSubpassDescription.Buffer subpass = VkSubpassDescription.calloc(1, stack).pipelineBindPoint(VK_PIPELINE_BIND_POINT_GRAPHICS).colorAttachmentCount(colorCount).pColorAttachments(colors);

			if (key.depth() != null) {
				describe(attachments.get(index), key.depth());
				subpass.pDepthStencilAttachment(VkAttachmentReference.calloc(stack).attachment(index).layout(key.depth().layout()));
			}

			LongBuffer result = stack.mallocLong(1);
			int status = vkCreateRenderPass(this.device, VkRenderPassCreateInfo.calloc(stack).sType$Default().pAttachments(attachments).pSubpasses(subpass), null, result);

			// The exception propagates out of computeIfAbsent, so no entry is stored for the key
			// and a later call tries again.
			if (status != VK_SUCCESS) {
				throw new IllegalStateException("cannot create render pass: " + status);
			}

			return result.get(0);
		}
	}

	/**
	 * A null color entry leaves format 0 and load 0 in its slot, so that slot becomes unused and
	 * adds no view. Clear values are indexed by views.size(), the packed attachment index that
	 * create assigns. Example: colors [null, X with a clear] put X's clear color at index 0.
	 */
	public void begin(VkCommandBuffer command, MemoryStack stack, RenderPassDescriptor descriptor) {
		int[] formats = new int[descriptor.colorAttachments().size()];
		int[] loads = new int[formats.length];
		ArrayList<Long> views = new ArrayList<>();
		VkClearValue.Buffer clearValues = VkClearValue.calloc(formats.length + (descriptor.depthAttachment() == null ? 0 : 1), stack);
		// Both dimensions start at the int maximum and shrink to the smallest attachment size,
		// with each attachment counted as at least 1.
		int width = Integer.MAX_VALUE;
		int height = Integer.MAX_VALUE;

		for (int i = 0; i < formats.length; i++) {
			RenderPassDescriptor.Attachment<Optional<Vector4fc>> attachment = descriptor.colorAttachments().get(i);

			if (attachment != null) {
				VulkanGpuTextureView view = (VulkanGpuTextureView) attachment.textureView();
				formats[i] = VulkanConst.toVk(view.texture().getFormat());
				loads[i] = attachment.clearValue().isPresent() ? VK_ATTACHMENT_LOAD_OP_CLEAR : VK_ATTACHMENT_LOAD_OP_LOAD;
				attachment.clearValue().ifPresent(color -> VulkanTextureOps.clearValue(clearValues.get(views.size()).color(), view.texture().getFormat(), color));
				views.add(view.vkImageView());
				width = Math.min(width, Math.max(1, view.getWidth(0)));
				height = Math.min(height, Math.max(1, view.getHeight(0)));
			}
		}

		int depthFormat = VK_FORMAT_UNDEFINED;
		int depthLoad = VK_ATTACHMENT_LOAD_OP_LOAD;

		if (descriptor.depthAttachment() != null) {
			RenderPassDescriptor.Attachment<OptionalDouble> attachment = descriptor.depthAttachment();
			VulkanGpuTextureView depth = (VulkanGpuTextureView) attachment.textureView();
			depthFormat = VulkanConst.toVk(depth.texture().getFormat());
			depthLoad = attachment.clearValue().isPresent() ? VK_ATTACHMENT_LOAD_OP_CLEAR : VK_ATTACHMENT_LOAD_OP_LOAD;

			if (attachment.clearValue().isPresent()) {
				clearValues.get(views.size()).depthStencil().depth((float) attachment.clearValue().getAsDouble());
			}

			views.add(depth.vkImageView());
			width = Math.min(width, Math.max(1, depth.getWidth(0)));
			height = Math.min(height, Math.max(1, depth.getHeight(0)));
		}

		// Capacity was reserved for every color slot plus depth, but Vulkan reads as many clear
		// values as there are attachments actually present.
		clearValues.limit(views.size());
		// The first pass carries the descriptor's clear or load ops and is the one begun. The
		// second, all-load pass only keys the framebuffer.
		this.begin(command, stack, this.get(formats, depthFormat, loads, depthLoad, VK_IMAGE_LAYOUT_GENERAL), this.get(formats, depthFormat), views.stream().mapToLong(Long::longValue).toArray(), width, height, descriptor.renderArea(), clearValues);
	}

	public void begin(VkCommandBuffer command, MemoryStack stack, List<GpuTextureView> colors, GpuTextureView depth, RenderPass.RenderArea area) {
		// Every color loads and no clear values are given, so one pass serves both to begin and to
		// key the framebuffer. Entries here may not be null.
		int[] formats = colors.stream().mapToInt(view -> VulkanConst.toVk(view.texture().getFormat())).toArray();
		long[] views = new long[colors.size() + (depth == null ? 0 : 1)];
		int width = depth == null ? Integer.MAX_VALUE : Math.max(1, depth.getWidth(0));
		int height = depth == null ? Integer.MAX_VALUE : Math.max(1, depth.getHeight(0));

		for (int i = 0; i < colors.size(); i++) {
			GpuTextureView view = colors.get(i);
			views[i] = ((VulkanGpuTextureView) view).vkImageView();
			width = Math.min(width, Math.max(1, view.getWidth(0)));
			height = Math.min(height, Math.max(1, view.getHeight(0)));
		}

		int depthFormat = depth == null ? VK_FORMAT_UNDEFINED : VulkanConst.toVk(depth.texture().getFormat());
		if (depth != null) views[colors.size()] = ((VulkanGpuTextureView) depth).vkImageView();

		long renderPass = this.get(formats, depthFormat);
		this.begin(command, stack, renderPass, renderPass, views, width, height, area, null);
	}

	public void begin(VkCommandBuffer command, MemoryStack stack, int[] colors, int depth, long[] views, int width, int height, int colorLayout, int depthLoad) {
		// The caller picks the color layout and depth load op, colors always load, and the render
		// area covers the whole width and height.
		long renderPass = this.get(colors, depth, new int[colors.length], depthLoad, colorLayout);
		this.begin(command, stack, renderPass, this.get(colors, depth), views, width, height, new RenderPass.RenderArea(0, 0, width, height), null);
	}

	private void begin(VkCommandBuffer command, MemoryStack stack, long renderPass, long compatiblePass, long[] views, int width, int height, RenderPass.RenderArea area, VkClearValue.Buffer clearValues) {
		// Adding in long keeps a huge offset plus extent from wrapping past int. Example: x 10 and
		// width 100 against a framebuffer width of 105 gives 110 > 105 and throws. An empty view
		// array is also rejected.
		if (views.length == 0 || area.x() < 0 || area.y() < 0 || area.width() <= 0 || area.height() <= 0 || area.x() + (long) area.width() > width || area.y() + (long) area.height() > height) {
			throw new IllegalArgumentException("invalid render area");
		}

		// Framebuffers are cached against the compatible pass so differing load ops can share them
		VkRenderPassBeginInfo info = VkRenderPassBeginInfo.calloc(stack).sType$Default().renderPass(renderPass).framebuffer(this.framebuffers.get(compatiblePass, views, width, height)).pClearValues(clearValues);
		info.renderArea().offset().set(area.x(), area.y());
		info.renderArea().extent().set(area.width(), area.height());
		vkCmdBeginRenderPass(command, info, VK_SUBPASS_CONTENTS_INLINE);
	}

	public void release(long view, VulkanCommandEncoder encoder) {
		// Drops the cached framebuffers built on this view, using the given encoder.
		this.framebuffers.release(view, encoder);
	}

	public void close(VulkanCommandEncoder encoder) {
		// Repeated calls return here. After the flag is set, get throws, so no new passes are
		// created.
		if (this.closed) {
			return;
		}

		this.closed = true;
		// Framebuffers are released before the passes they were built against are queued for
		// destruction.
		this.framebuffers.close(encoder);

		for (long renderPass : this.renderPasses.values()) {
			// Destruction is queued on the encoder rather than done at once, so each handle is
			// freed later through that encoder.
			encoder.queueForDestroy(() -> vkDestroyRenderPass(this.device, renderPass, null));
		}

		this.renderPasses.clear();
	}

	/**
	 * Record equality lets equal format, load and layout triples compare equal inside Key.
	 */
	public record Attachment(int format, int load, int layout) {
	}

	/**
	 * Used as the map key. colors is an immutable copy and depth is null when the pass has no
	 * depth attachment.
	 */
	public record Key(List<Attachment> colors, Attachment depth) {
	}
}
