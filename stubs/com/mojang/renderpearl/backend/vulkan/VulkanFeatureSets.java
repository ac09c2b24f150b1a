// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;
import com.mojang.renderpearl.backend.vulkan.init.VulkanFeature;
import com.mojang.renderpearl.backend.vulkan.init.VulkanPNextStruct;
import org.lwjgl.vulkan.KHRPortabilitySubset;
import org.lwjgl.vulkan.VkPhysicalDeviceDynamicRenderingFeaturesKHR;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.lwjgl.vulkan.VkPhysicalDevicePortabilitySubsetFeaturesKHR;
import org.lwjgl.vulkan.VkPhysicalDeviceSynchronization2FeaturesKHR;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan11Features;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan12Features;

import java.util.HashSet;
import java.util.Set;

public class VulkanFeatureSets {
	public static final VulkanPNextStruct VK10_FEATURES_STRUCT = new VulkanPNextStruct(VkPhysicalDeviceFeatures2.class);
	public static final VulkanPNextStruct VK11_FEATURES_STRUCT = new VulkanPNextStruct(VkPhysicalDeviceVulkan11Features.class);
	public static final VulkanPNextStruct VK12_FEATURES_STRUCT = new VulkanPNextStruct(VkPhysicalDeviceVulkan12Features.class);
	public static final VulkanPNextStruct PORTABILITY_SUBSET_FEATURES_STRUCT = new VulkanPNextStruct(VkPhysicalDevicePortabilitySubsetFeaturesKHR.class);
	public static final FeatureSet REQUIRED_FEATURESET = new FeatureSet("Renderer requirements", Set.of("VK_KHR_dynamic_rendering", "VK_KHR_synchronization2", "VK_KHR_push_descriptor"),
		Set.of(new VulkanFeature(VK12_FEATURES_STRUCT, "timelineSemaphore"),
			new VulkanFeature(new VulkanPNextStruct(VkPhysicalDeviceDynamicRenderingFeaturesKHR.class), "dynamicRendering"),
			new VulkanFeature(new VulkanPNextStruct(VkPhysicalDeviceSynchronization2FeaturesKHR.class), "synchronization2")));

	public static Set<FeatureSet> requiredIfExtensionsAvailableFeatureSets() {
		return Set.of(new FeatureSet("Vulkan Portability Subset", Set.of(KHRPortabilitySubset.VK_KHR_PORTABILITY_SUBSET_EXTENSION_NAME), Set.of()));
	}

	public static Set<FeatureSet> optionalFeatureSets() {
		return new HashSet<>();
	}
}
