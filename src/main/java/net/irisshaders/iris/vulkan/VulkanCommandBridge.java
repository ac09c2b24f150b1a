/*
 * Unwraps the frontend render device, command encoders and buffer slices into their Vulkan backend
 * objects so that native Vulkan work can be recorded alongside the game's own commands. Each
 * accessor throws instead of returning null when the backend is not Vulkan. The encoder and
 * command buffer accessors also refuse while a render pass is open, so callers can record native
 * commands only between passes.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;
import com.mojang.renderpearl.frontend.FrontendCommandEncoder;

import net.irisshaders.iris.mixin.FrontendDeviceAccessor;

import org.lwjgl.vulkan.VkCommandBuffer;

public class VulkanCommandBridge {
    private VulkanCommandBridge() {
    }

    /**
     * Reaches the backend through the accessor on the frontend device; any other device type means
     * Vulkan is not in use.
     */
    public static VulkanDevice getDevice() {
        GpuDevice frontend = RenderSystem.getDevice();
        if (!(frontend instanceof FrontendDeviceAccessor access) || !(access.iris$getBackend() instanceof VulkanDevice backend)) {
            throw new IllegalArgumentException("expected Minecraft's Vulkan device");
        }
        return backend;
    }

    public static VulkanCommandEncoder encoder(CommandEncoder frontend) {
        if (!(frontend instanceof FrontendCommandEncoder wrapper) || !(wrapper.backend() instanceof VulkanCommandEncoder encoder)) {
            throw new IllegalArgumentException("expected Minecraft's Vulkan encoder");
        }
        if (wrapper.isInRenderPass()) {
            throw new IllegalStateException("Iris native work must be recorded outside a Minecraft render pass");
        }
        return encoder;
    }

    public static VkCommandBuffer commandBuffer(VulkanCommandEncoder encoder) {
        // Repeats the frontend render-pass check on the backend encoder itself, for callers that
        // already hold an unwrapped encoder.
        if (encoder.currentRenderPass != null) {
            throw new IllegalStateException("Iris native work must be recorded outside a Minecraft render pass");
        }
        return encoder.commandBuffer();
    }

    /**
     * The bounds test subtracts rather than adding offset and length, so a large length cannot
     * overflow. With size 256 and length 64, offset 192 passes and offset 200 fails because 200 >
     * 192.
     */
    public static VulkanResourceSets.BufferSlice bufferSlice(GpuBufferSlice frontend) {
        // the buffer must carry at least one of the uniform/storage usage bits (0x100080)
        if (!(frontend.buffer() instanceof VulkanGpuBuffer buffer) || buffer.isClosed()
                || (buffer.usage() & 0x100080) == 0
                || frontend.offset() < 0 || frontend.length() <= 0
                || frontend.offset() > buffer.size() - frontend.length()) {
            throw new IllegalArgumentException("invalid Vulkan buffer slice");
        }
        return new VulkanResourceSets.BufferSlice(buffer.vkBuffer(), frontend.offset(), frontend.length());
    }

    /**
     * Defers the destructor through the encoder's destroy queue so the resource outlives commands
     * already recorded against it; unwrapping through encoder also makes this throw inside a
     * render pass.
     */
    public static void retire(CommandEncoder encoder, Runnable destructor) {
        encoder(encoder).queueForDestroy(destructor::run);
    }
}
