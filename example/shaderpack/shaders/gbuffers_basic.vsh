#version 330 core

in vec3 Position;
in vec4 Color;

out vec4 vertexColor;

// The example scene's positions are already in clip space.
void main() {
	gl_Position = vec4(Position, 1.0);
	vertexColor = Color;
}
