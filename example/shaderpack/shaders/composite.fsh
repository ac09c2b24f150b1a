#version 430 core
#include "/lib/common.glsl"

uniform sampler2D colortex0;
uniform sampler2D colortex1;

layout(std430, binding = 0) buffer TintData {
	vec4 tint;
};

in vec2 texcoord;

/* DRAWBUFFERS:0 */
layout(location = 0) out vec4 color;

void main() {
	vec4 albedo = texture(colortex0, texcoord);
#if TINT == 1
	albedo.rgb *= tint.rgb;
#endif
	// Where no world geometry was drawn (colortex1 is 0), a sky gradient.
	vec3 sky = mix(vec3(0.9, 0.6, 0.3), vec3(0.2, 0.4, 0.9), texcoord.y);
	color = vec4(mix(sky, albedo.rgb * BRIGHTNESS, texture(colortex1, texcoord).r), 1.0);
}
