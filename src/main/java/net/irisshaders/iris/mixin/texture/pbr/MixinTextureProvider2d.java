/*
 * Registers each texture built by the two 2D texture providers with the shared TextureTracker,
 * keyed by the identifier it was loaded from. The hook runs when createTexture returns, so the
 * texture already exists. Both provider classes share this one injection through the mixin's class
 * list.
 */
package net.irisshaders.iris.mixin.texture.pbr;

import net.irisshaders.iris.pbr.TextureTracker;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.client.renderer.texture.TextureProvider2d;
import net.minecraft.client.renderer.texture.TextureProviderMipped2d;
import net.minecraft.client.renderer.texture.TextureResources;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({TextureProvider2d.class, TextureProviderMipped2d.class})
public class MixinTextureProvider2d {
	@Inject(method = "createTexture(Lnet/minecraft/client/renderer/texture/TextureContents;Lnet/minecraft/resources/Identifier;)Lnet/minecraft/client/renderer/texture/TextureResources;", at = @At("RETURN"))
	private void iris$trackResourceTexture(TextureContents contents, Identifier location, CallbackInfoReturnable<TextureResources> cir) {
		// The returned TextureResources holds the finished texture, so tracking happens once per
		// creation, with the same location that was passed in.
		TextureTracker.INSTANCE.trackTexture(cir.getReturnValue().texture(), location);
	}
}
