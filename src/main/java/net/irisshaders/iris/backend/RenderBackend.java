/*
 * Factory for backend objects: render passes, sync commands, pack resources, shaders, compute
 * pipelines, images and storage buffers. It also retires cleanup work. The default
 * createRenderPass overloads either unwrap an existing pass or validate attachments against a
 * framebuffer description, build a descriptor covering the whole size, and open the pass on a
 * fresh command encoder.
 */
package net.irisshaders.iris.backend;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.frontend.FrontendCommandEncoder;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.samplers.PackSamplers;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.joml.Vector2i;

public interface RenderBackend extends AutoCloseable {
    /**
     * Starts a new world pass on the given encoder.
     */
    WorldPassCommands createRenderPass(CommandEncoderBackend encoder, RenderPassDescriptor descriptor);

    /**
     * Wraps an already open backend pass instead of starting one.
     */
    WorldPassCommands adaptRenderPass(RenderPassBackend pass, RenderPass.RenderArea renderArea);

    default IrisRenderPass createRenderPass(RenderPass pass) {
        // Casts to the mixin interface, so a pass lacking it throws ClassCastException.
        return ((net.irisshaders.iris.mixinterface.RenderPassInterface) pass).iris$getIrisPass();
    }

    default IrisRenderPass createRenderPass(String label, FramebufferDescription framebuffer,
                                            List<GpuTextureView> colors, GpuTextureView depth, Vector2i size) {
        // Validation comes first so mismatched attachments throw before any encoder is created.
        framebuffer.validate(colors, depth, size);

        RenderPassDescriptor.Builder builder = RenderPassDescriptor.builder(() -> label)
            .withRenderArea(new RenderPass.RenderArea(0, 0, size.x, size.y));

        for (GpuTextureView color : colors) {
            // Empty clear values, so attachments are attached without being cleared.
            builder.withColorAttachment(color, Optional.empty());
        }

        if (depth != null) {
            builder.withDepthAttachment(depth, OptionalDouble.empty());
        }

        // The device encoder is cast to the frontend type to reach its backend.
        return createRenderPass(((FrontendCommandEncoder) RenderSystem.getDevice().createCommandEncoder()).backend(), builder.build());
    }

    NonRenderCommands commands();

    SyncCommand createSync();

    PackResources createPackResources(PackSamplers samplers);

    GraphicsShader createGraphicsShader(String name, PatchedShader source, ProgramResources resources, BufferUniformHolder bufferUniforms);

    ComputePipeline createComputePipeline(String name, PatchedShader source, ProgramResources resources, BufferUniformHolder bufferUniforms);

    IrisImage createImage(String name, TextureType type, GpuFormat format, int width, int height, int depth, boolean storage);

    GpuBuffer createStorageBuffer(String label, long size, byte[] bytes);

    /**
     * Queues cleanup work instead of running it immediately.
     */
    void retire(Runnable cleaner);

    /**
     * The default hooks below do nothing.
     */
    default void finishCompilation() {
    }

    default void resetBindings() {
    }

    default int getMipmapUsage(GpuFormat format) {
        // Default reports no mipmap usage flags for any format.
        return 0;
    }

    @Override
    default void close() {
    }
}
