/*
 * Lets a frontend render pipeline carry an optional source pipeline, read back possibly as null.
 */
package net.irisshaders.iris.mixinterface;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import org.jetbrains.annotations.Nullable;

public interface FrontendRenderPipelineAccess {
	@Nullable
	RenderPipeline iris$getSource();

	void iris$setSource(RenderPipeline pipeline);
}
