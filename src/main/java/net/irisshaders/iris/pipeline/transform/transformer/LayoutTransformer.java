package net.irisshaders.iris.pipeline.transform.transformer;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.declaration.DeclarationMember;
import io.github.douira.glsl_transformer.ast.node.declaration.TypeAndInitDeclaration;
import io.github.douira.glsl_transformer.ast.node.external_declaration.DeclarationExternalDeclaration;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinNumericTypeSpecifier;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.Std140Type;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl;

/**
 * Gives stage inputs and outputs explicit locations. Vertex inputs and fragment outputs always get
 * one; the interface between stages only for Vulkan, where an input takes the location of the
 * output of the same name in the stage before it.
 */
public final class LayoutTransformer {
	private LayoutTransformer() {
	}

	/**
	 * @param fixed Locations already chosen for some names, or null for none.
	 * @param vulkan Also assign locations between stages.
	 */
	public static void transformGrouped(ASTParser parser, Map<PatchShaderType, TranslationUnit> trees,
			Map<String, Integer> fixed, boolean vulkan) {
		Map<String, Integer> previous = fixed == null ? Map.of() : fixed;
		// Stages are visited in pipeline order, because the trees map is keyed by the enum.
		for (Map.Entry<PatchShaderType, TranslationUnit> entry : trees.entrySet()) {
			PatchShaderType stage = entry.getKey();
			TranslationUnit tree = entry.getValue();
			if (tree == null) {
				continue;
			}
			boolean inputs = stage == PatchShaderType.VERTEX || vulkan;
			boolean outputs = stage == PatchShaderType.FRAGMENT || vulkan;
			if (inputs) {
				assign(tree, StorageQualifier.StorageType.IN, stage == PatchShaderType.VERTEX ? fixed : previous);
			}
			previous = outputs ? assign(tree, StorageQualifier.StorageType.OUT, null) : Map.of();
		}
	}

	/**
	 * Returns the location of every declared name. Unlocated names take the location given in
	 * known, or else the next free one in declaration order.
	 */
	private static Map<String, Integer> assign(TranslationUnit tree, StorageQualifier.StorageType storage,
			Map<String, Integer> known) {
		var root = tree.getRoot();
		Map<String, Integer> result = new HashMap<>();
		int[] next = {0};
		root.indexBuildSession(() -> {
			// Explicit locations are read first so that new ones go after them.
			for (var declaration : declarations(tree, storage)) {
				var location = VulkanGlsl.layout(declaration.getType().getTypeQualifier(), "location");
				if (location == null) {
					continue;
				}
				int at = VulkanGlsl.integer(location.getExpression(), root);
				for (var member : declaration.getMembers()) {
					result.put(member.getName().getName(), at);
					at += size(declaration, member);
				}
				next[0] = Math.max(next[0], at);
			}
			for (var declaration : declarations(tree, storage)) {
				var qualifier = declaration.getType().getTypeQualifier();
				if (VulkanGlsl.layout(qualifier, "location") != null) {
					continue;
				}
				var external = declaration.getParent();
				// Each member needs its own qualifier, so a declaration of several is split.
				for (var member : List.copyOf(declaration.getMembers())) {
					String name = member.getName().getName();
					var split = new TypeAndInitDeclaration(declaration.getType().cloneInto(root),
						Stream.of(member.cloneInto(root)));
					Integer location = known == null ? null : known.get(name);
					if (location == null) {
						location = next[0];
						next[0] += size(declaration, member);
					}
					VulkanGlsl.setLayout(split.getType().getTypeQualifier(), "location", location);
					result.put(name, location);
					tree.getChildren().add(tree.getChildren().indexOf(external),
						new DeclarationExternalDeclaration(split));
				}
				external.detachAndDelete();
			}
		});
		return result;
	}

	private static List<TypeAndInitDeclaration> declarations(TranslationUnit tree,
			StorageQualifier.StorageType storage) {
		return tree.getChildren().stream()
			.filter(DeclarationExternalDeclaration.class::isInstance)
			.map(external -> ((DeclarationExternalDeclaration) external).getDeclaration())
			.filter(TypeAndInitDeclaration.class::isInstance)
			.map(TypeAndInitDeclaration.class::cast)
			.filter(declaration -> VulkanGlsl.hasStorage(declaration.getType().getTypeQualifier(), storage))
			.filter(declaration -> declaration.getMembers().stream()
				.noneMatch(member -> member.getName().getName().startsWith("gl_")))
			.toList();
	}

	/**
	 * Locations taken by one member: one per matrix column and array element, two for a
	 * 64-bit vector of more than two components. Other types take one.
	 */
	private static int size(TypeAndInitDeclaration declaration, DeclarationMember member) {
		if (!(declaration.getType().getTypeSpecifier() instanceof BuiltinNumericTypeSpecifier numeric)) {
			return 1;
		}
		Std140Type type = VulkanGlsl.uniformType(numeric, member, declaration.getRoot());
		int columns = type.dimensions().stream().reduce(type.columns(), Math::multiplyExact);
		return columns * ((type.rows() * type.scalarBytes() + 15) / 16);
	}
}
