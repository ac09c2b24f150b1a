/*
 * Lays out per-type sampler heaps in which each slot binds one resource and sampler key pair at a
 * dense index. The Builder gathers keys into sorted sets per sampler type. Its build step numbers
 * them 0..n-1 in key order. The record constructor then validates and freezes both the main and
 * draw heap maps. Lookups search main slots before draw slots, and requireSlot checks that a slot
 * equals the entry stored at its index in its own heap.
 */
package net.irisshaders.iris.samplers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Holds two heap maps from sampler type to slot list: the main heaps and the draw heaps.
 */
public record SamplerHeapLayout(Map<SamplerHeapLayout.Type, List<SamplerHeapLayout.Slot>> heaps,
                                Map<SamplerHeapLayout.Type, List<SamplerHeapLayout.Slot>> drawHeaps) {
    public static final int DESCRIPTOR_SET = 1;
    public static final int DRAW_DESCRIPTOR_SET = 3;

    /**
     * Builds a layout with no draw heaps, so isDraw is false for every slot.
     */
    public SamplerHeapLayout(Map<Type, List<Slot>> heaps) {
        this(heaps, Map.of());
    }

    /**
     * Both maps are replaced by validated, unmodifiable copies. Later changes to the caller's maps
     * or lists have no effect on the layout.
     */
    public SamplerHeapLayout {
        heaps = validate(heaps);
        drawHeaps = validate(drawHeaps);
    }

    /**
     * Each list must be non-empty, and every slot must carry the map key's type and an index equal
     * to its position. Keys must also be unique within the list. For example,
     * [Slot(SAMPLER2D,0,a), Slot(SAMPLER2D,1,b)] passes, but swapping the two indices fails. An
     * empty map yields an empty map.
     */
    private static Map<Type, List<Slot>> validate(Map<Type, List<Slot>> heaps) {
        Map<Type, List<Slot>> copy = new EnumMap<>(Type.class);

        for (Map.Entry<Type, List<Slot>> entry : heaps.entrySet()) {
            // List.copyOf makes an immutable copy and rejects null elements.
            List<Slot> slots = List.copyOf(entry.getValue());
            if (slots.isEmpty()) {
                throw new IllegalArgumentException("empty sampler heap");
            }
            Set<Key> keys = new HashSet<>();

            for (int i = 0; i < slots.size(); i++) {
                Slot slot = slots.get(i);

                if (slot.type() != entry.getKey() || slot.index() != i || !keys.add(slot.key())) {
                    throw new IllegalArgumentException("invalid sampler heap slots");
                }
            }
            copy.put(entry.getKey(), slots);
        }

        return Collections.unmodifiableMap(copy);
    }

    /**
     * Main heap slots come before draw heap slots in the stream. If the same key sits in both, the
     * main slot is returned.
     */
    public Slot slot(Type type, String resource, String sampler) {
        Key key = new Key(resource, sampler);

        return Stream.concat(heaps.getOrDefault(type, List.of()).stream(), drawHeaps.getOrDefault(type, List.of()).stream())
                .filter(slot -> slot.key().equals(key))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("sampler was not allocated in the pack heap: "
                        + type + " " + key));
    }

    public void requireSlot(Slot slot) {
        // The heap to check is chosen by isDraw. A draw slot is therefore checked against the draw
        // list, and any other slot against the main list.
        List<Slot> slots = (isDraw(slot) ? drawHeaps : heaps).getOrDefault(slot.type(), List.of());
        // The bounds test runs first so that get cannot throw. Record equality compares type,
        // index and key together.
        if (slot.index() >= slots.size() || !slots.get(slot.index()).equals(slot)) {
            throw new IllegalArgumentException("slot belongs to a different sampler heap: " + slot);
        }
    }

    public boolean isDraw(Slot slot) {
        return drawHeaps.getOrDefault(slot.type(), List.of()).contains(slot);
    }

    /**
     * Counts only main heap slots; draw heaps are excluded. It returns 0 when there are no heaps,
     * and addExact throws ArithmeticException on int overflow.
     */
    public int descriptorCount() {
        return heaps.values().stream().mapToInt(List::size).reduce(0, Math::addExact);
    }

    public enum Type {
        SAMPLER2D("sampler2D"),
        ISAMPLER2D("isampler2D"),
        USAMPLER2D("usampler2D"),
        SAMPLER2DSHADOW("sampler2DShadow"),
        SAMPLER3D("sampler3D"),
        ISAMPLER3D("isampler3D"),
        USAMPLER3D("usampler3D"),
        SAMPLERCUBE("samplerCube"),
        ISAMPLERCUBE("isamplerCube"),
        USAMPLERCUBE("usamplerCube"),
        SAMPLERCUBESHADOW("samplerCubeShadow"),
        SAMPLER2DARRAY("sampler2DArray"),
        ISAMPLER2DARRAY("isampler2DArray"),
        USAMPLER2DARRAY("usampler2DArray"),
        SAMPLER2DARRAYSHADOW("sampler2DArrayShadow"),
        SAMPLER1D("sampler1D"),
        ISAMPLER1D("isampler1D"),
        USAMPLER1D("usampler1D"),
        SAMPLER1DSHADOW("sampler1DShadow"),
        SAMPLER1DARRAY("sampler1DArray"),
        ISAMPLER1DARRAY("isampler1DArray"),
        USAMPLER1DARRAY("usampler1DArray"),
        SAMPLER1DARRAYSHADOW("sampler1DArrayShadow"),
        SAMPLERCUBEARRAY("samplerCubeArray"),
        ISAMPLERCUBEARRAY("isamplerCubeArray"),
        USAMPLERCUBEARRAY("usamplerCubeArray"),
        SAMPLERCUBEARRAYSHADOW("samplerCubeArrayShadow"),
        SAMPLER2DMS("sampler2DMS"),
        ISAMPLER2DMS("isampler2DMS"),
        USAMPLER2DMS("usampler2DMS"),
        SAMPLER2DMSARRAY("sampler2DMSArray"),
        ISAMPLER2DMSARRAY("isampler2DMSArray"),
        USAMPLER2DMSARRAY("usampler2DMSArray"),
        SAMPLERBUFFER("samplerBuffer"),
        ISAMPLERBUFFER("isamplerBuffer"),
        USAMPLERBUFFER("usamplerBuffer");

        public final String glsl;

        Type(String glsl) {
            this.glsl = glsl;
        }

        /**
         * The binding is the constant's ordinal, so inserting or reordering constants shifts every
         * later binding.
         */
        public int binding() { return ordinal(); }
        /**
         * True only for the three *Buffer types.
         */
        public boolean texelBuffer() { return glsl.endsWith("Buffer"); }
        public String drawUniformName() { return "iris_draw_" + glsl; }
        public String uniformName() { return "iris_heap_" + glsl; }
    }

    /**
     * Orders by resource, then by sampler. Builder's TreeSet uses this order, so it decides each
     * key's slot index.
     */
    public record Key(String resource, String sampler) implements Comparable<Key> {
        public Key {
            if (resource == null || resource.isBlank() || sampler == null || sampler.isBlank()) {
                throw new IllegalArgumentException("resource and sampler keys must be nonempty");
            }
        }

        @Override
        public int compareTo(Key other) {
            int order = resource.compareTo(other.resource);
            return order == 0 ? sampler.compareTo(other.sampler) : order;
        }
    }

    public record Slot(Type type, int index, Key key) {
        public Slot {
            Objects.requireNonNull(type);
            Objects.requireNonNull(key);

            if (index < 0) {
                throw new IllegalArgumentException("negative heap index");
            }
        }
    }

    public static final class Builder {
        private final Map<Type, Set<Key>> resources = new EnumMap<>(Type.class);

        public Builder add(Type type, String resource, String sampler) {
            resources.computeIfAbsent(type, ignored -> new TreeSet<>()).add(new Key(resource, sampler));

            return this;
        }

        /**
         * Accepts only the three 2D color types, and allows linear filtering only with float
         * SAMPLER2D. For example, index 3 with linear adds "linear" and "linear/mips" under both
         * "colortex3/main" and "colortex3/alt", which is four keys.
         */
        public Builder colorTarget(int index, Type type, boolean linear) {
            if (index < 0 || (type != Type.SAMPLER2D && type != Type.ISAMPLER2D && type != Type.USAMPLER2D) || (linear && type != Type.SAMPLER2D)) {
                throw new IllegalArgumentException("invalid color target sampler");
            }
            for (String side : List.of("main", "alt")) {
                String resource = "colortex" + index + "/" + side;
                String sampler = linear ? "linear" : "nearest";
                add(type, resource, sampler);
                add(type, resource, sampler + "/mips");
            }

            return this;
        }

        /**
         * EnumMap iterates types in ordinal order, and each TreeSet yields its keys sorted.
         */
        public SamplerHeapLayout build() {
            Map<Type, List<Slot>> heaps = new EnumMap<>(Type.class);

            resources.forEach((type, keys) -> {
                List<Slot> slots = new ArrayList<>();
                // slots.size() is read before the add, so indices run 0, 1, 2 in key order, which
                // is exactly what validate requires.
                for (Key key : keys) slots.add(new Slot(type, slots.size(), key));
                heaps.put(type, slots);
            });

            return new SamplerHeapLayout(heaps);
        }
    }
}
