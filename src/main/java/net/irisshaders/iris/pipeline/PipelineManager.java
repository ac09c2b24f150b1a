package net.irisshaders.iris.pipeline;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the active world rendering pipeline, created on first use by the factory; the factory
 * gives null while no shader pack is in use.
 */
public class PipelineManager {
	private final Supplier<WorldRenderingPipeline> factory;
	private WorldRenderingPipeline pipeline;
	private boolean prepared;

	public PipelineManager(Supplier<WorldRenderingPipeline> factory) {
		this.factory = factory;
	}

	@Nullable
	public WorldRenderingPipeline getPipelineNullable() {
		if (!prepared) {
			prepared = true;
			pipeline = factory.get();
		}
		return pipeline;
	}
}
