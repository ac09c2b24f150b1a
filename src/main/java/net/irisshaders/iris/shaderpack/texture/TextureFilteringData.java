package net.irisshaders.iris.shaderpack.texture;

/**
 * How a custom texture is sampled: linear or nearest, clamped or repeated.
 */
public record TextureFilteringData(boolean shouldBlur, boolean shouldClamp) {
}
