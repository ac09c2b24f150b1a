// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;

public class FrontendRenderPipeline implements CompiledRenderPipeline {
	private final BackendRenderPipeline backend;

	public FrontendRenderPipeline(BackendRenderPipeline backend) {
		this.backend = backend;
	}

	public BackendRenderPipeline backend() {
		return backend;
	}
}
