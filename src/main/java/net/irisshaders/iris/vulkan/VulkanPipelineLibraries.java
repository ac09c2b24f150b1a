/*
 * Describes the Vulkan feature set that graphics pipeline libraries need, made of the two library
 * extensions and the graphicsPipelineLibrary feature flag. It also tells whether a device was
 * created with that set enabled.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;
import com.mojang.renderpearl.backend.vulkan.init.VulkanFeature;
import com.mojang.renderpearl.backend.vulkan.init.VulkanPNextStruct;

import java.util.Set;

import net.irisshaders.iris.mixin.VulkanDeviceAccessor;

import org.lwjgl.vulkan.VkPhysicalDeviceGraphicsPipelineLibraryFeaturesEXT;

public class VulkanPipelineLibraries {
    public static final FeatureSet FEATURES = new FeatureSet(
            "Iris graphics pipeline libraries",
            Set.of("VK_EXT_graphics_pipeline_library", "VK_KHR_pipeline_library"),
            Set.of(new VulkanFeature(
                    new VulkanPNextStruct(VkPhysicalDeviceGraphicsPipelineLibraryFeaturesEXT.class),
                    "graphicsPipelineLibrary"
            ))
    );

    private VulkanPipelineLibraries() {
    }

    public static boolean isSupported(VulkanDevice device) {
        // This is false for any device that does not expose enabled features through the accessor,
        // and true only when its enabled sets contain this exact FEATURES instance or an equal
        // one.
        return device instanceof VulkanDeviceAccessor accessor
                && accessor.iris$getEnabledFeatures().contains(FEATURES);
    }
}
