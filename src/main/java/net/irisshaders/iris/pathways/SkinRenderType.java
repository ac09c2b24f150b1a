/*
 * Picks the entity render type for a skin texture from its pixel transparency: translucent when
 * the transparency reports translucency or is unknown, cutout when it reports transparency,
 * otherwise solid.
 */
package net.irisshaders.iris.pathways;

import com.mojang.blaze3d.platform.Transparency;

import net.irisshaders.iris.mixinterface.AbstractTextureExtended;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public class SkinRenderType {
	public static RenderType get(Identifier skin) {
		AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(skin);
		AbstractTextureExtended extended = (AbstractTextureExtended) texture;
		Transparency transparency = extended.iris$getTransparency();
		// Only a DynamicTexture has its pixels measured here; the result is stored on the texture
		// and cleared by MixinDynamicTexture on upload or setPixels.
		if (transparency == null && texture instanceof DynamicTexture dynamic) {
			transparency = dynamic.getPixels().computeTransparency();
			extended.iris$setTransparency(transparency);
		}

		if (transparency == null || transparency.hasTranslucent()) {
			return RenderTypes.entityTranslucent(skin);
		}

		return transparency.hasTransparent() ? RenderTypes.entityCutout(skin) : RenderTypes.entitySolid(skin);
	}
}
