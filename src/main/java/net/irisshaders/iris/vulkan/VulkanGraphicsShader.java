/*
 * Implements the Vulkan graphics shader: it checks the required stages against device features,
 * sets up descriptor sets, and starts compiling asynchronously. It compiles either through a
 * shared pipeline library or per stage to SPIR-V. Each createPipeline call wraps a future
 * VulkanGraphicsPipeline in a Pipeline. On its first bind, a Pipeline blocks on that future and
 * caches the result. Each bind then builds fresh descriptor snapshots and queues them for
 * destruction on the encoder. close waits for every outstanding future before freeing library
 * references, SPIR-V buffers and sets, so no compile finishes against freed state.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.irisshaders.iris.backend.CompileTask;
import net.irisshaders.iris.backend.FramebufferDescription;
import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.GraphicsShader;
import net.irisshaders.iris.backend.PipelineState;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkCommandBuffer;

public class VulkanGraphicsShader implements GraphicsShader {
    private final PatchedShader shader;
    private final ProgramResources resources;
    private final BufferUniformHolder uniforms;
    private final VulkanProgramResources bindings;
    private final VulkanPackResources pack;
    private final VulkanResourceSets sets;
    private final VulkanFrameResources frame;
    private final VulkanShaderCache cache;
    /**
     * Every future made by compilePipeline is kept here, including the dynamic variants compiled
     * lazily by bind; close waits on all of them.
     */
    private final List<CompletableFuture<VulkanGraphicsPipeline>> pipelines = new ArrayList<>();
    /**
     * The constructor sets at most one of spirv and library, depending on whether pipeline
     * libraries are supported; compilePipeline branches on which one is set.
     */
    private CompletableFuture<Map<PatchShaderType, ByteBuffer>> spirv;
    private CompletableFuture<VulkanGraphicsPipeline.ShaderLibrary> library;
    private boolean closed;

    public VulkanGraphicsShader(VulkanShaderCache cache, String name, PatchedShader shader,
            ProgramResources resources, BufferUniformHolder uniforms) {
        // Stage support is checked before anything is allocated, so a rejected shader has nothing
        // to release.
        if (shader.sources().containsKey(PatchShaderType.GEOMETRY)
                && !VulkanShaderFeatures.isSupported(VulkanShaderFeatures.GEOMETRY)) {
            throw new IllegalArgumentException("geometry shaders are not supported: " + name);
        }
        if ((shader.sources().containsKey(PatchShaderType.TESS_CONTROL) || shader.sources().containsKey(PatchShaderType.TESS_EVAL))
                && !VulkanShaderFeatures.isSupported(VulkanShaderFeatures.TESSELLATION)) {
            throw new IllegalArgumentException("tessellation shaders are not supported: " + name);
        }
        this.cache = cache;
        this.resources = resources;
        this.uniforms = uniforms;
        bindings = new VulkanProgramResources(resources);
        pack = (VulkanPackResources) resources.getPackSamplers().getResources();
        this.shader = shader;
        var device = VulkanCommandBridge.getDevice().vkDevice();
        // Own sets for descriptor set 0 exist only when the layout declares a set-0 descriptor,
        // sized for 4096 sets; otherwise sets is null and binds pass a null snapshot.
        sets = shader.layout().descriptors().stream().anyMatch(d -> d.set() == 0)
                ? new VulkanResourceSets(device, shader.layout(), 4096) : null;
        // Shared per FrameUniforms object and null when the holder has no frame uniforms; this
        // shader never closes it.
        this.frame = VulkanFrameResources.getOrCreate(uniforms.frameUniforms(), device);
        try {
            if (VulkanPipelineLibraries.isSupported(VulkanCommandBridge.getDevice())) {
                library = cache.acquireLibrary(name, shader.sources(), pack.getSamplerHeap(), sets,
                        frame == null ? null : frame.sets);
            } else {
                // All stages compile one after another inside a single task. On failure, the
                // native SPIR-V buffers compiled so far are freed before rethrowing, since nothing
                // else would own them.
                spirv = cache.submit(() -> {
                    var spirv = new EnumMap<PatchShaderType, ByteBuffer>(PatchShaderType.class);
                    try {
                        for (var entry : shader.sources().entrySet()) {
                            spirv.put(entry.getKey(), cache.compile(name + entry.getKey().extension,
                                    entry.getKey(), entry.getValue()));
                        }
                        return spirv;
                    } catch (RuntimeException | Error failure) {
                        spirv.values().forEach(MemoryUtil::memFree);
                        throw failure;
                    }
                });
            }
        } catch (RuntimeException | Error e) {
            // close handles a half-built shader: null spirv, library and sets are each skipped.
            close();
            throw e;
        }
    }

    @Override
    public PatchedShader getSource() {
        return shader;
    }

    @Override
    public GraphicsPipeline createPipeline(PipelineState state) {
        if (closed) {
            throw new IllegalStateException("graphics shader is closed");
        }
        return new Pipeline(compilePipeline(state, false), state);
    }

    private CompletableFuture<VulkanGraphicsPipeline> compilePipeline(PipelineState state, boolean dynamic) {
        // Color formats and vertex attributes are translated to Vulkan values. world stays null
        // without a vanilla pipeline, and a missing depth format or zero vertex buffer becomes
        // handle 0.
        int[] formats = state.colorFormats().stream().mapToInt(VulkanConst::toVk).toArray();
        List<VulkanGraphicsPipeline.Attribute> attributes = state.vertexAttributes().stream().map(a ->
                new VulkanGraphicsPipeline.Attribute(a.location(), a.binding(), VulkanConst.toVk(a.format()),
                        a.offset())).toList();
        var world = state.vanillaPipeline() == null ? null : new VulkanGraphicsPipeline.WorldState(
                state.vanillaPipeline(), state.depthFormat() == null ? 0 : VulkanConst.toVk(state.depthFormat()),
                state.shadowPass(), state.zeroVertexBuffer() == null ? 0
                : ((VulkanGpuBuffer) state.zeroVertexBuffer()).vkBuffer(), state.vertexFormats());
        var device = VulkanCommandBridge.getDevice().vkDevice();
        var heap = pack.getSamplerHeap();
        // The pipeline is built once the SPIR-V or library future completes; the two branches pass
        // identical arguments and differ only in the compiled source.
        var pipeline = library == null
                ? cache.thenApply(spirv, s -> new VulkanGraphicsPipeline(device, heap, sets, s, formats,
                state.vertexStride(), attributes, state.blendModes(), shader.writtenAttachments(), world,
                frame == null ? null : frame.sets, dynamic))
                : cache.thenApply(library, l -> new VulkanGraphicsPipeline(device, heap, sets, l, formats,
                state.vertexStride(), attributes, state.blendModes(), shader.writtenAttachments(), world,
                frame == null ? null : frame.sets, dynamic));
        pipelines.add(pipeline);
        return pipeline;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // handle turns failed compiles into null, so one failure cannot stop close; join waits
        // until no compile is still running. The pipelines themselves are closed by
        // Pipeline.close.
        pipelines.forEach(future -> future.handle((pipeline, failure) -> null).join());
        pipelines.clear();
        if (library != null) {
            // A library reference is released only if acquiring it succeeded.
            library.handle((library, failure) -> {
                if (library != null) {
                    cache.releaseLibrary(library);
                }
                return null;
            }).join();
        }
        if (spirv != null) {
            spirv.handle((spirv, failure) -> {
                if (spirv != null) {
                    // Frees the native SPIR-V buffers, which this shader owns.
                    spirv.values().forEach(MemoryUtil::memFree);
                }
                return null;
            }).join();
        }
        if (sets != null) {
            sets.close();
        }
    }

    public class Pipeline implements GraphicsPipeline {
        private final CompletableFuture<VulkanGraphicsPipeline> compilation;
        private final FramebufferDescription framebuffer;
        private final PipelineState state;
        private CompletableFuture<VulkanGraphicsPipeline> vanillaCompilation;
        private VulkanGraphicsPipeline vanillaPipeline;
        private VulkanGraphicsPipeline pipeline;
        private boolean closed;

        private Pipeline(CompletableFuture<VulkanGraphicsPipeline> compilation, PipelineState state) {
            this.compilation = compilation;
            this.framebuffer = state.framebuffer();
            this.state = state;
        }

        /**
         * The first call blocks in CompileTask.await and caches the result; a closed pipeline
         * throws instead of waiting.
         */
        private VulkanGraphicsPipeline getPipeline() {
            if (closed) {
                throw new IllegalStateException("graphics pipeline is closed");
            }
            if (pipeline == null) {
                pipeline = CompileTask.await(compilation);
            }
            return pipeline;
        }

        public void bind(VulkanCommandEncoder encoder, VkCommandBuffer command, boolean vanilla) {
            var pipeline = getPipeline();
            // Vanilla binds use a separate dynamic variant, compiled the first time it is needed
            // and cached in both fields so later binds reuse it.
            if (vanilla) {
                if (vanillaPipeline == null) {
                    if (vanillaCompilation == null) {
                        vanillaCompilation = compilePipeline(state, true);
                    }
                    vanillaPipeline = CompileTask.await(vanillaCompilation);
                }
                pipeline = vanillaPipeline;
            }
            ProgramResources.Bindings resolved = resources.resolve();
            var complete = resolved.buffers();
            // When resolved bindings lack iris_Uniforms and the holder has bytes, the data is
            // uploaded to the encoder's transient memory, aligned to the device's minimum uniform
            // offset alignment.
            if (!complete.containsKey("iris_Uniforms") && uniforms.data().hasRemaining()) {
                complete.put("iris_Uniforms", List.of(encoder.transientMemory().uploadGpu(uniforms.data(),
                        RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment(), 128)));
            }
            // The heap snapshot and set-0 snapshot are per bind; the finally block queues both for
            // destruction even when binding throws.
            var heap = bindings.createSnapshot(resolved);
            VulkanResourceSets.Snapshot snapshot = null;
            try {
                var nativeBuffers = bindings.getBufferSlices(resolved);
                snapshot = sets == null ? null : sets.snapshot(nativeBuffers, bindings.getImageViews(resolved));
                if (frame != null) {
                    // The frame snapshot is cached and owned by VulkanFrameResources, so unlike
                    // the others it is not queued for destruction here.
                    pipeline.bindFrame(command, frame.getSnapshot());
                }
                pipeline.bind(command, heap, snapshot);
            } finally {
                encoder.queueForDestroy(heap::close);
                if (snapshot != null) {
                    encoder.queueForDestroy(snapshot::close);
                }
            }
        }

        @Override
        public FramebufferDescription framebuffer() {
            return framebuffer;
        }

        public List<VulkanSynchronization.Access> accesses() {
            // Resources are resolved again on every call, so the result reflects the current
            // bindings.
            return bindings.getResourceAccesses(resources.resolve());
        }

        public void pushConstants(VkCommandBuffer command, ByteBuffer data) {
            getPipeline().pushConstants(command, data);
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // The vanilla variant is closed first and then the main pipeline; each join waits for
            // its compile, and a failed compile has nothing to close.
            if (vanillaCompilation != null) {
                vanillaCompilation.handle((pipeline, failure) -> {
                    if (pipeline != null) {
                        pipeline.close();
                    }
                    return null;
                }).join();
            }
            compilation.handle((pipeline, failure) -> {
                if (pipeline != null) {
                    pipeline.close();
                }
                return null;
            }).join();
        }
    }
}
