package net.irisshaders.iris.gl.texture;

import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder;

/**
 * A texture that a pack's samplers can read.
 */
public interface TextureAccess {
	TextureType getType();

	IntSupplier getTextureId();

	GlSampler getSampling();

	SamplerHolder.TextureBinding samplerBinding();
}
