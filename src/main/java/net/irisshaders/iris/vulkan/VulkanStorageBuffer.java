/*
 * Creates a storage buffer through VMA, zero-fills it and optionally uploads initial bytes through
 * a temporary staging buffer, recording these commands on the device's command encoder. The static
 * allocate step checks the sizes and creates the Vulkan buffer before the superclass constructor
 * runs, so the public constructor only records commands on a buffer that already exists.
 * Destruction has two phases: close marks the buffer and queues it on an encoder, and destroy
 * later frees the buffer together with its VMA allocation. CPU mapping is refused, so data moves
 * only by transfer commands.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferCopy;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;

public class VulkanStorageBuffer extends VulkanGpuBuffer {
	private final VulkanDevice device;
	private final long allocation;
	private boolean closed;

	public VulkanStorageBuffer(VulkanDevice device, String name, long size, byte[] content) {
		// Allocation happens in a static call because the superclass needs the buffer handle
		// before this constructor body can run.
		this(device, allocate(device, name, size, content), size);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VulkanCommandEncoder encoder = device.createCommandEncoder();
			VkCommandBuffer command = VulkanCommandBridge.commandBuffer(encoder);
			// The barriers around the fill order it after earlier work and before the upload copy,
			// so the whole buffer, padding included, starts at zero.
			VulkanCommandEncoder.memoryBarrier(command, stack);
			VK10.vkCmdFillBuffer(command, vkBuffer(), 0, VK10.VK_WHOLE_SIZE, 0);
			VulkanCommandEncoder.memoryBarrier(command, stack);
			if (content != null && content.length > 0) {
				// The staging data is padded to a multiple of four with zero bytes, since direct
				// buffers start zeroed, so 10 content bytes become a 12-byte copy; this fits
				// because the buffer was sized with the same rounding of a size at least as large
				// as the content.
				ByteBuffer data = ByteBuffer.allocateDirect(Math.toIntExact(alignedSize(content.length)));
				data.put(content).position(0);
				try (GpuBuffer staging = device.createBuffer(() -> name + " upload", 16, data)) {
					VkBufferCopy.Buffer copy = VkBufferCopy.calloc(1, stack).size(data.remaining());
					VK10.vkCmdCopyBuffer(command, ((VulkanGpuBuffer) staging).vkBuffer(), vkBuffer(), copy);
					VulkanCommandEncoder.memoryBarrier(command, stack);
				}
			}
		} catch (RuntimeException | Error failure) {
			close();
			throw failure;
		}
	}

	private VulkanStorageBuffer(VulkanDevice device, Allocation allocation, long size) {
		super(allocation.buffer(), 1049112, size);
		this.device = device;
		this.allocation = allocation.memory();
	}

	/**
	 * Rounds up to a multiple of four: 13 gives 16 and 12 stays 12; addExact throws instead of
	 * wrapping near Long.MAX_VALUE.
	 */
	private static long alignedSize(long size) {
		return Math.addExact(size, 3L) & ~3L;
	}

	private static Allocation allocate(VulkanDevice device, String name, long size, byte[] content) {
		if (size <= 0 || content != null && content.length > size) {
			throw new IllegalArgumentException("invalid storage buffer size or content: " + name);
		}
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.calloc(stack);
			VK10.vkGetPhysicalDeviceProperties(device.vkDevice().getPhysicalDevice(), properties);
			// The device limit is an unsigned 32-bit value, widened so a large limit is not read
			// as negative; the check uses the requested size, not the rounded one.
			long maximum = Integer.toUnsignedLong(properties.limits().maxStorageBufferRange());
			if (size > maximum)
				throw new IllegalArgumentException("storage buffer exceeds device limit: "
						+ name + " (" + size + " > " + maximum + ")");
			VkBufferCreateInfo info = VkBufferCreateInfo.calloc(stack).sType$Default()
					.size(alignedSize(size))
					.usage(VK10.VK_BUFFER_USAGE_TRANSFER_SRC_BIT | VK10.VK_BUFFER_USAGE_TRANSFER_DST_BIT |
							VK10.VK_BUFFER_USAGE_STORAGE_BUFFER_BIT | VK10.VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT)
					.sharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE);
			LongBuffer buffer = stack.mallocLong(1);
			PointerBuffer memory = stack.mallocPointer(1);
			check(Vma.vmaCreateBuffer(device.vma(), info,
					VmaAllocationCreateInfo.calloc(stack).usage(Vma.VMA_MEMORY_USAGE_AUTO),
					buffer, memory, null), "allocate " + name);
			device.instance().debug().setObjectName(device.vkDevice(), VK10.VK_OBJECT_TYPE_BUFFER, buffer.get(0), name);
			return new Allocation(buffer.get(0), memory.get(0));
		}
	}

	private static void check(int result, String action) {
		if (result != VK10.VK_SUCCESS)
			throw new IllegalStateException("failed to " + action + ": " + result);
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		// Only the first close queues destruction; later calls return at once.
		if (closed) return;
		closed = true;
		device.createCommandEncoder().queueForDestroy(this);
	}

	@Override
	public void destroy() {
		Vma.vmaDestroyBuffer(device.vma(), vkBuffer(), allocation);
	}

	public GpuBufferSlice.MappedView map(long offset, long length, boolean read, boolean write) {
		throw new UnsupportedOperationException("storage buffers use staging uploads and readback buffers");
	}

	public record Allocation(long buffer, long memory) {
	}
}
