#version 330 core

/*
const bool colortex0MipmapEnabled = true;
*/
uniform sampler2D colortex0;
uniform sampler2D borderSampler;

in vec2 texcoord;

layout(location = 0) out vec4 fragColor;

// A faint glow from a small mip level of what the composite passes wrote, and a red tinge where
// the compute pass marked the border.
void main() {
	vec3 glow = textureLod(colortex0, texcoord, 4.0).rgb;
	vec3 border = vec3(0.3, 0.0, 0.0) * texture(borderSampler, texcoord).r;
	fragColor = vec4(texture(colortex0, texcoord).rgb + glow * 0.15 + border, 1.0);
}
