/*
 * Uploads a NativeImage into 2D texture resources when constructed, exposes the texture, view and
 * sampler, and releases those resources in close().
 */
package net.irisshaders.iris.targets.backed;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.TextureHandle;
import net.minecraft.client.renderer.texture.TextureResources;

public abstract class NativeImageBackedTexture implements TextureHandle, AutoCloseable {
	private final TextureResources resources;

	protected NativeImageBackedTexture(Supplier<String> name, NativeImage image) {
		// The image is closed once its contents have been uploaded
		try (NativeImage ownedImage = image) {
			this.resources = TextureResources.from2dImage(name, image);
		}
	}

	public GpuTexture getTexture() {
		return resources.texture();
	}

	/**
	 * Same as textureView(), for callers that use the getter name.
	 */
	public GpuTextureView getTextureView() {
		return textureView();
	}

	@Override
	public GpuTextureView textureView() {
		return resources.textureView();
	}

	public GpuSampler sampler() {
		return resources.sampler();
	}

	@Override
	public void close() {
		resources.close();
	}
}
