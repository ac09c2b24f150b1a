// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
	UNIFORM_BUFFER,
	COMBINED_IMAGE_SAMPLER,
	TEXEL_BUFFER
}
