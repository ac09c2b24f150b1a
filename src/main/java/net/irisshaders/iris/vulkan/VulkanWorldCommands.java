/*
 * Records Vulkan world-rendering commands straight into the command buffer of a
 * VulkanCommandEncoder, while other render pass calls go to the wrapped RenderPassBackend through
 * ForwardingRenderPass. The descriptor constructor asks the encoder to create a render pass and
 * marks it owned; the other constructor wraps a given pass and takes ownership from its flag. Each
 * instance registers itself with the encoder as the current world pass. Only owned passes may swap
 * attachments or submit on close. Texel buffer views are cached per buffer range and format until
 * end, and their destruction is queued on the encoder.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.ForwardingRenderPass;
import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.WorldPassCommands;
import net.irisshaders.iris.mixinterface.VulkanWorldPassAccess;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.EXTMultiDraw;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferViewCreateInfo;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDrawIndexedIndirectCommand;
import org.lwjgl.vulkan.VkDrawIndirectCommand;
import org.lwjgl.vulkan.VkMultiDrawIndexedInfoEXT;
import org.lwjgl.vulkan.VkMultiDrawInfoEXT;
import org.lwjgl.vulkan.VkViewport;

public class VulkanWorldCommands extends ForwardingRenderPass implements WorldPassCommands {
    private final VulkanCommandEncoder encoder;
    /**
     * True when this object created its render pass; it decides whether close submits, whether
     * attachments may change, and the flag handed to the pipeline's bind.
     */
    private final boolean owned;
    private final VkCommandBuffer command;
    /**
     * Maps a buffer range and format to a view handle; end only clears the map, since each view's
     * destruction was already queued on the encoder.
     */
    private final Map<TexelBufferKey, Long> texels = new HashMap<>();
    private boolean closed;
    /**
     * Set only by bindPipeline; pushConstants fails while it is null.
     */
    private VulkanGraphicsShader.Pipeline pipeline;
    /**
     * Bytes per index, used to turn byte offsets into first-index values; it starts at 4, matching
     * INT indices, until setIndexBuffer is called.
     */
    private int indexSize = 4;

    public VulkanWorldCommands(VulkanCommandEncoder encoder, RenderPassDescriptor descriptor) {
        // The encoder must implement VulkanWorldPassAccess or this cast throws; a pass created
        // here is always owned.
        this(encoder, ((VulkanWorldPassAccess) encoder).iris$createRenderPass(descriptor), true);
    }

    public VulkanWorldCommands(VulkanCommandEncoder encoder, RenderPassBackend pass, boolean owned) {
        super(pass);
        this.encoder = encoder;
        this.owned = owned;
        // The command buffer is read once here, and every vkCmd call in this class records into
        // it.
        this.command = encoder.commandBuffer();
        ((VulkanWorldPassAccess) encoder).iris$setWorldPass(this);
    }

    public boolean isOwned() {
        return owned;
    }

    public boolean owns(RenderPassBackend pass) {
        // Compares by reference, so only the exact wrapped backend object matches.
        return delegate == pass;
    }

    public void finish(MemoryStack stack) {
        VulkanSynchronization.afterWorldPass(command, stack);
    }

    @Override
    public void setViewport(int x, int y, int width, int height) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Writes viewport index 0 with the given origin and size and a fixed depth range of 0
            // to 1.
            VK10.vkCmdSetViewport(command,
                    0,
                    VkViewport.calloc(1, stack)
                            .x(x)
                            .y(y)
                            .width(width)
                            .height(height)
                            .minDepth(0)
                            .maxDepth(1));
        }
    }

    @Override
    public void pushConstants(ByteBuffer data) {
        if (pipeline == null) {
            throw new IllegalStateException("no graphics pipeline bound");
        }
        pipeline.pushConstants(command, data);
    }

    @Override
    public void close() {
        // The closed flag makes a repeated close a no-op; closing an unowned pass does nothing,
        // not even clearing the texel cache.
        if (owned && !closed) {
            closed = true;
            encoder.submitRenderPass();
            end();
        }
    }

    /**
     * Backend pipelines are ignored here; draws use whatever bindPipeline last set.
     */
    @Override
    public void setPipeline(BackendRenderPipeline pipeline) {
    }

    @Override
    public void setIndexBuffer(GpuBuffer indexBuffer, IndexType type) {
        // Any type other than INT counts as 2-byte indices, so SHORT gives indexSize 2.
        indexSize = type == IndexType.INT ? 4 : 2;
        super.setIndexBuffer(indexBuffer, type);
    }

    @Override
    public void setUniform(int slot, Object pipelineBinding) {
    }

    @Override
    public void bindPipeline(GraphicsPipeline pipeline) {
        this.pipeline = (VulkanGraphicsShader.Pipeline) pipeline;
        // The last argument is true for an unowned pass.
        this.pipeline.bind(encoder, command, !owned);
    }

    @Override
    public void setAttachments(List<GpuTextureView> colorAttachments, GpuTextureView depthAttachment, RenderPass.RenderArea renderArea) {
        // Attachments can only change on a pass this object began itself.
        if (!owned) {
            throw new IllegalStateException("cannot change vanilla render pass attachments");
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The current pass is ended, the post-world-pass synchronization recorded, and only
            // then a new pass begun with the new attachments, so the barriers fall between the two
            // passes.
            VK10.vkCmdEndRenderPass(command);
            finish(stack);
            ((VulkanRenderBackend) Iris.getRenderBackend()).getRenderPassCache().begin(command, stack, colorAttachments, depthAttachment, renderArea);
        }
    }

    @Override
    public long getTexelBufferView(GpuBufferSlice slice, GpuFormat format) {
        // Keyed on the raw Vulkan buffer handle, so the same range read with two formats gets two
        // separate views.
        TexelBufferKey key = new TexelBufferKey(((VulkanGpuBuffer) slice.buffer()).vkBuffer(), slice.offset(), slice.length(), format);
        return texels.computeIfAbsent(key, ignored -> {
            VkDevice device = command.getDevice();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                LongBuffer result = stack.mallocLong(1);
                int status = VK10.vkCreateBufferView(device,
                        VkBufferViewCreateInfo.calloc(stack)
                                .sType$Default()
                                .buffer(key.buffer())
                                .offset(key.offset())
                                .range(key.length())
                                .format(VulkanConst.toVk(format)),
                        null,
                        result);
                // Throwing inside computeIfAbsent leaves no entry in the map, so a later call
                // retries the creation.
                if (status != VK10.VK_SUCCESS) {
                    throw new IllegalStateException("cannot create world texel buffer view: " + status);
                }
                long view = result.get(0);
                // Destruction is deferred to the encoder's queue rather than done at end.
                encoder.queueForDestroy(() -> VK10.vkDestroyBufferView(device, view, null));
                return view;
            }
        });
    }

    @Override
    public void end() {
        texels.clear();
    }

    @Override
    public void draw(int count, int instances, int first, int firstInstance) {
        VK10.vkCmdDraw(command, count, instances, first, firstInstance);
    }

    @Override
    public void drawIndexed(int count, int instances, int first, int offset, int firstInstance) {
        VK10.vkCmdDrawIndexed(command, count, instances, first, offset, firstInstance);
    }

    @Override
    public void drawIndirect(GpuBufferSlice buffer, int count) {
        // The stride equals the struct size, so the indirect records must be tightly packed from
        // the slice offset.
        VK10.vkCmdDrawIndirect(command, ((VulkanGpuBuffer) buffer.buffer()).vkBuffer(), buffer.offset(), count, VkDrawIndirectCommand.SIZEOF);
    }

    @Override
    public void drawIndexedIndirect(GpuBufferSlice buffer, int count) {
        VK10.vkCmdDrawIndexedIndirect(command, ((VulkanGpuBuffer) buffer.buffer()).vkBuffer(), buffer.offset(), count, VkDrawIndexedIndirectCommand.SIZEOF);
    }

    @Override
    public void multiDraw(IntBuffer parameters, int instances, int firstInstance, int count) {
        // The address comes from the buffer's current position, so parameters must be a direct
        // buffer holding count packed VkMultiDrawInfoEXT entries.
        EXTMultiDraw.nvkCmdDrawMultiEXT(command, count, MemoryUtil.memAddress(parameters), instances, firstInstance, VkMultiDrawInfoEXT.SIZEOF);
    }

    @Override
    public void multiDrawIndexed(IntBuffer parameters, int instances, int firstInstance, int count) {
        // A null vertex-offset pointer makes Vulkan take each entry's own vertexOffset.
        EXTMultiDraw.nvkCmdDrawMultiIndexedEXT(command, count, MemoryUtil.memAddress(parameters), instances, firstInstance, VkMultiDrawIndexedInfoEXT.SIZEOF, 0);
    }

    @Override
    public void multiDraw(IntBuffer baseVertex, IntBuffer vertexCount, int drawCount) {
        // Reads at position plus index without moving either buffer; each draw uses one instance
        // and first instance 0.
        for (int draw = 0; draw < drawCount; draw++) {
            draw(vertexCount.get(vertexCount.position() + draw), 1, baseVertex.get(baseVertex.position() + draw), 0);
        }
    }

    @Override
    public void multiDrawIndexed(PointerBuffer indices, IntBuffer indexCount, IntBuffer baseVertex, int drawCount) {
        // For example, a byte offset of 24 with INT indices gives first index 6; toIntExact throws
        // if the quotient exceeds int range, and a null baseVertex means 0 for every draw.
        for (int draw = 0; draw < drawCount; draw++) {
            // byte offsets into the index buffer become first-index values
            drawIndexed(indexCount.get(indexCount.position() + draw), 1,
                    Math.toIntExact(indices.get(indices.position() + draw) / indexSize),
                    baseVertex == null ? 0 : baseVertex.get(baseVertex.position() + draw), 0);
        }
    }

    /**
     * Record equality compares all four components, so equal ranges and formats share one cached
     * view.
     */
    public record TexelBufferKey(long buffer, long offset, long length, GpuFormat format) {
    }
}
