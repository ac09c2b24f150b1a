/*
 * Maps the three Iris packed GpuFormat values to Vulkan pack formats at the head of
 * VulkanConst.toVk. Other formats set no return value, so the stock mapping handles them.
 */
package net.irisshaders.iris.mixin;

import static org.lwjgl.vulkan.VK10.VK_FORMAT_A1R5G5B5_UNORM_PACK16;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_E5B9G9R9_UFLOAT_PACK32;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_R5G6B5_UNORM_PACK16;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanConst.class)
public class MixinVulkanConst {
	@Inject(method = "toVk(Lcom/mojang/renderpearl/api/GpuFormat;)I", at = @At("HEAD"), cancellable = true)
	private static void iris$packedFormat(GpuFormat pixelFormat, CallbackInfoReturnable<Integer> cir) {
		switch (pixelFormat) {
			case IRIS_RGB565_UNORM -> cir.setReturnValue(VK_FORMAT_R5G6B5_UNORM_PACK16);
			// The Vulkan name lists alpha first while the enum name lists it last; the OpenGL side
			// pairs this format with BGRA and a reversed pixel type.
			case IRIS_RGB5A1_UNORM -> cir.setReturnValue(VK_FORMAT_A1R5G5B5_UNORM_PACK16);
			case IRIS_RGB9E5_FLOAT -> cir.setReturnValue(VK_FORMAT_E5B9G9R9_UFLOAT_PACK32);
		}
	}
}
