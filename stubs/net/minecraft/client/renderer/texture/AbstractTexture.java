// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class AbstractTexture extends TextureResources {
	public AbstractTexture(GpuTexture texture, GpuTextureView textureView, GpuSampler sampler) {
		super(texture, textureView, sampler);
	}
}
