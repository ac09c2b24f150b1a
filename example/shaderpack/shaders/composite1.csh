#version 430 core

layout(local_size_x = 8, local_size_y = 8) in;
const ivec3 workGroups = ivec3(1, 1, 1);

layout(rgba8) uniform image2D colorimg1;

void main() {
	ivec2 pixel = ivec2(gl_GlobalInvocationID.xy);
	imageStore(colorimg1, pixel, vec4(1.0, 0.0, 0.0, 1.0));
}
