package net.irisshaders.iris.pipeline;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Every game pipeline that is compiled, so a shader pack can replace it with its own program.
 */
public final class IrisPipelines {
	private static final Set<RenderPipeline> PIPELINES = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

	private IrisPipelines() {
	}

	public static void registerPipeline(RenderPipeline pipeline) {
		PIPELINES.add(pipeline);
	}

	public static List<RenderPipeline> getPipelines() {
		synchronized (PIPELINES) {
			return List.copyOf(PIPELINES);
		}
	}
}
