// Helpers of both mipmap programs. Level 0 is the source level, level n the n-th written one.

ivec2 mipSize(uint mip) {
	return max(sourceSize >> int(mip), ivec2(1));
}

// The average of the 2x2 texels of level mip under texel o of level mip + 1; a side of 1 repeats
// its one texel.
vec4 reduceQuad(uint mip, ivec2 o) {
	ivec2 last = mipSize(mip) - 1;
	ivec2 s = o * 2;
	return (loadMip(mip, min(s, last)) + loadMip(mip, min(s + ivec2(1, 0), last))
		+ loadMip(mip, min(s + ivec2(0, 1), last)) + loadMip(mip, min(s + ivec2(1, 1), last))) * 0.25;
}
