/*
 * Runs a compute shader on OpenGL using a retained, shared GlShaderBindings. At construction it
 * resolves the uniform layout, reads the program's work group size, and caches the device's
 * per-axis maximum group counts. dispatch checks the requested counts against those limits,
 * uploads uniforms into the resolved resource bindings, binds everything, and dispatches directly
 * or from an indirect buffer. Full memory barriers are issued before and after each dispatch.
 * close releases the retain exactly once.
 */
package net.irisshaders.iris.opengl;

import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import java.nio.IntBuffer;

import net.irisshaders.iris.backend.ComputePipeline;
import net.irisshaders.iris.gl.IrisRenderSystem;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.FilledIndirectPointer;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.joml.Vector3i;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryStack;

final class GlComputePipeline implements ComputePipeline {
	private final GlShaderBindings shader;
	private final ProgramResources resources;
	private final BufferUniformHolder uniforms;
	private final Vector3i localSize;
	private final int[] limits = new int[3];
	private boolean closed;

	GlComputePipeline(GlShaderBindings sourceShader, ProgramResources resources, BufferUniformHolder uniforms) {
		// The retain is paired with close; if setup below throws, it is released before rethrowing
		// so the shared bindings are not left retained.
		this.shader = sourceShader.retain();
		this.resources = resources;
		this.uniforms = uniforms;
		try {
			uniforms.resolveLayout(shader.source.layout());
			try (MemoryStack stack = MemoryStack.stackPush()) {
				IntBuffer values = stack.mallocInt(3);
				GL20C.glGetProgramiv(shader.program, GL43C.GL_COMPUTE_WORK_GROUP_SIZE, values);
				// The program's declared local size; for example local_size_x = 16, local_size_y =
				// 16 yields (16, 16, 1).
				localSize = new Vector3i(values.get(0), values.get(1), values.get(2));
			}
			for (int i = 0; i < 3; i++) {
				limits[i] = GL30C.glGetIntegeri(GL43C.GL_MAX_COMPUTE_WORK_GROUP_COUNT, i);
			}
		} catch (RuntimeException | Error exception) {
			shader.close();
			throw exception;
		}
	}

	@Override
	public Vector3i localSize() {
		// Returns a copy so callers cannot change the cached size.
		return new Vector3i(localSize);
	}

	public void dispatch(Vector3i workGroups, FilledIndirectPointer indirect) {
		for (int i = 0; i < 3; i++) {
			// Zero groups are allowed, and each axis must not exceed its device limit; for example
			// with a limit of 65535, x = 70000 throws. The check uses workGroups even when an
			// indirect pointer is given.
			if (workGroups.get(i) < 0 || workGroups.get(i) > limits[i]) {
				throw new IllegalArgumentException("invalid compute dispatch: " + workGroups);
			}
		}
		// The barrier before makes earlier shader writes visible to this dispatch, and the one
		// after makes its writes visible to later commands.
		IrisRenderSystem.memoryBarrier(GL42C.GL_ALL_BARRIER_BITS);
		ProgramResources.Bindings bindings = resources.resolve();
		// Uniform buffers are uploaded on every dispatch and merged into the resolved bindings
		// before the program is bound.
		bindings.buffers().putAll(shader.uploadUniforms(uniforms));
		shader.bind(resources, uniforms, bindings);
		if (indirect == null) {
			IrisRenderSystem.dispatchCompute(workGroups.x, workGroups.y, workGroups.z);
		} else {
			// For indirect dispatch the group counts are read from the buffer at the given offset,
			// which must be a GlBuffer for this cast.
			GlStateManager._glBindBuffer(GL43C.GL_DISPATCH_INDIRECT_BUFFER, ((GlBuffer) indirect.buffer()).handle());
			IrisRenderSystem.dispatchComputeIndirect(indirect.offset());
		}
		IrisRenderSystem.memoryBarrier(GL42C.GL_ALL_BARRIER_BITS);
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			shader.close();
		}
	}
}
