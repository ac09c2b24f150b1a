/*
 * Builds a shared std140 uniform block from the custom uniforms that CustomUniforms reports as
 * per-frame, fills it through an internal BufferUniformHolder, and writes a copy into a GPU buffer
 * once per frame. The constructor sorts the names, lays them out and lets CustomUniforms register
 * its writers on the holder. beginFrame hands the previous frame's buffer to the render backend
 * for retirement and snapshots into another; snapshot reuses a buffer the backend has handed back,
 * otherwise it creates one, so a buffer is only rewritten after its frame is retired. close
 * releases every buffer ever created.
 */
package net.irisshaders.iris.uniforms.buffer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kroppeb.stareval.function.Type;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.uniform.UniformType;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.Std140Type;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;
import net.irisshaders.iris.uniforms.custom.cached.CachedUniform;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class FrameUniforms implements AutoCloseable {
    private final ShaderResourceLayout layout;
    private final BufferUniformHolder values;
    /**
     * Slots handed back by the backend's retire callbacks, ready to be rewritten.
     */
    private final ArrayDeque<Slot> available = new ArrayDeque<>();
    /**
     * Every buffer ever created, so close can release all of them, including ones still waiting
     * for retirement.
     */
    private final List<Slot> slots = new ArrayList<>();
    private final List<Runnable> cleanup = new ArrayList<>();
    private Slot current;
    private boolean closed;
    /**
     * Number of uploads so far, passed to the holder as the frame counter.
     */
    private int uploads;

    public FrameUniforms(CustomUniforms custom) {
        // A TreeMap sorts by name, so offsets depend only on the names and types, not on the order
        // custom.frameUniforms() returns them.
        TreeMap<String, Std140Type> types = new TreeMap<>();
        for (CachedUniform uniform : custom.frameUniforms()) {
            UniformType type = Type.convert(uniform.getType());
            String glsl = switch (type) {
                // Booleans convert to INT but keep the bool GLSL name, which checkType pairs with
                // the int writer from uniform1b.
                case INT -> uniform.getType().equals(Type.Boolean) ? "bool" : "int";
                case FLOAT -> "float";
                case VEC2 -> "vec2";
                case VEC3 -> "vec3";
                case VEC4 -> "vec4";
                case VEC2I -> "ivec2";
                case VEC3I -> "ivec3";
                case VEC4I -> "ivec4";
                case MAT3 -> "mat3";
                case MAT4 -> "mat4";
            };
            int rows = switch (type) {
                case VEC2, VEC2I -> 2;
                case VEC3, VEC3I, MAT3 -> 3;
                case VEC4, VEC4I, MAT4 -> 4;
                default -> 1;
            };
            // Matrices get as many columns as rows; scalars and vectors get one column with their
            // component count, e.g. vec3 gives 1 column of 3 and mat4 gives 4 columns of 4.
            types.put(uniform.getName(), new Std140Type(glsl, 4, type == UniformType.MAT3 || type == UniformType.MAT4 ? rows : 1, rows, List.of()));
        }
        LinkedHashMap<String, ShaderResourceLayout.Uniform> uniforms = new LinkedHashMap<>();
        int offset = 0;
        for (Map.Entry<String, Std140Type> entry : types.entrySet()) {
            // Each uniform's offset is rounded up to its alignment, then advanced by its size to
            // the next free byte.
            offset = Std140Type.align(offset, entry.getValue().alignment());
            uniforms.put(entry.getKey(), new ShaderResourceLayout.Uniform(offset, entry.getValue()));
            offset += entry.getValue().size();
        }
        // The block size is the end offset rounded up to a multiple of 16.
        layout = new ShaderResourceLayout(Std140Type.align(offset, 16), uniforms, List.of(new ShaderResourceLayout.Descriptor(ShaderResourceLayout.FRAME_BLOCK, ShaderResourceLayout.Kind.UNIFORM_BUFFER, "block", 1, 2, 0, null, EnumSet.allOf(PatchShaderType.class))));
        values = new BufferUniformHolder(layout);
        // The holder has no frame block attached, so none of these registrations is skipped.
        custom.assignTo(values);
    }

    public void addCloseCallback(Runnable destructor) {
        cleanup.add(destructor);
    }

    public ShaderResourceLayout getLayout() {
        return layout;
    }

    public void beginFrame() {
        // Retiring first clears current, so the snapshot that follows takes or creates a different
        // slot.
        retireFrame();
        snapshot();
    }

    public GpuBufferSlice snapshot() {
        if (closed) throw new IllegalStateException("frame uniforms are closed");
        // Later snapshot calls in the same frame return the same slice without running writers or
        // uploading again.
        if (current == null) {
            current = available.pollFirst();
            if (current == null) {
                GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Iris frame uniforms", 136, layout.uniformBufferSize());
                current = new Slot(buffer, buffer.slice());
                slots.add(current);
            }
            // The level's game time is the tick (0 without a level), as for the world programs.
            // The upload count acts as the frame counter.
            ClientLevel level = Minecraft.getInstance().level;
            values.update(level == null ? 0L : level.getGameTime(), uploads);
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(current.buffer().slice(), values.data());
            uploads++;
        }
        return current.slice();
    }

    private void retireFrame() {
        if (current == null) return;
        Slot completed = current;
        // The slot becomes reusable once the backend has finished with this frame
        Iris.getRenderBackend().retire(() -> { if (!closed) available.addLast(completed); });
        current = null;
    }

    @Override
    public void close() {
        // A second close does nothing.
        if (closed) return;
        closed = true;
        // Cleanup callbacks are handed to the backend's retire queue instead of being run
        // immediately.
        cleanup.forEach(Iris.getRenderBackend()::retire);
        cleanup.clear();
        for (Slot slot : slots) slot.buffer().close();
        current = null;
        available.clear();
        slots.clear();
    }

    private record Slot(GpuBuffer buffer, GpuBufferSlice slice) {
    }
}
