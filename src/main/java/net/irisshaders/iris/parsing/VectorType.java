/*
 * Vector types for the expression parser, each pairing a GLSL type name with its uniform type; the
 * private constructor limits instances to these six constants.
 */
package net.irisshaders.iris.parsing;

import kroppeb.stareval.function.Type;

import net.irisshaders.iris.gl.uniform.UniformType;

public class VectorType extends Type {
	public static final VectorType VEC2 = new VectorType("vec2", UniformType.VEC2);
	public static final VectorType VEC3 = new VectorType("vec3", UniformType.VEC3);
	public static final VectorType VEC4 = new VectorType("vec4", UniformType.VEC4);
	/**
	 * The integer vectors map to the VECnI uniform types, not the float VECn ones.
	 */
	public static final VectorType I_VEC2 = new VectorType("ivec2", UniformType.VEC2I);
	public static final VectorType I_VEC3 = new VectorType("ivec3", UniformType.VEC3I);
	public static final VectorType I_VEC4 = new VectorType("ivec4", UniformType.VEC4I);

	private VectorType(String name, UniformType uniformType) {
		super(name, uniformType);
	}
}
