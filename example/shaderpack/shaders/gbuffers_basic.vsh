#version 330 core

in vec3 Position;
in vec4 Color;

layout(std140) uniform DynamicTransforms {
	mat4 ModelViewMat;
};

out vec4 vertexColor;

void main() {
	// The scene is in clip space; the game hands its model-view matrix in its transform block.
	gl_Position = ModelViewMat * vec4(Position, 1.0);
	vertexColor = Color;
}
