layout(local_size_x = 256) in;

// FFX_SPD

void main() {
	spdDownsample(ivec2(gl_WorkGroupID.xy), gl_LocalInvocationIndex);
}
