/*
 * Wraps the apiVersion setter used while building VulkanInstance's application info: the original
 * setter runs with the same arguments, the AMD workaround setting is read from the Iris config,
 * and the original result is returned unchanged.
 */
package net.irisshaders.iris.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.backend.vulkan.VulkanInstance;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.helpers.OptionalBoolean;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VulkanInstance.class)
public class MixinVulkanInstance {
	@WrapOperation(method = "<init>", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VkApplicationInfo;apiVersion(I)Lorg/lwjgl/vulkan/VkApplicationInfo;"))
	private VkApplicationInfo iris$startBypass(VkApplicationInfo instance, int apiVersion, Operation<VkApplicationInfo> original, @Local MemoryStack stack) {
		// The original call is made first, so the version written into the application info is the
		// vanilla one.
		VkApplicationInfo info = original.call(instance, apiVersion);

		if (Iris.getIrisConfig().isAMDWorkaroundNeeded() == OptionalBoolean.DEFAULT) {
		}
		if (Iris.getIrisConfig().isAMDWorkaroundNeeded() == OptionalBoolean.TRUE) {
		}

		return info;
	}
}
