// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.backend.api.BackendRenderPipeline;

/**
 * A linked GL program.
 */
public class GlRenderPipeline implements BackendRenderPipeline {
	private final int program;

	public GlRenderPipeline(int program) {
		this.program = program;
	}

	public void bind() {
		GlStateManager._glUseProgram(program);
	}
}
