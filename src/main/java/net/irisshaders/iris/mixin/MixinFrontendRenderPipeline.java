/*
 * Gives each FrontendRenderPipeline a nullable link back to the RenderPipeline it was compiled
 * from, read and written through FrontendRenderPipelineAccess; MixinPipelineBuilder sets it when a
 * pending compile finishes.
 */
package net.irisshaders.iris.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import net.irisshaders.iris.mixinterface.FrontendRenderPipelineAccess;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(FrontendRenderPipeline.class)
public class MixinFrontendRenderPipeline implements FrontendRenderPipelineAccess {
	/**
	 * Stays null until iris$setSource is called, so every caller of iris$getSource must handle
	 * null.
	 */
	@Unique
	@Nullable
	private RenderPipeline iris$source;

	@Override
	@Nullable
	public RenderPipeline iris$getSource() {
		return iris$source;
	}

	@Override
	public void iris$setSource(RenderPipeline source) {
		iris$source = source;
	}
}
