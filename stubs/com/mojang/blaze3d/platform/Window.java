// Stand-in for the game's window (a host, not part of this project): a hidden GLFW window whose
// OpenGL 4.5 core context is made current on the calling thread.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class Window {
	private final long handle;

	public Window(int width, int height) {
		if (!GLFW.glfwInit()) {
			throw new IllegalStateException("GLFW could not start; is there a display (DISPLAY)?");
		}
		GLFW.glfwDefaultWindowHints();
		GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 5);
		GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
		handle = GLFW.glfwCreateWindow(width, height, "game", 0, 0);
		if (handle == 0) {
			throw new IllegalStateException("no OpenGL 4.5 context");
		}
		GLFW.glfwMakeContextCurrent(handle);
		GL.createCapabilities();
	}

	public void close() {
		GLFW.glfwDestroyWindow(handle);
	}
}
