/*
 * Keeps two kinds of per-image state, keyed by Vulkan image handle: pending color clears, and
 * which minification filter an image's mipmaps were made for. clear defers clears of whole
 * single-level, single-layer attachment views and clears other views at once. A deferred clear is
 * either folded into the next render pass that covers the whole target as its load clear value
 * (takeClears), or recorded by flush as empty render passes before a transfer or shader access
 * touches the image (beforeAccess and the pending checks). Every write drops the image's mipmap
 * entry, so mipmaps reports true only after generated with no later write.
 */
package net.irisshaders.iris.vulkan;

import static org.lwjgl.vulkan.VK13.VK_ACCESS_2_COLOR_ATTACHMENT_WRITE_BIT;
import static org.lwjgl.vulkan.VK13.VK_PIPELINE_STAGE_2_COLOR_ATTACHMENT_OUTPUT_BIT;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.mixinterface.VulkanWorldPassAccess;
import net.irisshaders.iris.samplers.ProgramResources;

import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;

/**
 * Tracks pending clears and mipmap validity of Vulkan textures.
 */
public class VulkanTextureState {
	/**
	 * A later clear of the same image replaces the earlier one.
	 */
	private final Long2ObjectLinkedOpenHashMap<Clear> clears = new Long2ObjectLinkedOpenHashMap<>();
	/**
	 * Maps an image to the filter its mipmaps were generated for (true for linear); a missing
	 * entry means the mipmaps are stale or were never made.
	 */
	private final Long2BooleanOpenHashMap mipmaps = new Long2BooleanOpenHashMap();
	private final VulkanRenderBackend backend;

	public VulkanTextureState(VulkanRenderBackend backend) {
		this.backend = backend;
	}

	/**
	 * Records clears of full single-layer attachment views to emit later; other views are cleared immediately.
	 */
	public void clear(List<GpuTextureView> views, Vector4f color) {
		// An empty list returns before any encoder is created or any render pass is ended.
		if (views.isEmpty()) return;
		// Any open render pass is ended first, so the clears are recorded outside it.
		VulkanCommandEncoder commands = VulkanCommandBridge.getDevice().createCommandEncoder();
		((VulkanWorldPassAccess) commands).iris$flushRenderPass();
		// The color is copied, so later changes to the caller's vector do not alter the stored
		// clears.
		Vector4f clear = new Vector4f(color);

		for (GpuTextureView view : views) {
			// A clear counts as a write, so the image's mipmaps stop being valid.
			written(view.texture());

			// usage bit 8 marks textures usable as render attachments
			if (view.baseMipLevel() == 0 && view.mipLevels() == 1 && view.texture().getDepthOrLayers() == 1
				&& (view.texture().usage() & 8) != 0) {
				// Only such views can later be cleared through a render pass load, so only they
				// are deferred.
				clears.put(((VulkanGpuTexture) view.texture()).vkImage(), new Clear(view, clear));
			} else {
				// Earlier deferred clears are recorded before the immediate clear, which keeps the
				// clears in the order they were asked for.
				flush(commands);
				VulkanTextureOps.clearColors(List.of(view), color);
			}
		}
	}

	/**
	 * Adds pending full-target clears to the next render pass.
	 */
	public RenderPassDescriptor takeClears(RenderPassDescriptor descriptor) {
		if (clears.isEmpty()) return descriptor;
		RenderPass.RenderArea area = descriptor.renderArea();

		for (RenderPassDescriptor.Attachment<Optional<Vector4fc>> attachment : descriptor.colorAttachments()) {
			if (attachment == null) continue;
			GpuTextureView view = attachment.textureView();

			// A pass that uses a pending-clear image without covering its whole base level cannot
			// take the clear as its load. For example, a pending 1920x1080 target drawn with a
			// 960x1080 area causes every pending clear to be flushed, and the descriptor is
			// returned unchanged.
			if (clears.containsKey(((VulkanGpuTexture) view.texture()).vkImage()) && (view.baseMipLevel() != 0
				|| view.mipLevels() != 1 || area.x() != 0 || area.y() != 0
				|| area.width() != view.getWidth(0) || area.height() != view.getHeight(0))) {
				flush(VulkanCommandBridge.getDevice().createCommandEncoder());
				return descriptor;
			}
		}

		ArrayList<RenderPassDescriptor.Attachment<Optional<Vector4fc>>> attachments = new ArrayList<>();
		boolean changed = false;

		for (RenderPassDescriptor.Attachment<Optional<Vector4fc>> attachment : descriptor.colorAttachments()) {
			if (attachment == null) {
				attachments.add(null);
				continue;
			}

			GpuTextureView view = attachment.textureView();

			if (view.baseMipLevel() == 0 && view.mipLevels() == 1
				&& area.x() == 0 && area.y() == 0 && area.width() == view.getWidth(0)
				&& area.height() == view.getHeight(0)) {
				// The pending clear is taken even when the attachment already has its own clear
				// value; in that case the attachment keeps its own value.
				Clear clear = clears.remove(((VulkanGpuTexture) view.texture()).vkImage());

				if (clear != null && attachment.clearValue().isEmpty()) {
					attachment = new RenderPassDescriptor.Attachment<>(view, Optional.of(clear.color()));
					changed = true;
				}
			}

			attachments.add(attachment);
		}

		// A new descriptor is built only when some attachment gained a clear; it keeps the label,
		// depth attachment and render area.
		return changed ? new RenderPassDescriptor(descriptor.label(), attachments,
			descriptor.depthAttachment(), descriptor.renderArea()) : descriptor;
	}

	/**
	 * Returns whether a pending clear affects any bound texture or image.
	 */
	public boolean pending(ProgramResources.Bindings bindings) {
		if (clears.isEmpty()) return false;

		for (SamplerHolder.TextureBinding.Resolved binding : bindings.textures().values()) {
			// A binding that names an image uses that handle; otherwise the handle comes from the
			// bound texture.
			long image = binding.image() == null
				? ((VulkanGpuTexture) binding.texture().texture()).vkImage()
				: binding.image().getImage();
			if (clears.containsKey(image)) return true;
		}

		for (List<ProgramResources.ImageBinding> images : bindings.images().values()) {
			for (ProgramResources.ImageBinding binding : images) {
				long image = binding.image() == null
					? ((VulkanGpuTexture) binding.texture().texture()).vkImage()
					: binding.image().getImage();
				if (clears.containsKey(image)) return true;
			}
		}

		return false;
	}

	/**
	 * Returns whether any image access reads or writes a target pending clear.
	 */
	public boolean pending(List<VulkanSynchronization.Access> accesses) {
		// shader read/write and transfer read/write access bits
		long mask = VK10.VK_ACCESS_SHADER_READ_BIT | VK10.VK_ACCESS_SHADER_WRITE_BIT | VK10.VK_ACCESS_TRANSFER_READ_BIT | VK10.VK_ACCESS_TRANSFER_WRITE_BIT;

		if (!clears.isEmpty()) {
			for (VulkanSynchronization.Access access : accesses) {
				// Only image resources whose access includes a bit in the mask are compared with
				// the pending clears.
				if (access.resource().image() && (access.access() & mask) != 0L
					&& clears.containsKey(access.resource().handle())) return true;
			}
		}

		return false;
	}

	/**
	 * Emits a pending clear before a transfer or compute shader touches the image.
	 */
	public void beforeAccess(VulkanCommandEncoder encoder, GpuTexture texture, boolean write) {
		((VulkanWorldPassAccess) encoder).iris$flushRenderPass();

		// This records every pending clear, not only the one for this texture.
		if (clears.containsKey(((VulkanGpuTexture) texture).vkImage())) flush(encoder);
		if (write) written(texture);
	}

	/**
	 * Invalidates the mipmaps of a written texture.
	 */
	public void written(GpuTexture texture) {
		written(((VulkanGpuTexture) texture).vkImage());
	}

	/**
	 * Invalidates the mipmaps of a written image.
	 */
	public void written(long image) {
		// After this, mipmaps returns false until generated is called again.
		mipmaps.remove(image);
	}

	/**
	 * Records every color attachment of an ended render pass.
	 */
	public void written(RenderPassDescriptor descriptor) {
		for (RenderPassDescriptor.Attachment<Optional<Vector4fc>> attachment : descriptor.colorAttachments()) {
			// Null attachment slots are skipped.
			if (attachment != null) written(attachment.textureView().texture());
		}
	}

	/**
	 * Returns whether the image currently has mipmaps for this minification filter.
	 */
	public boolean mipmaps(GpuTexture texture, boolean linear) {
		long image = ((VulkanGpuTexture) texture).vkImage();
		// The entry must match the asked filter: after generated(t, true), mipmaps(t, false) is
		// false.
		return mipmaps.containsKey(image) && mipmaps.get(image) == linear;
	}

	/**
	 * Tracks mipmaps generated for the supplied minification filter.
	 */
	public void generated(GpuTexture texture, boolean linear) {
		mipmaps.put(((VulkanGpuTexture) texture).vkImage(), linear);
	}

	/**
	 * Removes all persistent mipmap state.
	 */
	public void invalidateMipmaps() {
		mipmaps.clear();
	}

	/**
	 * Discards pending work for a released texture.
	 */
	public void release(GpuTexture texture) {
		long image = ((VulkanGpuTexture) texture).vkImage();
		// Both entries are dropped, so flush never records a pass for a released texture.
		clears.remove(image);
		mipmaps.remove(image);
	}

	/**
	 * Emits pending clears as empty render passes, grouped by target size.
	 */
	public void flush(VulkanCommandEncoder encoder) {
		if (clears.isEmpty()) return;
		((VulkanWorldPassAccess) encoder).iris$flushRenderPass();
		// Clears are grouped by base-level size, so each emitted render pass holds attachments of
		// only one size.
		LinkedHashMap<Long, List<Clear>> groups = new LinkedHashMap<>();
		List<VulkanSynchronization.Access> accesses = new ArrayList<>();

		for (Clear clear : clears.values()) {
			GpuTextureView view = clear.view();
			// The width goes in the high 32 bits and the height in the low 32 bits, so 1920x1080
			// becomes (1920 << 32) | 1080 and cannot collide with 1080x1920.
			long extent = ((long) view.getWidth(0) << Integer.SIZE) | Integer.toUnsignedLong(view.getHeight(0));
			groups.computeIfAbsent(extent, ignored -> new ArrayList<>()).add(clear);
			// Each target is declared as a color-attachment write, which lets before place
			// barriers ahead of the clear passes.
			accesses.add(new VulkanSynchronization.Access(VulkanSynchronization.image(view.texture()),
				VK_PIPELINE_STAGE_2_COLOR_ATTACHMENT_OUTPUT_BIT,
				VK_ACCESS_2_COLOR_ATTACHMENT_WRITE_BIT, true));
		}

		// The map is emptied here, because the groups and accesses already hold all the work.
		clears.clear();
		VkCommandBuffer command = encoder.commandBuffer();
		int limit = VulkanCommandBridge.getDevice().getDeviceInfo().limits().maxColorAttachments();

		try (MemoryStack stack = MemoryStack.stackPush()) {
			VulkanSynchronization.before(command, stack, accesses);

			for (List<Clear> group : groups.values()) {
				// Groups are split by the device's maxColorAttachments: with a limit of 8, twenty
				// same-sized clears use passes of 8, 8 and 4.
				for (int i = 0; i < group.size(); i += limit) {
					RenderPassDescriptor.Builder builder = RenderPassDescriptor.builder(() -> "Iris pending clears");

					for (int j = i; j < Math.min(i + limit, group.size()); j++) {
						Clear clear = group.get(j);
						builder.withColorAttachment(clear.view(), Optional.of(clear.color()));
					}

					// Beginning the pass with the clear values and ending it at once records only
					// the clears.
					backend.getRenderPassCache().begin(command, stack, builder.build());
					VK10.vkCmdEndRenderPass(command);
				}
			}

			// After the passes, after closes the synchronization opened by before.
			VulkanSynchronization.after(command, stack);
		}
	}

	/**
	 * Pending clear for a full-attachment view with one layer and one mipmap.
	 */
	public record Clear(GpuTextureView view, Vector4fc color) {
	}
}
