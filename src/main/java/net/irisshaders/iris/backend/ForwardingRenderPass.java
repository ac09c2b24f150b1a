/*
 * Wraps another render pass backend so that subclasses can run extra work just before any draw.
 * Every state call (debug groups, pipeline, uniforms, push constants, scissor, buffers,
 * timestamps) passes straight to the delegate. Each of the eight draw entry points first calls
 * beforeDraw and then forwards the same arguments in the same order. Subclasses therefore hook
 * only beforeDraw and inherit the rest.
 */
package net.irisshaders.iris.backend;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.RenderPassBackend;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.function.Supplier;

import org.lwjgl.PointerBuffer;

/**
 * Implementing RenderPassBackend by delegation lets a subclass sit wherever a backend pass is
 * expected.
 */
public abstract class ForwardingRenderPass implements RenderPassBackend {
    /**
     * Receives every call after any beforeDraw hook has run; subclasses may also use it directly.
     */
    protected final RenderPassBackend delegate;

    protected ForwardingRenderPass(RenderPassBackend delegate) {
        this.delegate = delegate;
    }

    /**
     * No-op by default; it runs on the calling thread before the delegate draw, so anything it
     * binds is in place for that draw.
     */
    protected void beforeDraw() {
    }

    /**
     * Pass-through calls with no hook, so state changes never trigger beforeDraw.
     */
    @Override public void pushDebugGroup(Supplier<String> label) { delegate.pushDebugGroup(label); }
    @Override public void popDebugGroup() { delegate.popDebugGroup(); }
    @Override public void setPipeline(BackendRenderPipeline pipeline) { delegate.setPipeline(pipeline); }
    @Override public void setUniform(int ubo, Object data) { delegate.setUniform(ubo, data); }
    @Override public void pushConstants(ByteBuffer data) { delegate.pushConstants(data); }
    @Override public void enableScissor(int x, int y, int width, int height) { delegate.enableScissor(x, y, width, height); }
    @Override public void disableScissor() { delegate.disableScissor(); }
    @Override public void setVertexBuffer(int binding, GpuBufferSlice buffer) { delegate.setVertexBuffer(binding, buffer); }
    @Override public void setIndexBuffer(GpuBuffer buffer, IndexType indexType) { delegate.setIndexBuffer(buffer, indexType); }
    @Override public void writeTimestamp(GpuQueryPool pool, int index) { delegate.writeTimestamp(pool, index); }

    /**
     * beforeDraw runs before the delegate in all eight draw variants, including the indirect and
     * multi-draw overloads.
     */
    @Override public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) { beforeDraw(); delegate.draw(vertexCount, instanceCount, firstVertex, firstInstance); }
    @Override public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) { beforeDraw(); delegate.drawIndexed(indexCount, instanceCount, firstIndex, baseVertex, firstInstance); }
    @Override public void drawIndirect(GpuBufferSlice buffer, int drawCount) { beforeDraw(); delegate.drawIndirect(buffer, drawCount); }
    @Override public void drawIndexedIndirect(GpuBufferSlice buffer, int drawCount) { beforeDraw(); delegate.drawIndexedIndirect(buffer, drawCount); }
    @Override public void multiDraw(IntBuffer indirectData, int instanceCount, int baseInstance, int drawCount) { beforeDraw(); delegate.multiDraw(indirectData, instanceCount, baseInstance, drawCount); }
    @Override public void multiDrawIndexed(IntBuffer indirectData, int instanceCount, int baseInstance, int drawCount) { beforeDraw(); delegate.multiDrawIndexed(indirectData, instanceCount, baseInstance, drawCount); }
    @Override public void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int drawCount) { beforeDraw(); delegate.multiDraw(firstVertices, vertexCounts, drawCount); }
    @Override public void multiDrawIndexed(PointerBuffer indexBuffer, IntBuffer indexCounts, IntBuffer baseVertices, int drawCount) { beforeDraw(); delegate.multiDrawIndexed(indexBuffer, indexCounts, baseVertices, drawCount); }
}
