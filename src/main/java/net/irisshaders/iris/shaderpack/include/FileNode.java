package net.irisshaders.iris.shaderpack.include;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One file of a pack, as lines, with the files its #include lines name.
 */
public final class FileNode {
	/**
	 * Group 1 is the included path, e.g. "/lib/sky.glsl" in #include "/lib/sky.glsl".
	 */
	private static final Pattern INCLUDE = Pattern.compile("^\\s*#\\s*include\\s+\"([^\"]+)\"");

	private final List<String> lines;
	/**
	 * Line index to the file that line includes.
	 */
	private final Map<Integer, AbsolutePackPath> includes = new LinkedHashMap<>();

	FileNode(AbsolutePackPath path, String text) {
		this.lines = List.copyOf(text.lines().toList());
		for (int i = 0; i < lines.size(); i++) {
			Matcher matcher = INCLUDE.matcher(lines.get(i));
			if (matcher.find()) {
				includes.put(i, path.resolve(matcher.group(1)));
			}
		}
	}

	public List<String> getLines() {
		return lines;
	}

	Map<Integer, AbsolutePackPath> getIncludes() {
		return includes;
	}

	List<AbsolutePackPath> getIncludedPaths() {
		return new ArrayList<>(includes.values());
	}
}
