/*
 * Builds and runs the shader program that draws Distant Horizons geometry, either terrain or
 * generic boxes, for the gbuffer, translucent or shadow pass. The constructor patches the pack's
 * shader sources for the chosen vertex layout and wires uniforms, samplers, colour outputs and the
 * target framebuffer. prepare then lazily compiles the shader and builds the pipeline, and must
 * succeed before any batch with draws is closed. Draws are queued in a Batch, each recording the
 * model offset and light values current when it was added. Closing the batch submits all queued
 * draws in one render pass. close releases everything this program created.
 */
package net.irisshaders.iris.compat.dh;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.FramebufferDescription;
import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.GraphicsShader;
import net.irisshaders.iris.backend.IrisRenderPass;
import net.irisshaders.iris.backend.PipelineState;
import net.irisshaders.iris.backend.RenderBackend;
import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.gl.blending.BlendModeFunction;
import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.uniform.UniformType;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.pipeline.transform.UniformPlan;
import net.irisshaders.iris.pipeline.transform.WorldShaderTransformer;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.ProgramSamplers;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.shaderpack.texture.TextureStage;
import net.irisshaders.iris.targets.ColorAttachmentPlan;
import net.irisshaders.iris.targets.RenderFramebuffer;
import net.irisshaders.iris.targets.WorldRenderTargets;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.irisshaders.iris.uniforms.buffer.DrawUniforms;
import net.irisshaders.iris.vertices.ImmediateState;
import net.minecraft.client.Minecraft;

import org.joml.Vector2i;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

public class IrisDhProgram implements AutoCloseable {
	private final DHCompatInternal compat;
	private final RenderFramebuffer framebuffer;
	private final DrawUniforms uniforms;
	private final ProgramSamplers resources;
	private final VertexFormat vertexFormat;
	private final Map<PatchShaderType, String> sources;
	private final ColorAttachmentPlan.Program outputs;
	private final ProgramSource source;
	private final String name;
	/**
	 * These three flags fix the vertex layout, the shader patching, the sampler phase, the
	 * framebuffer choice and the cull and blend settings.
	 */
	private final boolean generic;
	private final boolean shadow;
	private final boolean translucent;
	private GraphicsShader shader;
	private GraphicsPipeline pipeline;
	/**
	 * Stays null unless the patched vertex shader has an attribute on binding 1.
	 */
	private GpuBuffer zeroVertices;

	public IrisDhProgram(DHCompatInternal compat, IrisRenderingPipeline parent, ProgramSource source, boolean generic, boolean shadow, boolean translucent) {
		this.compat = compat;
		this.source = source;
		this.generic = generic;
		this.shadow = shadow;
		this.translucent = translucent;
		// The generic layout is 12 + 4 + 1 + 3 = 20 bytes, matching what IrisDhGenericBuffer
		// writes. Terrain uses five attributes: one RGBA16_UINT position and four RGBA8
		// attributes.
		this.vertexFormat = generic ?
				VertexFormat.builder(0)
						.addAttribute("vPosition", GpuFormat.RGB32_FLOAT)
						.addAttribute("iris_color", GpuFormat.RGBA8_UNORM)
						.addAttribute("aMaterial", GpuFormat.R8_SINT)
						.addAttribute("padding", GpuFormat.RGB8_UINT)
						.build() :
				VertexFormat
						.builder(0)
						.addAttribute("vPosition", GpuFormat.RGBA16_UINT)
						.addAttribute("iris_color", GpuFormat.RGBA8_UNORM)
						.addAttribute("irisExtra", GpuFormat.RGBA8_UINT)
						.addAttribute("irisOffsetData", GpuFormat.RGBA8_UINT)
						.addAttribute("irisUvNormal", GpuFormat.RGBA8_UINT)
						.build();
		// The suffix keeps generic and terrain variants of the same pack program apart in
		// patching, outputs and the pipeline location.
		String name = source.getName() + (generic ? "_generic" : "");
		Map<PatchShaderType, String> sources = generic ? TransformPatcher.patchDHGeneric(
				name,
				source.getVertexSource().orElseThrow(),
				source.getTessControlSource().orElse(null),
				source.getTessEvalSource().orElse(null),
				source.getGeometrySource().orElse(null),
				source.getFragmentSource().orElseThrow(),
				parent.getTextureMap(),
				parent.getTextureOverrides(TextureStage.GBUFFERS_AND_SHADOW))
				: TransformPatcher.patchDHTerrain(
				name,
				source.getVertexSource().orElseThrow(),
				source.getTessControlSource().orElse(null),
				source.getTessEvalSource().orElse(null),
				source.getGeometrySource().orElse(null),
				source.getFragmentSource().orElseThrow(),
				parent.getTextureMap(),
				parent.getTextureOverrides(TextureStage.GBUFFERS_AND_SHADOW));
		this.name = name;
		// The DH uniforms are patched in first. The vertex inputs are then rewritten for the
		// single format, and the resource layout is discovered from the result.
		sources = WorldShaderTransformer.patchDhUniforms(sources, shadow);
		sources = WorldShaderTransformer.vertexInputs(sources, WorldShaderTransformer.availableFormats(List.of(vertexFormat)));
		this.sources = sources;
		ShaderResourceLayout layout = VulkanShaderPatcher.discover(sources).layout();

		// The uniforms object owns resources, which is why every later constructor failure closes
		// it before rethrowing.
		this.uniforms = new DrawUniforms(layout, UniformPlan.Profile.DH);
		try {
			this.uniforms.useFrameUniforms(parent.getFrameUniforms());
			CommonUniforms.addDrawUniforms(this.uniforms);
			this.uniforms.drawUniform("modelOffset", UniformType.VEC3);
			this.uniforms.drawUniform("uSkyLight", UniformType.INT);
			this.uniforms.drawUniform("uBlockLight", UniformType.INT);
			this.resources = new ProgramSamplers(parent.getPackSamplers(), layout);
			// Every external unit resolves to the same lightmap binding, sampled nearest.
			this.resources.setExternalBindings(unit -> new SamplerHolder.TextureBinding(
					"dh/lightmap",
					() -> Minecraft.getInstance().gameRenderer.levelLightmap(),
					() -> GlSampler.NEAREST));
			// The flipped-buffer source and the render-target phase follow the same order: shadow
			// first, then translucent, otherwise opaque.
			parent.addGbufferOrShadowSamplers(
					this.resources,
					this.resources,
					shadow ? parent::getFlippedBeforeShadow : translucent ? parent::getFlippedAfterTranslucent : parent::getFlippedAfterPrepare,
					shadow,
					false,
					true,
					false,
					shadow ? WorldRenderTargets.Phase.SHADOW : translucent ? WorldRenderTargets.Phase.TRANSLUCENT : WorldRenderTargets.Phase.OPAQUE);
			// The block atlas is fetched through compat each time it is bound, so an atlas that is
			// recreated or resized is picked up without rebuilding this program.
			this.resources.addTextureSampler(new SamplerHolder.TextureBinding(
					"dh/blockAtlas",
					this.compat::getBlockAtlas,
					() -> GlSampler.MIPPED_NEAREST), false, "dhBlockAtlas");
			this.resources.finish();
			// The colour-output plan is built against the device's attachment limit and then
			// narrowed to this program's entry.
			int maxColorAttachments = RenderSystem.getDevice().getDeviceInfo().limits().maxColorAttachments();
			this.outputs = new ColorAttachmentPlan.Builder()
					.program(name, source.getDirectives(), Set.of())
					.build(maxColorAttachments)
					.program(name);
			this.framebuffer = shadow
					? parent.createDHFramebufferShadow(source)
					: parent.createDHFramebuffer(source, translucent);
			// Only non-shadow framebuffers get the DH depth texture attached here. The shadow
			// framebuffer comes from the parent as is.
			if (!shadow) {
				this.framebuffer.addDepthAttachment(this.compat.getDepthTexture(false).texture());
			}
		} catch (RuntimeException | Error failure) {
			this.uniforms.close();
			throw failure;
		}
	}

	/**
	 * This is idempotent once it has succeeded: the shader is only assigned as the last step, so a
	 * failed attempt leaves it null.
	 */
	public void prepare() {
		if (shader != null) {
			return;
		}
		GraphicsShader shader = null;
		try {
			// The patched sources are finalised against the samplers, uniforms and outputs
			// gathered in the constructor, which is why this cannot run earlier.
			PatchedShader patched = TransformPatcher.patchProgram(name, sources, resources, uniforms, outputs);
			shader = Iris.getRenderBackend().createGraphicsShader(
					name,
					patched,
					resources,
					uniforms);
			// Uniform offsets are resolved from the compiled shader's layout before any uniform is
			// written in drawBatch.
			uniforms.resolveLayout(shader.getSource().layout());

			// Culling is on only for opaque terrain. The depth test passes when the incoming depth
			// is greater, and depth writes are enabled.
			RenderPipeline fixedState = RenderPipeline
					.builder()
					.withLocation("iris/" + name)
					.withVertexShader("core/screenquad")
					.withFragmentShader("core/blit_screen")
					.withVertexBinding(0, vertexFormat)
					.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
					.withCull(!translucent && !generic)
					.withColorTargetState(ColorTargetState.DEFAULT)
					.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN, true))
					.build();
			// The pipeline is keyed to this framebuffer's colour views and depth format, so it can
			// only render into matching targets.
			FramebufferDescription description = new FramebufferDescription(framebuffer.getColorViews(), framebuffer.getDepthView().texture().getFormat());

			// Opaque terrain draws without blending. Translucent and generic draws blend colour by
			// source alpha, and keep alpha as source plus destination scaled by one minus source
			// alpha.
			BlendMode blend = !translucent && !generic ? null : new BlendMode(
					BlendModeFunction.SRC_ALPHA.getGlId(),
					BlendModeFunction.ONE_MINUS_SRC_ALPHA.getGlId(),
					BlendModeFunction.ONE.getGlId(),
					BlendModeFunction.ONE_MINUS_SRC_ALPHA.getGlId());
			List<PipelineState.Attribute> attributes = WorldShaderTransformer.attributes(shader.getSource().sources().get(PatchShaderType.VERTEX), List.of(vertexFormat));
			// attributes on binding 1 read from a zero-filled buffer
			if (zeroVertices == null && attributes.stream().anyMatch(attribute -> attribute.binding() == 1)) {
				// The 32 zeroed bytes are freed on every path after the GPU buffer has been
				// created from them.
				ByteBuffer data = MemoryUtil.memAlloc(32);
				try {
					MemoryUtil.memSet(data, 0);
					zeroVertices = RenderSystem.getDevice().createBuffer(() -> "DH zero vertex attributes", 32, data);
				} finally {
					MemoryUtil.memFree(data);
				}
			}
			this.pipeline = shader.createPipeline(new PipelineState(
					description,
					outputs.blends(source.getDirectives(), blend),
					attributes,
					vertexFormat.getVertexSize(),
					fixedState,
					shadow,
					zeroVertices));
			this.shader = shader;
		} catch (RuntimeException | Error failure) {
			// On failure only the partial shader is closed; the framebuffer stays for a retry and
			// close.
			if (shader != null) {
				shader.close();
			}
			throw failure;
		}
	}

	public RenderFramebuffer getFramebuffer() {
		return framebuffer;
	}

	/**
	 * Each call returns a fresh batch tied to this program; its draws go out when it is closed.
	 */
	public Batch beginBatch() {
		return new Batch();
	}

	/**
	 * A single draw is a one-element batch, submitted immediately.
	 */
	public void draw(GpuBuffer vertices, GpuBuffer indices, IndexType indexType, int count) {
		try (Batch batch = beginBatch()) {
			batch.draw(vertices, indices, indexType, count);
		}
	}

	/**
	 * An empty batch returns before any uniform write or pass creation.
	 */
	private void drawBatch(List<Draw> draws) {
		if (draws.isEmpty()) {
			return;
		}

		// The shared draw uniforms are written once per batch. Only the per-draw values change
		// inside the loop.
		CommonUniforms.writeDrawUniforms(uniforms);

		RenderBackend backend = Iris.getRenderBackend();
		List<GpuTextureView> colors = framebuffer.getColorViews();
		GpuTextureView depth = framebuffer.getDepthView();
		// The previous flag value is kept and restored in finally, so nested or failing passes
		// leave it as they found it.
		boolean ignore = ImmediateState.temporarilyIgnorePass;
		ImmediateState.temporarilyIgnorePass = true;
		// The pass is sized from level 0 of the depth view.
		try (IrisRenderPass pass = backend.createRenderPass(
				name,
				pipeline.framebuffer(),
				colors,
				depth,
				new Vector2i(depth.getWidth(0), depth.getHeight(0)))) {
			for (Draw draw : draws) {
				// Offset and light come from the values captured when the draw was queued, not
				// from compat's values now.
				uniforms.set3f("modelOffset", draw.offsetX, draw.offsetY, draw.offsetZ);
				uniforms.set1i("uSkyLight", draw.skyLight);
				uniforms.set1i("uBlockLight", draw.blockLight);

				// The vertex buffer, index buffer and pipeline are bound again for every draw
				// before the indexed draw of count indices.
				pass.setVertexBuffer(0, draw.vertices.slice());
				pass.setIndexBuffer(draw.indices, draw.indexType);
				pass.bindPipeline(pipeline);
				pass.drawIndexed(draw.count, 1, 0, 0, 0);
			}
		} finally {
			ImmediateState.temporarilyIgnorePass = ignore;
		}
	}

	/**
	 * Draws accumulate in the list until close, so uniforms, the pass and the pipeline are set up
	 * once for many draws.
	 */
	public class Batch implements AutoCloseable {
		private final List<Draw> draws = new ArrayList<>();

		public void draw(GpuBuffer vertices, GpuBuffer indices, IndexType indexType, int count) {
			// Zero-count draws and missing buffers are dropped silently, so they never reach the
			// pass.
			if (count == 0 || vertices == null || indices == null) {
				return;
			}
			Vector3f offset = compat.getModelOffset();
			// Offset components and light levels are copied into the record now, so later changes
			// in compat don't alter queued draws.
			draws.add(new Draw(
					vertices,
					indices,
					indexType,
					count,
					offset.x,
					offset.y,
					offset.z,
					compat.getSkyLight(),
					compat.getBlockLight()));
		}

		@Override
		public void close() {
			try {
				drawBatch(draws);
			} finally {
				// Clearing in finally empties the batch even when submission throws.
				draws.clear();
			}
		}
	}

	/**
	 * One queued draw: buffers, index type and count, plus the per-draw uniform values captured at
	 * queue time.
	 */
	public record Draw(
			GpuBuffer vertices,
			GpuBuffer indices,
			IndexType indexType,
			int count,
			float offsetX,
			float offsetY,
			float offsetZ,
			int skyLight,
			int blockLight) {
	}

	/**
	 * Safe to call whether or not prepare ran, since the pipeline, shader and zero buffer are each
	 * null-checked.
	 */
	@Override
	public void close() {
		uniforms.close();
		framebuffer.destroy();
		if (pipeline != null) {
			// The pipeline and shader are handed to the backend's retire rather than closed here.
			// The zero buffer and the framebuffer are released at once.
			Iris.getRenderBackend().retire(pipeline::close);
		}
		if (shader != null) {
			Iris.getRenderBackend().retire(shader::close);
		}
		if (zeroVertices != null) {
			zeroVertices.close();
		}
	}
}
