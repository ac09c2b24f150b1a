// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.textures.GpuSampler;

public class VulkanGpuSampler extends GpuSampler {
	private final long vkSampler;

	public VulkanGpuSampler(long vkSampler) {
		this.vkSampler = vkSampler;
	}

	public long vkSampler() {
		return vkSampler;
	}
}
