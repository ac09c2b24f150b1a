// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.device.BackendCreationException;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkExtensionProperties;
import org.lwjgl.vulkan.VkPhysicalDevice;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class VulkanUtils {
	/**
	 * The names of the extensions the device offers.
	 */
	public static List<String> enumerateExtensions(VkPhysicalDevice device) throws BackendCreationException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer count = stack.mallocInt(1);
			int result = VK10.vkEnumerateDeviceExtensionProperties(device, (String) null, count, null);
			if (result != VK10.VK_SUCCESS) {
				throw new BackendCreationException("vkEnumerateDeviceExtensionProperties failed: " + result);
			}
			VkExtensionProperties.Buffer properties = VkExtensionProperties.malloc(count.get(0), stack);
			result = VK10.vkEnumerateDeviceExtensionProperties(device, (String) null, count, properties);
			if (result != VK10.VK_SUCCESS) {
				throw new BackendCreationException("vkEnumerateDeviceExtensionProperties failed: " + result);
			}
			List<String> names = new ArrayList<>();
			for (int i = 0; i < count.get(0); i++) {
				names.add(properties.get(i).extensionNameString());
			}
			return names;
		}
	}

	/**
	 * Error codes (negative results) end the game; success and status codes pass.
	 */
	public static void crashIfFailure(VulkanDevice device, int code, String message) {
		if (code < 0) {
			throw new IllegalStateException(message + " (Vulkan error " + code + ")");
		}
	}
}
