#version 430 core

layout(local_size_x = 8, local_size_y = 8) in;

layout(rgba16f) uniform image2D colorimg0;
layout(rgba8) uniform image2D borderImage;

// Darkens a border of 8 pixels around what the composite pass wrote.
void main() {
	ivec2 pixel = ivec2(gl_GlobalInvocationID.xy);
	ivec2 size = imageSize(colorimg0);
	if (pixel.x < 8 || pixel.y < 8 || pixel.x >= size.x - 8 || pixel.y >= size.y - 8) {
		imageStore(colorimg0, pixel, vec4(imageLoad(colorimg0, pixel).rgb * 0.25, 1.0));
		imageStore(borderImage, pixel, vec4(1.0));
	}
}
