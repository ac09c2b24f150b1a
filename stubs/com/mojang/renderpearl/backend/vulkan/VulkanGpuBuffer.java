// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

public class VulkanGpuBuffer extends GpuBuffer implements VulkanCommandEncoder.Destroyable {
	private final long vkBuffer;
	private boolean closed;

	public VulkanGpuBuffer(long vkBuffer, int usage, long size) {
		super(usage, size);
		this.vkBuffer = vkBuffer;
	}

	public long vkBuffer() {
		return vkBuffer;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public void destroy() {
	}
}
