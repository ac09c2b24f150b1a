// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPassLayout;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import java.util.function.Function;

/**
 * Compiles the game's pipelines with the backend's compiler, the backend stage deferred to
 * finishCompile.
 */
public class PipelineBuilder {
	private final Function<CompiledRenderPipeline.CreateInfo, BackendRenderPipeline> compiler;

	public PipelineBuilder(Function<CompiledRenderPipeline.CreateInfo, BackendRenderPipeline> compiler) {
		this.compiler = compiler;
	}

	public CompiledRenderPipeline.Pending compilePipeline(RenderPipeline pipeline, RenderPassLayout.Subpass subpass, ShaderSource shaderSource) {
		CompiledRenderPipeline.CreateInfo info = new CompiledRenderPipeline.CreateInfo(pipeline, subpass, shaderSource);
		return () -> new FrontendRenderPipeline(compiler.apply(info));
	}
}
