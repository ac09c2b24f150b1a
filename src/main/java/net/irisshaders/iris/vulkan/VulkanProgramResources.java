/*
 * Turns a program's resolved bindings into Vulkan-level data: a sampler heap snapshot made through
 * the pack's resources, buffer slices and image views grouped by binding name, and a list of
 * synchronization accesses. That list covers sampled images, storage images and storage buffers,
 * each tagged with pipeline stages taken from the shader stages that declare it. The pack's
 * resources are cast to the Vulkan type, so construction fails with a ClassCastException for any
 * other backend.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTextureView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.samplers.ProgramResources;

import static org.lwjgl.vulkan.VK10.*;
import static org.lwjgl.vulkan.VK13.VK_ACCESS_2_SHADER_READ_BIT;
import static org.lwjgl.vulkan.VK13.VK_ACCESS_2_SHADER_WRITE_BIT;

public class VulkanProgramResources {
    private final ProgramResources resources;
    private final VulkanPackResources pack;

    public VulkanProgramResources(ProgramResources resources) {
        this.resources = resources;
        this.pack = (VulkanPackResources) resources.getPackSamplers().getResources();
    }

    /**
     * ORs one pipeline stage bit for each declared shader stage. For example, VERTEX and FRAGMENT
     * give the vertex-shader bit plus the fragment-shader bit, and an empty set gives 0.
     */
    private static long stages(Set<PatchShaderType> declared) {
        long stages = 0L;
        for (PatchShaderType stage : declared) {
            stages |= switch (stage) {
                case VERTEX -> VK_PIPELINE_STAGE_VERTEX_SHADER_BIT;
                case TESS_CONTROL -> VK_PIPELINE_STAGE_TESSELLATION_CONTROL_SHADER_BIT;
                case TESS_EVAL -> VK_PIPELINE_STAGE_TESSELLATION_EVALUATION_SHADER_BIT;
                case GEOMETRY -> VK_PIPELINE_STAGE_GEOMETRY_SHADER_BIT;
                case FRAGMENT -> VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT;
                case COMPUTE -> VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT;
            };
        }
        return stages;
    }

    public VulkanSamplerHeap.Snapshot createSnapshot(ProgramResources.Bindings bindings) {
        return pack.createSnapshot(bindings.textures(), bindings.texels());
    }

    public Map<String, List<VulkanResourceSets.BufferSlice>> getBufferSlices(ProgramResources.Bindings bindings) {
        LinkedHashMap<String, List<VulkanResourceSets.BufferSlice>> buffers = new LinkedHashMap<>();
        // LinkedHashMap keeps the names in the order the bindings map iterates them, with slices
        // kept in list order.
        bindings.buffers().forEach((name, slices) -> buffers.put(name,
                slices.stream().map(VulkanCommandBridge::bufferSlice).toList()));
        return buffers;
    }

    public Map<String, List<Long>> getImageViews(ProgramResources.Bindings bindings) {
        LinkedHashMap<String, List<Long>> images = new LinkedHashMap<>();
        // A slot with no Iris image uses its wrapped texture view; otherwise getView is used,
        // which throws if that image is closed.
        bindings.images().forEach((name, slots) -> images.put(name, slots.stream()
                .map(slot -> slot.image() == null
                        ? ((VulkanGpuTextureView) slot.texture()).vkImageView()
                        : slot.image().getView())
                .toList()));
        return images;
    }

    public List<VulkanSynchronization.Access> getResourceAccesses(ProgramResources.Bindings bindings) {
        List<VulkanSynchronization.Access> accesses = new ArrayList<>();
        // Each sampler reference key finds its declaration under the same key and its binding
        // under the reference value; sampled images are recorded as read-only, with false as the
        // last argument.
        for (var sampler : resources.getSamplerReferences().entrySet()) {
            var declaration = resources.getSamplerDeclarations().get(sampler.getKey());
            var binding = bindings.textures().get(sampler.getValue());
            if (binding == null) {
                // Unbound sampler: record a shader read on a null resource.
                accesses.add(new VulkanSynchronization.Access(
                        new VulkanSynchronization.Resource(false, VK_NULL_HANDLE),
                        stages(declaration.stages()), VK_ACCESS_2_SHADER_READ_BIT, false
                ));
                continue;
            }
            // The handle comes from the wrapped texture's synchronization record, or from the Iris
            // image, whose getImage throws if it is closed.
            long image = binding.image() == null
                    ? VulkanSynchronization.image(binding.texture().texture()).handle()
                    : binding.image().getImage();
            accesses.add(VulkanSynchronization.shaderImage(image, stages(declaration.stages()), false));
        }
        for (var declaration : resources.getImageDeclarations().values()) {
            // A list is expected for every declared image name, and each storage image is recorded
            // with write access set to true.
            for (var binding : bindings.images().get(declaration.name())) {
                long image = binding.image() == null
                        ? VulkanSynchronization.image(binding.texture().texture()).handle()
                        : binding.image().getImage();
                accesses.add(VulkanSynchronization.shaderImage(image, stages(declaration.stages()), true));
            }
        }
        var bufferBindings = bindings.buffers();
        // Every bound storage buffer is recorded as both read and written by its declared stages,
        // with the last flag set to true.
        for (var declaration : resources.getStorageDeclarations()) {
            for (var binding : bufferBindings.get(declaration.name())) {
                accesses.add(new VulkanSynchronization.Access(
                        new VulkanSynchronization.Resource(false,
                                ((VulkanGpuBuffer) binding.buffer()).vkBuffer()),
                        stages(declaration.stages()),
                        VK_ACCESS_2_SHADER_READ_BIT | VK_ACCESS_2_SHADER_WRITE_BIT, true
                ));
            }
        }
        return accesses;
    }
}
