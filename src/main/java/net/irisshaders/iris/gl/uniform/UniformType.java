package net.irisshaders.iris.gl.uniform;

/**
 * The GLSL type of a uniform whose value is written by other code.
 */
public enum UniformType {
	INT,
	FLOAT,
	MAT3,
	MAT4,
	VEC2,
	VEC2I,
	VEC3,
	VEC3I,
	VEC4,
	VEC4I
}
