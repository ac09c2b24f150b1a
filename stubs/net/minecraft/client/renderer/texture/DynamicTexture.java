// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.util.function.Supplier;

/**
 * A texture whose pixels stay on the CPU, to be changed and uploaded again; it owns its image.
 */
public class DynamicTexture extends AbstractTexture {
	private NativeImage pixels;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		GpuTexture texture = RenderSystem.getDevice().createTexture(label.get(), USAGE, GpuFormat.RGBA8_UNORM, pixels.getWidth(), pixels.getHeight(), 1, 1);
		super(texture, RenderSystem.getDevice().createTextureView(texture, 0, 1), null);
		this.pixels = pixels;
		upload();
	}

	public void upload() {
		RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture(), pixels.pixels(), 0, 0, 0, 0, pixels.getWidth(), pixels.getHeight());
	}

	public NativeImage getPixels() {
		return pixels;
	}

	/**
	 * The new image must have the texture's size; the old one is closed.
	 */
	public void setPixels(NativeImage pixels) {
		this.pixels.close();
		this.pixels = pixels;
	}

	@Override
	public void close() {
		pixels.close();
		super.close();
	}
}
