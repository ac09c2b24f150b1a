#version 430 core

layout(local_size_x = 1) in;
const ivec3 workGroups = ivec3(1, 1, 1);

layout(std430, binding = 0) buffer TintData {
	vec4 tint;
};

// Runs before the composite pass's fragment program, which reads the tint.
void main() {
	tint = vec4(1.0, 0.8, 0.6, 1.0);
}
