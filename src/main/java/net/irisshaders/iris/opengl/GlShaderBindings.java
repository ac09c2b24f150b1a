/*
 * Compiles and links one GLSL program from a patched shader's per-stage sources, then ties every
 * descriptor in its resource layout to a fixed OpenGL binding point. The binding numbers come from
 * GlShaderPatcher.getBindings and are written into the program once, at construction. Each draw
 * then calls bind to attach the buffers, textures, samplers and images at those same points, and
 * calls bindPushConstants separately for the push-constant block. Instances are reference-counted:
 * the creator holds one reference, retain adds one, and the program is deleted when the last close
 * drops the count to zero.
 */
package net.irisshaders.iris.opengl;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.opengl.GlSampler;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.gl.IrisRenderSystem;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL43C;

/// Shared GLSL program with its descriptor-set bindings pre-assigned.
final class GlShaderBindings implements AutoCloseable {
	/**
	 * GL program name; it is deleted if construction fails and otherwise lives until the reference
	 * count reaches zero.
	 */
	final int program;
	final PatchedShader source;
	/**
	 * Descriptor name to first binding point, numbered separately for each kind; an array
	 * descriptor takes that point and the following count - 1 points.
	 */
	private final Map<String, Integer> bindings;
	/**
	 * Starts at 1 for the creator's reference.
	 */
	private int references = 1;

	GlShaderBindings(String name, PatchedShader input) {
		source = input;
		bindings = GlShaderPatcher.getBindings(input.layout());
		var sources = source.sources();
		program = GlStateManager.glCreateProgram();
		// Shader objects that are created but not yet attached, so the finally block can delete
		// any left behind by a compile failure.
		var shaders = new ArrayList<Integer>();
		try {
			for (var entry : sources.entrySet()) {
				var type = switch (entry.getKey()) {
					case VERTEX -> GL20C.GL_VERTEX_SHADER;
					case FRAGMENT -> GL20C.GL_FRAGMENT_SHADER;
					case GEOMETRY -> GL32C.GL_GEOMETRY_SHADER;
					case TESS_CONTROL -> GL40C.GL_TESS_CONTROL_SHADER;
					case TESS_EVAL -> GL40C.GL_TESS_EVALUATION_SHADER;
					case COMPUTE -> GL43C.GL_COMPUTE_SHADER;
				};
				var shader = GlStateManager.glCreateShader(type);
				shaders.add(shader);
				GlStateManager.glShaderSource(shader, entry.getValue());
				GlStateManager.glCompileShader(shader);
				if (GlStateManager.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
					throw new IllegalStateException("failed to compile " + name + entry.getKey().extension + ": " + IrisRenderSystem.getShaderInfoLog(shader));
				}
				GlStateManager.glAttachShader(program, shader);
				// Deleting after attaching only marks the shader for deletion; GL frees it when
				// the program is deleted. Removing it from the list keeps the finally block from
				// deleting it a second time.
				GlStateManager.glDeleteShader(shader);
				shaders.removeLast();
			}
			GlStateManager.glLinkProgram(program);
			if (GlStateManager.glGetProgrami(program, GL20C.GL_LINK_STATUS) == 0) {
				throw new IllegalStateException("failed to link " + name + ": " + IrisRenderSystem.getProgramInfoLog(program));
			}
			// Needs a successfully linked program, since block indices and uniform locations exist
			// only after linking.
			assignBindings();
		} catch (RuntimeException | Error e) {
			GlStateManager.glDeleteProgram(program);
			throw e;
		} finally {
			for (int shader : shaders) {
				GlStateManager.glDeleteShader(shader);
			}
		}
	}

	/**
	 * Sends GL_TEXTURE_2D through GlStateManager's bind call and every other target straight to
	 * glBindTexture on the active unit.
	 */
	static void bindTexture(int target, int id) {
		if (target == GL11C.GL_TEXTURE_2D) {
			GlStateManager._bindTexture(id);
		} else {
			GL11C.glBindTexture(target, id);
		}
	}

	/**
	 * Stores the binding points in the program itself: block indices for uniform and storage
	 * blocks, and sampler or image unit numbers as uniform values. Because glUniform1i writes to
	 * the current program, this program is made current and the previous one is restored
	 * afterwards.
	 */
	private void assignBindings() {
		var previous = GlStateManager._getInteger(GL20C.GL_CURRENT_PROGRAM);
		GlStateManager._glUseProgram(program);
		try {
			for (var descriptor : source.layout().descriptors()) {
				var binding = bindings.get(descriptor.name());
				for (var i = 0; i < descriptor.count(); i++) {
					// Array descriptors are looked up one element at a time, e.g. lights[0],
					// lights[1] for count 2, and element i gets binding + i.
					var name = descriptor.count() == 1 ? descriptor.name() : descriptor.name() + "[" + i + "]";
					switch (descriptor.kind()) {
						case UNIFORM_BUFFER -> {
							var index = IrisRenderSystem.getUniformBlockIndex(program, name);
							// A block declared as a one-element array is reported by GL under the
							// name with "[0]", so a count-1 descriptor retries that name.
							if (index == GL31C.GL_INVALID_INDEX && descriptor.count() == 1) {
								index = IrisRenderSystem.getUniformBlockIndex(program, name + "[0]");
							}
							// GL_INVALID_INDEX means the linker kept no such block, so there is
							// nothing to bind.
							if (index != GL31C.GL_INVALID_INDEX) {
								IrisRenderSystem.uniformBlockBinding(program, index, binding + i);
							}
						}
						case STORAGE_BUFFER -> {
							var index = GL43C.glGetProgramResourceIndex(program, GL43C.GL_SHADER_STORAGE_BLOCK, name);
							if (index == GL43C.GL_INVALID_INDEX && descriptor.count() == 1) {
								index = GL43C.glGetProgramResourceIndex(program, GL43C.GL_SHADER_STORAGE_BLOCK, name + "[0]");
							}
							if (index != GL43C.GL_INVALID_INDEX) {
								GL43C.glShaderStorageBlockBinding(program, index, binding + i);
							}
						}
						// A missing uniform gives location -1, and GL ignores glUniform1i at that
						// location.
						case SAMPLER, IMAGE -> GlStateManager._glUniform1i(GlStateManager._glGetUniformLocation(program, name), binding + i);
					}
				}
			}
		} finally {
			GlStateManager._glUseProgram(previous);
		}
	}

	/**
	 * Binds this program and every descriptor of its layout to the points chosen at construction.
	 * Buffers come from resolved.buffers(), into which the frame-uniform snapshot is inserted
	 * under "iris_FrameUniforms". A missing buffer block throws unless it is the push-constant
	 * block.
	 */
	void bind(ProgramResources resources, BufferUniformHolder uniforms, ProgramResources.Bindings resolved) {
		GlStateManager._glUseProgram(program);
		var buffers = resolved.buffers();
		if (uniforms.frameUniforms() != null) {
			buffers.put("iris_FrameUniforms", List.of(uniforms.frameUniforms().snapshot()));
		}
		var nativePack = (GlRenderBackend.GlPackResources) resources.getPackSamplers().getResources();
		for (var descriptor : source.layout().descriptors()) {
			var binding = bindings.get(descriptor.name());
			switch (descriptor.kind()) {
				case UNIFORM_BUFFER, STORAGE_BUFFER -> {
					var slices = buffers.get(descriptor.name());
					// Bound separately through bindPushConstants.
					if (slices == null && descriptor.name().equals("iris_SodiumPushConstants")) {
						continue;
					}
					if (slices == null) {
						throw new IllegalStateException("missing block " + descriptor.name());
					}
					// Element i of an array block goes to binding + i with the slice's exact
					// offset and length.
					for (var i = 0; i < slices.size(); i++) {
						var slice = slices.get(i);
						GL30C.glBindBufferRange(
							descriptor.kind() == ShaderResourceLayout.Kind.UNIFORM_BUFFER
								? GL31C.GL_UNIFORM_BUFFER
								: GL43C.GL_SHADER_STORAGE_BUFFER,
							binding + i,
							((GlBuffer) slice.buffer()).handle(),
							slice.offset(),
							slice.length()
						);
					}
				}
				case SAMPLER -> {
					var reference = resources.getSamplerReferences().get(descriptor.name());
					var texture = resolved.textures().get(reference);
					// Texture unit and sampler unit both equal the descriptor's binding, matching
					// the value assignBindings wrote to the sampler uniform.
					GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + binding);
					if (texture == null) {
						// With no texture resolved, the reference is taken as a buffer texture
						// found in texels(), and sampler object 0 is bound because buffer textures
						// take no sampler state.
						GL11C.glBindTexture(GL31C.GL_TEXTURE_BUFFER, Math.toIntExact(resolved.texels().get(reference)));
						IrisRenderSystem.bindSamplerToUnit(binding, 0);
						continue;
					}
					int target;
					int id;
					if (texture.image() != null) {
						var image = texture.image();
						target = image.getType().getGlType();
						id = Math.toIntExact(image.getView());
					} else {
						var view = (GlTextureView) texture.texture();
						// 0x10 marks a cubemap-compatible texture
						target = (view.texture().usage() & 0x10) != 0 ? GL13C.GL_TEXTURE_CUBE_MAP : GL11C.GL_TEXTURE_2D;
						id = view.glId();
					}
					GlShaderBindings.bindTexture(target, id);
					if (texture.image() == null) {
						var view = texture.texture();
						// Limits sampling to the view's mip range. For example, base level 2 with
						// 3 levels gives base 2 and max 4.
						GlStateManager._texParameter(target, GL12C.GL_TEXTURE_BASE_LEVEL, view.baseMipLevel());
						GlStateManager._texParameter(target, GL12C.GL_TEXTURE_MAX_LEVEL, view.baseMipLevel() + view.mipLevels() - 1);
					}
					var external = texture.nativeSampler();
					// A sampler object carried by the resource wins; otherwise the pack's sampler
					// for the resource's sampler key is used.
					var sampler = external == null
						? nativePack.getSampler(texture.sampler())
						: ((GlSampler) external).getId();
					IrisRenderSystem.bindSamplerToUnit(binding, sampler);
				}
				case IMAGE -> {
					// Only the first resolved image is bound, at the descriptor's binding as the
					// image unit.
					var resource = resolved.images().get(descriptor.name()).getFirst();
					var id = resource.image() == null
						? ((GlTextureView) resource.texture()).glId()
						: Math.toIntExact(resource.image().getView());
					var glFormat = resources.getImageFormats().get(descriptor.name()).getGlFormat();
					// Binds level 0 for reading and writing in the declared format; the layered
					// flag is set when the GLSL type name contains "3D".
					IrisRenderSystem.bindImageTexture(binding, id, 0, descriptor.type().contains("3D"), 0, GL15C.GL_READ_WRITE, glFormat);
				}
			}
		}
	}

	/**
	 * Attaches push-constant data as a uniform-buffer range; if the layout has no
	 * iris_SodiumPushConstants block, nothing is bound.
	 */
	void bindPushConstants(GpuBufferSlice data) {
		var binding = bindings.get("iris_SodiumPushConstants");
		if (binding != null) {
			GL30C.glBindBufferRange(
				GL31C.GL_UNIFORM_BUFFER,
				binding,
				((GlBuffer) data.buffer()).handle(),
				data.offset(),
				data.length()
			);
		}
	}

	/**
	 * Returns an empty map when the holder has no uniform bytes left. Otherwise it uploads them
	 * through a new command encoder, aligned to the device's minimum uniform offset alignment, and
	 * returns the slice under "iris_Uniforms".
	 */
	Map<String, List<GpuBufferSlice>> uploadUniforms(BufferUniformHolder uniforms) {
		if (!uniforms.data().hasRemaining()) {
			return Map.of();
		}
		var device = RenderSystem.getDevice();
		return Map.of("iris_Uniforms", List.of(uniforms.upload(
			device.createCommandEncoder(),
			device.getDeviceInfo().limits().minUniformOffsetAlignment()
		)));
	}

	/**
	 * True when the resources declare any storage buffer or image, which are the ways a shader can
	 * write outside its attachments.
	 */
	boolean hasStorageWrites(ProgramResources resources) {
		return !resources.getStorageDeclarations().isEmpty()
			|| !resources.getImageDeclarations().isEmpty();
	}

	/**
	 * Adds a reference for one more owner; each retain must be matched by a close.
	 */
	GlShaderBindings retain() {
		if (references == 0) {
			throw new IllegalStateException("shader closed");
		}
		references++;
		return this;
	}

	@Override
	public void close() {
		// Once the count is zero, further close calls change nothing.
		if (references > 0 && --references == 0) {
			GlStateManager.glDeleteProgram(program);
		}
	}
}
