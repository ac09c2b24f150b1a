/*
 * Mixin accessor exposing VulkanDevice's private enabledFeatures set so Iris code can check which
 * device features were enabled.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VulkanDevice.class)
public interface VulkanDeviceAccessor {
	@Accessor("enabledFeatures")
	FeatureSet iris$getEnabledFeatures();
}
