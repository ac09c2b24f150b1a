// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTexture;

public class RenderTarget {
	private final GpuTexture colorTexture;

	public RenderTarget(GpuTexture colorTexture) {
		this.colorTexture = colorTexture;
	}

	public GpuTexture getColorTexture() {
		return colorTexture;
	}
}
