// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls, as thin calls of LWJGL's GL.
package com.mojang.renderpearl.backend.opengl;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL40C;

import java.nio.ByteBuffer;

public final class GlStateManager {
	private GlStateManager() {
	}

	public static void _activeTexture(int texture) { GL13C.glActiveTexture(texture); }
	public static void _bindTexture(int texture) { GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture); }
	public static int _genTexture() { return GL11C.glGenTextures(); }
	public static void _deleteTexture(int texture) { GL11C.glDeleteTextures(texture); }
	public static void _texParameter(int target, int name, int value) { GL11C.glTexParameteri(target, name, value); }
	public static void _pixelStore(int name, int value) { GL11C.glPixelStorei(name, value); }
	public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, ByteBuffer pixels) { GL11C.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels); }
	public static void _texSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, ByteBuffer pixels) { GL11C.glTexSubImage2D(target, level, x, y, width, height, format, type, pixels); }
	public static int _getInteger(int name) { return GL11C.glGetInteger(name); }
	public static int getFrameBuffer(int target) { return GL11C.glGetInteger(target == GL30C.GL_READ_FRAMEBUFFER ? GL30C.GL_READ_FRAMEBUFFER_BINDING : GL30C.GL_DRAW_FRAMEBUFFER_BINDING); }
	public static void _glBindFramebuffer(int target, int framebuffer) { GL30C.glBindFramebuffer(target, framebuffer); }
	public static void _glBindBuffer(int target, int buffer) { GL15C.glBindBuffer(target, buffer); }
	public static int _glGenVertexArrays() { return GL30C.glGenVertexArrays(); }
	public static void _glBindVertexArray(int array) { GL30C.glBindVertexArray(array); }
	public static void _enableVertexAttribArray(int index) { GL20C.glEnableVertexAttribArray(index); }
	public static void _vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long offset) { GL20C.glVertexAttribPointer(index, size, type, normalized, stride, offset); }
	public static void _vertexAttribIPointer(int index, int size, int type, int stride, long offset) { GL30C.glVertexAttribIPointer(index, size, type, stride, offset); }
	public static void _glUseProgram(int program) { GL20C.glUseProgram(program); }
	public static int _glGetUniformLocation(int program, String name) { return GL20C.glGetUniformLocation(program, name); }
	public static void _glUniform1i(int location, int value) { GL20C.glUniform1i(location, value); }
	public static int glCreateProgram() { return GL20C.glCreateProgram(); }
	public static int glCreateShader(int type) { return GL20C.glCreateShader(type); }
	public static void glShaderSource(int shader, String source) { GL20C.glShaderSource(shader, source); }
	public static void glCompileShader(int shader) { GL20C.glCompileShader(shader); }
	public static int glGetShaderi(int shader, int name) { return GL20C.glGetShaderi(shader, name); }
	public static void glAttachShader(int program, int shader) { GL20C.glAttachShader(program, shader); }
	public static void glLinkProgram(int program) { GL20C.glLinkProgram(program); }
	public static int glGetProgrami(int program, int name) { return GL20C.glGetProgrami(program, name); }
	public static void glDeleteShader(int shader) { GL20C.glDeleteShader(shader); }
	public static void glDeleteProgram(int program) { GL20C.glDeleteProgram(program); }
	public static void _viewport(int x, int y, int width, int height) { GL11C.glViewport(x, y, width, height); }
	public static void _enableScissorTest() { GL11C.glEnable(GL11C.GL_SCISSOR_TEST); }
	public static void _scissorBox(int x, int y, int width, int height) { GL11C.glScissor(x, y, width, height); }
	public static void _enableDepthTest() { GL11C.glEnable(GL11C.GL_DEPTH_TEST); }
	public static void _disableDepthTest() { GL11C.glDisable(GL11C.GL_DEPTH_TEST); }
	public static void _depthFunc(int func) { GL11C.glDepthFunc(func); }
	public static void _depthMask(boolean mask) { GL11C.glDepthMask(mask); }
	public static void _enableCull() { GL11C.glEnable(GL11C.GL_CULL_FACE); }
	public static void _disableCull() { GL11C.glDisable(GL11C.GL_CULL_FACE); }
	public static void _polygonMode(int face, int mode) { GL11C.glPolygonMode(face, mode); }
	public static void _enablePolygonOffset() { GL11C.glEnable(GL11C.GL_POLYGON_OFFSET_FILL); }
	public static void _disablePolygonOffset() { GL11C.glDisable(GL11C.GL_POLYGON_OFFSET_FILL); }
	public static void _polygonOffset(float factor, float units) { GL11C.glPolygonOffset(factor, units); }
	public static void _enableBlend(int buffer) { GL40C.glEnablei(GL11C.GL_BLEND, buffer); }
	public static void _disableBlend(int buffer) { GL40C.glDisablei(GL11C.GL_BLEND, buffer); }
	public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) { GL14C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha); }
	public static void _blendEquationSeparate(int rgb, int alpha) { GL20C.glBlendEquationSeparate(rgb, alpha); }
	public static void _colorMask(int buffer, int mask) { GL30C.glColorMaski(buffer, (mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0, (mask & 8) != 0); }
	public static void _clearBuffer(int drawBuffer, Vector4f color) { GL30C.glClearBufferfv(GL11C.GL_COLOR, drawBuffer, new float[] { color.x, color.y, color.z, color.w }); }
}
