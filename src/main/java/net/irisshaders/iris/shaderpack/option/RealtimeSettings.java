/*
 * Decides which options a pack lists in realtime.properties can change without recompiling, and
 * keeps their current values for uniforms. create scans every included source and the
 * shaders.properties text once with DirectiveScan, rejects options whose preprocessor uses cannot
 * be followed, loads each accepted value, and for int options compared with numbers records those
 * comparisons together with the loaded value. The shader side then calls sourceValue and
 * declarationsFor while building source and registerUniforms per program. The caller checks
 * canApplyLive before set when a value changes. types and compared are filled only in create,
 * while values also changes on set.
 */
package net.irisshaders.iris.shaderpack.option;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.shaderpack.include.IncludeGraph;
import net.irisshaders.iris.shaderpack.option.values.MutableOptionValues;

import org.anarres.cpp.LexerException;
import org.anarres.cpp.NumericValue;
import org.anarres.cpp.StringLexerSource;
import org.anarres.cpp.Token;
import org.jetbrains.annotations.Nullable;

/**
 * Options that a pack declares in {@link #FILE_NAME} whose values may change without
 * recompiling shaders. Each option is backed by a shader uniform. An int option that is compared
 * with numbers in preprocessor conditions can only change live while every comparison keeps its result.
 */
public class RealtimeSettings {
	/** The properties file a pack uses to declare its realtime options. */
	public static final String FILE_NAME = "realtime.properties";
	/**
	 * Has no types, so isRealtime is always false, declarationsFor returns "" and set fails before
	 * reaching its null optionValues.
	 */
	public static final RealtimeSettings NONE = new RealtimeSettings(Map.of(), Map.of(), null);
	private static final String UNIFORM_PREFIX = "settingsUniform_";
	/**
	 * Group 1 is the option key, e.g. "settingsUniform_SUN" gives "SUN".
	 */
	private static final Pattern USAGE = Pattern.compile(UNIFORM_PREFIX + "(\\w+)");
	// Matches the opening of the uniforms array; group 1 is its first non-blank character.
	private static final Pattern VOXY_UNIFORMS = Pattern.compile("\"uniforms\"\\s*:\\s*\\[(?=\\s*(\\S))");

	/**
	 * Accepted options only; its key set is what isRealtime checks.
	 */
	private final Map<String, Type> types;
	/**
	 * Macro name to its concatenated value text, used to resolve values that are macro names.
	 */
	private final Map<String, String> macros;
	/**
	 * Current parsed value of each option; bools are stored as 1 or 0.
	 */
	private final Object2DoubleMap<String> values = new Object2DoubleOpenHashMap<>();
	private final MutableOptionValues optionValues;
	/**
	 * Holds only int options that appear in at least one numeric comparison.
	 */
	private final Map<String, Compared> compared = new HashMap<>();

	private RealtimeSettings(Map<String, Type> types, Map<String, String> macros, MutableOptionValues optionValues) {
		this.types = types;
		this.macros = macros;
		this.optionValues = optionValues;
	}

	/**
	 * The GLSL uniform a realtime option is backed by.
	 */
	public static String uniformName(String optionKey) {
		return UNIFORM_PREFIX + optionKey;
	}
	/**
	 * Analyses a pack for its realtime options.
	 * Pack sources are scanned to find how each option is used.
	 */
	public static RealtimeSettings create(Properties properties, OptionSet options, IncludeGraph graph, String shadersProperties, MutableOptionValues optionValues) {
		// Nothing is scanned when no option is declared.
		if (properties.isEmpty()) return NONE;
		var scan = new DirectiveScan(properties.stringPropertyNames());
		// Lines are joined with newlines so the lexer sees the line breaks that end directives.
		graph.getNodes().forEach((path, node) -> scan.read(path.getPathString(), String.join("\n", node.getLines())));
		scan.read("shaders.properties", shadersProperties);

		var types = new HashMap<String, Type>();
		// The settings share this HashMap, so puts made in the loop below are visible to it.
		var settings = new RealtimeSettings(types, scan.macros, optionValues);
		for (var key : properties.stringPropertyNames()) {
			var typeName = properties.getProperty(key);
			var type = Type.fromName(typeName);
			String problem = type == null ? typeName + " is not a supported type (float, int, bool)" : findProblem(key, type, options, scan);
			if (problem != null) {
				Iris.logger.warn("Treating " + key + " as a normal option instead of a realtime option: " + problem);
				continue;
			}
			// Must come before loadValue, because parse returns NaN for a key without a type.
			types.put(key, type);
			settings.loadValue(key, options);
			if (scan.comparisons.containsKey(key)) {
				// Read after loadValue so loaded is the value in force; e.g. a stored value 4
				// gives Compared(comparisons, 4).
				settings.compared.put(key, new Compared(scan.comparisons.get(key), (long) settings.values.getDouble(key)));
			}
		}
		return settings;
	}

	@Nullable
	private static String findProblem(String key, Type type, OptionSet options, DirectiveScan scan) {
		MergedStringOption option = options.getStringOptions().get(key);
		if (option == null) return "it is not a #define option with a list of allowed values";
		// A const option cannot be set without recompiling, so it can't be realtime.
		if (option.getOption().getType() != OptionType.DEFINE) return "const options cannot be changed in realtime";
		for (var allowedValue : option.getOption().getAllowedValues()) {
			// An allowed value may be a macro that resolves to a value.
			if (Double.isNaN(type.parse(scan.macros.getOrDefault(allowedValue, allowedValue)))) {
				return allowedValue + " does not resolve to a valid " + type.glsl();
			}
		}
		// Only comparisons with a number can be tracked in conditions.
		if (scan.unsupportedUses.containsKey(key)) {
			return "it is used in a preprocessor condition in a way other than a comparison with a number at " + scan.unsupportedUses.get(key);
		}
		// A macro built from the option can't follow its changes inside a condition.
		for (var user : scan.macrosUsing.getOrDefault(key, Set.of())) {
			if (scan.conditionUses.containsKey(user)) {
				return "the macro " + user + " has it in its value and is used in a preprocessor condition at " + scan.conditionUses.get(user);
			}
		}
		// Only int options are checked against the comparisons they appear in.
		if (type != Type.INT && scan.comparisons.containsKey(key)) {
			return "it is compared in a preprocessor condition, which only works for int options";
		}
		return null;
	}

	private void loadValue(String key, OptionSet options) {
		// If the stored value fails to parse, the declared default is applied; set then writes
		// that default back to optionValues, replacing the bad string.
		String value = optionValues.getStringValueOrDefault(key);
		if (!set(key, value)) {
			String fallback = options.getStringOptions().get(key).getOption().getDefaultValue();
			Iris.logger.warn("Invalid value " + value + " for realtime option " + key + ", using " + fallback);
			set(key, fallback);
		}
	}

	public boolean isRealtime(String key) {
		return types.containsKey(key);
	}

	/**
	 * Whether <code>value</code> may be applied to <code>key</code> without recompiling shaders.
	 */
	public boolean canApplyLive(String key, String value) {
		var compared = this.compared.get(key);
		// E.g. with comparison KEY >= 3 and loaded 4, value 5 keeps the result true and applies
		// live, while value 2 flips it to false and needs a recompile.
		return compared == null ? isRealtime(key) : compared.sameResults((long) parse(key, value));
	}

	private double parse(String key, String value) {
		var type = types.get(key);
		// The value is first resolved through the macro map, so a macro name parses as its macro's
		// text.
		return type == null ? Double.NaN : type.parse(macros.getOrDefault(value, value));
	}

	/**
	 * Records its new value without recompiling any shader.
	 */
	public boolean set(String key, String value) {
		// On failure nothing is stored, so values and optionValues keep the previous value. set
		// does not consult canApplyLive; a value that flips a comparison is still stored.
		double parsed = parse(key, value);
		if (Double.isNaN(parsed)) {
			return false;
		}
		this.values.put(key, parsed);
		// The raw string is saved, not the parsed number, so a macro name stays a macro name in
		// the saved options.
		this.optionValues.addAll(Map.of(key, value));
		return true;
	}

	/**
	 * The GLSL expression a shader should write in place of an occurrence of <code>key</code>,
	 * or null if it is not a realtime option.
	 */
	@Nullable
	public String sourceValue(String key) {
		// E.g. loaded 4 gives "(4 + settingsUniform_KEY)"; registerUniforms sends value minus 4,
		// so a current value 6 makes the uniform 2 and the expression 6 again.
		if (compared.containsKey(key)) return "(" + compared.get(key).loaded + " + " + uniformName(key) + ")";
		return isRealtime(key) ? uniformName(key) : null;
	}

	/**
	 * Declaration of the uniforms that <code>source</code> reads.
	 */
	public String declarationsFor(CharSequence source) {
		if (types.isEmpty()) return "";
		var declared = new StringBuilder();
		Set<String> added = new HashSet<>();
		var matcher = USAGE.matcher(source);
		while (matcher.find()) {
			String key = matcher.group(1);
			var type = types.get(key);
			// The added set makes each uniform be declared once however often it occurs; matches
			// that are not realtime options are skipped.
			if (type != null && added.add(key)) {
				declared.append("uniform ").append(type.glsl()).append(' ').append(uniformName(key)).append(";\n");
			}
		}
		return declared.toString();
	}

	/**
	 * Adds this pack's realtime options as Voxy uniforms, and converts uses of bool uniforms.
	 */
	public String forVoxy(String fileName, String source) {
		if (source == null || types.isEmpty()) return source;
		if (fileName.equals("voxy.json")) {
			// Doesn't matter if the pack has other uniforms.
			String names = types.keySet().stream().map(key -> "\"" + uniformName(key) + "\"").collect(Collectors.joining(","));
			// Group 1 is the first non-blank character after '[': for "uniforms": [] the names are
			// inserted with no trailing comma, and for "uniforms": ["x"] they get one, e.g.
			// ["settingsUniform_A","x"]. Only the first match is replaced.
			return VOXY_UNIFORMS.matcher(source).replaceFirst(m -> m.group() + names + (m.group(1).equals("]") ? "" : ","));
		}
		// Wrap uses of bool options in a comparison with zero.
		return USAGE.matcher(source).replaceAll(m -> types.get(m.group(1)) == Type.BOOL ? "(" + m.group() + " != 0)" : m.group());
	}

	/**
	 * Registers the uniform for every option. Compared int options are sent as the
	 * difference from their loaded value.
	 */
	public void registerUniforms(UniformHolder uniforms) {
		types.forEach((key, type) -> {
			String name = uniformName(key);
			// The offset is captured once here, and the suppliers below read values on every
			// update, so set needs no re-registration.
			int offset = compared.containsKey(key) ? (int) compared.get(key).loaded : 0;
			switch (type) {
				case FLOAT -> uniforms.uniform1f(UniformUpdateFrequency.CUSTOM, name, (DoubleSupplier) () -> values.getDouble(key));
				// The cast applies before the subtraction, e.g. value 6 with offset 4 sends 2.
				case INT -> uniforms.uniform1i(UniformUpdateFrequency.CUSTOM, name, () -> (int) values.getDouble(key) - offset);
				case BOOL -> uniforms.uniform1b(UniformUpdateFrequency.CUSTOM, name, () -> values.getDouble(key) != 0);
			}
		});
	}

	private enum Type {
		FLOAT,
		INT,
		BOOL;

		@Nullable
		private static Type fromName(String name) {
			try {
				// Trimming and upper-casing accept e.g. " Float "; an unknown name gives null,
				// which create reports as unsupported.
				return Type.valueOf(name.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		private String glsl() {
			// Gives "float", "int" or "bool", the GLSL type names.
			return name().toLowerCase(Locale.ROOT);
		}

		private double parse(String value) {
			try {
				// NaN is the failure signal checked by set and findProblem. INT rejects decimals
				// such as "1.5", and BOOL accepts only the exact, case-sensitive "true" or
				// "false".
				return switch (this) {
					case FLOAT -> Float.parseFloat(value);
					case INT -> Integer.parseInt(value);
					case BOOL ->
						value.equals("true") ? 1 : value.equals("false") ? 0 : Double.NaN;
				};
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
	}

	/**
	 * Preprocessor directives in the pack sources that involve realtime options.
	 */
	private static class DirectiveScan {
		// comparison operators
		private static final Set<Integer> OPERATORS = Set.of(Token.EQ, Token.NE, Token.LE, Token.GE, (int) '<', (int) '>');
		// -1 stands for either end of the condition
		private static final Set<Integer> SEPARATORS = Set.of(-1, Token.LAND, Token.LOR, (int) '(', (int) ')');

		private final Set<String> tracked;
		private final Map<String, String> macros = new HashMap<>(); // Macro to content
		private final Map<String, Set<Comparison>> comparisons = new HashMap<>(); // Realtime option to the comparisons it appears in
		/**
		 * Realtime option to the path:line of its first condition use that is not a supported
		 * comparison.
		 */
		private final Map<String, String> unsupportedUses = new HashMap<>();
		private final Map<String, String> conditionUses = new HashMap<>(); // Identifier to its first use in a condition
		private final Map<String, Set<String>> macrosUsing = new HashMap<>(); // Realtime option to the macros whose value contains it

		private DirectiveScan(Set<String> tracked) {
			this.tracked = tracked;
		}
		private void read(String path, String source) {
			List<Token> directive = null;
			// The appended newline makes the last directive end with an NL token, so it is handled
			// before EOF.
			try (var lexer = new StringLexerSource(source + "\n", true)) {
				for (var token = lexer.token(); token.getType() != Token.EOF; token = lexer.token()) {
					int type = token.getType();
					if (type == Token.NL) {
						if (directive != null) handle(path, directive);
						directive = null;
					} else if (type == Token.HASH && directive == null) {
						directive = new ArrayList<>(); // Start collecting tokens of a new directive
					} else if (directive != null && !isBlank(type)) {
						directive.add(token);
					}
				}
			} catch (IOException | LexerException e) {
				// Directives handled before the failure stay recorded; the rest of the file is not
				// checked.
				Iris.logger.warn("Could not read all of " + path + " to check the realtime options: " + e.getMessage());
			}
		}
		// Tokens that contribute nothing to a directive.
		private static boolean isBlank(int type) {
			return type == Token.CCOMMENT || type == Token.CPPCOMMENT || type == Token.WHITESPACE;
		}
		private void handle(String path, List<Token> directive) {
			if (directive.isEmpty()) return; // just a '#'
			String name = directive.getFirst().getText();
			var arguments = directive.subList(1, directive.size());
			if (name.equals("define")) {
				addMacro(arguments);
			} else if (name.equals("if") || name.equals("elif")) {
				for (int i = 0; i < arguments.size(); i++) {
					Token token = arguments.get(i);
					if (token.getType() == Token.IDENTIFIER) {
						// Every identifier is recorded, not just options, because findProblem
						// looks up macros built from options here.
						conditionUses.putIfAbsent(token.getText(), path + ":" + token.getLine());
						// tracked holds every declared key, including ones create later rejects.
						if (tracked.contains(token.getText())) addUse(path, arguments, i);
					}
				}
			}
		}
		// Records the macro's value and the realtime options it contains
		private void addMacro(List<Token> arguments) {
			// A define needs a name and a value, so "#define FLAG" alone is skipped.
			if (arguments.size() < 2 || arguments.getFirst().getType() != Token.IDENTIFIER) return;
			var value = new StringBuilder();
			for (var token : arguments.subList(1, arguments.size())) {
				value.append(token.getText());
				if (token.getType() == Token.IDENTIFIER && tracked.contains(token.getText())) {
					macrosUsing.computeIfAbsent(token.getText(), ignore -> new HashSet<>()).add(arguments.getFirst().getText());
				}
			}
			// The first definition wins, and tokens join without whitespace, e.g. "#define B KEY *
			// 2" stores "KEY*2".
			macros.putIfAbsent(arguments.getFirst().getText(), value.toString());
		}

		// Records a use of a realtime option in a condition, as a comparison where possible.
		private void addUse(String path, List<Token> arguments, int index) {
			var key = arguments.get(index);
			var comparison = comparisonAt(arguments, index);
			if (comparison != null) {
				// Equal comparisons collapse into one entry, since records compare by operator and
				// number.
				comparisons.computeIfAbsent(key.getText(), ignore -> new HashSet<>()).add(comparison);
			} else {
				unsupportedUses.putIfAbsent(key.getText(), path + ":" + key.getLine());
			}
		}
		// The comparison of the option at <index> with an optionally negative number, or null if unsupported
		@Nullable
		private static Comparison comparisonAt(List<Token> arguments, int index) {
			// E.g. for "#if KEY >= 3 && X", index 0 sees GE at 1 and a number at 2, with the
			// condition start before and && after, giving Comparison(GE, 3). "3 < KEY" or "KEY + 1
			// > 2" gives null.
			int operator = typeAt(arguments, index + 1);
			int numberIndex = index + 2;
			boolean negative = typeAt(arguments, numberIndex) == '-';
			if (negative) numberIndex++;
			int beforeOperand = typeAt(arguments, index - 1);
			int afterNumber = typeAt(arguments, numberIndex + 1);
			// The comparison must be bounded by the ends of the condition, &&, || or parentheses.
			if (!OPERATORS.contains(operator) || typeAt(arguments, numberIndex) != Token.NUMBER
				|| !SEPARATORS.contains(beforeOperand) || !SEPARATORS.contains(afterNumber)) {
				return null;
			}
			long right = ((NumericValue) arguments.get(numberIndex).getValue()).longValue();
			// The sign is applied after reading, e.g. "KEY == -2" gives number -2.
			return new Comparison(operator, negative ? -right : right);
		}
		// -1 for an index out of range
		private static int typeAt(List<Token> arguments, int index) {
			// Out-of-range positions return -1, which SEPARATORS treats as an end of the
			// condition.
			return index < 0 || index >= arguments.size() ? -1 : arguments.get(index).getType();
		}

	}
	/** A comparison with a number found in a preprocessor condition. */
	private record Comparison(int operator, long number) {
		private boolean test(long value) {
			return switch (operator) {
				case Token.EQ -> value == number;
				case Token.NE -> value != number;
				case Token.LE -> value <= number;
				case Token.GE -> value >= number;
				case '<' -> value < number;
				// Only '>' reaches the default, since comparisonAt admits just the six operators.
				default -> value > number;
			};
		}
	}

	/**
	 * An int option's comparisons and its value when loaded.
	 */
	private record Compared(Set<Comparison> comparisons, long loaded) {
		private boolean sameResults(long value) {
			// E.g. comparisons {KEY > 2, KEY != 5} with loaded 4: value 3 matches both results,
			// while value 5 changes the second.
			return comparisons.stream().allMatch(comparison -> comparison.test(value) == comparison.test(loaded));
		}
	}
}
