/*
 * Static helpers over a parsed GLSL syntax tree used when rewriting shaders: they read and edit
 * layout qualifiers, fold constant integer expressions, derive array dimensions and std140 types
 * for uniforms, and test whether a name inside a function refers to a local declaration. The
 * constant folder is shared: dimensions and uniformType call it for array sizes, and it resolves
 * names through the root's identifier index, as does isShadowed.
 */
package net.irisshaders.iris.pipeline.transform;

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
import io.github.douira.glsl_transformer.ast.node.type.qualifier.NamedLayoutQualifierPart;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.ArraySpecifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinNumericTypeSpecifier;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.util.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class Glsl {
    private Glsl() {
    }

    /**
     * A null qualifier has no storage qualifiers, so the result is false.
     */
    public static boolean hasStorage(TypeQualifier qualifier, StorageQualifier.StorageType type) {
        return qualifier != null && qualifier.getParts().stream()
                .anyMatch(part -> part instanceof StorageQualifier storage && storage.storageType == type);
    }

    /**
     * Searches every layout qualifier on the declaration and returns the first part with that
     * name, or null when none matches or the qualifier is null.
     */
    public static NamedLayoutQualifierPart layout(TypeQualifier qualifier, String name) {
        if (qualifier == null) {
            return null;
        }
        return qualifier.getParts().stream()
                .filter(LayoutQualifier.class::isInstance)
                .map(LayoutQualifier.class::cast)
                .flatMap(layout -> layout.getParts().stream())
                .filter(NamedLayoutQualifierPart.class::isInstance)
                .map(NamedLayoutQualifierPart.class::cast)
                .filter(part -> part.getName().getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Iterates over copies because detachAndDelete changes the live part lists; a layout qualifier
     * left with no parts is deleted too, so no empty layout() remains. The qualifier must not be
     * null.
     */
    public static void removeLayout(TypeQualifier qualifier, String... names) {
        var removed = Set.of(names);
        for (var part : List.copyOf(qualifier.getParts())) {
            if (part instanceof LayoutQualifier layout) {
                for (var layoutPart : List.copyOf(layout.getParts())) {
                    if (layoutPart instanceof NamedLayoutQualifierPart named
                            && removed.contains(named.getName().getName())) {
                        layoutPart.detachAndDelete();
                    }
                }
                if (layout.getParts().isEmpty()) {
                    layout.detachAndDelete();
                }
            }
        }
    }

    /**
     * Replaces any existing value. Example: on layout(std140, binding = 1) uniform, setting
     * binding to 3 deletes binding = 1 and appends binding = 3 to the same layout; with no layout
     * qualifier, a new one is put first, giving layout(binding = 3) uniform.
     */
    public static void setLayout(TypeQualifier qualifier, String name, int value) {
        removeLayout(qualifier, name);
        var part = new NamedLayoutQualifierPart(new Identifier(name), new LiteralExpression(Type.INT32, value));
        var layout = qualifier.getParts().stream()
                .filter(LayoutQualifier.class::isInstance)
                .map(LayoutQualifier.class::cast)
                .findFirst()
                .orElse(null);
        if (layout == null) {
            qualifier.getParts().add(0, new LayoutQualifier(Stream.of(part)));
        } else {
            layout.getParts().add(part);
        }
    }

    public static int integer(Expression expression, Root root) {
        return integer(expression, root, new HashSet<>());
    }

    /**
     * visited holds the constant names on the current resolution path; a name seen again means a
     * cycle and throws. Example: with const int N = 4, the expression N * 2 + 1 folds to 9.
     */
    private static int integer(Expression expression, Root root, Set<String> visited) {
        if (expression instanceof LiteralExpression literal && literal.isInteger()) {
            return Math.toIntExact(literal.getInteger());
        }
        if (expression instanceof ReferenceExpression reference) {
            var name = reference.getIdentifier().getName();
            if (!visited.add(name)) {
                throw new IllegalArgumentException("cyclic layout constant: " + name);
            }
            try {
                // The first index entry that is a const declaration with an expression initializer
                // wins; a name with none falls through to the final throw.
                for (var identifier : root.identifierIndex.get(name)) {
                    if (identifier.getParent() instanceof DeclarationMember member
                            && member.getParent() instanceof TypeAndInitDeclaration declaration
                            && hasStorage(declaration.getType().getTypeQualifier(), StorageQualifier.StorageType.CONST)
                            && member.getInitializer() instanceof ExpressionInitializer initializer) {
                        return integer(initializer.getExpression(), root, visited);
                    }
                }
            } finally {
                // Removing the name on the way out lets one constant appear more than once without
                // a cycle, as in N + N.
                visited.remove(name);
            }
        }
        if (expression instanceof UnaryExpression unary) {
            int operand = integer(unary.getOperand(), root, visited);
            // Negation, addition, subtraction and multiplication use the exact variants, so int
            // overflow throws ArithmeticException instead of wrapping.
            return switch (expression.getExpressionType()) {
                case IDENTITY, GROUPING -> operand;
                case NEGATION -> Math.negateExact(operand);
                case BITWISE_NOT -> ~operand;
                default -> throw new IllegalArgumentException("unsupported unary layout constant");
            };
        }
        if (expression instanceof BinaryExpression binary) {
            int left = integer(binary.getLeft(), root, visited);
            int right = integer(binary.getRight(), root, visited);
            return switch (expression.getExpressionType()) {
                case ADDITION -> Math.addExact(left, right);
                case SUBTRACTION -> Math.subtractExact(left, right);
                case MULTIPLICATION -> Math.multiplyExact(left, right);
                // Division and modulo by zero throw ArithmeticException; shifts follow Java rules,
                // so only the low five bits of right count and >> keeps the sign.
                case DIVISION -> left / right;
                case MODULO -> left % right;
                case SHIFT_LEFT -> left << right;
                case SHIFT_RIGHT -> left >> right;
                case BITWISE_AND -> left & right;
                case BITWISE_OR -> left | right;
                case BITWISE_XOR -> left ^ right;
                default -> throw new IllegalArgumentException(
                        "unsupported layout constant: " + expression.getExpressionType());
            };
        }
        throw new IllegalArgumentException("expected an integer layout constant, got " + expression);
    }

    /**
     * Concatenates the sizes of each non-null specifier in argument order, each folded by integer;
     * a zero or negative size throws.
     */
    public static List<Integer> dimensions(Root root, ArraySpecifier... specifiers) {
        List<Integer> dimensions = new ArrayList<>();
        for (var specifier : specifiers) {
            if (specifier != null) for (var dimension : specifier.getDimensions()) {
                int value = integer(dimension, root);
                if (value <= 0) {
                    throw new IllegalArgumentException("array size must be positive");
                }
                dimensions.add(value);
            }
        }
        return dimensions;
    }

    /**
     * Accepts only numeric types with a compact name and a bit depth of 1, 32 or 64; the scalar
     * size is at least 4 bytes, so 1-bit and 32-bit scalars take 4 and 64-bit ones take 8.
     */
    public static Std140Type uniformType(BuiltinNumericTypeSpecifier specifier, DeclarationMember member, Root root) {
        var type = specifier.type;
        int[] dimensions = type.getDimensions();
        if (type.getCompactName() == null
                || (type.getBitDepth() != 1 && type.getBitDepth() != 32 && type.getBitDepth() != 64)) {
            throw new IllegalArgumentException("unsupported uniform scalar width: " + type);
        }
        // For a matrix, dimensions[0] is the column count and dimensions[1] the row count, e.g.
        // {3, 4} gives 3 columns of 4 rows; a vector's only dimension is its rows and a scalar is
        // 1 by 1.
        int columns = type.isMatrix() ? dimensions[0] : 1;
        int rows = type.isScalar() ? 1 : dimensions[type.isMatrix() ? 1 : 0];
        // Member array sizes come before the type's, so float[5] a[3] yields [3, 5], the same as
        // float a[3][5].
        return new Std140Type(type.getCompactName(), Math.max(4, type.getBitDepth() / 8), columns, rows,
                dimensions(root, member.getArraySpecifier(), specifier.getArraySpecifier()));
    }

    public static boolean isShadowed(ReferenceExpression reference, String name) {
        return isShadowed(reference, name, null);
    }

    /**
     * Tells whether name, used at reference inside a function, is declared by a parameter or a
     * visible local variable of that function; references outside any function are never shadowed,
     * and parameter, when given, is not counted as a declaration.
     */
    public static boolean isShadowed(ReferenceExpression reference, String name, FunctionParameter parameter) {
        var function = reference.getAncestor(FunctionDefinition.class);
        if (function == null) {
            return false;
        }
        for (var identifier : reference.getRoot().identifierIndex.get(name)) {
            var declaration = identifier.getParent();
            if (declaration == parameter) {
                continue;
            }

            if (declaration instanceof FunctionParameter
                    && declaration.getAncestor(FunctionDefinition.class) == function) {
                return true;
            }

            if ((declaration instanceof DeclarationMember
                    || declaration instanceof IterationConditionInitializer)
                    && declaration.getAncestor(FunctionDefinition.class) == function) {
                // A reference inside the member's own declarator, such as its initializer, is not
                // counted as shadowed by that member.
                if (declaration == reference.getAncestor(DeclarationMember.class)
                        || declaration == reference.getAncestor(IterationConditionInitializer.class)) {
                    continue;
                }

                // The declaration's nearest enclosing block or loop is its scope; a declaration
                // with neither above it is skipped, and a loop scope shadows every reference
                // inside the loop.
                var scope = declaration.getAncestor(node -> node instanceof CompoundStatement
                        || node instanceof LoopStatement);
                if (scope != null && reference.getAncestor(node -> node == scope) != null) {
                    if (scope instanceof CompoundStatement compound) {
                        var declarationStatement = childOf(scope, declaration);
                        var referenceStatement = childOf(scope, reference);
                        int declarationIndex = compound.getStatements().indexOf(declarationStatement);
                        int referenceIndex = compound.getStatements().indexOf(referenceStatement);
                        // Inside a block, a declaration only shadows references in its own or
                        // later statements. Example: in { a = x; float x; } the declaration at
                        // index 1 follows the reference at 0, so it is skipped; in float a = x, x
                        // = 1.0; the later member is skipped too.
                        if (declarationIndex > referenceIndex
                                || declarationIndex == referenceIndex
                                && declaration instanceof DeclarationMember member
                                && reference.getAncestor(DeclarationMember.class) instanceof DeclarationMember referenced
                                && member.getParent() == referenced.getParent()
                                && member.getParent() instanceof TypeAndInitDeclaration declarationNode
                                && declarationNode.getMembers().indexOf(member) > declarationNode.getMembers()
                                        .indexOf(referenced)) {
                            continue;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks up from descendant to the ancestor whose parent is parent; descendant must lie below
     * parent, or the walk runs past the root.
     */
    private static ASTNode childOf(ASTNode parent, ASTNode descendant) {
        var child = descendant;
        while (child.getParent() != parent) {
            child = child.getParent();
        }
        return child;
    }
}
