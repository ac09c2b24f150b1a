// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/**
 * The stand-in uploads level 0 only.
 */
public class TextureProviderMipped2d {
	public TextureResources createTexture(TextureContents contents, Identifier location) {
		return TextureResources.from2dImage(location::toString, contents.image());
	}
}
