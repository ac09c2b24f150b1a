/*
 * Collects the sampler resources that a shader pack's programs request, gives each distinct
 * request a Reference, and then freezes them into one SamplerHeapLayout with separate draw and
 * non-draw heaps. Programs call register during discovery. The first getLayout call ends
 * discovery: after it, only repeat registrations succeed. getSlot then maps a Reference to its
 * place in that layout.
 */
package net.irisshaders.iris.samplers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.PackResources;

public final class PackSamplers implements AutoCloseable {
	private final PackResources resources;
	/**
	 * Insertion order is registration order, so the same sequence of registrations always builds
	 * the same layout.
	 */
	private final Map<Key, Reference> references = new LinkedHashMap<>();
	private final Set<Reference> drawReferences = new HashSet<>();
	private final Map<Reference, SamplerHeapLayout.Slot> slots = new HashMap<>();
	private SamplerHeapLayout layout;
	private boolean closed;

	public PackSamplers() {
		resources = Iris.getRenderBackend().createPackResources(this);
	}

	public PackResources getResources() {
		return resources;
	}

	public void beginFrame() {
		resources.beginFrame();
	}

	public Reference register(SamplerHeapLayout.Type type, Object resource) {
		return register(type, resource, false);
	}

	/**
	 * The draw flag is part of the key, so one resource registered once with draw and once without
	 * gets two References. A repeat returns the first Reference even after the layout exists; only
	 * a new key is rejected then.
	 */
	public Reference register(SamplerHeapLayout.Type type, Object resource, boolean draw) {
		if (closed) {
			throw new IllegalStateException("pack samplers are closed");
		}

		var key = new Key(type, resource, draw);
		var previous = references.get(key);

		if (previous != null) {
			return previous;
		}

		if (layout != null) {
			throw new IllegalStateException("sampler discovery already finished: " + resource);
		}

		// The suffix counts earlier registrations, so the names run resource/0, resource/1 and so
		// on, which keeps every Reference distinct.
		var ref = new Reference(type, "resource/" + references.size());

		references.put(key, ref);

		if (draw) {
			drawReferences.add(ref);
		}

		return ref;
	}

	public SamplerHeapLayout getLayout() {
		if (closed) {
			throw new IllegalStateException("pack samplers are closed");
		}

		if (layout == null) {
			var builder = new SamplerHeapLayout.Builder();
			var draws = new SamplerHeapLayout.Builder();

			for (var ref : references.values()) {
				(drawReferences.contains(ref) ? draws : builder).add(ref.type(), ref.resource(), "iris");
			}

			layout = new SamplerHeapLayout(builder.build().heaps(), draws.build().heaps());
		}

		return layout;
	}

	public SamplerHeapLayout.Slot getSlot(Reference ref) {
		var layout = getLayout();

		// Slots are cached per Reference, and getLayout runs first, so this call also ends
		// discovery.
		return slots.computeIfAbsent(ref, reference -> layout.slot(reference.type(), reference.resource(), "iris"));
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}

		closed = true;
		resources.close();
	}

	private record Key(SamplerHeapLayout.Type type, Object resource, boolean draw) {
	}

	public record Reference(SamplerHeapLayout.Type type, String resource) {
	}
}
