// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class GlTexture extends GpuTexture {
	private final GlDevice device;
	private final int glId;

	public GlTexture(GlDevice device, int glId, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		super(usage, format, width, height, depthOrLayers, mipLevels);
		this.device = device;
		this.glId = glId;
	}

	public int glId() {
		return glId;
	}

	/**
	 * Drops the cached framebuffers that use this texture before its name is freed for reuse.
	 */
	@Override
	public void close() {
		if (!isClosed()) {
			device.frameBufferCache().remove(glId);
			GlStateManager._deleteTexture(glId);
		}
		super.close();
	}
}
