/*
 * Builds mipmap chains for color textures on the Vulkan backend by recording compute dispatches.
 * The first generate for a format creates the shared descriptor set layout, pipeline layout,
 * sampler and counter buffer, then compiles a pair of compute pipelines for that format. The first
 * generate for a texture creates one view per level and a descriptor pool. Each dispatch reads one
 * base level and writes up to twelve following levels, using the downsampler program when sizes
 * halve evenly and the area program otherwise. release frees one texture's resources, and close
 * frees everything, handing Vulkan handle destruction to a queued callback.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTextureView;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.irisshaders.iris.backend.PipelineState;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkComputePipelineCreateInfo;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkFormatProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties2;
import org.lwjgl.vulkan.VkPhysicalDeviceSubgroupProperties;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPushConstantRange;
import org.lwjgl.vulkan.VkSamplerCreateInfo;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

public class VulkanColorMipmaps implements AutoCloseable {
    /**
     * Number of storage image slots in binding 1, and so the most levels one dispatch can write;
     * supports also requires the device to allow this many storage images per stage and per set.
     */
    private static final int MAX_MIPS = 12;

    private final Map<GpuFormat, Boolean> supported = new EnumMap<>(GpuFormat.class);
    /**
     * Spd and area pipelines per format, created on first use and destroyed only by close.
     */
    private final Map<GpuFormat, Pipelines> pipelines = new EnumMap<>(GpuFormat.class);
    /**
     * Per-texture views, descriptor pool and cached sets, keyed by object identity; entries leave
     * only through release or close.
     */
    private final Map<GpuTexture, MipResources> resources = new IdentityHashMap<>();

    /**
     * Four-byte storage buffer bound at binding 2 of every descriptor set, shared by all textures
     * and formats.
     */
    private VulkanStorageBuffer counter;
    private long setLayout;
    /**
     * Pipeline layout handle; non-zero means initialize has run, and close resets it to zero so a
     * later call initializes again.
     */
    private long layout;
    private long sampler;
    /**
     * True when compute shaders support quad subgroup operations; when false the shader header
     * defines FFX_SPD_NO_WAVE_OPERATIONS.
     */
    private boolean subgroups;

    /**
     * Loads shader text from the classpath under /assets/iris/shaders/mipmaps/, throwing
     * IllegalStateException when absent and wrapping read errors in UncheckedIOException.
     */
    private static String read(String name) {
        try (InputStream stream = VulkanColorMipmaps.class.getResourceAsStream("/assets/iris/shaders/mipmaps/" + name)) {
            if (stream == null) {
                throw new IllegalStateException("missing mipmap shader: " + name);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Counts exact halvings from this size: a side of 1 stays 1, and any odd side above 1 stops
     * the count. The cap is the remaining levels, lowered to 6 when the longer side exceeds 4096.
     * A two-dimensional size also stops at the first halving that makes either side 1. Example:
     * 1920x1080 goes to 960x540, 480x270, 240x135, then 135 is odd, giving 3; 4x2 gives 2x1 and
     * stops at 1.
     */
    private static int consecutiveMips(int width, int height, int remaining) {
        int limit = Math.min(remaining, Math.max(width, height) > 4096 ? 6 : MAX_MIPS);
        int count = 0;
        boolean oneDimensional = width == 1 || height == 1;
        while (count < limit && (width == 1 || width % 2 == 0) && (height == 1 || height % 2 == 0)) {
            width = Math.max(1, width / 2);
            height = Math.max(1, height / 2);
            count++;
            if (!oneDimensional && (width == 1 || height == 1)) {
                break;
            }
        }
        return count;
    }

    /**
     * Turns any result other than VK_SUCCESS into an IllegalStateException carrying the numeric
     * code.
     */
    private static void check(int result) {
        if (result != VK10.VK_SUCCESS) {
            throw new IllegalStateException("Vulkan mipmap error: " + result);
        }
    }

    /**
     * Rejects formats without a color aspect, with three components, integer formats and three
     * packed formats. Any other format needs sampled and storage image support under optimal
     * tiling, and the device needs at least MAX_MIPS storage images per stage and per set plus 256
     * compute invocations and x workgroup size. The answer is cached per format.
     */
    public boolean supports(GpuFormat format) {
        return supported.computeIfAbsent(format, candidate -> {
            if (!candidate.hasColorAspect() || candidate.componentCount() == 3
                || PipelineState.isInteger(candidate) || candidate == GpuFormat.IRIS_RGB565_UNORM
                || candidate == GpuFormat.IRIS_RGB5A1_UNORM || candidate == GpuFormat.IRIS_RGB9E5_FLOAT) {
                return false;
            }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkDevice device = VulkanCommandBridge.getDevice().vkDevice();
                VkFormatProperties properties = VkFormatProperties.calloc(stack);
                VK10.vkGetPhysicalDeviceFormatProperties(
                    device.getPhysicalDevice(),
                    VulkanConst.toVk(candidate),
                    properties
                );
                int required = VK10.VK_FORMAT_FEATURE_SAMPLED_IMAGE_BIT
                    | VK10.VK_FORMAT_FEATURE_STORAGE_IMAGE_BIT;
                VkPhysicalDeviceProperties2 limits = VkPhysicalDeviceProperties2.calloc(stack)
                    .sType$Default();
                VK11.vkGetPhysicalDeviceProperties2(device.getPhysicalDevice(), limits);
                return (properties.optimalTilingFeatures() & required) == required
                    && limits.properties().limits().maxPerStageDescriptorStorageImages() >= MAX_MIPS
                    && limits.properties().limits().maxDescriptorSetStorageImages() >= MAX_MIPS
                    && limits.properties().limits().maxComputeWorkGroupInvocations() >= 256
                    && limits.properties().limits().maxComputeWorkGroupSize(0) >= 256;
            }
        });
    }

    /**
     * Returns at once until close resets layout. Binding 0 is the sampled base level, binding 1
     * the MAX_MIPS output images, binding 2 the counter buffer, all compute-only. The 20-byte push
     * range holds five 32-bit values matching the shader's Parameters block: sourceSize as two
     * ints, mips, numWorkGroups, initialMips. On failure close releases what was already created
     * before rethrowing.
     */
    private void initialize() {
        if (layout != 0) {
            return;
        }
        VkDevice device = VulkanCommandBridge.getDevice().vkDevice();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Subgroup properties are read by chaining this struct into pNext of the properties2
            // query.
            VkPhysicalDeviceSubgroupProperties subgroup = VkPhysicalDeviceSubgroupProperties.calloc(stack)
                .sType$Default();
            VkPhysicalDeviceProperties2 properties = VkPhysicalDeviceProperties2.calloc(stack)
                .sType$Default()
                .pNext(subgroup);
            VK11.vkGetPhysicalDeviceProperties2(device.getPhysicalDevice(), properties);
            subgroups = (subgroup.supportedStages() & VK10.VK_SHADER_STAGE_COMPUTE_BIT) != 0
                && (subgroup.supportedOperations() & VK11.VK_SUBGROUP_FEATURE_QUAD_BIT) != 0;

            VkDescriptorSetLayoutBinding.Buffer bindings =
                VkDescriptorSetLayoutBinding.calloc(3, stack);
            bindings.get(0).binding(0).descriptorType(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                .descriptorCount(1).stageFlags(VK10.VK_SHADER_STAGE_COMPUTE_BIT);
            bindings.get(1).binding(1).descriptorType(VK10.VK_DESCRIPTOR_TYPE_STORAGE_IMAGE)
                .descriptorCount(MAX_MIPS).stageFlags(VK10.VK_SHADER_STAGE_COMPUTE_BIT);
            bindings.get(2).binding(2).descriptorType(VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
                .descriptorCount(1).stageFlags(VK10.VK_SHADER_STAGE_COMPUTE_BIT);
            LongBuffer handle = stack.mallocLong(1);
            check(VK10.vkCreateDescriptorSetLayout(device,
                VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default().pBindings(bindings),
                null, handle));
            setLayout = handle.get(0);
            check(VK10.vkCreatePipelineLayout(device,
                VkPipelineLayoutCreateInfo.calloc(stack)
                    .sType$Default()
                    .pSetLayouts(stack.longs(setLayout))
                    .pPushConstantRanges(VkPushConstantRange.calloc(1, stack)
                        .stageFlags(VK10.VK_SHADER_STAGE_COMPUTE_BIT)
                        .size(20)),
                null, handle));
            layout = handle.get(0);
            check(VK10.vkCreateSampler(device,
                VkSamplerCreateInfo.calloc(stack).sType$Default()
                    .minFilter(VK10.VK_FILTER_NEAREST)
                    .magFilter(VK10.VK_FILTER_NEAREST)
                    .mipmapMode(VK10.VK_SAMPLER_MIPMAP_MODE_NEAREST)
                    .addressModeU(VK10.VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE)
                    .addressModeV(VK10.VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE)
                    .addressModeW(VK10.VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE),
                null, handle));
            sampler = handle.get(0);
            // Its size matches the 4-byte range written into every descriptor set.
            counter = new VulkanStorageBuffer(VulkanCommandBridge.getDevice(), "Iris mipmap counter", 4L, null);
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        }
    }

    /**
     * The image format qualifier comes from the format name: RGB10A2_UNORM and RG11B10_FLOAT are
     * mapped explicitly, otherwise the lowercased name drops _unorm and turns _float into f, so a
     * name like RGBA16_FLOAT becomes rgba16f. Both programs share the header, the generated
     * accessors and tail.glsl; spd also includes ffx_core.h and spd.glsl with ffx_spd.h spliced in
     * at its // FFX_SPD marker. If area fails to compile, the spd pipeline already made is
     * destroyed.
     */
    private Pipelines createPipelines(GpuFormat format) {
        initialize();
        String qualifier = switch (format) {
            case RGB10A2_UNORM -> "rgb10_a2";
            case RG11B10_FLOAT -> "r11f_g11f_b10f";
            default -> format.name().toLowerCase(Locale.ROOT).replace("_unorm", "").replace("_float", "f");
        };
        String header = "#version 450\n" + (subgroups ? "" : "#define FFX_SPD_NO_WAVE_OPERATIONS\n") + """
            layout(set = 0, binding = 0) uniform sampler2D sourceImage;
            layout(%s, set = 0, binding = 1) coherent uniform image2D mipImages[%d];
            layout(std430, set = 0, binding = 2) coherent buffer Counter { uint counter; };
            layout(push_constant) uniform Parameters { ivec2 sourceSize; uint mips; uint numWorkGroups; uint initialMips; };
            """.formatted(qualifier, MAX_MIPS);

        // storeMip(m) writes output slot m, which descriptorSet binds to level base+m+1, while
        // loadMip(m) reads level base+m: 0 is the sampled source and m above 0 is mipImages[m-1].
        // Each slot has its own switch case with a constant index; unmatched loads return zero.
        StringBuilder accessors = new StringBuilder(
            "void storeMip(uint mip, ivec2 tex, vec4 value) { switch (mip) {\n");
        for (int i = 0; i < MAX_MIPS; i++) {
            accessors.append("case ").append(i).append(": imageStore(mipImages[").append(i)
                .append("], tex, value); break;\n");
        }
        accessors.append("}}\n");
        accessors.append("vec4 loadMip(uint mip, ivec2 tex) { switch (mip) {\ncase 0: return texelFetch(sourceImage, tex, 0);\n");
        for (int i = 0; i < MAX_MIPS - 1; i++) {
            accessors.append("case ").append(i + 1)
                .append(": return imageLoad(mipImages[").append(i).append("], tex);\n");
        }
        accessors.append("} return vec4(0.0); }\n");

        String reductions = accessors + read("tail.glsl");
        long spd = 0;
        try (VulkanShaderCompiler compiler = new VulkanShaderCompiler()) {
            spd = compile(compiler, "spd", header + read("ffx_core.h") + reductions
                + read("spd.glsl").replace("// FFX_SPD", read("ffx_spd.h")));
            return new Pipelines(spd, compile(compiler, "area", header + reductions + read("area.glsl")));
        } catch (RuntimeException | Error failure) {
            if (spd != 0) {
                VK10.vkDestroyPipeline(VulkanCommandBridge.getDevice().vkDevice(), spd, null);
            }
            throw failure;
        }
    }

    /**
     * Compiles GLSL to SPIR-V, wraps it in a shader module and builds a compute pipeline with
     * entry point main on the shared pipeline layout, so initialize must already have run. The
     * module is destroyed in finally whether or not creation succeeds, and the SPIR-V buffer
     * returned by the compiler is freed here.
     */
    private long compile(VulkanShaderCompiler compiler, String name, String source) {
        VkDevice device = VulkanCommandBridge.getDevice().vkDevice();
        ByteBuffer spirv = compiler.compile("mipmaps/" + name + ".csh", PatchShaderType.COMPUTE, source);
        long module = 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer handle = stack.mallocLong(1);
            check(VK10.vkCreateShaderModule(device,
                VkShaderModuleCreateInfo.calloc(stack).sType$Default().pCode(spirv), null, handle));
            module = handle.get(0);
            VkComputePipelineCreateInfo.Buffer info = VkComputePipelineCreateInfo.calloc(1, stack)
                .sType$Default()
                .layout(layout);
            info.stage().sType$Default()
                .stage(VK10.VK_SHADER_STAGE_COMPUTE_BIT)
                .module(module)
                .pName(stack.UTF8("main"));
            check(VK10.vkCreateComputePipelines(device, VK10.VK_NULL_HANDLE, info, null, handle));
            return handle.get(0);
        } finally {
            if (module != 0) {
                VK10.vkDestroyShaderModule(device, module, null);
            }
            MemoryUtil.memFree(spirv);
        }
    }

    /**
     * Returns true when passes were recorded or the texture has at most one level. Returns false
     * without recording for non-Vulkan textures, textures with more than one depth slice or layer,
     * textures lacking the usage bit tested here, and unsupported formats. A closed texture
     * throws.
     */
    public boolean generate(GpuTexture texture) {
        if (texture.isClosed()) {
            throw new IllegalStateException("mipmap texture is closed");
        }
        if (texture.getMipLevels() <= 1) {
            return true;
        }
        if (!(texture instanceof VulkanGpuTexture image)
            || texture.getDepthOrLayers() != 1
            || (texture.usage() & 0x100000) == 0
            || !supports(texture.getFormat())) {
            return false;
        }
        VulkanCommandEncoder encoder = VulkanCommandBridge.encoder(RenderSystem.getDevice().createCommandEncoder());
        VkCommandBuffer command = VulkanCommandBridge.commandBuffer(encoder);
        Pipelines programs = pipelines.computeIfAbsent(texture.getFormat(), this::createPipelines);
        MipResources mipResources = resources.computeIfAbsent(texture, this::createResources);
        List<GpuTextureView> levels = mipResources.levels;
        // Access lists for the step before each dispatch: the image in the compute stage alone, or
        // together with the counter buffer read and written by compute shaders.
        VulkanSynchronization.Access imageAccess = VulkanSynchronization.shaderImage(
            image.vkImage(), VK10.VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT, true);
        List<VulkanSynchronization.Access> imageAccesses = List.of(imageAccess);
        List<VulkanSynchronization.Access> counterAccesses = List.of(
            imageAccess,
            new VulkanSynchronization.Access(
                new VulkanSynchronization.Resource(false, counter.vkBuffer()),
                VK10.VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT,
                VK10.VK_ACCESS_SHADER_READ_BIT | VK10.VK_ACCESS_SHADER_WRITE_BIT,
                true));

        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer constants = stack.mallocInt(5);
            LongBuffer descriptor = stack.mallocLong(1);
            // Each pass writes levels base+1 through base+count from level base, then base
            // advances by count, so the loop ends once the last level is written.
            for (int base = 0; base < levels.size() - 1; ) {
                int width = Math.max(1, texture.getWidth(base));
                int height = Math.max(1, texture.getHeight(base));
                // Zero means an odd side above 1, so the area program writes a single level
                // instead; 5x5 gives 0 and so area with count 1.
                int count = consecutiveMips(width, height, levels.size() - base - 1);
                boolean area = count == 0;
                if (area) {
                    count = 1;
                }
                int initialMips = count;
                // When the size after the initial halvings is at most 64 on both sides, the same
                // dispatch carries on through the remaining levels, up to MAX_MIPS, with
                // initialMips capped at 6. Example: 320x320 with 9 levels halves exactly 6 times
                // to 5x5, and 320>>6 = 5, so count becomes min(12, 8) = 8 and initialMips stays 6.
                if (Math.max(1, width >> count) <= 64 && Math.max(1, height >> count) <= 64) {
                    count = Math.min(MAX_MIPS, levels.size() - base - 1);
                    if (count > initialMips) {
                        initialMips = Math.min(initialMips, 6);
                    }
                }
                // A group covers 16x16 texels of the half-size level for area and 64x64 source
                // texels for the downsampler; 320x320 gives 5x5 = 25 groups. multiplyExact throws
                // instead of wrapping on overflow.
                int groupsX = area ? (Math.max(1, width / 2) + 15) / 16 : (width + 63) / 64;
                int groupsY = area ? (Math.max(1, height / 2) + 15) / 16 : (height + 63) / 64;
                int groups = Math.multiplyExact(groupsX, groupsY);
                // Sets are cached by base alone, which relies on count being the same each time
                // that base is reached, as it is while the texture's sizes and level count stay
                // the same.
                descriptor.put(0, descriptorSet(mipResources, base, count));

                // The counter joins when initialMips exceeds 6, or when the pass continues past
                // its initial levels with more than one group; the 320x320 example has 8 > 6 and
                // 25 > 1, so it uses the counter.
                boolean usesCounter = initialMips > 6 || count > initialMips && groups > 1;
                VulkanSynchronization.before(command, stack, usesCounter ? counterAccesses : imageAccesses);

                VK10.vkCmdBindPipeline(command, VK10.VK_PIPELINE_BIND_POINT_COMPUTE,
                    area ? programs.area : programs.spd);
                VK10.vkCmdBindDescriptorSets(command, VK10.VK_PIPELINE_BIND_POINT_COMPUTE,
                    layout, 0, descriptor, null);
                constants.put(0, width).put(1, height).put(2, count).put(3, groups)
                    .put(4, initialMips);
                VK10.vkCmdPushConstants(command, layout, VK10.VK_SHADER_STAGE_COMPUTE_BIT,
                    0, constants);
                VK10.vkCmdDispatch(command, groupsX, groupsY, 1);

                base += count;
            }
            VulkanSynchronization.after(command, stack);
        }
        return true;
    }

    /**
     * Creates one single-level view per level and a pool for one set per possible base, levels
     * minus one, each needing a sampler, MAX_MIPS storage images and a storage buffer. A zero in
     * sets means that base has no set yet. If pool creation fails, the views already made are
     * closed.
     */
    private MipResources createResources(GpuTexture texture) {
        ArrayList<GpuTextureView> result = new ArrayList<>();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            for (int level = 0; level < texture.getMipLevels(); level++) {
                result.add(RenderSystem.getDevice().createTextureView(texture, level, 1));
            }
            int capacity = result.size() - 1;
            long[] sets = new long[capacity];
            VkDescriptorPoolSize.Buffer sizes = VkDescriptorPoolSize.calloc(3, stack);
            sizes.get(0).type(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                .descriptorCount(capacity);
            sizes.get(1).type(VK10.VK_DESCRIPTOR_TYPE_STORAGE_IMAGE)
                .descriptorCount(capacity * MAX_MIPS);
            sizes.get(2).type(VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER).descriptorCount(capacity);
            LongBuffer handle = stack.mallocLong(1);
            check(VK10.vkCreateDescriptorPool(VulkanCommandBridge.getDevice().vkDevice(),
                VkDescriptorPoolCreateInfo.calloc(stack).sType$Default().maxSets(capacity)
                    .pPoolSizes(sizes), null, handle));
            return new MipResources(result, handle.get(0), sets);
        } catch (RuntimeException | Error failure) {
            result.forEach(UncheckedAutoCloseable::close);
            throw failure;
        }
    }

    /**
     * Binding 0 gets level base; output slot i gets level base+min(i+1, count), so slots past
     * count repeat the last level written and all MAX_MIPS entries hold a view. Example: base 0,
     * count 3 binds levels 1, 2, 3, 3, 3 and so on. Images are described in GENERAL layout.
     */
    private long descriptorSet(MipResources resources, int base, int count) {
        if (resources.sets[base] != 0) {
            return resources.sets[base];
        }
        VkDevice device = VulkanCommandBridge.getDevice().vkDevice();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkDescriptorImageInfo.Buffer source = VkDescriptorImageInfo.calloc(1, stack)
                .sampler(sampler)
                .imageLayout(VK10.VK_IMAGE_LAYOUT_GENERAL)
                .imageView(((VulkanGpuTextureView) resources.levels.get(base)).vkImageView());
            VkDescriptorImageInfo.Buffer outputs = VkDescriptorImageInfo.calloc(MAX_MIPS, stack);
            for (int i = 0; i < MAX_MIPS; i++) {
                outputs.get(i).imageView(((VulkanGpuTextureView) resources.levels
                    .get(base + Math.min(i + 1, count))).vkImageView())
                    .imageLayout(VK10.VK_IMAGE_LAYOUT_GENERAL);
            }
            VkDescriptorBufferInfo.Buffer buffer = VkDescriptorBufferInfo.calloc(1, stack)
                .buffer(counter.vkBuffer()).range(4);
            VkWriteDescriptorSet.Buffer writes = VkWriteDescriptorSet.calloc(3, stack);
            writes.get(0).sType$Default().dstBinding(0)
                .descriptorType(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                .descriptorCount(1).pImageInfo(source);
            writes.get(1).sType$Default().dstBinding(1)
                .descriptorType(VK10.VK_DESCRIPTOR_TYPE_STORAGE_IMAGE)
                .descriptorCount(MAX_MIPS).pImageInfo(outputs);
            writes.get(2).sType$Default().dstBinding(2)
                .descriptorType(VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
                .descriptorCount(1).pBufferInfo(buffer);
            LongBuffer handle = stack.mallocLong(1);
            check(VK10.vkAllocateDescriptorSets(device,
                VkDescriptorSetAllocateInfo.calloc(stack).sType$Default()
                    .descriptorPool(resources.pool)
                    .pSetLayouts(stack.longs(setLayout)), handle));
            long newSet = handle.get(0);
            for (int i = 0; i < writes.capacity(); i++) {
                writes.get(i).dstSet(newSet);
            }
            VK10.vkUpdateDescriptorSets(device, writes, null);
            resources.sets[base] = newSet;
            return newSet;
        }
    }

    /**
     * A texture with no entry is ignored; a later generate on a released texture builds fresh
     * resources.
     */
    public void release(GpuTexture texture) {
        MipResources retired = resources.remove(texture);
        if (retired != null) {
            retired.close();
        }
    }

    /**
     * Closes each texture's resources, then, if shared objects exist, closes the counter at once
     * and queues destruction of the pipelines, sampler and both layouts. Handles are copied to
     * locals first because the fields and pipeline map are reset right after, leaving the object
     * able to initialize again; the supports cache is kept.
     */
    @Override
    public void close() {
        resources.values().forEach(MipResources::close);
        resources.clear();
        if (setLayout == 0 && layout == 0 && sampler == 0) {
            return;
        }
        VulkanDevice device = VulkanCommandBridge.getDevice();
        long oldLayout = layout;
        long oldSetLayout = setLayout;
        long oldSampler = sampler;
        List<Pipelines> oldPipelines = List.copyOf(pipelines.values());
        if (counter != null) {
            counter.close();
        }
        device.createCommandEncoder().queueForDestroy(() -> {
            for (Pipelines programs : oldPipelines) {
                VK10.vkDestroyPipeline(device.vkDevice(), programs.spd, null);
                VK10.vkDestroyPipeline(device.vkDevice(), programs.area, null);
            }
            VK10.vkDestroySampler(device.vkDevice(), oldSampler, null);
            VK10.vkDestroyPipelineLayout(device.vkDevice(), oldLayout, null);
            VK10.vkDestroyDescriptorSetLayout(device.vkDevice(), oldSetLayout, null);
        });
        pipelines.clear();
        sampler = 0;
        setLayout = 0;
        layout = 0;
        counter = null;
    }

    /**
     * Pipeline handles for one format: the downsampler for evenly halving sizes and the area
     * program otherwise.
     */
    public record Pipelines(long spd, long area) {
    }

    /**
     * close closes the views directly and queues pool destruction, which in Vulkan also frees
     * every set allocated from the pool.
     */
    public record MipResources(List<GpuTextureView> levels, long pool, long[] sets) implements AutoCloseable {
        @Override
        public void close() {
            levels.forEach(UncheckedAutoCloseable::close);
            VulkanDevice device = VulkanCommandBridge.getDevice();
            device.createCommandEncoder().queueForDestroy(() ->
                VK10.vkDestroyDescriptorPool(device.vkDevice(), pool, null));
        }
    }
}
