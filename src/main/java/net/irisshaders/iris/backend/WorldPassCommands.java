/*
 * World render pass that is both a backend pass and an Iris pass, with texel buffer views and
 * swappable attachments.
 */
package net.irisshaders.iris.backend;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.RenderPassBackend;

import java.util.List;

public interface WorldPassCommands extends RenderPassBackend, IrisRenderPass {
    /**
     * No-op by default, so implementations without finishing work need not override it.
     */
    default void end() {
    }

    long getTexelBufferView(GpuBufferSlice buffer, GpuFormat format);

    void setAttachments(List<GpuTextureView> colorAttachments, GpuTextureView depthAttachment, RenderPass.RenderArea renderArea);
}
