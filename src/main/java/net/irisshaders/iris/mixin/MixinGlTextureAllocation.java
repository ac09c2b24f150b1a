/*
 * Clamps the width and height arguments (indices 3 and 4 of _texImage2D) to at least 1 for every
 * such call inside the OpenGL device's createTexture.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.backend.opengl.GlDevice;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(GlDevice.class)
public class MixinGlTextureAllocation {
	@ModifyArgs(method = "createTexture", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_texImage2D(IIIIIIIILjava/nio/ByteBuffer;)V"))
	private void iris$clampMipDimensions(Args args) {
		// A computed size of 0 becomes 1, while any size of 1 or more passes through unchanged,
		// e.g. 0 to 1 and 7 stays 7.
		args.set(3, Math.max(1, args.<Integer>get(3)));
		args.set(4, Math.max(1, args.<Integer>get(4)));
	}
}
