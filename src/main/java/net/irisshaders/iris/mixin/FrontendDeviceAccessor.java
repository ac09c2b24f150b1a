/*
 * Mixin accessor that exposes the frontend GPU device's private backend field, so callers can
 * reach the device backend directly.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FrontendGpuDevice.class)
public interface FrontendDeviceAccessor {
	@Accessor("backend")
	GpuDeviceBackend iris$getBackend();
}
