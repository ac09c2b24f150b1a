// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api;

public enum GpuFormat {
	R8_UNORM(ComponentType.UNORM_8, 1),
	R8_SINT(ComponentType.SINT_8, 1),
	R8_UINT(ComponentType.UINT_8, 1),
	RG8_UNORM(ComponentType.UNORM_8, 2),
	RGB8_UINT(ComponentType.UINT_8, 3),
	RGBA8_UNORM(ComponentType.UNORM_8, 4),
	RGBA8_SNORM(ComponentType.SNORM_8, 4),
	RGBA8_UINT(ComponentType.UINT_8, 4),
	RGBA8_SINT(ComponentType.SINT_8, 4),
	R16_UNORM(ComponentType.UNORM_16, 1),
	R16_FLOAT(ComponentType.FLOAT_16, 1),
	RG16_FLOAT(ComponentType.FLOAT_16, 2),
	RGBA16_UNORM(ComponentType.UNORM_16, 4),
	RGBA16_SNORM(ComponentType.SNORM_16, 4),
	RGBA16_UINT(ComponentType.UINT_16, 4),
	RGBA16_SINT(ComponentType.SINT_16, 4),
	RGBA16_FLOAT(ComponentType.FLOAT_16, 4),
	R32_UINT(ComponentType.UINT_32, 1),
	R32_SINT(ComponentType.SINT_32, 1),
	R32_FLOAT(ComponentType.FLOAT_32, 1),
	RG32_UINT(ComponentType.UINT_32, 2),
	RG32_SINT(ComponentType.SINT_32, 2),
	RG32_FLOAT(ComponentType.FLOAT_32, 2),
	RGB32_UINT(ComponentType.UINT_32, 3),
	RGB32_SINT(ComponentType.SINT_32, 3),
	RGB32_FLOAT(ComponentType.FLOAT_32, 3),
	RGBA32_UINT(ComponentType.UINT_32, 4),
	RGBA32_SINT(ComponentType.SINT_32, 4),
	RGBA32_FLOAT(ComponentType.FLOAT_32, 4),
	RGB10A2_UNORM(ComponentType.OPAQUE_32, 1),
	RGB10A2_UINT(ComponentType.OPAQUE_32, 1),
	RG11B10_FLOAT(ComponentType.OPAQUE_32, 1),
	D16_UNORM(ComponentType.DEPTH_16, 1),
	D32_FLOAT(ComponentType.DEPTH_32, 1),
	// The compile view of the game's enum holds the constants that MixinGpuFormat adds to it.
	IRIS_RGB565_UNORM(ComponentType.OPAQUE_16, 1),
	IRIS_RGB5A1_UNORM(ComponentType.OPAQUE_16, 1),
	IRIS_RGB9E5_FLOAT(ComponentType.OPAQUE_32, 1);

	private final ComponentType componentType;
	private final int componentCount;

	GpuFormat(ComponentType componentType, int componentCount) {
		this.componentType = componentType;
		this.componentCount = componentCount;
	}

	public ComponentType componentType() {
		return componentType;
	}

	public int componentCount() {
		return componentCount;
	}

	public int blockSize() {
		return componentType.byteSize() * componentCount;
	}

	public boolean hasColorAspect() {
		return !hasDepthAspect();
	}

	public boolean hasDepthAspect() {
		return componentType == ComponentType.DEPTH_16 || componentType == ComponentType.DEPTH_32;
	}

	public enum ComponentType {
		UNORM_8(1),
		SNORM_8(1),
		UINT_8(1),
		SINT_8(1),
		UNORM_16(2),
		SNORM_16(2),
		UINT_16(2),
		SINT_16(2),
		FLOAT_16(2),
		UINT_32(4),
		SINT_32(4),
		FLOAT_32(4),
		OPAQUE_16(2),
		OPAQUE_32(4),
		DEPTH_16(2),
		DEPTH_32(4);

		private final int byteSize;

		ComponentType(int byteSize) {
			this.byteSize = byteSize;
		}

		public int byteSize() {
			return byteSize;
		}
	}
}
