/*
 * Keeps one set of frame-uniform descriptor resources per FrameUniforms object, keyed by identity
 * in a static map. getOrCreate builds the entry on first use and registers a close callback on the
 * uniforms that removes the entry and closes it. Each entry owns a VulkanResourceSets for
 * descriptor set 2 and caches one descriptor snapshot per backing GpuBuffer.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.uniforms.buffer.FrameUniforms;
import net.irisshaders.iris.vulkan.VulkanResourceSets.Snapshot;

import org.lwjgl.vulkan.VkDevice;

public class VulkanFrameResources implements AutoCloseable {
    /**
     * Keyed by object identity, not equals, and shared across all callers without synchronization.
     */
    private static final Map<FrameUniforms, VulkanFrameResources> FRAMES = new IdentityHashMap<>();
    public final VulkanResourceSets sets;
    private final FrameUniforms uniforms;
    // one snapshot per backing uniform buffer
    private final Map<GpuBuffer, Snapshot> snapshots = new IdentityHashMap<>();

    private VulkanFrameResources(FrameUniforms uniforms, VkDevice device) {
        this.uniforms = uniforms;
        // Sized for 64 descriptor sets of the frame uniforms, which are descriptor set 2.
        this.sets = new VulkanResourceSets(device, uniforms.getLayout(), 64, 2);
    }

    public static VulkanFrameResources getOrCreate(FrameUniforms uniforms, VkDevice device) {
        // A null FrameUniforms yields null, and callers must then skip frame binding.
        if (uniforms == null) {
            return null;
        }
        return FRAMES.computeIfAbsent(uniforms, frame -> {
            var result = new VulkanFrameResources(frame, device);
            frame.addCloseCallback(() -> {
                FRAMES.remove(frame);
                result.close();
            });
            return result;
        });
    }

    public Snapshot getSnapshot() {
        // The slice returned here decides which cached snapshot is used. A snapshot is built only
        // the first time its buffer is seen, from the slice taken at that moment.
        var slice = uniforms.snapshot();
        return snapshots.computeIfAbsent(slice.buffer(),
                buffer -> sets.snapshot(Map.of("iris_FrameUniforms", List.of(VulkanCommandBridge.bufferSlice(slice))))
        );
    }

    @Override
    public void close() {
        // Snapshots are closed before the sets they were taken from.
        snapshots.values().forEach(Snapshot::close);
        snapshots.clear();
        sets.close();
    }
}
