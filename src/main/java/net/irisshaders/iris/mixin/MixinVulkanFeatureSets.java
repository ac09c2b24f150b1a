/*
 * Changes which Vulkan device features the renderer asks for. After class initialization, the
 * stock required set is wrapped in a new parent that also holds Iris's core features. The
 * conditional extension sets are replaced by a single portability-subset set. The optional sets
 * gain pipeline-library, geometry and tessellation features, plus sampler update-after-bind on
 * macOS.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanFeatureSets;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;
import com.mojang.renderpearl.backend.vulkan.init.VulkanFeature;
import com.mojang.renderpearl.backend.vulkan.init.VulkanPNextStruct;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Set;

import net.irisshaders.iris.vulkan.VulkanPipelineLibraries;
import net.irisshaders.iris.vulkan.VulkanShaderFeatures;

import org.lwjgl.system.Platform;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanFeatureSets.class)
public class MixinVulkanFeatureSets {
	/**
	 * A child set with no extensions; all four features are fields of the core
	 * VkPhysicalDeviceFeatures2 struct.
	 */
	@Unique
	private static final FeatureSet IRIS_RENDERING = new FeatureSet("Iris rendering", Set.of(
			new FeatureSet("Iris attachment blending",
					Set.of(),
					Set.of(
							new VulkanFeature(new VulkanPNextStruct(VkPhysicalDeviceFeatures2.class), "independentBlend"),
							new VulkanFeature(new VulkanPNextStruct(VkPhysicalDeviceFeatures2.class), "fragmentStoresAndAtomics"),
							new VulkanFeature(new VulkanPNextStruct(VkPhysicalDeviceFeatures2.class), "vertexPipelineStoresAndAtomics"),
							new VulkanFeature(new VulkanPNextStruct(VkPhysicalDeviceFeatures2.class), "shaderStorageImageWriteWithoutFormat")))));

	@Shadow
	@Final
	@Mutable
	public static FeatureSet REQUIRED_FEATURESET;

	@Shadow
	@Final
	public static VulkanPNextStruct PORTABILITY_SUBSET_FEATURES_STRUCT;

	/**
	 * Needs the VK_KHR_portability_subset extension and three feature fields from the struct that
	 * describes it.
	 */
	@Unique
	private static final FeatureSet PORTABILITY_SUBSET_FEATURESET_IRIS = new FeatureSet(
			"Vulkan Portability Subset (Iris)",
			Set.of("VK_KHR_portability_subset"),
			Set.of(
					new VulkanFeature(PORTABILITY_SUBSET_FEATURES_STRUCT, "triangleFans"),
					new VulkanFeature(PORTABILITY_SUBSET_FEATURES_STRUCT, "mutableComparisonSamplers"),
					new VulkanFeature(PORTABILITY_SUBSET_FEATURES_STRUCT, "imageViewFormatSwizzle")
			));

	@Overwrite
	public static Set<FeatureSet> requiredIfExtensionsAvailableFeatureSets() {
		// Builds a new mutable set on each call that holds only the Iris portability set; none of
		// the stock sets are carried over.
		return ObjectOpenHashSet.of(PORTABILITY_SUBSET_FEATURESET_IRIS);
	}

	@Inject(method = "optionalFeatureSets", at = @At("RETURN"))
	private static void iris$optionalRenderingFeatures(CallbackInfoReturnable<Set<FeatureSet>> cir) {
		if (Platform.get() == Platform.MACOSX) {
			// The returned set is changed in place, so it must be mutable.
			cir.getReturnValue().add(VulkanShaderFeatures.SAMPLER_UPDATE_AFTER_BIND);
		}
		cir.getReturnValue().add(VulkanPipelineLibraries.FEATURES);
		cir.getReturnValue().add(VulkanShaderFeatures.GEOMETRY);
		cir.getReturnValue().add(VulkanShaderFeatures.TESSELLATION);
	}

	@Inject(method = "<clinit>", at = @At("RETURN"))
	private static void iris$requireRenderingFeatures(CallbackInfo ci) {
		// Runs after the stock static initializer, so REQUIRED_FEATURESET still holds the stock
		// value. That value becomes a child of the new set, which makes both the stock and Iris
		// sets required. @Mutable is what allows this final field to be reassigned.
		REQUIRED_FEATURESET = new FeatureSet(
				"Minecraft and Iris Vulkan requirements",
				Set.of(REQUIRED_FEATURESET, IRIS_RENDERING));
	}
}
