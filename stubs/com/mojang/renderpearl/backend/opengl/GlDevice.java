// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.opengl;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * The GL backend on the context current when it is made.
 */
public class GlDevice implements GpuDeviceBackend {
	private final boolean directStateAccess;
	private final FrameBufferCache frameBufferCache = new FrameBufferCache();

	public GlDevice() {
		GLCapabilities capabilities = GL.getCapabilities();
		this.directStateAccess = capabilities.OpenGL45 || capabilities.GL_ARB_direct_state_access;
	}

	public boolean directStateAccess() {
		return directStateAccess;
	}

	public FrameBufferCache frameBufferCache() {
		return frameBufferCache;
	}

	/**
	 * A 2D texture with storage for every mip level, each level half the size of the one before.
	 */
	@Override
	public GlTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		int id = GlStateManager._genTexture();
		GlStateManager._bindTexture(id);
		GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, mipLevels - 1);
		for (int level = 0; level < mipLevels; level++) {
			GlStateManager._texImage2D(GL11C.GL_TEXTURE_2D, level, GlConst.toGlInternalId(format), width >> level, height >> level, 0,
				GlConst.toGlExternalId(format), GlConst.toGlType(format), null);
		}
		GlStateManager._bindTexture(0);
		return new GlTexture(this, id, usage, format, width, height, depthOrLayers, mipLevels);
	}

	/**
	 * The game's pipeline compiler on GL: the pipeline's GLSL stages linked into one program.
	 */
	public GlRenderPipeline compilePipeline(CompiledRenderPipeline.CreateInfo info) {
		int program = GlStateManager.glCreateProgram();
		int[] stages = { GL20C.GL_VERTEX_SHADER, GL20C.GL_FRAGMENT_SHADER };
		String[] sources = { info.pipeline().vertexShader(), info.pipeline().fragmentShader() };
		for (int i = 0; i < stages.length; i++) {
			int shader = GlStateManager.glCreateShader(stages[i]);
			GlStateManager.glShaderSource(shader, sources[i]);
			GlStateManager.glCompileShader(shader);
			if (GlStateManager.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
				throw new IllegalStateException("could not compile " + info.pipeline().location() + ": " + GL20C.glGetShaderInfoLog(shader));
			}
			GlStateManager.glAttachShader(program, shader);
			GlStateManager.glDeleteShader(shader);
		}
		GlStateManager.glLinkProgram(program);
		if (GlStateManager.glGetProgrami(program, GL20C.GL_LINK_STATUS) == 0) {
			throw new IllegalStateException("could not link " + info.pipeline().location() + ": " + GL20C.glGetProgramInfoLog(program));
		}
		return new GlRenderPipeline(program, info.pipeline().getVertexFormatBindings());
	}

	@Override
	public GlCommandEncoder createCommandEncoder() {
		return new GlCommandEncoder(this);
	}

	@Override
	public GlTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
		return new GlTextureView((GlTexture) texture, baseMipLevel, mipLevels);
	}

	@Override
	public GlBuffer createBuffer(Supplier<String> label, int usage, long size) {
		int handle = GL15C.glGenBuffers();
		GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, handle);
		GL15C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, size, GL15C.GL_DYNAMIC_DRAW);
		return new GlBuffer(handle, usage, size);
	}

	@Override
	public GlBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
		int handle = GL15C.glGenBuffers();
		GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, handle);
		GL15C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, data, GL15C.GL_DYNAMIC_DRAW);
		return new GlBuffer(handle, usage, data.remaining());
	}

	@Override
	public GpuDevice.DeviceInfo getDeviceInfo() {
		return new GpuDevice.DeviceInfo("OpenGL", new GpuDevice.Limits(GL11C.glGetInteger(GL31C.GL_UNIFORM_BUFFER_OFFSET_ALIGNMENT),
			GL11C.glGetInteger(GL30C.GL_MAX_COLOR_ATTACHMENTS)));
	}
}
