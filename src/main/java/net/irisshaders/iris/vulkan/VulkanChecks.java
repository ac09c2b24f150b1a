/*
 * Turns a nonzero Vulkan result code into an IllegalStateException naming the operation and code.
 */
package net.irisshaders.iris.vulkan;

import static org.lwjgl.vulkan.VK10.VK_SUCCESS;

/// Converts native Vulkan return codes into exceptions that identify the failed operation.
public class VulkanChecks {
	public static void check(int result, String operation) {
		if (result != VK_SUCCESS) throw new IllegalStateException("failed to " + operation + ": " + result);
	}
}
