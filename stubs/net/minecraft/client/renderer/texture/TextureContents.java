// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * The decoded image of a texture resource.
 */
public record TextureContents(NativeImage image) {
}
