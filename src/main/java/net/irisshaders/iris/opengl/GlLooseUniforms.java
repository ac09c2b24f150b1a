/*
 * Copies uniform values out of a std140-laid-out byte buffer into individual glUniform calls on
 * one GL program. The public upload walks a name-to-layout map, and the private overload expands
 * each array into element names such as name[0][1], reads the element's scalars at its byte offset
 * and picks the glUniform variant matching scalar width, signedness and shape. Locations are
 * looked up once per name and cached.
 */
package net.irisshaders.iris.opengl;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.Std140Type;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.system.MemoryStack;

final class GlLooseUniforms {
    private final int program;
    /**
     * Caches -1 for names the program lacks too, so they are looked up once and then skipped.
     */
    private final Map<String, Integer> locations = new HashMap<>();

    GlLooseUniforms(int program) {
        this.program = program;
    }

    /**
     * glUniform writes to the program currently in use, so this program must be bound with
     * glUseProgram before calling; one stack frame covers every allocation made for the map.
     */
    void upload(Map<String, ShaderResourceLayout.Uniform> uniforms, ByteBuffer data) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            for (var entry : uniforms.entrySet()) {
                upload(entry.getKey(), entry.getValue().type(), 0, entry.getValue().offset(), data, stack);
            }
        }
    }

    /**
     * dimension indexes type.dimensions(); each level recurses with the full type and the next
     * index until all array levels are spent.
     */
    private void upload(String name, Std140Type type, int dimension, int offset, ByteBuffer data, MemoryStack stack) {
        if (dimension < type.dimensions().size()) {
            // element is one item of the current level, the type with this and outer dimensions
            // stripped; its size rounded up to the array alignment gives the stride. Example:
            // dimensions [2, 3] produce names a[0][0] to a[1][2], each at offset plus i times the
            // outer stride plus j times the inner stride.
            Std140Type element = new Std140Type(type.glsl(), type.scalarBytes(), type.columns(), type.rows(), type.dimensions().subList(dimension + 1, type.dimensions().size()));
            int stride = Std140Type.align(element.size(), type.alignment());
            for (int i = 0; i < type.dimensions().get(dimension); i++) {
                upload(name + "[" + i + "]", type, dimension + 1, offset + i * stride, data, stack);
            }
            return;
        }

        int location = locations.computeIfAbsent(name, key -> GL20C.glGetUniformLocation(program, key));
        if (location < 0) {
            return;
        }
        // Restores the stack pointer after each leaf so a large array does not accumulate
        // allocations in the shared frame.
        int saved = stack.getPointer();
        try {
            int rows = type.rows();
            int columns = type.columns();
            if (type.scalarBytes() == 8) {
                DoubleBuffer values = stack.mallocDouble(rows * columns);
                for (int c = 0; c < columns; c++) {
                    for (int r = 0; r < rows; r++) {
                        // Column-major: column c starts matrixStride bytes after column c - 1, and
                        // the absolute put keeps the buffer position at zero so the whole buffer
                        // is passed to the call.
                        values.put(c * rows + r, data.getDouble(offset + c * type.matrixStride() + r * 8));
                    }
                }
                if (columns == 1) {
                    switch (rows) {
                        case 1 -> GL40C.glUniform1dv(location, values);
                        case 2 -> GL40C.glUniform2dv(location, values);
                        case 3 -> GL40C.glUniform3dv(location, values);
                        case 4 -> GL40C.glUniform4dv(location, values);
                    }
                } else {
                    // Key is columns * 10 + rows, e.g. 3 columns of 4 rows gives 34 and
                    // glUniformMatrix3x4dv; transpose is false because the data is already
                    // column-major. Other shapes reach no case and upload nothing.
                    switch (columns * 10 + rows) {
                        case 22 -> GL40C.glUniformMatrix2dv(location, false, values);
                        case 23 -> GL40C.glUniformMatrix2x3dv(location, false, values);
                        case 24 -> GL40C.glUniformMatrix2x4dv(location, false, values);
                        case 32 -> GL40C.glUniformMatrix3x2dv(location, false, values);
                        case 33 -> GL40C.glUniformMatrix3dv(location, false, values);
                        case 34 -> GL40C.glUniformMatrix3x4dv(location, false, values);
                        case 42 -> GL40C.glUniformMatrix4x2dv(location, false, values);
                        case 43 -> GL40C.glUniformMatrix4x3dv(location, false, values);
                        case 44 -> GL40C.glUniformMatrix4dv(location, false, values);
                    }
                }
            } else if (type.glsl().equals("float") || type.glsl().startsWith("vec") || columns > 1) {
                FloatBuffer values = stack.mallocFloat(rows * columns);
                for (int c = 0; c < columns; c++) {
                    for (int r = 0; r < rows; r++) {
                        values.put(c * rows + r, data.getFloat(offset + c * type.matrixStride() + r * 4));
                    }
                }
                if (columns == 1) {
                    switch (rows) {
                        case 1 -> GL20C.glUniform1fv(location, values);
                        case 2 -> GL20C.glUniform2fv(location, values);
                        case 3 -> GL20C.glUniform3fv(location, values);
                        case 4 -> GL20C.glUniform4fv(location, values);
                    }
                } else {
                    switch (columns * 10 + rows) {
                        case 22 -> GL20C.glUniformMatrix2fv(location, false, values);
                        case 23 -> GL21C.glUniformMatrix2x3fv(location, false, values);
                        case 24 -> GL21C.glUniformMatrix2x4fv(location, false, values);
                        case 32 -> GL21C.glUniformMatrix3x2fv(location, false, values);
                        case 33 -> GL20C.glUniformMatrix3fv(location, false, values);
                        case 34 -> GL21C.glUniformMatrix3x4fv(location, false, values);
                        case 42 -> GL21C.glUniformMatrix4x2fv(location, false, values);
                        case 43 -> GL21C.glUniformMatrix4x3fv(location, false, values);
                        case 44 -> GL20C.glUniformMatrix4fv(location, false, values);
                    }
                }
            } else {
                IntBuffer values = stack.mallocInt(rows);
                for (int r = 0; r < rows; r++) {
                    values.put(r, data.getInt(offset + r * 4));
                }
                // uint and uvec names take the unsigned calls; every other name, for example int
                // or ivec, takes the signed ones.
                if (type.glsl().equals("uint") || type.glsl().startsWith("uvec")) {
                    switch (rows) {
                        case 1 -> GL30C.glUniform1uiv(location, values);
                        case 2 -> GL30C.glUniform2uiv(location, values);
                        case 3 -> GL30C.glUniform3uiv(location, values);
                        case 4 -> GL30C.glUniform4uiv(location, values);
                    }
                } else {
                    switch (rows) {
                        case 1 -> GL20C.glUniform1iv(location, values);
                        case 2 -> GL20C.glUniform2iv(location, values);
                        case 3 -> GL20C.glUniform3iv(location, values);
                        case 4 -> GL20C.glUniform4iv(location, values);
                    }
                }
            }
        } finally {
            stack.setPointer(saved);
        }
    }
}
