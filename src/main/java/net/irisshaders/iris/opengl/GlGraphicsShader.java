/*
 * Wraps an OpenGL program built from a PatchedShader and creates graphics pipelines from it. The
 * public constructor builds new bindings without resources or uniforms; the package constructor
 * retains shared bindings together with their resources and uniform holder. Each Pipeline turns a
 * PipelineState into fixed-function settings and owns a vertex array object. bind resolves
 * resources, uploads uniforms when needed, binds the program and applies the state. bindVertices
 * sets up attribute pointers, skipping rebinding of unchanged slices.
 */
package net.irisshaders.iris.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.opengl.GlConst;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.backend.FramebufferDescription;
import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.GraphicsShader;
import net.irisshaders.iris.backend.PipelineState;
import net.irisshaders.iris.gl.IrisRenderSystem;
import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.pipeline.transform.WorldShaderTransformer;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL40C;

public final class GlGraphicsShader implements GraphicsShader {
	private final GlShaderBindings shader;
	private final ProgramResources resources;
	private final BufferUniformHolder uniforms;
	private boolean closed;

	public GlGraphicsShader(String name, PatchedShader source) {
		this.shader = new GlShaderBindings(name, source);
		this.resources = null;
		this.uniforms = null;
	}

	GlGraphicsShader(GlShaderBindings sourceShader, ProgramResources resources, BufferUniformHolder uniforms) {
		// This retain is released once by close.
		this.shader = sourceShader.retain();
		this.resources = resources;
		this.uniforms = uniforms;
	}

	@Override
	public PatchedShader getSource() {
		return shader.source;
	}

	@Override
	public GraphicsPipeline createPipeline(PipelineState state) {
		if (closed) {
			throw new IllegalStateException("shader closed");
		}
		return new Pipeline(state);
	}

	@Override
	public void close() {
		// Closing is idempotent; Pipelines created earlier keep their own vertex arrays and must
		// be closed separately.
		if (!closed) {
			closed = true;
			shader.close();
		}
	}

	/**
	 * Inner class, so each pipeline uses the enclosing shader's program, resources and uniforms.
	 */
	public final class Pipeline implements GraphicsPipeline {
		private final PipelineState state;
		private final DepthStencilState depth;
		private final boolean cull;
		private final int polygonMode;
		private final int topology;
		private final int[] colorMasks;
		private final BlendMode[] blends;
		private final List<VertexFormat> vertexFormats;
		/**
		 * Slices from the previous bindVertices call, indexed by binding, used to skip rebinding
		 * unchanged buffers.
		 */
		private final GpuBufferSlice[] boundVertices = new GpuBufferSlice[16];
		private int vao;
		private boolean vertexStateInitialized;

		public Pipeline(PipelineState state) {
			this.state = state;
			this.vertexFormats = state.vertexFormats();
			this.depth = state.depthState();
			this.cull = PipelineState.cull(state.vanillaPipeline(), state.shadowPass());
			this.polygonMode = state.vanillaPipeline() == null
					? GL11C.GL_FILL
					: GlConst.toGl(state.vanillaPipeline().getPolygonMode());
			// A tessellation control stage forces patches; otherwise a state without a vanilla
			// pipeline draws triangles, and a vanilla pipeline supplies its own topology.
			this.topology = shader.source.sources()
					.containsKey(PatchShaderType.TESS_CONTROL)
					? GL40C.GL_PATCHES
					: state.vanillaPipeline() == null
					? GL11C.GL_TRIANGLES
					: GlConst.toGl(state.vanillaPipeline().getPrimitiveTopology());
			this.colorMasks = new int[state.colorFormats().size()];
			this.blends = new BlendMode[colorMasks.length];
			BitSet written = shader.source.writtenAttachments();
			// A null written set treats every attachment as written; blending is dropped for
			// masked-off attachments and integer formats, since GL does not blend integer color
			// buffers.
			for (int i = 0; i < colorMasks.length; i++) {
				colorMasks[i] = PipelineState.colorMask(
						state.vanillaPipeline(),
						written == null || written.get(i));
				blends[i] = colorMasks[i] == 0 || PipelineState.isInteger(state.colorFormats().get(i))
						? null
						: state.blendModes().get(i);
			}
			// Without indexed blending all non-null modes must be equal; for example [A, null, A]
			// passes while [A, B] throws.
			if (!GlPipelineState.supportsIndexedBlend()) {
				BlendMode previous = null;
				for (BlendMode blend : blends) {
					if (blend == null) {
						continue;
					}
					if (previous != null && !previous.equals(blend)) {
						throw new UnsupportedOperationException("independent attachment blending requires GL_ARB_draw_buffers_blend");
					}
					previous = blend;
				}
			}
			this.vao = GlStateManager._glGenVertexArrays();
		}

		public int getTopology() {
			return topology;
		}

		public void bind() {
			// A zero vertex array marks a closed pipeline.
			if (vao == 0) {
				throw new IllegalStateException("pipeline closed");
			}
			ProgramResources.Bindings bindings = resources.resolve();
			Map<String, List<GpuBufferSlice>> buffers = bindings.buffers();
			// Uniforms are uploaded only if the resolved bindings do not already supply an
			// "iris_Uniforms" buffer.
			if (!buffers.containsKey("iris_Uniforms")) {
				buffers.putAll(shader.uploadUniforms(uniforms));
			}
			shader.bind(resources, uniforms, bindings);
			applyState();
		}

		public void bindVertices(GpuBufferSlice[] vertices) {
			GlStateManager._glBindVertexArray(vao);
			for (PipelineState.Attribute attribute : state.vertexAttributes()) {
				int binding = attribute.binding();
				int location = attribute.location();
				GpuFormat format = attribute.format();
				// Bindings beyond the supplied array are treated as having no buffer.
				GpuBufferSlice vertex = binding < vertices.length ? vertices[binding] : null;
				// For a vanilla pipeline with a zero vertex buffer, the fallback binding is fed a
				// constant zero instead of an array. The array is disabled on first setup, and the
				// zero is set on every call using an unsigned, signed or float call chosen by the
				// component type's name prefix.
				boolean fallback = state.vanillaPipeline() != null
						&& binding == WorldShaderTransformer.fallbackVertexBinding(vertexFormats);
				if (fallback && state.zeroVertexBuffer() != null) {
					if (!vertexStateInitialized) {
						GL20C.glDisableVertexAttribArray(location);
					}
					if (format.componentType().name().startsWith("UINT")) {
						GL30C.glVertexAttribI4ui(location, 0, 0, 0, 0);
					} else if (format.componentType().name().startsWith("SINT")) {
						GL30C.glVertexAttribI4i(location, 0, 0, 0, 0);
					} else {
						IrisRenderSystem.vertexAttrib4f(location, 0, 0, 0, 0);
					}
					continue;
				}
				if (vertex == null) {
					throw new IllegalStateException("missing vertex buffer " + binding);
				}
				// Enabling and divisors are set only on the first call; the divisor is 0 without a
				// vanilla pipeline and otherwise the vertex format's step rate.
				if (!vertexStateInitialized) {
					GlStateManager._enableVertexAttribArray(location);
					GL33C.glVertexAttribDivisor(location, state.vanillaPipeline() == null
							? 0
							: vertexFormats.get(binding).getStepRate());
				}
				// Each attribute compares against the previous call's slice, because boundVertices
				// is updated only after this loop, so attributes sharing a binding are all set up
				// when that binding changes.
				GpuBufferSlice previous = boundVertices[binding];
				if (previous == null
						|| previous.buffer() != vertex.buffer()
						|| previous.offset() != vertex.offset()) {
					GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, ((GlBuffer) vertex.buffer()).handle());
					// Without a vanilla pipeline the state's single stride applies; otherwise each
					// binding uses its vertex format's size.
					int stride = state.vanillaPipeline() == null
							? state.vertexStride()
							: vertexFormats.get(binding).getVertexSize();
					int type = GlConst.toGlType(format);
					// For example a slice at offset 1024 and an attribute at offset 12 gives a
					// pointer offset of 1036.
					long offset = vertex.offset() + attribute.offset();
					if (GlConst.isGlFormatInteger(GlConst.toGlExternalId(format))) {
						GlStateManager._vertexAttribIPointer(location, format.componentCount(), type, stride, offset);
					} else {
						GlStateManager._vertexAttribPointer(
								location,
								format.componentCount(),
								type,
								GlConst.isFormatNormalized(format),
								stride,
								offset);
					}
				}
			}
			// Only the first 16 slices are recorded.
			System.arraycopy(vertices, 0, boundVertices, 0, Math.min(vertices.length, boundVertices.length));
			vertexStateInitialized = true;
		}

		private void applyState() {
			// A missing depth state turns off the depth test, depth writes and polygon offset.
			if (depth == null) {
				GlStateManager._disableDepthTest();
				GlStateManager._depthMask(false);
				GlStateManager._disablePolygonOffset();
			} else {
				GlStateManager._enableDepthTest();
				GlStateManager._depthFunc(GlConst.toGl(depth.depthTest()));
				GlStateManager._depthMask(depth.writeDepth());
				// Both bias values zero means no offset; otherwise the scale factor and constant
				// map to glPolygonOffset's factor and units.
				if (depth.depthBiasConstant() == 0 && depth.depthBiasScaleFactor() == 0) {
					GlStateManager._disablePolygonOffset();
				} else {
					GlStateManager._polygonOffset(depth.depthBiasScaleFactor(), depth.depthBiasConstant());
					GlStateManager._enablePolygonOffset();
				}
			}
			if (cull) {
				GlStateManager._enableCull();
			} else {
				GlStateManager._disableCull();
			}
			GlStateManager._polygonMode(GL11C.GL_FRONT_AND_BACK, polygonMode);
			if (getTopology() == GL40C.GL_PATCHES) {
				// Patches are drawn as three-vertex patches.
				GL40C.glPatchParameteri(GL40C.GL_PATCH_VERTICES, 3);
			}
			// The equation is fixed at add for both color and alpha; only the blend functions vary
			// per attachment.
			GlStateManager._blendEquationSeparate(GL14C.GL_FUNC_ADD, GL14C.GL_FUNC_ADD);
			for (int i = 0; i < colorMasks.length; i++) {
				// Masks and blending are set per attachment index, matching the order of the
				// state's color formats.
				GlStateManager._colorMask(i, colorMasks[i]);
				BlendMode blend = blends[i];
				if (blend == null) {
					GlStateManager._disableBlend(i);
				} else {
					GlStateManager._enableBlend(i);
					GlPipelineState.blendFunction(i, blend);
				}
			}
		}

		@Override
		public FramebufferDescription framebuffer() {
			return state.framebuffer();
		}

		public boolean hasStorageWrites() {
			return shader.hasStorageWrites(resources);
		}

		public void pushConstants(GpuBufferSlice data) {
			shader.bindPushConstants(data);
		}

		@Override
		public void close() {
			// Zeroing the handle makes close idempotent and makes bind reject later use.
			if (vao != 0) {
				GL30C.glDeleteVertexArrays(vao);
				vao = 0;
			}
		}
	}
}
