// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.frontend;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

/**
 * The game's device: every call goes to the backend of the graphics API in use.
 */
public class FrontendGpuDevice implements com.mojang.renderpearl.api.device.GpuDevice {
	private final GpuDeviceBackend backend;

	public FrontendGpuDevice(GpuDeviceBackend backend) {
		this.backend = backend;
	}

	public GpuDeviceBackend backend() {
		return backend;
	}

	@Override
	public CommandEncoder createCommandEncoder() {
		return new FrontendCommandEncoder(backend.createCommandEncoder());
	}

	@Override
	public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		return backend.createTexture(label, usage, format, width, height, depthOrLayers, mipLevels);
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
		return backend.createTextureView(texture, baseMipLevel, mipLevels);
	}

	@Override
	public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
		return backend.createBuffer(label, usage, size);
	}

	@Override
	public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
		return backend.createBuffer(label, usage, data);
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return backend.getDeviceInfo();
	}
}
