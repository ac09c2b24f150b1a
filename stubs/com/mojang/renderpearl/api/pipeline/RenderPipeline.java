// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * What the renderer needs of a pipeline; the game's pipelines ({@link com.mojang.blaze3d.pipeline.RenderPipeline}) are these.
 */
public class RenderPipeline {
	private final String location;
	private final String vertexShader;
	private final String fragmentShader;
	private final List<ColorTargetState> colorTargetStates;
	private final DepthStencilState depthStencilState;
	private final boolean cull;
	private final PolygonMode polygonMode;
	private final PrimitiveTopology primitiveTopology;
	private final List<VertexFormat> vertexFormatBindings;
	private final List<BindGroupLayout> bindGroupLayouts;

	public RenderPipeline(String location, String vertexShader, String fragmentShader, List<ColorTargetState> colorTargetStates, DepthStencilState depthStencilState, boolean cull,
						  PolygonMode polygonMode, PrimitiveTopology primitiveTopology, List<VertexFormat> vertexFormatBindings, List<BindGroupLayout> bindGroupLayouts) {
		this.location = location;
		this.vertexShader = vertexShader;
		this.fragmentShader = fragmentShader;
		this.colorTargetStates = colorTargetStates;
		this.depthStencilState = depthStencilState;
		this.cull = cull;
		this.polygonMode = polygonMode;
		this.primitiveTopology = primitiveTopology;
		this.vertexFormatBindings = vertexFormatBindings;
		this.bindGroupLayouts = bindGroupLayouts;
	}

	public String location() {
		return location;
	}

	/**
	 * GLSL source of the vertex stage.
	 */
	public String vertexShader() {
		return vertexShader;
	}

	public String fragmentShader() {
		return fragmentShader;
	}

	public List<ColorTargetState> getColorTargetStates() {
		return colorTargetStates;
	}

	public DepthStencilState getDepthStencilState() {
		return depthStencilState;
	}

	public boolean isCull() {
		return cull;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	public PrimitiveTopology getPrimitiveTopology() {
		return primitiveTopology;
	}

	public List<VertexFormat> getVertexFormatBindings() {
		return vertexFormatBindings;
	}

	public List<BindGroupLayout> getBindGroupLayouts() {
		return bindGroupLayouts;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private String location;
		private String vertexShader;
		private String fragmentShader;
		private final List<ColorTargetState> colorTargetStates = new ArrayList<>();
		private DepthStencilState depthStencilState;
		private boolean cull = true;
		private PolygonMode polygonMode = PolygonMode.FILL;
		private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
		private final List<VertexFormat> vertexFormatBindings = new ArrayList<>();
		private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();

		public Builder withLocation(String location) {
			this.location = location;
			return this;
		}

		public Builder withVertexShader(String vertexShader) {
			this.vertexShader = vertexShader;
			return this;
		}

		public Builder withFragmentShader(String fragmentShader) {
			this.fragmentShader = fragmentShader;
			return this;
		}

		/**
		 * Sets the vertex format of a binding; bindings below it that are not set yet stay null.
		 */
		public Builder withVertexBinding(int binding, VertexFormat format) {
			while (vertexFormatBindings.size() <= binding) {
				vertexFormatBindings.add(null);
			}
			vertexFormatBindings.set(binding, format);
			return this;
		}

		public Builder withPrimitiveTopology(PrimitiveTopology primitiveTopology) {
			this.primitiveTopology = primitiveTopology;
			return this;
		}

		public Builder withCull(boolean cull) {
			this.cull = cull;
			return this;
		}

		public Builder withColorTargetState(ColorTargetState state) {
			colorTargetStates.add(state);
			return this;
		}

		public Builder withDepthStencilState(DepthStencilState state) {
			this.depthStencilState = state;
			return this;
		}

		public com.mojang.blaze3d.pipeline.RenderPipeline build() {
			return new com.mojang.blaze3d.pipeline.RenderPipeline(location, vertexShader, fragmentShader, List.copyOf(colorTargetStates), depthStencilState, cull,
				polygonMode, primitiveTopology, java.util.Collections.unmodifiableList(new ArrayList<>(vertexFormatBindings)), List.copyOf(bindGroupLayouts));
		}
	}
}
