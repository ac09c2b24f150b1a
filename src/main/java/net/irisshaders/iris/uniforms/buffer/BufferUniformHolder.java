/*
 * Packs uniform values into one native-order direct byte buffer laid out by a
 * ShaderResourceLayout, so a program's loose uniforms can be uploaded as a single uniform buffer.
 * Each typed registration looks the name up in the layout, checks its GLSL type and stores a
 * writer keyed by name. update then runs the writers that are due, each writing at the offset it
 * looks up from the current layout at run time, and upload copies the buffer into transient GPU
 * memory. Names absent from the layout are silently ignored, and non-custom names already supplied
 * by an attached FrameUniforms are skipped. resolveLayout can later swap both layout and buffer,
 * carrying existing bytes across by name.
 */
package net.irisshaders.iris.uniforms.buffer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;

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

import static net.irisshaders.iris.gl.uniform.UniformUpdateFrequency.CUSTOM;

public final class BufferUniformHolder implements DynamicUniformHolder {
    /**
     * Insertion-ordered, so update runs writers in registration order; registering the same name
     * again replaces its earlier writer while keeping its original position.
     */
    private final Map<String, Update> updates = new LinkedHashMap<>();
    /**
     * Names declared as managed elsewhere, recorded even when the layout lacks them; they only
     * affect isRegistered and registeredUniforms and never get a writer here.
     */
    private final Set<String> external = new HashSet<>();
    /**
     * Not final because resolveLayout replaces it; writers read offsets from whichever layout is
     * current when they run.
     */
    private ShaderResourceLayout layout;
    /**
     * Sized to layout.uniformBufferSize() and replaced together with layout; only absolute puts
     * are used, so its position stays at zero.
     */
    private ByteBuffer data;
    /**
     * Consulted by register only at registration time, so it must be attached before the uniforms
     * it covers are registered for the skip to take effect.
     */
    private FrameUniforms frameUniforms;

    public BufferUniformHolder(ShaderResourceLayout layout) {
        this.layout = layout;
        // Native order makes the multi-byte puts use the platform's byte order instead of Java's
        // big-endian default.
        data = ByteBuffer.allocateDirect(layout.uniformBufferSize()).order(ByteOrder.nativeOrder());
    }

    public boolean isRegistered(String name) {
        // && binds tighter than ||, so a null frameUniforms only disables the last check; the
        // first two sources are always consulted.
        return updates.containsKey(name) || external.contains(name)
                || frameUniforms != null && frameUniforms.getLayout().uniforms().containsKey(name);
    }

    public void useFrameUniforms(FrameUniforms uniforms) {
        frameUniforms = uniforms;
    }

    public FrameUniforms frameUniforms() {
        return frameUniforms;
    }

    public Set<String> registeredUniforms() {
        HashSet<String> names = new HashSet<>(updates.keySet());
        names.addAll(external);
        if (frameUniforms != null) names.addAll(frameUniforms.getLayout().uniforms().keySet());
        // Union of writers, external names and frame-block names, returned as an unmodifiable copy
        // so callers cannot change the holder's state.
        return Set.copyOf(names);
    }

    public Set<String> dynamicUniforms() {
        // Only names with a writer in this holder; external and frame-block names are excluded.
        return Set.copyOf(updates.keySet());
    }

    public boolean isDynamic(String name) {
        return updates.containsKey(name);
    }

    public ShaderResourceLayout frameLayout() {
        return frameUniforms == null ? null : frameUniforms.getLayout();
    }

    public void resolveLayout(ShaderResourceLayout resolved) {
        // An identical uniform map and size means nothing moves, so the current buffer and its
        // values are kept as they are.
        if (layout.uniforms().equals(resolved.uniforms()) && layout.uniformBufferSize() == resolved.uniformBufferSize()) return;
        // The new direct buffer starts zero-filled; uniforms that exist only in the resolved
        // layout read as zero until their writer runs.
        ByteBuffer replacement = ByteBuffer.allocateDirect(resolved.uniformBufferSize()).order(ByteOrder.nativeOrder());
        resolved.uniforms().forEach((name, uniform) -> {
            ShaderResourceLayout.Uniform previous = layout.uniforms().get(name);
            // Uniforms dropped from the old layout or added in the new one are skipped here; only
            // names in both carry bytes over.
            if (previous == null) return;
            // A type change throws before layout and data are assigned, so the holder keeps its
            // previous layout and buffer on failure.
            if (!previous.type().equals(uniform.type()))
                throw new IllegalArgumentException("uniform type changed: " + name);
            // Absolute bulk copy of the type's size in bytes from the old offset in the old buffer
            // to the new offset in the replacement, leaving both buffers' positions untouched.
            replacement.put(uniform.offset(), data, previous.offset(), uniform.type().size());
        });
        // Every registered writer must still have a slot, because its writer looks up its offset
        // by name on each run and would find nothing.
        for (String name : updates.keySet()) {
            if (!resolved.uniforms().containsKey(name)) throw new IllegalArgumentException("registered uniform removed: " + name);
        }
        // Both fields change only after every check has passed.
        layout = resolved;
        data = replacement;
    }

    /**
     * Returns false without registering when the layout has no such name; otherwise maps the
     * expression type to the matching typed registration with CUSTOM frequency, so the value is
     * re-evaluated on every update, and returns true.
     */
    public boolean bindCachedUniform(CachedUniform uniform) {
        String name = uniform.getName();
        if (!layout.uniforms().containsKey(name)) return false;
        // One FunctionReturn is shared by the writer: each run has the cached uniform write into
        // it, then reads the field matching the type, casting object results to the expected
        // vector or matrix class.
        FunctionReturn value = new FunctionReturn();
        Type type = uniform.getType();
        if (type.equals(Type.Boolean)) uniform1b(CUSTOM, name, () -> { uniform.writeTo(value); return value.booleanReturn; });
        else if (type.equals(Type.Int)) uniform1i(CUSTOM, name, () -> { uniform.writeTo(value); return value.intReturn; });
        else if (type.equals(Type.Float)) uniform1f(CUSTOM, name, () -> { uniform.writeTo(value); return value.floatReturn; });
        else if (type.equals(VectorType.VEC2)) uniform2f(CUSTOM, name, () -> { uniform.writeTo(value); return (Vector2f) value.objectReturn; });
        else if (type.equals(VectorType.VEC3)) uniform3f(CUSTOM, name, () -> { uniform.writeTo(value); return (Vector3f) value.objectReturn; });
        else if (type.equals(VectorType.VEC4)) uniform4f(CUSTOM, name, () -> { uniform.writeTo(value); return (Vector4f) value.objectReturn; });
        else if (type.equals(VectorType.I_VEC2)) uniform2i(CUSTOM, name, () -> { uniform.writeTo(value); return (Vector2i) value.objectReturn; });
        else if (type.equals(VectorType.I_VEC3)) uniform3i(CUSTOM, name, () -> { uniform.writeTo(value); return (Vector3i) value.objectReturn; });
        else if (type.equals(VectorType.I_VEC4)) uniform4i(name, () -> { uniform.writeTo(value); return (Vector4i) value.objectReturn; }, null);
        else if (type.equals(MatrixType.MAT3)) uniformMatrix3(CUSTOM, name, () -> { uniform.writeTo(value); return (Matrix3fc) value.objectReturn; });
        else if (type.equals(MatrixType.MAT4)) uniformMatrix(CUSTOM, name, () -> { uniform.writeTo(value); return (Matrix4fc) value.objectReturn; });
        else throw new IllegalArgumentException("unsupported cached uniform type: " + name + " " + type);
        return true;
    }

    public void update(long tick, long frame) {
        for (Update update : updates.values()) {
            // Every writer is due on its first run whatever its frequency; afterwards ONCE never
            // runs again, PER_TICK runs when the tick differs from its last write, PER_FRAME when
            // the frame differs, and CUSTOM on every call. Example: a PER_TICK writer last run at
            // tick 5 is skipped by update(5, 9) and runs on update(6, 10).
            boolean due = !update.initialized || switch (update.frequency) {
                case ONCE -> false;
                case PER_TICK -> tick != update.tick;
                case PER_FRAME -> frame != update.frame;
                case CUSTOM -> true;
            };
            if (!due) continue;
            update.writer.run();
            // Bookkeeping is updated only for writers that actually ran, so a skipped writer keeps
            // the tick and frame of its last write.
            update.initialized = true;
            update.tick = tick;
            update.frame = frame;
        }
    }

    public ByteBuffer data() {
        // The read-only view shares the bytes but not the position or limit, and covers the whole
        // buffer because the position is never moved; native order is re-applied so typed reads on
        // the view match the writes.
        return data.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
    }

    public GpuBufferSlice upload(CommandEncoder encoder, int uniformOffsetAlignment) {
        // An empty layout means there is nothing to upload, so this fails instead of producing an
        // empty slice.
        if (data.capacity() == 0) {
            throw new IllegalStateException("this program has no loose uniforms");
        }
        if (uniformOffsetAlignment <= 0) {
            throw new IllegalArgumentException("invalid uniform offset alignment");
        }
        // Uploads the read-only view, so the holder's own buffer can keep being written for later
        // frames.
        return encoder.transientMemory().uploadGpu(data(), uniformOffsetAlignment, 128);
    }

    private BufferUniformHolder register(UniformUpdateFrequency frequency, String name, String glsl, IntConsumer writer) {
        ShaderResourceLayout.Uniform u = layout.uniforms().get(name);
        // Returns this so registrations can be chained; a name the program does not declare is a
        // silent no-op.
        if (u == null) return this;
        // Throws on a type mismatch before anything is stored, so a bad registration leaves no
        // writer behind.
        checkType(name, glsl);
        // Non-custom uniforms already supplied by the shared frame buffer are not written per program
        if (frameUniforms != null && frequency != UniformUpdateFrequency.CUSTOM && frameUniforms.getLayout().uniforms().containsKey(name)) return this;
        // The offset is looked up on each run instead of being captured now, so the writer still
        // lands correctly after resolveLayout moves the uniform.
        updates.put(name, new Update(frequency, () -> writer.accept(layout.uniforms().get(name).offset())));
        return this;
    }

    private void checkType(String name, String expected) {
        Std140Type type = layout.uniforms().get(name).type();
        // Arrays (non-empty dimensions) are always rejected; otherwise the GLSL names must match,
        // with one widening: an int writer is accepted for a bool slot, which is how uniform1b's
        // 1/0 ints fit bool declarations.
        if (!type.dimensions().isEmpty() || !(type.glsl().equals(expected) || expected.equals("int") && type.glsl().equals("bool")))
            throw new IllegalArgumentException("uniform " + name + " expects " + type + ", received " + expected);
    }

    @Override
    public BufferUniformHolder externallyManagedUniform(String name, UniformType type) {
        // Recorded before the layout check, so a name counts as registered even when this program
        // does not declare it.
        external.add(name);
        // The type is checked only when the layout has the name; the switch maps every UniformType
        // constant to its GLSL name.
        if (layout.uniforms().containsKey(name)) checkType(name, switch (type) {
            case FLOAT -> "float";
            case INT -> "int";
            case MAT3 -> "mat3";
            case MAT4 -> "mat4";
            case VEC2 -> "vec2";
            case VEC2I -> "ivec2";
            case VEC3 -> "vec3";
            case VEC3I -> "ivec3";
            case VEC4 -> "vec4";
            case VEC4I -> "ivec4";
        });
        return this;
    }

    @Override
    public BufferUniformHolder uniform1f(UniformUpdateFrequency frequency, String name, FloatSupplier value) {
        return register(frequency, name, "float", offset -> data.putFloat(offset, value.getAsFloat()));
    }

    @Override
    public BufferUniformHolder uniform1f(UniformUpdateFrequency frequency, String name, IntSupplier value) {
        // The int is converted to float before storing, so a float slot receives e.g. 3 as 3.0f.
        return register(frequency, name, "float", offset -> data.putFloat(offset, value.getAsInt()));
    }

    @Override
    public BufferUniformHolder uniform1f(UniformUpdateFrequency frequency, String name, DoubleSupplier value) {
        // Narrowed to float, so precision beyond single precision is lost.
        return register(frequency, name, "float", offset -> data.putFloat(offset, (float) value.getAsDouble()));
    }

    @Override
    public BufferUniformHolder uniform1i(UniformUpdateFrequency frequency, String name, IntSupplier value) {
        return register(frequency, name, "int", offset -> data.putInt(offset, value.getAsInt()));
    }

    @Override
    public BufferUniformHolder uniform1b(UniformUpdateFrequency frequency, String name, BooleanSupplier value) {
        // Booleans are stored as 4-byte ints, 1 or 0, the std140 representation of bool.
        return register(frequency, name, "int", offset -> data.putInt(offset, value.getAsBoolean() ? 1 : 0));
    }

    @Override
    public BufferUniformHolder uniform2f(UniformUpdateFrequency frequency, String name, Supplier<Vector2f> value) {
        return register(frequency, name, "vec2", offset -> {
            Vector2f v = value.get();
            data.putFloat(offset, v.x);
            // Components are stored 4 bytes apart from the uniform's offset, x first.
            data.putFloat(offset + 4, v.y);
        });
    }

    @Override
    public BufferUniformHolder uniform2i(UniformUpdateFrequency frequency, String name, Supplier<Vector2i> value) {
        return register(frequency, name, "ivec2", offset -> {
            Vector2i v = value.get();
            data.putInt(offset, v.x);
            data.putInt(offset + 4, v.y);
        });
    }

    @Override
    public BufferUniformHolder uniform3f(UniformUpdateFrequency frequency, String name, Supplier<Vector3f> value) {
        return register(frequency, name, "vec3", offset -> {
            Vector3f v = value.get();
            data.putFloat(offset, v.x);
            data.putFloat(offset + 4, v.y);
            data.putFloat(offset + 8, v.z);
        });
    }

    @Override
    public BufferUniformHolder uniform3i(UniformUpdateFrequency frequency, String name, Supplier<Vector3i> value) {
        return register(frequency, name, "ivec3", offset -> {
            Vector3i v = value.get();
            data.putInt(offset, v.x);
            data.putInt(offset + 4, v.y);
            data.putInt(offset + 8, v.z);
        });
    }

    @Override
    public BufferUniformHolder uniform4f(UniformUpdateFrequency frequency, String name, Supplier<Vector4f> value) {
        return register(frequency, name, "vec4", offset -> {
            Vector4f v = value.get();
            data.putFloat(offset, v.x);
            data.putFloat(offset + 4, v.y);
            data.putFloat(offset + 8, v.z);
            data.putFloat(offset + 12, v.w);
        });
    }

    @Override
    public BufferUniformHolder uniformTruncated3f(UniformUpdateFrequency frequency, String name, Supplier<Vector4f> value) {
        // Only x, y and z of the four-component vector are written; w is dropped to fit the vec3
        // slot.
        return register(frequency, name, "vec3", offset -> {
            Vector4f v = value.get();
            data.putFloat(offset, v.x);
            data.putFloat(offset + 4, v.y);
            data.putFloat(offset + 8, v.z);
        });
    }

    @Override
    public BufferUniformHolder uniform3d(UniformUpdateFrequency frequency, String name, Supplier<Vector3d> value) {
        return register(frequency, name, "vec3", offset -> {
            Vector3d v = value.get();
            // Double components are narrowed to float for the vec3 slot.
            data.putFloat(offset, (float) v.x);
            data.putFloat(offset + 4, (float) v.y);
            data.putFloat(offset + 8, (float) v.z);
        });
    }

    @Override
    public BufferUniformHolder uniform4fArray(UniformUpdateFrequency frequency, String name, Supplier<float[]> value) {
        return register(frequency, name, "vec4", offset -> {
            float[] values = value.get();
            // Checked on every write: fewer than four elements throws, and any elements past the
            // fourth are ignored.
            if (values.length < 4) throw new IllegalArgumentException("expected four components");
            for (int index = 0; index < 4; index++) data.putFloat(offset + index * 4, values[index]);
        });
    }

    @Override
    public BufferUniformHolder uniformMatrix(UniformUpdateFrequency frequency, String name, Supplier<Matrix4fc> value) {
        return register(frequency, name, "mat4", offset -> {
            Matrix4fc matrix = value.get();
            // Column-major with 16 bytes per column and 4 per row: element (column 2, row 1) lands
            // at offset + 36.
            for (int column = 0; column < 4; column++) for (int row = 0; row < 4; row++)
                data.putFloat(offset + column * 16 + row * 4, matrix.get(column, row));
        });
    }

    @Override
    public BufferUniformHolder uniformMatrixFromArray(UniformUpdateFrequency frequency, String name, Supplier<float[]> value) {
        return register(frequency, name, "mat4", offset -> {
            float[] values = value.get();
            // The first sixteen floats are copied in array order with no reordering, so the array
            // must already be column-major; extra elements are ignored.
            if (values.length < 16) throw new IllegalArgumentException("expected sixteen matrix components");
            for (int index = 0; index < 16; index++) data.putFloat(offset + index * 4, values[index]);
        });
    }

    @Override
    public BufferUniformHolder uniform1f(String name, FloatSupplier value, ValueUpdateNotifier notifier) {
        // The notifier-taking overloads register with CUSTOM frequency, so their value is written
        // on every update.
        return uniform1f(CUSTOM, name, value);
    }

    @Override
    public BufferUniformHolder uniform1f(String name, IntSupplier value, ValueUpdateNotifier notifier) {
        return uniform1f(CUSTOM, name, value);
    }

    @Override
    public BufferUniformHolder uniform1f(String name, DoubleSupplier value, ValueUpdateNotifier notifier) {
        return uniform1f(CUSTOM, name, value);
    }

    @Override
    public BufferUniformHolder uniform1i(String name, IntSupplier value, ValueUpdateNotifier notifier) {
        return uniform1i(CUSTOM, name, value);
    }

    @Override
    public BufferUniformHolder uniform2f(String name, Supplier<Vector2f> value, ValueUpdateNotifier notifier) {
        return uniform2f(CUSTOM, name, value);
    }

    @Override
    public BufferUniformHolder uniform2i(String name, Supplier<Vector2i> value, ValueUpdateNotifier notifier) {
        return uniform2i(CUSTOM, name, value);
    }

    @Override
    public BufferUniformHolder uniform3f(String name, Supplier<Vector3f> value, ValueUpdateNotifier notifier) {
        return uniform3f(CUSTOM, name, value);
    }

    @Override
    public BufferUniformHolder uniform4f(String name, Supplier<Vector4f> value, ValueUpdateNotifier notifier) {
        return uniform4f(CUSTOM, name, value);
    }

    @Override
    public BufferUniformHolder uniform4fArray(String name, Supplier<float[]> value, ValueUpdateNotifier notifier) {
        return uniform4fArray(CUSTOM, name, value);
    }

    @Override
    public BufferUniformHolder uniformMatrix(String name, Supplier<Matrix4fc> value, ValueUpdateNotifier notifier) {
        return uniformMatrix(CUSTOM, name, value);
    }

    @Override
    public BufferUniformHolder uniform4i(String name, Supplier<Vector4i> value, ValueUpdateNotifier notifier) {
        // Same 4-byte component layout as uniform4f, but written as ints into an ivec4 slot.
        return register(CUSTOM, name, "ivec4", offset -> {
            Vector4i v = value.get();
            data.putInt(offset, v.x);
            data.putInt(offset + 4, v.y);
            data.putInt(offset + 8, v.z);
            data.putInt(offset + 12, v.w);
        });
    }

    @Override
    public BufferUniformHolder uniformMatrix3(String name, Supplier<Matrix3fc> value, ValueUpdateNotifier notifier) {
        return uniformMatrix3(CUSTOM, name, value);
    }

    @Override
    public BufferUniformHolder uniformMatrix3(UniformUpdateFrequency frequency, String name, Supplier<Matrix3fc> value) {
        return register(frequency, name, "mat3", offset -> {
            Matrix3fc matrix = value.get();
            // std140 pads each mat3 column to 16 bytes
            for (int column = 0; column < 3; column++) for (int row = 0; row < 3; row++)
                data.putFloat(offset + column * 16 + row * 4, matrix.get(column, row));
        });
    }

    /**
     * Per-writer bookkeeping: initialized forces the first run, and tick and frame hold the values
     * passed to update at the last write.
     */
    private static final class Update {
        private final UniformUpdateFrequency frequency;
        private final Runnable writer;
        private boolean initialized;
        private long tick;
        private long frame;

        private Update(UniformUpdateFrequency frequency, Runnable writer) {
            this.frequency = frequency;
            this.writer = writer;
        }
    }
}
