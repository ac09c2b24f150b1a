package net.irisshaders.iris.gl.image;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.irisshaders.iris.backend.IrisImage;
import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.targets.RenderTarget;

/**
 * Something that a program's storage images are registered with, by name. Names that the program
 * does not declare are skipped.
 */
public interface ImageHolder {
	boolean hasImage(String name);

	void addTextureImage(Supplier<GpuTextureView> texture, InternalTextureFormat format, String name);

	void addImage(Supplier<IrisImage> image, InternalTextureFormat format, String name);

	/**
	 * Binds the target's main or alternate texture, as alt says when the image is bound.
	 */
	default void addRenderTargetImage(RenderTarget target, BooleanSupplier alt, String name) {
		addTextureImage(() -> target.getTextureView(alt.getAsBoolean(), false), target.getInternalFormat(), name);
	}
}
