// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

public enum PolygonMode {
	FILL,
	WIREFRAME
}
