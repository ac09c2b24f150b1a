/*
 * Fixed push-constant layout for four per-draw values: UNIFORMS gives each value's byte offset and
 * std140 type, and MEMBERS declares the matching GLSL fields, prefixed iris_draw_, in the same
 * order.
 */
package net.irisshaders.iris.pipeline.transform;

import java.util.List;
import java.util.Map;

public final class VulkanPushConstants {
	public static final int UNIFORM_SIZE = 20;
	public static final int NATIVE_OFFSET = 32;
	public static final int MAX_SIZE = 128;
	/**
	 * Offsets must agree with MEMBERS: ivec2 at 0 takes 8 bytes, then 4-byte values at 8, 12 and
	 * 16, ending at UNIFORM_SIZE 20.
	 */
	public static final Map<String, ShaderResourceLayout.Uniform> UNIFORMS = Map.of(
			"atlasSize", uniform(0, "ivec2", 2),
			"entityId", uniform(8, "int", 1),
			"iris_currentAlphaTest", uniform(12, "float", 1),
			"renderStage", uniform(16, "int", 1));
	public static final String MEMBERS = """
			ivec2 iris_draw_atlasSize;
			int iris_draw_entityId;
			float iris_draw_iris_currentAlphaTest;
			int iris_draw_renderStage;
			""";

	private static ShaderResourceLayout.Uniform uniform(int offset, String glsl, int rows) {
		return new ShaderResourceLayout.Uniform(offset, new Std140Type(glsl, 4, 1, rows, List.of()));
	}

	private VulkanPushConstants() {
	}
}
