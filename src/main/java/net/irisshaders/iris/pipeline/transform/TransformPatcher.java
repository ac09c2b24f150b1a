package net.irisshaders.iris.pipeline.transform;

import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.irisshaders.iris.opengl.GlShaderPatcher;
import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.samplers.SamplerBindingPlan;
import net.irisshaders.iris.targets.ColorAttachmentPlan;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

/**
 * Patches a program's sources for the active backend. Both backends run the Vulkan patcher;
 * Vulkan lowers samplers into the heap, and OpenGL drops the descriptor sets afterwards.
 */
public final class TransformPatcher {
	private TransformPatcher() {
	}

	public static PatchedShader patchProgram(String name, Map<PatchShaderType, String> sources,
			ProgramResources resources, BufferUniformHolder uniforms, ColorAttachmentPlan.Program outputs) {
		return patch(sources, resources::getBindingPlan, outputs, uniforms::isRegistered,
			uniforms.frameLayout(), uniforms::isDynamic);
	}

	private static PatchedShader patch(Map<PatchShaderType, String> sources,
			Supplier<SamplerBindingPlan> samplers, ColorAttachmentPlan.Program outputs,
			Predicate<String> registered, ShaderResourceLayout frame, Predicate<String> dynamic) {
		boolean vulkan = GraphicsBackend.isVulkan();
		// GL binds samplers by their own names, so only Vulkan asks for the heap plan.
		PatchedShader patched = VulkanShaderPatcher.patch(sources, vulkan ? samplers.get() : null,
			outputs, registered, frame, dynamic, vulkan);
		return vulkan ? patched : GlShaderPatcher.patch(patched).source();
	}
}
