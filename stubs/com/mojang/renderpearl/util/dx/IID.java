// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.util.dx;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

/**
 * A COM interface ID (a GUID).
 */
public record IID(int data1, short data2, short data3, byte[] data4) {
	public static final IID IDXGIFactory5 = new IID(0x7632e1f5, (short) 0xee65, (short) 0x4dca,
		new byte[] { (byte) 0x87, (byte) 0xfd, (byte) 0x84, (byte) 0xcd, (byte) 0x75, (byte) 0xf8, (byte) 0x83, (byte) 0x8d });

	/**
	 * The 16-byte GUID structure in native memory.
	 */
	public MemorySegment allocate(SegmentAllocator allocator) {
		MemorySegment guid = allocator.allocate(16, 4);
		guid.set(ValueLayout.JAVA_INT, 0, data1);
		guid.set(ValueLayout.JAVA_SHORT, 4, data2);
		guid.set(ValueLayout.JAVA_SHORT, 6, data3);
		MemorySegment.copy(MemorySegment.ofArray(data4), 0, guid, 8, 8);
		return guid;
	}
}
