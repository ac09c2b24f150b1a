// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
	private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

	public void register(Identifier path, AbstractTexture texture) {
		byPath.put(path, texture);
	}

	public AbstractTexture getTexture(Identifier path) {
		return byPath.get(path);
	}
}
