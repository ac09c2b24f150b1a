// Stand-in for Distant Horizons' API (a host, not part of this project): only what the mod calls.
package com.seibel.distanthorizons.api.interfaces.render.renderDef.objects;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;

import java.nio.ByteBuffer;

public interface IDhApiVertexBufferWrapper {
	void uploadVertexBuffer(ByteBuffer data, int vertexCount);

	void uploadIndexBuffer(ByteBuffer data, int indexCount);

	int getVertexCount();

	int getIndexCount();

	GpuBuffer getVertexBuffer();

	GpuBuffer getIndexBuffer();

	IndexType getIndexType();

	void close();
}
