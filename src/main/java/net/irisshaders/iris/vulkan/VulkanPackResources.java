/*
 * Owns a shader pack's Vulkan sampler heap, which is built on first use, and caches heap snapshots
 * keyed by the entries in their non-draw slots. Programs that bind the same non-draw resources
 * within a frame therefore share one snapshot, and draw slots are layered on for each call. Each
 * beginFrame retires every cached snapshot through the command bridge and empties the cache. Close
 * does the same and also retires the heap, after which getSamplerHeap throws.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSampler;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTextureView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.backend.PackResources;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.samplers.PackSamplers;
import net.irisshaders.iris.samplers.SamplerHeapLayout;

public class VulkanPackResources implements PackResources {
    private final PackSamplers pack;
    /**
     * The keys are immutable maps of non-draw slots, so reuse relies on equal entries comparing
     * equal and hashing alike.
     */
    private final Map<Map<SamplerHeapLayout.Slot, VulkanSamplerHeap.Entry>, VulkanSamplerHeap.Snapshot> snapshots = new HashMap<>();
    private VulkanSamplerHeap heap;
    private boolean closed;

    public VulkanPackResources(PackSamplers pack) {
        this.pack = pack;
    }

    @Override
    public void beginFrame() {
        retireSnapshots();
    }

    private void retireSnapshots() {
        if (snapshots.isEmpty()) {
            return;
        }
        // The values are copied because the map is cleared just below, while the retire action may
        // run later.
        List<VulkanSamplerHeap.Snapshot> retired = List.copyOf(snapshots.values());
        VulkanCommandBridge.retire(RenderSystem.getDevice().createCommandEncoder(),
                () -> retired.forEach(VulkanSamplerHeap.Snapshot::close));
        snapshots.clear();
    }

    public SamplerHeapLayout getLayout() {
        return pack.getLayout();
    }

    public VulkanSamplerHeap getSamplerHeap() {
        if (closed) {
            throw new IllegalStateException("pack samplers are closed");
        }
        // The heap is built lazily from the pack layout on the first request after construction.
        if (heap == null) {
            VulkanDevice device = VulkanCommandBridge.getDevice();
            heap = new VulkanSamplerHeap(device, getLayout(), 64);
        }
        return heap;
    }

    public VulkanSamplerHeap.Snapshot createSnapshot(
            Map<PackSamplers.Reference, SamplerHolder.TextureBinding.Resolved> textures,
            Map<PackSamplers.Reference, Long> texels
    ) {
        Map<SamplerHeapLayout.Slot, VulkanSamplerHeap.Entry> samplers = resolve(textures, texels);
        LinkedHashMap<SamplerHeapLayout.Slot, VulkanSamplerHeap.Entry> draws = new LinkedHashMap<>();
        // Draw slots are moved out of the resolved map, so the cache key holds only non-draw
        // slots. For example, with slot A marked as draw and slot B not, the key is {B} and {A} is
        // applied through withDraws.
        samplers.entrySet().removeIf(entry -> {
            if (getLayout().isDraw(entry.getKey())) {
                draws.put(entry.getKey(), entry.getValue());
                return true;
            }
            return false;
        });
        VulkanSamplerHeap.Snapshot snapshot = snapshots.get(samplers);
        if (snapshot == null) {
            // The key is copied into an immutable map, so later changes to the working map cannot
            // alter a stored key's hash.
            Map<SamplerHeapLayout.Slot, VulkanSamplerHeap.Entry> immutable = Map.copyOf(samplers);
            snapshot = getSamplerHeap().snapshot(immutable);
            snapshots.put(immutable, snapshot);
        }
        return snapshot.withDraws(draws);
    }

    private Map<SamplerHeapLayout.Slot, VulkanSamplerHeap.Entry> resolve(
            Map<PackSamplers.Reference, SamplerHolder.TextureBinding.Resolved> textures,
            Map<PackSamplers.Reference, Long> texels
    ) {
        // This call does the closed check and makes sure the heap field is set, because the
        // per-binding resolve below reads the heap directly.
        getSamplerHeap();
        LinkedHashMap<SamplerHeapLayout.Slot, VulkanSamplerHeap.Entry> samplers = new LinkedHashMap<>();
        // Texel buffers are added first, then textures, so if both resolve to the same slot, the
        // texture entry replaces the texel buffer.
        texels.forEach((reference, view) -> samplers.put(pack.getSlot(reference),
                new VulkanSamplerHeap.TexelBuffer(view)));
        for (Map.Entry<PackSamplers.Reference, SamplerHolder.TextureBinding.Resolved> binding : textures.entrySet()) {
            samplers.put(pack.getSlot(binding.getKey()), resolve(binding.getValue()));
        }
        return samplers;
    }

    private VulkanSamplerHeap.ImageSampler resolve(SamplerHolder.TextureBinding.Resolved binding) {
        long view;
        // The view comes from the Iris image when there is one, or else from the wrapped texture
        // view; the sampler comes from the heap unless a native sampler is given.
        if (binding.image() == null) {
            view = ((VulkanGpuTextureView) binding.texture()).vkImageView();
        } else {
            view = binding.image().getView();
        }
        long sampler;
        if (binding.nativeSampler() == null) {
            sampler = heap.sampler(binding.sampler());
        } else {
            sampler = ((VulkanGpuSampler) binding.nativeSampler()).vkSampler();
        }
        return new VulkanSamplerHeap.ImageSampler(view, sampler, 1);
    }

    @Override
    public void close() {
        // Repeated calls do nothing; snapshots are retired before the heap so none outlives it.
        if (closed) {
            return;
        }
        retireSnapshots();
        closed = true;
        if (heap != null) {
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            VulkanCommandBridge.retire(encoder, heap::close);
        }
    }
}
