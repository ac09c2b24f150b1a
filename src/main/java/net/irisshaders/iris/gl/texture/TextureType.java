package net.irisshaders.iris.gl.texture;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL31C;

/**
 * The texture targets that a pack's custom textures and images can have.
 */
public enum TextureType {
	TEXTURE_1D(GL11C.GL_TEXTURE_1D),
	TEXTURE_2D(GL11C.GL_TEXTURE_2D),
	TEXTURE_3D(GL12C.GL_TEXTURE_3D),
	TEXTURE_RECTANGLE(GL31C.GL_TEXTURE_RECTANGLE);

	private final int glType;

	TextureType(int glType) {
		this.glType = glType;
	}

	public int getGlType() {
		return glType;
	}
}
