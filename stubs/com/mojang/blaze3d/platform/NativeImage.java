// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

/**
 * An RGBA8 image in native memory, rows top to bottom; a pixel as an int is ABGR (its bytes in
 * memory are R, G, B, A).
 */
public class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private ByteBuffer pixels;

	public NativeImage(int width, int height) {
		this.width = width;
		this.height = height;
		this.pixels = MemoryUtil.memCalloc(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setPixel(int x, int y, int abgr) {
		pixels.putInt((y * width + x) * 4, abgr);
	}

	/**
	 * The pixel bytes, for uploading.
	 */
	public ByteBuffer pixels() {
		return pixels;
	}

	public Transparency computeTransparency() {
		boolean hasTransparent = false;
		boolean hasTranslucent = false;
		for (int i = 3; i < width * height * 4; i += 4) {
			int alpha = pixels.get(i) & 0xFF;
			if (alpha == 0) {
				hasTransparent = true;
			} else if (alpha != 255) {
				hasTranslucent = true;
			}
		}
		return new Transparency(hasTransparent, hasTranslucent);
	}

	@Override
	public void close() {
		if (pixels != null) {
			MemoryUtil.memFree(pixels);
			pixels = null;
		}
	}
}
