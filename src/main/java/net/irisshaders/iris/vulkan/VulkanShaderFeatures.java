/*
 * Declares the Vulkan device features that shader packs need, as named FeatureSet values. Sampler
 * update-after-bind, geometry and tessellation each need only core feature bits and no extensions.
 * getOptionalFeatures builds a set from the device's extension list: it always asks for a fixed
 * group of core 8-, 16- and 64-bit shader features, and it asks for the compute-derivative and
 * subgroup-partitioned bits only when the device reports a matching extension. It then keeps just
 * the features the device supports. isSupported checks whether a given set is among those enabled
 * on the current device, read through a mixin accessor.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.api.device.BackendCreationException;
import com.mojang.renderpearl.backend.vulkan.VulkanFeatureSets;
import com.mojang.renderpearl.backend.vulkan.VulkanUtils;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;
import com.mojang.renderpearl.backend.vulkan.init.VulkanFeature;
import com.mojang.renderpearl.backend.vulkan.init.VulkanPNextStruct;

import java.util.HashSet;
import java.util.Set;

import net.irisshaders.iris.mixin.VulkanDeviceAccessor;

import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceComputeShaderDerivativesFeaturesKHR;
import org.lwjgl.vulkan.VkPhysicalDeviceShaderSubgroupPartitionedFeaturesEXT;

public class VulkanShaderFeatures {
	/**
	 * Needs the Vulkan 1.2 update-after-bind bits for both sampled images and uniform texel
	 * buffers.
	 */
	public static final FeatureSet SAMPLER_UPDATE_AFTER_BIND = new FeatureSet("Iris sampler update after bind", Set.of(),
		Set.of(new VulkanFeature(VulkanFeatureSets.VK12_FEATURES_STRUCT, "descriptorBindingSampledImageUpdateAfterBind"),
			new VulkanFeature(VulkanFeatureSets.VK12_FEATURES_STRUCT, "descriptorBindingUniformTexelBufferUpdateAfterBind")));

	public static final FeatureSet GEOMETRY = new FeatureSet("Iris geometry shaders", Set.of(),
		Set.of(new VulkanFeature(VulkanFeatureSets.VK10_FEATURES_STRUCT, "geometryShader")));

	public static final FeatureSet TESSELLATION = new FeatureSet("Iris tessellation shaders", Set.of(),
		Set.of(new VulkanFeature(VulkanFeatureSets.VK10_FEATURES_STRUCT, "tessellationShader")));

	/**
	 * These are requested without the device being required to have them, because
	 * getOptionalFeatures drops any that the device does not support.
	 */
	private static final Set<VulkanFeature> OPTIONAL_FEATURES = Set.of(
		new VulkanFeature(VulkanFeatureSets.VK10_FEATURES_STRUCT, "shaderStorageImageExtendedFormats"),
		new VulkanFeature(VulkanFeatureSets.VK10_FEATURES_STRUCT, "shaderInt64"),
		new VulkanFeature(VulkanFeatureSets.VK10_FEATURES_STRUCT, "shaderInt16"),
		new VulkanFeature(VulkanFeatureSets.VK11_FEATURES_STRUCT, "storageBuffer16BitAccess"),
		new VulkanFeature(VulkanFeatureSets.VK11_FEATURES_STRUCT, "uniformAndStorageBuffer16BitAccess"),
		new VulkanFeature(VulkanFeatureSets.VK11_FEATURES_STRUCT, "storagePushConstant16"),
		new VulkanFeature(VulkanFeatureSets.VK11_FEATURES_STRUCT, "storageInputOutput16"),
		new VulkanFeature(VulkanFeatureSets.VK12_FEATURES_STRUCT, "storageBuffer8BitAccess"),
		new VulkanFeature(VulkanFeatureSets.VK12_FEATURES_STRUCT, "shaderFloat16"),
		new VulkanFeature(VulkanFeatureSets.VK12_FEATURES_STRUCT, "shaderSubgroupExtendedTypes"),
		new VulkanFeature(VulkanFeatureSets.VK12_FEATURES_STRUCT, "shaderInt8"));

	private static final VulkanPNextStruct DERIVATIVES = new VulkanPNextStruct(VkPhysicalDeviceComputeShaderDerivativesFeaturesKHR.class);
	private static final VulkanPNextStruct PARTITIONS = new VulkanPNextStruct(VkPhysicalDeviceShaderSubgroupPartitionedFeaturesEXT.class);

	/**
	 * If the device reports any one of these three names, all three extra feature bits are
	 * requested.
	 */
	private static final Set<String> DERIVATIVE_EXTENSIONS = Set.of(
		"VK_KHR_compute_shader_derivatives",
		"VK_NV_compute_shader_derivatives",
		"VK_EXT_shader_subgroup_partitioned"
	);

	private VulkanShaderFeatures() {
	}

	public static FeatureSet getOptionalFeatures(VkPhysicalDevice device) throws BackendCreationException {
		// The list is copied into a mutable set because retainAll changes the set it runs on.
		// After this step, the set holds only the names from DERIVATIVE_EXTENSIONS that the device
		// reports.
		var extensions = new HashSet<>(VulkanUtils.enumerateExtensions(device));
		extensions.retainAll(DERIVATIVE_EXTENSIONS);

		var features = new HashSet<>(OPTIONAL_FEATURES);
		// Suppose the device reports only VK_NV_compute_shader_derivatives. The set is then
		// non-empty, so the partitioned-subgroup bit is requested along with the two derivative
		// bits.
		if (!extensions.isEmpty()) {
			features.add(new VulkanFeature(DERIVATIVES, "computeDerivativeGroupQuads"));
			features.add(new VulkanFeature(DERIVATIVES, "computeDerivativeGroupLinear"));
			features.add(new VulkanFeature(PARTITIONS, "shaderSubgroupPartitioned"));
		}

		// This intermediate set exists only to call supportedFeatures. The returned set keeps its
		// name and extensions but lists only the features that supportedFeatures returns for this
		// device.
		var optional = new FeatureSet("Iris optional shader features", extensions, features);
		return new FeatureSet(optional.name(), extensions, optional.supportedFeatures(device));
	}

	/**
	 * Checks against the feature sets actually enabled on the active device, not against what the
	 * hardware could support.
	 */
	public static boolean isSupported(FeatureSet feature) {
		return ((VulkanDeviceAccessor) VulkanCommandBridge.getDevice()).iris$getEnabledFeatures().contains(feature);
	}
}
