/*
 * Builds Vulkan graphics pipelines and records their binding into command buffers. A pipeline is
 * built either in one step from SPIR-V stages, with its own pipeline layout, or by linking three
 * graphics pipeline libraries: an interface library made here plus pre-rasterization and
 * fragment-shader libraries that a shared ShaderLibrary caches by raster and depth state.
 * Fixed-function state comes from an optional WorldState, or from fullscreen defaults when it is
 * absent. ShaderLibrary and PipelineLibrary use atomic reference counts starting at one, and each
 * linked pipeline retains its ShaderLibrary until close. Callers construct the pipeline, then call
 * bind, bindFrame and pushConstants while recording, and call close when finished.
 */
package net.irisshaders.iris.vulkan;

import com.google.common.hash.HashCode;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.PipelineState;
import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.gl.blending.BlendModeFunction;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.WorldShaderTransformer;
import net.irisshaders.iris.samplers.SamplerHeapLayout;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkFormatProperties;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkGraphicsPipelineLibraryCreateInfoEXT;
import org.lwjgl.vulkan.VkPipelineColorBlendAttachmentState;
import org.lwjgl.vulkan.VkPipelineColorBlendStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDepthStencilStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDynamicStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineInputAssemblyStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPipelineLibraryCreateInfoKHR;
import org.lwjgl.vulkan.VkPipelineMultisampleStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineRasterizationStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineRenderingCreateInfo;
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo;
import org.lwjgl.vulkan.VkPipelineTessellationDomainOriginStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineTessellationStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineVertexInputDivisorStateCreateInfoEXT;
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineViewportStateCreateInfo;
import org.lwjgl.vulkan.VkPushConstantRange;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;
import org.lwjgl.vulkan.VkVertexInputAttributeDescription;
import org.lwjgl.vulkan.VkVertexInputBindingDescription;
import org.lwjgl.vulkan.VkVertexInputBindingDivisorDescriptionEXT;

import static org.lwjgl.vulkan.EXTGraphicsPipelineLibrary.VK_GRAPHICS_PIPELINE_LIBRARY_FRAGMENT_OUTPUT_INTERFACE_BIT_EXT;
import static org.lwjgl.vulkan.EXTGraphicsPipelineLibrary.VK_GRAPHICS_PIPELINE_LIBRARY_FRAGMENT_SHADER_BIT_EXT;
import static org.lwjgl.vulkan.EXTGraphicsPipelineLibrary.VK_GRAPHICS_PIPELINE_LIBRARY_PRE_RASTERIZATION_SHADERS_BIT_EXT;
import static org.lwjgl.vulkan.EXTGraphicsPipelineLibrary.VK_GRAPHICS_PIPELINE_LIBRARY_VERTEX_INPUT_INTERFACE_BIT_EXT;
import static org.lwjgl.vulkan.EXTGraphicsPipelineLibrary.VK_PIPELINE_CREATE_LINK_TIME_OPTIMIZATION_BIT_EXT;
import static org.lwjgl.vulkan.EXTGraphicsPipelineLibrary.VK_PIPELINE_CREATE_RETAIN_LINK_TIME_OPTIMIZATION_INFO_BIT_EXT;
import static org.lwjgl.vulkan.KHRPipelineLibrary.VK_PIPELINE_CREATE_LIBRARY_BIT_KHR;
import static org.lwjgl.vulkan.VK10.*;
import static org.lwjgl.vulkan.VK11.VK_TESSELLATION_DOMAIN_ORIGIN_LOWER_LEFT;

public class VulkanGraphicsPipeline implements AutoCloseable {
    /**
     * Shared by all pipelines, so the unsupported-blending warning is logged once per Vulkan
     * format: only the first add of a format returns true.
     */
    private static final Set<Integer> UNSUPPORTED_BLEND_FORMATS = ConcurrentHashMap.newKeySet();
    /**
     * Vulkan codes of every color format that PipelineState treats as integer; the constructor
     * never enables blending on attachments with these formats.
     */
    private static final Set<Integer> INTEGER_COLOR_FORMATS = Arrays.stream(GpuFormat.values()).filter(format -> format.hasColorAspect() && PipelineState.isInteger(format)).map(VulkanConst::toVk).collect(Collectors.toUnmodifiableSet());

    private final VkDevice device;
    /**
     * Zero when there is no WorldState; otherwise this buffer is bound at zeroVertexBinding by
     * bind and declared with stride 0 in the pipeline.
     */
    private final long zeroVertexBuffer;
    private final int zeroVertexBinding;
    private final SamplerHeapLayout heapLayout;
    private final VulkanResourceSets uniformSets;
    /**
     * True when the pipeline layout is borrowed from a ShaderLibrary, so close must not destroy
     * it.
     */
    private final boolean sharedLayout;
    private ShaderLibrary shaderLibrary;
    /**
     * Created only on the one-step path when uniformSets is null, to fill that descriptor set
     * slot; destroyed in close.
     */
    private long emptySetLayout;
    private long pipelineLayout;
    private long pipeline;
    /**
     * On the library path this holds the vertex-input/fragment-output interface library that is
     * linked into pipeline; it is destroyed separately in close.
     */
    private long stateLibrary;

    /**
     * Fullscreen variant: vertex and fragment stages only, no color outputs and render-pass mode.
     * Because outputFormats is empty and there is no WorldState, depthFormat must be non-zero, or
     * the color/depth check in the main constructor throws.
     */
    public VulkanGraphicsPipeline(VkDevice device, VulkanSamplerHeap heap, ByteBuffer vertexSpirv, ByteBuffer fragmentSpirv, int depthFormat) {
        this(device, heap, null, Map.of(PatchShaderType.VERTEX, vertexSpirv, PatchShaderType.FRAGMENT, fragmentSpirv), new int[0], 0, List.of(), List.of(), null, null, depthFormat, null, null, false);
    }

    /**
     * One-step variant with caller-supplied stages; depth comes only from world, since depthFormat
     * is passed as 0.
     */
    public VulkanGraphicsPipeline(VkDevice device, VulkanSamplerHeap heap, VulkanResourceSets uniformSets,
            Map<PatchShaderType, ByteBuffer> stages, int[] outputFormats, int vertexStride,
            List<Attribute> attributes, List<BlendMode> blends, BitSet writtenAttachments, WorldState world,
            VulkanResourceSets frameSets, boolean dynamic) {
        this(device, heap, uniformSets, stages, outputFormats, vertexStride, attributes, blends, writtenAttachments, world, 0, frameSets, null, dynamic);
    }

    /**
     * Library variant: the stage map is empty and the shader stages come from library, which must
     * have been built for the same device, heap and resource sets.
     */
    public VulkanGraphicsPipeline(VkDevice device, VulkanSamplerHeap heap, VulkanResourceSets uniformSets, ShaderLibrary library, int[] outputFormats,
                                  int vertexStride, List<Attribute> attributes, List<BlendMode> blends, BitSet writtenAttachments,
                                  WorldState world, VulkanResourceSets frameSets, boolean dynamic) {
        this(device, heap, uniformSets, Map.of(), outputFormats, vertexStride, attributes, blends, writtenAttachments, world, 0, frameSets,
                library, dynamic);
    }

    private VulkanGraphicsPipeline(VkDevice device, VulkanSamplerHeap heap, VulkanResourceSets uniformSets,
            Map<PatchShaderType, ByteBuffer> stages, int[] outputFormats, int vertexStride,
            List<Attribute> attributes, List<BlendMode> blends, BitSet writtenAttachments, WorldState world, int depthFormat,
                                   VulkanResourceSets frameSets, ShaderLibrary library, boolean dynamic) {
        // The one-step path needs vertex and fragment stages and rejects a compute stage; on the
        // library path ShaderLibrary has already checked its stages.
        if (library == null && (!stages.containsKey(PatchShaderType.VERTEX) || !stages.containsKey(PatchShaderType.FRAGMENT) || stages.containsKey(PatchShaderType.COMPUTE))) {
            throw new IllegalArgumentException("invalid graphics shader stages");
        }
        boolean tessellation = library == null ? stages.containsKey(PatchShaderType.TESS_CONTROL) : library.tessellation;
        sharedLayout = library != null;
        // Tessellation is all or nothing: a control stage without an evaluation stage, or the
        // reverse, is rejected.
        if (library == null && tessellation != stages.containsKey(PatchShaderType.TESS_EVAL)) {
            throw new IllegalArgumentException("tessellation requires both control and evaluation stages");
        }
        // BitSet.length() is the highest set bit plus one, so a mask with bits 0 and 3 needs at
        // least four output formats.
        if (writtenAttachments != null && writtenAttachments.length() > outputFormats.length) {
            throw new IllegalArgumentException("output write mask exceeds attachment count");
        }
        // At least one color or depth attachment is required, and each color format needs exactly
        // one blend entry.
        if ((outputFormats.length == 0 && depthFormat == 0 && (world == null || world.depthFormat() == 0)) || outputFormats.length != blends.size()) {
            throw new IllegalArgumentException("color formats and blend states must match");
        }
        this.device = device;
        this.zeroVertexBuffer = world == null ? 0 : world.zeroVertexBuffer();
        this.zeroVertexBinding = world == null ? 0 : WorldShaderTransformer.fallbackVertexBinding(world.vertexFormats());
        this.heapLayout = heap.layout();
        this.uniformSets = uniformSets;
        // Modules are collected so the finally block can destroy them whether or not pipeline
        // creation succeeds.
        var modules = new ArrayList<Long>();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer handle = stack.mallocLong(1);
            if (library != null) {
                // A count of zero means the library is already closed; the layout comparison is by
                // value, so a library built from resources with the same binding counts is
                // accepted.
                if (library.references.get() == 0 || library.device != device || !library.layout.equals(LibraryLayout.of(heap, uniformSets, frameSets))) {
                    throw new IllegalArgumentException("shader library does not match the pipeline resources");
                }
                this.shaderLibrary = library.retain();
                this.pipelineLayout = library.pipelineLayout;
            } else {
                // Fills the uniform descriptor set slot with an empty layout, so the sets that
                // follow keep their set indices.
                if (uniformSets == null) {
                    check(vkCreateDescriptorSetLayout(device, VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default(), null, handle),
                            "create empty resource set layout");
                    emptySetLayout = handle.get(0);
                }
                // One 128-byte push constant range covering every graphics stage; pushConstants
                // enforces the same limit.
                check(vkCreatePipelineLayout(device, VkPipelineLayoutCreateInfo.calloc(stack)
                                .sType$Default()
                                .pPushConstantRanges(VkPushConstantRange.calloc(1, stack).stageFlags(VK_SHADER_STAGE_VERTEX_BIT | VK_SHADER_STAGE_TESSELLATION_CONTROL_BIT | VK_SHADER_STAGE_TESSELLATION_EVALUATION_BIT | VK_SHADER_STAGE_GEOMETRY_BIT | VK_SHADER_STAGE_FRAGMENT_BIT).offset(0).size(128))
                                .pSetLayouts(heap.pipelineSetLayouts(stack, uniformSets == null ? emptySetLayout : uniformSets.setLayout(), frameSets == null ? 0 : frameSets.setLayout())), null, handle),
                        "create fullscreen pipeline layout");
                pipelineLayout = handle.get(0);
            }

            // Null on the library path, where stages is empty and the loop below never runs.
            VkPipelineShaderStageCreateInfo.Buffer shaderStages = stages.isEmpty() ? null : VkPipelineShaderStageCreateInfo.calloc(stages.size(), stack);
            int stageIndex = 0;
            for (Map.Entry<PatchShaderType, ByteBuffer> entry : stages.entrySet()) {
                long module = createModule(device, stack, entry.getValue());
                modules.add(module);
                shaderStages.get(stageIndex++)
                        .sType$Default()
                        .stage(VulkanShaderCompiler.stageFlag(entry.getKey()))
                        .module(module)
                        .pName(stack.UTF8("main"));
            }

            RenderPipeline state = world == null ? null : world.pipeline();
            // Fullscreen draws use counter-clockwise front faces and world draws clockwise;
            // culling is decided by PipelineState from the render pipeline and the shadow flag.
            VkPipelineRasterizationStateCreateInfo raster = VkPipelineRasterizationStateCreateInfo.calloc(stack)
                    .sType$Default()
                    .polygonMode(state == null ? VK_POLYGON_MODE_FILL : VulkanConst.toVk(state.getPolygonMode()))
                    .cullMode(PipelineState.cull(state, world != null && world.shadow()) ? VK_CULL_MODE_BACK_BIT : VK_CULL_MODE_NONE)
                    .frontFace(state == null ? VK_FRONT_FACE_COUNTER_CLOCKWISE : VK_FRONT_FACE_CLOCKWISE)
                    .lineWidth(1);
            // With the fullscreen depthFormat set, the test always passes and depth is written
            // unconditionally; with zero, testing is off, so the compare op has no effect.
            VkPipelineDepthStencilStateCreateInfo depthStencil = VkPipelineDepthStencilStateCreateInfo.calloc(stack)
                    .sType$Default()
                    .depthTestEnable(depthFormat != 0)
                    .depthWriteEnable(depthFormat != 0)
                    .depthCompareOp(depthFormat == 0 ? VK_COMPARE_OP_GREATER_OR_EQUAL : VK_COMPARE_OP_ALWAYS);
            int attachmentDepthFormat = depthFormat;
            // The world's depth format overrides depthFormat for the attachment; if depthState
            // returns null, the defaults above stay in place.
            if (world != null && world.depthFormat() != 0) {
                attachmentDepthFormat = world.depthFormat();
                DepthStencilState depth = PipelineState.depthState(state, true, world.shadow());
                if (depth != null) {
                    depthStencil.depthTestEnable(true)
                            .depthWriteEnable(depth.writeDepth())
                            .depthCompareOp(VulkanConst.toVk(depth.depthTest()));
                    // Depth bias is enabled exactly when either factor is non-zero, which is why
                    // RasterState can leave the enable flag out of its key.
                    raster.depthBiasEnable(depth.depthBiasConstant() != 0 || depth.depthBiasScaleFactor() != 0)
                            .depthBiasConstantFactor(depth.depthBiasConstant())
                            .depthBiasSlopeFactor(depth.depthBiasScaleFactor());
                }
            }
            // One slot per world vertex format, or one fullscreen binding, plus one for the zero
            // vertex binding; for example, three formats give four slots.
            int bindingCapacity = (world == null ? 1 : world.vertexFormats().size()) + 1;
            VkVertexInputBindingDescription.Buffer bindings = VkVertexInputBindingDescription.calloc(bindingCapacity, stack);
            VkVertexInputBindingDivisorDescriptionEXT.Buffer divisors = VkVertexInputBindingDivisorDescriptionEXT.calloc(bindingCapacity, stack);
            int bindingCount = 0;
            int divisorCount = 0;
            // A non-null state implies a WorldState. Binding numbers follow list positions, so a
            // null format leaves a gap rather than shifting later bindings.
            if (state != null) {
                for (int binding = 0; binding < world.vertexFormats().size(); binding++) {
                    VertexFormat format = world.vertexFormats().get(binding);
                    if (format == null) {
                        continue;
                    }
                    bindings.get(bindingCount++)
                            .binding(binding)
                            .stride(format.getVertexSize())
                            .inputRate(format.getStepRate() == 0 ? VK_VERTEX_INPUT_RATE_VERTEX : VK_VERTEX_INPUT_RATE_INSTANCE);
                    // Only instanced bindings get a divisor entry, and the divisor is clamped to
                    // at least one.
                    if (format.getStepRate() != 0) {
                        divisors.get(divisorCount++)
                                .binding(binding)
                                .divisor(Math.max(1, format.getStepRate()));
                    }
                }
            } else if (!attributes.isEmpty()) {
                // Fullscreen attributes all read binding 0, which needs a positive stride.
                if (vertexStride <= 0) {
                    throw new IllegalArgumentException("invalid fullscreen vertex stride");
                }
                bindings.get(bindingCount++)
                        .binding(0)
                        .stride(vertexStride)
                        .inputRate(VK_VERTEX_INPUT_RATE_VERTEX);
            }
            if (zeroVertexBuffer != 0) {
                // Stride 0 makes every vertex read the same bytes at offset 0 of the zero buffer.
                bindings.get(bindingCount++)
                        .binding(zeroVertexBinding)
                        .stride(0)
                        .inputRate(VK_VERTEX_INPUT_RATE_VERTEX);
            }
            VkPipelineVertexInputStateCreateInfo vertexInput = VkPipelineVertexInputStateCreateInfo.calloc(stack).sType$Default();
            if (bindingCount != 0) {
                // Limiting the buffer keeps the unused zeroed slots out of the create info.
                vertexInput.pVertexBindingDescriptions(bindings.limit(bindingCount));
            }
            if (divisorCount != 0) {
                // The divisor struct is chained only when at least one instanced binding exists.
                vertexInput.pNext(VkPipelineVertexInputDivisorStateCreateInfoEXT.calloc(stack)
                        .sType$Default()
                        .pVertexBindingDivisors(divisors.limit(divisorCount)));
            }
            if (!attributes.isEmpty()) {
                VkVertexInputAttributeDescription.Buffer descriptions = VkVertexInputAttributeDescription.calloc(attributes.size(), stack);
                for (int i = 0; i < attributes.size(); i++) {
                    Attribute attribute = attributes.get(i);
                    descriptions.get(i)
                            .location(attribute.location())
                            .binding(attribute.binding())
                            .format(attribute.format())
                            .offset(attribute.offset());
                }
                vertexInput.pVertexAttributeDescriptions(descriptions);
            }
            // More than eight color blend attachments are rejected before any attachment state is
            // built.
            if (blends.size() > 8) {
                throw new IllegalArgumentException("too many color blend attachments");
            }
            VkPipelineColorBlendStateCreateInfo colorBlend = VkPipelineColorBlendStateCreateInfo.calloc(stack).sType$Default();
            if (!blends.isEmpty()) {
                VkPipelineColorBlendAttachmentState.Buffer attachments = VkPipelineColorBlendAttachmentState.calloc(blends.size(), stack);
                for (int i = 0; i < blends.size(); i++) {
                    // An attachment is written only if its format is non-zero and its bit is set
                    // in the mask; a null mask means every attachment is written.
                    boolean writes = outputFormats[i] != 0 && (writtenAttachments == null || writtenAttachments.get(i));
                    int writeMask = PipelineState.colorMask(state, writes);
                    // Blending needs a non-zero write mask and a non-integer format; otherwise the
                    // attachment just stores its output.
                    BlendMode blend = writeMask != 0 && !INTEGER_COLOR_FORMATS.contains(outputFormats[i]) ?
                            blends.get(i) : null;
                    if (blend != null) {
                        VkFormatProperties properties = VkFormatProperties.calloc(stack);
                        // Blending is also turned off when the device does not report the blend
                        // feature for optimal tiling of this format.
                        vkGetPhysicalDeviceFormatProperties(device.getPhysicalDevice(), outputFormats[i], properties);
                        if ((properties.optimalTilingFeatures() & VK_FORMAT_FEATURE_COLOR_ATTACHMENT_BLEND_BIT) == 0) {
                            blend = null;
                            if (UNSUPPORTED_BLEND_FORMATS.add(outputFormats[i])) {
                                Iris.logger.warn("Blending is not supported for Vulkan format {}." +
                                        " Disabling blending for attachments using this format.", outputFormats[i]);
                            }
                        }
                    }
                    // A disabled blend still gets ONE/ZERO factors with ADD, meaning the source
                    // replaces the destination.
                    attachments.get(i)
                            .blendEnable(blend != null)
                            .srcColorBlendFactor(blend == null ? VK_BLEND_FACTOR_ONE : BlendModeFunction.toVk(blend.srcRgb()))
                            .dstColorBlendFactor(blend == null ? VK_BLEND_FACTOR_ZERO : BlendModeFunction.toVk(blend.dstRgb()))
                            .colorBlendOp(VK_BLEND_OP_ADD)
                            .srcAlphaBlendFactor(blend == null ? VK_BLEND_FACTOR_ONE : BlendModeFunction.toVk(blend.srcAlpha()))
                            .dstAlphaBlendFactor(blend == null ? VK_BLEND_FACTOR_ZERO : BlendModeFunction.toVk(blend.dstAlpha()))
                            .alphaBlendOp(VK_BLEND_OP_ADD)
                            .colorWriteMask(writeMask);
                }
                colorBlend.pAttachments(attachments);
            }
            // Render-pass mode looks up a render pass keyed by the color and depth formats;
            // dynamic rendering uses 0 and describes the formats in VkPipelineRenderingCreateInfo
            // instead.
            long renderPass = dynamic ? 0 : ((VulkanRenderBackend) Iris.getRenderBackend()).getRenderPassCache().get(outputFormats, attachmentDepthFormat);
            VkGraphicsPipelineCreateInfo.Buffer info = VkGraphicsPipelineCreateInfo.calloc(1, stack)
                    .sType$Default()
                    .renderPass(renderPass)
                    .pStages(shaderStages)
                    .pVertexInputState(vertexInput)
                    .pInputAssemblyState(VkPipelineInputAssemblyStateCreateInfo.calloc(stack)
                            .sType$Default()
                            .topology(tessellation ? VK_PRIMITIVE_TOPOLOGY_PATCH_LIST : state == null ? VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST : VulkanConst.toVk(state.getPrimitiveTopology())))
                    .pViewportState(VkPipelineViewportStateCreateInfo.calloc(stack).sType$Default().viewportCount(1).scissorCount(1))
                    .pRasterizationState(raster)
                    .pMultisampleState(VkPipelineMultisampleStateCreateInfo.calloc(stack)
                            .sType$Default()
                            .rasterizationSamples(VK_SAMPLE_COUNT_1_BIT))
                    .pDepthStencilState(depthStencil)
                    .pColorBlendState(colorBlend)
                    .pDynamicState(VkPipelineDynamicStateCreateInfo.calloc(stack)
                            .sType$Default()
                            .pDynamicStates(stack.ints(VK_DYNAMIC_STATE_VIEWPORT, VK_DYNAMIC_STATE_SCISSOR)))
                    .layout(pipelineLayout);
            if (dynamic) {
                VkPipelineRenderingCreateInfo rendering = VkPipelineRenderingCreateInfo.calloc(stack)
                        .sType$Default()
                        .depthAttachmentFormat(attachmentDepthFormat);
                if (outputFormats.length != 0) {
                    rendering.pColorAttachmentFormats(stack.ints(outputFormats));
                }
                info.pNext(rendering);
            }
            if (tessellation) {
                // Patches always have three control points, and the domain origin is lower-left.
                info.pTessellationState(VkPipelineTessellationStateCreateInfo.calloc(stack)
                        .sType$Default()
                        .patchControlPoints(3)
                        .pNext(VkPipelineTessellationDomainOriginStateCreateInfo.calloc(stack)
                                .sType$Default()
                                .domainOrigin(VK_TESSELLATION_DOMAIN_ORIGIN_LOWER_LEFT)));
            }
            if (library != null) {
                // Only the vertex input and fragment output interfaces are built here; the shader stages come from the library.
                info.flags(VK_PIPELINE_CREATE_LIBRARY_BIT_KHR | VK_PIPELINE_CREATE_RETAIN_LINK_TIME_OPTIMIZATION_INFO_BIT_EXT)
                        .pNext(VkGraphicsPipelineLibraryCreateInfoEXT.calloc(stack)
                                .sType$Default()
                                .flags(VK_GRAPHICS_PIPELINE_LIBRARY_VERTEX_INPUT_INTERFACE_BIT_EXT | VK_GRAPHICS_PIPELINE_LIBRARY_FRAGMENT_OUTPUT_INTERFACE_BIT_EXT))
                        .pStages(null)
                        .pViewportState(null)
                        .pRasterizationState(null)
                        .pDepthStencilState(null)
                        .pTessellationState(null)
                        .pDynamicState(null);
            }
            // The handle is cleared before creation and stored before check throws, so the catch
            // block's close destroys any handle the call left behind.
            handle.put(0, VK_NULL_HANDLE);
            int result = vkCreateGraphicsPipelines(device, VK_NULL_HANDLE, info, null, handle);
            pipeline = handle.get(0);
            check(result, "create graphics pipeline" + (library != null ? " library" : ""));
            if (library != null) {
                // The interface library moves to stateLibrary, and pipeline is cleared so a failed
                // link cannot make close destroy the same handle twice.
                stateLibrary = pipeline;
                pipeline = VK_NULL_HANDLE;
                // Links the cached pre-rasterization library for this raster state, the cached
                // fragment library for this depth state, and the interface library, with link-time
                // optimization requested.
                VkGraphicsPipelineCreateInfo.Buffer link = VkGraphicsPipelineCreateInfo.calloc(1, stack)
                        .sType$Default()
                        .renderPass(renderPass)
                        .layout(pipelineLayout)
                        .flags(VK_PIPELINE_CREATE_LINK_TIME_OPTIMIZATION_BIT_EXT)
                        .pNext(VkPipelineLibraryCreateInfoKHR.calloc(stack)
                                .sType$Default()
                                .pLibraries(stack.longs(
                                        library.preRaster(raster, renderPass),
                                        library.fragment(depthStencil, renderPass),
                                        stateLibrary)));
                handle.put(0, VK_NULL_HANDLE);
                result = vkCreateGraphicsPipelines(device, VK_NULL_HANDLE, link, null, handle);
                pipeline = handle.get(0);
                check(result, "link graphics pipeline libraries");
            }
        } catch (RuntimeException | Error exception) {
            close();
            throw exception;
        } finally {
            // Shader modules are not kept once pipeline creation has been attempted, on success
            // and on failure alike.
            for (long module : modules) {
                vkDestroyShaderModule(device, module, null);
            }
        }
    }

    /**
     * Turns any result other than VK_SUCCESS into an IllegalStateException naming the operation
     * and the raw VkResult.
     */
    private static void check(int result, String operation) {
        if (result != VK_SUCCESS) {
            throw new IllegalStateException("failed to " + operation + ": VkResult " + result);
        }
    }

    private static long createModule(VkDevice device, MemoryStack stack, ByteBuffer spirv) {
        // The buffer must be direct, non-empty and a whole number of 32-bit SPIR-V words; for
        // example, 1022 bytes is rejected.
        if (!spirv.isDirect() || spirv.remaining() == 0 || (spirv.remaining() & 3) != 0) {
            throw new IllegalArgumentException("invalid SPIR-V buffer");
        }
        LongBuffer handle = stack.mallocLong(1);
        check(vkCreateShaderModule(device, VkShaderModuleCreateInfo.calloc(stack)
                        .sType$Default()
                        .pCode(spirv), null, handle),
                "create fullscreen shader module");
        return handle.get(0);
    }

    public void pushConstants(VkCommandBuffer command, ByteBuffer data) {
        // Accepts 4 to 128 bytes in multiples of four, always written at offset 0 to every stage
        // of the layout's single range.
        if (data.remaining() > 128 || data.remaining() == 0 || (data.remaining() & 3) != 0) {
            throw new IllegalArgumentException("invalid graphics push constants");
        }
        vkCmdPushConstants(command, pipelineLayout,
                VK_SHADER_STAGE_VERTEX_BIT | VK_SHADER_STAGE_TESSELLATION_CONTROL_BIT | VK_SHADER_STAGE_TESSELLATION_EVALUATION_BIT | VK_SHADER_STAGE_GEOMETRY_BIT | VK_SHADER_STAGE_FRAGMENT_BIT, 0, data);
    }

    /**
     * Binds the frame descriptor sets against this pipeline's layout; unlike bind, it checks
     * nothing.
     */
    public void bindFrame(VkCommandBuffer command, VulkanResourceSets.Snapshot frame) {
        frame.bind(command, pipelineLayout);
    }

    /**
     * Checks that the pipeline is live, that the command buffer belongs to the same device, and
     * that the descriptors match what the pipeline was built with; it then binds uniforms, the
     * sampler heap, the pipeline and the zero vertex buffer, in that order.
     */
    public void bind(VkCommandBuffer commandBuffer, VulkanSamplerHeap.Snapshot heap, VulkanResourceSets.Snapshot uniforms) {
        if (pipeline == VK_NULL_HANDLE || commandBuffer.getDevice() != device) {
            throw new IllegalStateException("invalid graphics pipeline binding");
        }
        // Uniform ownership is compared by reference, so the snapshot must come from the same
        // VulkanResourceSets instance, or both must be null.
        if ((uniforms == null ? null : uniforms.owner()) != uniformSets || !heapLayout.equals(heap.layout())) {
            throw new IllegalArgumentException("graphics descriptors do not match the pipeline");
        }
        if (uniforms != null) {
            uniforms.bind(commandBuffer, pipelineLayout);
        }
        heap.bind(commandBuffer, pipelineLayout, VK_PIPELINE_BIND_POINT_GRAPHICS);
        vkCmdBindPipeline(commandBuffer, VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline);
        if (zeroVertexBuffer != 0) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                vkCmdBindVertexBuffers(commandBuffer, zeroVertexBinding, stack.longs(zeroVertexBuffer), stack.longs(0));
            }
        }
    }

    @Override
    public void close() {
        // Safe to call more than once: every handle is cleared after it is destroyed.
        if (pipeline != VK_NULL_HANDLE) {
            vkDestroyPipeline(device, pipeline, null);
        }
        if (stateLibrary != VK_NULL_HANDLE) {
            vkDestroyPipeline(device, stateLibrary, null);
        }
        if (!sharedLayout && pipelineLayout != VK_NULL_HANDLE) {
            vkDestroyPipelineLayout(device, pipelineLayout, null);
        }
        if (emptySetLayout != VK_NULL_HANDLE) {
            vkDestroyDescriptorSetLayout(device, emptySetLayout, null);
        }
        emptySetLayout = VK_NULL_HANDLE;
        pipelineLayout = VK_NULL_HANDLE;
        stateLibrary = VK_NULL_HANDLE;
        pipeline = VK_NULL_HANDLE;
        if (shaderLibrary != null) {
            // Drops this pipeline's reference; the ShaderLibrary releases its resources only when
            // its last reference goes.
            shaderLibrary.close();
            shaderLibrary = null;
        }
    }

    /**
     * Wraps one pipeline library handle with a reference count that starts at one for its creator.
     */
    public static class PipelineLibrary implements AutoCloseable {
        private final VkDevice device;
        private final long pipeline;
        private final AtomicInteger references = new AtomicInteger(1);

        public PipelineLibrary(VkDevice device, long pipeline) {
            this.device = device;
            this.pipeline = pipeline;
        }

        public PipelineLibrary retain() {
            // Compare-and-set loop: it retries if the count changes between the read and the
            // update, and it fails once the count has reached zero.
            while (true) {
                int references = this.references.get();
                if (references == 0) {
                    throw new IllegalStateException("pipeline library is closed");
                }
                if (this.references.compareAndSet(references, references + 1)) {
                    return this;
                }
            }
        }

        /**
         * True when only the creator's reference is left.
         */
        public boolean isUnused() {
            return references.get() == 1;
        }

        @Override
        public void close() {
            // The count is clamped at zero, so only the close that takes it from one to zero
            // destroys the pipeline; for example, created (1), retain (2), close (1), close
            // destroys (0), and a further close stays at 0.
            if (references.getAndUpdate(references -> Math.max(0, references - 1)) == 1) {
                vkDestroyPipeline(device, pipeline, null);
            }
        }
    }

    /**
     * Holds the shader modules and the pipeline layout shared by linked pipelines, and caches
     * pre-rasterization and fragment libraries by the state each depends on. Sources are split
     * into vertex-side and fragment hashes so each kind of library is cached only under the
     * shaders it contains.
     */
    public static class ShaderLibrary implements AutoCloseable {
        private final VulkanShaderCache cache;
        private final Map<PatchShaderType, HashCode> vertexSources;
        private final Map<PatchShaderType, HashCode> fragmentSources;
        private final VkDevice device;
        private final LibraryLayout layout;
        private final VulkanSamplerHeap heap;
        private final boolean tessellation;
        /**
         * EnumMap iterates in enum order, which fixes the order of stages in libraryInfo.
         */
        private final Map<PatchShaderType, Long> modules = new EnumMap<>(PatchShaderType.class);
        private final Map<RasterState, PipelineLibrary> preRaster = new ConcurrentHashMap<>();
        private final Map<DepthState, PipelineLibrary> fragments = new ConcurrentHashMap<>();
        private final AtomicInteger references = new AtomicInteger(1);
        private final long pipelineLayout;

        public ShaderLibrary(VulkanShaderCache cache, Map<PatchShaderType, HashCode> sources,
                             VkDevice device, VulkanSamplerHeap heap, VulkanResourceSets uniformSets,
                             Map<PatchShaderType, ByteBuffer> stages, VulkanResourceSets frameSets) {
            this.cache = cache;
            // Every source except the fragment one keys the pre-rasterization libraries.
            var vertex = new EnumMap<PatchShaderType, HashCode>(PatchShaderType.class);
            vertex.putAll(sources);
            vertex.remove(PatchShaderType.FRAGMENT);
            this.vertexSources = Map.copyOf(vertex);
            this.fragmentSources = sources.containsKey(PatchShaderType.FRAGMENT) ?
                    Map.of(PatchShaderType.FRAGMENT, sources.get(PatchShaderType.FRAGMENT)) : Map.of();
            this.device = device;
            this.layout = LibraryLayout.of(heap, uniformSets, frameSets);
            tessellation = stages.containsKey(PatchShaderType.TESS_CONTROL);
            // Same stage rules as the one-step pipeline: vertex and fragment required, no compute,
            // and both tessellation stages or neither.
            if (!stages.containsKey(PatchShaderType.VERTEX) || !stages.containsKey(PatchShaderType.FRAGMENT) ||
                    stages.containsKey(PatchShaderType.COMPUTE) || tessellation != stages.containsKey(PatchShaderType.TESS_EVAL)) {
                throw new IllegalArgumentException("invalid graphics shader stages");
            }
            // Paired with releaseLayouts in close, which also runs when construction fails inside
            // the try block.
            heap.retainLayouts();
            this.heap = heap;
            long emptyLayout = VK_NULL_HANDLE;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                var handle = stack.mallocLong(1);
                if (uniformSets == null) {
                    // The empty set layout is only needed to create the pipeline layout; the
                    // finally block destroys it at the end of the constructor.
                    check(vkCreateDescriptorSetLayout(device, VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default(), null, handle), "create empty resource set layout");
                    emptyLayout = handle.get(0);
                }
                check(vkCreatePipelineLayout(device, VkPipelineLayoutCreateInfo.calloc(stack).sType$Default()
                                .pPushConstantRanges(VkPushConstantRange.calloc(1, stack).stageFlags(VK_SHADER_STAGE_VERTEX_BIT | VK_SHADER_STAGE_TESSELLATION_CONTROL_BIT | VK_SHADER_STAGE_TESSELLATION_EVALUATION_BIT | VK_SHADER_STAGE_GEOMETRY_BIT | VK_SHADER_STAGE_FRAGMENT_BIT).offset(0).size(128))
                                .pSetLayouts(heap.pipelineSetLayouts(stack, uniformSets == null ? emptyLayout : uniformSets.setLayout(), frameSets == null ? VK_NULL_HANDLE : frameSets.setLayout())),
                        null, handle), "create shader library layout");
                pipelineLayout = handle.get(0);
                // If creating any module fails, the catch block's close destroys the modules
                // created so far.
                stages.forEach((stage, spirv) -> modules.put(stage, createModule(device, stack, spirv)));
            } catch (RuntimeException | Error error) {
                // The count is still one here, so close performs the full cleanup, including
                // releasing the heap layouts.
                close();
                throw error;
            } finally {
                if (emptyLayout != VK_NULL_HANDLE) {
                    vkDestroyDescriptorSetLayout(device, emptyLayout, null);
                }
            }
        }

        /**
         * One pre-rasterization library per distinct raster state and render pass, built from this
         * library's layout and the vertex-side modules.
         */
        private long preRaster(VkPipelineRasterizationStateCreateInfo state, long renderPass) {
            RasterState key = new RasterState(state.polygonMode(), state.cullMode(), state.frontFace(),
                    state.depthBiasConstantFactor(), state.depthBiasSlopeFactor(), renderPass);
            return preRaster.computeIfAbsent(key, unused -> {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    // Viewport and scissor stay dynamic here as well, matching the one-step
                    // pipeline.
                    VkGraphicsPipelineCreateInfo.Buffer info = libraryInfo(stack, false, renderPass)
                            .pRasterizationState(state)
                            .pViewportState(VkPipelineViewportStateCreateInfo.calloc(stack).sType$Default().viewportCount(1).scissorCount(1))
                            .pDynamicState(VkPipelineDynamicStateCreateInfo.calloc(stack).sType$Default().pDynamicStates(stack.ints(VK_DYNAMIC_STATE_VIEWPORT, VK_DYNAMIC_STATE_SCISSOR)));
                    if (tessellation) {
                        info.pTessellationState(VkPipelineTessellationStateCreateInfo.calloc(stack)
                                .sType$Default()
                                .patchControlPoints(3)
                                .pNext(VkPipelineTessellationDomainOriginStateCreateInfo.calloc(stack).sType$Default().domainOrigin(VK_TESSELLATION_DOMAIN_ORIGIN_LOWER_LEFT)));
                    }
                    return compile(stack, info, vertexSources, key);
                }
            }).pipeline;
        }

        private long fragment(VkPipelineDepthStencilStateCreateInfo state, long renderPass) {
            // One fragment-shader library per distinct depth test, depth write, compare op and
            // render pass.
            DepthState key = new DepthState(state.depthTestEnable(), state.depthWriteEnable(), state.depthCompareOp(), renderPass);
            return fragments.computeIfAbsent(key, unused -> {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    return compile(stack, libraryInfo(stack, true, renderPass)
                            .pDepthStencilState(state)
                            .pMultisampleState(VkPipelineMultisampleStateCreateInfo.calloc(stack).sType$Default().rasterizationSamples(VK_SAMPLE_COUNT_1_BIT)), fragmentSources, key);
                }
            }).pipeline;
        }

        private VkGraphicsPipelineCreateInfo.Buffer libraryInfo(MemoryStack stack, boolean fragment, long renderPass) {
            // The fragment library gets the single fragment stage and the pre-rasterization
            // library gets all the rest; for example, four modules with tessellation give three
            // stages.
            VkPipelineShaderStageCreateInfo.Buffer stages = VkPipelineShaderStageCreateInfo.calloc(fragment ? 1 : modules.size() - 1, stack);
            int index = 0;
            for (Map.Entry<PatchShaderType, Long> entry : modules.entrySet()) {
                // Keeps an entry when its is-fragment result equals the requested kind.
                if ((entry.getKey() == PatchShaderType.FRAGMENT) == fragment) {
                    stages.get(index++)
                            .sType$Default()
                            .stage(VulkanShaderCompiler.stageFlag(entry.getKey()))
                            .module(entry.getValue())
                            .pName(stack.UTF8("main"));
                }
            }
            return VkGraphicsPipelineCreateInfo.calloc(1, stack)
                    .sType$Default()
                    .renderPass(renderPass)
                    .layout(pipelineLayout)
                    .pStages(stages)
                    .flags(VK_PIPELINE_CREATE_LIBRARY_BIT_KHR | VK_PIPELINE_CREATE_RETAIN_LINK_TIME_OPTIMIZATION_INFO_BIT_EXT)
                    .pNext(VkGraphicsPipelineLibraryCreateInfoEXT.calloc(stack).sType$Default().flags(fragment ?
                            VK_GRAPHICS_PIPELINE_LIBRARY_FRAGMENT_SHADER_BIT_EXT : VK_GRAPHICS_PIPELINE_LIBRARY_PRE_RASTERIZATION_SHADERS_BIT_EXT));
        }

        private PipelineLibrary compile(MemoryStack stack, VkGraphicsPipelineCreateInfo.Buffer info,
                                        Map<PatchShaderType, HashCode> sources, Object state) {
            // Passes the build to the shader cache together with the source hashes, layout and
            // state key; the cache decides whether to call the supplier.
            return cache.acquirePipelineLibrary(sources, layout, state, () -> compile(stack, info));
        }

        private long compile(MemoryStack stack, VkGraphicsPipelineCreateInfo.Buffer info) {
            LongBuffer pipeline = stack.callocLong(1);
            int result = vkCreateGraphicsPipelines(device, VK_NULL_HANDLE, info, null, pipeline);
            if (result != VK_SUCCESS) {
                // A handle left behind by a failed creation is destroyed before check throws.
                if (pipeline.get(0) != VK_NULL_HANDLE) {
                    vkDestroyPipeline(device, pipeline.get(0), null);
                }
                check(result, "create shader library");
            }
            return pipeline.get(0);
        }

        /**
         * Same compare-and-set retain as PipelineLibrary; each linked pipeline retains one
         * reference.
         */
        public ShaderLibrary retain() {
            while (true) {
                int references = this.references.get();
                if (references == 0) {
                    throw new IllegalStateException("shader library is closed");
                }
                if (this.references.compareAndSet(references, references + 1)) {
                    return this;
                }
            }
        }

        public boolean isUnused() {
            return references.get() == 1;
        }

        @Override
        public void close() {
            // The last reference closes every cached library, destroys the modules and layout, and
            // releases the heap layouts.
            if (references.getAndUpdate(references -> Math.max(0, references - 1)) == 1) {
                preRaster.values().forEach(PipelineLibrary::close);
                fragments.values().forEach(PipelineLibrary::close);
                modules.values().forEach(module -> vkDestroyShaderModule(device, module, null));
                if (pipelineLayout != VK_NULL_HANDLE) {
                    vkDestroyPipelineLayout(device, pipelineLayout, null);
                }
                heap.releaseLayouts();
            }
        }

        /**
         * Value key for pre-rasterization libraries; the render pass is part of it so libraries
         * built for different render passes stay separate.
         */
        public record RasterState(int polygonMode, int cullMode, int frontFace, float biasConstant,
                                  float biasSlope, long renderPass) {
        }

        /**
         * Value key for fragment libraries, with the render pass included for the same reason.
         */
        public record DepthState(boolean test, boolean write, int compare, long renderPass) {
        }
    }

    /**
     * Describes the resource interface by value: uniform and frame bindings plus per-type binding
     * counts of the sampler heaps. Two layouts built from different objects are equal when these
     * values match.
     */
    public record LibraryLayout(List<VulkanResourceSets.LayoutBinding> uniforms,
                                Map<SamplerHeapLayout.Type, Integer> heaps,
                                Map<SamplerHeapLayout.Type, Integer> draws,
                                List<VulkanResourceSets.LayoutBinding> frame) {
        public static LibraryLayout of(VulkanSamplerHeap heap, VulkanResourceSets uniforms, VulkanResourceSets frame) {
            EnumMap<SamplerHeapLayout.Type, Integer> heaps = new EnumMap<>(SamplerHeapLayout.Type.class);
            heap.layout().heaps().forEach((type, bindings) -> heaps.put(type, bindings.size()));
            EnumMap<SamplerHeapLayout.Type, Integer> draws = new EnumMap<>(SamplerHeapLayout.Type.class);
            heap.layout().drawHeaps().forEach((type, bindings) -> draws.put(type, bindings.size()));
            // Missing uniforms become an empty list, while a missing frame set stays null.
            return new LibraryLayout(uniforms == null ? List.of() : uniforms.getLayoutBindings(), Map.copyOf(heaps),
                    Map.copyOf(draws), frame == null ? null : frame.getLayoutBindings());
        }
    }

    public record WorldState(RenderPipeline pipeline, int depthFormat, boolean shadow, long zeroVertexBuffer,
                             List<VertexFormat> vertexFormats) {
        public WorldState {
            // The copy stops later changes to the caller's list from affecting the pipeline. It
            // keeps null entries, which List.copyOf would reject, and the constructor skips those
            // nulls when it builds bindings.
            vertexFormats = Collections.unmodifiableList(new ArrayList<>(vertexFormats));
        }
    }

    public record Attribute(int location, int binding, int format, int offset) {
        public Attribute {
            // Location, binding and offset must be non-negative; the format code is passed to
            // Vulkan unchecked.
            if (location < 0 || binding < 0 || offset < 0) {
                throw new IllegalArgumentException("invalid vertex attribute");
            }
        }
    }
}
