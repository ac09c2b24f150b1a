/*
 * Caches Vulkan framebuffer handles keyed by render pass, ordered attachment views and size,
 * creating each one on its first request. release drops every cached framebuffer that uses a given
 * view and queues its destruction on an encoder. close does the same for all entries. The cache is
 * a plain HashMap, so calls must not overlap.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkFramebufferCreateInfo;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK10.*;

public class VulkanFramebufferCache {
    private final VkDevice device;
    private final Map<Key, Long> framebuffers = new HashMap<>();

    public VulkanFramebufferCache(VkDevice device) {
        this.device = device;
    }

    public long get(long renderPass, long[] views, int width, int height) {
        // Rejects a zero or negative size, or any null view handle, before anything is cached.
        if (width <= 0 || height <= 0 || Arrays.stream(views).anyMatch(view -> view == 0)) {
            throw new IllegalArgumentException("invalid framebuffer attachments");
        }
        // Views are boxed into a List so the record key compares attachment contents; a raw long[]
        // field would compare by array identity and never hit the cache.
        Key key = new Key(renderPass, Arrays.stream(views).boxed().toList(), width, height);
        // If framebuffer creation throws, computeIfAbsent records nothing, so the next request
        // retries creation.
        return framebuffers.computeIfAbsent(key, e -> {
            try (var stack = stackPush()) {
                var buffer = stack.mallocLong(1);
                int result = vkCreateFramebuffer(device, VkFramebufferCreateInfo.calloc(stack)
                        .sType$Default()
                        .renderPass(renderPass)
                        .pAttachments(stack.longs(views))
                        .width(width)
                        .height(height)
                        .layers(1), null, buffer);
                if (result != VK_SUCCESS) {
                    throw new IllegalStateException("cannot create framebuffer: " + result);
                }
                return buffer.get(0);
            }
        });
    }

    /**
     * Scans every entry because one view can appear in several framebuffers; removing through the
     * iterator avoids a concurrent-modification failure.
     */
    public void release(long view, VulkanCommandEncoder encoder) {
        for (var iterator = framebuffers.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            if (entry.getKey().views().contains(view)) {
                long framebuffer = entry.getValue();
                iterator.remove();
                // The handle is copied into a local first, so the queued lambda no longer depends
                // on the removed map entry.
                encoder.queueForDestroy(() -> vkDestroyFramebuffer(device, framebuffer, null));
            }
        }
    }

    public void close(VulkanCommandEncoder encoder) {
        for (var framebuffer : framebuffers.values()) {
            encoder.queueForDestroy(() -> vkDestroyFramebuffer(device, framebuffer, null));
        }
        // Clearing the map means a later get creates fresh framebuffers instead of returning
        // handles already queued for destruction.
        framebuffers.clear();
    }

    public record Key(long renderPass, List<Long> views, int width, int height) {
    }
}
