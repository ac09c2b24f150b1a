// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import java.nio.LongBuffer;
import java.util.OptionalLong;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkQueryPoolCreateInfo;

public class VulkanQueryPool implements AutoCloseable {
	private final VulkanDevice device;
	private final long pool;

	public VulkanQueryPool(VulkanDevice device, int size) {
		this.device = device;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			LongBuffer handle = stack.mallocLong(1);
			VulkanUtils.crashIfFailure(device, vkCreateQueryPool(device.vkDevice(), VkQueryPoolCreateInfo.calloc(stack).sType$Default()
				.queryType(VK_QUERY_TYPE_TIMESTAMP).queryCount(size), null, handle), "vkCreateQueryPool");
			pool = handle.get(0);
		}
	}

	public long vkQueryPool() {
		return pool;
	}

	/**
	 * The timestamps of queries index to index + count - 1; one that is not available yet is empty.
	 */
	public OptionalLong[] getValues(int index, int count) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			LongBuffer data = stack.mallocLong(count * 2);
			vkGetQueryPoolResults(device.vkDevice(), pool, index, count, data, 16, VK_QUERY_RESULT_64_BIT | VK_QUERY_RESULT_WITH_AVAILABILITY_BIT);
			OptionalLong[] values = new OptionalLong[count];
			for (int i = 0; i < count; i++) {
				values[i] = data.get(i * 2 + 1) != 0 ? OptionalLong.of(data.get(i * 2)) : OptionalLong.empty();
			}
			return values;
		}
	}

	@Override
	public void close() {
		vkDestroyQueryPool(device.vkDevice(), pool, null);
	}
}
