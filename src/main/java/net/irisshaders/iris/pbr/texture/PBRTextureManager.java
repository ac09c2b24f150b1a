package net.irisshaders.iris.pbr.texture;

import com.mojang.renderpearl.api.textures.GpuTexture;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the PBR companion textures (normal and specular) of game textures; they are closed with
 * the texture they belong to.
 */
public class PBRTextureManager {
	public static final PBRTextureManager INSTANCE = new PBRTextureManager();

	private final Map<GpuTexture, List<GpuTexture>> companions = new IdentityHashMap<>();

	private PBRTextureManager() {
	}

	public void onDeleteTexture(GpuTexture texture) {
		List<GpuTexture> owned = companions.remove(texture);
		if (owned != null) {
			owned.forEach(GpuTexture::close);
		}
	}
}
