// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

/**
 * How a pipeline writes its color target; the write mask has one bit per channel (RGBA).
 */
public record ColorTargetState(int writeMask) {
	public static final ColorTargetState DEFAULT = new ColorTargetState(0b1111);
}
