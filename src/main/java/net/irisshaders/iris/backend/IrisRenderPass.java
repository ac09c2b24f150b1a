/*
 * Iris-facing render pass API: bind an Iris pipeline, set viewport and scissor, bind vertex and
 * index buffers, push constants, then draw. Its signatures match RenderPassBackend, so a class
 * extending ForwardingRenderPass satisfies both interfaces with one method each.
 */
package net.irisshaders.iris.backend;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.IndexType;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;

/**
 * Iris-side render pass; note that draw orders its arguments as counts first, as the backend
 * interface does.
 */
public interface IrisRenderPass extends AutoCloseable {
    /**
     * Takes an Iris GraphicsPipeline rather than a backend pipeline, so implementations must
     * translate it themselves.
     */
    void bindPipeline(GraphicsPipeline pipeline);

    void setViewport(int x, int y, int width, int height);

    void enableScissor(int x, int y, int width, int height);

    void disableScissor();

    void setVertexBuffer(int slot, GpuBufferSlice buffer);

    void setIndexBuffer(GpuBuffer indexBuffer, IndexType indexType);

    void pushConstants(ByteBuffer data);

    /**
     * Arguments are vertexCount, instanceCount, firstVertex, firstInstance, the same as the backend
     * draw order.
     */
    void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance);

    /**
     * baseVertex is added to each fetched index before vertex lookup.
     */
    void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance);

    void drawIndirect(GpuBufferSlice buffer, int drawCount);

    void drawIndexedIndirect(GpuBufferSlice commandsBuffer, int drawCount);

    /**
     * These overloads take indirect command data plus shared instance parameters.
     */
    void multiDraw(IntBuffer indirectData, int instanceCount, int baseInstance, int drawCount);

    void multiDrawIndexed(IntBuffer indirectData, int instanceCount, int baseInstance, int drawCount);

    /**
     * These overloads take per-draw arrays instead, with drawCount entries read from each buffer.
     */
    void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int drawCount);

    void multiDrawIndexed(PointerBuffer indexBuffer, IntBuffer indexCounts, IntBuffer baseVertex, int drawCount);

    /**
     * Declared without a checked exception so it fits try-with-resources without a catch.
     */
    @Override
    void close();
}
