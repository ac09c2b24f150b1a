// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes of one vertex buffer binding, packed in order; a step rate of 0 is per vertex.
 */
public final class VertexFormat {
	private final int stepRate;
	private final List<Element> elements;
	private final int vertexSize;

	private VertexFormat(int stepRate, List<Element> elements, int vertexSize) {
		this.stepRate = stepRate;
		this.elements = elements;
		this.vertexSize = vertexSize;
	}

	public static Builder builder(int stepRate) {
		return new Builder(stepRate);
	}

	public int getStepRate() {
		return stepRate;
	}

	public List<Element> getElements() {
		return elements;
	}

	public int getVertexSize() {
		return vertexSize;
	}

	public record Element(String name, GpuFormat format, int offset) {
	}

	public static final class Builder {
		private final int stepRate;
		private final List<Element> elements = new ArrayList<>();
		private int offset;

		private Builder(int stepRate) {
			this.stepRate = stepRate;
		}

		public Builder addAttribute(String name, GpuFormat format) {
			elements.add(new Element(name, format, offset));
			offset += format.blockSize();
			return this;
		}

		public VertexFormat build() {
			return new VertexFormat(stepRate, List.copyOf(elements), offset);
		}
	}
}
