// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.PolygonMode;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import org.lwjgl.vulkan.VK10;

public class VulkanConst {
	public static int toVk(GpuFormat format) {
		return switch (format) {
			case R8_UNORM -> VK10.VK_FORMAT_R8_UNORM;
			case R8_SINT -> VK10.VK_FORMAT_R8_SINT;
			case R8_UINT -> VK10.VK_FORMAT_R8_UINT;
			case RG8_UNORM -> VK10.VK_FORMAT_R8G8_UNORM;
			case RGB8_UINT -> VK10.VK_FORMAT_R8G8B8_UINT;
			case RGBA8_UNORM -> VK10.VK_FORMAT_R8G8B8A8_UNORM;
			case RGBA8_SNORM -> VK10.VK_FORMAT_R8G8B8A8_SNORM;
			case RGBA8_UINT -> VK10.VK_FORMAT_R8G8B8A8_UINT;
			case RGBA8_SINT -> VK10.VK_FORMAT_R8G8B8A8_SINT;
			case R16_UNORM -> VK10.VK_FORMAT_R16_UNORM;
			case R16_FLOAT -> VK10.VK_FORMAT_R16_SFLOAT;
			case RG16_FLOAT -> VK10.VK_FORMAT_R16G16_SFLOAT;
			case RGBA16_UNORM -> VK10.VK_FORMAT_R16G16B16A16_UNORM;
			case RGBA16_SNORM -> VK10.VK_FORMAT_R16G16B16A16_SNORM;
			case RGBA16_UINT -> VK10.VK_FORMAT_R16G16B16A16_UINT;
			case RGBA16_SINT -> VK10.VK_FORMAT_R16G16B16A16_SINT;
			case RGBA16_FLOAT -> VK10.VK_FORMAT_R16G16B16A16_SFLOAT;
			case R32_UINT -> VK10.VK_FORMAT_R32_UINT;
			case R32_SINT -> VK10.VK_FORMAT_R32_SINT;
			case R32_FLOAT -> VK10.VK_FORMAT_R32_SFLOAT;
			case RG32_UINT -> VK10.VK_FORMAT_R32G32_UINT;
			case RG32_SINT -> VK10.VK_FORMAT_R32G32_SINT;
			case RG32_FLOAT -> VK10.VK_FORMAT_R32G32_SFLOAT;
			case RGB32_UINT -> VK10.VK_FORMAT_R32G32B32_UINT;
			case RGB32_SINT -> VK10.VK_FORMAT_R32G32B32_SINT;
			case RGB32_FLOAT -> VK10.VK_FORMAT_R32G32B32_SFLOAT;
			case RGBA32_UINT -> VK10.VK_FORMAT_R32G32B32A32_UINT;
			case RGBA32_SINT -> VK10.VK_FORMAT_R32G32B32A32_SINT;
			case RGBA32_FLOAT -> VK10.VK_FORMAT_R32G32B32A32_SFLOAT;
			case RGB10A2_UNORM -> VK10.VK_FORMAT_A2B10G10R10_UNORM_PACK32;
			case RGB10A2_UINT -> VK10.VK_FORMAT_A2B10G10R10_UINT_PACK32;
			case RG11B10_FLOAT -> VK10.VK_FORMAT_B10G11R11_UFLOAT_PACK32;
			case D16_UNORM -> VK10.VK_FORMAT_D16_UNORM;
			case D32_FLOAT -> VK10.VK_FORMAT_D32_SFLOAT;
			default -> VK10.VK_FORMAT_UNDEFINED;
		};
	}

	public static int toVk(CompareOp op) {
		return switch (op) {
			case ALWAYS_PASS -> VK10.VK_COMPARE_OP_ALWAYS;
			case LESS_THAN -> VK10.VK_COMPARE_OP_LESS;
			case LESS_THAN_OR_EQUAL -> VK10.VK_COMPARE_OP_LESS_OR_EQUAL;
			case EQUAL -> VK10.VK_COMPARE_OP_EQUAL;
			case NOT_EQUAL -> VK10.VK_COMPARE_OP_NOT_EQUAL;
			case GREATER_THAN_OR_EQUAL -> VK10.VK_COMPARE_OP_GREATER_OR_EQUAL;
			case GREATER_THAN -> VK10.VK_COMPARE_OP_GREATER;
			case NEVER_PASS -> VK10.VK_COMPARE_OP_NEVER;
		};
	}

	/**
	 * Usage bits: 1 copy destination, 2 copy source, 4 sampled, 8 render attachment.
	 */
	public static int textureUsageToVk(int usage, GpuFormat format) {
		int flags = 0;
		if ((usage & 1) != 0) flags |= VK10.VK_IMAGE_USAGE_TRANSFER_DST_BIT;
		if ((usage & 2) != 0) flags |= VK10.VK_IMAGE_USAGE_TRANSFER_SRC_BIT;
		if ((usage & 4) != 0) flags |= VK10.VK_IMAGE_USAGE_SAMPLED_BIT;
		if ((usage & 8) != 0) {
			flags |= format.hasDepthAspect() ? VK10.VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT : VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT;
		}
		return flags;
	}

	public static int toVk(PolygonMode mode) {
		return mode == PolygonMode.WIREFRAME ? VK10.VK_POLYGON_MODE_LINE : VK10.VK_POLYGON_MODE_FILL;
	}

	/**
	 * Quads are drawn as indexed triangles, so both topologies are triangle lists.
	 */
	public static int toVk(PrimitiveTopology topology) {
		return VK10.VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST;
	}
}
