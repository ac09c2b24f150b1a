package net.irisshaders.iris.targets;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.irisshaders.iris.gl.texture.InternalTextureFormat;

/**
 * A pack render target: a main and an alt texture of the same format, so a pass can read one
 * while it writes the other.
 */
public class RenderTarget {
	private final InternalTextureFormat internalFormat;
	private final GpuTexture mainTexture;
	private final GpuTexture altTexture;
	private final GpuTextureView mainView;
	private final GpuTextureView altView;
	private final GpuTextureView mainAllLevels;
	private final GpuTextureView altAllLevels;
	private boolean destroyed;

	public RenderTarget(InternalTextureFormat internalFormat, GpuTexture mainTexture, GpuTexture altTexture) {
		this.internalFormat = internalFormat;
		this.mainTexture = mainTexture;
		this.altTexture = altTexture;
		this.mainView = RenderSystem.getDevice().createTextureView(mainTexture, 0, 1);
		this.altView = RenderSystem.getDevice().createTextureView(altTexture, 0, 1);
		this.mainAllLevels = RenderSystem.getDevice().createTextureView(mainTexture, 0, mainTexture.getMipLevels());
		this.altAllLevels = RenderSystem.getDevice().createTextureView(altTexture, 0, altTexture.getMipLevels());
	}

	/**
	 * The view covers only the top level unless allLevels is set.
	 */
	public GpuTextureView getTextureView(boolean alt, boolean allLevels) {
		if (destroyed) {
			throw new IllegalStateException("render target destroyed");
		}
		if (allLevels) {
			return alt ? altAllLevels : mainAllLevels;
		}
		return alt ? altView : mainView;
	}

	public InternalTextureFormat getInternalFormat() {
		return internalFormat;
	}

	public void destroy() {
		if (destroyed) {
			return;
		}
		destroyed = true;
		mainView.close();
		altView.close();
		mainAllLevels.close();
		altAllLevels.close();
		mainTexture.close();
		altTexture.close();
	}
}
