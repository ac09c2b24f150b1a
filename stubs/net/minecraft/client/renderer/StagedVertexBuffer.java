// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

public class StagedVertexBuffer {
	/**
	 * One staged draw: its vertices and how many of them.
	 */
	public record ExecuteInfo(GpuBufferSlice vertices, int vertexCount) {
	}
}
