// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.util.dx;

public class DXUtils {
	/**
	 * Failed HRESULTs (negative) end the game.
	 */
	public static void crashIfFailure(int hresult) {
		if (hresult < 0) {
			throw new IllegalStateException(String.format("DirectX call failed: 0x%08X", hresult));
		}
	}
}
