// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public class VulkanGpuTextureView extends GpuTextureView {
	private final long vkImageView;

	public VulkanGpuTextureView(VulkanGpuTexture texture, long vkImageView, int baseMipLevel, int mipLevels) {
		super(texture, baseMipLevel, mipLevels);
		this.vkImageView = vkImageView;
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
		super.close();
	}
}
