// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public abstract class GpuTexture implements AutoCloseable {
	private final int usage;
	private final GpuFormat format;
	private final int width;
	private final int height;
	private final int depthOrLayers;
	private final int mipLevels;
	private boolean closed;

	protected GpuTexture(int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		this.usage = usage;
		this.format = format;
		this.width = width;
		this.height = height;
		this.depthOrLayers = depthOrLayers;
		this.mipLevels = mipLevels;
	}

	public int usage() {
		return usage;
	}

	public GpuFormat getFormat() {
		return format;
	}

	public int getWidth(int mipLevel) {
		return Math.max(1, width >> mipLevel);
	}

	public int getHeight(int mipLevel) {
		return Math.max(1, height >> mipLevel);
	}

	public int getDepthOrLayers() {
		return depthOrLayers;
	}

	public int getMipLevels() {
		return mipLevels;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
	}
}
