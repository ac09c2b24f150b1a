// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class VulkanGpuTexture extends GpuTexture {
	private final long vkImage;

	public VulkanGpuTexture(long vkImage, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		super(usage, format, width, height, depthOrLayers, mipLevels);
		this.vkImage = vkImage;
	}

	public long vkImage() {
		return vkImage;
	}

	@Override
	public void close() {
		super.close();
	}
}
