// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public interface TextureHandle {
	GpuTextureView textureView();
}
