/*
 * Hooks the start of GlRenderPipeline.bind so Iris's pipeline-state step and its program-use
 * notice both run before the vanilla bind does any of its own work.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.backend.opengl.GlRenderPipeline;

import net.irisshaders.iris.gl.IrisRenderSystem;
import net.irisshaders.iris.opengl.GlPipelineState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlRenderPipeline.class)
public class MixinGlRenderPipeline {
	@Inject(method = "bind", at = @At("HEAD"))
	private void iris$restoreIndexedBlend(CallbackInfo ci) {
		// Both calls finish, in this order, before the original bind body starts.
		GlPipelineState.beforeVanillaPipeline();
		IrisRenderSystem.onProgramUse();
	}
}
