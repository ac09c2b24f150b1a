package net.irisshaders.iris.shaderpack.properties;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import net.irisshaders.iris.gl.texture.InternalTextureFormat;

/**
 * Render target names shared by a whole pack.
 */
public final class PackRenderTargetDirectives {
	/**
	 * The old names of colortex0 to colortex7, in index order.
	 */
	public static final List<String> LEGACY_RENDER_TARGETS = List.of(
		"gcolor", "gdepth", "gnormal", "composite", "gaux1", "gaux2", "gaux3", "gaux4");

	/**
	 * E.g. "const int colortex1Format = RGBA16F;": group 1 is the index, 2 the format.
	 */
	private static final Pattern FORMAT = Pattern.compile("const\\s+int\\s+colortex(\\d+)Format\\s*=\\s*(\\w+)\\s*;");

	/**
	 * E.g. "const bool colortex0MipmapEnabled = true;": group 1 is the index.
	 */
	private static final Pattern MIPMAP = Pattern.compile("const\\s+bool\\s+colortex(\\d+)MipmapEnabled\\s*=\\s*true\\s*;");

	private PackRenderTargetDirectives() {
	}

	/**
	 * The formats that the sources declare for the color targets, by index; the first
	 * declaration of an index wins.
	 */
	public static Map<Integer, InternalTextureFormat> readFormats(Collection<String> sources) {
		Map<Integer, InternalTextureFormat> formats = new HashMap<>();
		forEachMatch(sources, FORMAT, match -> formats.putIfAbsent(Integer.parseInt(match.group(1)), InternalTextureFormat.valueOf(match.group(2))));
		return formats;
	}

	/**
	 * The color targets whose mipmaps the sources ask for, rebuilt after each pass that writes them.
	 */
	public static Set<Integer> readMipmapped(Collection<String> sources) {
		Set<Integer> mipmapped = new HashSet<>();
		forEachMatch(sources, MIPMAP, match -> mipmapped.add(Integer.parseInt(match.group(1))));
		return mipmapped;
	}

	private static void forEachMatch(Collection<String> sources, Pattern pattern, Consumer<MatchResult> action) {
		for (String source : sources) {
			pattern.matcher(source).results().forEach(action);
		}
	}
}
