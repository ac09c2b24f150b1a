/*
 * Creates a tiny placeholder Vulkan resource for one sampler-heap type, so a shader slot always
 * has something valid to read. The type's texelBuffer flag picks the path. One path makes a
 * 16-byte uniform texel buffer with a buffer view. The other makes a 1x1x1 image with an image
 * view, whose dimensionality, format and sample count come from the type's GLSL name. Both paths
 * record a zero fill or clear into a device command encoder, then wrap the view in a
 * VulkanSamplerHeap entry. close zeroes the handles and hands their destruction to an encoder's
 * destroy queue.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import net.irisshaders.iris.samplers.SamplerHeapLayout;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkBufferViewCreateInfo;
import org.lwjgl.vulkan.VkClearColorValue;
import org.lwjgl.vulkan.VkClearDepthStencilValue;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkImageFormatProperties;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageViewCreateInfo;

import static net.irisshaders.iris.vulkan.VulkanCommandBridge.commandBuffer;
import static org.lwjgl.util.vma.Vma.*;
import static org.lwjgl.vulkan.VK10.*;

public class VulkanDummySampler implements AutoCloseable {
    private final VulkanDevice device;
    /**
     * Fixed at construction; close reads it to choose between the buffer and image destroy calls.
     */
    private final boolean buffer;
    private final VulkanSamplerHeap.Entry entry;
    /**
     * Handles stay 0 until created, so close can tell how far construction got; 0 for resource
     * means nothing needs destroying.
     */
    private long resource;
    private long allocation;
    private long view;

    public VulkanDummySampler(VulkanDevice device, SamplerHeapLayout.Type type, long sampler) {
        this.device = device;
        this.buffer = type.texelBuffer();
        // All create-info structs and handle slots are allocated on this stack frame and are
        // released when the try exits.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (buffer) {
                createBuffer(stack, type);
                entry = new VulkanSamplerHeap.TexelBuffer(view);
            } else {
                createImage(stack, type);
                entry = new VulkanSamplerHeap.ImageSampler(view, sampler, VK_IMAGE_LAYOUT_GENERAL);
            }
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        }
    }

    /**
     * Turns every non-success VkResult into an exception, which the constructor's catch then turns
     * into cleanup.
     */
    private static void check(int result) {
        if (result != VK_SUCCESS) {
            throw new IllegalStateException("failed to create dummy sampler: VkResult " + result);
        }
    }

    private void createBuffer(MemoryStack stack, SamplerHeapLayout.Type type) {
        // The GLSL name prefix sets the texel format: a name starting with "i" gives R32_SINT, one
        // starting with "u" gives R32_UINT, and anything else gives R32_SFLOAT.
        int format = type.glsl.startsWith("i")
                ? VK_FORMAT_R32_SINT : type.glsl.startsWith("u")
                ? VK_FORMAT_R32_UINT : VK_FORMAT_R32_SFLOAT;
        // This one-long slot receives the buffer handle and is later reused for the view handle,
        // so resource must be copied out before vkCreateBufferView overwrites it.
        var buffer = stack.mallocLong(1);
        var allocation = stack.mallocPointer(1);
        check(vmaCreateBuffer(device.vma(), VkBufferCreateInfo.calloc(stack)
                        .sType$Default()
                        .size(16)
                        .usage(VK_BUFFER_USAGE_UNIFORM_TEXEL_BUFFER_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT)
                        .sharingMode(VK_SHARING_MODE_EXCLUSIVE),
                VmaAllocationCreateInfo.calloc(stack).usage(VMA_MEMORY_USAGE_AUTO),
                buffer, allocation, null));
        resource = buffer.get(0);
        this.allocation = allocation.get(0);
        // The view covers the whole 16 bytes, which is four 32-bit texels in the chosen format.
        check(vkCreateBufferView(device.vkDevice(), VkBufferViewCreateInfo.calloc(stack)
                .sType$Default()
                .buffer(resource)
                .format(format)
                .range(16), null, buffer));
        view = buffer.get(0);
        // Commands are recorded into the command buffer of a device command encoder, not executed
        // immediately.
        VkCommandBuffer command = commandBuffer(device.createCommandEncoder());
        // Zero-fills all 16 bytes, so every texel reads 0 in any of the three formats.
        vkCmdFillBuffer(command, resource, 0, 16, 0);
        VulkanCommandEncoder.memoryBarrier(command, stack);
    }

    private void createImage(MemoryStack stack, SamplerHeapLayout.Type type) {
        // Every property is parsed from substrings of the GLSL type name, so the name alone
        // decides the shape of the image.
        boolean shadow = type.glsl.endsWith("Shadow");
        boolean cube = type.glsl.contains("Cube");
        boolean array = type.glsl.contains("Array");
        boolean ms = type.glsl.contains("MS");
        // Only the 1D and 3D substrings change the image type; cube and all other names create a
        // 2D image.
        int imageType = type.glsl.contains("1D")
                ? VK_IMAGE_TYPE_1D : type.glsl.contains("3D")
                ? VK_IMAGE_TYPE_3D : VK_IMAGE_TYPE_2D;
        // Worked cases: a name with Cube and Array gives CUBE_ARRAY; one with 1D and Array gives
        // 1D_ARRAY; a 3D name ignores Array and gives plain 3D.
        int viewType = cube
                ? array ? VK_IMAGE_VIEW_TYPE_CUBE_ARRAY : VK_IMAGE_VIEW_TYPE_CUBE
                : imageType == VK_IMAGE_TYPE_1D
                ? array ? VK_IMAGE_VIEW_TYPE_1D_ARRAY : VK_IMAGE_VIEW_TYPE_1D
                : imageType == VK_IMAGE_TYPE_3D
                ? VK_IMAGE_VIEW_TYPE_3D : array ? VK_IMAGE_VIEW_TYPE_2D_ARRAY : VK_IMAGE_VIEW_TYPE_2D;
        // Shadow wins over the sign prefix, so any shadow type gets D16_UNORM and is treated as
        // depth in the aspect, barrier and clear.
        int format = shadow
                ? VK_FORMAT_D16_UNORM : type.glsl.startsWith("i")
                ? VK_FORMAT_R8G8B8A8_SINT : type.glsl.startsWith("u")
                ? VK_FORMAT_R8G8B8A8_UINT : VK_FORMAT_R8G8B8A8_UNORM;
        int aspect = shadow ? VK_IMAGE_ASPECT_DEPTH_BIT : VK_IMAGE_ASPECT_COLOR_BIT;
        // A cube needs six layers and the cube-compatible flag; a cube array also gets six layers,
        // which is exactly one cube.
        int layers = cube ? 6 : 1;
        int flags = cube ? VK_IMAGE_CREATE_CUBE_COMPATIBLE_BIT : 0;
        int usage = VK_IMAGE_USAGE_SAMPLED_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT;
        var properties = VkImageFormatProperties.calloc(stack);
        // Asks whether this format, type, tiling and usage combination is supported; a failing
        // result aborts creation through check.
        check(vkGetPhysicalDeviceImageFormatProperties(device.vkDevice().getPhysicalDevice(),
                format, imageType, VK_IMAGE_TILING_OPTIMAL, usage, flags, properties));
        // multisampled types use the smallest supported sample count above one
        int samples = ms
                ? Integer.lowestOneBit(properties.sampleCounts() & ~1) : VK_SAMPLE_COUNT_1_BIT;
        // Masking off bit 1 and taking the lowest remaining bit picks the smallest sample count
        // above one, so counts 1|4|8 (0b1101) give 0b1100 and then 4. A device whose only count is
        // 1 yields 0 and is rejected here; non-multisampled types never reach 0.
        if (samples == 0) {
            throw new IllegalArgumentException("unsupported dummy sampler type: " + type);
        }
        var image = stack.mallocLong(1);
        var allocation = stack.mallocPointer(1);
        // One mip level and a 1x1x1 extent keep the image as small as possible; layers matches the
        // view's layer count.
        check(vmaCreateImage(device.vma(), VkImageCreateInfo.calloc(stack)
                        .sType$Default()
                        .flags(flags)
                        .imageType(imageType)
                        .format(format)
                        .mipLevels(1)
                        .arrayLayers(layers)
                        .samples(samples)
                        .tiling(VK_IMAGE_TILING_OPTIMAL)
                        .usage(usage)
                        .sharingMode(VK_SHARING_MODE_EXCLUSIVE)
                        .extent(e -> e.set(1, 1, 1)),
                VmaAllocationCreateInfo.calloc(stack).usage(VMA_MEMORY_USAGE_AUTO), image, allocation, null));
        resource = image.get(0);
        this.allocation = allocation.get(0);
        check(vkCreateImageView(device.vkDevice(), VkImageViewCreateInfo.calloc(stack)
                .sType$Default()
                .image(resource)
                .format(format)
                .viewType(viewType)
                .subresourceRange(range -> range
                        .aspectMask(aspect)
                        .levelCount(1)
                        .layerCount(layers)), null, image));
        view = image.get(0);
        var command = commandBuffer(device.createCommandEncoder());
        // Moves the whole image from UNDEFINED to GENERAL with no source access, because its
        // initial contents are undefined. The clear below needs the image in GENERAL, and the heap
        // entry names the same layout.
        var barrier = VkImageMemoryBarrier.calloc(1, stack)
                .sType$Default()
                .oldLayout(VK_IMAGE_LAYOUT_UNDEFINED)
                .newLayout(VK_IMAGE_LAYOUT_GENERAL)
                .dstAccessMask(VK_ACCESS_TRANSFER_WRITE_BIT)
                .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .image(resource);
        // This subresource range covers every layer and is reused by both clear calls below.
        barrier.subresourceRange().aspectMask(aspect).levelCount(1).layerCount(layers);
        vkCmdPipelineBarrier(command, VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, VK_PIPELINE_STAGE_TRANSFER_BIT,
                0, null, null, barrier);
        // Depth clears to 1.0; color clears to all zero because the clear value is calloc'ed.
        if (shadow) {
            vkCmdClearDepthStencilImage(command, resource, VK_IMAGE_LAYOUT_GENERAL,
                    VkClearDepthStencilValue.calloc(stack).depth(1),
                    barrier.get(0).subresourceRange());
        } else {
            vkCmdClearColorImage(command, resource, VK_IMAGE_LAYOUT_GENERAL, VkClearColorValue.calloc(stack),
                    barrier.get(0).subresourceRange());
        }
        // The image is left in GENERAL, the layout given to the ImageSampler entry in the
        // constructor.
        VulkanCommandEncoder.memoryBarrier(command, stack);
    }

    public VulkanSamplerHeap.Entry entry() {
        return entry;
    }

    @Override
    public void close() {
        // Handles are copied to locals and the fields zeroed first, so a second close returns
        // early and the queued lambda holds only its own copies.
        long view = this.view;
        long resource = this.resource;
        long allocation = this.allocation;
        this.allocation = 0;
        this.resource = 0;
        this.view = 0;
        if (resource == 0) {
            return;
        }
        // The view is destroyed before the buffer or image it refers to; a view of 0 means view
        // creation never finished.
        device.createCommandEncoder().queueForDestroy(() -> {
            if (buffer) {
                if (view != 0) {
                    vkDestroyBufferView(device.vkDevice(), view, null);
                }
                vmaDestroyBuffer(device.vma(), resource, allocation);
            } else {
                if (view != 0) {
                    vkDestroyImageView(device.vkDevice(), view, null);
                }
                vmaDestroyImage(device.vma(), resource, allocation);
            }
        });
    }
}
