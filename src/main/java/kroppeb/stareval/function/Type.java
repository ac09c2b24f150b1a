package kroppeb.stareval.function;

import net.irisshaders.iris.gl.uniform.UniformType;

/**
 * The type of a value that an expression yields, and the uniform type that holds it.
 */
public class Type {
	public static final Type Boolean = new Type("bool", UniformType.INT);
	public static final Type Int = new Type("int", UniformType.INT);
	public static final Type Float = new Type("float", UniformType.FLOAT);

	private final String name;
	private final UniformType uniformType;

	protected Type(String name, UniformType uniformType) {
		this.name = name;
		this.uniformType = uniformType;
	}

	public static UniformType convert(Type type) {
		return type.uniformType;
	}

	@Override
	public String toString() {
		return name;
	}
}
