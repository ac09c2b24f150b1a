/*
 * Decides which uniforms are read from the shared frame layout: a name qualifies only if the frame
 * layout has it and it is not listed as per-draw; LOCAL has no frame, so it treats none as frame
 * uniforms.
 */
package net.irisshaders.iris.pipeline.transform;

import java.util.Set;

public record UniformPlan(ShaderResourceLayout frame, Set<String> draw, UniformPlan.Profile profile) {
	public static final UniformPlan LOCAL = new UniformPlan(null, Set.of(), Profile.STANDARD);

	public UniformPlan {
		draw = Set.copyOf(draw);
	}

	public boolean isFrame(String name) {
		return frame != null && frame.uniforms().containsKey(name) && !draw.contains(name);
	}

	public enum Profile { STANDARD, DH }
}
