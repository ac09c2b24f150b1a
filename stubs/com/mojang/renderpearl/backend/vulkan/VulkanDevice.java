// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.device.BackendCreationException;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;
import com.mojang.renderpearl.backend.vulkan.init.VulkanFeature;
import com.mojang.renderpearl.backend.vulkan.init.VulkanPNextStruct;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Struct;
import org.lwjgl.util.shaderc.Shaderc;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.util.vma.VmaAllocationInfo;
import org.lwjgl.vulkan.*;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocatorCreateInfo;
import org.lwjgl.util.vma.VmaVulkanFunctions;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTexture;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkPhysicalDeviceLimits;
import org.lwjgl.vulkan.VkDevice;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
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

	/**
	 * A VMA image, put into the general layout that every later use keeps.
	 */
	public VulkanGpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			boolean cube = (usage & 0x10) != 0;
			VkImageCreateInfo info = VkImageCreateInfo.calloc(stack).sType$Default().imageType(VK10.VK_IMAGE_TYPE_2D)
				.format(VulkanConst.toVk(format)).mipLevels(mipLevels).arrayLayers(depthOrLayers).samples(VK10.VK_SAMPLE_COUNT_1_BIT)
				.tiling(VK10.VK_IMAGE_TILING_OPTIMAL).usage(VulkanConst.textureUsageToVk(usage, format) | VK10.VK_IMAGE_USAGE_TRANSFER_SRC_BIT | VK10.VK_IMAGE_USAGE_TRANSFER_DST_BIT)
				.flags(cube ? VK10.VK_IMAGE_CREATE_CUBE_COMPATIBLE_BIT : 0).initialLayout(VK10.VK_IMAGE_LAYOUT_UNDEFINED);
			info.extent().set(width, height, 1);
			LongBuffer image = stack.mallocLong(1);
			PointerBuffer allocation = stack.mallocPointer(1);
			VulkanUtils.crashIfFailure(this, Vma.vmaCreateImage(vma, info, VmaAllocationCreateInfo.calloc(stack).usage(Vma.VMA_MEMORY_USAGE_AUTO), image, allocation, null), "vmaCreateImage");
			VkImageMemoryBarrier.Buffer barrier = VkImageMemoryBarrier.calloc(1, stack).sType$Default()
				.oldLayout(VK10.VK_IMAGE_LAYOUT_UNDEFINED).newLayout(VK10.VK_IMAGE_LAYOUT_GENERAL).image(image.get(0))
				.srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED).dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
				.dstAccessMask(VK10.VK_ACCESS_MEMORY_READ_BIT | VK10.VK_ACCESS_MEMORY_WRITE_BIT);
			barrier.subresourceRange().set(aspect(format), 0, mipLevels, 0, depthOrLayers);
			VK10.vkCmdPipelineBarrier(encoder.commandBuffer(), VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, 0, null, null, barrier);
			long memory = allocation.get(0);
			long handle = image.get(0);
			return new VulkanGpuTexture(handle, usage, format, width, height, depthOrLayers, mipLevels,
				() -> encoder.queueForDestroy(() -> Vma.vmaDestroyImage(vma, handle, memory)));
		}
	}

	static int aspect(GpuFormat format) {
		return format.hasDepthAspect() ? VK10.VK_IMAGE_ASPECT_DEPTH_BIT : VK10.VK_IMAGE_ASPECT_COLOR_BIT;
	}

	public VulkanGpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VulkanGpuTexture image = (VulkanGpuTexture) texture;
			boolean cube = (texture.usage() & 0x10) != 0;
			VkImageViewCreateInfo info = VkImageViewCreateInfo.calloc(stack).sType$Default().image(image.vkImage())
				.viewType(cube ? VK10.VK_IMAGE_VIEW_TYPE_CUBE : VK10.VK_IMAGE_VIEW_TYPE_2D).format(VulkanConst.toVk(texture.getFormat()));
			info.subresourceRange().set(aspect(texture.getFormat()), baseMipLevel, mipLevels, 0, cube ? 6 : 1);
			LongBuffer view = stack.mallocLong(1);
			VulkanUtils.crashIfFailure(this, VK10.vkCreateImageView(vkDevice, info, null, view), "vkCreateImageView");
			long handle = view.get(0);
			return new VulkanGpuTextureView(image, handle, baseMipLevel, mipLevels,
				() -> encoder.queueForDestroy(() -> VK10.vkDestroyImageView(vkDevice, handle, null)));
		}
	}

	/**
	 * Host-visible and mapped, usable for every buffer role.
	 */
	public VulkanGpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkBufferCreateInfo info = VkBufferCreateInfo.calloc(stack).sType$Default().size(Math.max(size, 1)).usage(VK10.VK_BUFFER_USAGE_TRANSFER_SRC_BIT
				| VK10.VK_BUFFER_USAGE_TRANSFER_DST_BIT | VK10.VK_BUFFER_USAGE_VERTEX_BUFFER_BIT | VK10.VK_BUFFER_USAGE_INDEX_BUFFER_BIT
				| VK10.VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT | VK10.VK_BUFFER_USAGE_STORAGE_BUFFER_BIT | VK10.VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT
				| VK10.VK_BUFFER_USAGE_UNIFORM_TEXEL_BUFFER_BIT | VK10.VK_BUFFER_USAGE_STORAGE_TEXEL_BUFFER_BIT);
			LongBuffer buffer = stack.mallocLong(1);
			PointerBuffer allocation = stack.mallocPointer(1);
			VmaAllocationInfo allocated = VmaAllocationInfo.calloc(stack);
			VulkanUtils.crashIfFailure(this, Vma.vmaCreateBuffer(vma, info, VmaAllocationCreateInfo.calloc(stack).usage(Vma.VMA_MEMORY_USAGE_AUTO)
				.flags(Vma.VMA_ALLOCATION_CREATE_HOST_ACCESS_RANDOM_BIT | Vma.VMA_ALLOCATION_CREATE_MAPPED_BIT), buffer, allocation, allocated), "vmaCreateBuffer");
			long handle = buffer.get(0);
			long memory = allocation.get(0);
			return new VulkanGpuBuffer(handle, usage, size, allocated.pMappedData(), () -> Vma.vmaDestroyBuffer(vma, handle, memory), encoder);
		}
	}

	public VulkanGpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
		VulkanGpuBuffer buffer = createBuffer(label, usage, data.remaining());
		MemoryUtil.memCopy(MemoryUtil.memAddress(data), buffer.mappedAddress(), data.remaining());
		return buffer;
	}

	/**
	 * The game's pipeline compiler on Vulkan: the pipeline's GLSL stages compiled to SPIR-V with
	 * shaderc, one vertex binding, viewport and scissor set per pass. Clip space keeps its y, so
	 * the image's first row is the bottom of the view and a counter-clockwise triangle of the
	 * view is clockwise in the image.
	 */
	public VulkanRenderPipeline compilePipeline(CompiledRenderPipeline.CreateInfo info) {
		var pipeline = info.pipeline();
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkPipelineShaderStageCreateInfo.Buffer stages = VkPipelineShaderStageCreateInfo.calloc(2, stack);
			stages.get(0).sType$Default().stage(VK10.VK_SHADER_STAGE_VERTEX_BIT).module(shaderModule(pipeline.vertexShader(), Shaderc.shaderc_glsl_vertex_shader)).pName(stack.UTF8("main"));
			stages.get(1).sType$Default().stage(VK10.VK_SHADER_STAGE_FRAGMENT_BIT).module(shaderModule(pipeline.fragmentShader(), Shaderc.shaderc_glsl_fragment_shader)).pName(stack.UTF8("main"));
			var format = pipeline.getVertexFormatBindings().getFirst();
			VkVertexInputAttributeDescription.Buffer attributes = VkVertexInputAttributeDescription.calloc(format.getElements().size(), stack);
			for (int i = 0; i < format.getElements().size(); i++) {
				var element = format.getElements().get(i);
				attributes.get(i).location(i).binding(0).format(VulkanConst.toVk(element.format())).offset(element.offset());
			}
			LongBuffer handle = stack.mallocLong(1);
			VulkanUtils.crashIfFailure(this, VK10.vkCreatePipelineLayout(vkDevice, VkPipelineLayoutCreateInfo.calloc(stack).sType$Default(), null, handle), "vkCreatePipelineLayout");
			long layout = handle.get(0);
			var colors = info.subpass().colorAttachments();
			VkPipelineColorBlendAttachmentState.Buffer blends = VkPipelineColorBlendAttachmentState.calloc(colors.size(), stack);
			IntBuffer formats = stack.mallocInt(colors.size());
			for (int i = 0; i < colors.size(); i++) {
				blends.get(i).colorWriteMask(0xF);
				formats.put(i, VulkanConst.toVk(colors.get(i).format()));
			}
			VkGraphicsPipelineCreateInfo.Buffer create = VkGraphicsPipelineCreateInfo.calloc(1, stack).sType$Default()
				.pNext(VkPipelineRenderingCreateInfo.calloc(stack).sType$Default().colorAttachmentCount(colors.size()).pColorAttachmentFormats(formats).address())
				.pStages(stages).layout(layout)
				.pVertexInputState(VkPipelineVertexInputStateCreateInfo.calloc(stack).sType$Default().pVertexAttributeDescriptions(attributes)
					.pVertexBindingDescriptions(VkVertexInputBindingDescription.calloc(1, stack).binding(0).stride(format.getVertexSize()).inputRate(VK10.VK_VERTEX_INPUT_RATE_VERTEX)))
				.pInputAssemblyState(VkPipelineInputAssemblyStateCreateInfo.calloc(stack).sType$Default().topology(VulkanConst.toVk(pipeline.getPrimitiveTopology())))
				.pViewportState(VkPipelineViewportStateCreateInfo.calloc(stack).sType$Default().viewportCount(1).scissorCount(1))
				.pRasterizationState(VkPipelineRasterizationStateCreateInfo.calloc(stack).sType$Default().polygonMode(VulkanConst.toVk(pipeline.getPolygonMode()))
					.cullMode(pipeline.isCull() ? VK10.VK_CULL_MODE_BACK_BIT : VK10.VK_CULL_MODE_NONE).frontFace(VK10.VK_FRONT_FACE_CLOCKWISE).lineWidth(1.0F))
				.pMultisampleState(VkPipelineMultisampleStateCreateInfo.calloc(stack).sType$Default().rasterizationSamples(VK10.VK_SAMPLE_COUNT_1_BIT))
				.pDepthStencilState(VkPipelineDepthStencilStateCreateInfo.calloc(stack).sType$Default())
				.pColorBlendState(VkPipelineColorBlendStateCreateInfo.calloc(stack).sType$Default().pAttachments(blends))
				.pDynamicState(VkPipelineDynamicStateCreateInfo.calloc(stack).sType$Default().pDynamicStates(stack.ints(VK10.VK_DYNAMIC_STATE_VIEWPORT, VK10.VK_DYNAMIC_STATE_SCISSOR)));
			VulkanUtils.crashIfFailure(this, VK10.vkCreateGraphicsPipelines(vkDevice, 0, create, null, handle), "vkCreateGraphicsPipelines");
			for (int i = 0; i < 2; i++) {
				VK10.vkDestroyShaderModule(vkDevice, stages.get(i).module(), null);
			}
			return new VulkanRenderPipeline(handle.get(0), layout);
		}
	}

	private long shaderModule(String source, int kind) {
		long compiler = Shaderc.shaderc_compiler_initialize();
		long options = Shaderc.shaderc_compile_options_initialize();
		Shaderc.shaderc_compile_options_set_target_env(options, Shaderc.shaderc_target_env_vulkan, Shaderc.shaderc_env_version_vulkan_1_2);
		Shaderc.shaderc_compile_options_set_auto_map_locations(options, true);
		long result = Shaderc.shaderc_compile_into_spv(compiler, source, kind, "game", "main", options);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			if (Shaderc.shaderc_result_get_compilation_status(result) != Shaderc.shaderc_compilation_status_success) {
				throw new IllegalStateException("could not compile a game shader: " + Shaderc.shaderc_result_get_error_message(result));
			}
			LongBuffer module = stack.mallocLong(1);
			VulkanUtils.crashIfFailure(this, VK10.vkCreateShaderModule(vkDevice, VkShaderModuleCreateInfo.calloc(stack).sType$Default()
				.pCode(Shaderc.shaderc_result_get_bytes(result)), null, module), "vkCreateShaderModule");
			return module.get(0);
		} finally {
			Shaderc.shaderc_result_release(result);
			Shaderc.shaderc_compile_options_release(options);
			Shaderc.shaderc_compiler_release(compiler);
		}
	}

	/**
	 * Runs the recorded work and copies level 0 of the texture into the buffer, in the image's row
	 * order.
	 */
	public void readPixels(VulkanGpuTexture texture, ByteBuffer pixels) {
		VulkanGpuBuffer staging = createBuffer(() -> "readback", 0, pixels.remaining());
		try (MemoryStack stack = MemoryStack.stackPush()) {
			encoder.memoryBarrier(stack);
			VkBufferImageCopy.Buffer region = VkBufferImageCopy.calloc(1, stack);
			region.imageSubresource().set(VK10.VK_IMAGE_ASPECT_COLOR_BIT, 0, 0, 1);
			region.imageExtent().set(texture.getWidth(0), texture.getHeight(0), 1);
			VK10.vkCmdCopyImageToBuffer(encoder.commandBuffer(), texture.vkImage(), VK10.VK_IMAGE_LAYOUT_GENERAL, staging.vkBuffer(), region);
			encoder.memoryBarrier(stack);
		}
		encoder.submit();
		MemoryUtil.memCopy(staging.mappedAddress(), MemoryUtil.memAddress(pixels), pixels.remaining());
		staging.close();
	}

	public void close() {
		VK12.vkDestroyDevice(vkDevice, null);
	}
}
