package net.irisshaders.iris.targets;

import java.util.List;

import com.mojang.renderpearl.api.textures.GpuTexture;

/**
 * The pack's color targets by index and the world's depth texture.
 */
public class RenderTargets {
	private final List<RenderTarget> targets;
	private final GpuTexture depth;
	private final int maxDrawBuffers;

	public RenderTargets(List<RenderTarget> targets, GpuTexture depth, int maxDrawBuffers) {
		this.targets = List.copyOf(targets);
		this.depth = depth;
		this.maxDrawBuffers = maxDrawBuffers;
	}

	public RenderTarget get(int index) {
		return targets.get(index);
	}

	public int count() {
		return targets.size();
	}

	public int maxDrawBuffers() {
		return maxDrawBuffers;
	}

	/**
	 * Attachment i is the plan's i-th target, main or alt as the plan says; the world depth is
	 * attached when asked for.
	 */
	public RenderFramebuffer createMergedFramebuffer(ColorAttachmentPlan plan, boolean withDepth) {
		RenderFramebuffer framebuffer = new RenderFramebuffer();
		int[] drawBuffers = new int[plan.targets().size()];
		for (int i = 0; i < drawBuffers.length; i++) {
			ColorAttachmentPlan.Target target = plan.targets().get(i);
			framebuffer.addColorAttachment(i, targets.get(target.index()), target.alt());
			drawBuffers[i] = i;
		}
		framebuffer.setDrawBuffers(drawBuffers);
		if (withDepth) framebuffer.addDepthAttachment(depth);
		return framebuffer;
	}
}
