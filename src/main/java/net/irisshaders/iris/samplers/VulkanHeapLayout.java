package net.irisshaders.iris.samplers;

/**
 * Canonical descriptor heap layout for Vulkan Iris programs.
 *
 * @param samplers visible fragment combined image samplers
 * @param images readonly read-write fragment storage images
 * @param texels readonly read-write fragment texel buffers
 */
public record VulkanHeapLayout(int samplers, int images, int texels) {
	/**
	 * Number of frames that may be recorded or executing at once.
	 */
	public static final int FRAMES_IN_FLIGHT = 3;
	public static final int SAMPLER_COUNT = 128;
	public static final int IMAGE_COUNT = 2048;
	public static final int TEXEL_COUNT = 1024;
	public static final int SAMPLERS_BINDING = 0;
	public static final int IMAGES_BINDING = 1;
	public static final int TEXELS_BINDING = 2;
	/**
	 * The draw buffer binding follows the last sampler heap type binding, so adding a type to that
	 * enum moves it.
	 */
	public static final int DRAW_BUFFER_BINDING = SamplerHeapLayout.Type.values().length;
	public static final VulkanHeapLayout DEFAULT = new VulkanHeapLayout(
			SAMPLER_COUNT,
			IMAGE_COUNT,
			TEXEL_COUNT);

	public static String sourceSampler2D(String name) {
		// Fixed set 3, binding 0 matches SAMPLERS_BINDING; the name is inserted through a format
		// string.
		return "layout(set = 3, binding = 0) uniform sampler2D %s;\n".formatted(name);
	}
}
