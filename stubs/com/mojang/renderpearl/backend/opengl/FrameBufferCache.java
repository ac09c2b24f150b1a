// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL45C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * GL framebuffers keyed on their attachments (texture name and mip level), made on first use.
 */
public class FrameBufferCache {
	private final Map<Key, Integer> framebuffers = new HashMap<>();

	public int getFbo(boolean directStateAccess, List<FrameBufferAttachment> colors, FrameBufferAttachment depth) {
		List<Attached> colorKeys = new ArrayList<>();
		for (FrameBufferAttachment color : colors) {
			colorKeys.add(new Attached(color.glId(), color.baseMipLevel()));
		}
		Key key = new Key(colorKeys, depth == null ? null : new Attached(depth.glId(), depth.baseMipLevel()));
		return framebuffers.computeIfAbsent(key, k -> create(directStateAccess, k));
	}

	/**
	 * Deletes the framebuffers that have the given texture attached.
	 */
	public void remove(int glId) {
		Iterator<Map.Entry<Key, Integer>> entries = framebuffers.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<Key, Integer> entry = entries.next();
			if (entry.getKey().uses(glId)) {
				GL30C.glDeleteFramebuffers(entry.getValue());
				entries.remove();
			}
		}
	}

	private static int create(boolean directStateAccess, Key key) {
		int[] drawBuffers = new int[key.colors().size()];
		for (int i = 0; i < drawBuffers.length; i++) {
			drawBuffers[i] = GL30C.GL_COLOR_ATTACHMENT0 + i;
		}
		if (directStateAccess) {
			int fbo = GL45C.glCreateFramebuffers();
			for (int i = 0; i < drawBuffers.length; i++) {
				GL45C.glNamedFramebufferTexture(fbo, drawBuffers[i], key.colors().get(i).glId(), key.colors().get(i).level());
			}
			if (key.depth() != null) {
				GL45C.glNamedFramebufferTexture(fbo, GL30C.GL_DEPTH_ATTACHMENT, key.depth().glId(), key.depth().level());
			}
			GL45C.glNamedFramebufferDrawBuffers(fbo, drawBuffers.length == 0 ? new int[] { GL11C.GL_NONE } : drawBuffers);
			return fbo;
		}
		int previous = GlStateManager.getFrameBuffer(GL30C.GL_DRAW_FRAMEBUFFER);
		int fbo = GL30C.glGenFramebuffers();
		GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, fbo);
		for (int i = 0; i < drawBuffers.length; i++) {
			GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, drawBuffers[i], GL11C.GL_TEXTURE_2D, key.colors().get(i).glId(), key.colors().get(i).level());
		}
		if (key.depth() != null) {
			GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, key.depth().glId(), key.depth().level());
		}
		GL20C.glDrawBuffers(drawBuffers.length == 0 ? new int[] { GL11C.GL_NONE } : drawBuffers);
		GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previous);
		return fbo;
	}

	private record Attached(int glId, int level) {
	}

	private record Key(List<Attached> colors, Attached depth) {
		boolean uses(int glId) {
			return (depth != null && depth.glId() == glId) || colors.stream().anyMatch(color -> color.glId() == glId);
		}
	}
}
