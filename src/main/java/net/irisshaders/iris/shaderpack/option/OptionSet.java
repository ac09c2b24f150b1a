package net.irisshaders.iris.shaderpack.option;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.shaderpack.include.IncludeGraph;

/**
 * The options a pack's files declare with a list of allowed values in a trailing comment.
 */
public final class OptionSet {
	/**
	 * E.g. "#define SHADOW_QUALITY 2 // [1 2 4]": group 1 is the name, 2 the value, 3 the
	 * allowed values.
	 */
	private static final Pattern DEFINE = Pattern.compile("^\\s*#\\s*define\\s+(\\w+)\\s+(\\S+)\\s*//[^\\[]*\\[([^\\]]*)\\]");
	/**
	 * E.g. "const float sunPathRotation = 0.0; // [0.0 10.0]", with the same groups.
	 */
	private static final Pattern CONST = Pattern.compile("^\\s*const\\s+(?:int|float|bool)\\s+(\\w+)\\s*=\\s*([^;\\s]+)\\s*;\\s*//[^\\[]*\\[([^\\]]*)\\]");

	private final Map<String, MergedStringOption> stringOptions;

	private OptionSet(Map<String, MergedStringOption> stringOptions) {
		this.stringOptions = Collections.unmodifiableMap(stringOptions);
	}

	/**
	 * Scans every file of the graph in its order; the first declaration of a name wins.
	 */
	public static OptionSet read(IncludeGraph graph) {
		Map<String, MergedStringOption> options = new LinkedHashMap<>();
		graph.getNodes().values().forEach(node -> node.getLines().forEach(line -> {
			Matcher matcher = match(line);
			if (matcher != null) {
				OptionType type = matcher.pattern() == DEFINE ? OptionType.DEFINE : OptionType.CONST;
				var allowed = Arrays.stream(matcher.group(3).trim().split("\\s+")).filter(value -> !value.isEmpty()).toList();
				options.putIfAbsent(matcher.group(1), new MergedStringOption(new StringOption(type, matcher.group(1), matcher.group(2), allowed)));
			}
		}));
		return new OptionSet(options);
	}

	private static Matcher match(String line) {
		Matcher define = DEFINE.matcher(line);
		if (define.find()) return define;
		Matcher constant = CONST.matcher(line);
		return constant.find() ? constant : null;
	}

	public Map<String, MergedStringOption> getStringOptions() {
		return stringOptions;
	}

	/**
	 * The line with the value of the option it declares replaced by <code>value</code>'s answer
	 * for that option; lines declaring no option of this set, or given null, stay as they are.
	 */
	public String apply(String line, Function<String, String> value) {
		Matcher matcher = match(line);
		if (matcher == null || !stringOptions.containsKey(matcher.group(1))) return line;
		String replacement = value.apply(matcher.group(1));
		if (replacement == null) return line;
		return line.substring(0, matcher.start(2)) + replacement + line.substring(matcher.end(2));
	}
}
