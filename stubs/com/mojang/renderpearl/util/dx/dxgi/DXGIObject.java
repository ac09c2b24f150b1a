// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.util.dx.dxgi;

import com.mojang.renderpearl.util.dx.COMUnknown;

import java.lang.foreign.MemorySegment;

public class DXGIObject extends COMUnknown {
	protected DXGIObject(MemorySegment address) {
		super(address);
	}
}
