// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.blaze3d.platform;

/**
 * Whether an image has fully transparent pixels (alpha 0) and translucent ones (alpha between 0
 * and 255).
 */
public class Transparency {
	private final boolean hasTransparent;
	private final boolean hasTranslucent;

	public Transparency(boolean hasTransparent, boolean hasTranslucent) {
		this.hasTransparent = hasTransparent;
		this.hasTranslucent = hasTranslucent;
	}

	public boolean hasTransparent() {
		return hasTransparent;
	}

	public boolean hasTranslucent() {
		return hasTranslucent;
	}
}
