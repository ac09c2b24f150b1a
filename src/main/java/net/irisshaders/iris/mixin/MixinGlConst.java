/*
 * Teaches the OpenGL constant tables about the three Iris packed GpuFormat values: their internal
 * format, external format, pixel type and normalization flag. Each hook runs at the head of its
 * target and sets a return value only for an Iris format. Any other format matches no case and
 * sets nothing, so the stock method runs unchanged.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.backend.opengl.GlConst;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL41;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GlConst.class)
public class MixinGlConst {
	@Inject(method = "toGlInternalId", at = @At("HEAD"), cancellable = true)
	private static void iris$packedInternalFormat(GpuFormat type, CallbackInfoReturnable<Integer> cir) {
		switch (type) {
			case IRIS_RGB565_UNORM -> cir.setReturnValue(GL41.GL_RGB565);
			case IRIS_RGB5A1_UNORM -> cir.setReturnValue(GL30.GL_RGB5_A1);
			case IRIS_RGB9E5_FLOAT -> cir.setReturnValue(GL30.GL_RGB9_E5);
		}
	}

	@Inject(method = "toGlExternalId", at = @At("HEAD"), cancellable = true)
	private static void iris$packedExternalFormat(GpuFormat type, CallbackInfoReturnable<Integer> cir) {
		switch (type) {
			// RGB565 and RGB9E5 both upload as plain RGB. RGB5A1 uses BGRA, paired below with the
			// reversed 1_5_5_5 pixel type.
			case IRIS_RGB565_UNORM, IRIS_RGB9E5_FLOAT -> cir.setReturnValue(GL11.GL_RGB);
			case IRIS_RGB5A1_UNORM -> cir.setReturnValue(GL12.GL_BGRA);
		}
	}

	@Inject(method = "toGlType", at = @At("HEAD"), cancellable = true)
	private static void iris$packedPixelType(GpuFormat type, CallbackInfoReturnable<Integer> cir) {
		switch (type) {
			case IRIS_RGB565_UNORM -> cir.setReturnValue(GL12.GL_UNSIGNED_SHORT_5_6_5);
			case IRIS_RGB5A1_UNORM -> cir.setReturnValue(GL12.GL_UNSIGNED_SHORT_1_5_5_5_REV);
			case IRIS_RGB9E5_FLOAT -> cir.setReturnValue(GL30.GL_UNSIGNED_INT_5_9_9_9_REV);
		}
	}

	@Inject(method = "isFormatNormalized", at = @At("HEAD"), cancellable = true)
	private static void iris$packedNormalized(GpuFormat type, CallbackInfoReturnable<Boolean> cir) {
		// RGB9E5 is a float format and is left out here, so the stock method answers for it.
		if (type == GpuFormat.IRIS_RGB565_UNORM || type == GpuFormat.IRIS_RGB5A1_UNORM) {
			cir.setReturnValue(true);
		}
	}
}
