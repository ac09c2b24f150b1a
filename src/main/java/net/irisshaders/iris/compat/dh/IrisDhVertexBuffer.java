/*
 * Wraps a Distant Horizons vertex buffer and optional index buffer as GPU buffers labelled with
 * the given name. Each upload writes into the existing buffer when the byte size is unchanged, and
 * otherwise closes it and creates a new one. Empty data leaves no buffer at all. When no index
 * buffer was uploaded, the index queries fall back to the render system's shared sequential quad
 * index buffer. close hands the release of both buffers to the Minecraft client thread.
 */
package net.irisshaders.iris.compat.dh;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.seibel.distanthorizons.api.interfaces.render.renderDef.objects.IDhApiVertexBufferWrapper;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;

public class IrisDhVertexBuffer implements IDhApiVertexBufferWrapper {
    private final String name;
    private GpuBuffer vertices;
    private GpuBuffer indices;
    private int vertexCount;

    public IrisDhVertexBuffer(String name) {
        this.name = name;
    }

    @Override
    public void uploadVertexBuffer(ByteBuffer data, int vertexCount) {
        vertices = upload(vertices, data, 32);
        // The count is stored even when the data was empty and no buffer now exists.
        this.vertexCount = vertexCount;
    }

    @Override
    public void uploadIndexBuffer(ByteBuffer data, int indexCount) {
        indices = upload(indices, data, 64);
    }

    // Reuses the existing buffer when the size matches, otherwise recreates it (copy-destination usage added)
    private GpuBuffer upload(GpuBuffer buffer, ByteBuffer data, int usage) {
        // A buffer is reused only for non-empty data of exactly the same size; any other case
        // falls through and closes the old buffer.
        if (data.hasRemaining() && buffer != null && buffer.size() == data.remaining()) {
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
            return buffer;
        }
        if (buffer != null) {
            buffer.close();
        }
        return data.hasRemaining() ?
                RenderSystem.getDevice().createBuffer(() -> name, usage | 8, data) :
                null;
    }

    @Override
    public int getVertexCount() {
        return vertexCount;
    }

    @Override
    public int getIndexCount() {
        // Each quad takes four vertices and six indices, and integer division drops any leftover
        // vertices: 100 vertices give 25 * 6 = 150, and 102 vertices give 150 as well.
        return vertexCount / 4 * 6;
    }

    @Override
    public GpuBuffer getVertexBuffer() {
        return vertices;
    }

    @Override
    public GpuBuffer getIndexBuffer() {
        // The shared sequential buffer is asked for getIndexCount() entries, so its size follows
        // the stored vertex count.
        return indices != null ? indices : RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS).getBuffer(getIndexCount());
    }

    @Override
    public IndexType getIndexType() {
        return indices != null ? IndexType.INT : RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS).type();
    }

    @Override
    public void close() {
        // The fields are cleared inside the task, so they stay set until the client thread runs
        // it.
        Minecraft.getInstance().execute(() -> {
            if (vertices != null) {
                vertices.close();
                vertices = null;
            }

            if (indices != null) {
                indices.close();
                indices = null;
            }

            vertexCount = 0;
        });
    }
}
