/*
 * Adapts world shader GLSL to the vertex formats and matrices that are actually available. It
 * works out which vertex-buffer binding, format and offset feeds each vertex input; rewrites
 * vertex inputs so their types match the formats, replacing absent ones with constants; and
 * replaces derived matrix uniforms with expressions built from the base matrices. Every
 * transformation parses with glsl_transformer, edits the AST and prints it again, and its result
 * goes into one of three static LRU caches keyed by source text (plus the formats where they
 * matter), so repeated calls with equal input skip the parse.
 */
package net.irisshaders.iris.pipeline.transform;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import io.github.douira.glsl_transformer.ast.node.declaration.TypeAndInitDeclaration;
import io.github.douira.glsl_transformer.ast.node.external_declaration.DeclarationExternalDeclaration;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinNumericTypeSpecifier;
import io.github.douira.glsl_transformer.ast.print.ASTPrinter;
import io.github.douira.glsl_transformer.ast.print.PrintType;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.JobParameters;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;
import io.github.douira.glsl_transformer.util.LRUCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.backend.PipelineState;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl;

public final class WorldShaderTransformer {
	/**
	 * Keyed by one stage's full source text; the value is that stage's printed, patched source.
	 */
	private static final Map<String, String> matrixCache = new LRUCache<>(256);
	private static final Map<VertexInputKey, String> vertexCache = new LRUCache<>(256);
	private static final Map<AttributeKey, List<PipelineState.Attribute>> attributeCache = new LRUCache<>(256);

	private WorldShaderTransformer() {
	}


	/**
	 * Record equality compares the source and the map contents, so equal format maps share a cache
	 * entry.
	 */
	private record VertexInputKey(String source, Map<String, GpuFormat> formats) {
	}

	private record AttributeKey(String source, List<VertexFormat> formats) {
	}

	/**
	 * Returns the index of the first null format, otherwise one past the end: [A, null, B] gives 1
	 * and [A, B] gives 2. attributes uses this binding for inputs that no format supplies.
	 */
	public static int fallbackVertexBinding(List<VertexFormat> formats) {
		for (int index = 0; index < formats.size(); index++) {
			if (formats.get(index) == null) {
				return index;
			}
		}
		return formats.size();
	}

	public static Map<String, GpuFormat> availableFormats(List<VertexFormat> formats) {
		Map<String, GpuFormat> available = new HashMap<>();
		for (VertexFormat format : formats) {
			if (format == null) {
				continue;
			}

			// Each element is registered under its own name and under the name with "iris_" added;
			// a later format overwrites an earlier one that has the same element name.
			for (var element : format.getElements()) {
				available.put(element.name(), element.format());
				available.put("iris_" + element.name(), element.format());
			}
		}
		return available;
	}

	public static List<PipelineState.Attribute> attributes(String source, List<VertexFormat> formats) {
		// Copies the formats into the key, so later changes to the caller's list cannot alter an
		// entry already cached.
		AttributeKey key = new AttributeKey(source, Collections.unmodifiableList(new ArrayList<>(formats)));
		List<PipelineState.Attribute> cached = attributeCache.get(key);
		if (cached != null) {
			return cached;
		}

		var tree = new SingleASTTransformer<JobParameters>().parseTranslationUnit(source);
		List<PipelineState.Attribute> result = new ArrayList<>();
		// Scans every declaration in the tree that has the in qualifier, not only the top-level
		// ones.
		tree.getRoot().nodeIndex.getStream(TypeAndInitDeclaration.class).forEach(declaration -> {
			TypeQualifier qualifier = declaration.getType().getTypeQualifier();
			if (!VulkanGlsl.hasStorage(qualifier, StorageQualifier.StorageType.IN)) {
				return;
			}

			for (var member : declaration.getMembers()) {
				String name = member.getName().getName();
				int location = VulkanGlsl.integer(VulkanGlsl.layout(qualifier, "location").getExpression(), tree.getRoot());
				boolean found = false;
				// Every binding is searched and every matching element is added, so an input found
				// in several formats yields several attributes.
				for (int binding = 0; binding < formats.size(); binding++) {
					VertexFormat format = formats.get(binding);
					if (format == null) {
						continue;
					}

					for (var element : format.getElements()) {
						// Matches either the raw name or its stripped form, e.g. vaPosition
						// matches an element named Position.
						if (name.equals(element.name()) || vertexAttributeName(name).equals(element.name())) {
							result.add(new PipelineState.Attribute(location, binding, element.format(), element.offset()));
							found = true;
						}
					}
				}
				if (!found) {
					Std140Type type = VulkanGlsl.uniformType(
							(BuiltinNumericTypeSpecifier) declaration.getType().getTypeSpecifier(),
							member,
							tree.getRoot());
					// Throws for 64-bit types, so from here on the scalars are 4 bytes.
					GpuFormat format = zeroAttributeFormat(type);
					// Multiplies the columns by every array length, so mat3[2] needs 6 column
					// attributes and vec2[3] needs 3.
					int columns = type.dimensions().stream().reduce(type.columns(), Math::multiplyExact);
					// At most 4 rows of 4 bytes, so this is always 1: each column takes the next
					// location, e.g. a mat4 at location L uses L through L+3.
					int locations = (type.rows() * type.scalarBytes() + 15) / 16;
					for (int column = 0; column < columns; column++) {
						result.add(new PipelineState.Attribute(
								location + column * locations,
								fallbackVertexBinding(formats),
								format,
								0));
					}
				}
			}
		});
		// The cached list is immutable, so all callers can share it.
		List<PipelineState.Attribute> attributes = List.copyOf(result);
		attributeCache.put(key, attributes);
		return attributes;
	}

	public static GpuFormat zeroAttributeFormat(Std140Type type) {
		if (type.scalarBytes() == 8) {
			throw new UnsupportedOperationException("unsupported 64-bit vertex input format");
		}
		// Rows choose the channel count and the GLSL prefix chooses the element kind: uvec2 gives
		// RG32_UINT, ivec3 gives RGB32_SINT, and vec4 or mat4 gives RGBA32_FLOAT.
		String channels = switch (type.rows()) {
			case 1 -> "R32";
			case 2 -> "RG32";
			case 3 -> "RGB32";
			default -> "RGBA32";
		};
		String kind = type.glsl().startsWith("u") ? "UINT" : type.glsl().startsWith("i") ? "SINT" : "FLOAT";
		return GpuFormat.valueOf(channels + "_" + kind);
	}

	public static String vertexAttributeName(String name) {
		return switch (name) {
			// The six va names lose "va" (vaUV0 becomes UV0), iris_ names lose that prefix
			// (iris_Color becomes Color), and all other names are unchanged.
			case "vaPosition", "vaColor", "vaNormal", "vaUV0", "vaUV1", "vaUV2" -> name.substring(2);
			default -> name.startsWith("iris_") ? name.substring(5) : name;
		};
	}

	public static Map<PatchShaderType, String> vertexInputs(Map<PatchShaderType, String> sources, Map<String, GpuFormat> available) {
		// Only the vertex stage is rewritten and cached; the other stages are copied from the
		// current sources, even on a cache hit.
		VertexInputKey key = new VertexInputKey(
				sources.get(PatchShaderType.VERTEX),
				Collections.unmodifiableMap(new HashMap<>(available)));
		String cached = vertexCache.get(key);
		if (cached != null) {
			Map<PatchShaderType, String> result = new EnumMap<>(PatchShaderType.class);
			result.putAll(sources);
			result.put(PatchShaderType.VERTEX, cached);
			return result;
		}

		var parser = new SingleASTTransformer<JobParameters>();
		var tree = parser.parseTranslationUnit(sources.get(PatchShaderType.VERTEX));
		// Iterates over a copy because members and whole declarations are detached during the
		// loop; only top-level declarations are visited.
		for (var externalDeclaration : List.copyOf(tree.getChildren())) {
			if (!(externalDeclaration instanceof DeclarationExternalDeclaration declarationExternalDeclaration)
					|| !(declarationExternalDeclaration.getDeclaration() instanceof TypeAndInitDeclaration declaration)
					|| !VulkanGlsl.hasStorage(declaration.getType().getTypeQualifier(), StorageQualifier.StorageType.IN)) {
				continue;
			}

			for (var member : new ArrayList<>(declaration.getMembers())) {
				String name = member.getName().getName();
				// Looks up the raw name first, then the stripped name, e.g. vaColor falls back to
				// Color.
				GpuFormat format = available.getOrDefault(name, available.get(vertexAttributeName(name)));
				// A count of 1 means the name appears only in its own declaration, so an unused
				// input with no format is simply removed.
				if (format == null && tree.getRoot().identifierIndex.getStream(name).count() == 1) {
					member.detachAndDelete();
					continue;
				}
				String type = ASTPrinter.print(PrintType.COMPACT, declaration.getType().getTypeSpecifier()).trim();
				if (format != null) {
					String component = format.componentType().name();
					String prefix = component.startsWith("UINT_") ? "u" : component.startsWith("SINT_") ? "i" : "";
					// Drops an i or u prefix: ivec2 becomes vec2, and int becomes nt, which is not
					// a vector and so falls through to a scalar type.
					String vector = type.replaceFirst("^[iu]", "");
					String inputType = vector.startsWith("vec") ? prefix + vector
							: prefix.equals("u") ? "uint" : prefix.equals("i") ? "int" : "float";
					// On a mismatch the input is declared again with the format's type and every
					// use is wrapped in the old type: a vec4 input fed by a UINT format becomes
					// "in uvec4 name;", and its uses become vec4(name).
					if (!type.equals(inputType)) {
						member.detachAndDelete();
						tree.getRoot().replaceReferenceExpressions(parser, name, type + "(" + name + ")");
						tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS,
								"in " + inputType + " " + name + ";");
					}
					continue;
				}

				// Known missing inputs become constants of their declared type, e.g. an iris_UV2
				// declared as ivec2 becomes ivec2(240); the listed entity and tangent inputs
				// become (0,0,0,1) for vec4 types and zero otherwise.
				String value = switch (name) {
					case "iris_Color" -> type + "(1)";
					case "iris_UV0" -> type + "(0.5)";
					case "iris_UV1" -> type + "(0)";
					case "iris_UV2" -> type + "(240)";
					case "iris_Normal" -> type + "(0,0,1)";
					case "iris_Entity", "at_tangent", "mc_Entity", "mc_midTexCoord", "at_midBlock" -> type.endsWith("vec4")
							? type + "(0,0,0,1)" : type + "(0)";
					default -> null;
				};
				if (value == null) {
					var std140 = VulkanGlsl.uniformType(
							(BuiltinNumericTypeSpecifier) declaration.getType().getTypeSpecifier(),
							member,
							tree.getRoot());
					if (std140.scalarBytes() == 8) {
						// declaration() ends with a semicolon, which is cut off so an initializer
						// can follow, e.g. "const dvec2 x = dvec2(0);".
						String variable = std140.declaration(name);
						member.detachAndDelete();
						// 64-bit inputs have no vertex format, so they become zero constants
						tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS,
								"const " + variable.substring(0, variable.length() - 1)
										+ " = " + std140.zeroConstant() + ";");
					}
					// Unknown 32-bit inputs keep their declaration; attributes would assign them
					// to the fallback binding.
					continue;
				}
				member.detachAndDelete();
				tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS,
						"const " + type + " " + name + " = " + value + ";");
			}
			// Once all of its members are gone, the whole external declaration is removed so no
			// empty in declaration is left.
			if (declaration.getMembers().isEmpty()) {
				declaration.getParent().detachAndDelete();
			}
		}

		Map<PatchShaderType, String> result = new EnumMap<>(PatchShaderType.class);
		result.putAll(sources);
		result.put(PatchShaderType.VERTEX, ASTPrinter.print(PrintType.INDENTED, tree));
		vertexCache.put(key, result.get(PatchShaderType.VERTEX));
		return result;
	}

	/**
	 * Each non-null stage is patched and cached on its own; a null source leaves that stage out of
	 * the result.
	 */
	public static Map<PatchShaderType, String> patchMatrices(Map<PatchShaderType, String> sources) {
		Map<PatchShaderType, String> result = new EnumMap<>(PatchShaderType.class);
		var parser = new SingleASTTransformer<JobParameters>();
		sources.forEach((type, source) -> {
			if (source == null) {
				return;
			}
			String cached = matrixCache.get(source);
			if (cached != null) {
				result.put(type, cached);
				return;
			}
			var tree = parser.parseTranslationUnit(source);
			var root = tree.getRoot();
			// A u_Globals identifier switches both the model-view and projection names to the u_
			// forms.
			boolean sodium = root.identifierIndex.has("u_Globals");
			String model = sodium ? "u_ModelViewMatrix" : "iris_transforms.ModelViewMat";
			// The inverse projection is wrapped in whichever of the two helper functions the
			// source refers to.
			String projectionFunction = root.identifierIndex.has("iris_toMinusOneToOne")
					? "iris_toMinusOneToOne"
					: "iris_undoRevZ";
			String projection = sodium ? "u_ProjectionMatrix" : "iris_ProjMat";
			Map<String, String> replacements = Map.of(
					"iris_NormalMat", "transpose(inverse(mat3(" + model + ")))",
					"iris_ModelViewMatInverse", "inverse(" + model + ")",
					"iris_ProjMatInverse", "inverse(" + projectionFunction + "(" + projection + "))");
			// Snapshots the declarations because members are deleted while looping.
			for (var declaration : root.nodeIndex.getStream(TypeAndInitDeclaration.class).toList()) {
				if (!VulkanGlsl.hasStorage(declaration.getType().getTypeQualifier(), StorageQualifier.StorageType.UNIFORM)) {
					continue;
				}
				for (var member : new ArrayList<>(declaration.getMembers())) {
					String name = member.getName().getName();
					String expression = replacements.get(name);
					if (expression == null)
						continue;

					member.detachAndDelete();
					// Every use of the removed uniform is replaced, e.g. iris_ModelViewMatInverse
					// becomes inverse(iris_transforms.ModelViewMat).
					root.replaceReferenceExpressions(parser, name, expression);
				}
				if (declaration.getMembers().isEmpty()) {
					declaration.getParent().detachAndDelete();
				}
			}
			result.put(type, ASTPrinter.print(PrintType.INDENTED, tree));
			matrixCache.put(source, result.get(type));
		});
		return result;
	}
}
