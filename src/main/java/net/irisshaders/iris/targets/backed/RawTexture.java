/*
 * Builds a GPU image from a caller-supplied byte array for a custom texture. The constructor picks
 * a sampler from the filtering data, converts the pixels into the image's GPU format through
 * RawTextureData.convert, creates the image through the render backend and uploads the converted
 * data. Binding goes through samplerBinding, which passes the sampler and the image as method
 * references, so image() is read when the binding is used and fails once close has run. The closed
 * flag makes close run only once, and destroy goes through the same path.
 */
package net.irisshaders.iris.targets.backed;

import java.nio.ByteBuffer;
import java.util.function.IntSupplier;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.IrisImage;
import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.gl.texture.PixelFormat;
import net.irisshaders.iris.gl.texture.PixelType;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.shaderpack.texture.TextureFilteringData;

public class RawTexture implements TextureAccess, AutoCloseable {
	private final TextureType target;
	private final GlSampler sampler;
	private final IrisImage image;
	private boolean closed;

	public RawTexture(TextureType target, int width, int height, int depth, InternalTextureFormat internal, PixelFormat format, PixelType type, byte[] pixels, TextureFilteringData filtering) {
		this.target = target;
		// Integer formats are never linearly filtered, so a nearest sampler is chosen for them
		// even when blur is requested.
		boolean blur = filtering.shouldBlur() && !internal.getPixelFormat().isInteger();
		this.sampler = filtering.shouldClamp() ? (blur ? GlSampler.LINEAR : GlSampler.NEAREST) : (blur ? GlSampler.LINEAR_REPEAT : GlSampler.NEAREST_REPEAT);

		if (width < 1 || height < 0 || depth < 0) {
			throw new IllegalArgumentException("invalid raw texture dimensions");
		}

		// A height or depth of 0 counts as 1, so a 4x0x0 texture has 4 texels; multiplyExact
		// throws ArithmeticException on int overflow instead of wrapping.
		int texels = Math.multiplyExact(width, Math.multiplyExact(Math.max(1, height), Math.max(1, depth)));
		ByteBuffer data = RawTextureData.convert(pixels, texels, internal, format, type);
		this.image = Iris.getRenderBackend().createImage(
			"Iris raw custom texture",
			target,
			internal.toGpuFormat(),
			width,
			height,
			depth,
			false
		);
		// If the upload fails, the image that was just created is closed before rethrowing,
		// because the constructor never completes and no caller gets a reference to close it.
		try {
			image.upload(data);
		} catch (RuntimeException | Error failure) {
			image.close();
			throw failure;
		}
	}

	public void destroy() {
		close();
	}

	public TextureType getTarget() {
		return target;
	}

	@Override
	public TextureType getType() {
		return target;
	}

	@Override
	public IntSupplier getTextureId() {
		throw new UnsupportedOperationException("raw textures use Vulkan views");
	}

	@Override
	public GlSampler getSampling() {
		return sampler;
	}

	@Override
	public SamplerHolder.TextureBinding samplerBinding() {
		return new SamplerHolder.TextureBinding(this, null, this::getSampling, null, this::image);
	}

	public IrisImage image() {
		if (closed) throw new IllegalStateException("raw texture is closed");
		return image;
	}

	@Override
	public void close() {
		// A repeated call returns early here, so the image is closed at most once.
		if (closed) return;
		closed = true;
		image.close();
	}
}
