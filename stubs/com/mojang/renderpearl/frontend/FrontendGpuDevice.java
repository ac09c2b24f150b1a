// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

public abstract class FrontendGpuDevice implements com.mojang.renderpearl.api.device.GpuDevice {
	private final GpuDeviceBackend backend;

	protected FrontendGpuDevice(GpuDeviceBackend backend) {
		this.backend = backend;
	}
}
