// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.blaze3d.pipeline;

import java.util.List;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PolygonMode;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/**
 * One of the game's pipelines, made with {@link com.mojang.renderpearl.api.pipeline.RenderPipeline#builder()}.
 */
public class RenderPipeline extends com.mojang.renderpearl.api.pipeline.RenderPipeline {
	public RenderPipeline(String location, String vertexShader, String fragmentShader, List<ColorTargetState> colorTargetStates, DepthStencilState depthStencilState, boolean cull,
						  PolygonMode polygonMode, PrimitiveTopology primitiveTopology, List<VertexFormat> vertexFormatBindings, List<BindGroupLayout> bindGroupLayouts) {
		super(location, vertexShader, fragmentShader, colorTargetStates, depthStencilState, cull, polygonMode, primitiveTopology, vertexFormatBindings, bindGroupLayouts);
	}
}
