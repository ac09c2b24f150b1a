/*
 * Rewrites GLSL expressions shaped like fract(sin(dot(v, vec2(a, b))) * scale) into a call
 * iris_hash21(v), which uses integer bit mixing instead of sine. The pattern matcher below finds
 * candidates among every fract call reached through the identifier index, and each match is
 * replaced in place. The helper function is injected before the declarations only when at least
 * one replacement happened. number folds simple constants so the wildcards can check a, b and
 * scale.
 */
package net.irisshaders.iris.pipeline.transform.transformer;

import io.github.douira.glsl_transformer.ast.node.Identifier;
import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.expression.Expression;
import io.github.douira.glsl_transformer.ast.node.expression.LiteralExpression;
import io.github.douira.glsl_transformer.ast.node.expression.ReferenceExpression;
import io.github.douira.glsl_transformer.ast.node.expression.unary.FunctionCallExpression;
import io.github.douira.glsl_transformer.ast.node.expression.unary.UnaryExpression;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.query.match.AutoHintedMatcher;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;
import io.github.douira.glsl_transformer.parser.ParseShape;

import java.util.List;

public class HashTransformer {
	private static final AutoHintedMatcher<Expression> sineHash =
		new AutoHintedMatcher<>("fract(sin(dot(input, vec2(a, b))) * scale)", ParseShape.EXPRESSION) {{
			// The input wildcard accepts any expression where v appears, and that expression is
			// carried over as the argument of the replacement call.
			markClassWildcard("input",
				pattern.getRoot().identifierIndex.getUnique("input")
					.getAncestor(ReferenceExpression.class),
				Expression.class);
			for (String name : List.of("a", "b", "scale")) {
				// a and b must fold to finite numbers and scale must fold to more than 100, so a
				// scale of 43758.5453 matches while 2.0 or a variable scale (NaN) does not.
				markClassedPredicateWildcard(name, pattern
					.getRoot().identifierIndex.getUnique(name)
					.getAncestor(ReferenceExpression.class),
					Expression.class,
					expression -> name.equals("scale") ? number(expression) > 100 : Double.isFinite(number(expression)));
			}
		}};

	public static void transform(ASTParser parser, TranslationUnit tree, Root root) {
		boolean replaced = false;
		// Collected to a list first because the loop body replaces nodes in the tree the index
		// describes.
		for (Identifier identifier : root.identifierIndex.getStream("fract").toList()) {
			if (identifier.getParent() instanceof FunctionCallExpression call && sineHash.matchesExtract(call)) {
				Expression input = sineHash.getNodeMatch("input", Expression.class);
				FunctionCallExpression replacement = (FunctionCallExpression) parser.parseExpression(root, "iris_hash21()");
				// Detached before the matched call is deleted so the argument expression survives
				// and can be moved into the replacement.
				input.detach();
				replacement.getParameters().add(input);
				call.replaceByAndDelete(replacement);
				replaced = true;
			}
		}

		// Injected after the loop so the function is defined once no matter how many calls were
		// rewritten.
		if (replaced) {
			tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS, """
				float iris_hash21(vec2 p) {
				    uvec2 q = floatBitsToUint(p);
				    uint h = q.x * 3266489917u + q.y;
				    h = h * 747796405u + 2891336453u;
				    h = ((h >> 15u) ^ h) * 277803737u;
				    h = ((h >> 22u) ^ h);
				    return float(h) * (1.0 / 4294967295.0);
				}
				""");
		}
	}

	/**
	 * Handles literals, unary plus, parentheses and negation, so -(12.5) gives -12.5; anything
	 * else gives NaN, which fails both predicates above.
	 */
	private static double number(Expression expression) {
		if (expression instanceof LiteralExpression literal) {
			return literal.isFloatingPoint() ? literal.getFloating()
				: literal.isInteger() ? literal.getInteger() : Double.NaN;
		}

		if (expression instanceof UnaryExpression unary) {
			return switch (expression.getExpressionType()) {
				case IDENTITY, GROUPING -> number(unary.getOperand());
				case NEGATION -> -number(unary.getOperand());
				default -> Double.NaN;
			};
		}

		return Double.NaN;
	}
}
