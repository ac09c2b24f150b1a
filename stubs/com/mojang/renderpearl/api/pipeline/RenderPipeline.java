// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.List;

public record RenderPipeline(List<ColorTargetState> colorTargetStates, DepthStencilState depthStencilState, boolean cull,
							 PolygonMode polygonMode, PrimitiveTopology primitiveTopology, List<VertexFormat> vertexFormatBindings,
							 List<BindGroupLayout> bindGroupLayouts) {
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
}
