package net.irisshaders.iris.gl.texture;

/**
 * The type of each value in a pack's raw texture data, with its size in bytes.
 */
public enum PixelType {
	BYTE(1),
	UNSIGNED_BYTE(1),
	SHORT(2),
	UNSIGNED_SHORT(2),
	INT(4),
	UNSIGNED_INT(4),
	HALF_FLOAT(2),
	FLOAT(4),
	UNSIGNED_SHORT_5_6_5(2),
	UNSIGNED_SHORT_5_6_5_REV(2),
	UNSIGNED_SHORT_5_5_5_1(2),
	UNSIGNED_SHORT_1_5_5_5_REV(2);

	private final int byteSize;

	PixelType(int byteSize) {
		this.byteSize = byteSize;
	}

	public int getByteSize() {
		return byteSize;
	}
}
