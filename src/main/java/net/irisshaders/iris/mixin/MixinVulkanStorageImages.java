/*
 * Adds the Vulkan storage-image usage bit to the result of textureUsageToVk whenever bit 20 of the
 * incoming usage flags is set.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;

import org.lwjgl.vulkan.VK10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanConst.class)
public class MixinVulkanStorageImages {
	@Inject(method = "textureUsageToVk", at = @At("RETURN"), cancellable = true)
	private static void iris$storageUsage(int usageFlags, GpuFormat format, CallbackInfoReturnable<Integer> cir) {
		// 1 << 20 is 0x100000. For example, flags of 0x100001 OR the storage bit into the stock
		// result, while flags of 0x1 leave the result unchanged.
		if ((usageFlags & 1 << 20) != 0) {
			cir.setReturnValue(cir.getReturnValueI() | VK10.VK_IMAGE_USAGE_STORAGE_BIT);
		}
	}
}
