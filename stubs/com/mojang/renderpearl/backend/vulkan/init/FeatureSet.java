// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan.init;

import java.util.Set;

/**
 * A named group of device extensions and features, possibly nesting other groups.
 */
public record FeatureSet(String name, Set<FeatureSet> children, Set<String> extensions, Set<VulkanFeature> features) {
	public FeatureSet(String name, Set<FeatureSet> children) {
		this(name, children, Set.of(), Set.of());
	}

	public FeatureSet(String name, Set<String> extensions, Set<VulkanFeature> features) {
		this(name, Set.of(), extensions, features);
	}

	/**
	 * Whether the given set is this one or nested in it.
	 */
	public boolean contains(FeatureSet other) {
		return this.equals(other) || children.stream().anyMatch(child -> child.contains(other));
	}
}
