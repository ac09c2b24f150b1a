/*
 * Turns a shader written with descriptor-set layout qualifiers into GLSL that OpenGL can compile,
 * and works out the binding numbers that replace those qualifiers. patch parses each stage, strips
 * the set and binding qualifiers, and prints the source again. getBindings numbers the layout's
 * descriptors in order, with a separate counter for each resource kind, and GlShaderBindings uses
 * the same numbering when it links the program.
 */
package net.irisshaders.iris.opengl;

import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifier;
import io.github.douira.glsl_transformer.ast.print.ASTPrinter;
import io.github.douira.glsl_transformer.ast.print.PrintType;
import io.github.douira.glsl_transformer.ast.transform.JobParameters;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl;

/// Converts pack-side descriptor sets into deterministic OpenGL bindings.
public final class GlShaderPatcher {
	private GlShaderPatcher() {
	}

	public static Result patch(PatchedShader input) {
		var bindings = getBindings(input.layout());
		var sources = new EnumMap<PatchShaderType, String>(PatchShaderType.class);
		var parser = new SingleASTTransformer<JobParameters>();
		input.sources().forEach((stage, text) -> {
			var tree = parser.parseTranslationUnit(text);

			// The qualifiers are first copied into a list, so removing layout entries does not
			// change the index stream while it is being walked.
			tree.getRoot().indexBuildSession(() -> {
				for (var qualifier : tree.getRoot().nodeIndex.getStream(TypeQualifier.class)
					.toList()) {
					// Only qualifiers that name a set lose both their set and binding entries,
					// leaving other layout qualifiers unchanged.
					if (VulkanGlsl.layout(qualifier, "set") != null) {
						VulkanGlsl.removeLayout(qualifier, "set", "binding");
					}
				}
			});
			sources.put(stage, ASTPrinter.print(PrintType.INDENTED, tree));
		});
		return new Result(new PatchedShader(
			sources,
			input.layout(),
			null,
			input.writtenAttachments()
		), bindings);
	}

	/**
	 * Each kind counts from 0 and moves forward by the descriptor's count. For example, with
	 * uniform blocks A (1) and B (2) and then sampler s (1), A gets 0, B gets 1 (using points 1
	 * and 2), and s gets 0. A repeated name keeps the later number, and both entries still move
	 * the counter forward.
	 */
	public static Map<String, Integer> getBindings(ShaderResourceLayout layout) {
		var bindings = new LinkedHashMap<String, Integer>();
		var counts = new EnumMap<ShaderResourceLayout.Kind, Integer>(ShaderResourceLayout.Kind.class);
		for (var descriptor : layout.descriptors()) {
			var binding = counts.getOrDefault(descriptor.kind(), 0);
			counts.put(descriptor.kind(), binding + descriptor.count());
			bindings.put(descriptor.name(), binding);
		}
		// The returned copy is unmodifiable and meant for lookup by name.
		return Map.copyOf(bindings);
	}

	/// Compilable source plus its fixed descriptor-set bindings.
	public record Result(PatchedShader source, Map<String, Integer> bindings) {
	}
}
