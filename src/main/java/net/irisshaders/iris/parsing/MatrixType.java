/*
 * Matrix types for the expression parser, each tying a GLSL name to its uniform type; the private
 * constructor allows only these two.
 */
package net.irisshaders.iris.parsing;

import kroppeb.stareval.function.Type;

import net.irisshaders.iris.gl.uniform.UniformType;

public class MatrixType extends Type {
	public static final MatrixType MAT3 = new MatrixType("mat3", UniformType.MAT3);
	public static final MatrixType MAT4 = new MatrixType("mat4", UniformType.MAT4);

	private MatrixType(String name, UniformType uniformType) {
		super(name, uniformType);
	}
}
