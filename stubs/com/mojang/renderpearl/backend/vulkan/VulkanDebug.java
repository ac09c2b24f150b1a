// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import java.util.ArrayDeque;
import java.util.Deque;

import org.lwjgl.vulkan.VkDevice;

public class VulkanDebug {
	public void setObjectName(VkDevice device, int objectType, long handle, String name) {
	}

	/**
	 * Debug output on: the labels of the debug groups that are open, innermost first.
	 */
	public static class Enabled extends VulkanDebug {
		private final Deque<String> groups = new ArrayDeque<>();

		public void beginDebugGroup(String label) {
			groups.push(label);
		}

		public void endDebugGroup() {
			groups.pop();
		}

		public Deque<String> openGroups() {
			return groups;
		}
	}
}
