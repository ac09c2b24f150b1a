#version 330 core
#include "/lib/common.glsl"

in vec4 vertexColor;

/* DRAWBUFFERS:01 */
/*
const int colortex0Format = RGBA16F;
const int colortex1Format = RGB565;
*/
layout(location = 0) out vec4 albedo;
layout(location = 1) out vec4 mask;

void main() {
	albedo = vec4(vertexColor.rgb * BRIGHTNESS, vertexColor.a);
	mask = vec4(1.0);
}
