/*
 * Rewrites the GLSL sources of a shader program, one tree per stage, into Vulkan-style GLSL and
 * returns the printed stages with the resource layout they need. Each non-null source is parsed by
 * one shared transformer. Unreachable functions and unused stage inputs and opaque uniforms are
 * pruned, then layouts are assigned. Next come optional fragment-output remapping to colour
 * attachments, uniform extraction, and optional lowering of sampler uniforms into indexed heap
 * arrays. Conflicting identifiers are renamed and the trees are printed. discover memoizes one
 * fixed configuration in a static LRU cache keyed by the non-null sources.
 */
package net.irisshaders.iris.pipeline.transform.vulkan;

import io.github.douira.glsl_transformer.ast.node.Identifier;
import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.abstract_node.ASTNode;
import io.github.douira.glsl_transformer.ast.node.declaration.DeclarationMember;
import io.github.douira.glsl_transformer.ast.node.declaration.FunctionDeclaration;
import io.github.douira.glsl_transformer.ast.node.declaration.FunctionParameter;
import io.github.douira.glsl_transformer.ast.node.declaration.TypeAndInitDeclaration;
import io.github.douira.glsl_transformer.ast.node.expression.ConditionExpression;
import io.github.douira.glsl_transformer.ast.node.expression.Expression;
import io.github.douira.glsl_transformer.ast.node.expression.ReferenceExpression;
import io.github.douira.glsl_transformer.ast.node.expression.binary.ArrayAccessExpression;
import io.github.douira.glsl_transformer.ast.node.expression.unary.FunctionCallExpression;
import io.github.douira.glsl_transformer.ast.node.expression.unary.GroupingExpression;
import io.github.douira.glsl_transformer.ast.node.external_declaration.DeclarationExternalDeclaration;
import io.github.douira.glsl_transformer.ast.node.external_declaration.ExternalDeclaration;
import io.github.douira.glsl_transformer.ast.node.external_declaration.FunctionDefinition;
import io.github.douira.glsl_transformer.ast.node.type.initializer.NestedInitializer;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.NamedLayoutQualifierPart;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.PreciseQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.PrecisionQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifierPart;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinFixedTypeSpecifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinNumericTypeSpecifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.TypeSpecifier;
import io.github.douira.glsl_transformer.ast.print.ASTPrinter;
import io.github.douira.glsl_transformer.ast.print.PrintType;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;
import io.github.douira.glsl_transformer.ast.transform.JobParameters;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;
import io.github.douira.glsl_transformer.util.LRUCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.transformer.LayoutTransformer;
import net.irisshaders.iris.samplers.SamplerBindingPlan;
import net.irisshaders.iris.samplers.SamplerHeapLayout;
import net.irisshaders.iris.targets.ColorAttachmentPlan;

/**
 * Static-only entry point; all state lives in the two static fields below and is shared by every
 * call.
 */
public final class VulkanShaderPatcher {
	/**
	 * Holds at most 256 discover results, keyed only by the non-null stage sources, so an entry
	 * always reflects a patch with no sampler plan, no colour plan and a predicate that accepts
	 * every name.
	 */
	private static final Map<Map<PatchShaderType, String>, PatchedShader> discoveryCache =
		new LRUCache<>(256);
	private static final SingleASTTransformer<JobParameters> parser = new SingleASTTransformer<>();

	static {
		// Lets the parser reuse cached parse results, so patching the same source text again does
		// not reparse it from scratch.
		parser.setParsingCacheStrategy(ASTParser.ParsingCacheStrategy.ALL);
	}

	/**
	 * Never instantiated.
	 */
	private VulkanShaderPatcher() {
	}

	/**
	 * Patches without a sampler plan, so sampler uniforms keep their own declarations and no heap
	 * lowering happens.
	 */
	public static PatchedShader patch(Map<PatchShaderType, String> sources) {
		return patch(sources, null);
	}

	public static PatchedShader patch(Map<PatchShaderType, String> sources,
			SamplerBindingPlan samplers) {
		// Adds no colour attachment plan, so fragment outputs keep their locations and the
		// written-attachment set is null.
		return patch(sources, samplers, null);
	}

	public static PatchedShader patch(Map<PatchShaderType, String> sources,
			SamplerBindingPlan samplers, ColorAttachmentPlan.Program colorOutputs) {
		// Passes a predicate that rejects every name for the retrieved parameter.
		return patch(sources, samplers, colorOutputs, name -> false);
	}

	/**
	 * Drops null sources before keying, so a map with an explicit null stage shares its cache
	 * entry with one that omits the stage; this also matters because Map.copyOf rejects null
	 * values.
	 */
	public static PatchedShader discover(Map<PatchShaderType, String> sources) {
		EnumMap<PatchShaderType, String> canonical =
			new EnumMap<>(PatchShaderType.class);
		sources.forEach((stage, source) -> {
			if (source != null) {
				canonical.put(stage, source);
			}
		});
		// The original map is passed on, since patch skips null sources itself.
		return discoveryCache.computeIfAbsent(Map.copyOf(canonical),
			ignored -> patch(sources, null, null, name -> true));
	}

	public static PatchedShader patch(Map<PatchShaderType, String> sources,
			SamplerBindingPlan samplers, ColorAttachmentPlan.Program colorOutputs,
			Predicate<String> retrieved) {
		// With no frame resource layout, every uniform name is accepted by the deferred-frame
		// predicate.
		return patch(sources, samplers, colorOutputs, retrieved, null, name -> true);
	}

	public static PatchedShader patch(Map<PatchShaderType, String> sources,
			SamplerBindingPlan samplers, ColorAttachmentPlan.Program colorOutputs,
			Predicate<String> retrieved, ShaderResourceLayout frameResources,
			Predicate<String> deferredFrameUniforms) {
		// Specialization defaults to on, which also null-initializes plain globals before
		// printing.
		return patch(sources, samplers, colorOutputs, retrieved, frameResources, deferredFrameUniforms, true);
	}

	/**
	 * Steps run in a fixed order: later passes rely on locations assigned by the layout pass and
	 * on declarations already pruned. The returned PatchedShader holds the printed stages in enum
	 * order of PatchShaderType.
	 */
	public static PatchedShader patch(Map<PatchShaderType, String> sources,
			SamplerBindingPlan samplers, ColorAttachmentPlan.Program colorOutputs,
			Predicate<String> retrieved, ShaderResourceLayout frameResources,
			Predicate<String> deferredFrameUniforms, boolean specialization) {
		EnumMap<PatchShaderType, TranslationUnit> trees = new EnumMap<>(PatchShaderType.class);
		for (Map.Entry<PatchShaderType, String> entry : sources.entrySet()) {
			// Null sources produce no tree, so later passes only see stages that exist.
			if (entry.getValue() != null) {
				trees.put(entry.getKey(), parser.parseTranslationUnit(entry.getValue()));
			}
		}
		trees.forEach((stage, tree) -> {
			// Runs first so references inside dead functions no longer keep an input or uniform
			// alive.
			removeUnreachableFunctions(tree);
			// Drop stage inputs and opaque uniforms that are never referenced
			for (TypeAndInitDeclaration declaration : tree.getRoot().nodeIndex
				.getStream(TypeAndInitDeclaration.class).toList()) {
				TypeQualifier qualifier = declaration.getType().getTypeQualifier();
				// Vertex-stage inputs are never pruned; only inputs of later stages are
				// candidates.
				boolean input = stage != PatchShaderType.VERTEX
					&& VulkanGlsl.hasStorage(qualifier, StorageQualifier.StorageType.IN);
				boolean opaque = VulkanGlsl.hasStorage(qualifier,
					StorageQualifier.StorageType.UNIFORM)
						&& declaration.getType().getTypeSpecifier()
							instanceof BuiltinFixedTypeSpecifier resource
						&& (resource.type.kind
							== BuiltinFixedTypeSpecifier.BuiltinType.TypeKind.SAMPLER
							|| resource.type.kind
								== BuiltinFixedTypeSpecifier.BuiltinType.TypeKind.IMAGE);
				if (!input && !opaque) {
					continue;
				}
				for (DeclarationMember member : new ArrayList<>(declaration.getMembers())) {
					String name = member.getName().getName();
					// Only reference expressions count, and only those not resolved to a local
					// declaration of the same name.
					boolean referenced = tree.getRoot().identifierIndex.getStream(name)
						.map(Identifier::getParent)
						.filter(ReferenceExpression.class::isInstance)
						.map(ReferenceExpression.class::cast)
						.anyMatch(reference -> !VulkanGlsl.isShadowed(reference, name));
					// Built-in gl_ names are kept even when unreferenced.
					if (!name.startsWith("gl_") && !referenced) {
						member.detachAndDelete();
					}
				}
				if (declaration.getMembers().isEmpty()) {
					// When every member has been removed, the whole enclosing external declaration
					// goes too, so no empty declaration remains.
					declaration.getParent().detachAndDelete();
				}
			}
		});
		// Must precede the fragment remap, which throws unless outputs already carry a location
		// and each declaration has a single member.
		LayoutTransformer.transformGrouped(parser, trees, null, specialization);
		BitSet written = colorOutputs == null ? null : remapFragmentOutputs(
			parser, trees.get(PatchShaderType.FRAGMENT), colorOutputs);
		ShaderResourceLayout resources = VulkanResourceTransformer.transform(
			parser, trees, retrieved, frameResources, deferredFrameUniforms, specialization);
		if (samplers != null) {
			// Replaces the sampler descriptors in the layout returned by the resource pass with
			// heap descriptors.
			resources = lowerSamplerHeap(parser, trees, resources, samplers);
		}

		// "sampler" is a reserved word in Vulkan GLSL, so pick a free replacement name
		String sampler = "iris_legacySampler";
		// The name must be free in every stage because the rename below applies to all of them. If
		// iris_legacySampler and iris_legacySampler0 are both taken, the first two checks fail and
		// iris_legacySampler1 is chosen.
		for (int attempt = 0; ; attempt++) {
			String candidate = sampler;
			if (trees.values().stream().noneMatch(tree ->
					tree.getRoot().identifierIndex.has(candidate))) {
				break;
			}
			sampler = "iris_legacySampler" + attempt;
		}
		for (TranslationUnit tree : trees.values()) {
			tree.getRoot().rename("sampler", sampler);
		}
		// A stage that defines its own function with one of these names has every use of that name
		// renamed in that stage. The replacement only needs to be free in that tree, for example
		// tanh becomes iris_legacy_tanh, or iris_legacy_tanh0 if that is taken.
		for (TranslationUnit tree : trees.values()) {
			for (String intrinsic : List.of("tanh", "fma", "min3", "max3", "mid3")) {
				boolean declared = tree.getRoot().nodeIndex
					.getStream(FunctionDefinition.class)
					.anyMatch(function -> function.getFunctionPrototype()
						.getName().getName().equals(intrinsic));
				if (!declared) {
					continue;
				}
				String replacement = "iris_legacy_" + intrinsic;
				for (int attempt = 0;
						tree.getRoot().identifierIndex.has(replacement); attempt++) {
					replacement = "iris_legacy_" + intrinsic + attempt;
				}
				tree.getRoot().rename(intrinsic, replacement);
			}
		}

		EnumMap<PatchShaderType, String> output = new EnumMap<>(PatchShaderType.class);
		for (Map.Entry<PatchShaderType, TranslationUnit> entry : trees.entrySet()) {
			if (specialization) {
				// Runs after all other passes so injected declarations are included and the
				// extension line is added at most once per stage.
				initializeGlobals(parser, entry.getValue());
			}
			output.put(entry.getKey(),
					ASTPrinter.print(PrintType.INDENTED, entry.getValue()));
		}
		return new PatchedShader(output, resources, samplers, written);
	}

	/**
	 * Gives every global variable without a storage qualifier an empty brace initializer. Opaque
	 * built-in types are skipped, and so are globals qualified with in, out, uniform or any other
	 * storage part. Only external declarations are visited, so locals are untouched. The
	 * null-initializer extension is required only if at least one member changed.
	 */
	private static void initializeGlobals(ASTParser parser, TranslationUnit tree) {
		boolean changed = false;
		// Copied because the children list must not be read while the tree is edited.
		for (ExternalDeclaration external : List.copyOf(tree.getChildren())) {
			if (!(external instanceof DeclarationExternalDeclaration declaration)
				|| !(declaration.getDeclaration()
					instanceof TypeAndInitDeclaration variables)
				|| variables.getType().getTypeSpecifier()
					instanceof BuiltinFixedTypeSpecifier) {
				continue;
			}
			TypeQualifier qualifier = variables.getType().getTypeQualifier();
			if (qualifier != null && qualifier.getParts().stream()
					.anyMatch(StorageQualifier.class::isInstance)) {
				continue;
			}
			for (DeclarationMember member : variables.getMembers()) {
				if (member.getInitializer() == null
						&& !member.getName().getName().startsWith("gl_")) {
					member.setInitializer(new NestedInitializer());
					changed = true;
				}
			}
		}
		if (changed) {
			tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_ALL,
					"#extension GL_EXT_null_initializer : require\n");
		}
	}

	/**
	 * Builds a call graph by function name and keeps everything reachable from main and from calls
	 * made outside any function, such as in global initializers. Because tracing is by name,
	 * reaching one overload keeps all overloads of that name. Both definitions and bodiless
	 * prototypes of unreached names are deleted.
	 */
	private static void removeUnreachableFunctions(TranslationUnit tree) {
		Map<String, Set<String>> calls = new HashMap<>();
		ArrayDeque<String> pending = new ArrayDeque<>();
		pending.add("main");
		for (FunctionCallExpression call : tree.getRoot().nodeIndex
				.getStream(FunctionCallExpression.class).toList()) {
			// A call whose callee is not a plain name cannot be traced and adds no edge.
			if (call.getFunctionName() == null) {
				continue;
			}
			String callee = call.getFunctionName().getName();
			FunctionDefinition caller = call.getAncestor(FunctionDefinition.class);
			if (caller == null) {
				pending.add(callee);
			} else {
				calls.computeIfAbsent(caller.getFunctionPrototype().getName().getName(),
						ignored -> new HashSet<>()).add(callee);
			}
		}

		Set<String> reachable = new HashSet<>();
		while (!pending.isEmpty()) {
			String callee = pending.removeFirst();
			// add returns false for a name already visited, which ends cycles from recursive
			// calls.
			if (!reachable.add(callee)) {
				continue;
			}
			pending.addAll(calls.getOrDefault(callee, Set.of()));
		}
		for (FunctionDefinition definition : tree.getRoot().nodeIndex
				.getStream(FunctionDefinition.class).toList()) {
			if (!reachable.contains(definition.getFunctionPrototype().getName().getName())) {
				definition.detachAndDelete();
			}
		}
		for (FunctionDeclaration prototype : tree.getRoot().nodeIndex
				.getStream(FunctionDeclaration.class).toList()) {
			if (!reachable.contains(prototype.getFunctionPrototype().getName().getName())) {
				// A prototype's parent is its external declaration, so the whole statement is
				// removed.
				prototype.getParent().detachAndDelete();
			}
		}
	}

	/**
	 * Maps each user fragment output to colour attachments through the plan and returns the set of
	 * attachment indices that receive a write. A single non-array output whose location maps to an
	 * attachment just gets its location rewritten. Any other output becomes a plain global that
	 * new per-attachment outputs copy from after the original main runs. An output whose location
	 * maps nowhere is never copied and sets no bit.
	 */
	private static BitSet remapFragmentOutputs(ASTParser parser,
			TranslationUnit tree, ColorAttachmentPlan.Program plan) {
		BitSet written = new BitSet(plan.attachmentCount());
		if (tree == null) {
			// No fragment stage: an empty set sized to the plan's attachment count.
			return written;
		}
		Root root = tree.getRoot();
		StringBuilder packed = new StringBuilder();
		root.indexBuildSession(() -> {
			for (ExternalDeclaration external : List.copyOf(tree.getChildren())) {
				if (!(external instanceof DeclarationExternalDeclaration declaration)
					|| !(declaration.getDeclaration()
						instanceof TypeAndInitDeclaration declarations)) {
					continue;
				}
				TypeQualifier qualifier = declarations.getType().getTypeQualifier();
				boolean output = VulkanGlsl.hasStorage(qualifier,
					StorageQualifier.StorageType.OUT);
				// Declarations made only of gl_ built-ins need no remapping.
				if (!output || declarations.getMembers().stream()
						.allMatch(member ->
							member.getName().getName().startsWith("gl_"))) {
					continue;
				}
				if (declarations.getMembers().size() == 1) {
					DeclarationMember member = declarations.getMembers().getFirst();
					TypeSpecifier type = declarations.getType().getTypeSpecifier();
					if (!(type instanceof BuiltinNumericTypeSpecifier numeric)
						|| numeric.type.isMatrix()) {
						throw new IllegalArgumentException(
							"unsupported fragment output type: "
							+ member.getName().getName());
					}
					NamedLayoutQualifierPart index = VulkanGlsl.layout(qualifier, "index");
					// A nonzero index layout would mean a second blend source, which is rejected
					// here.
					if (index != null && VulkanGlsl.integer(
							index.getExpression(), root) != 0) {
						throw new IllegalArgumentException(
							"dual-source fragment outputs require a separate pipeline");
					}
					NamedLayoutQualifierPart location = VulkanGlsl.layout(qualifier, "location");
					if (location == null) {
						throw new IllegalArgumentException("allocate output locations before remapping");
					}
					int base = VulkanGlsl.integer(location.getExpression(), root);
					List<Integer> dimensions = VulkanGlsl.dimensions(root,
						member.getArraySpecifier(), numeric.getArraySpecifier());
					if (dimensions.size() > 1) {
						throw new IllegalArgumentException(
							"multidimensional fragment output arrays are unsupported");
					}
					// A non-array output has an extent of one.
					int extent = dimensions.isEmpty() ? 1 : dimensions.getFirst();
					int attachment = plan.attachment(base);
					if (dimensions.isEmpty() && attachment >= 0) {
						VulkanGlsl.setLayout(qualifier, "location", attachment);
						written.set(attachment);
						continue;
					}
					// The original output becomes a plain global copied into per-attachment outputs
					TypeQualifier elementQualifier = qualifier.cloneInto(root);
					for (TypeQualifierPart part : List.copyOf(qualifier.getParts())) {
						if (!(part instanceof PrecisionQualifier)
							&& !(part instanceof PreciseQualifier)) {
							part.detachAndDelete();
						}
					}
					// With layout(location = 2) out vec4 c[2], where the plan maps 2 to 0 and 3 to
					// -1, only iris_vkColorOutput0 at location 0 is declared, and the copy c[0] is
					// recorded.
					for (int element = 0; element < extent; element++) {
						// addExact throws ArithmeticException if base plus element overflows.
						int slot = plan.attachment(Math.addExact(base, element));
						if (slot < 0) {
							continue;
						}
						String replacement = "iris_vkColorOutput" + slot;
						if (root.identifierIndex.has(replacement)) {
							throw new IllegalArgumentException("reserved fragment output name: " + replacement);
						}
						TypeSpecifier elementType = numeric.cloneInto(root);
						// An array written on the type, as in vec4[2] c, is stripped so each new
						// output is a single element.
						if (elementType.getArraySpecifier() != null) {
							elementType.getArraySpecifier().detachAndDelete();
						}
						// The shared clone is re-pointed to each slot in turn; printing right
						// after captures the current value.
						VulkanGlsl.setLayout(elementQualifier, "location", slot);
						String text = ASTPrinter.print(PrintType.COMPACT, elementQualifier) + " "
							+ ASTPrinter.print(PrintType.COMPACT, elementType) + " "
							+ replacement + ";";
						tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS, text);
						packed.append(replacement).append('=')
							.append(member.getName().getName());
						if (!dimensions.isEmpty()) {
							packed.append('[').append(element).append(']');
						}
						packed.append(';');
						written.set(slot);
					}
					continue;
				}
				throw new IllegalArgumentException("split output declarations before remapping");
			}
			// A new main is added only when at least one copy was recorded. It calls the renamed
			// original and then assigns each attachment output.
			if (!packed.isEmpty()) {
				if (root.identifierIndex.has("iris_vkFragmentMain")) {
					throw new IllegalArgumentException("reserved fragment entry point");
				}
				root.rename("main", "iris_vkFragmentMain");
				tree.getChildren().add(parser.parseExternalDeclaration(tree,
					"void main(){iris_vkFragmentMain();" + packed + "}"));
			}
		});
		return written;
	}

	/**
	 * Replaces every sampler uniform in each stage with an indexed element of a per-type heap
	 * array in either the static or the draw descriptor set, as the plan's slots decide. Each
	 * stage then declares only the heaps it used. The returned layout keeps all non-sampler
	 * descriptors and adds one sampler descriptor per used heap type and set, listing the stages
	 * that use it.
	 */
	private static ShaderResourceLayout lowerSamplerHeap(ASTParser parser,
			Map<PatchShaderType, TranslationUnit> trees, ShaderResourceLayout resources,
			SamplerBindingPlan plan) {
		Map<SamplerHeapLayout.Type, Set<PatchShaderType>> staticStages =
			new EnumMap<>(SamplerHeapLayout.Type.class);
		Map<SamplerHeapLayout.Type, Set<PatchShaderType>> drawStages =
			new EnumMap<>(SamplerHeapLayout.Type.class);
		for (Map.Entry<PatchShaderType, TranslationUnit> entry : trees.entrySet()) {
			TranslationUnit tree = entry.getValue();
			if (tree == null) {
				continue;
			}
			Root root = tree.getRoot();
			// Tracked per stage so each tree declares only the heaps it references.
			Set<SamplerHeapLayout.Type> used =
				EnumSet.noneOf(SamplerHeapLayout.Type.class);
			Set<SamplerHeapLayout.Type> drawUsed =
				EnumSet.noneOf(SamplerHeapLayout.Type.class);
			root.indexBuildSession(() -> {
				for (ExternalDeclaration external : List.copyOf(tree.getChildren())) {
					if (!(external instanceof DeclarationExternalDeclaration declaration)
						|| !(declaration.getDeclaration()
							instanceof TypeAndInitDeclaration declarations)
						|| !VulkanGlsl.hasStorage(declarations.getType().getTypeQualifier(),
							StorageQualifier.StorageType.UNIFORM)
						|| !(declarations.getType().getTypeSpecifier()
							instanceof BuiltinFixedTypeSpecifier resource)
						|| resource.type.kind
							!= BuiltinFixedTypeSpecifier.BuiltinType.TypeKind.SAMPLER) {
						continue;
					}
					SamplerHeapLayout.Type type;
					try {
						// Relies on the heap type enum sharing constant names with the parser's
						// built-in sampler types.
						type = SamplerHeapLayout.Type.valueOf(resource.type.name());
					} catch (IllegalArgumentException exception) {
						throw new IllegalArgumentException(
							"unsupported sampler heap type: " + resource.type, exception);
					}
					for (DeclarationMember member : declarations.getMembers()) {
						String name = member.getName().getName();
						List<Integer> dimensions = VulkanGlsl.dimensions(root,
							member.getArraySpecifier(), resource.getArraySpecifier());
						// Product of all array dimensions, one for a non-array; sampler2D s[2][3]
						// needs 6 slots, and overflow throws ArithmeticException.
						int count = dimensions.stream().reduce(1, Math::multiplyExact);
						List<SamplerHeapLayout.Slot> slots =
							plan.require(name, type, count);
						// Collected before any replacement so the rewrites do not disturb the list
						// being walked.
						List<ReferenceExpression> references = root.identifierIndex.get(name)
							.stream().filter(value -> value.getParent()
								instanceof ReferenceExpression)
							.map(value -> (ReferenceExpression) value.getParent()).toList();
						for (ReferenceExpression reference : references) {
							if (VulkanGlsl.isShadowed(reference, name)) {
								continue;
							}
							// Flatten constant array indices into a single heap slot
							ASTNode top = reference;
							int element = 0;
							// Walks up the chain of constant indices, flattening them with element
							// times dimension plus index. With dimensions [2, 3], s[1][2] gives
							// 0*2+1 = 1 and then 1*3+2 = 5.
							for (int dimension : dimensions) {
								ASTNode parent = top.getParent();
								if (!(parent instanceof ArrayAccessExpression access)
										|| access.getLeft() != top) {
									throw new IllegalArgumentException(
										"sampler arrays must be indexed before heap lowering: "
										+ name);
								}
								int index;
								try {
									index = VulkanGlsl.integer(access.getRight(), root);
								} catch (IllegalArgumentException exception) {
									throw new IllegalArgumentException(
										"dynamic sampler array indexing needs a draw/material index plan: "
										+ name, exception);
								}
								if (index < 0 || index >= dimension) {
									throw new IllegalArgumentException(
										"sampler array index out of range: " + name);
								}
								element = Math.addExact(Math.multiplyExact(element, dimension), index);
								top = access;
							}
							SamplerHeapLayout.Slot slot = slots.get(element);
							// The slot's heap decides which uniform name the access uses.
							boolean draw = plan.heap().isDraw(slot);
							// The whole indexed chain is replaced, so no partial index of the old
							// array remains.
							top.replaceByAndDelete(parser.parseExpression(tree,
								(draw ? type.drawUniformName() : type.uniformName())
									+ "[" + slot.index() + "]"));
							(draw ? drawUsed : used).add(type);
						}
					}
					// Deleted only after every reference in this stage has been rewritten.
					declaration.detachAndDelete();
				}

				// A selection between two indices makes the heap index non-uniform, so sampler
				// parameters that may receive such a value are marked as well, and the extension
				// is required.
				if (lowerSelections(parser, tree, used, drawUsed)) {
					markSamplerParameters(parser, tree);
					tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_ALL,
							"#extension GL_EXT_nonuniform_qualifier : require\n");
				}

				for (boolean draw : List.of(false, true)) {
					for (SamplerHeapLayout.Type type :
							draw ? drawUsed : used) {
						String uniform = draw
							? type.drawUniformName() : type.uniformName();
						if (root.identifierIndex.has(uniform)) {
							// The heap name is already referenced by the rewrites above, so only a
							// declaration or parameter with that name counts as a clash.
							boolean declared = root.identifierIndex.get(uniform).stream()
								.anyMatch(value -> value.getParent()
										instanceof DeclarationMember
									|| value.getParent()
										instanceof FunctionParameter);
							if (declared) {
								throw new IllegalArgumentException("reserved sampler heap identifier: " + uniform);
							}
						}
						// The array length is the number of slots the plan's heap holds for this
						// type in the chosen set.
						String declaration = "layout(set = " + (draw ? SamplerHeapLayout.DRAW_DESCRIPTOR_SET : SamplerHeapLayout.DESCRIPTOR_SET)
							+ ", binding = " + type.binding() + ") uniform "
							+ type.glsl + " " + uniform + "["
							+ (draw ? plan.heap().drawHeaps()
								: plan.heap().heaps()).get(type).size() + "];";
						tree.parseAndInjectNode(parser,
								ASTInjectionPoint.BEFORE_DECLARATIONS, declaration);
						(draw ? drawStages : staticStages).computeIfAbsent(type,
							ignored -> EnumSet.noneOf(PatchShaderType.class)).add(entry.getKey());
					}
				}
			});
		}

		// Original per-sampler descriptors are dropped because their declarations no longer exist;
		// heap types used by no stage get no descriptor.
		List<ShaderResourceLayout.Descriptor> descriptors = new ArrayList<>();
		for (ShaderResourceLayout.Descriptor descriptor : resources.descriptors()) {
			if (descriptor.kind() != ShaderResourceLayout.Kind.SAMPLER) {
				descriptors.add(descriptor);
			}
		}
		staticStages.forEach((type, stages) -> descriptors.add(new ShaderResourceLayout.Descriptor(
			type.uniformName(), ShaderResourceLayout.Kind.SAMPLER, type.name(),
			plan.heap().heaps().get(type).size(), SamplerHeapLayout.DESCRIPTOR_SET, type.binding(), null, stages)));
		drawStages.forEach((type, stages) -> descriptors.add(new ShaderResourceLayout.Descriptor(
			type.drawUniformName(), ShaderResourceLayout.Kind.SAMPLER, type.name(),
			plan.heap().drawHeaps().get(type).size(), SamplerHeapLayout.DRAW_DESCRIPTOR_SET, type.binding(), null, stages)));
		return new ShaderResourceLayout(resources.uniformBufferSize(),
			resources.uniforms(), descriptors);
	}

	/**
	 * Rewrites a conditional whose two branches index the same heap, ignoring parentheses, into
	 * one access with a non-uniform selected index. For example, c ? H[3] : H[7] becomes
	 * H[nonuniformEXT((c) ? (3) : (7))]. After each rewrite the scan restarts, because the node
	 * list is stale, until a full pass finds nothing. Returns whether any rewrite happened.
	 */
	private static boolean lowerSelections(ASTParser parser, TranslationUnit tree,
			Set<SamplerHeapLayout.Type> used, Set<SamplerHeapLayout.Type> drawUsed) {
		Set<String> heaps = new HashSet<>();
		used.forEach(type -> heaps.add(type.uniformName()));
		drawUsed.forEach(type -> heaps.add(type.drawUniformName()));
		boolean replaced = false;
		boolean changed;
		do {
			changed = false;
			for (ConditionExpression condition : tree.getRoot().nodeIndex
					.getStream(ConditionExpression.class).toList()) {
				HeapAccess thenAccess = heapAccess(condition.getSecond(), heaps);
				HeapAccess elseAccess = heapAccess(condition.getThird(), heaps);
				if (thenAccess == null || elseAccess == null
					|| !thenAccess.heap().equals(elseAccess.heap())) {
					continue;
				}
				String predicate = ASTPrinter.print(PrintType.COMPACT, condition.getFirst());
				condition.replaceByAndDelete(parser.parseExpression(tree,
						thenAccess.heap() + "[nonuniformEXT((" + predicate + ") ? ("
						+ thenAccess.index() + ") : (" + elseAccess.index() + "))]"));
				changed = true;
				replaced = true;
				break;
			}
		} while (changed);
		return replaced;
	}

	/**
	 * Within each function definition, wraps every use of a sampler-typed parameter in
	 * nonuniformEXT, together with any array indices applied to it. Bodiless prototypes and
	 * unnamed parameters are skipped.
	 */
	private static void markSamplerParameters(ASTParser parser, TranslationUnit tree) {
		Root root = tree.getRoot();
		for (FunctionParameter parameter : root.nodeIndex
				.getStream(FunctionParameter.class).toList()) {
			if (parameter.getName() == null
					|| !(parameter.getType().getTypeSpecifier()
						instanceof BuiltinFixedTypeSpecifier resource)
					|| resource.type.kind
						!= BuiltinFixedTypeSpecifier.BuiltinType.TypeKind.SAMPLER) {
				continue;
			}
			FunctionDefinition function = parameter.getAncestor(FunctionDefinition.class);
			if (function == null) {
				continue;
			}
			String name = parameter.getName().getName();
			for (var identifier : root.identifierIndex.getStream(name).toList()) {
				if (!(identifier.getParent() instanceof ReferenceExpression reference)
						|| reference.getAncestor(FunctionDefinition.class) != function
						|| VulkanGlsl.isShadowed(reference, name, parameter)) {
					continue;
				}
				ASTNode target = reference;
				// Climbs the index chain so p[i][j] is wrapped whole rather than just p.
				while (target.getParent() instanceof ArrayAccessExpression access
						&& access.getLeft() == target) {
					target = access;
				}
				String text = ASTPrinter.print(PrintType.COMPACT, target);
				target.replaceByAndDelete(parser.parseExpression(tree,
						"nonuniformEXT(" + text + ")"));
			}
		}
	}

	/**
	 * Returns the heap name and the printed index text when the expression, after removing
	 * grouping parentheses, directly indexes one of the given heaps; otherwise null.
	 */
	private static HeapAccess heapAccess(Expression expression, Set<String> heaps) {
		while (expression instanceof GroupingExpression grouping) {
			expression = grouping.getOperand();
		}
		if (expression instanceof ArrayAccessExpression access
				&& access.getLeft() instanceof ReferenceExpression heap
				&& heaps.contains(heap.getIdentifier().getName())) {
			return new HeapAccess(heap.getIdentifier().getName(),
				ASTPrinter.print(PrintType.COMPACT, access.getRight()));
		}
		return null;
	}

	private record HeapAccess(String heap, String index) {
	}
}
