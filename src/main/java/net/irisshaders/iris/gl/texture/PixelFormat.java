package net.irisshaders.iris.gl.texture;

/**
 * The channels of a pack's raw texture data: how many there are and whether they are read as
 * integers.
 */
public enum PixelFormat {
	RED(1, false),
	RG(2, false),
	RGB(3, false),
	BGR(3, false),
	RGBA(4, false),
	BGRA(4, false),
	RED_INTEGER(1, true),
	RG_INTEGER(2, true),
	RGB_INTEGER(3, true),
	BGR_INTEGER(3, true),
	RGBA_INTEGER(4, true),
	BGRA_INTEGER(4, true);

	private final int componentCount;
	private final boolean integer;

	PixelFormat(int componentCount, boolean integer) {
		this.componentCount = componentCount;
		this.integer = integer;
	}

	public int getComponentCount() {
		return componentCount;
	}

	public boolean isInteger() {
		return integer;
	}
}
