#version 330 core

/*
const bool colortex0MipmapEnabled = true;
*/
uniform sampler2D colortex0;

in vec2 texcoord;

layout(location = 0) out vec4 fragColor;

// A faint glow from a small mip level of what the composite passes wrote.
void main() {
	vec3 glow = textureLod(colortex0, texcoord, 4.0).rgb;
	fragColor = vec4(texture(colortex0, texcoord).rgb + glow * 0.15, 1.0);
}
