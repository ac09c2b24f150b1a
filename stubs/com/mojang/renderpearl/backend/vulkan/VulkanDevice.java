// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;
import com.mojang.renderpearl.api.device.GpuDevice;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkPhysicalDeviceLimits;
import org.lwjgl.vulkan.VkDevice;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class VulkanDevice implements com.mojang.renderpearl.backend.api.GpuDeviceBackend {
	private final VulkanInstance instance;
	private final VulkanPhysicalDevice physicalDevice;
	private final VkDevice vkDevice;
	private final long vma;
	private final VulkanCommandEncoder encoder;
	private final FeatureSet enabledFeatures;

	public VulkanDevice(VulkanInstance instance, VulkanPhysicalDevice physicalDevice, VkDevice vkDevice, long vma, VulkanCommandEncoder encoder, FeatureSet enabledFeatures) {
		this.instance = instance;
		this.physicalDevice = physicalDevice;
		this.vkDevice = vkDevice;
		this.vma = vma;
		this.encoder = encoder;
		this.enabledFeatures = enabledFeatures;
	}

	public VulkanInstance instance() {
		return instance;
	}

	public VkDevice vkDevice() {
		return vkDevice;
	}

	public GpuDevice.DeviceInfo getDeviceInfo() {
		VkPhysicalDeviceLimits limits = physicalDevice.vkPhysicalDeviceProperties().limits();
		return new GpuDevice.DeviceInfo("Vulkan", new GpuDevice.Limits((int) limits.minUniformBufferOffsetAlignment(), limits.maxColorAttachments()));
	}

	public long vma() {
		return vma;
	}

	public VulkanCommandEncoder createCommandEncoder() {
		return encoder;
	}

	public VulkanGpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
		throw new UnsupportedOperationException("buffer creation is not part of the renderer stand-in");
	}

	public com.mojang.renderpearl.api.textures.GpuTexture createTexture(String label, int usage, com.mojang.renderpearl.api.GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		throw new UnsupportedOperationException("texture creation is not part of the renderer stand-in");
	}

	public com.mojang.renderpearl.api.textures.GpuTextureView createTextureView(com.mojang.renderpearl.api.textures.GpuTexture texture, int baseMipLevel, int mipLevels) {
		throw new UnsupportedOperationException("texture views are not part of the renderer stand-in");
	}

	public VulkanGpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
		throw new UnsupportedOperationException("buffer creation is not part of the renderer stand-in");
	}

	public void close() {
		VK12.vkDestroyDevice(vkDevice, null);
	}
}
