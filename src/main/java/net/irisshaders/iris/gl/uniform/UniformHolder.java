/*
 * Registers a pack's uniforms by name, each with a supplier that is read again as often as its
 * UniformUpdateFrequency says. There are separate methods for scalars, vectors, matrices and
 * arrays, so the implementation knows the GLSL type to write. Every method returns a
 * UniformHolder, so registrations can be written as one chained call.
 */
package net.irisshaders.iris.gl.uniform;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.joml.Matrix3fc;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector2i;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3i;
import org.joml.Vector4f;

/**
 * Registers uniforms by name with a supplier that is read again as often as the frequency says.
 */
public interface UniformHolder {
	/**
	 * Declares a name and its type without a supplier; the value is written by other code.
	 */
	UniformHolder externallyManagedUniform(String name, UniformType type);

	UniformHolder uniform1f(UniformUpdateFrequency frequency, String name, FloatSupplier value);

	UniformHolder uniform1f(UniformUpdateFrequency frequency, String name, IntSupplier value);

	UniformHolder uniform1f(UniformUpdateFrequency frequency, String name, DoubleSupplier value);

	UniformHolder uniform1i(UniformUpdateFrequency frequency, String name, IntSupplier value);

	/**
	 * Takes a boolean supplier; Type maps bool to an INT uniform.
	 */
	UniformHolder uniform1b(UniformUpdateFrequency frequency, String name, BooleanSupplier value);

	UniformHolder uniform2f(UniformUpdateFrequency frequency, String name, Supplier<Vector2f> value);

	UniformHolder uniform2i(UniformUpdateFrequency frequency, String name, Supplier<Vector2i> value);

	UniformHolder uniform3f(UniformUpdateFrequency frequency, String name, Supplier<Vector3f> value);

	UniformHolder uniform3i(UniformUpdateFrequency frequency, String name, Supplier<Vector3i> value);

	UniformHolder uniform4f(UniformUpdateFrequency frequency, String name, Supplier<Vector4f> value);

	/**
	 * Takes a four-component supplier for a uniform that the method name marks as truncated to
	 * three.
	 */
	UniformHolder uniformTruncated3f(UniformUpdateFrequency frequency, String name, Supplier<Vector4f> value);

	/**
	 * Takes a vector of doubles rather than floats.
	 */
	UniformHolder uniform3d(UniformUpdateFrequency frequency, String name, Supplier<Vector3d> value);

	UniformHolder uniform4fArray(UniformUpdateFrequency frequency, String name, Supplier<float[]> value);

	UniformHolder uniformMatrix(UniformUpdateFrequency frequency, String name, Supplier<Matrix4fc> value);

	UniformHolder uniformMatrix3(UniformUpdateFrequency frequency, String name, Supplier<Matrix3fc> value);

	/**
	 * Takes a matrix given as a flat float array instead of a JOML matrix.
	 */
	UniformHolder uniformMatrixFromArray(UniformUpdateFrequency frequency, String name, Supplier<float[]> value);
}
