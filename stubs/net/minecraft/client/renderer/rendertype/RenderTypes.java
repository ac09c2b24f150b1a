// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

/**
 * One render type per kind and texture, made on first use.
 */
public class RenderTypes {
	private static final Map<Identifier, RenderType> ENTITY_CUTOUT = new HashMap<>();
	private static final Map<Identifier, RenderType> ENTITY_SOLID = new HashMap<>();
	private static final Map<Identifier, RenderType> ENTITY_TRANSLUCENT = new HashMap<>();

	public static RenderType entityCutout(Identifier texture) {
		return ENTITY_CUTOUT.computeIfAbsent(texture, t -> new RenderType());
	}

	public static RenderType entitySolid(Identifier texture) {
		return ENTITY_SOLID.computeIfAbsent(texture, t -> new RenderType());
	}

	public static RenderType entityTranslucent(Identifier texture) {
		return ENTITY_TRANSLUCENT.computeIfAbsent(texture, t -> new RenderType());
	}
}
