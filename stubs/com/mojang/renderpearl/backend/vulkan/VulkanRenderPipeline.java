// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.backend.api.BackendRenderPipeline;

/**
 * A graphics pipeline of the game on Vulkan, for dynamic rendering.
 */
public record VulkanRenderPipeline(long vkPipeline, long layout) implements BackendRenderPipeline {
}
