/*
 * Tracks whether per-attachment (indexed) blend functions were set, so that global blend state can
 * be reset before vanilla rendering. blendFunction picks the core 4.0 entry point, then the ARB
 * one, and falls back to a global blend function when neither is loaded. Only the indexed paths
 * set the flag, which beforeVanillaPipeline clears once it has restored the defaults.
 */
package net.irisshaders.iris.opengl;

import com.mojang.renderpearl.backend.opengl.GlStateManager;

import net.irisshaders.iris.gl.blending.BlendMode;

import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;

public final class GlPipelineState {
	// Set when an indexed blend function was applied, so global blend state can be restored before vanilla draws.
	private static boolean indexedBlend;

	private GlPipelineState() {
	}

	static boolean supportsIndexedBlend() {
		GLCapabilities capabilities = GL.getCapabilities();
		// Capability is judged by whether either function pointer was loaded, matching the two
		// indexed branches in blendFunction.
		return capabilities.glBlendFuncSeparatei != MemoryUtil.NULL
			|| capabilities.glBlendFuncSeparateiARB != MemoryUtil.NULL;
	}

	static void blendFunction(int attachment, BlendMode blend) {
		GLCapabilities capabilities = GL.getCapabilities();
		if (capabilities.glBlendFuncSeparatei != MemoryUtil.NULL) {
			GL40C.glBlendFuncSeparatei(attachment, blend.srcRgb(), blend.dstRgb(), blend.srcAlpha(), blend.dstAlpha());
			indexedBlend = true;
		} else if (capabilities.glBlendFuncSeparateiARB != MemoryUtil.NULL) {
			ARBDrawBuffersBlend.glBlendFuncSeparateiARB(attachment, blend.srcRgb(), blend.dstRgb(), blend.srcAlpha(), blend.dstAlpha());
			indexedBlend = true;
		} else {
			// Without indexed blending this applies to every attachment and leaves the flag
			// unchanged.
			GlStateManager._blendFuncSeparate(blend.srcRgb(), blend.dstRgb(), blend.srcAlpha(), blend.dstAlpha());
		}
	}

	// Resets indexed blend state so it does not leak into vanilla passes.
	public static void beforeVanillaPipeline() {
		if (indexedBlend) {
			indexedBlend = false;
			// Setting a zero function first makes the following call differ from the one before
			// it; the pair leaves replace-style blending, ONE/ZERO for colour and alpha, with
			// additive equations.
			GlStateManager._blendFuncSeparate(GL11C.GL_ZERO, GL11C.GL_ZERO, GL11C.GL_ZERO, GL11C.GL_ZERO);
			GlStateManager._blendFuncSeparate(GL11C.GL_ONE, GL11C.GL_ZERO, GL11C.GL_ONE, GL11C.GL_ZERO);
			GlStateManager._blendEquationSeparate(GL14C.GL_FUNC_ADD, GL14C.GL_FUNC_ADD);
		}
	}
}
