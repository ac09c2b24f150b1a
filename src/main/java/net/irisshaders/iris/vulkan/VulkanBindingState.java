/*
 * Remembers the bound pipeline, layout and three descriptor sets so callers skip redundant binds;
 * each setter returns true only when the handle changes.
 */
package net.irisshaders.iris.vulkan;

import java.util.Arrays;

public class VulkanBindingState {
	private final long[] sets = new long[3];
	private long pipeline;
	private long layout;

	public void reset() {
		pipeline = 0L;
		layout = 0L;
		Arrays.fill(sets, 0L);
	}

	public boolean pipeline(long handle) {
		if (pipeline == handle) {
			return false;
		}

		pipeline = handle;
		return true;
	}

	public boolean descriptor(long layout, int set, long descriptor) {
		layout(layout);

		if (sets[set] == descriptor) {
			return false;
		}

		sets[set] = descriptor;
		return true;
	}

	/**
	 * A changed layout forgets every remembered set, so each one is bound again.
	 */
	private void layout(long layout) {
		if (this.layout != layout) {
			this.layout = layout;
			Arrays.fill(sets, 0L);
		}
	}
}
