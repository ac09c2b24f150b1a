package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.targets.WorldRenderTargets;

/**
 * The pipeline of a loaded shader pack: its world targets and the phase that world draws go to.
 */
public class IrisRenderingPipeline implements WorldRenderingPipeline {
	private final WorldRenderTargets worldTargets;
	private final WorldRenderTargets.Phase phase = WorldRenderTargets.Phase.OPAQUE;

	public IrisRenderingPipeline(WorldRenderTargets worldTargets) {
		this.worldTargets = worldTargets;
	}

	public boolean shouldOverrideShaders() {
		return true;
	}

	public WorldRenderTargets.Phase getWorldTargetPhase() {
		return phase;
	}

	public WorldRenderTargets getWorldTargets() {
		return worldTargets;
	}
}
