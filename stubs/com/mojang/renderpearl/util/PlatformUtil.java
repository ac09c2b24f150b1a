// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.util;

public final class PlatformUtil {
	public static final boolean IS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

	private PlatformUtil() {
	}
}
