/*
 * Runs a shader pack program as a full-screen pass. The constructor checks which resources the
 * program declares and builds its uniform buffer and resource bindings. prepare patches the
 * sources and builds the shader, the pipeline and a four-vertex quad on first use, and draw
 * renders that quad into the given color targets. The pipeline is built once, from the formats of
 * the targets passed on the first successful prepare. Vertex inputs other than position and UV
 * read a zero-filled part of each vertex, and after destroy both prepare and draw throw.
 */
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.declaration.DeclarationMember;
import io.github.douira.glsl_transformer.ast.node.declaration.TypeAndInitDeclaration;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinNumericTypeSpecifier;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.FramebufferDescription;
import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.GraphicsShader;
import net.irisshaders.iris.backend.IrisRenderPass;
import net.irisshaders.iris.backend.PipelineState;
import net.irisshaders.iris.backend.RenderBackend;
import net.irisshaders.iris.backend.SyncCommand;
import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.gl.framebuffer.ViewportData;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.Std140Type;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.pipeline.transform.WorldShaderTransformer;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.PackSamplers;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.targets.ColorAttachmentPlan;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.joml.Vector2i;
import org.lwjgl.system.MemoryStack;

public class CompositeProgram
{
	/**
	 * Bytes per quad vertex: position at 0, UV at 12, and a zero region starting at 24 that every
	 * other vertex input reads.
	 */
	private static final int VERTEX_STRIDE = 56;
	private final String name;
	private final Map<PatchShaderType, String> sources;
	private final ColorAttachmentPlan.Program outputs;
	private final List<BlendMode> blends;
	private final BufferUniformHolder uniforms;
	private final ProgramResources resources;
	/**
	 * Shader and pipeline stay null until prepare succeeds, and a non-null pipeline marks that
	 * preparation has run.
	 */
	private GraphicsPipeline pipeline;
	private GraphicsShader shader;
	private GpuBuffer vertices;
	private GpuBuffer quadIndices;
	private boolean destroyed;

	public CompositeProgram(PackSamplers pack, String name,
							Map<PatchShaderType, String> sources,
							ColorAttachmentPlan.Program outputs,
							List<BlendMode> blends)
	{
		this.name = name;
		// Null sources are dropped so the stored map holds only present stages, since Map.copyOf
		// rejects null values.
		var filtered = new EnumMap<PatchShaderType, String>(PatchShaderType.class);
		sources.forEach((stage, source) -> {
			if (source != null) {
				filtered.put(stage, source);
			}
		});

		this.sources = Map.copyOf(filtered);
		this.outputs = outputs;
		this.blends = blends;
		ShaderResourceLayout layout = VulkanShaderPatcher.discover(sources).layout();
		// Only storage buffers, samplers, images and the block named iris_Uniforms are accepted;
		// any other descriptor fails construction with UnsupportedOperationException naming the
		// program and the resource.
		for (var resource : layout.descriptors()) {
			if (resource.kind() != ShaderResourceLayout.Kind.STORAGE_BUFFER
					&& resource.kind() != ShaderResourceLayout.Kind.SAMPLER
					&& resource.kind() != ShaderResourceLayout.Kind.IMAGE
					&& !resource.name().equals("iris_Uniforms")) {
				throw new UnsupportedOperationException("composite resource binding is not implemented: "
						+ name + ": " + resource.name());
			}
		}
		this.uniforms = new BufferUniformHolder(layout);
		this.resources = new ProgramResources(pack, layout);
	}

	/**
	 * Builds the vertex attribute list by parsing the patched vertex GLSL, walking every
	 * declaration with an in storage qualifier and reading each member's layout location.
	 */
	private static List<PipelineState.Attribute> attributes(String vertex)
	{
		TranslationUnit unit = new SingleASTTransformer().parseTranslationUnit(vertex);
		List<PipelineState.Attribute> result = new ArrayList<>();
		unit.getRoot().nodeIndex.getStream(TypeAndInitDeclaration.class).forEach(declaration -> {
			TypeQualifier qualifier = declaration.getType().getTypeQualifier();
			if (!VulkanGlsl.hasStorage(qualifier, StorageQualifier.StorageType.IN)) {
				return;
			}
			for (var member : declaration.getMembers()) {
				String name = member.getName().getName();
				int location = VulkanGlsl.integer(VulkanGlsl.layout(
						qualifier, "location").getExpression(), unit.getRoot());
				// Position sits at offset 0 and UV0 at offset 12 of each vertex
				if (name.equals("Position") || name.equals("UV0")) {
					result.add(new PipelineState.Attribute(location, name.equals("Position")
							? GpuFormat.RGB32_FLOAT
							: GpuFormat.RG32_FLOAT, name.equals("Position") ? 0 : 12));
					continue;
				}
				// Any other input reads the zeroed region at offset 24, one location per 16 bytes of column
				Std140Type type = VulkanGlsl.uniformType(
						(BuiltinNumericTypeSpecifier) declaration.getType().getTypeSpecifier(), member, unit.getRoot());
				// Array dimensions multiply the column count, and multiplyExact throws instead of
				// wrapping on overflow.
				int columns = type.dimensions().stream().reduce(type.columns(), Math::multiplyExact);
				int rows = type.rows();
				// Gives the locations each column takes by rounding its bytes up to 16: four rows
				// of 4-byte scalars give (16+15)/16 = 1, and four rows of 8-byte scalars give
				// (32+15)/16 = 2, which puts column 2 of such a type at location + 4.
				int matrixStride = (rows * type.scalarBytes() + 15) / 16;
				for (int column = 0; column < columns; column++) {
					result.add(new PipelineState.Attribute(
							location + column * matrixStride,
							WorldShaderTransformer.zeroAttributeFormat(type),
							24));
				}
			}
		});
		return result;
	}

	public BufferUniformHolder getUniforms()
	{
		return uniforms;
	}

	public ProgramResources getResources()
	{
		return resources;
	}

	public void prepare(List<GpuTextureView> colorTargets)
	{
		// A destroyed program cannot be rebuilt, so later calls fail instead of recreating GPU
		// objects.
		if (destroyed) {
			throw new IllegalStateException("composite program is destroyed: " + name);
		}
		// Preparation happens once, so colorTargets only matter on the first successful call.
		if (pipeline != null) {
			return;
		}

		// Each created object registers its close action, so a failure part-way through releases
		// whatever was already built.
		var closers = new ArrayList<Runnable>();
		try {
			var patched = TransformPatcher.patchProgram(name, sources,
					resources, uniforms, outputs);
			shader = Iris.getRenderBackend().createGraphicsShader(name,
					patched, resources, uniforms);
			closers.add(shader::close);

			// Uniform offsets come from the patched shader's layout rather than from the one
			// discovered in the constructor.
			uniforms.resolveLayout(shader.getSource().layout());
			pipeline = shader.createPipeline(new PipelineState(
					new FramebufferDescription(colorTargets.stream()
							.map(view -> view.texture().getFormat()).toList(),
							null), blends,
					attributes(shader.getSource().sources().get(PatchShaderType.VERTEX)),
					VERTEX_STRIDE, null, false, null));
			closers.add(pipeline::close);

			try (MemoryStack stack = MemoryStack.stackPush()) {
				// calloc zero-fills all four vertices, so each z and the region from offset 24
				// read as zero.
				ByteBuffer data = stack.calloc(4 * VERTEX_STRIDE).order(ByteOrder.nativeOrder());
				// The corner pairs (0,0), (1,0), (1,1) and (0,1) are written both as position x,y
				// and as UV, so each vertex's UV equals its position.
				float[] corners = {0, 0, 1, 0, 1, 1, 0, 1};
				for (int vertex = 0; vertex < 4; vertex++) {
					int offset = vertex * VERTEX_STRIDE;
					data.putFloat(offset, corners[vertex * 2]);
					data.putFloat(offset + 4, corners[vertex * 2 + 1]);
					data.putFloat(offset + 12, corners[vertex * 2]);
					data.putFloat(offset + 16, corners[vertex * 2 + 1]);
				}
				vertices = RenderSystem.getDevice().createBuffer(
						() -> "Iris composite vertices", 32, data);
				closers.add(vertices::close);

				ByteBuffer indices = stack.malloc(6 * Short.BYTES).order(ByteOrder.nativeOrder());
				// Two triangles, 0-1-2 and 2-3-0, cover the unit square; writing through the short
				// view leaves the byte buffer's position at 0 for the upload.
				indices.asShortBuffer().put(new short[]{0, 1, 2, 2, 3, 0});
				quadIndices = RenderSystem.getDevice().createBuffer(
						() -> "Iris composite indices", 64, indices);
			}
		} catch (RuntimeException | Error failure) {
			// Closes in reverse creation order and attaches each close failure to the original
			// error as suppressed, then clears pipeline and shader so a later prepare starts over.
			for (var close : closers.reversed()) {
				try {
					close.run();
				} catch (RuntimeException | Error cleanup) {
					failure.addSuppressed(cleanup);
				}
			}
			pipeline = null;
			shader = null;
			throw failure;
		}
	}

	/**
	 * Prepares if needed and uploads this frame's uniforms, then syncs before the graphics stage:
	 * the pipeline is marked as read and each target as written as a color attachment.
	 */
	public void draw(List<GpuTextureView> colorTargets, ViewportData viewport,
					 long tick, long frame)
	{
		prepare(colorTargets);
		uniforms.update(tick, frame);
		RenderBackend backend = Iris.getRenderBackend();
		SyncCommand sync = backend.createSync();
		sync.read(pipeline);
		for (var target : colorTargets) {
			sync.write(target, SyncCommand.Access.COLOR_ATTACHMENT);
		}
		sync.nextIs(SyncCommand.Stage.GRAPHICS).run();

		// The render area comes from mip level 0 of the first target, and an empty list throws at
		// getFirst.
		int width = colorTargets.getFirst().getWidth(0);
		int height = colorTargets.getFirst().getHeight(0);
		try (IrisRenderPass pass = backend.createRenderPass(name,
				pipeline.framebuffer(), colorTargets, null, new Vector2i(width, height))) {
			// Viewport fields are fractions of the target: with width 1920, viewportX 0.25 and
			// scale 0.5, x is 480 and the width is 960.
			pass.setViewport(
					(int) (viewport.viewportX() * width),
					(int) (viewport.viewportY() * height),
					(int) (width * viewport.scale()),
					(int) (height * viewport.scale()));
			pass.setVertexBuffer(0, vertices.slice());
			pass.bindPipeline(pipeline);
			// Without an index buffer, three unindexed vertices are drawn instead of the six-index
			// quad.
			if (quadIndices == null) {
				pass.draw(3, 1, 0, 0);
			} else {
				pass.setIndexBuffer(quadIndices, IndexType.SHORT);
				pass.drawIndexed(6, 1, 0, 0, 0);
			}
		}
	}

	public void destroy()
	{
		if (destroyed) {
			return;
		}
		destroyed = true;
		// Buffers are closed at once, while the pipeline and shader are passed to the backend's
		// retire call.
		if (vertices != null) {
			vertices.close();
		}
		if (quadIndices != null) {
			quadIndices.close();
		}
		if (pipeline != null) {
			Iris.getRenderBackend().retire(pipeline::close);
		}
		if (shader != null) {
			Iris.getRenderBackend().retire(shader::close);
		}
	}
}
