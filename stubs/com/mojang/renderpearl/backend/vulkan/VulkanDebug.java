// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VkDevice;

public class VulkanDebug {
	public void setObjectName(VkDevice device, int objectType, long handle, String name) {
	}

	public static class Enabled extends VulkanDebug {
		public void beginDebugGroup(String label) {
		}

		public void endDebugGroup() {
		}
	}
}
