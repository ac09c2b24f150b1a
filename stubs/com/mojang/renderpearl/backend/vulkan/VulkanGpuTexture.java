// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class VulkanGpuTexture extends GpuTexture {
	private final long vkImage;
	private final Runnable release;

	public VulkanGpuTexture(long vkImage, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels, Runnable release) {
		super(usage, format, width, height, depthOrLayers, mipLevels);
		this.vkImage = vkImage;
		this.release = release;
	}

	public long vkImage() {
		return vkImage;
	}

	@Override
	public void close() {
		if (!isClosed()) {
			release.run();
		}
		super.close();
	}
}
