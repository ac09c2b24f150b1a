// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public class VulkanGpuTextureView extends GpuTextureView {
	private final long vkImageView;
	private final Runnable release;

	public VulkanGpuTextureView(VulkanGpuTexture texture, long vkImageView, int baseMipLevel, int mipLevels, Runnable release) {
		super(texture, baseMipLevel, mipLevels);
		this.vkImageView = vkImageView;
		this.release = release;
	}

	@Override
	public VulkanGpuTexture texture() {
		return (VulkanGpuTexture) super.texture();
	}

	public long vkImageView() {
		return vkImageView;
	}

	@Override
	public void close() {
		if (!isClosed()) {
			release.run();
		}
		super.close();
	}
}
