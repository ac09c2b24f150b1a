// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;

import java.util.ArrayList;
import java.util.List;

public final class RenderSystem {
	private static GpuDevice device;
	private static final List<Runnable> fencedTasks = new ArrayList<>();

	private RenderSystem() {
	}

	public static GpuDevice getDevice() {
		return device;
	}

	public static void setDevice(GpuDevice device) {
		RenderSystem.device = device;
	}

	public static void queueFencedTask(Runnable task) {
		fencedTasks.add(task);
	}

	public static void runFencedTasks() {
		fencedTasks.forEach(Runnable::run);
		fencedTasks.clear();
	}
}
