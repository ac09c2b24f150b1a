/*
 * Adds a nullable transparency slot to TextureResources through AbstractTextureExtended, with a
 * getter and setter for it. The slot is filled automatically only when from2dImage builds the
 * resources from a NativeImage. Resources created any other way keep null until the setter is
 * called.
 */
package net.irisshaders.iris.mixin.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Transparency;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.function.Supplier;

import net.irisshaders.iris.mixinterface.AbstractTextureExtended;
import net.minecraft.client.renderer.texture.TextureResources;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records the transparency of the image a texture was created from. */
@Mixin(TextureResources.class)
public abstract class MixinTextureResources implements AbstractTextureExtended {
	/**
	 * Null means no transparency has been recorded for these resources.
	 */
	@Unique
	@Nullable
	private Transparency iris$transparency;

	@Override
	@Nullable
	public Transparency iris$getTransparency() {
		return this.iris$transparency;
	}

	@Override
	public void iris$setTransparency(@Nullable Transparency transparency) {
		this.iris$transparency = transparency;
	}

	/**
	 * Injected at RETURN so the returned resources exist to receive the value. The transparency is
	 * computed from the image argument after the original method has run.
	 */
	@Inject(method = "from2dImage(Ljava/util/function/Supplier;Lcom/mojang/blaze3d/platform/NativeImage;Lcom/mojang/renderpearl/api/textures/GpuSampler;)Lnet/minecraft/client/renderer/texture/TextureResources;",
			at = @At("RETURN"))
	private static void iris$recordTransparency(Supplier<String> debugLabel, NativeImage image, GpuSampler sampler,
			CallbackInfoReturnable<TextureResources> cir) {
		((AbstractTextureExtended) cir.getReturnValue()).iris$setTransparency(image.computeTransparency());
	}
}
