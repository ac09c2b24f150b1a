/*
 * Merges the DRAWBUFFERS outputs of several programs onto one shared set of color attachments. The
 * Builder turns each program's buffer indices into Targets, marking an index as the alt side when
 * it is in writesToAlt. The build methods then merge these into one or more plans. Each plan sorts
 * the union of Targets, and a Target's attachment slot is its position in that sorted list. Each
 * Program keeps, in DRAWBUFFERS order, the slot and the original buffer index of every output, and
 * uses them to reorder blend states into attachment order.
 */
package net.irisshaders.iris.targets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.gl.blending.BlendModeOverride;
import net.irisshaders.iris.gl.blending.BufferBlendInformation;
import net.irisshaders.iris.shaderpack.properties.ProgramDirectives;

public final class ColorAttachmentPlan {
    private final List<Target> targets;
    private final Map<String, Program> programs;

    /**
     * The union is sorted by index and then by alt, and duplicates are merged. For example, A
     * drawing [2,0] and B drawing [0,1], none alt, gives targets [(0),(1),(2)], A locations [2,0]
     * and B locations [0,1].
     */
    private ColorAttachmentPlan(Map<String, List<Target>> requests, int maxAttachments) {
        TreeSet<Target> union = new TreeSet<>(Comparator.comparingInt(Target::index)
                .thenComparing(Target::alt));

        requests.values().forEach(union::addAll);

        if (union.size() > maxAttachments) {
            throw new IllegalArgumentException("merged render scope needs " + union.size() + " color attachments, "
                    + "device supports " + maxAttachments + "; split the rendering scope");
        }

        this.targets = List.copyOf(union);

        LinkedHashMap<String, Program> programs = new LinkedHashMap<>();

        // Every output is in the union, so indexOf never returns -1. attachmentCount is the size
        // of the whole merged set, not the program's own output count.
        requests.forEach((name, outputs) -> programs.put(name, new Program(
                outputs.stream().mapToInt(targets::indexOf).toArray(),
                outputs.stream().mapToInt(Target::index).toArray(),
                targets.size())));

        // Map.copyOf does not keep insertion order, so programNames iterates in an unspecified
        // order.
        this.programs = Map.copyOf(programs);
    }

    public List<Target> targets() {
        return targets;
    }

    public Set<String> programNames() {
        return programs.keySet();
    }

    public Program program(String name) {
        Program program = programs.get(name);
        if (program == null) {
            throw new IllegalArgumentException("unknown attachment program: " + name);
        }

        return program;
    }

    /**
     * (3,false) and (3,true) are distinct Targets, so the two sides of one buffer take separate
     * attachments.
     */
    public record Target(int index, boolean alt) {
        public Target {
            if (index < 0) {
                throw new IllegalArgumentException("negative render target");
            }
        }
    }

    public static final class Program {
        private final int[] locations;
        private final int[] drawBuffers;
        private final int attachmentCount;

        private Program(int[] locations, int[] drawBuffers, int attachmentCount) {
            this.locations = locations;
            this.drawBuffers = drawBuffers;
            this.attachmentCount = attachmentCount;
        }

        public int attachment(int output) {
            // Returns -1 for any output position outside the program's DRAWBUFFERS.
            return output >= 0 && output < locations.length ? locations[output] : -1;
        }

        public List<Integer> outputLocations() {
            return Arrays.stream(locations).boxed().toList();
        }

        public int attachmentCount() {
            return attachmentCount;
        }

        public List<BlendMode> blends(ProgramDirectives directives, BlendMode defaultBlend) {
            // The check is skipped when the directives report unknown draw buffers. Otherwise
            // their buffer list must equal the one this program was planned with.
            if (!directives.hasUnknownDrawBuffers() && !Arrays.equals(drawBuffers, directives.getDrawBuffers())) {
                throw new IllegalArgumentException("directives do not match attachment program");
            }

            Optional<BlendModeOverride> override = directives.getBlendModeOverride();
            BlendMode base = override.isPresent() ? override.get().blendMode() : defaultBlend;

            ArrayList<BlendMode> states = new ArrayList<>(Collections.nCopies(drawBuffers.length, base));

            // Each per-buffer override replaces the state at every position whose buffer index
            // matches. With drawBuffers [2,0], an override for buffer 0 sets position 1.
            for (BufferBlendInformation buffer : directives.getBufferBlendOverrides()) {
                for (int i = 0; i < drawBuffers.length; i++) {
                    if (drawBuffers[i] == buffer.index()) {
                        states.set(i, buffer.blendMode());
                    }
                }
            }

            return remapBlends(states);
        }

        /**
         * Input is in DRAWBUFFERS order, and output is in attachment order with size
         * attachmentCount. Attachments the program does not write stay null. With locations [2,0]
         * and three attachments, [X,Y] becomes [Y,null,X].
         */
        public List<BlendMode> remapBlends(List<BlendMode> outputBlends) {
            if (outputBlends.size() != locations.length) {
                throw new IllegalArgumentException("blend states must follow DRAWBUFFERS order");
            }

            ArrayList<BlendMode> result = new ArrayList<>(Collections.nCopies(attachmentCount, null));

            for (int i = 0; i < locations.length; i++) {
                result.set(locations[i], outputBlends.get(i));
            }

            return Collections.unmodifiableList(result);
        }
    }

    public static final class Builder {
        private final Map<String, List<Target>> requests = new LinkedHashMap<>();

        public Builder program(String name, ProgramDirectives directives, Set<Integer> writesToAlt) {
            return program(name, directives.getDrawBuffers(), writesToAlt);
        }

        /**
         * A buffer index listed twice, or a name registered twice, is rejected. The alt flag comes
         * from writesToAlt, looked up per buffer index.
         */
        public Builder program(String name, int[] drawBuffers, Set<Integer> writesToAlt) {
            Objects.requireNonNull(name);

            List<Target> outputs = Arrays.stream(drawBuffers)
                    .mapToObj(index -> new Target(index, writesToAlt.contains(index))).toList();

            if (new HashSet<>(outputs).size() != outputs.size()) {
                throw new IllegalArgumentException("duplicate DRAWBUFFERS target for " + name);
            }
            if (requests.putIfAbsent(name, outputs) != null) {
                throw new IllegalArgumentException("duplicate attachment program: " + name);
            }

            return this;
        }

        /**
         * Groups programs greedily in registration order. It closes the current group when adding
         * the next program would push the union above the limit, unless the group is still empty.
         * With limit 2, A{0,1}, B{1} and C{2} give [A,B] and then [C].
         */
        public List<ColorAttachmentPlan> buildGroups(int maxAttachments) {
            if (maxAttachments < 1) {
                throw new IllegalArgumentException("invalid color attachment limit");
            }

            ArrayList<ColorAttachmentPlan> groups = new ArrayList<>();
            LinkedHashMap<String, List<Target>> group = new LinkedHashMap<>();
            HashSet<Target> union = new HashSet<>();

            for (Map.Entry<String, List<Target>> entry : requests.entrySet()) {
                HashSet<Target> combined = new HashSet<>(union);
                combined.addAll(entry.getValue());

                if (!group.isEmpty() && combined.size() > maxAttachments) {
                    groups.add(new ColorAttachmentPlan(group, maxAttachments));
                    // Clearing after construction is safe because the constructor copies
                    // everything it keeps.
                    group.clear();
                    union.clear();
                }

                // A single program over the limit can never fit any group, so it is rejected
                // instead of getting a group of its own.
                if (entry.getValue().size() > maxAttachments) {
                    throw new IllegalArgumentException("program " + entry.getKey() + " needs "
                            + entry.getValue().size() + " color attachments, device supports " + maxAttachments);
                }

                group.put(entry.getKey(), entry.getValue());
                union.addAll(entry.getValue());
            }

            if (!group.isEmpty()) {
                groups.add(new ColorAttachmentPlan(group, maxAttachments));
            }

            return List.copyOf(groups);
        }

        /**
         * Puts every program into one plan, so the constructor throws if their combined targets
         * exceed the limit.
         */
        public ColorAttachmentPlan build(int maxAttachments) {
            if (maxAttachments < 1) {
                throw new IllegalArgumentException("invalid color attachment limit");
            }

            return new ColorAttachmentPlan(requests, maxAttachments);
        }
    }
}
