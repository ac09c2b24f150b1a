package net.irisshaders.iris.shaderpack.include;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A normalized path inside a pack's shaders folder, always starting with '/', e.g. "/lib/sky.glsl".
 */
public final class AbsolutePackPath {
	private final String path;

	private AbsolutePackPath(String path) {
		this.path = path;
	}

	/**
	 * Normalizes "." and ".." segments; ".." above the root stays at the root.
	 */
	public static AbsolutePackPath fromAbsolutePath(String path) {
		Deque<String> segments = new ArrayDeque<>();
		for (String segment : path.split("/")) {
			if (segment.isEmpty() || segment.equals(".")) continue;
			if (segment.equals("..")) {
				segments.pollLast();
			} else {
				segments.addLast(segment);
			}
		}
		return new AbsolutePackPath("/" + String.join("/", segments));
	}

	/**
	 * An include path: one starting with '/' is taken from the shaders folder, any other from
	 * this file's folder.
	 */
	public AbsolutePackPath resolve(String include) {
		if (include.startsWith("/")) return fromAbsolutePath(include);
		return fromAbsolutePath(path.substring(0, path.lastIndexOf('/') + 1) + include);
	}

	public String getPathString() {
		return path;
	}

	public Path onDisk(Path shadersFolder) {
		return shadersFolder.resolve(path.substring(1));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AbsolutePackPath that && path.equals(that.path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
