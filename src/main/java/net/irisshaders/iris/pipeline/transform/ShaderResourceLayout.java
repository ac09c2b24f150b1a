/*
 * Describes the resources a patched shader uses: the byte size of its uniform buffer, named
 * uniforms with their std140 offset and type, and the descriptors bound per set and binding
 * together with the stages that use them. The constructors copy every collection, so a layout
 * cannot be changed after it is built.
 */
package net.irisshaders.iris.pipeline.transform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record ShaderResourceLayout(int uniformBufferSize, Map<String, ShaderResourceLayout.Uniform> uniforms,
		List<ShaderResourceLayout.Descriptor> descriptors) {
	public static final String UNIFORM_BLOCK = "iris_Uniforms";
	public static final String FRAME_BLOCK = "iris_FrameUniforms";

	public ShaderResourceLayout {
		uniforms = Map.copyOf(uniforms);
		descriptors = List.copyOf(descriptors);
	}

	/**
	 * The uniforms of this layout that Vulkan sends as push constants, at their push-constant
	 * offsets.
	 */
	public Map<String, Uniform> pushUniforms() {
		// Offsets and types come from the push-constant table, not from this layout's own
		// uniforms; only the key set is filtered. A name that is not in the table is dropped.
		Map<String, Uniform> push = new HashMap<>(VulkanPushConstants.UNIFORMS);
		push.keySet().retainAll(uniforms.keySet());
		return Map.copyOf(push);
	}

	public enum Kind {
		UNIFORM_BUFFER, SAMPLER, IMAGE, STORAGE_BUFFER
	}

	public record Uniform(int offset, Std140Type type) {
	}

	public record Descriptor(String name, Kind kind, String type, int count, int set, int binding,
			Integer originalBinding, Set<PatchShaderType> stages) {
		public Descriptor {
			stages = Set.copyOf(stages);
		}
	}
}
