package net.irisshaders.iris.gl.buffer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.Map;
import java.util.TreeMap;

import net.irisshaders.iris.Iris;

/**
 * The shader storage buffers a pack declares (bufferObject.&lt;index&gt;=&lt;size&gt; in
 * shaders.properties), created zero-filled through the render backend and found by binding index.
 */
public class ShaderStorageBufferHolder {
	private final Map<Integer, GpuBuffer> buffers = new TreeMap<>();

	public ShaderStorageBufferHolder(Map<Integer, Long> sizes) {
		sizes.forEach((index, size) -> buffers.put(index,
			Iris.getRenderBackend().createStorageBuffer("Iris storage buffer " + index, size, null)));
	}

	/**
	 * Throws when the pack declares no buffer with this index.
	 */
	public GpuBuffer getBuffer(int index) {
		GpuBuffer buffer = buffers.get(index);
		if (buffer == null) {
			throw new IllegalArgumentException("no buffer object with index " + index);
		}
		return buffer;
	}

	public void destroy() {
		buffers.values().forEach(GpuBuffer::close);
		buffers.clear();
	}
}
