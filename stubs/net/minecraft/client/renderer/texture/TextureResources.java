// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

/**
 * A game texture: the GPU texture, its view and the sampler it is drawn with.
 */
public class TextureResources implements AutoCloseable {
	/**
	 * Copy destination (1) and sampled (4).
	 */
	static final int USAGE = 5;

	private final GpuTexture texture;
	private final GpuTextureView textureView;
	private final GpuSampler sampler;

	public TextureResources(GpuTexture texture, GpuTextureView textureView, GpuSampler sampler) {
		this.texture = texture;
		this.textureView = textureView;
		this.sampler = sampler;
	}

	/**
	 * Without a sampler; the caller picks one when drawing.
	 */
	public static TextureResources from2dImage(Supplier<String> label, NativeImage image) {
		return from2dImage(label, image, null);
	}

	public static TextureResources from2dImage(Supplier<String> label, NativeImage image, GpuSampler sampler) {
		GpuTexture texture = RenderSystem.getDevice().createTexture(label.get(), USAGE, GpuFormat.RGBA8_UNORM, image.getWidth(), image.getHeight(), 1, 1);
		RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, image.pixels(), 0, 0, 0, 0, image.getWidth(), image.getHeight());
		return new TextureResources(texture, RenderSystem.getDevice().createTextureView(texture, 0, 1), sampler);
	}

	public GpuTexture texture() {
		return texture;
	}

	public GpuTextureView textureView() {
		return textureView;
	}

	public GpuSampler sampler() {
		return sampler;
	}

	@Override
	public void close() {
		textureView.close();
		texture.close();
	}
}
