// Each group reduces a 64x64 tile of the source through initialMips levels in shared memory; when
// more levels are asked for, the last group to finish (counted in Counter) makes them from the
// last level that every group wrote, and resets the counter.
shared vec4 spdTile[32][32];
shared bool spdLast;

void spdDownsample(ivec2 group, uint thread) {
	// Level 1: 32x32 texels of the tile, four a thread.
	for (uint i = thread; i < 1024u; i += 256u) {
		ivec2 o = ivec2(i % 32u, i / 32u);
		vec4 value = reduceQuad(0u, group * 32 + o);
		spdTile[o.y][o.x] = value;
		if (all(lessThan(group * 32 + o, mipSize(1u)))) storeMip(0u, group * 32 + o, value);
	}
	barrier();
	// Levels 2 to initialMips, from the tile: at most one texel a thread.
	for (uint mip = 2u; mip <= initialMips; mip++) {
		int size = 64 >> mip;
		bool inside = thread < uint(size * size);
		ivec2 o = ivec2(int(thread) % max(size, 1), int(thread) / max(size, 1));
		vec4 value = vec4(0.0);
		if (inside) {
			value = (spdTile[o.y * 2][o.x * 2] + spdTile[o.y * 2][o.x * 2 + 1]
				+ spdTile[o.y * 2 + 1][o.x * 2] + spdTile[o.y * 2 + 1][o.x * 2 + 1]) * 0.25;
		}
		barrier();
		if (inside) {
			spdTile[o.y][o.x] = value;
			if (all(lessThan(group * size + o, mipSize(mip)))) storeMip(mip - 1u, group * size + o, value);
		}
		barrier();
	}
	if (mips <= initialMips) return;

	memoryBarrierImage();
	barrier();
	if (thread == 0u) spdLast = atomicAdd(counter, 1u) == numWorkGroups - 1u;
	barrier();
	if (!spdLast) return;
	memoryBarrierImage();
	for (uint mip = initialMips + 1u; mip <= mips; mip++) {
		ivec2 size = mipSize(mip);
		for (uint i = thread; i < uint(size.x * size.y); i += 256u) {
			ivec2 o = ivec2(int(i) % size.x, int(i) / size.x);
			storeMip(mip - 1u, o, reduceQuad(mip - 1u, o));
		}
		memoryBarrierImage();
		barrier();
	}
	if (thread == 0u) counter = 0u;
}
