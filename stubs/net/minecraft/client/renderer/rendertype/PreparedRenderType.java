// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.commands.RenderPass;
import net.minecraft.client.renderer.StagedVertexBuffer;

public class PreparedRenderType {
	private final String name;

	public PreparedRenderType(String name) {
		this.name = name;
	}

	public void draw(StagedVertexBuffer.ExecuteInfo execute, RenderPass output, RenderPipeline pipeline) {
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PreparedRenderType type && type.name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
