// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

/**
 * A host-visible buffer that stays mapped; it is destroyed once the work queued before its close
 * has run.
 */
public class VulkanGpuBuffer extends GpuBuffer implements VulkanCommandEncoder.Destroyable {
	private final long vkBuffer;
	private final long mappedAddress;
	private final Runnable release;
	private final VulkanCommandEncoder encoder;
	private boolean closed;

	/**
	 * A buffer whose memory the subclass owns and frees.
	 */
	public VulkanGpuBuffer(long vkBuffer, int usage, long size) {
		this(vkBuffer, usage, size, 0L, () -> { }, null);
	}

	public VulkanGpuBuffer(long vkBuffer, int usage, long size, long mappedAddress, Runnable release, VulkanCommandEncoder encoder) {
		super(usage, size);
		this.vkBuffer = vkBuffer;
		this.mappedAddress = mappedAddress;
		this.release = release;
		this.encoder = encoder;
	}

	public long vkBuffer() {
		return vkBuffer;
	}

	public long mappedAddress() {
		return mappedAddress;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			if (encoder != null) encoder.queueForDestroy(this);
		}
	}

	@Override
	public void destroy() {
		release.run();
	}
}
