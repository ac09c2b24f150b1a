/*
 * Turns a list of boxes into interleaved vertex bytes in native memory, rebuilt on each update and
 * handed to the inherited upload on request. Each box becomes 24 vertices of 20 bytes: three float
 * coordinates, RGBA colour, one material byte and three zero padding bytes, matching the generic
 * vertex format. Updates, uploads and close are synchronized on the instance. The state field is
 * volatile and is not guarded by that lock.
 */
package net.irisshaders.iris.compat.dh;

import com.seibel.distanthorizons.api.interfaces.render.renderDef.objects.IDhApiGenericObjectVertexBufferContainer;
import com.seibel.distanthorizons.api.objects.render.DhApiRenderableBox;

import java.nio.ByteBuffer;
import java.util.List;

import org.lwjgl.system.MemoryUtil;

public class IrisDhGenericBuffer extends IrisDhVertexBuffer implements IDhApiGenericObjectVertexBufferContainer {
	private static final int VERTEX_SIZE = 20;
	/**
	 * Six groups of four corner numbers. Bit 0 of a corner picks max x, bit 1 picks max y and bit
	 * 2 picks max z, so corner 5 is (max x, min y, max z).
	 */
	private static final int[] CORNERS = { 3, 1, 0, 2, 5, 7, 6, 4, 2, 0, 4, 6, 3, 7, 5, 1, 1, 5, 4, 0, 6, 7, 3, 2 };
	/**
	 * A zero-size allocation lets the first update take the same capacity-mismatch path as later
	 * ones.
	 */
	private ByteBuffer data = MemoryUtil.memAlloc(0);
	private volatile EState state = EState.NEW;

	public IrisDhGenericBuffer() {
		super("DH generic vertices");
	}

	@Override
	public synchronized void updateCpuSideVertexData(List<DhApiRenderableBox> boxes) {
		if (data == null) {
			throw new IllegalStateException("DH generic buffer is closed");
		}

		// For example, 2 boxes need 2 × 24 × 20 = 960 bytes.
		int size = boxes.size() * CORNERS.length * VERTEX_SIZE;
		if (data.capacity() != size) {
			// The new block is allocated before the old one is freed, so a failed allocation
			// leaves the previous data in place.
			ByteBuffer replacement = MemoryUtil.memAlloc(size);
			MemoryUtil.memFree(data);
			data = replacement;
		}

		data.clear();
		for (DhApiRenderableBox box : boxes) {
			for (int corner : CORNERS) {
				data.putFloat((float) ((corner & 1) == 0 ? box.minPos.x : box.maxPos.x))
						.putFloat((float) ((corner & 2) == 0 ? box.minPos.y : box.maxPos.y))
						.putFloat((float) ((corner & 4) == 0 ? box.minPos.z : box.maxPos.z))
						.put((byte) box.color.getRed())
						.put((byte) box.color.getGreen())
						.put((byte) box.color.getBlue())
						.put((byte) box.color.getAlpha())
						.put(box.material)
						.put((byte) 0)
						.put((byte) 0)
						.put((byte) 0);
			}
		}
		data.flip();
	}

	@Override
	public synchronized void uploadDataToGpu() {
		if (data == null) {
			throw new IllegalStateException("DH generic buffer is closed");
		}

		// Vertex count is bytes divided by 20, so 960 bytes upload as 48 vertices.
		uploadVertexBuffer(data, data.remaining() / VERTEX_SIZE);
	}

	@Override
	public synchronized void close() {
		MemoryUtil.memFree(data);
		// Nulling the buffer makes any later update or upload throw instead of touching freed
		// memory.
		data = null;
		super.close();
	}

	@Override
	public EState getState() {
		return state;
	}

	@Override
	public void setState(EState state) {
		this.state = state;
	}
}
