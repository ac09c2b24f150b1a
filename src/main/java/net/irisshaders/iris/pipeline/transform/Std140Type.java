/*
 * Models a GLSL numeric uniform type (a scalar, vector or matrix, possibly a nested array) and
 * computes its std140 alignment and size, its std430 size, and GLSL text for declaring it or
 * building an all-zero value of it.
 */
package net.irisshaders.iris.pipeline.transform;

import java.util.Collections;
import java.util.List;

public record Std140Type(String glsl, int scalarBytes, int columns, int rows, List<Integer> dimensions) {
	public Std140Type {
		dimensions = List.copyOf(dimensions);
		// Rejects anything other than 4- or 8-byte scalars, 1 to 4 columns and rows, and positive
		// array lengths, so the arithmetic below can rely on these ranges.
		if ((scalarBytes != 4 && scalarBytes != 8) || columns < 1 || columns > 4 || rows < 1 || rows > 4
				|| dimensions.stream().anyMatch(dimension -> dimension <= 0)) {
			throw new IllegalArgumentException("invalid uniform type: " + glsl);
		}
	}

	public static int align(int value, int alignment) {
		// Rounds value up to the next multiple of alignment, e.g. align(12, 16) = 16 and align(16,
		// 16) = 16. Overflow throws ArithmeticException, and an alignment of zero fails in
		// floorDiv.
		return Math.multiplyExact(Math.floorDiv(Math.addExact(value, alignment - 1), alignment), alignment);
	}

	public int alignment() {
		// A 3-component vector aligns like a 4-component one: a vec3 of floats aligns to 16 and a
		// vec2 to 8.
		int vectorAlignment = scalarBytes * (rows == 3 ? 4 : rows);
		// Matrices and arrays round up to 16, so float[2] aligns to 16 while a plain float aligns
		// to 4.
		return columns > 1 || !dimensions.isEmpty() ? align(vectorAlignment, 16) : vectorAlignment;
	}

	public int matrixStride() {
		return columns > 1 ? align(scalarBytes * (rows == 3 ? 4 : rows), 16) : 0;
	}

	public int size() {
		// A matrix is columns times the padded stride, so a float mat3 is 3 * 16 = 48; a vector is
		// unpadded, so a vec3 is 12.
		int size = columns > 1 ? Math.multiplyExact(columns, matrixStride()) : scalarBytes * rows;
		// Dimensions are walked from innermost to outermost, and each level pads its element to
		// alignment(). For float[2][3]: align(4, 16) * 3 = 48, then align(48, 16) * 2 = 96.
		for (int index = dimensions.size() - 1; index >= 0; index--) {
			size = Math.multiplyExact(align(size, alignment()), dimensions.get(index));
		}
		return size;
	}

	/**
	 * The size under std430, where arrays and matrix columns keep their own alignment instead of
	 * 16; a float[3] is 12 bytes, a mat3 still 48.
	 */
	public int std430Size() {
		int vectorAlignment = scalarBytes * (rows == 3 ? 4 : rows);
		int size = columns > 1 ? Math.multiplyExact(columns, vectorAlignment) : scalarBytes * rows;
		for (int index = dimensions.size() - 1; index >= 0; index--) {
			size = Math.multiplyExact(align(size, vectorAlignment), dimensions.get(index));
		}
		return size;
	}

	public String declaration(String name) {
		StringBuilder result = new StringBuilder(glsl).append(' ').append(name);
		for (int dimension : dimensions) {
			result.append('[').append(dimension).append(']');
		}
		return result.append(';').toString();
	}

	public String zeroConstant() {
		String value = glsl + "(0)";
		String suffix = "";
		for (int index = dimensions.size() - 1; index >= 0; index--) {
			int count = dimensions.get(index);
			suffix = "[" + count + "]" + suffix;
			// Wraps the previous value in an array constructor for each level, e.g. float[2]
			// becomes float[2](float(0),float(0)).
			value = glsl + suffix + "(" + String.join(",", Collections.nCopies(count, value)) + ")";
		}
		return value;
	}
}
