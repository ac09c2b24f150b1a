// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.vulkan.VK12.*;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;

public class VulkanInstance {
	private final VkInstance vkInstance;
	private final VulkanDebug debug;

	/**
	 * Creates the game's Vulkan instance on the system's Vulkan loader, for Vulkan 1.2.
	 */
	public VulkanInstance(VulkanDebug debug) {
		this.debug = debug;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkApplicationInfo application = VkApplicationInfo.calloc(stack).sType$Default()
				.pApplicationName(stack.UTF8("game")).pEngineName(stack.UTF8("renderer"));
			application.apiVersion(VK_API_VERSION_1_2);
			VkInstanceCreateInfo info = VkInstanceCreateInfo.calloc(stack).sType$Default().pApplicationInfo(application);
			PointerBuffer handle = stack.mallocPointer(1);
			int result = vkCreateInstance(info, null, handle);
			if (result != VK_SUCCESS) {
				throw new IllegalStateException("vkCreateInstance failed: " + result);
			}
			vkInstance = new VkInstance(handle.get(0), info);
		}
	}

	public VkInstance vkInstance() {
		return vkInstance;
	}

	public VulkanDebug debug() {
		return debug;
	}
}
