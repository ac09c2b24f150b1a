#version 330 core
#include "/lib/common.glsl"

in vec4 vertexColor;

/* DRAWBUFFERS:01 */
layout(location = 0) out vec4 albedo;
layout(location = 1) out vec4 mask;

void main() {
	albedo = vertexColor;
	mask = vec4(1.0);
}
