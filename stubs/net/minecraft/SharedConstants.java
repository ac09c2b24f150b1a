// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft;

public class SharedConstants {
	/**
	 * Runs early in the game's start-up; the stand-in has no version data to detect.
	 */
	public static void tryDetectVersion() {
	}
}
