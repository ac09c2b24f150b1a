/*
 * Lists the texture formats a pack can name, each tied to three things: the GL internal format,
 * the PixelFormat that says how many channels upload data has and whether they are integers, and
 * the name of the renderer's GpuFormat. The renderer format is looked up by name only when
 * toGpuFormat is called, so a name that does not resolve fails at that point rather than at class
 * load.
 */
package net.irisshaders.iris.gl.texture;

import com.mojang.renderpearl.api.GpuFormat;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL41C;

/**
 * The texture formats that a pack can name for its render targets, images and raw textures, with
 * the GL format, the channels and the renderer format that each is created with.
 */
public enum InternalTextureFormat {
	/**
	 * RGBA and RGBA8 carry identical values, so either name gives the same texture.
	 */
	RGBA(GL11C.GL_RGBA8, PixelFormat.RGBA, "RGBA8_UNORM"),
	/**
	 * The GL format has three channels but the renderer format has four, so a texture created
	 * through the renderer has an alpha channel that the pack did not ask for.
	 */
	RGB(GL11C.GL_RGB8, PixelFormat.RGB, "RGBA8_UNORM"),
	R8(GL30C.GL_R8, PixelFormat.RED, "R8_UNORM"),
	RG8(GL30C.GL_RG8, PixelFormat.RG, "RG8_UNORM"),
	RGB8(GL11C.GL_RGB8, PixelFormat.RGB, "RGBA8_UNORM"),
	RGBA8(GL11C.GL_RGBA8, PixelFormat.RGBA, "RGBA8_UNORM"),
	RGBA8_SNORM(GL31C.GL_RGBA8_SNORM, PixelFormat.RGBA, "RGBA8_SNORM"),
	R16(GL30C.GL_R16, PixelFormat.RED, "R16_UNORM"),
	RGBA16(GL11C.GL_RGBA16, PixelFormat.RGBA, "RGBA16_UNORM"),
	RGBA16_SNORM(GL31C.GL_RGBA16_SNORM, PixelFormat.RGBA, "RGBA16_SNORM"),
	R16F(GL30C.GL_R16F, PixelFormat.RED, "R16_FLOAT"),
	RG16F(GL30C.GL_RG16F, PixelFormat.RG, "RG16_FLOAT"),
	RGBA16F(GL30C.GL_RGBA16F, PixelFormat.RGBA, "RGBA16_FLOAT"),
	R32F(GL30C.GL_R32F, PixelFormat.RED, "R32_FLOAT"),
	RG32F(GL30C.GL_RG32F, PixelFormat.RG, "RG32_FLOAT"),
	/**
	 * Kept as a three-channel float format in the renderer too, unlike the 8-bit RGB entries.
	 */
	RGB32F(GL30C.GL_RGB32F, PixelFormat.RGB, "RGB32_FLOAT"),
	RGBA32F(GL30C.GL_RGBA32F, PixelFormat.RGBA, "RGBA32_FLOAT"),
	R8I(GL30C.GL_R8I, PixelFormat.RED_INTEGER, "R8_SINT"),
	R8UI(GL30C.GL_R8UI, PixelFormat.RED_INTEGER, "R8_UINT"),
	RGBA8I(GL30C.GL_RGBA8I, PixelFormat.RGBA_INTEGER, "RGBA8_SINT"),
	RGBA8UI(GL30C.GL_RGBA8UI, PixelFormat.RGBA_INTEGER, "RGBA8_UINT"),
	RGBA16I(GL30C.GL_RGBA16I, PixelFormat.RGBA_INTEGER, "RGBA16_SINT"),
	RGBA16UI(GL30C.GL_RGBA16UI, PixelFormat.RGBA_INTEGER, "RGBA16_UINT"),
	R32I(GL30C.GL_R32I, PixelFormat.RED_INTEGER, "R32_SINT"),
	R32UI(GL30C.GL_R32UI, PixelFormat.RED_INTEGER, "R32_UINT"),
	RG32UI(GL30C.GL_RG32UI, PixelFormat.RG_INTEGER, "RG32_UINT"),
	RGBA32I(GL30C.GL_RGBA32I, PixelFormat.RGBA_INTEGER, "RGBA32_SINT"),
	RGBA32UI(GL30C.GL_RGBA32UI, PixelFormat.RGBA_INTEGER, "RGBA32_UINT"),
	RGB10_A2(GL11C.GL_RGB10_A2, PixelFormat.RGBA, "RGB10A2_UNORM"),
	RGB10_A2UI(GL33C.GL_RGB10_A2UI, PixelFormat.RGBA_INTEGER, "RGB10A2_UINT"),
	R11F_G11F_B10F(GL30C.GL_R11F_G11F_B10F, PixelFormat.RGB, "RG11B10_FLOAT"),
	/**
	 * The IRIS_ names are not among the renderer's own formats; toGpuFormat finds them only once
	 * they have been added at load time.
	 */
	RGB565(GL41C.GL_RGB565, PixelFormat.RGB, "IRIS_RGB565_UNORM"),
	RGB5_A1(GL11C.GL_RGB5_A1, PixelFormat.RGBA, "IRIS_RGB5A1_UNORM"),
	RGB9_E5(GL30C.GL_RGB9_E5, PixelFormat.RGB, "IRIS_RGB9E5_FLOAT");

	private final int glFormat;
	private final PixelFormat pixelFormat;
	private final String gpuFormat;

	InternalTextureFormat(int glFormat, PixelFormat pixelFormat, String gpuFormat) {
		this.glFormat = glFormat;
		this.pixelFormat = pixelFormat;
		this.gpuFormat = gpuFormat;
	}

	public int getGlFormat() {
		return glFormat;
	}

	public PixelFormat getPixelFormat() {
		return pixelFormat;
	}

	/**
	 * By name, because the packed formats are added to the renderer's formats at load time.
	 */
	public GpuFormat toGpuFormat() {
		// GpuFormat.valueOf throws IllegalArgumentException when no constant has this name.
		return GpuFormat.valueOf(gpuFormat);
	}
}
