/*
 * Builds and runs one compute shader program on Vulkan. The constructor reads the device dispatch
 * limits, resolves the uniform layout, creates the program's own descriptor sets only when set
 * zero is used, and hands compilation to the shader cache. compile then builds the pipeline
 * layout, SPIR-V module and pipeline on the cache's worker and records the workgroup size found in
 * the SPIR-V. The public entry points localSize and dispatch go through prepare, which waits for
 * that compilation, so they read the handles only after compile has finished. dispatch records
 * barriers, binds the sampler, frame and per-program sets, and issues a direct or indirect
 * dispatch; close waits for compilation before destroying everything.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.irisshaders.iris.backend.CompileTask;
import net.irisshaders.iris.backend.ComputePipeline;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.FilledIndirectPointer;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.joml.Vector3i;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.spvc.Spv;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkComputePipelineCreateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;

public class VulkanComputePipeline implements ComputePipeline {
    private final VulkanShaderCache cache;
    private final VkDevice device;
    private final CompletableFuture<Void> compilation;
    private final VulkanProgramResources bindings;
    private final String name;
    private final PatchedShader shader;
    private final BufferUniformHolder uniforms;
    private final ProgramResources resources;
    /**
     * Per-axis workgroup count limits, held as longs because Vulkan reports them as unsigned
     * 32-bit values that may exceed Integer.MAX_VALUE.
     */
    private final long[] maxGroups = new long[3];
    /**
     * Starts at 1,1,1 and is overwritten by compile with the shader's LocalSize execution mode.
     */
    private final Vector3i localSize = new Vector3i(1);
    /**
     * Stays null when no descriptor uses set zero; compile then creates emptyLayout to take that
     * position in the pipeline layout.
     */
    private VulkanResourceSets sets;
    private long pipeline;
    private long layout;
    private long emptyLayout;
    private boolean closed;

    public VulkanComputePipeline(VulkanShaderCache cache, String name, PatchedShader shader,
                                 ProgramResources resources, BufferUniformHolder uniforms) {
        this.cache = cache;
        this.device = VulkanCommandBridge.getDevice().vkDevice();
        VulkanPackResources pack = (VulkanPackResources) resources.getPackSamplers().getResources();
        this.bindings = new VulkanProgramResources(resources);
        this.name = name;
        this.shader = shader;
        this.uniforms = uniforms;
        this.resources = resources;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.calloc(stack);
            VK10.vkGetPhysicalDeviceProperties(device.getPhysicalDevice(), properties);
            for (int axis = 0; axis < 3; axis++) {
                maxGroups[axis] = Integer.toUnsignedLong(properties.limits().maxComputeWorkGroupCount(axis));
            }
        }
        uniforms.resolveLayout(shader.layout());
        try {
            // descriptor set zero is only created when the shader actually uses it
            if (this.shader.layout().descriptors().stream().anyMatch(descriptor -> descriptor.set() == 0)) {
                sets = new VulkanResourceSets(device, this.shader.layout(), 32);
            }
            VulkanSamplerHeap heap = pack.getSamplerHeap();
            VulkanFrameResources frame = VulkanFrameResources.getOrCreate(uniforms.frameUniforms(), device);
            // When there are no frame uniforms this is a zero handle, and it is passed on
            // unchanged to pipelineSetLayouts.
            long frameSetLayout = frame == null ? 0L : frame.sets.setLayout();
            // compile runs on the cache's worker and writes pipeline, layout, emptyLayout and
            // localSize; readers reach those only after prepare has awaited this future.
            compilation = cache.submit(() -> {
                compile(heap, frameSetLayout);
                return null;
            });
        } catch (RuntimeException | Error primary) {
            destroyHandles();
            throw primary;
        }
    }

    private static void check(int result) {
        if (result != VK10.VK_SUCCESS)
            throw new IllegalStateException("Vulkan compute error: " + result);
    }

    /**
     * Blocks until compilation finishes, then returns a copy so callers cannot change the stored
     * size.
     */
    @Override
    public Vector3i localSize() {
        prepare();
        return new Vector3i(localSize);
    }

    /**
     * Throws once closed; otherwise blocks on the compilation future.
     */
    public void prepare() {
        if (closed) throw new IllegalStateException("compute program is closed: " + name);
        CompileTask.await(compilation);
    }

    private void compile(VulkanSamplerHeap heap, long frameSetLayout) {
        long module = 0L;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer pointer = stack.mallocLong(1);
            // Without the program's own set zero, an empty descriptor set layout stands in for it
            // so the frame and sampler layouts keep their positions.
            if (sets == null) {
                check(VK10.vkCreateDescriptorSetLayout(device, VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default(), null, pointer));
                emptyLayout = pointer.get(0);
            }
            check(VK10.vkCreatePipelineLayout(device, VkPipelineLayoutCreateInfo.calloc(stack).sType$Default().pSetLayouts(
                    heap.pipelineSetLayouts(stack, sets == null ? emptyLayout : sets.setLayout(), frameSetLayout)), null, pointer));
            layout = pointer.get(0);
            ByteBuffer spirv = cache.compile(name + ".csh", PatchShaderType.COMPUTE,
                    shader.sources().get(PatchShaderType.COMPUTE));
            try {
                IntBuffer words = spirv.asIntBuffer();
                boolean found = false;
                // skip the five-word SPIR-V header and look for OpExecutionMode (16) with LocalSize (17)
                for (int cursor = 5; cursor < words.limit();) {
                    int instructionSize = words.get(cursor) >>> 16;
                    int opcode = words.get(cursor) & 0xffff;
                    if (instructionSize == 0)
                        throw new IllegalArgumentException("invalid compute SPIR-V");
                    if (opcode == Spv.SpvOpExecutionMode && instructionSize == 6 && words.get(cursor + 2) == Spv.SpvExecutionModeLocalSize) {
                        localSize.set(words.get(cursor + 3), words.get(cursor + 4), words.get(cursor + 5));
                        found = true;
                    }
                    cursor += instructionSize;
                }
                if (!found)
                    throw new UnsupportedOperationException("compute requires a literal local workgroup size: " + name);
                check(VK10.vkCreateShaderModule(device, VkShaderModuleCreateInfo.calloc(stack).sType$Default().pCode(spirv), null, pointer));
                module = pointer.get(0);
            } finally {
                // The SPIR-V is native memory and is freed once it has been parsed and passed to
                // vkCreateShaderModule, even when parsing throws.
                MemoryUtil.memFree(spirv);
            }
            VkComputePipelineCreateInfo.Buffer pipelineInfo = VkComputePipelineCreateInfo.calloc(1, stack)
                    .sType$Default()
                    .layout(layout);
            // The worker thread carries the program name while the driver builds the pipeline, and
            // its previous name is restored even if creation fails.
            Thread thread = Thread.currentThread();
            String previous = thread.getName();
            try {
                thread.setName(name);
                pipelineInfo.stage().sType$Default()
                        .stage(VK10.VK_SHADER_STAGE_COMPUTE_BIT)
                        .module(module)
                        .pName(stack.UTF8("main"));
                check(VK10.vkCreateComputePipelines(device, 0L, pipelineInfo, null, pointer));
            } finally {
                thread.setName(previous);
            }
            pipeline = pointer.get(0);
        } catch (RuntimeException | Error primary) {
            destroyHandles();
            throw primary;
        } finally {
            // The module is only needed to create the pipeline, so it is destroyed here whether or
            // not the pipeline was built.
            if (module != 0L)
                VK10.vkDestroyShaderModule(device, module, null);
        }
    }

    public void dispatch(Vector3i groups, FilledIndirectPointer indirect) {
        prepare();
        // A fresh frontend encoder is taken for each dispatch; bridging it throws if a render pass
        // is open.
        CommandEncoder frontend = RenderSystem.getDevice().createCommandEncoder();
        VulkanCommandEncoder encoder = VulkanCommandBridge.encoder(frontend);
        ProgramResources.Bindings frame = resources.resolve();
        Map<String, List<VulkanResourceSets.BufferSlice>> dynamicSlices = bindings.getBufferSlices(frame);
        // Uniform data is uploaded only when there is some. It is aligned to the device's minimum
        // uniform offset alignment and reaches the shader under the iris_Uniforms name in the
        // dynamic set.
        if (uniforms.data().hasRemaining())
            dynamicSlices.put("iris_Uniforms", List.of(VulkanCommandBridge.bufferSlice(uniforms.upload(frontend,
                    RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment()))));
        // Counts are compared as longs against the device limits, so with a limit of 65535 a count
        // of 65536 on any axis is rejected. Zero passes and records an empty dispatch.
        if (groups.x < 0 || groups.y < 0 || groups.z < 0
                || groups.x > maxGroups[0] || groups.y > maxGroups[1] || groups.z > maxGroups[2])
            throw new IllegalArgumentException("invalid dispatch for " + name + ": " + groups);
        VulkanSamplerHeap.Snapshot samplers = bindings.createSnapshot(frame);
        VulkanResourceSets.Snapshot dynamic = null;
        // Becomes true once barrier recording has returned. From then on the command buffer may
        // reference the snapshots, so they are released through the encoder's destroy queue
        // instead of at once.
        boolean submitted = false;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (sets != null)
                dynamic = sets.snapshot(dynamicSlices, bindings.getImageViews(frame));
            VulkanResourceSets.Snapshot frameSnapshot = uniforms.frameUniforms() == null ? null
                    : VulkanFrameResources.getOrCreate(uniforms.frameUniforms(),
                            VulkanCommandBridge.getDevice().vkDevice()).getSnapshot();
            VkCommandBuffer command = VulkanCommandBridge.commandBuffer(encoder);
            List<VulkanSynchronization.Access> accesses = bindings.getResourceAccesses(frame);
            // The indirect buffer is added as an indirect-command read so that the barrier also
            // covers arguments written by earlier work.
            if (indirect != null)
                accesses.add(new VulkanSynchronization.Access(
                        new VulkanSynchronization.Resource(false, ((VulkanGpuBuffer) indirect.buffer()).vkBuffer()),
                        VK10.VK_PIPELINE_STAGE_DRAW_INDIRECT_BIT,
                        VK10.VK_ACCESS_INDIRECT_COMMAND_READ_BIT,
                        false));
            VulkanSynchronization.before(command, stack, accesses);
            submitted = true;
            // The pipeline is bound first, then each snapshot binds against this program's
            // pipeline layout.
            VK10.vkCmdBindPipeline(command, VK10.VK_PIPELINE_BIND_POINT_COMPUTE, pipeline);
            samplers.bind(command, layout, VK10.VK_PIPELINE_BIND_POINT_COMPUTE);
            if (frameSnapshot != null)
                frameSnapshot.bind(command, layout, VK10.VK_PIPELINE_BIND_POINT_COMPUTE);
            if (dynamic != null)
                dynamic.bind(command, layout, VK10.VK_PIPELINE_BIND_POINT_COMPUTE);
            if (indirect == null)
                VK10.vkCmdDispatch(command, groups.x, groups.y, groups.z);
            else
                VK10.vkCmdDispatchIndirect(command, ((VulkanGpuBuffer) indirect.buffer()).vkBuffer(), indirect.offset());
            VulkanSynchronization.after(command, stack);
        } finally {
            if (submitted) {
                encoder.queueForDestroy(samplers::close);
                if (dynamic != null) encoder.queueForDestroy(dynamic::close);
            } else {
                samplers.close();
                if (dynamic != null) dynamic.close();
            }
        }
    }

    /**
     * Each handle is zeroed and sets is nulled after destruction, so repeated calls never destroy
     * anything twice.
     */
    private void destroyHandles() {
        if (pipeline != 0L) VK10.vkDestroyPipeline(device, pipeline, null);
        if (layout != 0L) VK10.vkDestroyPipelineLayout(device, layout, null);
        if (emptyLayout != 0L) VK10.vkDestroyDescriptorSetLayout(device, emptyLayout, null);
        if (sets != null) sets.close();
        pipeline = layout = emptyLayout = 0L;
        sets = null;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // handle swallows any compilation error, so close waits for the worker to stop writing
        // handles without rethrowing; only then are the handles destroyed.
        compilation.handle((value, error) -> null).join();
        destroyHandles();
    }
}
