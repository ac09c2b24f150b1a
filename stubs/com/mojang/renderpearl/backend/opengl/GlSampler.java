// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.textures.GpuSampler;

/**
 * A GL sampler object.
 */
public class GlSampler extends GpuSampler {
	private final int id;

	public GlSampler(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
