// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.PolygonMode;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;

public class GlConst {
	public static int toGlInternalId(GpuFormat format) {
		return switch (format) {
			case R8_UNORM -> GL30C.GL_R8;
			case R8_SINT -> GL30C.GL_R8I;
			case R8_UINT -> GL30C.GL_R8UI;
			case RG8_UNORM -> GL30C.GL_RG8;
			case RGB8_UINT -> GL30C.GL_RGB8UI;
			case RGBA8_UNORM -> GL11C.GL_RGBA8;
			case RGBA8_SNORM -> GL31C.GL_RGBA8_SNORM;
			case RGBA8_UINT -> GL30C.GL_RGBA8UI;
			case RGBA8_SINT -> GL30C.GL_RGBA8I;
			case R16_UNORM -> GL30C.GL_R16;
			case R16_FLOAT -> GL30C.GL_R16F;
			case RG16_FLOAT -> GL30C.GL_RG16F;
			case RGBA16_UNORM -> GL11C.GL_RGBA16;
			case RGBA16_SNORM -> GL31C.GL_RGBA16_SNORM;
			case RGBA16_UINT -> GL30C.GL_RGBA16UI;
			case RGBA16_SINT -> GL30C.GL_RGBA16I;
			case RGBA16_FLOAT -> GL30C.GL_RGBA16F;
			case R32_UINT -> GL30C.GL_R32UI;
			case R32_SINT -> GL30C.GL_R32I;
			case R32_FLOAT -> GL30C.GL_R32F;
			case RG32_UINT -> GL30C.GL_RG32UI;
			case RG32_SINT -> GL30C.GL_RG32I;
			case RG32_FLOAT -> GL30C.GL_RG32F;
			case RGB32_UINT -> GL30C.GL_RGB32UI;
			case RGB32_SINT -> GL30C.GL_RGB32I;
			case RGB32_FLOAT -> GL30C.GL_RGB32F;
			case RGBA32_UINT -> GL30C.GL_RGBA32UI;
			case RGBA32_SINT -> GL30C.GL_RGBA32I;
			case RGBA32_FLOAT -> GL30C.GL_RGBA32F;
			case RGB10A2_UNORM -> GL11C.GL_RGB10_A2;
			case RGB10A2_UINT -> GL33C.GL_RGB10_A2UI;
			case RG11B10_FLOAT -> GL30C.GL_R11F_G11F_B10F;
			case D16_UNORM -> GL30C.GL_DEPTH_COMPONENT16;
			case D32_FLOAT -> GL30C.GL_DEPTH_COMPONENT32F;
			default -> throw new IllegalArgumentException("no GL format for " + format);
		};
	}

	public static int toGlExternalId(GpuFormat format) {
		if (format.hasDepthAspect()) {
			return GL11C.GL_DEPTH_COMPONENT;
		}
		boolean integer = format.componentType().name().startsWith("UINT") || format.componentType().name().startsWith("SINT")
			|| format == GpuFormat.RGB10A2_UINT;
		int count = format.componentType().name().startsWith("OPAQUE") ? (format == GpuFormat.RG11B10_FLOAT ? 3 : 4) : format.componentCount();
		return switch (count) {
			case 1 -> integer ? GL30C.GL_RED_INTEGER : GL11C.GL_RED;
			case 2 -> integer ? GL30C.GL_RG_INTEGER : GL30C.GL_RG;
			case 3 -> integer ? GL30C.GL_RGB_INTEGER : GL11C.GL_RGB;
			default -> integer ? GL30C.GL_RGBA_INTEGER : GL11C.GL_RGBA;
		};
	}

	public static int toGlType(GpuFormat format) {
		if (format == GpuFormat.RGB10A2_UNORM || format == GpuFormat.RGB10A2_UINT) {
			return GL12C.GL_UNSIGNED_INT_2_10_10_10_REV;
		}
		if (format == GpuFormat.RG11B10_FLOAT) {
			return GL30C.GL_UNSIGNED_INT_10F_11F_11F_REV;
		}
		return switch (format.componentType().name()) {
			case "UNORM_8", "UINT_8" -> GL11C.GL_UNSIGNED_BYTE;
			case "SNORM_8", "SINT_8" -> GL11C.GL_BYTE;
			case "UNORM_16", "UINT_16", "DEPTH_16" -> GL11C.GL_UNSIGNED_SHORT;
			case "SNORM_16", "SINT_16" -> GL11C.GL_SHORT;
			case "FLOAT_16" -> GL30C.GL_HALF_FLOAT;
			case "UINT_32" -> GL11C.GL_UNSIGNED_INT;
			case "SINT_32" -> GL11C.GL_INT;
			default -> GL11C.GL_FLOAT;
		};
	}

	public static boolean isGlFormatInteger(int glFormat) {
		return switch (glFormat) {
			case GL30C.GL_RED_INTEGER, GL30C.GL_GREEN_INTEGER, GL30C.GL_BLUE_INTEGER, GL30C.GL_RG_INTEGER,
				GL30C.GL_RGB_INTEGER, GL30C.GL_RGBA_INTEGER, GL30C.GL_BGR_INTEGER, GL30C.GL_BGRA_INTEGER -> true;
			default -> false;
		};
	}

	public static boolean isFormatNormalized(GpuFormat format) {
		String type = format.componentType().name();
		return type.startsWith("UNORM") || type.startsWith("SNORM") || format == GpuFormat.RGB10A2_UNORM;
	}

	public static int toGl(CompareOp op) {
		return switch (op) {
			case ALWAYS_PASS -> GL11C.GL_ALWAYS;
			case LESS_THAN -> GL11C.GL_LESS;
			case LESS_THAN_OR_EQUAL -> GL11C.GL_LEQUAL;
			case EQUAL -> GL11C.GL_EQUAL;
			case NOT_EQUAL -> GL11C.GL_NOTEQUAL;
			case GREATER_THAN_OR_EQUAL -> GL11C.GL_GEQUAL;
			case GREATER_THAN -> GL11C.GL_GREATER;
			case NEVER_PASS -> GL11C.GL_NEVER;
		};
	}

	public static int toGl(PolygonMode mode) {
		return mode == PolygonMode.WIREFRAME ? GL11C.GL_LINE : GL11C.GL_FILL;
	}

	/**
	 * Quads are drawn as indexed triangles, so both topologies are triangles to GL.
	 */
	public static int toGl(PrimitiveTopology topology) {
		return GL11C.GL_TRIANGLES;
	}
}
