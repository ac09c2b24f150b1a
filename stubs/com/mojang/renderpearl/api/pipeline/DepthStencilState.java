// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth, float depthBiasScaleFactor, float depthBiasConstant) {
	public DepthStencilState(CompareOp depthTest, boolean writeDepth) {
		this(depthTest, writeDepth, 0.0F, 0.0F);
	}
}
