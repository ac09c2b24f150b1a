// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import org.lwjgl.system.MemoryUtil;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

import java.util.ArrayList;
import java.util.List;

public final class RenderSystem {
	private static GpuDevice device;
	private static final List<Runnable> fencedTasks = new ArrayList<>();
	private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> sequentialBuffers = new EnumMap<>(PrimitiveTopology.class);

	private RenderSystem() {
	}

	/**
	 * A device that was never set gives null in this stub, unlike the game, which throws
	 * IllegalStateException.
	 */
	public static GpuDevice getDevice() {
		return device;
	}

	public static void setDevice(GpuDevice device) {
		RenderSystem.device = device;
	}

	public static void queueFencedTask(Runnable task) {
		fencedTasks.add(task);
	}

	/**
	 * Runs every queued task at once when called, unlike the game, which runs a fenced task only
	 * after its frame's GPU fence signals.
	 */
	public static void runFencedTasks() {
		fencedTasks.forEach(Runnable::run);
		fencedTasks.clear();
	}

	/**
	 * The shared index buffer that draws the topology's vertices in order (quads as two triangles).
	 */
	public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
		return sequentialBuffers.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
	}

	public static final class AutoStorageIndexBuffer {
		/**
		 * The index usage bit of a GPU buffer.
		 */
		private static final int USAGE_INDEX = 64;
		private static final int[] QUAD = { 0, 1, 2, 2, 3, 0 };

		private final PrimitiveTopology topology;
		private GpuBuffer buffer;
		private IndexType type = IndexType.SHORT;
		private int indexCount;

		private AutoStorageIndexBuffer(PrimitiveTopology topology) {
			this.topology = topology;
		}

		/**
		 * The buffer, grown to hold at least the given number of indices.
		 */
		public GpuBuffer getBuffer(int requiredIndices) {
			if (buffer == null || requiredIndices > indexCount) {
				int count = Math.max(requiredIndices, indexCount * 2);
				int lastVertex = vertex(count - 1);
				IndexType newType = lastVertex > 0xFFFF ? IndexType.INT : IndexType.SHORT;
				ByteBuffer data = MemoryUtil.memAlloc(count * (newType == IndexType.INT ? 4 : 2));
				for (int i = 0; i < count; i++) {
					if (newType == IndexType.INT) {
						data.putInt(vertex(i));
					} else {
						data.putShort((short) vertex(i));
					}
				}
				data.flip();
				try {
					GpuBuffer created = device.createBuffer(() -> "Sequential " + topology + " index buffer", USAGE_INDEX, data);
					if (buffer != null) {
						buffer.close();
					}
					buffer = created;
					type = newType;
					indexCount = count;
				} finally {
					MemoryUtil.memFree(data);
				}
			}
			return buffer;
		}

		public IndexType type() {
			return type;
		}

		private int vertex(int index) {
			return topology == PrimitiveTopology.QUADS ? index / 6 * 4 + QUAD[index % 6] : index;
		}
	}
}
