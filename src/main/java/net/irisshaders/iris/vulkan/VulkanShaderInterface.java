/*
 * Checks that a SPIR-V shader's stage inputs and outputs fit the physical device's per-stage
 * component limits, using SPIRV-Cross reflection. The public validate parses the module, picks the
 * input and output limits for the shader's execution model, and runs the private validate once for
 * each direction whose limit is nonzero. That pass adds the highest location component reached by
 * user variables, measured by end, to the component count of the built-ins, measured by
 * components, and throws IllegalArgumentException when the total passes the limit. All reflection
 * objects belong to one spvc context, which is destroyed on every exit.
 */
package net.irisshaders.iris.vulkan;

import static org.lwjgl.util.spvc.Spv.*;
import static org.lwjgl.util.spvc.Spvc.*;
import static org.lwjgl.vulkan.VK10.vkGetPhysicalDeviceProperties;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.spvc.SpvcReflectedBuiltinResource;
import org.lwjgl.util.spvc.SpvcReflectedResource;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceLimits;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;

/**
 * Validates SPIR-V stage input and output storage against device limits.
 */
public class VulkanShaderInterface {
	private VulkanShaderInterface() {
	}

	/**
	 * Throws if the shader uses more location components or built-in components than the selected device allows.
	 */
	public static void validate(VkDevice device, String name, ByteBuffer spirv) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer pContext = stack.mallocPointer(1);
			// Each spvc call goes through check, which turns a non-success result into
			// IllegalArgumentException; pContext is reused as the output slot for every object
			// created below.
			check(spvc_context_create(pContext));
			long context = pContext.get(0);

			// Everything created from here on is owned by the context, so destroying it in the
			// finally block frees the parsed IR, the compiler and the resources together.
			try {
				// The module is read as 32-bit words from the buffer's current position, and the
				// word count is the number of ints remaining.
				IntBuffer words = spirv.asIntBuffer();
				check(spvc_context_parse_spirv(context, words, words.remaining(), pContext));
				check(spvc_context_create_compiler(context, SPVC_BACKEND_NONE, pContext.get(0),
					SPVC_CAPTURE_MODE_TAKE_OWNERSHIP, pContext));
				long compiler = pContext.get(0);
				int stage = spvc_compiler_get_execution_model(compiler);
				// Compute shaders have no stage interface to check; returning here still runs the
				// finally block.
				if (stage == SpvExecutionModelGLCompute) return;

				check(spvc_compiler_create_shader_resources(compiler, pContext));
				long resources = pContext.get(0);

				VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.calloc(stack);
				vkGetPhysicalDeviceProperties(device.getPhysicalDevice(), properties);
				VkPhysicalDeviceLimits limits = properties.limits();
				// A zero limit means that direction is not checked: vertex inputs and fragment
				// outputs get zero, and so does every direction of any stage not listed.
				int input = switch (stage) {
					case SpvExecutionModelTessellationControl -> limits.maxTessellationControlPerVertexInputComponents();
					case SpvExecutionModelTessellationEvaluation -> limits.maxTessellationEvaluationInputComponents();
					case SpvExecutionModelGeometry -> limits.maxGeometryInputComponents();
					case SpvExecutionModelFragment -> limits.maxFragmentInputComponents();
					default -> 0;
				};
				int output = switch (stage) {
					case SpvExecutionModelVertex -> limits.maxVertexOutputComponents();
					case SpvExecutionModelTessellationControl -> limits.maxTessellationControlPerVertexOutputComponents();
					case SpvExecutionModelTessellationEvaluation -> limits.maxTessellationEvaluationOutputComponents();
					case SpvExecutionModelGeometry -> limits.maxGeometryOutputComponents();
					default -> 0;
				};

				if (input != 0) validate(stack, compiler, resources, name, true, input, stage);
				if (output != 0) validate(stack, compiler, resources, name, false, output, stage);
			} finally {
				spvc_context_destroy(context);
			}
		}
	}

	private static void check(int result) {
		if (result != SPVC_SUCCESS) throw new IllegalArgumentException("failed to inspect Vulkan shader interface: " + result);
	}

	/**
	 * Location use is measured as the furthest component slot reached (location * 4 + component),
	 * not as a sum, so gaps count: a vec4 at location 0 and a float at location 5 end at slots 4
	 * and 21, giving 21.
	 */
	private static void validate(MemoryStack stack, long compiler, long resources, String name, boolean input, int limit, int stage) {
		PointerBuffer pointer = stack.mallocPointer(1);
		PointerBuffer count = stack.mallocPointer(1);
		check(spvc_resources_get_resource_list_for_type(resources,
			input ? SPVC_RESOURCE_TYPE_STAGE_INPUT : SPVC_RESOURCE_TYPE_STAGE_OUTPUT, pointer, count));
		SpvcReflectedResource.Buffer variables = SpvcReflectedResource.create(pointer.get(0), (int) count.get(0));
		int locations = 0;

		for (SpvcReflectedResource variable : variables) {
			// Patch-decorated variables are skipped and do not count toward this limit.
			if (spvc_compiler_has_decoration(compiler, variable.id(), SpvDecorationPatch)) continue;
			// Geometry and tessellation inputs and tessellation control outputs are per-vertex
			// arrays, so end ignores that one array dimension: a vec4[3] input counts 4
			// components, not 12.
			boolean perVertex = input && (stage == SpvExecutionModelGeometry || stage == SpvExecutionModelTessellationControl || stage == SpvExecutionModelTessellationEvaluation)
				|| !input && stage == SpvExecutionModelTessellationControl;
			int location = spvc_compiler_get_decoration(compiler, variable.id(), SpvDecorationLocation);
			int component = spvc_compiler_get_decoration(compiler, variable.id(), SpvDecorationComponent);
			locations = Math.max(locations, end(compiler, variable.type_id(), location * 4 + component, perVertex));
		}

		check(spvc_resources_get_builtin_resource_list_for_type(resources,
			input ? SPVC_BUILTIN_RESOURCE_TYPE_STAGE_INPUT : SPVC_BUILTIN_RESOURCE_TYPE_STAGE_OUTPUT,
			pointer, count));
		int builtins = 0;

		for (SpvcReflectedBuiltinResource builtin : SpvcReflectedBuiltinResource.create(pointer.get(0), (int) count.get(0))) {
			// Tessellation levels are excluded from the built-in sum; every other built-in adds
			// its full size, such as 4 for a vec4 position and 1 for a float point size.
			if (builtin.builtin() != SpvBuiltInTessLevelInner && builtin.builtin() != SpvBuiltInTessLevelOuter) {
				builtins += components(compiler, builtin.value_type_id());
			}
		}

		// The sum is widened to long so a very large total cannot wrap below the limit.
		if ((long) locations + builtins > limit) {
			throw new IllegalArgumentException("Vulkan shader " + name + ' ' + (input ? "input" : "output")
				+ " interface uses " + locations + " location components and " + builtins
				+ " built-in components, exceeding device limit " + limit);
		}
	}

	/**
	 * Counts a type's scalar components. Structs sum their members; other types multiply vector
	 * size by columns and by bit width / 32 (at least 1); then every array dimension multiplies
	 * the total. So float[8] gives 8 and dmat2 gives 2 * 2 * 2 = 8. The Exact methods throw
	 * ArithmeticException on overflow.
	 */
	private static int components(long compiler, int id) {
		long type = spvc_compiler_get_type_handle(compiler, id);
		int result = 0;

		if (spvc_type_get_basetype(type) == SPVC_BASETYPE_STRUCT) {
			for (int i = 0; i < spvc_type_get_num_member_types(type); i++) {
				result = Math.addExact(result, components(compiler, spvc_type_get_member_type(type, i)));
			}
		} else {
			result = spvc_type_get_vector_size(type) * spvc_type_get_columns(type)
				* Math.max(1, spvc_type_get_bit_width(type) / Float.SIZE);
		}

		for (int i = 0; i < spvc_type_get_num_array_dimensions(type); i++) {
			result = Math.multiplyExact(result, spvc_type_get_array_dimension(type, i));
		}

		return result;
	}

	/**
	 * Returns the component slot just past a value that starts at slot start, with four slots per
	 * location.
	 */
	private static int end(long compiler, int id, int start, boolean perVertex) {
		long type = spvc_compiler_get_type_handle(compiler, id);
		int end = start;

		if (spvc_type_get_basetype(type) == SPVC_BASETYPE_STRUCT) {
			int base = spvc_type_get_base_type_id(type);

			for (int i = 0; i < spvc_type_get_num_member_types(type); i++) {
				// Built-in members of a block are skipped here because components counts them
				// separately.
				if (spvc_compiler_has_member_decoration(compiler, base, i, SpvDecorationBuiltIn)) continue;
				// A member without its own Location starts at the next location boundary after the
				// previous end, so an end of 6 becomes slot 8.
				int member = (end + 3) / 4 * 4;

				if (spvc_compiler_has_member_decoration(compiler, base, i, SpvDecorationLocation)) {
					member = spvc_compiler_get_member_decoration(compiler, base, i, SpvDecorationLocation) * 4
						+ spvc_compiler_get_member_decoration(compiler, base, i, SpvDecorationComponent);
				}

				// Members are never treated as per-vertex; only the outer variable's array can be.
				end = Math.max(end, end(compiler, spvc_type_get_member_type(type, i), member, false));
			}
		} else {
			// Each matrix column after the first takes a location-aligned stride. A vec3 at slot 4
			// ends at 7, a mat3 at slot 0 ends at 2 * 4 + 3 = 11, and a dvec3 has vector 6.
			int vector = spvc_type_get_vector_size(type) * Math.max(1, spvc_type_get_bit_width(type) / Float.SIZE);
			end = Math.addExact(start, (spvc_type_get_columns(type) - 1) * ((vector + 3) / 4 * 4) + vector);
		}

		int elements = 1;

		// For per-vertex variables, the last array dimension reported is left out of the element
		// count.
		for (int i = 0; i < spvc_type_get_num_array_dimensions(type) - (perVertex ? 1 : 0); i++) {
			elements = Math.multiplyExact(elements, spvc_type_get_array_dimension(type, i));
		}

		// Each extra array element repeats the element's footprint rounded up to whole locations:
		// a vec2[3] from slot 0 has end 2 and stride 4, giving 2 + 2 * 4 = 10.
		return Math.addExact(end, Math.multiplyExact(elements - 1, (end - start + 3) / 4 * 4));
	}
}
