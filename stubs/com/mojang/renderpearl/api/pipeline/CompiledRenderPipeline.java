// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.ShaderSource;

public interface CompiledRenderPipeline {
	/**
	 * What a pipeline is compiled from.
	 */
	record CreateInfo(RenderPipeline pipeline, RenderPassLayout.Subpass subpass, ShaderSource shaderSource) {
	}

	/**
	 * A compile whose last stage runs when finishCompile is called.
	 */
	@FunctionalInterface
	interface Pending {
		CompiledRenderPipeline finishCompile();
	}
}
