// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.textures.GpuTexture;

/**
 * A GL texture view that can be attached to a framebuffer: its texture name and mip level.
 */
public interface FrameBufferAttachment {
	int glId();

	int baseMipLevel();

	GpuTexture texture();
}
