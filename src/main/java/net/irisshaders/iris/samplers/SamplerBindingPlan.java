/*
 * Maps shader sampler names to lists of slots in a SamplerHeapLayout, so callers can look up the
 * slots behind a name and check their type and count. The Builder collects bindings from single
 * slots, arrays, color targets and alias overrides. A later binding of a name replaces an earlier
 * one, and build checks every slot against the heap.
 */
package net.irisshaders.iris.samplers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.irisshaders.iris.shaderpack.properties.PackRenderTargetDirectives;

public record SamplerBindingPlan(SamplerHeapLayout heap, Map<String, List<SamplerHeapLayout.Slot>> bindings) {
	/**
	 * Rejects blank names and empty slot lists, and has the heap check each slot. The copy is
	 * sorted by name and cannot be modified.
	 */
	public SamplerBindingPlan {
		Objects.requireNonNull(heap);

		var copy = new TreeMap<String, List<SamplerHeapLayout.Slot>>();
		bindings.forEach((name, slots) -> {
			if (name == null || name.isBlank() || slots.isEmpty()) {
				throw new IllegalArgumentException("empty sampler binding");
			}

			for (var slot : slots) {
				heap.requireSlot(slot);
			}

			copy.put(name, List.copyOf(slots));
		});

		bindings = Collections.unmodifiableMap(copy);
	}

	/**
	 * Throws unless the name has exactly count slots and every one of them has the given type.
	 */
	public List<SamplerHeapLayout.Slot> require(String name, SamplerHeapLayout.Type type, int count) {
		var slots = bindings.get(name);

		if (slots == null || slots.size() != count || slots.stream().anyMatch(slot -> slot.type() != type)) {
			throw new IllegalArgumentException("missing or incompatible sampler plan for " + type.glsl + " " + name + "[" + count + "]");
		}

		return slots;
	}

	public static final class Builder {
		private final SamplerHeapLayout heap;
		private final Map<String, List<SamplerHeapLayout.Slot>> bindings = new HashMap<>();

		public Builder(SamplerHeapLayout heap) {
			this.heap = heap;
		}

		public Builder bind(String name, SamplerHeapLayout.Slot slot) {
			return bindArray(name, List.of(slot));
		}

		public Builder bindArray(String name, List<SamplerHeapLayout.Slot> slots) {
			bindings.put(name, List.copyOf(slots));
			return this;
		}

		/**
		 * Non-fullscreen passes skip targets 0 to 3. A flipped target samples its alt resource,
		 * and the mips set for that side picks the sampler. For example, index 2 with flipped {2},
		 * mipsOnAlt {2} and linear false binds the slot for colortex2/alt with nearest/mips to
		 * colortex2 and to its legacy name. Index 0 in a fullscreen pass also binds gtexture.
		 */
		public Builder colorTarget(
				int index,
				SamplerHeapLayout.Type type,
				boolean linear,
				Set<Integer> flipped,
				Set<Integer> mipsOnMain,
				Set<Integer> mipsOnAlt,
				boolean fullscreen
		) {
			if (index < 0) {
				throw new IllegalArgumentException("negative color target");
			}

			if (!fullscreen && index < 4) {
				return this;
			}

			var alt = flipped.contains(index);
			var mips = (alt ? mipsOnAlt : mipsOnMain).contains(index);
			var sampler = (linear ? "linear" : "nearest") + (mips ? "/mips" : "");
			var slot = heap.slot(type, "colortex" + index + (alt ? "/alt" : "/main"), sampler);

			bind("colortex" + index, slot);

			if (index < PackRenderTargetDirectives.LEGACY_RENDER_TARGETS.size()) {
				bind(PackRenderTargetDirectives.LEGACY_RENDER_TARGETS.get(index), slot);
			}

			if (index == 0 && fullscreen) {
				bind("gtexture", slot);
			}

			return this;
		}

		private static boolean isDisabled(String name, Set<Integer> flipped) {
			for (int index : flipped) {
				if (name.equals("colortex" + index)
						|| index >= 0
						&& index < PackRenderTargetDirectives.LEGACY_RENDER_TARGETS.size()
						&& name.equals(PackRenderTargetDirectives.LEGACY_RENDER_TARGETS.get(index))) {
					return true;
				}
			}

			return false;
		}

		/**
		 * The first alias, in order, that is not the name of a flipped target and has an override
		 * gives its slot to every alias, flipped ones included. If no alias matches, nothing is
		 * bound.
		 */
		public Builder override(Map<String, SamplerHeapLayout.Slot> overrides, Set<Integer> flippedAtLeastOnce, String... aliases) {
			for (var alias : aliases) {
				if (isDisabled(alias, flippedAtLeastOnce)) {
					continue;
				}

				var slot = overrides.get(alias);

				if (slot != null) {
					for (var name : aliases) {
						bind(name, slot);
					}

					return this;
				}
			}

			return this;
		}

		public SamplerBindingPlan build() {
			return new SamplerBindingPlan(heap, bindings);
		}
	}
}
