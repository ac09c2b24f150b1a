/*
 * Two hooks: one builds a RenderPassBackend from a descriptor, the other attaches
 * VulkanWorldCommands as the current world pass.
 */
package net.irisshaders.iris.mixinterface;

import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.backend.api.RenderPassBackend;

import net.irisshaders.iris.vulkan.VulkanWorldCommands;

public interface VulkanWorldPassAccess {
	RenderPassBackend iris$createRenderPass(RenderPassDescriptor descriptor);

	void iris$setWorldPass(VulkanWorldCommands commands);
}
