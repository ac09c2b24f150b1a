/*
 * A supplier of a primitive float, which java.util.function does not provide.
 */
package net.irisshaders.iris.gl.uniform;

@FunctionalInterface
public interface FloatSupplier {
	float getAsFloat();
}
