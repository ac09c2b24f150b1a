package net.irisshaders.iris.uniforms.custom.cached;

import kroppeb.stareval.function.FunctionReturn;
import kroppeb.stareval.function.Type;

/**
 * A pack-defined uniform with a name and a type; writeTo hands out its current value in the
 * field of FunctionReturn that matches the type.
 */
public abstract class CachedUniform {
	private final String name;
	private final Type type;

	protected CachedUniform(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public abstract void writeTo(FunctionReturn functionReturn);
}
