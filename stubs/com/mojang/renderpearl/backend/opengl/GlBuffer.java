// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import org.lwjgl.opengl.GL15C;

public class GlBuffer extends GpuBuffer {
	private final int handle;
	private boolean closed;

	public GlBuffer(int handle, int usage, long size) {
		super(usage, size);
		this.handle = handle;
	}

	public int handle() {
		return handle;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			GL15C.glDeleteBuffers(handle);
		}
	}
}
