// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VkPhysicalDeviceProperties;

public class VulkanPhysicalDevice {
	private final VkPhysicalDeviceProperties properties;

	public VulkanPhysicalDevice(VkPhysicalDeviceProperties properties) {
		this.properties = properties;
	}

	public VkPhysicalDeviceProperties vkPhysicalDeviceProperties() {
		return properties;
	}
}
