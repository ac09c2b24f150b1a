/*
 * Adds to UniformHolder a second way of keeping a uniform current: instead of a fixed frequency,
 * each method takes a ValueUpdateNotifier, which is given a listener to call when the value may
 * have changed. The supplier is then read again after that call rather than on a schedule.
 */
package net.irisshaders.iris.gl.uniform;

import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.irisshaders.iris.gl.state.ValueUpdateNotifier;

import org.joml.Matrix3fc;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector2i;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.joml.Vector4i;

/**
 * A holder that also takes uniforms whose changes are told by a notifier instead of a fixed
 * frequency.
 */
public interface DynamicUniformHolder extends UniformHolder {
	/**
	 * These three overloads all set a float uniform; they differ only in whether the supplier
	 * yields a float, an int or a double.
	 */
	DynamicUniformHolder uniform1f(String name, FloatSupplier value, ValueUpdateNotifier notifier);

	DynamicUniformHolder uniform1f(String name, IntSupplier value, ValueUpdateNotifier notifier);

	DynamicUniformHolder uniform1f(String name, DoubleSupplier value, ValueUpdateNotifier notifier);

	DynamicUniformHolder uniform1i(String name, IntSupplier value, ValueUpdateNotifier notifier);

	DynamicUniformHolder uniform2f(String name, Supplier<Vector2f> value, ValueUpdateNotifier notifier);

	DynamicUniformHolder uniform2i(String name, Supplier<Vector2i> value, ValueUpdateNotifier notifier);

	DynamicUniformHolder uniform3f(String name, Supplier<Vector3f> value, ValueUpdateNotifier notifier);

	DynamicUniformHolder uniform4f(String name, Supplier<Vector4f> value, ValueUpdateNotifier notifier);

	/**
	 * Takes a flat float array for a uniform holding an array of vec4 values.
	 */
	DynamicUniformHolder uniform4fArray(String name, Supplier<float[]> value, ValueUpdateNotifier notifier);

	DynamicUniformHolder uniformMatrix(String name, Supplier<Matrix4fc> value, ValueUpdateNotifier notifier);

	DynamicUniformHolder uniform4i(String name, Supplier<Vector4i> value, ValueUpdateNotifier notifier);

	/**
	 * The 3x3 matrix counterpart of uniformMatrix above.
	 */
	DynamicUniformHolder uniformMatrix3(String name, Supplier<Matrix3fc> value, ValueUpdateNotifier notifier);
}
