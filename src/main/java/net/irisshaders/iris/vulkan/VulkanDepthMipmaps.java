/*
 * Generates the mip chain of a 32-bit float depth texture on Vulkan by rendering each level from
 * the level above with a small full-screen graphics pipeline. The pipeline, its sampler heap and a
 * single sampler slot are built lazily for the first texture with at least two levels. Lists of
 * single-level views are cached per texture until release or close. Each level is drawn in its own
 * render pass with a barrier after it. Sampler snapshots, the pipeline and the heap are freed
 * through the encoder's destroy queue.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTextureView;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.SamplerBindingPlan;
import net.irisshaders.iris.samplers.SamplerHeapLayout;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkViewport;

public class VulkanDepthMipmaps implements AutoCloseable {
    /**
     * Keyed by object identity, with one view per mip level, so release must be given the same
     * texture instance that generate saw.
     */
    private final Map<GpuTexture, List<GpuTextureView>> depthMipViews = new IdentityHashMap<>();
    private VulkanSamplerHeap depthMipHeap;
    private VulkanGraphicsPipeline depthMipPipeline;
    private SamplerHeapLayout.Slot depthMipSlot;

    private void initialize() {
        VulkanDevice device = VulkanCommandBridge.getDevice();
        SamplerHeapLayout layout = new SamplerHeapLayout.Builder()
                .add(SamplerHeapLayout.Type.SAMPLER2D, "depth", "linear")
                .build();
        depthMipSlot = layout.slot(SamplerHeapLayout.Type.SAMPLER2D, "depth", "linear");
        // Draws one oversized triangle from the vertex index alone. Indices 0, 1 and 2 give p of
        // (0,0), (2,0) and (0,2), and clip positions (-1,-1), (3,-1) and (-1,3), which cover the
        // whole target.
        String vertex = """
                #version 450
                void main(){vec2 p=vec2((gl_VertexIndex<<1)&2,gl_VertexIndex&2);gl_Position=vec4(p*2.0-1.0,0,1);}""";
        // Each source view holds one level, so lod 0 is the previous mip. size is half the source
        // size and at least 1. For a 1024-wide source, a fragment at x 0.5 in the 512-wide target
        // samples at u ≈ 0.001, and the linear sampler blends neighbouring texels.
        String fragment = """
                #version 450
                uniform sampler2D sourceDepth;
                void main() {
                    ivec2 size = max(textureSize(sourceDepth, 0) / 2, ivec2(1));
                    vec2 uv = gl_FragCoord.xy / vec2(size);
                    gl_FragDepth = textureLod(sourceDepth, uv, 0.0).r;
                }
                """;
        PatchedShader shader = VulkanShaderPatcher.patch(Map.of(
                PatchShaderType.VERTEX, vertex,
                PatchShaderType.FRAGMENT, fragment
        ), new SamplerBindingPlan.Builder(layout).bind("sourceDepth", depthMipSlot).build());
        depthMipHeap = new VulkanSamplerHeap(device, layout, 256);
        try (VulkanShaderCompiler compiler = new VulkanShaderCompiler()) {
            ByteBuffer vertexSpirv = compiler.compile("depth-mips.vsh", PatchShaderType.VERTEX, shader.sources().get(PatchShaderType.VERTEX));
            try {
                ByteBuffer fragmentSpirv = compiler.compile("depth-mips.fsh", PatchShaderType.FRAGMENT, shader.sources().get(PatchShaderType.FRAGMENT));
                try {
                    depthMipPipeline = new VulkanGraphicsPipeline(device.vkDevice(), depthMipHeap, vertexSpirv, fragmentSpirv, VK10.VK_FORMAT_D32_SFLOAT);
                } finally {
                    MemoryUtil.memFree(fragmentSpirv);
                }
            } finally {
                MemoryUtil.memFree(vertexSpirv);
            }
        } catch (RuntimeException | Error failure) {
            depthMipHeap.close();
            throw failure;
        }
    }

    public void generate(GpuTexture texture) {
        if (texture.getFormat() != GpuFormat.D32_FLOAT || texture.isClosed())
            throw new IllegalArgumentException("expected live D32 shadow depth");
        // A single-level texture has nothing to downsample, so it returns before any pipeline is
        // built.
        if (texture.getMipLevels() < 2)
            return;
        if (depthMipPipeline == null)
            initialize();
        // If any view creation fails, the views already made are closed, and because the exception
        // leaves computeIfAbsent, nothing is cached for this texture.
        List<GpuTextureView> levels = depthMipViews.computeIfAbsent(texture, image -> {
            ArrayList<GpuTextureView> views = new ArrayList<>();
            try {
                for (int level = 0; level < image.getMipLevels(); level++)
                    views.add(RenderSystem.getDevice().createTextureView(image, level, 1));
                return views;
            } catch (RuntimeException | Error failure) {
                views.forEach(UncheckedAutoCloseable::close);
                throw failure;
            }
        });

        VulkanCommandEncoder encoder = VulkanCommandBridge.encoder(RenderSystem.getDevice().createCommandEncoder());
        VkCommandBuffer command = VulkanCommandBridge.commandBuffer(encoder);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The first barrier orders earlier writes to level 0 before it is sampled; the barrier
            // after each pass makes the level just written readable as the next source.
            VulkanCommandEncoder.memoryBarrier(command, stack);
            for (int level = 1; level < levels.size(); level++) {
                VulkanGpuTextureView source = (VulkanGpuTextureView) levels.get(level - 1);
                VulkanGpuTextureView target = (VulkanGpuTextureView) levels.get(level);
                VulkanSamplerHeap.Snapshot samplers = depthMipHeap.snapshot(Map.of(depthMipSlot,
                        new VulkanSamplerHeap.ImageSampler(source.vkImageView(), depthMipHeap.sampler(GlSampler.LINEAR), 1)));
                // Each level's snapshot is queued for destruction because the recorded draw still
                // uses it.
                encoder.queueForDestroy(samplers::close);
                // Clamped to 1, matching the max(..., ivec2(1)) in the fragment shader.
                int width = Math.max(1, texture.getWidth(level));
                int height = Math.max(1, texture.getHeight(level));
                VulkanRenderBackend backend = (VulkanRenderBackend) Iris.getRenderBackend();
                // There are no colour attachments, and loading uses DONT_CARE because the triangle
                // rewrites every texel of the target level, which stays in the GENERAL layout.
                backend.getRenderPassCache().begin(command, stack, new int[0], VK10.VK_FORMAT_D32_SFLOAT,
                        new long[]{target.vkImageView()}, width, height, VK10.VK_IMAGE_LAYOUT_GENERAL, VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE);
                try {
                    VK10.vkCmdSetViewport(command, 0, VkViewport.calloc(1, stack).width(width).height(height).minDepth(0).maxDepth(1));
                    VkRect2D.Buffer scissor = VkRect2D.calloc(1, stack);
                    scissor.extent().set(width, height);
                    VK10.vkCmdSetScissor(command, 0, scissor);
                    depthMipPipeline.bind(command, samplers, null);
                    VK10.vkCmdDraw(command, 3, 1, 0, 0);
                } finally {
                    // The render pass is ended even if recording the draw fails, so the command
                    // buffer is not left inside the pass.
                    VK10.vkCmdEndRenderPass(command);
                }
                VulkanCommandEncoder.memoryBarrier(command, stack);
            }
        }
    }

    public void release(GpuTexture texture) {
        // Only the cached views are closed; the texture itself is left alone.
        List<GpuTextureView> views = depthMipViews.remove(texture);
        if (views != null)
            views.forEach(UncheckedAutoCloseable::close);
    }

    @Override
    public void close() {
        // Views close at once, while the pipeline and heap, which recorded commands may still use,
        // go through the destroy queue. Nulling them lets a later generate rebuild them.
        depthMipViews.values().forEach(views -> views.forEach(UncheckedAutoCloseable::close));
        depthMipViews.clear();
        if (depthMipPipeline == null)
            return;
        VulkanCommandEncoder encoder = VulkanCommandBridge.getDevice().createCommandEncoder();
        encoder.queueForDestroy(depthMipPipeline::close);
        encoder.queueForDestroy(depthMipHeap::close);
        depthMipPipeline = null;
        depthMipHeap = null;
    }
}
