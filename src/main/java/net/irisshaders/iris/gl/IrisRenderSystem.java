/*
 * Static helpers that call OpenGL directly for work the game's state manager does not expose: draw
 * buffers, integer clears, samplers, image bindings, compute dispatch and texture uploads. Calls
 * taking a framebuffer or texture name choose per call between GL 4.5 direct state access and the
 * bind-to-target form. Sampler bindings are tracked in one bit set, which bindSamplerToUnit fills
 * and onProgramUse empties, so sampler objects left by Iris do not leak into the game's own draws.
 */
package net.irisshaders.iris.gl;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import java.nio.ByteBuffer;

import net.irisshaders.iris.mixin.FrontendDeviceAccessor;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL45C;

/**
 * Thin static calls into OpenGL for what the game's state manager does not cover. Calls that
 * name an object use direct state access when GL 4.5 is there, and otherwise act on the object
 * bound to its target.
 */
public final class IrisRenderSystem {
	/**
	 * Texture units that Iris bound a sampler object to, one bit per unit, so the units can be
	 * freed before the game's own programs sample them.
	 */
	private static long samplerUnits;

	private IrisRenderSystem() {
	}

	private static boolean hasDirectStateAccess() {
		// Read from the current context's capabilities on every call, so it must run on the thread
		// that owns the GL context.
		return GL.getCapabilities().OpenGL45;
	}

	private static void bindTexture(int target, int texture) {
		// GL_TEXTURE_2D binds go through the game's state manager, which keeps its own record of
		// the bound 2D texture; other targets are bound with plain GL.
		if (target == GL11C.GL_TEXTURE_2D) {
			GlStateManager._bindTexture(texture);
		} else {
			GL11C.glBindTexture(target, texture);
		}
	}

	public static GlDevice getGlDevice() {
		// The backend is reached through a mixin accessor on the device; the cast throws
		// ClassCastException when that backend is not the GL one.
		return (GlDevice) ((FrontendDeviceAccessor) RenderSystem.getDevice()).iris$getBackend();
	}

	public static void memoryBarrier(int barriers) {
		GL42C.glMemoryBarrier(barriers);
	}

	public static void drawBuffers(int framebuffer, int[] buffers) {
		if (hasDirectStateAccess()) {
			GL45C.glNamedFramebufferDrawBuffers(framebuffer, buffers);
		} else {
			// Without DSA the framebuffer argument is ignored and the currently bound draw
			// framebuffer is changed, so the caller must bind it first.
			GL20C.glDrawBuffers(buffers);
		}
	}

	public static void clearBufferuiv(int framebuffer, int buffer, int drawBuffer, int[] value) {
		if (hasDirectStateAccess()) {
			GL45C.glClearNamedFramebufferuiv(framebuffer, buffer, drawBuffer, value);
		} else {
			// As with drawBuffers, the fallback clears whichever framebuffer is bound, not the one
			// named.
			GL30C.glClearBufferuiv(buffer, drawBuffer, value);
		}
	}

	public static void clearBufferiv(int framebuffer, int buffer, int drawBuffer, int[] value) {
		if (hasDirectStateAccess()) {
			GL45C.glClearNamedFramebufferiv(framebuffer, buffer, drawBuffer, value);
		} else {
			GL30C.glClearBufferiv(buffer, drawBuffer, value);
		}
	}

	public static void clearBufferSubData(int target, int internalFormat, long offset, long size, int format, int type, int[] data) {
		GL43C.glClearBufferSubData(target, internalFormat, offset, size, format, type, data);
	}

	public static String getShaderInfoLog(int shader) {
		return GL20C.glGetShaderInfoLog(shader);
	}

	public static String getProgramInfoLog(int program) {
		return GL20C.glGetProgramInfoLog(program);
	}

	/**
	 * Returns -1 (GL_INVALID_INDEX) when the program has no active block of that name.
	 */
	public static int getUniformBlockIndex(int program, String name) {
		return GL31C.glGetUniformBlockIndex(program, name);
	}

	public static void uniformBlockBinding(int program, int index, int binding) {
		GL31C.glUniformBlockBinding(program, index, binding);
	}

	public static int genSampler() {
		return GL33C.glGenSamplers();
	}

	public static void destroySampler(int sampler) {
		GL33C.glDeleteSamplers(sampler);
	}

	public static void samplerParameteri(int sampler, int name, int value) {
		GL33C.glSamplerParameteri(sampler, name, value);
	}

	public static void bindSamplerToUnit(int unit, int sampler) {
		GL33C.glBindSampler(unit, sampler);
		// Only units 0 to 63 fit in the long; a higher unit is bound but never recorded, so
		// onProgramUse does not unbind it.
		if (unit < Long.SIZE) {
			// Binding sampler 0 clears the unit's bit and any other sampler sets it; for example
			// binding to unit 3 sets bit value 8.
			samplerUnits = sampler == 0 ? samplerUnits & ~(1L << unit) : samplerUnits | 1L << unit;
		}
	}

	/**
	 * Called when the game binds one of its own programs: sampler objects that Iris left on
	 * texture units are unbound so the game's textures sample with their own parameters.
	 */
	public static void onProgramUse() {
		while (samplerUnits != 0) {
			// Takes the lowest set unit first: with samplerUnits 0b1010, unit 1 is unbound, then
			// unit 3, and the loop ends at zero.
			int unit = Long.numberOfTrailingZeros(samplerUnits);
			GL33C.glBindSampler(unit, 0);
			samplerUnits &= ~(1L << unit);
		}
	}

	public static void bindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format) {
		GL42C.glBindImageTexture(unit, texture, level, layered, layer, access, format);
	}

	public static void dispatchCompute(int x, int y, int z) {
		GL43C.glDispatchCompute(x, y, z);
	}

	public static void dispatchComputeIndirect(long offset) {
		GL43C.glDispatchComputeIndirect(offset);
	}

	public static void vertexAttrib4f(int index, float x, float y, float z, float w) {
		GL20C.glVertexAttrib4f(index, x, y, z, w);
	}

	public static void texParameteri(int texture, int target, int name, int value) {
		if (hasDirectStateAccess()) {
			GL45C.glTextureParameteri(texture, name, value);
		} else {
			// The fallback leaves the texture bound to the target afterwards, which is a change to
			// bound state the caller must allow for.
			bindTexture(target, texture);
			GL11C.glTexParameteri(target, name, value);
		}
	}

	public static void generateMipmaps(int texture, int target) {
		if (hasDirectStateAccess()) {
			GL45C.glGenerateTextureMipmap(texture);
		} else {
			bindTexture(target, texture);
			GL30C.glGenerateMipmap(target);
		}
	}

	public static void texImage1D(int texture, int target, int level, int internalFormat, int width, int border, int format, int type, ByteBuffer pixels) {
		// The texImage calls always bind first, because glTexImage has no named-texture form; they
		// also leave the texture bound.
		bindTexture(target, texture);
		GL11C.glTexImage1D(target, level, internalFormat, width, border, format, type, pixels);
	}

	public static void texImage2D(int texture, int target, int level, int internalFormat, int width, int height, int border, int format, int type, ByteBuffer pixels) {
		bindTexture(target, texture);
		GL11C.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
	}

	public static void texImage3D(int texture, int target, int level, int internalFormat, int width, int height, int depth, int border, int format, int type, ByteBuffer pixels) {
		bindTexture(target, texture);
		GL12C.glTexImage3D(target, level, internalFormat, width, height, depth, border, format, type, pixels);
	}
}
