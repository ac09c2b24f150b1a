/*
 * Adds a Vulkan pipeline cache to each VulkanDevice, created when the constructor finishes and
 * destroyed in close just before the device itself. The constructor hook also records in the Iris
 * config whether the device is AMD hardware on Windows and saves the config at once. The cache
 * handle is exposed through VulkanPipelineCacheAccess.
 */
package net.irisshaders.iris.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanPhysicalDevice;
import com.mojang.renderpearl.util.PlatformUtil;

import java.io.IOException;
import java.nio.LongBuffer;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.config.IrisConfig;
import net.irisshaders.iris.helpers.OptionalBoolean;
import net.irisshaders.iris.mixinterface.VulkanPipelineCacheAccess;
import net.irisshaders.iris.vulkan.VulkanChecks;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPipelineCacheCreateInfo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanDevice.class)
public abstract class MixinVulkanDevice implements VulkanPipelineCacheAccess {
	@Shadow
	public abstract VkDevice vkDevice();

	/**
	 * Vulkan handle of the cache; 0 until the constructor hook stores the value written by
	 * vkCreatePipelineCache.
	 */
	@Unique
	private long iris$pipelineCache;

	@Inject(method = "<init>", at = @At("TAIL"))
	private void iris$createPipelineCache(CallbackInfo ci, @Local(argsOnly = true) VulkanPhysicalDevice physicalDevice) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			LongBuffer pointer = stack.mallocLong(1);
			// The create info is only zeroed with its default sType, so the cache starts empty and
			// no allocator callbacks are passed.
			VulkanChecks.check(VK10.vkCreatePipelineCache(vkDevice(), VkPipelineCacheCreateInfo.calloc(stack).sType$Default(), null, pointer), "create pipeline cache");
			iris$pipelineCache = pointer.get(0);
		}

		try {
			IrisConfig config = Iris.getIrisConfig();
			// Stores only TRUE or FALSE here, never DEFAULT.
			config.setAMDWorkaroundNeeded(
					PlatformUtil.IS_WINDOWS && physicalDevice.vkPhysicalDeviceProperties().vendorID() == 0x1002 // AMD on Windows
							? OptionalBoolean.TRUE
							: OptionalBoolean.FALSE
			);
			config.save();
		} catch (IOException e) {
			// A save failure is rethrown unchecked, so it fails device construction instead of
			// being ignored.
			throw new RuntimeException(e);
		}
	}

	@Override
	public long iris$getPipelineCache() {
		return iris$pipelineCache;
	}

	/**
	 * The hook runs at the vkDestroyDevice call, so the cache is destroyed while its device still
	 * exists, as Vulkan requires for objects owned by a device.
	 */
	@Inject(method = "close", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkDestroyDevice(Lorg/lwjgl/vulkan/VkDevice;Lorg/lwjgl/vulkan/VkAllocationCallbacks;)V"))
	private void iris$destroyPipelineCache(CallbackInfo ci) {
		VK10.vkDestroyPipelineCache(vkDevice(), iris$pipelineCache, null);
	}
}
