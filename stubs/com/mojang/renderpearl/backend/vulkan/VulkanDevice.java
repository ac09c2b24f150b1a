// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.device.BackendCreationException;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;
import com.mojang.renderpearl.backend.vulkan.init.VulkanFeature;
import com.mojang.renderpearl.backend.vulkan.init.VulkanPNextStruct;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.Struct;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocatorCreateInfo;
import org.lwjgl.util.vma.VmaVulkanFunctions;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import com.mojang.renderpearl.api.device.GpuDevice;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkPhysicalDeviceLimits;
import org.lwjgl.vulkan.VkDevice;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

	/**
	 * The game's device on the instance's first physical device: the required feature sets (and
	 * those whose extensions the device has) must be there, the optional ones are enabled where
	 * they are; one graphics queue, a VMA allocator and one command buffer.
	 */
	public static VulkanDevice create(VulkanInstance instance) throws BackendCreationException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer count = stack.ints(1);
			PointerBuffer devices = stack.mallocPointer(1);
			VK10.vkEnumeratePhysicalDevices(instance.vkInstance(), count, devices);
			if (count.get(0) == 0) {
				throw new BackendCreationException("no Vulkan device");
			}
			VkPhysicalDevice physical = new VkPhysicalDevice(devices.get(0), instance.vkInstance());
			VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.calloc();
			VK10.vkGetPhysicalDeviceProperties(physical, properties);
			List<String> available = VulkanUtils.enumerateExtensions(physical);

			Set<FeatureSet> enabled = new HashSet<>();
			enable(VulkanFeatureSets.REQUIRED_FEATURESET, physical, available, true, enabled);
			for (FeatureSet set : VulkanFeatureSets.requiredIfExtensionsAvailableFeatureSets()) {
				if (available.containsAll(set.extensions())) enable(set, physical, available, true, enabled);
			}
			for (FeatureSet set : VulkanFeatureSets.optionalFeatureSets()) {
				enable(set, physical, available, false, enabled);
			}
			Set<String> extensions = new HashSet<>();
			Map<VulkanPNextStruct, Struct<?>> structs = new HashMap<>();
			VkPhysicalDeviceFeatures2 features2 = VkPhysicalDeviceFeatures2.calloc(stack).sType$Default();
			for (FeatureSet set : enabled) {
				extensions.addAll(set.extensions());
				for (VulkanFeature feature : set.features()) {
					Object struct = feature.struct().structClass() == VkPhysicalDeviceFeatures2.class ? features2.features()
						: structs.computeIfAbsent(feature.struct(), key -> chain(key, features2, stack));
					struct.getClass().getMethod(feature.name(), boolean.class).invoke(struct, true);
				}
			}
			PointerBuffer names = stack.mallocPointer(extensions.size());
			extensions.forEach(name -> names.put(stack.UTF8(name)));
			VkDeviceCreateInfo info = VkDeviceCreateInfo.calloc(stack).sType$Default().pNext(features2.address())
				.pQueueCreateInfos(VkDeviceQueueCreateInfo.calloc(1, stack).sType$Default().queueFamilyIndex(0).pQueuePriorities(stack.floats(1.0F)))
				.ppEnabledExtensionNames(names.flip());
			PointerBuffer handle = stack.mallocPointer(1);
			int result = VK10.vkCreateDevice(physical, info, null, handle);
			if (result != VK10.VK_SUCCESS) {
				throw new BackendCreationException("vkCreateDevice failed: " + result);
			}
			VkDevice device = new VkDevice(handle.get(0), physical, info, VK12.VK_API_VERSION_1_2);

			PointerBuffer allocator = stack.mallocPointer(1);
			Vma.vmaCreateAllocator(VmaAllocatorCreateInfo.calloc(stack).physicalDevice(physical).device(device).instance(instance.vkInstance())
				.vulkanApiVersion(VK12.VK_API_VERSION_1_2).pVulkanFunctions(VmaVulkanFunctions.calloc(stack).set(instance.vkInstance(), device)), allocator);
			return new VulkanDevice(instance, new VulkanPhysicalDevice(properties), device, allocator.get(0),
				new VulkanCommandEncoder(device), new FeatureSet("Enabled", enabled));
		} catch (ReflectiveOperationException e) {
			throw new BackendCreationException("unknown Vulkan feature: " + e);
		}
	}

	private static Struct<?> chain(VulkanPNextStruct key, VkPhysicalDeviceFeatures2 features2, MemoryStack stack) {
		try {
			Class<?> type = key.structClass();
			Struct<?> struct = (Struct<?>) type.getMethod("calloc", MemoryStack.class).invoke(null, stack);
			type.getMethod("sType$Default").invoke(struct);
			type.getMethod("pNext", long.class).invoke(struct, features2.pNext());
			features2.pNext(struct.address());
			return struct;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Adds the set and its children when the device has all they need; a required one that it
	 * lacks fails the creation.
	 */
	private static boolean enable(FeatureSet set, VkPhysicalDevice physical, List<String> available, boolean required, Set<FeatureSet> enabled)
		throws BackendCreationException {
		Set<FeatureSet> found = new HashSet<>();
		boolean supported = available.containsAll(set.extensions()) && set.supportedFeatures(physical).containsAll(set.features());
		for (FeatureSet child : set.children()) {
			supported &= enable(child, physical, available, required, found);
		}
		if (!supported && required) {
			throw new BackendCreationException("the Vulkan device lacks " + set.name());
		}
		if (supported) {
			enabled.add(set);
			enabled.addAll(found);
		}
		return supported;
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
