/*
 * Rewrites the GLSL syntax trees of all stages of one graphics program so that their uniforms,
 * samplers, images and buffer blocks share one descriptor layout, and returns that layout. Two
 * pre-passes run first: struct uniforms become zero-filled constants, and uniforms with
 * initializers are split apart. The main pass then gathers plain numeric uniforms by name into a
 * std140 block, and gathers opaque types and uniform or storage blocks into name-keyed resources
 * that must agree across stages. After that, bindings are assigned in name order and every
 * gathered qualifier is rewritten to match. Finally, references to loose uniforms become member
 * accesses on generated block instances, and the version and built-in names are adjusted.
 */
package net.irisshaders.iris.pipeline.transform.vulkan;

import io.github.douira.glsl_transformer.ast.node.Identifier;
import io.github.douira.glsl_transformer.ast.node.Profile;
import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.Version;
import io.github.douira.glsl_transformer.ast.node.declaration.InterfaceBlockDeclaration;
import io.github.douira.glsl_transformer.ast.node.declaration.TypeAndInitDeclaration;
import io.github.douira.glsl_transformer.ast.node.expression.ReferenceExpression;
import io.github.douira.glsl_transformer.ast.node.external_declaration.DeclarationExternalDeclaration;
import io.github.douira.glsl_transformer.ast.node.external_declaration.FunctionDefinition;
import io.github.douira.glsl_transformer.ast.node.type.initializer.ExpressionInitializer;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.LayoutQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.NamedLayoutQualifierPart;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.ArraySpecifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinFixedTypeSpecifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinNumericTypeSpecifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.TypeReference;
import io.github.douira.glsl_transformer.ast.node.type.specifier.TypeSpecifier;
import io.github.douira.glsl_transformer.ast.node.type.struct.StructSpecifier;
import io.github.douira.glsl_transformer.ast.print.ASTPrinter;
import io.github.douira.glsl_transformer.ast.print.PrintType;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.Std140Type;

import static net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl.dimensions;
import static net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl.hasStorage;
import static net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl.integer;
import static net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl.isShadowed;
import static net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl.layout;
import static net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl.removeLayout;
import static net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl.setLayout;
import static net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl.uniformType;

/**
 * Moves Iris' GL-style uniforms, opaque resources and blocks into Vulkan descriptor sets.
 */
public final class VulkanResourceTransformer {
	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private VulkanResourceTransformer() {
	}

	/**
	 * Makes every top-level uniform whose type is a struct or a type reference into a const, and
	 * gives any member without an initializer a zero value. As a result, no struct uniform is
	 * still declared uniform when the gathering pass runs.
	 */
	private static void resolveStructDefaults(ASTParser parser, TranslationUnit tree) {
		var root = tree.getRoot();
		root.indexBuildSession(() -> {
			for (var external : List.copyOf(tree.getChildren())) {
				if (!(external instanceof DeclarationExternalDeclaration declaration) ||
					!(declaration.getDeclaration() instanceof TypeAndInitDeclaration variables) ||
					!hasStorage(variables.getType().getTypeQualifier(), StorageQualifier.StorageType.UNIFORM)) {
					continue;
				}

				var type = variables.getType().getTypeSpecifier();
				if (!(type instanceof StructSpecifier) && !(type instanceof TypeReference)) {
					continue;
				}
				// An anonymous struct needs a name because zeroValue builds a constructor call
				// from it. The loop tries iris_uniformStruct, then iris_uniformStruct0,
				// iris_uniformStruct1 and so on, until the identifier index has no such name.
				if (type instanceof StructSpecifier struct && struct.getName() == null) {
					var name = "iris_uniformStruct";
					for (int index = 0; root.identifierIndex.has(name); index++) {
						name = "iris_uniformStruct" + index;
					}
					struct.setName(new Identifier(name));
				}

				for (var member : variables.getMembers()) {
					if (member.getInitializer() == null) {
						// Existing initializers are kept as the constant's value; only members
						// without one get a zero constructor, sized by that member's own array
						// specifier.
						member.setInitializer(new ExpressionInitializer(parser.parseExpression(
							tree,
							zeroValue(type, member.getArraySpecifier(), root)
						)));
					}
				}

				var qualifier = variables.getType().getTypeQualifier();
				// Only the uniform storage qualifier is swapped for const. The location, set,
				// binding and offset layouts are dropped because the value is no longer a uniform.
				qualifier.getParts().removeIf(part -> part instanceof StorageQualifier storage &&
					storage.storageType == StorageQualifier.StorageType.UNIFORM);
				qualifier.getParts().add(new StorageQualifier(StorageQualifier.StorageType.CONST));
				removeLayout(qualifier, "location", "set", "binding", "offset");
			}
		});
	}

	/**
	 * Builds a GLSL constructor expression with every component zero. A numeric type gives its
	 * compact name plus "(0)". A struct gives its name applied to the zero values of each
	 * declarator, computed recursively. A type reference resolves to the first named struct that
	 * is not inside a function, and throws if there is none; any other type throws.
	 */
	private static String zeroValue(
		TypeSpecifier type,
		ArraySpecifier member,
		Root root
	) {
		String name;
		String base;
		if (type instanceof BuiltinNumericTypeSpecifier numeric) {
			name = numeric.type.getCompactName();
			base = name + "(0)";
		} else {
			StructSpecifier struct;
			if (type instanceof StructSpecifier definition) {
				struct = definition;
			} else if (type instanceof TypeReference reference) {
				struct = root.nodeIndex.getStream(StructSpecifier.class)
					.filter(candidate -> candidate.getName() != null && candidate.getName().getName()
						.equals(reference.getReference().getName()) &&
						candidate.getAncestor(FunctionDefinition.class) == null)
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("missing uniform struct: " + reference.getReference().getName()));
			} else {
				throw new IllegalArgumentException("cannot initialize opaque struct uniform member: " +
					ASTPrinter.print(PrintType.COMPACT, type));
			}
			name = struct.getName().getName();
			var members = new ArrayList<String>();
			for (var field : struct.getStructBody().getMembers()) {
				for (var declarator : field.getDeclarators()) {
					members.add(zeroValue(field.getType().getTypeSpecifier(), declarator.getArraySpecifier(), root));
				}
			}
			base = name + "(" + String.join(",", members) + ")";
		}

		var result = base;
		// An array size may sit on the declarator or on the type, and both are passed so that
		// either form gets array constructors.
		var dimensions = dimensions(root, member, type.getArraySpecifier());
		var suffix = "";
		// Each pass wraps copies of the previous result, and the suffix grows so the outer
		// constructor names every dimension. With base T(0) and dimensions [2, 3], the first pass
		// gives T[3](T(0),T(0),T(0)) and the second gives T[2][3](T[3](...),T[3](...)).
		for (int index = dimensions.size() - 1; index >= 0; index--) {
			var value = dimensions.get(index);
			suffix = "[" + value + "]" + suffix;
			result = name + suffix + "(" + String.join(",", Collections.nCopies(value, result)) + ")";
		}
		return result;
	}

	/**
	 * Splits each top-level uniform declaration that has at least one initializer into
	 * single-member declarations. An initialized member becomes either a host-fed uniform without
	 * its initializer or a const.
	 */
	private static void resolveDefaults(TranslationUnit tree, Predicate<String> registered) {
		var root = tree.getRoot();
		root.indexBuildSession(() -> {
			for (var external : List.copyOf(tree.getChildren())) {
				if (!(external instanceof DeclarationExternalDeclaration declaration) ||
					!(declaration.getDeclaration() instanceof TypeAndInitDeclaration variables) ||
					!hasStorage(variables.getType().getTypeQualifier(), StorageQualifier.StorageType.UNIFORM) ||
					variables.getMembers().stream().noneMatch(member -> member.getInitializer() != null)) {
					continue;
				}

				// Each member is cloned with its own copy of the type and inserted before the
				// original declaration. This keeps source order and lets members of one
				// declaration end up with different storage.
				for (var member : variables.getMembers()) {
					var splitMember = member.cloneInto(root);
					var splitType = variables.getType().cloneInto(root);
					if (splitMember.getInitializer() != null) {
						// A registered name keeps uniform storage and loses its initializer, since
						// the host provisions its value. Any other initialized member becomes a
						// const with uniform-only layouts removed.
						if (registered.test(splitMember.getName().getName())) {
							splitMember.getInitializer().detachAndDelete();
						} else {
							var qualifier = splitType.getTypeQualifier();
							for (var part : List.copyOf(qualifier.getParts())) {
								if (part instanceof StorageQualifier storage &&
									storage.storageType == StorageQualifier.StorageType.UNIFORM) {
									part.detachAndDelete();
								}
							}
							qualifier.getParts().add(new StorageQualifier(StorageQualifier.StorageType.CONST));
							removeLayout(qualifier, "location", "set", "binding", "offset");
						}
					}
					tree.getChildren().add(
						tree.getChildren().indexOf(declaration),
						new DeclarationExternalDeclaration(new TypeAndInitDeclaration(splitType, Stream.of(splitMember)))
					);
				}
				// Deleted only after all of its split copies are in place.
				declaration.detachAndDelete();
			}
		});
	}

	/**
	 * Transforms the stages of a graphics pipeline for descriptor-set binding.
	 */
	public static ShaderResourceLayout transform(
		ASTParser parser,
		Map<PatchShaderType, TranslationUnit> trees
	) {
		// Same as the fuller overload with no name registered for host initialization.
		return transform(parser, trees, name -> false);
	}

	/**
	 * @param registered Uniform names with host-provisioned initialization.
	 */
	public static ShaderResourceLayout transform(
		ASTParser parser,
		Map<PatchShaderType, TranslationUnit> trees,
		Predicate<String> registered
	) {
		// No shared frame layout, and every uniform counts as dynamic.
		return transform(parser, trees, registered, null, name -> true);
	}

	/**
	 * @param registered Uniform names with host-provisioned initialization.
	 * @param frameLayout Shared frame uniforms and descriptors, declared in set 2.
	 * @param dynamic Uniforms that stay out of the shared frame block.
	 */
	public static ShaderResourceLayout transform(
		ASTParser parser,
		Map<PatchShaderType, TranslationUnit> trees,
		Predicate<String> registered,
		ShaderResourceLayout frameLayout,
		Predicate<String> dynamic
	) {
		// Emits Vulkan layouts by default.
		return transform(parser, trees, registered, frameLayout, dynamic, true);
	}

	/**
	 * @param vulkan Emit Vulkan resource layouts.
	 */
	public static ShaderResourceLayout transform(
		ASTParser parser,
		Map<PatchShaderType, TranslationUnit> trees,
		Predicate<String> registered,
		ShaderResourceLayout frameLayout,
		Predicate<String> dynamic,
		boolean vulkan
	) {
		// The pre-passes must run first, because the gathering below only sees declarations that
		// are still uniform.
		trees.values().stream().filter(Objects::nonNull).forEach(tree -> {
			resolveStructDefaults(parser, tree);
			resolveDefaults(tree, registered);
		});

		// TreeMap sorts by name, so member order and offsets in the generated block do not depend
		// on stage or declaration order.
		var types = new TreeMap<String, Std140Type>();
		// Name order here fixes the binding order assigned later.
		var resources = new TreeMap<String, Resource>();
		var looseUniforms = new ArrayList<DeclarationExternalDeclaration>();
		// Identity-keyed, so each tree has its own set of names to rewrite.
		var stageUniforms = new IdentityHashMap<TranslationUnit, Set<String>>();

		// Gather uniform blocks and validate resources before producing a global binding allocation.
		for (var entry : trees.entrySet()) {
			var tree = entry.getValue();
			if (tree == null) {
				continue;
			}

			var root = tree.getRoot();
			root.indexBuildSession(() -> {
				// Iterates a copy because clones are inserted into the children during the loop.
				for (var external : List.copyOf(tree.getChildren())) {
					if (external instanceof DeclarationExternalDeclaration declaration) {
						if (declaration.getDeclaration() instanceof TypeAndInitDeclaration variables) {
							var qualifiers = variables.getType().getTypeQualifier();
							if (!hasStorage(qualifiers, StorageQualifier.StorageType.UNIFORM)) {
								continue;
							}

							var specifier = variables.getType().getTypeSpecifier();
							if (specifier instanceof BuiltinFixedTypeSpecifier builtin) {
								var kind = switch (builtin.type.kind) {
									case SAMPLER -> ShaderResourceLayout.Kind.SAMPLER;
									case IMAGE -> ShaderResourceLayout.Kind.IMAGE;
									default -> throw new IllegalArgumentException(
										"Vulkan resource lowering does not support " + builtin.type);
								};

								// Each member gets its own declaration so it can receive its own
								// binding. The clone's qualifier is registered because the
								// original declaration is deleted after the loop.
								for (var member : List.copyOf(variables.getMembers())) {
									var clone = new TypeAndInitDeclaration(
										variables.getType().cloneInto(root),
										Stream.of(member.cloneInto(root))
									);
									var replacement = new DeclarationExternalDeclaration(clone);
									tree.getChildren().add(tree.getChildren().indexOf(declaration), replacement);

									var resourceDimensions = dimensions(root, member.getArraySpecifier(), specifier.getArraySpecifier());
									// The descriptor count is the product of all dimensions; for
									// example, [4, 2] gives 8 and no dimensions gives 1.
									// multiplyExact throws ArithmeticException on overflow.
									var count = resourceDimensions.stream().reduce(1, Math::multiplyExact);
									// Type plus dimension list, so a name reused in another stage
									// must have the same type and array shape.
									var signature = builtin.type + resourceDimensions.toString();
									addResource(
										resources,
										member.getName().getName(),
										kind,
										builtin.type.name(),
										count,
										signature,
										clone.getType().getTypeQualifier(),
										entry.getKey(),
										tree
									);
								}
								declaration.detachAndDelete();
							} else if (specifier instanceof BuiltinNumericTypeSpecifier numeric) {
								for (var member : List.copyOf(variables.getMembers())) {
									var name = member.getName().getName();
									var type = uniformType(numeric, member, root);
									var uniform = frameLayout == null
										? null
										: frameLayout.uniforms().get(name);
									// A shared, non-dynamic uniform whose local type cannot read
									// the frame value is replaced in this stage by a const holding
									// the type's zero constant. That member is then removed and
									// never enters the shared or local block.
									if (uniform != null && !dynamic.test(name) &&
										!compatibleSharedType(type, uniform.type())) {
										var constant = variables.getType().cloneInto(root);
										var qualifier = constant.getTypeQualifier();
										qualifier.getParts().removeIf(StorageQualifier.class::isInstance);
										qualifier.getParts().add(new StorageQualifier(StorageQualifier.StorageType.CONST));
										removeLayout(qualifier, "location", "set", "binding", "offset");
										var zero = member.cloneInto(root);
										zero.setInitializer(new ExpressionInitializer(parser.parseExpression(
											tree,
											type.zeroConstant()
										)));
										tree.getChildren().add(
											tree.getChildren().indexOf(declaration),
											new DeclarationExternalDeclaration(
												new TypeAndInitDeclaration(constant, Stream.of(zero))
											)
										);
										member.detachAndDelete();
										continue;
									}
									// Recorded for reference rewriting. Every stage must give the
									// same name an equal type, otherwise the call throws.
									stageUniforms.computeIfAbsent(tree, ignored -> new LinkedHashSet<>()).add(name);
									var previous = types.putIfAbsent(name, type);
									if (previous != null && !previous.equals(type)) {
										throw new IllegalArgumentException("conflicting uniform types across stages: " + name);
									}
								}
								// The whole declaration is deleted later, during rewriting, once
								// per tree.
								looseUniforms.add(declaration);
							} else {
								throw new IllegalArgumentException("struct uniforms require Vulkan lowering: " +
									ASTPrinter.print(PrintType.COMPACT, declaration));
							}
						} else if (declaration.getDeclaration() instanceof InterfaceBlockDeclaration block) {
							var qualifier = block.getTypeQualifier();
							// Blocks that are neither buffer nor uniform, such as in or out
							// interface blocks, are skipped.
							var kind = hasStorage(qualifier, StorageQualifier.StorageType.BUFFER)
								? ShaderResourceLayout.Kind.STORAGE_BUFFER
								: hasStorage(qualifier, StorageQualifier.StorageType.UNIFORM)
									? ShaderResourceLayout.Kind.UNIFORM_BUFFER
									: null;
							if (kind == null) {
								continue;
							}

							// The reserved push-constant block loses set and binding and gets
							// push_constant prepended. It is not a descriptor, so it consumes no
							// binding.
							if (vulkan && block.getBlockName().getName().equals("iris_SodiumPushConstants")) {
								removeLayout(qualifier, "set", "binding");
								qualifier.getParts().add(0, new LayoutQualifier(Stream.of(
									new NamedLayoutQualifierPart(new Identifier("push_constant"), null)
								)));
								continue;
							}
							if (layout(qualifier, "push_constant") != null) {
								throw new IllegalArgumentException("shader pack push constants are not supported");
							}
							// shared and packed layouts are rejected, as the message states,
							// because an explicit std140 or std430 layout is required.
							if (layout(qualifier, "shared") != null || layout(qualifier, "packed") != null) {
								throw new IllegalArgumentException(
									"Vulkan requires an explicit std140/std430 block layout: " + block.getBlockName().getName());
							}

							var resourceDimensions = dimensions(root, block.getArraySpecifier());
							var count = resourceDimensions.stream().reduce(1, Math::multiplyExact);
							// Joins the printed body, the dimensions, the row_major flag and the
							// std430 flag. For example, an unarrayed std430 block without
							// row_major ends in "[]false:true".
							var signature = ASTPrinter.print(PrintType.COMPACT, block.getStructBody()) +
								resourceDimensions +
								(layout(qualifier, "row_major") != null) + ":" +
								(layout(qualifier, "std430") != null);
							addResource(
								resources,
								block.getBlockName().getName(),
								kind,
								"block",
								count,
								signature,
								qualifier,
								entry.getKey(),
								tree
							);
						}
					}
				}
			});
		}

		// With a frame layout, this block name is reserved for the generated set 2 block.
		if (frameLayout != null && resources.containsKey("iris_FrameUniforms")) {
			throw new IllegalArgumentException("reserved uniform block: iris_FrameUniforms");
		}
		var frameTypes = new HashMap<String, Std140Type>();
		if (frameLayout != null) {
			// Moves shared, non-dynamic uniforms out of the local block. Only compatible types
			// remain by now, since incompatible ones became constants. The loop iterates a copy
			// because entries are removed.
			for (var uniform : List.copyOf(types.entrySet())) {
				var sharedUniform = frameLayout.uniforms().get(uniform.getKey());
				if (sharedUniform == null || dynamic.test(uniform.getKey())) {
					continue;
				}
				frameTypes.put(uniform.getKey(), uniform.getValue());
				types.remove(uniform.getKey());
			}
		}

		var frameBody = new StringBuilder();
		if (frameLayout != null) {
			// Lists every shared uniform in offset order, not just the ones used here, so each
			// stage declares an identical set 2 block. Explicit offsets are written only in Vulkan
			// mode.
			frameLayout.uniforms().entrySet().stream()
				.sorted(Comparator.comparingInt(uniform -> uniform.getValue().offset()))
				.forEach(uniform -> {
					if (vulkan) {
						frameBody.append("layout(offset = ").append(uniform.getValue().offset()).append(") ");
					}
					frameBody.append(uniform.getValue().type().declaration(uniform.getKey()));
				});
		}

		var uniforms = new LinkedHashMap<String, ShaderResourceLayout.Uniform>();
		var offset = 0;
		// Starts at 16, so the final block size is rounded to at least a multiple of 16.
		var largestAlignment = 16;
		var body = new StringBuilder();
		// Packs in name order. Each offset is moved to the type's alignment before the type's size
		// is added; for example, a 4-byte member at 0 leaves offset 4, and a next member with
		// alignment 16 lands at 16. addExact throws on overflow.
		for (var entry : types.entrySet()) {
			var type = entry.getValue();
			offset = Std140Type.align(offset, type.alignment());
			largestAlignment = Math.max(largestAlignment, type.alignment());
			uniforms.put(entry.getKey(), new ShaderResourceLayout.Uniform(offset, type));
			if (vulkan) {
				body.append("layout(offset = ").append(offset).append(") ");
			}
			body.append(type.declaration(entry.getKey()));
			offset = Math.addExact(offset, type.size());
		}

		// Shared frame descriptors come first in the returned list.
		var descriptors = new ArrayList<ShaderResourceLayout.Descriptor>();
		if (frameLayout != null) {
			descriptors.addAll(frameLayout.descriptors());
		}
		// Set 0 bindings start at 0. When the local block exists, it takes binding 0, matching the
		// binding written into its injected declaration.
		var nextBinding = 0;
		if (!uniforms.isEmpty()) {
			if (resources.containsKey("iris_Uniforms")) {
				throw new IllegalArgumentException("reserved uniform block: iris_Uniforms");
			}
			// The block is injected into every present stage, so all of them are listed.
			var stages = EnumSet.noneOf(PatchShaderType.class);
			for (var entry : trees.entrySet()) {
				if (entry.getValue() != null) {
					stages.add(entry.getKey());
				}
			}
			descriptors.add(new ShaderResourceLayout.Descriptor(
				"iris_Uniforms",
				ShaderResourceLayout.Kind.UNIFORM_BUFFER,
				"block",
				1,
				0,
				nextBinding++,
				null,
				stages
			));
		}

		// Resources get consecutive bindings in name order. For example, samplers a and b get 1
		// and 2 when the local block exists, or 0 and 1 without it.
		for (var resource : resources.values()) {
			var binding = nextBinding++;
			for (var qualifier : resource.qualifiers) {
				// Each qualifier may belong to a different tree, so its own root's index session
				// is used. Location is removed along with set and binding.
				qualifier.getRoot().indexBuildSession(() -> {
					removeLayout(qualifier, "location", "set", "binding");
					setLayout(qualifier, "set", 0);
					setLayout(qualifier, "binding", binding);
				});
			}
			descriptors.add(new ShaderResourceLayout.Descriptor(
				resource.name,
				resource.kind,
				resource.type,
				resource.count,
				0,
				binding,
				resource.originalBinding,
				resource.stages
			));
		}

		var uniformName = "iris_uniformData";
		// Picks the first instance name that no tree uses: iris_uniformData, then
		// iris_uniformData0, iris_uniformData1 and so on. The copy in candidate gives the lambda
		// an effectively final variable.
		for (var index = 0; ; index++) {
			var candidate = uniformName;
			if (trees.values().stream().filter(Objects::nonNull)
				.noneMatch(tree -> tree.getRoot().identifierIndex.has(candidate))) {
				break;
			}
			uniformName = "iris_uniformData" + index;
		}
		var uniformInstance = uniformName;
		var frameName = "iris_frameData";
		// Same search for the frame block instance name.
		for (var index = 0; ; index++) {
			var candidate = frameName;
			if (trees.values().stream().filter(Objects::nonNull)
				.noneMatch(tree -> tree.getRoot().identifierIndex.has(candidate))) {
				break;
			}
			frameName = "iris_frameData" + index;
		}
		var frameInstance = frameName;

		// Rewrite every free reference before introducing the generated block declarations.
		for (var entry : trees.entrySet()) {
			var tree = entry.getValue();
			if (tree == null) {
				continue;
			}

			tree.getRoot().indexBuildSession(() -> {
				for (var name : stageUniforms.getOrDefault(tree, Set.of())) {
					// Collected into a list first, because replacing references changes the
					// identifier index being read.
					var references = tree.getRoot().identifierIndex.get(name).stream()
						.filter(identifier -> identifier.getParent() instanceof ReferenceExpression)
						.map(identifier -> (ReferenceExpression) identifier.getParent())
						.toList();
					for (var reference : references) {
						// References hidden by a local variable or parameter of the same name are
						// left unchanged.
						if (!isShadowed(reference, name)) {
							var uniformReference = (frameTypes.containsKey(name) ? frameInstance : uniformInstance) + "." + name;
							// A gathered type differs from the frame type only for the scalar
							// int/bool pair, so the read is wrapped. For example, a stage
							// declaring bool over an int frame member reads
							// bool(iris_frameData.x).
							if (frameTypes.containsKey(name) &&
								!frameTypes.get(name).equals(frameLayout.uniforms().get(name).type())) {
								uniformReference = frameTypes.get(name).glsl() + "(" + uniformReference + ")";
							}
							reference.replaceByAndDelete(parser.parseExpression(tree, uniformReference));
						}
					}
				}

				// looseUniforms holds declarations from all stages, so comparing roots deletes
				// only this tree's.
				for (var declaration : looseUniforms) {
					if (declaration.getRoot() == tree.getRoot()) {
						declaration.detachAndDelete();
					}
				}

				// Every stage gets the same merged body, even if it uses only some members, so all
				// stages agree on offsets.
				if (!uniforms.isEmpty()) {
					tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS, """
						layout(std140, column_major, set = 0, binding = 0) uniform iris_Uniforms {%s} %s;
						""".formatted(body, uniformInstance));
				}
				if (frameLayout != null) {
					tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS, """
						layout(std140, column_major, set = 2, binding = 0) uniform iris_FrameUniforms {%s} %s;
						""".formatted(frameBody, frameInstance));
				}

				// The version is only ever raised, never lowered, and the profile is always set to
				// core.
				var minimumVersion = vulkan ? Version.GLSL45 : Version.GLSL33;
				if (tree.getVersionStatement().version.number < minimumVersion.number) {
					tree.getVersionStatement().version = minimumVersion;
				}
				tree.getVersionStatement().profile = Profile.CORE;

				if (!vulkan) {
					return;
				}

				// Vulkan GLSL provides gl_VertexIndex in place of gl_VertexID.
				tree.getRoot().rename("gl_VertexID", "gl_VertexIndex");
				// gl_InstanceIndex includes the base instance; subtract it to match gl_InstanceID.
				if (!tree.getRoot().identifierIndex.get("gl_InstanceID").isEmpty()) {
					tree.getRoot().replaceReferenceExpressions(parser, "gl_InstanceID", "(gl_InstanceIndex - gl_BaseInstanceARB)");
					// The extension that provides gl_BaseInstanceARB is required only when
					// gl_InstanceID is used.
					tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_ALL, """
						#extension GL_ARB_shader_draw_parameters : require
						""");
				}
			});
		}

		// The total size is rounded to the largest alignment; for example, offset 20 with
		// alignment 16 gives 32, and no uniforms gives 0.
		return new ShaderResourceLayout(Std140Type.align(offset, largestAlignment), uniforms, descriptors);
	}

	/**
	 * True for equal types, or when both are the scalar types int or bool in either pairing.
	 * int[2] against bool[2] does not qualify.
	 */
	private static boolean compatibleSharedType(Std140Type type, Std140Type shared) {
		return type.equals(shared) || (Set.of("int", "bool").contains(type.glsl()) &&
			Set.of("int", "bool").contains(shared.glsl()) &&
			type.dimensions().isEmpty() && shared.dimensions().isEmpty());
	}

	/**
	 * Merges one stage's declaration of a named resource into the shared map. The first
	 * registration fixes kind and signature, and every later one must match or the call throws.
	 */
	private static void addResource(
		Map<String, Resource> resources,
		String name,
		ShaderResourceLayout.Kind kind,
		String type,
		int count,
		String signature,
		TypeQualifier qualifiers,
		PatchShaderType stage,
		TranslationUnit tree
	) {
		var binding = layout(qualifiers, "binding");
		// The explicit binding is evaluated as an integer; it stays null when the declaration has
		// none.
		var original = binding == null ? null : integer(binding.getExpression(), tree.getRoot());
		var resource = resources.computeIfAbsent(
			name,
			ignored -> new Resource(name, kind, type, count, signature)
		);
		if (resource.kind != kind || !resource.signature.equals(signature)) {
			throw new IllegalArgumentException("conflicting resource declarations: " + name);
		}
		if (original != null) {
			// A negative binding, or one differing from an earlier explicit binding, throws. A
			// stage with no binding keeps the earlier value.
			if (original < 0 || (resource.originalBinding != null && !resource.originalBinding.equals(original))) {
				throw new IllegalArgumentException("conflicting resource binding: " + name);
			}
			resource.originalBinding = original;
		}
		// Keeping each stage's qualifier lets the binding rewrite reach every declaration of this
		// resource.
		resource.qualifiers.add(qualifiers);
		resource.stages.add(stage);
	}

	/**
	 * One named descriptor as merged across stages.
	 */
	private static final class Resource {
		private final String name;
		private final ShaderResourceLayout.Kind kind;
		private final String type;
		private final int count;
		private final String signature;
		/**
		 * Qualifiers from every declaration in every stage, all rewritten with the final set and
		 * binding.
		 */
		private final List<TypeQualifier> qualifiers = new ArrayList<>();
		/**
		 * Stages that declare this resource, reported with its descriptor.
		 */
		private final Set<PatchShaderType> stages = EnumSet.noneOf(PatchShaderType.class);
		/**
		 * The explicit binding written in the shader, if any stage gave one, passed through to the
		 * descriptor.
		 */
		private Integer originalBinding;

		private Resource(
			String name,
			ShaderResourceLayout.Kind kind,
			String type,
			int count,
			String signature
		) {
			this.name = name;
			this.kind = kind;
			this.type = type;
			this.count = count;
			this.signature = signature;
		}
	}
}
