/*
 * Tracks, for each image and buffer handle, which pipeline stages last wrote or read it, and emits
 * only the memory barriers needed between those uses. One instance lives on the Vulkan render
 * backend and the static methods reach it there, so all callers share one state. The first call to
 * before after a reset emits a full barrier and later calls go through the planner. Both after and
 * afterWorldPass emit a closing barrier and clear the tracked state, so the next sequence starts
 * fresh.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.Iris;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRSynchronization2;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDependencyInfo;
import org.lwjgl.vulkan.VkMemoryBarrier2;

public class VulkanSynchronization {
	/**
	 * Waits for all graphics work and orders its memory reads and writes before any following
	 * compute, transfer or graphics work.
	 */
	private static final Dependency WORLD_PASS_DEPENDENCY = new Dependency(
			VK10.VK_PIPELINE_STAGE_ALL_GRAPHICS_BIT,
			VK10.VK_ACCESS_MEMORY_READ_BIT | VK10.VK_ACCESS_MEMORY_WRITE_BIT,
			VK10.VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT | VK10.VK_PIPELINE_STAGE_TRANSFER_BIT |
					VK10.VK_PIPELINE_STAGE_ALL_GRAPHICS_BIT,
			VK10.VK_ACCESS_MEMORY_READ_BIT | VK10.VK_ACCESS_MEMORY_WRITE_BIT);
	private final Planner planner = new Planner();
	/**
	 * False until the first call to before since the last reset; that call emits a broad barrier
	 * because the planner has no record of earlier work.
	 */
	private boolean started;

	public static Resource image(GpuTexture texture) {
		return new Resource(true, ((VulkanGpuTexture) texture).vkImage());
	}

	public static Access shaderImage(long image, long stage, boolean write) {
		return new Access(new Resource(true, image), stage,
				VK10.VK_ACCESS_SHADER_READ_BIT | (write ?
						VK10.VK_ACCESS_SHADER_WRITE_BIT : 0), write);
	}

	public static void before(VkCommandBuffer command, MemoryStack stack, List<Access> accesses) {
		VulkanSynchronization sync = ((VulkanRenderBackend) Iris.getRenderBackend()).synchronization;
		if (!sync.started) {
			VulkanCommandEncoder.memoryBarrier(command, stack);
			sync.started = true;
		}
		Dependency dependency = sync.planner.accept(accesses);
		// No barrier is recorded when nothing earlier must be waited on, such as reads of a
		// resource no tracked access has written.
		if (dependency.srcStages() != 0) barrier(command, stack, dependency);
	}

	public static void afterWorldPass(VkCommandBuffer command, MemoryStack stack) {
		barrier(command, stack, WORLD_PASS_DEPENDENCY);
		reset();
	}

	private static void barrier(VkCommandBuffer command, MemoryStack stack, Dependency dependency) {
		VkMemoryBarrier2.Buffer memory = VkMemoryBarrier2.calloc(1, stack).sType$Default()
				.srcStageMask(dependency.srcStages())
				.srcAccessMask(dependency.srcAccess())
				.dstStageMask(dependency.dstStages())
				.dstAccessMask(dependency.dstAccess());
		KHRSynchronization2.vkCmdPipelineBarrier2KHR(command, VkDependencyInfo.calloc(stack).sType$Default()
				.pMemoryBarriers(memory));
	}

	public static void after(VkCommandBuffer command, MemoryStack stack) {
		VulkanCommandEncoder.memoryBarrier(command, stack);
		reset();
	}

	public static void mip(VkCommandBuffer command, MemoryStack stack, GpuTexture texture) {
		// Declaring the texture as a transfer read and write makes each call wait on the previous
		// blit: once a level is written, the tracked writer is the transfer stage, so the next
		// call yields a transfer-to-transfer barrier.
		before(command, stack, List.of(new Access(image(texture),
				VK10.VK_PIPELINE_STAGE_TRANSFER_BIT,
				VK10.VK_ACCESS_TRANSFER_READ_BIT |
						VK10.VK_ACCESS_TRANSFER_WRITE_BIT,
				true)));
	}

	private static void reset() {
		VulkanSynchronization sync = ((VulkanRenderBackend) Iris.getRenderBackend()).synchronization;
		sync.planner.states.clear();
		sync.started = false;
	}

	public record Resource(boolean image, long handle) {
	}

	public record Access(Resource resource, long stages, long access, boolean write) {
	}

	public record Dependency(long srcStages, long srcAccess, long dstStages, long dstAccess) {
	}

	public static class Planner {
		private final Map<Resource, State> states = new HashMap<>();

		public Dependency accept(List<Access> accesses) {
			HashMap<Resource, Access> merged = new HashMap<>();
			for (Access access : accesses) {
				// Several accesses to one resource in a single call become one access with OR-ed
				// stages and masks, which counts as a write if any part writes.
				merged.merge(access.resource(), access, (a, b) -> new Access(a.resource(),
						a.stages() | b.stages(), a.access() | b.access(), a.write() || b.write()));
			}
			long srcStages = 0, srcAccess = 0, dstStages = 0, dstAccess = 0;
			for (Access access : merged.values()) {
				for (Map.Entry<Resource, State> entry : states.entrySet()) {
					Resource resource = entry.getKey();
					// Only tracked resources of the same kind are compared; a zero handle on
					// either side matches every resource of that kind, and otherwise the handles
					// must be equal.
					if (resource.image() != access.resource().image() || resource.handle() != 0 &&
							access.resource().handle() != 0 && !resource.equals(access.resource())) continue;
					State state = entry.getValue();
					if (access.write()) {
						// A write waits for the last writer and for every reader since then, but
						// only the writer's accesses have to be made available.
						srcStages |= state.writerStages | state.readerStages;
						srcAccess |= state.writerAccess;
						dstStages |= access.stages();
						dstAccess |= access.access();
					} else if ((state.visibleStages & access.stages()) != access.stages() ||
							(state.visibleAccess & access.access()) != access.access()) {
						// Reached when a read needs stages or access bits that are not yet
						// visible: a fragment-shader read after a transfer write yields one
						// transfer-to-fragment barrier, and an identical second read yields none.
						srcStages |= state.writerStages;
						srcAccess |= state.writerAccess;
						dstStages |= access.stages();
						dstAccess |= access.access();
					}
				}
			}
			for (Access access : merged.values()) {
				// State is updated only after all dependencies are computed, so accesses in one
				// call never wait on each other.
				State state = states.computeIfAbsent(access.resource(), ignored -> new State());
				if (access.write()) {
					// A write replaces the writer and clears readers and visibility, so later
					// reads must wait for it again.
					state.writerStages = access.stages();
					state.writerAccess = access.access();
					state.visibleAccess = 0;
					state.visibleStages = 0;
					state.readerStages = 0;
				} else {
					state.readerStages |= access.stages();
					state.visibleStages |= access.stages();
					state.visibleAccess |= access.access();
				}
			}
			return new Dependency(srcStages, srcAccess, dstStages, dstAccess);
		}

		public static class State {
			private long writerStages, writerAccess, readerStages, visibleStages, visibleAccess;
		}
	}
}
