/*
 * Wraps pipeline compilation so every pipeline is registered with IrisPipelines and both compile
 * stages, the initial call and the later finishCompile, run with ImmediateState.skipExtension
 * forced on. The first hook covers the synchronous call. The second replaces the returned Pending
 * with one that sets the flag again around finishCompile and links the compiled
 * FrontendRenderPipeline back to its source RenderPipeline.
 */
package net.irisshaders.iris.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.pipeline.PipelineBuilder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPassLayout;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import net.irisshaders.iris.mixinterface.FrontendRenderPipelineAccess;
import net.irisshaders.iris.pipeline.IrisPipelines;
import net.irisshaders.iris.vertices.ImmediateState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PipelineBuilder.class)
public class MixinPipelineBuilder {
	@WrapMethod(method = "compilePipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lcom/mojang/renderpearl/api/pipeline/RenderPassLayout$Subpass;Lcom/mojang/blaze3d/pipeline/ShaderSource;)Lcom/mojang/renderpearl/api/pipeline/CompiledRenderPipeline$Pending;")
	private CompiledRenderPipeline.Pending iris$useDeclaredVertexFormats(RenderPipeline pipeline, RenderPassLayout.Subpass subpass, ShaderSource shaderSource, Operation<CompiledRenderPipeline.Pending> original) {
		// Register the pipeline before compiling it.
		IrisPipelines.registerPipeline(pipeline);

		// The previous value is saved so the flag nests: if an outer compile already set it to
		// true it stays true afterwards, and if it was false it goes back to false.
		boolean oldSkip = ImmediateState.skipExtension.get();

		ImmediateState.skipExtension.set(true);

		try {
			return original.call(pipeline, subpass, shaderSource);
		} finally {
			// Restored in finally, so an exception from the original compile cannot leave the flag
			// stuck on for later, unrelated vertex work.
			ImmediateState.skipExtension.set(oldSkip);
		}
	}

	@ModifyReturnValue(method = "compilePipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lcom/mojang/renderpearl/api/pipeline/RenderPassLayout$Subpass;Lcom/mojang/blaze3d/pipeline/ShaderSource;)Lcom/mojang/renderpearl/api/pipeline/CompiledRenderPipeline$Pending;", at = @At("RETURN"))
	private CompiledRenderPipeline.Pending iris$finishWithDeclaredVertexFormats(CompiledRenderPipeline.Pending original, RenderPipeline pipeline) {
		// finishCompile may run later than compilePipeline returned, after the first hook has
		// already restored the flag, so the flag is set again here around the deferred stage.
		return () -> {
			boolean oldSkip = ImmediateState.skipExtension.get();

			ImmediateState.skipExtension.set(true);

			try {
				CompiledRenderPipeline compiled = original.finishCompile();
				// Only frontend results get the source link; any other CompiledRenderPipeline is
				// returned as is, and getSource on it is not available.
				if (compiled instanceof FrontendRenderPipeline frontend) {
					((FrontendRenderPipelineAccess) frontend).iris$setSource(pipeline);
				}
				return compiled;
			} finally {
				ImmediateState.skipExtension.set(oldSkip);
			}
		};
	}
}
