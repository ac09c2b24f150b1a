// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public interface GpuDevice {
	CommandEncoder createCommandEncoder();

	GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels);

	GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels);

	/**
	 * A view of all the texture's mip levels.
	 */
	default GpuTextureView createTextureView(GpuTexture texture) {
		return createTextureView(texture, 0, texture.getMipLevels());
	}

	GpuBuffer createBuffer(Supplier<String> label, int usage, long size);

	GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data);

	DeviceInfo getDeviceInfo();

	record DeviceInfo(String backendName, Limits limits) {
	}

	record Limits(int minUniformOffsetAlignment, int maxColorAttachments) {
	}
}
