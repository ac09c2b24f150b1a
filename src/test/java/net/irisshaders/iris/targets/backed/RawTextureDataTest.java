/*
 * Checks RawTextureData.convert on a single pixel: reordering BGR bytes into RGBA with an added
 * alpha, and rejecting bad input with IllegalArgumentException.
 */
package net.irisshaders.iris.targets.backed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;

import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.gl.texture.PixelFormat;
import net.irisshaders.iris.gl.texture.PixelType;
import org.junit.jupiter.api.Test;

class RawTextureDataTest {
	@Test
	void bgrBytesBecomeRgbaWithOpaqueAlpha() {
		ByteBuffer out = RawTextureData.convert(new byte[] { 1, 2, 3 }, 1, InternalTextureFormat.RGB, PixelFormat.BGR, PixelType.UNSIGNED_BYTE);
		// remaining() counts from the buffer's position to its limit, which is 4 bytes for one
		// RGBA pixel.
		byte[] bytes = new byte[out.remaining()];
		out.get(bytes);
		// The input reads B=1, G=2, R=3, so RGBA order gives 3, 2, 1, followed by alpha 255 for
		// the missing channel.
		assertArrayEquals(new byte[] { 3, 2, 1, (byte) 255 }, bytes);
	}

	@Test
	void rejectsIntegerSourceForNormalizedFormatAndShortData() {
		assertThrows(IllegalArgumentException.class, () -> RawTextureData.convert(new byte[4], 1, InternalTextureFormat.RGBA8, PixelFormat.RGBA_INTEGER, PixelType.UNSIGNED_BYTE));
		// RGBA unsigned bytes need 4 bytes per pixel, so 3 bytes for 1 pixel is too short.
		assertThrows(IllegalArgumentException.class, () -> RawTextureData.convert(new byte[3], 1, InternalTextureFormat.RGBA8, PixelFormat.RGBA, PixelType.UNSIGNED_BYTE));
	}
}
