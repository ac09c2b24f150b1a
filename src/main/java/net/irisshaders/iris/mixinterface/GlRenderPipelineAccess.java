/*
 * Exposes the create info a compiled GL render pipeline was built from.
 */
package net.irisshaders.iris.mixinterface;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;

public interface GlRenderPipelineAccess {
	CompiledRenderPipeline.CreateInfo getCreateInfo();
}
