package net.irisshaders.iris.pipeline.programs;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.IrisRenderPass;
import net.irisshaders.iris.pipeline.IrisRenderPipeline;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.targets.WorldRenderTargets;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

/**
 * A pack program that replaces one of the game's world pipelines; applying it updates its
 * uniforms for the game time and frame, binds its pipeline and hands on the pushed constants.
 */
public class ExtendedShader {
	private final String name;
	private final GraphicsPipeline pipeline;
	private final BufferUniformHolder uniforms;
	private Map<String, Object> gameResources = Map.of();
	private boolean closed;

	/**
	 * The program's uniform blocks that the game's pass sets by name read the game's buffers.
	 */
	public ExtendedShader(String name, GraphicsPipeline pipeline, BufferUniformHolder uniforms, ProgramResources resources) {
		this.name = name;
		this.pipeline = pipeline;
		this.uniforms = uniforms;
		resources.setUniformBuffers(() -> {
			Map<String, List<GpuBufferSlice>> buffers = new HashMap<>();
			gameResources.forEach((key, value) -> {
				if (value instanceof GpuBufferSlice slice) buffers.put(key, List.of(slice));
			});
			return buffers;
		});
	}

	public String getName() {
		return name;
	}

	public boolean isClosed() {
		return closed;
	}

	public void apply(IrisRenderPass pass, IrisRenderPipeline source, WorldRenderTargets.Phase phase, GpuFormat depthFormat,
					  Map<String, Object> resources, ByteBuffer pushConstants, long gameTime, int frameCounter) {
		gameResources = resources;
		uniforms.update(gameTime, frameCounter);
		pass.bindPipeline(pipeline);
		if (pushConstants != null) pass.pushConstants(pushConstants);
	}

	public void close() {
		if (closed) return;
		closed = true;
		pipeline.close();
	}
}
