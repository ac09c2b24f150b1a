package net.irisshaders.iris.pipeline.programs;

import java.nio.ByteBuffer;
import java.util.Map;

import com.mojang.renderpearl.api.GpuFormat;

import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.IrisRenderPass;
import net.irisshaders.iris.pipeline.IrisRenderPipeline;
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
	private boolean closed;

	public ExtendedShader(String name, GraphicsPipeline pipeline, BufferUniformHolder uniforms) {
		this.name = name;
		this.pipeline = pipeline;
		this.uniforms = uniforms;
	}

	public String getName() {
		return name;
	}

	public boolean isClosed() {
		return closed;
	}

	public void apply(IrisRenderPass pass, IrisRenderPipeline source, WorldRenderTargets.Phase phase, GpuFormat depthFormat,
					  Map<String, Object> resources, ByteBuffer pushConstants, long gameTime, int frameCounter) {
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
