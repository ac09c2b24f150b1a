/*
 * Mixin accessor exposing TextureManager's private byPath map, letting Iris code look up or
 * iterate registered textures by their Identifier.
 */
package net.irisshaders.iris.mixin.texture;

import java.util.Map;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureManager.class)
public interface TextureManagerAccessor {
	@Accessor("byPath")
	Map<Identifier, AbstractTexture> iris$getTextures();
}
