package net.irisshaders.iris.shaderpack.properties;

import java.util.List;

/**
 * Render target names shared by a whole pack.
 */
public final class PackRenderTargetDirectives {
	/**
	 * The old names of colortex0 to colortex7, in index order.
	 */
	public static final List<String> LEGACY_RENDER_TARGETS = List.of(
		"gcolor", "gdepth", "gnormal", "composite", "gaux1", "gaux2", "gaux3", "gaux4");

	private PackRenderTargetDirectives() {
	}
}
