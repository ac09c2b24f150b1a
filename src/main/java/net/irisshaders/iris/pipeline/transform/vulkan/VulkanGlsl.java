/*
 * Static helpers over the glsl_transformer AST: reading and rewriting layout and storage
 * qualifiers, folding integer constant expressions, sizing std140 uniform types, and deciding
 * whether a name is shadowed at a reference. integer resolves literals, references to const
 * variables and integer arithmetic. dimensions and uniformType build on it to turn array
 * specifiers into the sizes of a Std140Type. isShadowed checks whether a reference inside a
 * function is captured by a parameter or a local declaration of the same name, so callers can tell
 * it apart from a global.
 */
package net.irisshaders.iris.pipeline.transform.vulkan;

import io.github.douira.glsl_transformer.ast.node.Identifier;
import io.github.douira.glsl_transformer.ast.node.IterationConditionInitializer;
import io.github.douira.glsl_transformer.ast.node.abstract_node.ASTNode;
import io.github.douira.glsl_transformer.ast.node.declaration.DeclarationMember;
import io.github.douira.glsl_transformer.ast.node.declaration.FunctionParameter;
import io.github.douira.glsl_transformer.ast.node.declaration.TypeAndInitDeclaration;
import io.github.douira.glsl_transformer.ast.node.expression.Expression;
import io.github.douira.glsl_transformer.ast.node.expression.LiteralExpression;
import io.github.douira.glsl_transformer.ast.node.expression.ReferenceExpression;
import io.github.douira.glsl_transformer.ast.node.expression.binary.BinaryExpression;
import io.github.douira.glsl_transformer.ast.node.expression.unary.UnaryExpression;
import io.github.douira.glsl_transformer.ast.node.external_declaration.FunctionDefinition;
import io.github.douira.glsl_transformer.ast.node.statement.CompoundStatement;
import io.github.douira.glsl_transformer.ast.node.statement.loop.LoopStatement;
import io.github.douira.glsl_transformer.ast.node.type.initializer.ExpressionInitializer;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.LayoutQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.LayoutQualifierPart;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.NamedLayoutQualifierPart;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifierPart;
import io.github.douira.glsl_transformer.ast.node.type.specifier.ArraySpecifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinNumericTypeSpecifier;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.util.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.irisshaders.iris.pipeline.transform.Std140Type;

public final class VulkanGlsl {
	private VulkanGlsl() {
	}

	/**
	 * A null qualifier yields false rather than throwing.
	 */
	public static boolean hasStorage(TypeQualifier qualifier, StorageQualifier.StorageType storage) {
		return qualifier != null && qualifier.getParts().stream().anyMatch(p -> p instanceof StorageQualifier s && s.storageType == storage);
	}

	/**
	 * Searches every layout qualifier in the type qualifier and returns the first named part with
	 * that name, or null if there is none or the qualifier is null.
	 */
	public static NamedLayoutQualifierPart layout(TypeQualifier qualifier, String name) {
		if (qualifier == null) {
			return null;
		}
		return qualifier.getParts().stream()
			.filter(LayoutQualifier.class::isInstance)
			.map(LayoutQualifier.class::cast)
			.flatMap(q -> q.getParts().stream())
			.filter(NamedLayoutQualifierPart.class::isInstance)
			.map(NamedLayoutQualifierPart.class::cast)
			.filter(p -> p.getName().getName().equals(name))
			.findFirst()
			.orElse(null);
	}

	/**
	 * Iterates over copies because detachAndDelete removes parts from the lists being walked. A
	 * layout qualifier left with no parts is deleted as well, so removing binding from
	 * layout(binding = 0) drops the whole layout rather than leaving an empty one. The qualifier
	 * must not be null.
	 */
	public static void removeLayout(TypeQualifier qualifier, String... names) {
		Set<String> removed = Set.of(names);
		for (TypeQualifierPart part : List.copyOf(qualifier.getParts())) {
			if (!(part instanceof LayoutQualifier layout)) {
				continue;
			}
			for (LayoutQualifierPart item : List.copyOf(layout.getParts())) {
				if (item instanceof NamedLayoutQualifierPart named && removed.contains(named.getName().getName())) {
					item.detachAndDelete();
				}
			}
			if (layout.getParts().isEmpty()) {
				layout.detachAndDelete();
			}
		}
	}

	/**
	 * Removing first ensures exactly one part of this name remains. The new value goes into its
	 * own layout qualifier at the front of the qualifier.
	 */
	public static void setLayout(TypeQualifier qualifier, String name, int value) {
		removeLayout(qualifier, name);
		qualifier.getParts().add(0, new LayoutQualifier(Stream.of(new NamedLayoutQualifierPart(
			new Identifier(name), new LiteralExpression(Type.INT32, value)))));
	}

	/**
	 * Each top-level call starts with an empty set of names being resolved.
	 */
	public static int integer(Expression expression, Root root) {
		return integer(expression, root, new HashSet<>());
	}

	/**
	 * visiting holds the const names on the current resolution chain. For const int A = B; const
	 * int B = A; resolving A reaches A again and throws.
	 */
	private static int integer(Expression expression, Root root, Set<String> visiting) {
		if (expression instanceof LiteralExpression literal && literal.isInteger()) {
			// toIntExact throws ArithmeticException for literals outside the int range.
			return Math.toIntExact(literal.getInteger());
		}

		if (expression instanceof ReferenceExpression reference) {
			var name = reference.getIdentifier().getName();
			if (!visiting.add(name)) {
				throw new IllegalArgumentException("cyclic layout constant: " + name);
			}
			try {
				// Only the first const declaration with an expression initializer is used. If none
				// is found, the checks below run instead.
				for (var identifier : root.identifierIndex.get(name)) {
					if (identifier.getParent() instanceof DeclarationMember member &&
						member.getParent() instanceof TypeAndInitDeclaration declaration &&
						hasStorage(declaration.getType().getTypeQualifier(), StorageQualifier.StorageType.CONST) &&
						member.getInitializer() instanceof ExpressionInitializer initializer) {
						return integer(initializer.getExpression(), root, visiting);
					}
				}
			} finally {
				// Removed on the way out so a constant used twice side by side, as in N + N, is
				// not mistaken for a cycle.
				visiting.remove(name);
			}
		}

		if (expression instanceof UnaryExpression unary) {
			int value = integer(unary.getOperand(), root, visiting);
			return switch (expression.getExpressionType()) {
				case IDENTITY, GROUPING -> value;
				// negateExact throws for Integer.MIN_VALUE.
				case NEGATION -> Math.negateExact(value);
				case BITWISE_NOT -> ~value;
				default -> throw new IllegalArgumentException("unsupported unary layout constant");
			};
		}

		if (expression instanceof BinaryExpression binary) {
			int left = integer(binary.getLeft(), root, visiting);
			int right = integer(binary.getRight(), root, visiting);
			return switch (expression.getExpressionType()) {
				// Addition, subtraction and multiplication throw ArithmeticException on overflow.
				// The remaining operators follow Java int semantics: division truncates toward
				// zero (-7 / 2 is -3), a zero divisor throws, and shifts use only the low five
				// bits of the right operand.
				case ADDITION -> Math.addExact(left, right);
				case SUBTRACTION -> Math.subtractExact(left, right);
				case MULTIPLICATION -> Math.multiplyExact(left, right);
				case DIVISION -> left / right;
				case MODULO -> left % right;
				case SHIFT_LEFT -> left << right;
				case SHIFT_RIGHT -> left >> right;
				case BITWISE_AND -> left & right;
				case BITWISE_OR -> left | right;
				case BITWISE_XOR -> left ^ right;
				default -> throw new IllegalArgumentException("unsupported layout constant: " + expression.getExpressionType());
			};
		}

		throw new IllegalArgumentException("expected an integer layout constant, got " + expression);
	}

	/**
	 * Flattens the dimensions of each specifier in argument order and skips null specifiers. Every
	 * size must fold to a positive int.
	 */
	public static List<Integer> dimensions(Root root, ArraySpecifier... arrays) {
		List<Integer> dimensions = new ArrayList<>();
		for (ArraySpecifier array : arrays) {
			if (array == null) {
				continue;
			}
			for (Expression dimension : array.getDimensions()) {
				int size = integer(dimension, root);
				if (size <= 0) {
					throw new IllegalArgumentException("array size must be positive");
				}
				dimensions.add(size);
			}
		}
		return dimensions;
	}

	/**
	 * The component size is max(4, bitDepth / 8): bool (depth 1) and 32-bit types give 4 and
	 * 64-bit types give 8. The third argument is shape[0] for matrices and 1 otherwise. The fourth
	 * is shape[1] for matrices, shape[0] for vectors and 1 for scalars. Array sizes list the
	 * member's dimensions before the type's, so float[3] x[2] gives [2, 3].
	 */
	public static Std140Type uniformType(BuiltinNumericTypeSpecifier specifier, DeclarationMember member, Root root) {
		var type = specifier.type;
		int[] shape = type.getDimensions();
		if (type.getCompactName() == null ||
			(type.getBitDepth() != 1 && type.getBitDepth() != 32 && type.getBitDepth() != 64)) {
			throw new IllegalArgumentException("unsupported uniform scalar width: " + type);
		}
		return new Std140Type(type.getCompactName(), Math.max(4, type.getBitDepth() / 8),
			type.isMatrix() ? shape[0] : 1,
			type.isScalar() ? 1 : shape[type.isMatrix() ? 1 : 0],
			dimensions(root, member.getArraySpecifier(), specifier.getArraySpecifier()));
	}

	public static boolean isShadowed(ReferenceExpression reference, String name) {
		return isShadowed(reference, name, null);
	}

	/**
	 * parameter names one declaration to ignore. A reference outside any function definition is
	 * never shadowed.
	 */
	public static boolean isShadowed(ReferenceExpression reference, String name, FunctionParameter parameter) {
		var function = reference.getAncestor(FunctionDefinition.class);
		if (function == null) {
			return false;
		}
		// The index covers the whole tree, so declarations in other functions are filtered out
		// below.
		for (var identifier : reference.getRoot().identifierIndex.get(name)) {
			var declaration = identifier.getParent();
			if (declaration == parameter) {
				continue;
			}
			// A parameter of the enclosing function shadows the name anywhere in the body.
			if (declaration instanceof FunctionParameter && declaration.getAncestor(FunctionDefinition.class) == function) {
				return true;
			}
			// a declaration the reference is part of does not shadow the name for it
			if ((declaration instanceof DeclarationMember || declaration instanceof IterationConditionInitializer) &&
				declaration.getAncestor(FunctionDefinition.class) == function &&
				declaration != reference.getAncestor(DeclarationMember.class) &&
				declaration != reference.getAncestor(IterationConditionInitializer.class)) {
				// The declaration's nearest enclosing block or loop is its scope, and it can only
				// shadow references inside that scope.
				var scope = declaration.getAncestor(node -> node instanceof CompoundStatement || node instanceof LoopStatement);
				if (scope == null || reference.getAncestor(node -> node == scope) == null) {
					continue;
				}
				// In a block, the declaration must sit in an earlier statement. Within the same
				// declaration statement, a later member does not count, so in int y = x, x = 1;
				// the first x is not shadowed. Inside a loop scope, any matching declaration
				// shadows.
				if (scope instanceof CompoundStatement compound) {
					var declaredAt = childOf(scope, declaration);
					var referencedAt = childOf(scope, reference);
					var declarationIndex = compound.getStatements().indexOf(declaredAt);
					var referenceIndex = compound.getStatements().indexOf(referencedAt);
					if (declarationIndex > referenceIndex || (declarationIndex == referenceIndex &&
						declaration instanceof DeclarationMember member &&
						reference.getAncestor(DeclarationMember.class) instanceof DeclarationMember referencedMember &&
						member.getParent() == referencedMember.getParent() &&
						member.getParent() instanceof TypeAndInitDeclaration typed &&
						typed.getMembers().indexOf(member) > typed.getMembers().indexOf(referencedMember))) {
						continue;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks up from node to the direct child of parent, which must be an ancestor of node; both
	 * callers guarantee this through the scope check above.
	 */
	private static ASTNode childOf(ASTNode parent, ASTNode node) {
		while (node.getParent() != parent) {
			node = node.getParent();
		}
		return node;
	}
}
