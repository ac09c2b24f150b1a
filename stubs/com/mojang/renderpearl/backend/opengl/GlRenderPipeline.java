// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.opengl;

import java.util.List;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;

/**
 * A linked GL program; vertex buffer 0 feeds the attributes of its first vertex format, element i
 * at location i.
 */
public class GlRenderPipeline implements BackendRenderPipeline {
	private final int program;
	private final List<VertexFormat> vertexFormats;

	public GlRenderPipeline(int program, List<VertexFormat> vertexFormats) {
		this.program = program;
		this.vertexFormats = vertexFormats;
	}

	public void bind() {
		GlStateManager._glUseProgram(program);
	}

	public void bindVertices(GpuBufferSlice slice) {
		VertexFormat format = vertexFormats.getFirst();
		GlStateManager._glBindVertexArray(GlStateManager._glGenVertexArrays());
		GlStateManager._glBindBuffer(org.lwjgl.opengl.GL15C.GL_ARRAY_BUFFER, ((GlBuffer) slice.buffer()).handle());
		for (int i = 0; i < format.getElements().size(); i++) {
			VertexFormat.Element element = format.getElements().get(i);
			GlStateManager._enableVertexAttribArray(i);
			GlStateManager._vertexAttribPointer(i, element.format().componentCount(), GlConst.toGlType(element.format()),
				GlConst.isFormatNormalized(element.format()), format.getVertexSize(), slice.offset() + element.offset());
		}
	}
}
