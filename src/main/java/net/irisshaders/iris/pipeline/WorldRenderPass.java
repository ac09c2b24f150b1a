/*
 * Wraps world-pass commands so that only Iris pipelines can draw. setPipeline accepts an
 * IrisRenderPipeline and rebinds color attachments when its shader uses a different attachment
 * group of the phase. Push constants are held in a local buffer instead of being forwarded. Before
 * each draw, the stored uniform values are filtered against the pipeline's uniform descriptions
 * and passed to the shader's apply, together with the phase, depth format, constants, game time
 * and a counter. Texel-buffer views made during drawing are released by end.
 */
package net.irisshaders.iris.pipeline;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.util.TextureViewAndSampler;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.backend.ForwardingRenderPass;
import net.irisshaders.iris.backend.IrisRenderPass;
import net.irisshaders.iris.backend.MinecraftRenderPass;
import net.irisshaders.iris.backend.WorldPassCommands;
import net.irisshaders.iris.targets.ColorAttachmentPlan;
import net.irisshaders.iris.targets.WorldRenderTargets;
import net.irisshaders.iris.uniforms.SystemTimeUniforms;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class WorldRenderPass extends ForwardingRenderPass {
	private final IrisRenderingPipeline iris;
	private final WorldPassCommands commands;
	private final IrisRenderPass renderPass;
	private final WorldRenderTargets.Phase phase;
	private final GpuTextureView depth;
	private final RenderPass.RenderArea area;
	/**
	 * Rebuilt from uniforms before every draw and passed to the shader.
	 */
	private final Map<String, Object> resources = new HashMap<>();

	private Map<String, Object> uniforms = Map.of();
	/**
	 * Starts as the phase's default plan; compared by identity to decide whether attachments must
	 * change.
	 */
	private ColorAttachmentPlan attachmentPlan;
	private IrisRenderPipeline pipeline;
	private ByteBuffer pushConstants;
	/**
	 * Reset on every pipeline change so a new shader never receives constants pushed for the
	 * previous one.
	 */
	private boolean constantsPushed;

	public WorldRenderPass(IrisRenderingPipeline iris, WorldPassCommands commands, RenderPass.RenderArea area, GpuTextureView depth, WorldRenderTargets.Phase phase) {
		super(commands);
		this.iris = iris;
		this.commands = commands;
		this.renderPass = new MinecraftRenderPass(commands);
		this.area = area;
		this.depth = depth;
		this.phase = phase;
		this.attachmentPlan = iris.getWorldTargets().getAttachmentPlan(phase);
	}

	public IrisRenderPass getCommands() {
		return renderPass;
	}

	public void setUniforms(Map<String, Object> uniforms) {
		this.uniforms = uniforms;
	}

	@Override
	public void setPipeline(BackendRenderPipeline pipeline) {
		if (pipeline instanceof IrisRenderPipeline override) {
			this.pipeline = override;
			constantsPushed = false;
			// a shader may target a different attachment group of the phase; rebind
			// before its draws if so
			ColorAttachmentPlan next = iris.getWorldTargets().getAttachmentPlan(phase, override.shader().getName());
			if (next != attachmentPlan) {
				List<GpuTextureView> colors = iris.getWorldTargets().getFramebuffer(phase, override.shader().getName()).getColorViews();

				for (GpuTextureView color : colors) {
					// Every color view's level-0 size must equal the pass area, which is the one
					// area passed to setAttachments.
					if (color.getWidth(0) != area.width() || color.getHeight(0) != area.height()) {
						throw new IllegalArgumentException("world attachment groups must have matching dimensions");
					}
				}

				this.commands.setAttachments(colors, depth, area);
				attachmentPlan = next;
			}
			return;
		}
		throw new IllegalStateException("world draw has no Iris pipeline: " + pipeline);
	}

	@Override
	public void pushConstants(ByteBuffer data) {
		// The direct buffer is reused while it is large enough: after a 64-byte push, a 48-byte
		// push reuses it with limit 48, while an 80-byte push allocates a new one. duplicate
		// leaves the caller's position unchanged.
		if (pushConstants == null || pushConstants.capacity() < data.remaining()) {
			pushConstants = ByteBuffer.allocateDirect(data.remaining());
		}
		pushConstants.clear()
			.order(data.order())
			.put(data.duplicate())
			.flip();
		constantsPushed = true;
	}

	public void end() {
		commands.end();
	}

	@Override
	protected void beforeDraw() {
		if (pipeline == null || pipeline.isClosed()) throw new IllegalStateException("world draw has no active Iris shader");
		resources.clear();
		for (var entry : uniforms.entrySet()) {
			BindGroupLayout.UniformDescription uniform = pipeline.uniforms().get(entry.getKey());
			Object value = entry.getValue();
			// Sampler values are dropped unless the pipeline declares that name as a combined
			// image sampler.
			if (value instanceof TextureViewAndSampler && (uniform == null || uniform.type() != UniformType.COMBINED_IMAGE_SAMPLER)) {
				continue;
			}
			// A buffer slice bound to a texel-buffer uniform is replaced by a buffer-texture name
			// from the commands, cached there until end.
			if (uniform != null && uniform.type() == UniformType.TEXEL_BUFFER && value instanceof GpuBufferSlice buffer) {
				value = commands.getTexelBufferView(buffer, uniform.gpuFormat());
			}
			resources.put(entry.getKey(), value);
		}
		// Without a loaded level the game time is 0, and without depth the format passed is null.
		ClientLevel level = Minecraft.getInstance().level;
		pipeline.shader().apply(renderPass, pipeline, phase, depth == null ? null : depth.texture().getFormat(), resources, constantsPushed ? pushConstants : null, level == null ? 0L : level.getGameTime(), SystemTimeUniforms.COUNTER.getAsInt());
	}
}
