/*
 * Collects read and write declarations for textures, buffers and pipelines, turns them into Vulkan
 * stage and access masks, and asks the shared synchronization tracker for a barrier before the
 * next command. Callers chain read or write calls, set the upcoming stage with nextIs, then call
 * run. Run fails without a stage, and when it succeeds it clears both the pending list and the
 * stage so the object can be reused.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.irisshaders.iris.backend.IrisImage;
import net.irisshaders.iris.backend.SyncCommand;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;

public class VulkanSyncCommand implements SyncCommand {
	/**
	 * Declarations are kept in call order; repeats for one resource are allowed and are merged
	 * later by the planner.
	 */
	private final List<Pending> pending = new ArrayList<>();
	private Stage stage;

	@Override
	public SyncCommand read(Object object, Access access) {
		pending.add(new Pending(object, access, false));
		return this;
	}

	@Override
	public SyncCommand write(Object object, Access access) {
		// These access kinds only have read masks, so declaring a write through them is rejected.
		if (access == Access.UNIFORM || access == Access.VERTEX || access == Access.INDEX || access == Access.INDIRECT)
			throw new IllegalArgumentException("read-only synchronization access: " + access);
		pending.add(new Pending(object, access, true));
		return this;
	}

	@Override
	public SyncCommand nextIs(Stage stage) {
		this.stage = Objects.requireNonNull(stage);
		return this;
	}

	@Override
	public void run() {
		if (stage == null) throw new IllegalStateException("missing synchronization stage");
		List<VulkanSynchronization.Access> accesses = new ArrayList<>();
		long shaderStage = switch (stage) {
			case COMPUTE -> VK10.VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT;
			case GRAPHICS -> VK10.VK_PIPELINE_STAGE_ALL_GRAPHICS_BIT;
			case TRANSFER -> VK10.VK_PIPELINE_STAGE_TRANSFER_BIT;
		};
		for (Pending pending : pending) {
			Object object = pending.object();
			// A pipeline supplies its own list of accesses, which is added as it is instead of
			// being mapped from the declared access kind.
			if (object instanceof VulkanGraphicsShader.Pipeline pipeline) {
				accesses.addAll(pipeline.accesses());
				continue;
			}
			// Views and slices are reduced to their texture or buffer, so barriers are tracked per
			// Vulkan image or buffer handle.
			if (object instanceof GpuTextureView view) {
				object = view.texture();
			} else if (object instanceof GpuBufferSlice slice) {
				object = slice.buffer();
			}
			VulkanSynchronization.Resource resource = switch (object) {
				case VulkanGpuTexture texture -> new VulkanSynchronization.Resource(true, texture.vkImage());
				case IrisImage image -> new VulkanSynchronization.Resource(true, image.getImage());
				case VulkanGpuBuffer buffer -> new VulkanSynchronization.Resource(false, buffer.vkBuffer());
				default -> throw new IllegalArgumentException("unsupported Vulkan synchronization resource: " + object);
			};
			// Fixed-function kinds map to their own pipeline stage, while shader and uniform
			// accesses take the stage chosen by nextIs; write(view, SHADER) followed by
			// nextIs(COMPUTE) yields the compute-shader stage.
			long stages = switch (pending.access()) {
				case VERTEX, INDEX -> VK10.VK_PIPELINE_STAGE_VERTEX_INPUT_BIT;
				case INDIRECT -> VK10.VK_PIPELINE_STAGE_DRAW_INDIRECT_BIT;
				case COLOR_ATTACHMENT -> VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT;
				case DEPTH_ATTACHMENT -> VK10.VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT |
						VK10.VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT;
				case TRANSFER -> VK10.VK_PIPELINE_STAGE_TRANSFER_BIT;
				default -> shaderStage;
			};
			// Attachment and shader writes add the write bit to the read bit, a transfer write
			// uses only the write bit, and read-only kinds get only their read bit.
			long mask = switch (pending.access()) {
				case VERTEX -> VK10.VK_ACCESS_VERTEX_ATTRIBUTE_READ_BIT;
				case INDEX -> VK10.VK_ACCESS_INDEX_READ_BIT;
				case INDIRECT -> VK10.VK_ACCESS_INDIRECT_COMMAND_READ_BIT;
				case COLOR_ATTACHMENT -> (pending.write() ?
						VK10.VK_ACCESS_COLOR_ATTACHMENT_READ_BIT |
								VK10.VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT :
						VK10.VK_ACCESS_COLOR_ATTACHMENT_READ_BIT);
				case DEPTH_ATTACHMENT -> (pending.write() ?
						VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_READ_BIT |
								VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT :
						VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_READ_BIT);
				case TRANSFER -> (pending.write() ?
						VK10.VK_ACCESS_TRANSFER_WRITE_BIT :
						VK10.VK_ACCESS_TRANSFER_READ_BIT);
				case SHADER -> (pending.write() ?
						VK10.VK_ACCESS_SHADER_READ_BIT | VK10.VK_ACCESS_SHADER_WRITE_BIT :
						VK10.VK_ACCESS_SHADER_READ_BIT);
				case UNIFORM -> VK10.VK_ACCESS_UNIFORM_READ_BIT;
			};
			accesses.add(new VulkanSynchronization.Access(resource, stages, mask, pending.write()));
		}
		// The barrier is recorded into the command buffer behind the device's command encoder,
		// ahead of whatever is recorded on it next.
		CommandEncoder frontend = RenderSystem.getDevice().createCommandEncoder();
		VulkanCommandEncoder encoder = VulkanCommandBridge.encoder(frontend);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VulkanSynchronization.before(VulkanCommandBridge.commandBuffer(encoder), stack, accesses);
		}
		pending.clear();
		stage = null;
	}

	public record Pending(Object object, Access access, boolean write) {
	}
}
