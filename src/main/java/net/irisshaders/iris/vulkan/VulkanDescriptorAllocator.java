package net.irisshaders.iris.vulkan;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps resources to stable descriptor slots while tracking frames that may use them.
 *
 * @param <K> resource identity
 */
public class VulkanDescriptorAllocator<K> {
	private final int capacity;
	/**
	 * Access-ordered map: each get moves its entry to the end, so iteration runs from the least
	 * recently resolved slot first.
	 */
	private final Map<K, Slot> slots = new LinkedHashMap<>(16, 0.75F, true);

	public VulkanDescriptorAllocator(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * @param resource resource identity
	 * @param submission submission range required immediately by the caller
	 * @param completed newest completed submission proving prior reuse complete
	 * @return stable or newly reused slot index
	 */
	public int resolve(K resource, long submission, long completed) {
		Slot previous = slots.get(resource);

		if (previous != null) {
			// A known resource keeps its index. Its submission is overwritten, not maximized, so a
			// smaller value makes the slot reusable sooner.
			previous.submission = submission;
			return previous.index;
		}

		// Indices are handed out densely until capacity is reached. After that, the size stays at
		// capacity because each reuse removes one entry before putting one.
		int index = slots.size();

		if (index == capacity) {
			Iterator<Map.Entry<K, Slot>> iterator = slots.entrySet().iterator();
			Map.Entry<K, Slot> reusable = null;

			while (iterator.hasNext()) {
				Map.Entry<K, Slot> candidate = iterator.next();

				// A slot is reused only if it is unpinned and its last use is no newer than the
				// completed submission. For example, with completed 5, a slot last used in
				// submission 6 is skipped.
				if (candidate.getValue().pins == 0 && candidate.getValue().submission <= completed) {
					reusable = candidate;
					iterator.remove();
					break;
				}
			}

			if (reusable == null) {
				throw new IllegalStateException("descriptor heap is full: " + capacity
					+ " slots are pinned or in flight");
			}

			index = reusable.getValue().index;
		}

		// A reused slot comes back with zero pins.
		slots.put(resource, new Slot(index, submission));
		return index;
	}

	/**
	 * Resolves the slot and pins it until {@link #release(Object)}.
	 *
	 * @param resource resource identity
	 * @param submission required submission range
	 * @param completed newest completed submission
	 * @return stable slot index
	 */
	public int reserve(K resource, long submission, long completed) {
		int index = resolve(resource, submission, completed);
		// The entry is known to exist because resolve just stored it.
		Slot slot = slots.get(resource);
		slot.pins++;
		return index;
	}

	/**
	 * @param resource resource identity already reserved with {@link #reserve(Object, long, long)}
	 */
	public void release(K resource) {
		Slot slot = slots.get(resource);
		// The resource must be present, or this throws a NullPointerException. Pins are not
		// checked against going below zero.
		slot.pins--;
	}

	public static class Slot {
		private final int index;
		private long submission;
		private int pins;

		private Slot(int index, long submission) {
			this.index = index;
			this.submission = submission;
		}
	}
}
