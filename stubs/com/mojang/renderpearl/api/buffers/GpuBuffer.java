// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.buffers;

public abstract class GpuBuffer implements AutoCloseable {
	private final int usage;
	private final long size;

	protected GpuBuffer(int usage, long size) {
		this.usage = usage;
		this.size = size;
	}

	public int usage() {
		return usage;
	}

	public long size() {
		return size;
	}

	public abstract boolean isClosed();

	@Override
	public abstract void close();

	public GpuBufferSlice slice() {
		return new GpuBufferSlice(this, 0, size);
	}

	public GpuBufferSlice slice(long offset, long length) {
		return new GpuBufferSlice(this, offset, length);
	}
}
