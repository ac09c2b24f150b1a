/*
 * Wraps one shaderc compiler handle and one options handle that target Vulkan 1.2 and SPIR-V 1.5
 * at the performance optimization level. The constructor fails early if either handle cannot be
 * created. compile maps the stage to a shaderc kind, hands shaderc native UTF-8 copies of the
 * source, the name and the "main" entry point, and returns the SPIR-V in a fresh native buffer
 * that the caller must free. close releases both handles and zeroes them, so any later compile
 * throws instead of using a released handle.
 */
package net.irisshaders.iris.vulkan;

import java.nio.ByteBuffer;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.Shaderc;
import org.lwjgl.vulkan.VK12;

public class VulkanShaderCompiler implements AutoCloseable {
	/**
	 * This runs before the constructor body, and a zero handle means shaderc could not create a
	 * compiler.
	 */
	private long compiler = Shaderc.shaderc_compiler_initialize();
	private long options;

	public VulkanShaderCompiler() {
		if (compiler == 0) {
			throw new IllegalStateException("could not initialize shaderc");
		}

		options = Shaderc.shaderc_compile_options_initialize();
		if (options == 0) {
			// Frees the compiler handle already created; the options release is skipped because
			// options is still zero.
			close();
			throw new IllegalStateException("could not initialize shaderc options");
		}

		Shaderc.shaderc_compile_options_set_target_env(options, Shaderc.shaderc_target_env_vulkan, Shaderc.shaderc_env_version_vulkan_1_2);
		Shaderc.shaderc_compile_options_set_optimization_level(options, Shaderc.shaderc_optimization_level_performance);
		Shaderc.shaderc_compile_options_set_target_spirv(options, Shaderc.shaderc_spirv_version_1_5);
	}

	public static int stageFlag(PatchShaderType stage) {
		return switch (stage) {
			case VERTEX -> VK12.VK_SHADER_STAGE_VERTEX_BIT;
			case TESS_CONTROL -> VK12.VK_SHADER_STAGE_TESSELLATION_CONTROL_BIT;
			case TESS_EVAL -> VK12.VK_SHADER_STAGE_TESSELLATION_EVALUATION_BIT;
			case GEOMETRY -> VK12.VK_SHADER_STAGE_GEOMETRY_BIT;
			case FRAGMENT -> VK12.VK_SHADER_STAGE_FRAGMENT_BIT;
			case COMPUTE -> VK12.VK_SHADER_STAGE_COMPUTE_BIT;
		};
	}

	public ByteBuffer compile(String name, PatchShaderType stage, String source) {
		if (compiler == 0) {
			throw new IllegalStateException("shader compiler is closed");
		}

		int kind = switch (stage) {
			case VERTEX -> Shaderc.shaderc_glsl_vertex_shader;
			case TESS_CONTROL -> Shaderc.shaderc_glsl_tess_control_shader;
			case TESS_EVAL -> Shaderc.shaderc_glsl_tess_evaluation_shader;
			case GEOMETRY -> Shaderc.shaderc_glsl_geometry_shader;
			case FRAGMENT -> Shaderc.shaderc_glsl_fragment_shader;
			case COMPUTE -> Shaderc.shaderc_glsl_compute_shader;
		};

		// The source is not null-terminated because shaderc takes its length from the buffer. The
		// name and entry point are null-terminated strings.
		var glsl = MemoryUtil.memUTF8(source, false);
		var sourceName = MemoryUtil.memUTF8(name);
		var entryPoint = MemoryUtil.memUTF8("main");
		long result;

		try {
			result = Shaderc.shaderc_compile_into_spv(compiler, glsl, kind, sourceName, entryPoint, options);
		} finally {
			MemoryUtil.memFree(entryPoint);
			MemoryUtil.memFree(sourceName);
			MemoryUtil.memFree(glsl);
		}

		if (result == 0) {
			throw new IllegalStateException("shaderc returned no result for " + name);
		}

		try {
			if (Shaderc.shaderc_result_get_compilation_status(result) != Shaderc.shaderc_compilation_status_success) {
				throw new IllegalArgumentException("failed to compile " + name + ": " + Shaderc.shaderc_result_get_error_message(result));
			}

			var bytes = Shaderc.shaderc_result_get_bytes(result);
			// The byte view points into shaderc's result, which the finally block releases, so it
			// is copied into memory the caller owns first.
			return MemoryUtil.memAlloc(bytes.remaining()).put(bytes).flip();
		} finally {
			Shaderc.shaderc_result_release(result);
		}
	}

	@Override
	public void close() {
		if (options != 0) {
			Shaderc.shaderc_compile_options_release(options);
		}

		if (compiler != 0) {
			Shaderc.shaderc_compiler_release(compiler);
		}

		// Zeroing makes a second close do nothing and makes compile reject further use.
		compiler = 0;
		options = 0;
	}
}
