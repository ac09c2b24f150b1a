/*
 * Holds per-draw uniform values and, once a FrameUniforms is attached, hands every name in the
 * frame layout to that shared buffer instead of registering it locally, unless drawUniform
 * declared it per draw. Registration queries merge both sets of names, plan() reports the split
 * between them, and resolveLayout sizes local storage either as Vulkan push constants using std430
 * sizes or as a uniform buffer using std140 sizes.
 */
package net.irisshaders.iris.uniforms.buffer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.irisshaders.iris.gl.uniform.UniformType;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.Std140Type;
import net.irisshaders.iris.pipeline.transform.UniformPlan;

/// Draw-local uniform values plus an optional binding to the frame buffer.
public class DrawUniforms extends UniformValues {
    /**
     * Names declared through drawUniform; these stay per draw even when the frame layout also
     * contains them.
     */
    private final Set<String> draw = new HashSet<>();
    private final UniformPlan.Profile profile;
    private FrameUniforms frame;
    /**
     * Evaluated again on every uniformBuffers() call; until setUniformBuffers is called it yields
     * an empty map.
     */
    private Supplier<Map<String, List<GpuBufferSlice>>> uniformBuffers = Map::of;

    public DrawUniforms(ShaderResourceLayout layout) {
        this(layout, UniformPlan.Profile.STANDARD);
    }

    public DrawUniforms(ShaderResourceLayout layout, UniformPlan.Profile profile) {
        super(layout);
        this.profile = profile;
    }

    /// Uniforms found in the given frame layout are no longer registered per draw,
    /// unless they were declared as draw uniforms.
    public void useFrameUniforms(FrameUniforms frame) {
        this.frame = frame;
    }

    public FrameUniforms frameUniforms() {
        return this.frame;
    }

    public void setUniformBuffers(Supplier<Map<String, List<GpuBufferSlice>>> buffers) {
        this.uniformBuffers = buffers;
    }

    public Map<String, List<GpuBufferSlice>> uniformBuffers() {
        return this.uniformBuffers.get();
    }

    public UniformPlan plan() {
        // A null frame layout tells UniformPlan that no frame buffer is attached.
        return new UniformPlan(this.frame == null ? null : this.frame.getLayout(), this.draw, this.profile);
    }

    private boolean isFrame(String name) {
        return this.frame != null && this.frame.getLayout().uniforms().containsKey(name) && !this.draw.contains(name);
    }

    public void drawUniform(String name, UniformType type) {
        // Recorded before externallyManagedUniform runs, so isFrame is already false for this name
        // and it stays local even if the frame layout has it.
        this.draw.add(name);
        this.externallyManagedUniform(name, type);
    }

    @Override
    public boolean isRegistered(String name) {
        return super.isRegistered(name) || this.isFrame(name);
    }

    @Override
    public Set<String> registeredUniforms() {
        var names = new HashSet<>(super.registeredUniforms());
        if (this.frame != null)
            names.addAll(this.frame.getLayout().uniforms().keySet());
        // Returns an immutable copy, so callers cannot add names through the result.
        return Set.copyOf(names);
    }

    @Override
    protected UniformValues register(
            UniformUpdateFrequency frequency,
            String name,
            String member,
            IntConsumer destination
    ) {
        // Frame names are skipped: returning this without calling super leaves no local slot, and
        // the value is taken from the frame buffer instead.
        return this.isFrame(name) ? this : super.register(frequency, name, member, destination);
    }

    @Override
    public void resolveLayout(ShaderResourceLayout resolved) {
        if (GraphicsBackend.isVulkan()) {
            // The push constant size is the furthest end of any push uniform, e.g. uniforms at
            // offset 0 (std430 size 64) and offset 64 (size 16) give 80; with no push uniforms it
            // is 0.
            var size = resolved.pushUniforms().values().stream()
                    .mapToInt(uniform -> uniform.offset() + uniform.type().std430Size())
                    .max()
                    .orElse(0);
            super.resolveLayout(new ShaderResourceLayout(size, resolved.pushUniforms(), List.of()));
            return;
        }
        // On other backends the draw values follow the uniform buffer layout; descriptors are
        // dropped in both branches.
        super.resolveLayout(new ShaderResourceLayout(resolved.uniformBufferSize(), resolved.uniforms(), List.of()));
    }

    @Override
    protected int uniformSize(Std140Type type) {
        // Must match the size rule resolveLayout uses for the active backend, or local offsets and
        // sizes disagree.
        return GraphicsBackend.isVulkan() ? type.std430Size() : type.size();
    }

    public ByteBuffer pushConstants() {
        return this.data();
    }

    public void evaluateLocalValues(long revision, long frameRevision) {
        this.update(revision, frameRevision);
    }
}
