// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan.init;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.Struct;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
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

	/**
	 * The features of this set that the device reports, read by chaining each feature struct
	 * into vkGetPhysicalDeviceFeatures2 and reading the field the feature names.
	 */
	public Set<VulkanFeature> supportedFeatures(VkPhysicalDevice device) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkPhysicalDeviceFeatures2 features2 = VkPhysicalDeviceFeatures2.calloc(stack).sType$Default();
			Map<VulkanPNextStruct, Object> structs = new HashMap<>();
			for (VulkanFeature feature : features) {
				Class<?> type = feature.struct().structClass();
				if (type == VkPhysicalDeviceFeatures2.class || structs.containsKey(feature.struct())) {
					continue;
				}
				Struct<?> struct = (Struct<?>) type.getMethod("calloc", MemoryStack.class).invoke(null, stack);
				type.getMethod("sType$Default").invoke(struct);
				type.getMethod("pNext", long.class).invoke(struct, features2.pNext());
				features2.pNext(struct.address());
				structs.put(feature.struct(), struct);
			}
			VK11.vkGetPhysicalDeviceFeatures2(device, features2);
			Set<VulkanFeature> supported = new HashSet<>();
			for (VulkanFeature feature : features) {
				Object struct = feature.struct().structClass() == VkPhysicalDeviceFeatures2.class ? features2.features() : structs.get(feature.struct());
				if ((Boolean) struct.getClass().getMethod(feature.name()).invoke(struct)) {
					supported.add(feature);
				}
			}
			return supported;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("unknown Vulkan feature in " + name, e);
		}
	}
}
