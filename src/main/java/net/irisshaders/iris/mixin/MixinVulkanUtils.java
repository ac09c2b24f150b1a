/*
 * Watches VulkanUtils.crashIfFailure and tells IrisVKProtection when Vulkan reports a lost device,
 * before the original failure handling runs.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanUtils;

import net.irisshaders.iris.vulkan.IrisVKProtection;

import org.lwjgl.vulkan.VK10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanUtils.class)
public class MixinVulkanUtils {
	@Inject(method = "crashIfFailure", at = @At("HEAD"))
	private static void iris$catchVKCrash(VulkanDevice device, int code, String message, CallbackInfo ci) {
		// Every other result code passes through unchanged, and this hook never stops the original
		// method from running.
		if (code == VK10.VK_ERROR_DEVICE_LOST) IrisVKProtection.onVKCrash();
	}
}
