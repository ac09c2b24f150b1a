package net.irisshaders.iris.pbr;

import com.mojang.renderpearl.api.textures.GpuTexture;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Remembers the identifier each game texture was loaded from, until the texture is deleted.
 */
public class TextureTracker {
	public static final TextureTracker INSTANCE = new TextureTracker();

	private final Map<GpuTexture, Identifier> locations = new IdentityHashMap<>();

	private TextureTracker() {
	}

	public void trackTexture(GpuTexture texture, Identifier location) {
		locations.put(texture, location);
	}

	public void onDeleteTexture(GpuTexture texture) {
		locations.remove(texture);
	}
}
