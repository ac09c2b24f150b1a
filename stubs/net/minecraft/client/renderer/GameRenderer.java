// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class GameRenderer {
	private final RenderTarget mainRenderTarget;
	private final GpuTextureView levelLightmap;

	public GameRenderer(RenderTarget mainRenderTarget, GpuTextureView levelLightmap) {
		this.mainRenderTarget = mainRenderTarget;
		this.levelLightmap = levelLightmap;
	}

	public RenderTarget mainRenderTarget() {
		return mainRenderTarget;
	}

	public GpuTextureView levelLightmap() {
		return levelLightmap;
	}
}
