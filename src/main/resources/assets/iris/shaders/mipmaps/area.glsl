layout(local_size_x = 16, local_size_y = 16) in;

// One level from a source with an odd side: each texel is the average of the source texels that
// its area covers.
void main() {
	ivec2 source = mipSize(0u);
	ivec2 size = mipSize(1u);
	ivec2 o = ivec2(gl_GlobalInvocationID.xy);
	if (any(greaterThanEqual(o, size))) return;
	ivec2 start = o * source / size;
	ivec2 end = max((o + 1) * source / size, start + 1);
	vec4 sum = vec4(0.0);
	for (int y = start.y; y < end.y; y++) {
		for (int x = start.x; x < end.x; x++) {
			sum += loadMip(0u, ivec2(x, y));
		}
	}
	storeMip(0u, o, sum / float((end.x - start.x) * (end.y - start.y)));
}
