/*
 * Builds shadow framebuffers from a plan that picks shadow color targets by index and by main or
 * alt texture, and always attaches the one shared shadow depth texture.
 */
package net.irisshaders.iris.shadows;

import java.util.List;

import com.mojang.renderpearl.api.textures.GpuTexture;

import net.irisshaders.iris.targets.ColorAttachmentPlan;
import net.irisshaders.iris.targets.RenderFramebuffer;
import net.irisshaders.iris.targets.RenderTarget;

/**
 * The shadow pass's color targets and its own depth texture, which every shadow framebuffer uses.
 */
public class ShadowRenderTargets {
	private final List<RenderTarget> targets;
	private final GpuTexture depth;

	public ShadowRenderTargets(List<RenderTarget> targets, GpuTexture depth) {
		this.targets = List.copyOf(targets);
		this.depth = depth;
	}

	public RenderFramebuffer createMergedFramebuffer(ColorAttachmentPlan plan) {
		RenderFramebuffer framebuffer = new RenderFramebuffer();
		int[] drawBuffers = new int[plan.targets().size()];
		// Slot i takes the plan's i-th target, so a plan naming targets 2 then 0 puts target 2 in
		// slot 0 and target 0 in slot 1, drawing to {0, 1}.
		for (int i = 0; i < drawBuffers.length; i++) {
			ColorAttachmentPlan.Target target = plan.targets().get(i);
			framebuffer.addColorAttachment(i, targets.get(target.index()), target.alt());
			drawBuffers[i] = i;
		}
		framebuffer.setDrawBuffers(drawBuffers);
		framebuffer.addDepthAttachment(depth);
		return framebuffer;
	}
}
