package net.irisshaders.iris.pipeline.programs;

import java.nio.ByteBuffer;
import java.util.Map;

import com.mojang.renderpearl.api.GpuFormat;

import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.IrisRenderPass;
import net.irisshaders.iris.pipeline.IrisRenderPipeline;
import net.irisshaders.iris.targets.WorldRenderTargets;

/**
 * A pack program that replaces one of the game's world pipelines; applying it binds its pipeline
 * and hands on the pushed constants.
 */
public class ExtendedShader {
	private final String name;
	private final GraphicsPipeline pipeline;
	private boolean closed;

	public ExtendedShader(String name, GraphicsPipeline pipeline) {
		this.name = name;
		this.pipeline = pipeline;
	}

	public String getName() {
		return name;
	}

	public boolean isClosed() {
		return closed;
	}

	public void apply(IrisRenderPass pass, IrisRenderPipeline source, WorldRenderTargets.Phase phase, GpuFormat depthFormat,
					  Map<String, Object> resources, ByteBuffer pushConstants, long gameTime, int frameCounter) {
		pass.bindPipeline(pipeline);
		if (pushConstants != null) pass.pushConstants(pushConstants);
	}

	public void close() {
		if (closed) return;
		closed = true;
		pipeline.close();
	}
}
