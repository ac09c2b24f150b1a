// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.textures.GpuTextureView;

/**
 * GL has no separate view objects here: a view is its texture's name with a mip range.
 */
public class GlTextureView extends GpuTextureView implements FrameBufferAttachment {
	public GlTextureView(GlTexture texture, int baseMipLevel, int mipLevels) {
		super(texture, baseMipLevel, mipLevels);
	}

	@Override
	public GlTexture texture() {
		return (GlTexture) super.texture();
	}

	@Override
	public int glId() {
		return texture().glId();
	}
}
