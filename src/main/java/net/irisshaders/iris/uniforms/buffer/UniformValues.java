/*
 * Keeps uniform values in a native byte buffer at the offsets given by a ShaderResourceLayout, and
 * fills them through writer callbacks. Each registration method looks up the uniform by name,
 * checks its GLSL type, and stores an Update keyed by that name. Calling update(tick, frame) runs
 * the writers that are due, in registration order. Each writer writes at the uniform's current
 * offset, and data() exposes the result. resolveLayout can swap in a new layout while keeping the
 * bytes of uniforms that survive. close frees the buffer and nulls it, so any later call that
 * touches data throws.
 */
package net.irisshaders.iris.uniforms.buffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import kroppeb.stareval.function.FunctionReturn;
import kroppeb.stareval.function.Type;

import net.irisshaders.iris.gl.state.ValueUpdateNotifier;
import net.irisshaders.iris.gl.uniform.DynamicUniformHolder;
import net.irisshaders.iris.gl.uniform.FloatSupplier;
import net.irisshaders.iris.gl.uniform.UniformType;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.parsing.MatrixType;
import net.irisshaders.iris.parsing.VectorType;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.Std140Type;
import net.irisshaders.iris.uniforms.custom.cached.CachedUniform;

import org.joml.Matrix3fc;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector2i;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3i;
import org.joml.Vector4f;
import org.joml.Vector4i;
import org.lwjgl.system.MemoryUtil;

public class UniformValues implements DynamicUniformHolder, AutoCloseable {
	/**
	 * Keyed by uniform name in insertion order, so update runs writers in the order they were
	 * first registered. Registering a name again replaces its Update but keeps its original
	 * position in the iteration order.
	 */
	private final Map<String, Update> updates = new LinkedHashMap<>();
	/**
	 * Names written by other code: they count for isRegistered and registeredUniforms, but no
	 * writer is stored for them and this class never writes them.
	 */
	private final Set<String> external = new HashSet<>();
	private ShaderResourceLayout layout;
	/**
	 * Native memory outside the garbage collector; it must be released through close, and
	 * resolveLayout replaces it with a new allocation.
	 */
	private ByteBuffer data;

	public UniformValues(ShaderResourceLayout layout) {
		this.layout = layout;
		// memAlloc leaves the memory uninitialised, and the memSet below zeroes it so a uniform
		// that is never written reads as 0.
		this.data = MemoryUtil.memAlloc(layout.uniformBufferSize());
		MemoryUtil.memSet(this.data, 0);
	}

	public ShaderResourceLayout getLayout() {
		return this.layout;
	}

	public boolean isRegistered(String name) {
		return this.updates.containsKey(name) || this.external.contains(name);
	}

	public Set<String> registeredUniforms() {
		var names = new HashSet<>(this.updates.keySet());
		names.addAll(this.external);
		// Returns an immutable snapshot, so names registered later do not appear in a set already
		// returned.
		return Set.copyOf(names);
	}

	private static ShaderResourceLayout.Uniform uniform(ShaderResourceLayout layout, String name) {
		return layout.uniforms().get(name);
	}

	/**
	 * Number of bytes resolveLayout copies per surviving uniform; protected so a subclass can
	 * change the copy length.
	 */
	protected int uniformSize(Std140Type type) {
		return type.size();
	}

	public void resolveLayout(ShaderResourceLayout resolved) {
		// When the name-to-uniform map and the total size both match, the existing buffer and
		// layout are kept untouched.
		if (this.layout.uniforms().equals(resolved.uniforms()) && this.layout.uniformBufferSize() == resolved.uniformBufferSize()) {
			return;
		}

		var replacement = MemoryUtil.memAlloc(resolved.uniformBufferSize());
		try {
			MemoryUtil.memSet(replacement, 0);
			// Only names in the new layout are copied; a name that exists only in the old layout
			// loses its bytes. For example, a vec4 moved from offset 16 to offset 32 has its 16
			// bytes copied from old index 16 to new index 32.
			for (String name : resolved.uniforms().keySet()) {
				var uniform = uniform(resolved, name);
				var previous = uniform(this.layout, name);
				if (previous != null) {
					if (!previous.type().equals(uniform.type())) {
						throw new IllegalArgumentException("uniform type changed: " + name);
					}
					// Absolute bulk put from index to index, so neither buffer's position changes.
					replacement.put(uniform.offset(), this.data, previous.offset(), uniformSize(uniform.type()));
				}
			}

			// Each stored writer looks up its offset by name on every run and would find no
			// uniform if the name were gone. This rejects such a layout before any state changes.
			for (String name : this.updates.keySet()) {
				if (uniform(resolved, name) == null) {
					throw new IllegalArgumentException("registered uniform removed: " + name);
				}
			}
		} catch (RuntimeException | Error failure) {
			MemoryUtil.memFree(replacement);
			throw failure;
		}

		// The old buffer is freed only after the copy and the checks have succeeded.
		MemoryUtil.memFree(this.data);
		this.layout = resolved;
		this.data = replacement;
	}

	@Override
	public void close() {
		MemoryUtil.memFree(this.data);
		this.data = null;
	}

	/**
	 * Returns false and registers nothing when the layout lacks the name, and true once a writer
	 * is stored; unlisted types throw. All branches share one FunctionReturn: writeTo fills it,
	 * and the closure reads the matching field straight away. Object results are cast to the JOML
	 * type for that branch.
	 */
	public boolean bindCachedUniform(CachedUniform uniform) {
		String name = uniform.getName();
		if (uniform(this.layout, name) == null) {
			return false;
		}
		FunctionReturn value = new FunctionReturn();
		Type type = uniform.getType();

		if (type.equals(Type.Boolean)) {
			uniform1b(UniformUpdateFrequency.CUSTOM, name, () -> {
				uniform.writeTo(value);
				return value.booleanReturn;
			});
		} else if (type.equals(Type.Int)) {
			uniform1i(UniformUpdateFrequency.CUSTOM, name, () -> {
				uniform.writeTo(value);
				return value.intReturn;
			});
		} else if (type.equals(Type.Float)) {
			uniform1f(UniformUpdateFrequency.CUSTOM, name, () -> {
				uniform.writeTo(value);
				return value.floatReturn;
			});
		} else if (type.equals(VectorType.VEC2)) {
			uniform2f(UniformUpdateFrequency.CUSTOM, name, () -> {
				uniform.writeTo(value);
				return (Vector2f) value.objectReturn;
			});
		} else if (type.equals(VectorType.VEC3)) {
			uniform3f(UniformUpdateFrequency.CUSTOM, name, () -> {
				uniform.writeTo(value);
				return (Vector3f) value.objectReturn;
			});
		} else if (type.equals(VectorType.VEC4)) {
			uniform4f(UniformUpdateFrequency.CUSTOM, name, () -> {
				uniform.writeTo(value);
				return (Vector4f) value.objectReturn;
			});
		} else if (type.equals(VectorType.I_VEC2)) {
			uniform2i(UniformUpdateFrequency.CUSTOM, name, () -> {
				uniform.writeTo(value);
				return (Vector2i) value.objectReturn;
			});
		} else if (type.equals(VectorType.I_VEC3)) {
			uniform3i(UniformUpdateFrequency.CUSTOM, name, () -> {
				uniform.writeTo(value);
				return (Vector3i) value.objectReturn;
			});
		} else if (type.equals(VectorType.I_VEC4)) {
			// Uses the notifier overload with a null notifier, which ignores it and registers with
			// CUSTOM frequency like the other branches.
			uniform4i(name, () -> {
				uniform.writeTo(value);
				return (Vector4i) value.objectReturn;
			}, null);
		} else if (type.equals(MatrixType.MAT3)) {
			uniformMatrix3(UniformUpdateFrequency.CUSTOM, name, () -> {
				uniform.writeTo(value);
				return (Matrix3fc) value.objectReturn;
			});
		} else if (type.equals(MatrixType.MAT4)) {
			uniformMatrix(UniformUpdateFrequency.CUSTOM, name, () -> {
				uniform.writeTo(value);
				return (Matrix4fc) value.objectReturn;
			});
		} else {
			throw new IllegalArgumentException("unsupported cached uniform type: " + name + " " + type);
		}

		return true;
	}

	/**
	 * A writer is due on its first call whatever its frequency, and afterwards as follows. ONCE
	 * never runs again, PER_TICK runs when tick differs from the tick of its last run, PER_FRAME
	 * runs when frame differs, and CUSTOM runs every time. Example: a PER_TICK writer last run at
	 * tick 5 is skipped by update(5, 9) but runs on update(6, 10).
	 */
	public void update(long tick, long frame) {
		for (var update : this.updates.values()) {
			boolean due = !update.initialized || switch (update.frequency) {
				case ONCE -> false;
				case PER_TICK -> tick != update.tick;
				case PER_FRAME -> frame != update.frame;
				case CUSTOM -> true;
			};
			if (due) {
				update.writer.run();
				update.initialized = true;
				// Both counters are stored on every run, so each writer compares against the
				// values from its own last run.
				update.tick = tick;
				update.frame = frame;
			}
		}
	}

	public ByteBuffer data() {
		// Slices from index 0 over the full size, regardless of the buffer's position. A sliced
		// ByteBuffer starts big-endian, so native order is set again for readers. The view is
		// read-only, so callers cannot write through it.
		return this.data.slice(0, this.layout.uniformBufferSize()).asReadOnlyBuffer().order(ByteOrder.nativeOrder());
	}

	/**
	 * The set methods write immediately at the current offset, silently ignore unknown names and
	 * do no type check. A writer registered for the same name overwrites the value on its next due
	 * update.
	 */
	public void set1i(String name, int value) {
		var uniform = uniform(this.layout, name);
		if (uniform != null) this.data.putInt(uniform.offset(), value);
	}

	public void set1f(String name, float value) {
		var uniform = uniform(this.layout, name);
		if (uniform != null) this.data.putFloat(uniform.offset(), value);
	}

	public void set2i(String name, int x, int y) {
		var uniform = uniform(this.layout, name);
		if (uniform != null) {
			this.data.putInt(uniform.offset(), x);
			// Components sit 4 bytes apart because each int or float occupies 4 bytes.
			this.data.putInt(uniform.offset() + 4, y);
		}
	}

	public void set4i(String name, int x, int y, int z, int w) {
		var uniform = uniform(this.layout, name);
		if (uniform != null) {
			this.data.putInt(uniform.offset(), x);
			this.data.putInt(uniform.offset() + 4, y);
			this.data.putInt(uniform.offset() + 8, z);
			this.data.putInt(uniform.offset() + 12, w);
		}
	}

	public void set3f(String name, float x, float y, float z) {
		var uniform = uniform(this.layout, name);
		if (uniform != null) {
			this.data.putFloat(uniform.offset(), x);
			this.data.putFloat(uniform.offset() + 4, y);
			this.data.putFloat(uniform.offset() + 8, z);
		}
	}

	/**
	 * Unknown names are skipped silently and this is returned for chaining. The type is checked
	 * before storing. The writer receives the offset looked up at run time, so after resolveLayout
	 * it writes to the new position.
	 */
	protected UniformValues register(UniformUpdateFrequency frequency, String name, String expected, IntConsumer writer) {
		var uniform = uniform(this.layout, name);
		if (uniform == null) {
			return this;
		}

		checkType(name, expected);

		this.updates.put(name, new Update(frequency, () -> writer.accept(uniform(this.layout, name).offset())));
		return this;
	}

	private void checkType(String name, String expected) {
		// Rejects array uniforms (dimensions present) and any GLSL type other than the expected
		// one, with one exception: bool is accepted where int is expected. So a bool uniform
		// passes both uniform1b and uniform1i.
		var type = uniform(this.layout, name).type();
		if (!type.dimensions().isEmpty()
			|| !(type.glsl().equals(expected) || expected.equals("int") && type.glsl().equals("bool"))) {
			throw new IllegalArgumentException("uniform " + name + " expects " + type + ", received " + expected);
		}
	}

	@Override
	public UniformValues externallyManagedUniform(String name, UniformType type) {
		this.external.add(name);
		if (uniform(this.layout, name) != null) {
			String glslType = switch (type) {
				case INT -> "int";
				case FLOAT -> "float";
				case MAT3 -> "mat3";
				case MAT4 -> "mat4";
				case VEC2 -> "vec2";
				case VEC2I -> "ivec2";
				case VEC3 -> "vec3";
				case VEC3I -> "ivec3";
				case VEC4 -> "vec4";
				case VEC4I -> "ivec4";
			};
			checkType(name, glslType);
		}
		return this;
	}

	@Override
	public UniformValues uniform1f(UniformUpdateFrequency frequency, String name, FloatSupplier value) {
		return register(frequency, name, "float", offset -> this.data.putFloat(offset, value.getAsFloat()));
	}

	@Override
	public UniformValues uniform1f(UniformUpdateFrequency frequency, String name, IntSupplier value) {
		// The supplied int is widened to float before storing, so 3 is written as 3.0f.
		return register(frequency, name, "float", offset -> this.data.putFloat(offset, value.getAsInt()));
	}

	@Override
	public UniformValues uniform1f(UniformUpdateFrequency frequency, String name, DoubleSupplier value) {
		return register(frequency, name, "float", offset -> this.data.putFloat(offset, (float) value.getAsDouble()));
	}

	@Override
	public UniformValues uniform1i(UniformUpdateFrequency frequency, String name, IntSupplier value) {
		return register(frequency, name, "int", offset -> this.data.putInt(offset, value.getAsInt()));
	}

	@Override
	public UniformValues uniform1b(UniformUpdateFrequency frequency, String name, BooleanSupplier value) {
		// Stored as a 4-byte int, 1 for true and 0 for false, matching the int-or-bool check.
		return register(frequency, name, "int", offset -> this.data.putInt(offset, value.getAsBoolean() ? 1 : 0));
	}

	@Override
	public UniformValues uniform2f(UniformUpdateFrequency frequency, String name, Supplier<Vector2f> value) {
		return register(frequency, name, "vec2", offset -> {
			Vector2f vector = value.get();
			this.data.putFloat(offset, vector.x);
			this.data.putFloat(offset + 4, vector.y);
		});
	}

	@Override
	public UniformValues uniform2i(UniformUpdateFrequency frequency, String name, Supplier<Vector2i> value) {
		return register(frequency, name, "ivec2", offset -> {
			Vector2i vector = value.get();
			this.data.putInt(offset, vector.x);
			this.data.putInt(offset + 4, vector.y);
		});
	}

	@Override
	public UniformValues uniform3f(UniformUpdateFrequency frequency, String name, Supplier<Vector3f> value) {
		return register(frequency, name, "vec3", offset -> {
			Vector3f vector = value.get();
			this.data.putFloat(offset, vector.x);
			this.data.putFloat(offset + 4, vector.y);
			this.data.putFloat(offset + 8, vector.z);
		});
	}

	@Override
	public UniformValues uniform3i(UniformUpdateFrequency frequency, String name, Supplier<Vector3i> value) {
		return register(frequency, name, "ivec3", offset -> {
			Vector3i vector = value.get();
			this.data.putInt(offset, vector.x);
			this.data.putInt(offset + 4, vector.y);
			this.data.putInt(offset + 8, vector.z);
		});
	}

	@Override
	public UniformValues uniform4f(UniformUpdateFrequency frequency, String name, Supplier<Vector4f> value) {
		return register(frequency, name, "vec4", offset -> {
			Vector4f vector = value.get();
			this.data.putFloat(offset, vector.x);
			this.data.putFloat(offset + 4, vector.y);
			this.data.putFloat(offset + 8, vector.z);
			this.data.putFloat(offset + 12, vector.w);
		});
	}

	@Override
	public UniformValues uniformTruncated3f(UniformUpdateFrequency frequency, String name, Supplier<Vector4f> value) {
		// Writes only x, y and z into the vec3 slot; w is dropped.
		return register(frequency, name, "vec3", offset -> {
			Vector4f vector = value.get();
			this.data.putFloat(offset, vector.x);
			this.data.putFloat(offset + 4, vector.y);
			this.data.putFloat(offset + 8, vector.z);
		});
	}

	@Override
	public UniformValues uniform3d(UniformUpdateFrequency frequency, String name, Supplier<Vector3d> value) {
		// Doubles are narrowed to float, so precision beyond float is lost.
		return register(frequency, name, "vec3", offset -> {
			Vector3d vector = value.get();
			this.data.putFloat(offset, (float) vector.x);
			this.data.putFloat(offset + 4, (float) vector.y);
			this.data.putFloat(offset + 8, (float) vector.z);
		});
	}

	@Override
	public UniformValues uniform4fArray(UniformUpdateFrequency frequency, String name, Supplier<float[]> value) {
		return register(frequency, name, "vec4", offset -> {
			float[] vector = value.get();
			// Checked on every run, so a short array throws from update rather than at
			// registration; components past the fourth are ignored.
			if (vector.length < 4) {
				throw new IllegalArgumentException("expected four components");
			}
			for (int i = 0; i < 4; i++) this.data.putFloat(offset + i * 4, vector[i]);
		});
	}

	@Override
	public UniformValues uniformMatrix(UniformUpdateFrequency frequency, String name, Supplier<Matrix4fc> value) {
		return register(frequency, name, "mat4", offset -> {
			Matrix4fc matrix = value.get();
			for (int column = 0; column < 4; column++) {
				for (int row = 0; row < 4; row++) {
					// Column-major layout: column c starts at offset + c*16 and row r adds r*4.
					// For example, column 2, row 1 lands at offset+36.
					this.data.putFloat(offset + column * 16 + row * 4, matrix.get(column, row));
				}
			}
		});
	}

	@Override
	public UniformValues uniformMatrixFromArray(UniformUpdateFrequency frequency, String name, Supplier<float[]> value) {
		return register(frequency, name, "mat4", offset -> {
			float[] matrix = value.get();
			if (matrix.length < 16) {
				throw new IllegalArgumentException("expected sixteen matrix components");
			}
			// Copies the 16 floats contiguously in array order, with no reordering, so the array
			// must already be column-major.
			for (int i = 0; i < 16; i++) this.data.putFloat(offset + i * 4, matrix[i]);
		});
	}

	/**
	 * The notifier is ignored; the value is registered as CUSTOM, so it is rewritten on every
	 * update.
	 */
	@Override
	public UniformValues uniform1f(String name, FloatSupplier value, ValueUpdateNotifier notifier) {
		return uniform1f(UniformUpdateFrequency.CUSTOM, name, value);
	}

	@Override
	public UniformValues uniform1f(String name, IntSupplier value, ValueUpdateNotifier notifier) {
		return uniform1f(UniformUpdateFrequency.CUSTOM, name, value);
	}

	@Override
	public UniformValues uniform1f(String name, DoubleSupplier value, ValueUpdateNotifier notifier) {
		return uniform1f(UniformUpdateFrequency.CUSTOM, name, value);
	}

	@Override
	public UniformValues uniform1i(String name, IntSupplier value, ValueUpdateNotifier notifier) {
		return uniform1i(UniformUpdateFrequency.CUSTOM, name, value);
	}

	@Override
	public UniformValues uniform2f(String name, Supplier<Vector2f> value, ValueUpdateNotifier notifier) {
		return uniform2f(UniformUpdateFrequency.CUSTOM, name, value);
	}

	@Override
	public UniformValues uniform2i(String name, Supplier<Vector2i> value, ValueUpdateNotifier notifier) {
		return uniform2i(UniformUpdateFrequency.CUSTOM, name, value);
	}

	@Override
	public UniformValues uniform3f(String name, Supplier<Vector3f> value, ValueUpdateNotifier notifier) {
		return uniform3f(UniformUpdateFrequency.CUSTOM, name, value);
	}

	@Override
	public UniformValues uniform4f(String name, Supplier<Vector4f> value, ValueUpdateNotifier notifier) {
		return uniform4f(UniformUpdateFrequency.CUSTOM, name, value);
	}

	@Override
	public UniformValues uniform4fArray(String name, Supplier<float[]> value, ValueUpdateNotifier notifier) {
		return uniform4fArray(UniformUpdateFrequency.CUSTOM, name, value);
	}

	@Override
	public UniformValues uniformMatrix(String name, Supplier<Matrix4fc> value, ValueUpdateNotifier notifier) {
		return uniformMatrix(UniformUpdateFrequency.CUSTOM, name, value);
	}

	@Override
	public UniformValues uniform4i(String name, Supplier<Vector4i> value, ValueUpdateNotifier notifier) {
		return register(UniformUpdateFrequency.CUSTOM, name, "ivec4", offset -> {
			Vector4i vector = value.get();
			this.data.putInt(offset, vector.x);
			this.data.putInt(offset + 4, vector.y);
			this.data.putInt(offset + 8, vector.z);
			this.data.putInt(offset + 12, vector.w);
		});
	}

	@Override
	public UniformValues uniformMatrix3(String name, Supplier<Matrix3fc> value, ValueUpdateNotifier notifier) {
		return uniformMatrix3(UniformUpdateFrequency.CUSTOM, name, value);
	}

	@Override
	public UniformValues uniformMatrix3(UniformUpdateFrequency frequency, String name, Supplier<Matrix3fc> value) {
		return register(frequency, name, "mat3", offset -> {
			Matrix3fc matrix = value.get();
			for (int column = 0; column < 3; column++) {
				for (int row = 0; row < 3; row++) {
					// Each mat3 column takes 16 bytes while only 12 are written. For example,
					// column 1, row 2 lands at offset+24, and bytes offset+12 to offset+15 are
					// never written.
					this.data.putFloat(offset + column * 16 + row * 4, matrix.get(column, row));
				}
			}
		});
	}

	/**
	 * Stored writer plus update-frequency state.
	 */
	public static class Update {
		private final UniformUpdateFrequency frequency;
		private final Runnable writer;
		/**
		 * False until the writer first runs, which makes every writer run at least once in update
		 * whatever its frequency.
		 */
		private boolean initialized;
		/**
		 * Tick and frame passed to the last update call that ran this writer, compared by the
		 * PER_TICK and PER_FRAME cases.
		 */
		private long tick;
		private long frame;

		private Update(UniformUpdateFrequency frequency, Runnable writer) {
			this.frequency = frequency;
			this.writer = writer;
		}
	}
}
