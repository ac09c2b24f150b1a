// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.util.dx;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Native memory for a COM out pointer (and the interface ID asked for), freed on close.
 */
public class OutPtrHelper implements AutoCloseable {
	private final Arena arena = Arena.ofConfined();
	private final MemorySegment target = arena.allocate(ValueLayout.ADDRESS);

	public MemorySegment allocate(IID iid) {
		return iid.allocate(arena);
	}

	public MemorySegment target() {
		return target;
	}

	/**
	 * The pointer the call wrote.
	 */
	public MemorySegment result() {
		return target.get(ValueLayout.ADDRESS, 0);
	}

	@Override
	public void close() {
		arena.close();
	}
}
