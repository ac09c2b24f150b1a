/*
 * Wraps the backend's setPipeline call inside FrontendRenderPass.setPipeline. When the pass is a
 * world pass, the compiled pipeline records its source RenderPipeline, and the active pipeline is
 * an IrisRenderingPipeline that has a program for that source, the pack's program is bound in its
 * place. In any other case the game's own backend pipeline goes through unchanged.
 */
package net.irisshaders.iris.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.frontend.FrontendRenderPass;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.mixinterface.FrontendRenderPipelineAccess;
import net.irisshaders.iris.pipeline.IrisRenderPipeline;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * In a world pass of an active pack, a game pipeline is replaced by the pack's program for it.
 */
@Mixin(FrontendRenderPass.class)
public class MixinFrontendRenderPass {
	@WrapOperation(method = "setPipeline", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/api/RenderPassBackend;setPipeline(Lcom/mojang/renderpearl/backend/api/BackendRenderPipeline;)V"))
	private void iris$packProgram(RenderPassBackend backend, BackendRenderPipeline pipeline, Operation<Void> original, CompiledRenderPipeline compiled) {
		// compiled is the argument of the wrapped setPipeline itself; only pipelines with the
		// accessor mixin know their source, and all others give null.
		RenderPipeline source = compiled instanceof FrontendRenderPipelineAccess access ? access.iris$getSource() : null;
		// The source null check comes before the pipeline lookup, so getPipelineManager is not
		// reached for unknown pipelines; a null from getPipelineNullable fails the instanceof
		// check.
		if (backend instanceof WorldRenderPass && source != null && Iris.getPipelineManager().getPipelineNullable() instanceof IrisRenderingPipeline iris) {
			IrisRenderPipeline override = iris.getRenderPipeline(source);
			// A null means the pack has no program for this pipeline, and the game's own pipeline
			// is kept.
			if (override != null) {
				pipeline = override;
			}
		}
		// The original call always runs exactly once, with the pack's program or the unchanged
		// pipeline.
		original.call(backend, pipeline);
	}
}
