/*
 * Resolves four additional formats by name through GpuFormat.valueOf once, when the class is first
 * initialized, and keeps them as shared constants.
 */
package net.irisshaders.iris.backend;

import com.mojang.renderpearl.api.GpuFormat;

public class IrisGpuFormats {
	public static final GpuFormat RGB565_UNORM = GpuFormat.valueOf("IRIS_RGB565_UNORM");
	public static final GpuFormat RGB5A1_UNORM = GpuFormat.valueOf("IRIS_RGB5A1_UNORM");
	public static final GpuFormat RGBA4_UNORM = GpuFormat.valueOf("IRIS_RGBA4_UNORM");
	public static final GpuFormat RGB9E5_FLOAT = GpuFormat.valueOf("IRIS_RGB9E5_FLOAT");
}
