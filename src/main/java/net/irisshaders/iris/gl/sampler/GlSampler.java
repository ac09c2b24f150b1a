package net.irisshaders.iris.gl.sampler;

/**
 * A sampler state that a pack texture is read with; each backend creates and caches one native
 * sampler per {@link Description}.
 */
public record GlSampler(Description description) {
	public static final GlSampler LINEAR = new GlSampler(new Description(true, false, false, false, true));
	public static final GlSampler NEAREST = new GlSampler(new Description(false, false, false, false, true));
	public static final GlSampler LINEAR_REPEAT = new GlSampler(new Description(true, false, false, false, false));
	public static final GlSampler NEAREST_REPEAT = new GlSampler(new Description(false, false, false, false, false));
	public static final GlSampler MIPPED_NEAREST = new GlSampler(new Description(false, true, false, false, true));

	public record Description(boolean linear, boolean mipmapped, boolean linearMips, boolean hardwareShadow, boolean clamp) {
	}
}
