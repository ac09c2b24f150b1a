// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VkInstance;

public class VulkanInstance {
	private final VkInstance vkInstance;
	private final VulkanDebug debug;

	public VulkanInstance(VkInstance vkInstance, VulkanDebug debug) {
		this.vkInstance = vkInstance;
		this.debug = debug;
	}

	public VkInstance vkInstance() {
		return vkInstance;
	}

	public VulkanDebug debug() {
		return debug;
	}
}
