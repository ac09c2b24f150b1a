/*
 * Collects each program's draw buffers per render phase, then seals a phase the first time its
 * plans are looked up. At that point the phase's builder is split into attachment groups under the
 * targets' maxDrawBuffers limit. Every register call for a phase must therefore come before any
 * plan or framebuffer lookup for that phase. One merged framebuffer is created per plan and cached
 * for reuse.
 */
package net.irisshaders.iris.targets;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.irisshaders.iris.shadows.ShadowRenderTargets;

public class WorldRenderTargets {
    private final RenderTargets targets;
    private final Supplier<ShadowRenderTargets> shadows;
    private final Map<Phase, ColorAttachmentPlan.Builder> builders = new EnumMap<>(Phase.class);
    private final Map<Phase, List<ColorAttachmentPlan>> plans = new EnumMap<>(Phase.class);
    /**
     * Keyed by identity. Each phase's plans are cached after sealing, so the same plan object
     * always finds its framebuffer again.
     */
    private final Map<ColorAttachmentPlan, RenderFramebuffer> framebuffers = new IdentityHashMap<>();
    private final Set<Integer> opaque;
    private final Set<Integer> translucent;

    public WorldRenderTargets(RenderTargets targets, Supplier<ShadowRenderTargets> shadows,
                              Set<Integer> opaque, Set<Integer> translucent) {
        this.targets = targets;
        this.shadows = shadows;
        this.opaque = Set.copyOf(opaque);
        this.translucent = Set.copyOf(translucent);

        for (Phase phase : Phase.values()) builders.put(phase, new ColorAttachmentPlan.Builder());
    }

    /**
     * These buffer indices are registered on the alt side for the phase. Shadow outputs are never
     * alt.
     */
    public Set<Integer> getFlippedBuffers(Phase phase) {
        return switch (phase) {
            case OPAQUE -> opaque;
            case TRANSLUCENT -> translucent;
            case SHADOW -> Set.of();
        };
    }

    /**
     * Phases are handled in list order. If a later phase is already sealed, the earlier phases in
     * the list stay registered when the exception is thrown.
     */
    public void register(String name, int[] drawBuffers, List<Phase> phases) {
        for (Phase phase : phases) {
            if (plans.containsKey(phase)) {
                throw new IllegalStateException("world attachments were sealed before shader discovery finished");
            }

            builders.get(phase).program(name, drawBuffers, getFlippedBuffers(phase));
        }
    }

    private List<ColorAttachmentPlan> plans(Phase phase) {
        // The first call for a phase builds and stores its groups, and later register calls for
        // that phase then fail.
        return plans.computeIfAbsent(phase, p -> builders.get(p).buildGroups(targets.maxDrawBuffers()));
    }

    public ColorAttachmentPlan getAttachmentPlan(Phase phase) {
        // Returns only the first group. With no registered programs the list is empty, and
        // getFirst throws NoSuchElementException.
        return plans(phase).getFirst();
    }

    public ColorAttachmentPlan getAttachmentPlan(Phase phase, String program) {
        return plans(phase).stream()
                .filter(plan -> plan.programNames().contains(program))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no attachment group for " + program));
    }

    public RenderFramebuffer getFramebuffer(Phase phase) {
        return getFramebuffer(phase, getAttachmentPlan(phase));
    }

    public RenderFramebuffer getFramebuffer(Phase phase, String program) {
        return getFramebuffer(phase, getAttachmentPlan(phase, program));
    }

    private RenderFramebuffer getFramebuffer(Phase phase, ColorAttachmentPlan plan) {
        // The shadow targets supplier is called only when a shadow framebuffer is first created
        // for a plan.
        return framebuffers.computeIfAbsent(plan, p -> phase == Phase.SHADOW
                ? shadows.get().createMergedFramebuffer(p) : targets.createMergedFramebuffer(p, true));
    }

    public enum Phase {
        OPAQUE,
        TRANSLUCENT,
        SHADOW
    }
}
