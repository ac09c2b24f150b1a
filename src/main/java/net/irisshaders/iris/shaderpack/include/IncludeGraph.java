package net.irisshaders.iris.shaderpack.include;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

/**
 * Every program file directly in a pack's shaders folder and every file they include, directly
 * or not, each read once.
 */
public final class IncludeGraph {
	private final Map<AbsolutePackPath, FileNode> nodes;

	private IncludeGraph(Map<AbsolutePackPath, FileNode> nodes) {
		this.nodes = Collections.unmodifiableMap(nodes);
	}

	/**
	 * Reads the program files (.vsh, .tcs, .tes, .gsh, .fsh, .csh) in name order, then the files
	 * they include. A missing or unreadable file fails the whole load.
	 */
	public static IncludeGraph load(Path shadersFolder) throws IOException {
		List<AbsolutePackPath> programs;
		try (Stream<Path> files = Files.list(shadersFolder)) {
			programs = files.filter(Files::isRegularFile)
				.map(file -> file.getFileName().toString())
				.filter(name -> Arrays.stream(PatchShaderType.values()).anyMatch(type -> name.endsWith(type.extension)))
				.sorted()
				.map(name -> AbsolutePackPath.fromAbsolutePath("/" + name))
				.toList();
		}

		Map<AbsolutePackPath, FileNode> nodes = new LinkedHashMap<>();
		Deque<AbsolutePackPath> pending = new ArrayDeque<>(programs);
		while (!pending.isEmpty()) {
			AbsolutePackPath path = pending.poll();
			if (nodes.containsKey(path)) continue;
			// Decoding replaces malformed bytes instead of throwing, since they only appear in
			// comments.
			String text = new String(Files.readAllBytes(path.onDisk(shadersFolder)), StandardCharsets.UTF_8);
			FileNode node = new FileNode(path, text);
			nodes.put(path, node);
			pending.addAll(node.getIncludedPaths());
		}
		return new IncludeGraph(nodes);
	}

	public Map<AbsolutePackPath, FileNode> getNodes() {
		return nodes;
	}

	/**
	 * The lines of a file with each #include line replaced by the included file's lines. Throws
	 * when a file includes itself, directly or not.
	 */
	public List<String> flatten(AbsolutePackPath path) {
		List<String> lines = new ArrayList<>();
		flatten(path, new HashSet<>(), lines);
		return lines;
	}

	private void flatten(AbsolutePackPath path, Set<AbsolutePackPath> open, List<String> out) {
		if (!open.add(path)) {
			throw new IllegalStateException("#include cycle through " + path);
		}
		FileNode node = nodes.get(path);
		List<String> lines = node.getLines();
		for (int i = 0; i < lines.size(); i++) {
			AbsolutePackPath included = node.getIncludes().get(i);
			if (included == null) {
				out.add(lines.get(i));
			} else {
				flatten(included, open, out);
			}
		}
		open.remove(path);
	}
}
