/*
 * Records clears, copies and mipmap generation directly into the Vulkan command buffer behind the
 * device's command encoder, with images in the general layout. Each operation first declares its
 * transfer reads and writes to the shared synchronization tracker, so the right barriers come
 * before it. Clears and mipmap generation end with a full barrier that also resets the tracker,
 * while copies leave their accesses tracked for later calls.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import java.util.List;

import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkClearColorValue;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkFormatProperties;
import org.lwjgl.vulkan.VkImageBlit;
import org.lwjgl.vulkan.VkImageSubresourceRange;

public class VulkanTextureOps {
	private VulkanTextureOps() {
	}

	public static void clearColors(List<GpuTextureView> views, Vector4f color) {
		if (views.isEmpty()) return;
		VulkanCommandEncoder encoder = VulkanCommandBridge.encoder(RenderSystem.getDevice().createCommandEncoder());
		VkCommandBuffer command = VulkanCommandBridge.commandBuffer(encoder);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// All views are declared together as transfer writes, so one barrier covers every
			// clear.
			VulkanSynchronization.before(command, stack, views.stream().map(view -> new VulkanSynchronization.Access(
					VulkanSynchronization.image(view.texture()), VK10.VK_PIPELINE_STAGE_TRANSFER_BIT,
					VK10.VK_ACCESS_TRANSFER_WRITE_BIT, true)).toList());
			VkClearColorValue value = VkClearColorValue.calloc(stack);
			VkImageSubresourceRange.Buffer range = VkImageSubresourceRange.calloc(1, stack)
					.aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT);
			for (GpuTextureView view : views) {
				VulkanGpuTexture texture = (VulkanGpuTexture) view.texture();
				clearValue(value, texture.getFormat(), color);
				// Each view's mip range is cleared across all layers of its texture, starting at
				// layer 0.
				range.baseMipLevel(view.baseMipLevel()).levelCount(view.mipLevels())
						.baseArrayLayer(0).layerCount(texture.getDepthOrLayers());
				VK10.vkCmdClearColorImage(command, texture.vkImage(), VK10.VK_IMAGE_LAYOUT_GENERAL, value, range);
			}
			VulkanSynchronization.after(command, stack);
		}
	}

	public static void clearValue(VkClearColorValue value, GpuFormat format, Vector4fc color) {
		for (int channel = 0; channel < 4; channel++) {
			float component = color.get(channel);
			// Signed formats truncate toward zero with Java's saturating cast (2.7 gives 2, -2.7
			// gives -2); unsigned formats clamp to 0..4294967295 and keep the low 32 bits, so 5e9
			// stores 0xFFFFFFFF and -3 stores 0.
			switch (format.componentType()) {
				case SINT_8, SINT_16, SINT_32 -> value.int32(channel, (int) component);
				case UINT_8, UINT_16, UINT_32 -> value.uint32(channel,
						(int) (long) Math.clamp(component, 0.0, 4294967295.0));
				default -> {
					// RGB10A2_UINT is written as unsigned integers even when its component type is
					// none of the listed integer kinds; all other such formats get float
					// components.
					if (format == GpuFormat.RGB10A2_UINT) {
						value.uint32(channel, (int) (long) Math.clamp(component, 0.0, 4294967295.0));
					} else {
						value.float32(channel, component);
					}
				}
			}
		}
	}

	public static void copyTexture(GpuTexture source, GpuTexture destination, int width, int height) {
		CommandEncoder frontend = RenderSystem.getDevice().createCommandEncoder();
		VkCommandBuffer command = VulkanCommandBridge.commandBuffer(VulkanCommandBridge.encoder(frontend));
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// The source is declared as a read and the destination as a write, so the copy waits
			// for earlier writes to the source and for earlier writes or reads of the destination.
			VulkanSynchronization.before(command, stack, List.of(
					new VulkanSynchronization.Access(VulkanSynchronization.image(source),
							VK10.VK_PIPELINE_STAGE_TRANSFER_BIT,
							VK10.VK_ACCESS_TRANSFER_READ_BIT, false),
					new VulkanSynchronization.Access(VulkanSynchronization.image(destination),
							VK10.VK_PIPELINE_STAGE_TRANSFER_BIT,
							VK10.VK_ACCESS_TRANSFER_WRITE_BIT, true)));
			// Copies width by height from mip 0 at the origin of both textures; no closing barrier
			// or reset follows, so the destination stays tracked as a transfer write.
			frontend.copyTextureToTexture(source, destination, 0, 0, 0, 0, 0, width, height);
		}
	}

	public static void generateMipmaps(GpuTexture texture, boolean linear) {
		if (!(texture instanceof VulkanGpuTexture image) || image.isClosed())
			throw new IllegalArgumentException("expected a live Vulkan texture");
		if (!texture.getFormat().hasColorAspect())
			throw new IllegalArgumentException("color mipmap generation requires a color texture");
		// A single-level texture needs no blits and records nothing.
		if (texture.getMipLevels() == 1) return;
		VulkanCommandEncoder encoder = VulkanCommandBridge.encoder(RenderSystem.getDevice().createCommandEncoder());
		VkCommandBuffer command = VulkanCommandBridge.commandBuffer(encoder);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkFormatProperties properties = VkFormatProperties.calloc(stack);
			VK10.vkGetPhysicalDeviceFormatProperties(command.getDevice().getPhysicalDevice(),
					VulkanConst.toVk(texture.getFormat()), properties);
			int required = VK10.VK_FORMAT_FEATURE_BLIT_SRC_BIT | VK10.VK_FORMAT_FEATURE_BLIT_DST_BIT |
					(linear ? VK10.VK_FORMAT_FEATURE_SAMPLED_IMAGE_FILTER_LINEAR_BIT : 0);
			// Blitting needs blit source and destination support in optimal tiling, plus linear
			// filtering when linear is requested; otherwise the call fails before recording
			// anything.
			if ((properties.optimalTilingFeatures() & required) != required)
				throw new UnsupportedOperationException("cannot generate mipmaps for " + texture.getFormat());
			// One region serves every level: its start offsets and base layer stay zero from
			// calloc, and the other fields are overwritten on each pass.
			VkImageBlit.Buffer region = VkImageBlit.calloc(1, stack);
			for (int level = 1; level < texture.getMipLevels(); level++) {
				// Each level reads the level just written, so a barrier must come before every
				// blit.
				VulkanSynchronization.mip(command, stack, texture);
				region.srcSubresource().aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT).mipLevel(level - 1).layerCount(texture.getDepthOrLayers());
				region.dstSubresource().aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT).mipLevel(level).layerCount(texture.getDepthOrLayers());
				// Extents are clamped to at least 1, so a level reported as zero-sized still gives
				// a valid region.
				region.srcOffsets(1).set(Math.max(1, texture.getWidth(level - 1)),
						Math.max(1, texture.getHeight(level - 1)), 1);
				region.dstOffsets(1).set(Math.max(1, texture.getWidth(level)),
						Math.max(1, texture.getHeight(level)), 1);
				VK10.vkCmdBlitImage(command, image.vkImage(), VK10.VK_IMAGE_LAYOUT_GENERAL, image.vkImage(), VK10.VK_IMAGE_LAYOUT_GENERAL, region,
						linear ? VK10.VK_FILTER_LINEAR : VK10.VK_FILTER_NEAREST);
			}
			VulkanSynchronization.after(command, stack);
		}
	}
}
