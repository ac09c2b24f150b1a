package net.irisshaders.iris.shaderpack.properties;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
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

	private PackRenderTargetDirectives() {
	}

	/**
	 * The formats that the sources declare for the color targets, by index; the first
	 * declaration of an index wins.
	 */
	public static Map<Integer, InternalTextureFormat> readFormats(Collection<String> sources) {
		Map<Integer, InternalTextureFormat> formats = new HashMap<>();
		for (String source : sources) {
			Matcher matcher = FORMAT.matcher(source);
			while (matcher.find()) {
				formats.putIfAbsent(Integer.parseInt(matcher.group(1)), InternalTextureFormat.valueOf(matcher.group(2)));
			}
		}
		return formats;
	}
}
