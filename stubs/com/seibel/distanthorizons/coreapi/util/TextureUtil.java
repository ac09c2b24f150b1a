// Stand-in for Distant Horizons' API (a host, not part of this project): only what the mod calls.
package com.seibel.distanthorizons.coreapi.util;

public class TextureUtil {
	/**
	 * Edge length of one square block tile in the atlas.
	 */
	public static final int TEXTURE_WIDTH_AND_HEIGHT = 16;
}
