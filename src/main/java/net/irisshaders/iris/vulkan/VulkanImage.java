/*
 * Creates a Vulkan image, its memory allocation and its view for a custom Iris texture with one
 * mip level and one array layer. Before creating anything it checks the format, type, usage and
 * extent against what the physical device reports. The constructor records a move from the
 * undefined layout to the general layout, and upload and clear both work in that general layout
 * with memory barriers on each side. Once close has zeroed the handles, getView and getImage
 * throw, and close hands the old handles to a command encoder's destroy queue. If construction
 * fails, whatever was already created is closed and the failure is rethrown.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import net.irisshaders.iris.backend.IrisImage;
import net.irisshaders.iris.gl.texture.TextureType;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.vulkan.VkBufferImageCopy;
import org.lwjgl.vulkan.VkClearColorValue;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkImageFormatProperties;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageSubresourceRange;
import org.lwjgl.vulkan.VkImageViewCreateInfo;

import static org.lwjgl.vulkan.VK10.*;

public class VulkanImage implements IrisImage {
    private final VulkanDevice device;
    private final TextureType type;
    private final int width;
    private final int height;
    private final int depth;
    private long image;
    private long allocation;
    private long view;

    public VulkanImage(
            VulkanDevice device,
            String name,
            TextureType type,
            GpuFormat format,
            int width,
            int height,
            int depth,
            boolean writable
    ) {
        this.device = device;
        this.type = type;
        this.width = width;
        // Height and depth are raised to at least 1, but the check below tests the raw arguments,
        // so 0 is accepted and a negative value is not; width must be at least 1. For example, a
        // 1D request of 256 by 0 by 0 becomes an extent of 256x1x1.
        this.height = Math.max(1, height);
        this.depth = Math.max(1, depth);
        if (width < 1 || height < 0 || depth < 0) {
            throw new IllegalArgumentException("invalid custom image extent: " + name);
        }

        // The switch covers every TextureType; TEXTURE_RECTANGLE becomes a plain 2D image.
        int imageType = switch (type) {
            case TEXTURE_1D -> VK_IMAGE_TYPE_1D;
            case TEXTURE_2D, TEXTURE_RECTANGLE -> VK_IMAGE_TYPE_2D;
            case TEXTURE_3D -> VK_IMAGE_TYPE_3D;
        };

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The storage bit is added only for writable images, and the same mask is used for the
            // format query and for creation, so the support check matches the image that is built.
            int usage = (writable ? VK_IMAGE_USAGE_STORAGE_BIT : 0)
                    | VK_IMAGE_USAGE_SAMPLED_BIT
                    | VK_IMAGE_USAGE_TRANSFER_SRC_BIT
                    | VK_IMAGE_USAGE_TRANSFER_DST_BIT;
            VkImageFormatProperties properties = VkImageFormatProperties.calloc(stack);
            int supported = vkGetPhysicalDeviceImageFormatProperties(
                    device.vkDevice().getPhysicalDevice(),
                    VulkanConst.toVk(format),
                    imageType,
                    VK_IMAGE_TILING_OPTIMAL,
                    usage,
                    0,
                    properties
            );
            // Limits are compared with the clamped height and depth, because those are the values
            // passed to creation.
            if (supported != VK_SUCCESS || width > properties.maxExtent().width()
                    || this.height > properties.maxExtent().height()
                    || this.depth > properties.maxExtent().depth()) {
                throw new IllegalArgumentException("unsupported custom image " + name + ": " + type + " " + format + " "
                        + width + "x" + this.height + "x" + this.depth);
            }

            VkImageCreateInfo imageInfo = VkImageCreateInfo.calloc(stack).sType$Default()
                    .imageType(imageType).format(VulkanConst.toVk(format)).mipLevels(1).arrayLayers(1).samples(VK_SAMPLE_COUNT_1_BIT)
                    .tiling(VK_IMAGE_TILING_OPTIMAL).usage(usage).sharingMode(VK_SHARING_MODE_EXCLUSIVE);
            imageInfo.extent().set(width, this.height, this.depth);
            LongBuffer imageHandle = stack.mallocLong(1);
            PointerBuffer allocationHandle = stack.mallocPointer(1);
            check(Vma.vmaCreateImage(
                    device.vma(),
                    imageInfo,
                    VmaAllocationCreateInfo.calloc(stack)
                            .usage(Vma.VMA_MEMORY_USAGE_AUTO),
                    imageHandle,
                    allocationHandle,
                    null
            ), "allocate " + name);
            // The handles are stored in the fields at once, so the catch block's close can free
            // the image if view creation or a later step throws.
            image = imageHandle.get(0);
            allocation = allocationHandle.get(0);

            VkImageViewCreateInfo viewInfo = VkImageViewCreateInfo.calloc(stack).sType$Default()
                    .image(image)
                    .format(VulkanConst.toVk(format))
                    .viewType(imageType == VK_IMAGE_TYPE_1D ? VK_IMAGE_VIEW_TYPE_1D
                            : imageType == VK_IMAGE_TYPE_3D ? VK_IMAGE_VIEW_TYPE_3D : VK_IMAGE_VIEW_TYPE_2D);
            viewInfo.subresourceRange().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).levelCount(1).layerCount(1);
            check(vkCreateImageView(device.vkDevice(), viewInfo, null, imageHandle), "create view for " + name);
            view = imageHandle.get(0);
            device.instance().debug().setObjectName(device.vkDevice(), VK_OBJECT_TYPE_IMAGE, image, name);
            device.instance().debug().setObjectName(device.vkDevice(), VK_OBJECT_TYPE_IMAGE_VIEW, view, name);

            VulkanCommandEncoder encoder = device.createCommandEncoder();
            VkCommandBuffer commands = VulkanCommandBridge.commandBuffer(encoder);
            // The source access mask and the old layout are zero and undefined, so any earlier
            // contents are dropped. The image then stays in GENERAL for its whole life, which is
            // the layout that upload and clear pass to their commands.
            VkImageMemoryBarrier.Buffer barrier = VkImageMemoryBarrier.calloc(1, stack).sType$Default()
                    .oldLayout(VK_IMAGE_LAYOUT_UNDEFINED)
                    .newLayout(VK_IMAGE_LAYOUT_GENERAL)
                    .dstAccessMask(VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT)
                    .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                    .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                    .image(image);
            barrier.subresourceRange().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).levelCount(1).layerCount(1);
            vkCmdPipelineBarrier(commands, VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, 0,
                    null, null, barrier);
            // A writable image is cleared right after the layout move is recorded on the encoder,
            // so it never starts with undefined contents.
            if (writable) {
                clear();
            }
        } catch (RuntimeException | Error failed) {
            close();
            throw failed;
        }
    }

    /**
     * Turns any Vulkan result other than VK_SUCCESS into an IllegalStateException that names the
     * operation and the numeric result.
     */
    private static void check(int result, String operation) {
        if (result != VK_SUCCESS) {
            throw new IllegalStateException("failed to " + operation + ": " + result);
        }
    }

    @Override
    public TextureType getType() {
        return type;
    }

    @Override
    public long getView() {
        // A zero view marks a closed image; the other methods call this only for the check.
        if (view == 0L) {
            throw new IllegalStateException("image is closed");
        }
        return view;
    }

    @Override
    public long getImage() {
        // getView is called only so that a closed image throws instead of returning a zero handle.
        getView();
        return image;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public void upload(ByteBuffer data) {
        getView();
        try (MemoryStack stack = MemoryStack.stackPush();
             GpuBuffer staging = device.createBuffer(() -> "Iris image upload", 16, data)) {
            VulkanCommandEncoder encoder = device.createCommandEncoder();
            VkCommandBuffer commands = VulkanCommandBridge.commandBuffer(encoder);
            VulkanCommandEncoder.memoryBarrier(commands, stack);
            VkBufferImageCopy.Buffer region = VkBufferImageCopy.calloc(1, stack);
            // Mip level, base layer, buffer offset, row length and image height are left at zero
            // by calloc, so the data is read as tightly packed texels starting at offset 0 and
            // must cover width × height × depth texels of the format.
            region.imageSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).layerCount(1);
            region.imageExtent().set(width, height, depth);
            vkCmdCopyBufferToImage(commands, ((VulkanGpuBuffer) staging).vkBuffer(), image,
                    VK_IMAGE_LAYOUT_GENERAL, region);
            VulkanCommandEncoder.memoryBarrier(commands, stack);
        }
    }

    /**
     * Fills the single mip level and layer with a zeroed clear color from calloc, with barriers on
     * both sides like upload.
     */
    @Override
    public void clear() {
        getView();
        VulkanCommandEncoder encoder = device.createCommandEncoder();
        VkCommandBuffer commands = VulkanCommandBridge.commandBuffer(encoder);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VulkanCommandEncoder.memoryBarrier(commands, stack);
            VkImageSubresourceRange.Buffer range = VkImageSubresourceRange.calloc(1, stack)
                    .aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).levelCount(1).layerCount(1);
            vkCmdClearColorImage(commands, image, VK_IMAGE_LAYOUT_GENERAL,
                    VkClearColorValue.calloc(stack), range);
            VulkanCommandEncoder.memoryBarrier(commands, stack);
        }
    }

    @Override
    public void close() {
        // The fields are zeroed before anything else, so a second call returns early and the
        // getters throw; the lambda captures the old values.
        long oldView = view;
        long oldImage = image;
        long oldAllocation = allocation;
        allocation = 0L;
        image = 0L;
        view = 0L;
        if (oldImage == 0L) {
            return;
        }

        // Destruction is put on the encoder's destroy queue instead of being done here, so
        // commands already recorded against the image are not left with freed handles.
        device.createCommandEncoder().queueForDestroy(() -> {
            // The view can be zero when construction failed after the image was made but before
            // the view was.
            if (oldView != 0L) {
                vkDestroyImageView(device.vkDevice(), oldView, null);
            }
            Vma.vmaDestroyImage(device.vma(), oldImage, oldAllocation);
        });
    }
}
