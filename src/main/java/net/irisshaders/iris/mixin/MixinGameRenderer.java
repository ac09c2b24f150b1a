/*
 * Hooks the tail of GameRenderer.renderLevel, so the composite passes always follow the world's
 * draw within the same call.
 */
package net.irisshaders.iris.mixin;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.client.renderer.GameRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Once the world is drawn, the active pack's composite and final passes run.
 */
@Mixin(GameRenderer.class)
public class MixinGameRenderer {
	@Inject(method = "renderLevel", at = @At("TAIL"))
	private void iris$renderComposites(CallbackInfo ci) {
		// A null pipeline, or one that is not a shader pack's, fails the pattern match and skips
		// the passes.
		if (Iris.getPipelineManager().getPipelineNullable() instanceof IrisRenderingPipeline pipeline) {
			pipeline.renderComposites();
		}
	}
}
