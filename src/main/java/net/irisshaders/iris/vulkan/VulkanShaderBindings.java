/*
 * Prepares and records the per-draw descriptor bindings of one patched shader on Vulkan. The
 * constructor reads the shader layout once. From it, it takes the set-1 sampler types, the set-1
 * non-sampler resources and storage image indices, the plan's draw slots for those types, and a
 * draw layout from the pack's sampler heap. It also rejects uniform blocks larger than the device
 * allows. Each bind call refreshes and binds the shared sampler heap, then writes this shader's
 * draw descriptors and hands them to VulkanCommandBridge.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.samplers.ProgramSamplers;
import net.irisshaders.iris.samplers.SamplerBindingPlan;
import net.irisshaders.iris.samplers.SamplerHeapLayout;
import net.irisshaders.iris.uniforms.buffer.DrawUniforms;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

public class VulkanShaderBindings {
	private final ProgramSamplers resources;
	private final VulkanPackResources pack;
	/**
	 * Heap slots written per draw, in plan order: those the plan's heap marks as draw slots and
	 * whose type some set-1 sampler of this shader uses.
	 */
	private final List<SamplerHeapLayout.Slot> drawSlots;
	/**
	 * Set-1 descriptors of every kind except samplers and storage images (those go to the heap
	 * through storageImages); each bind fills them from the draw's uniform buffer slices looked
	 * up by descriptor name.
	 */
	private final List<ShaderResourceLayout.Descriptor> drawResources;
	/**
	 * Distinct values of each image descriptor's binding minus 4, taken from any set; bindings 5,
	 * 5 and 7 give [1, 3]. They are passed to the heap on every bind.
	 */
	private final int[] storageImages;
	/**
	 * Handle returned by the sampler heap for this shader's descriptors, passed to
	 * bindDrawDescriptors on every bind.
	 */
	private final long drawLayout;

	public VulkanShaderBindings(ProgramSamplers resources, PatchedShader shader) {
		this.resources = resources;
		this.pack = (VulkanPackResources) resources.getPackSamplers().getResources();
		Set<SamplerHeapLayout.Type> types = shader.layout().descriptors().stream()
			.filter(descriptor -> descriptor.set() == 1 && descriptor.kind() == ShaderResourceLayout.Kind.SAMPLER)
			.map(descriptor -> SamplerHeapLayout.Type.valueOf(descriptor.type()))
			.collect(Collectors.toSet());
		this.drawResources = shader.layout().descriptors().stream()
			.filter(descriptor -> descriptor.set() == 1 && descriptor.kind() != ShaderResourceLayout.Kind.SAMPLER
				&& descriptor.kind() != ShaderResourceLayout.Kind.IMAGE)
			.toList();
		this.storageImages = shader.layout().descriptors().stream()
			.filter(descriptor -> descriptor.kind() == ShaderResourceLayout.Kind.IMAGE)
			.mapToInt(descriptor -> descriptor.binding() - 4)
			.distinct()
			.toArray();
		if (shader.layout().uniformBufferSize() > 0) {
			try (MemoryStack stack = MemoryStack.stackPush()) {
				VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.calloc(stack);
				VK10.vkGetPhysicalDeviceProperties(VulkanCommandBridge.getDevice().vkDevice().getPhysicalDevice(), properties);
				// maxUniformBufferRange is an unsigned 32-bit limit, so it is widened without sign
				// before comparing; with a limit of 65536, a 70000-byte block throws here at
				// construction.
				if (shader.layout().uniformBufferSize() > Integer.toUnsignedLong(properties.limits().maxUniformBufferRange())) {
					throw new IllegalArgumentException("uniform block exceeds maxUniformBufferRange");
				}
			}
		}

		SamplerBindingPlan plan = resources.getBindingPlan();
		this.drawSlots = plan.slots().stream()
			.filter(slot -> plan.heap().isDraw(slot) && types.contains(slot.type()))
			.toList();
		this.drawLayout = pack.getSamplerHeap().drawLayout(shader.layout().descriptors());
	}

	public long drawLayout() {
		return this.drawLayout;
	}

	public void bind(VkCommandBuffer command, long layout, int bindPoint, DrawUniforms uniforms) {
		// The pack's entries and storage images are refreshed and the heap is bound before the
		// early return, so a shader with no draw descriptors still gets the current heap.
		Map<SamplerHeapLayout.Slot, VulkanSamplerHeap.Entry> entries = this.pack.resolve(this.resources);
		this.pack.update(entries);
		VulkanSamplerHeap heap = this.pack.getSamplerHeap();
		heap.updateStorageImages(this.storageImages);
		heap.bind(command, bindPoint);
		int writes = this.drawSlots.size() + this.drawResources.size();
		if (writes == 0) return;

		// Everything written below lives on this stack frame, so bindDrawDescriptors is called
		// inside the try block; the first drawSlots.size() writes are slots and the rest are
		// resources.
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkWriteDescriptorSet.Buffer descriptors = VkWriteDescriptorSet.calloc(writes, stack);
			int index = 0;
			SamplerHeapLayout.Type current = null;
			for (int i = 0; i < this.drawSlots.size(); i++) {
				SamplerHeapLayout.Slot slot = this.drawSlots.get(i);
				// Array elements count up within each run of consecutive same-type slots and
				// restart at 0 when the type changes: types A, A, B become elements 0, 1, 0.
				if (slot.type() != current) {
					current = slot.type();
					index = 0;
				}
				VkWriteDescriptorSet descriptor = descriptors.get(i)
					.sType$Default()
					.dstBinding(slot.type().binding())
					.dstArrayElement(index++)
					.descriptorCount(1);
				if (entries.get(slot) instanceof VulkanSamplerHeap.ImageSampler sampler) {
					VkDescriptorImageInfo.Buffer image = VkDescriptorImageInfo.calloc(1, stack);
					image.get(0)
						.imageView(sampler.imageView())
						.sampler(sampler.sampler())
						.imageLayout(sampler.imageLayout());
					descriptor.descriptorType(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER).pImageInfo(image);
				} else {
					descriptor.descriptorType(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER)
						.pTexelBufferView(stack.longs(((VulkanSamplerHeap.TexelBuffer) entries.get(slot)).bufferView()));
				}
			}
			for (int i = 0; i < this.drawResources.size(); i++) {
				ShaderResourceLayout.Descriptor resource = this.drawResources.get(i);
				VkWriteDescriptorSet descriptor = descriptors.get(this.drawSlots.size() + i)
					.sType$Default()
					.dstBinding(resource.binding())
					.descriptorType(descriptorType(resource));
				// One buffer info per slice under this resource's name, so three slices fill array
				// elements 0 to 2.
				List<GpuBufferSlice> slices = uniforms.uniformBuffers().get(resource.name());
				VkDescriptorBufferInfo.Buffer buffers = VkDescriptorBufferInfo.calloc(slices.size(), stack);
				for (int j = 0; j < slices.size(); j++) {
					GpuBufferSlice slice = slices.get(j);
					buffers.get(j).buffer(((VulkanGpuBuffer) slice.buffer()).vkBuffer()).offset(slice.offset()).range(slice.length());
				}
				descriptor.descriptorCount(slices.size()).pBufferInfo(buffers);
			}
			VulkanCommandBridge.bindDrawDescriptors(command, bindPoint, layout, this.drawLayout, descriptors, stack);
		}
	}

	/**
	 * A sampler's type name is parsed and its texelBuffer flag picks texel buffer or combined
	 * image sampler; the other kinds map one to one.
	 */
	public static int descriptorType(ShaderResourceLayout.Descriptor descriptor) {
		return switch (descriptor.kind()) {
			case ShaderResourceLayout.Kind.SAMPLER -> SamplerHeapLayout.Type.valueOf(descriptor.type()).texelBuffer()
				? VK10.VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER
				: VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER;
			case ShaderResourceLayout.Kind.IMAGE -> VK10.VK_DESCRIPTOR_TYPE_STORAGE_IMAGE;
			case ShaderResourceLayout.Kind.UNIFORM_BUFFER -> VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER;
			case ShaderResourceLayout.Kind.STORAGE_BUFFER -> VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER;
		};
	}

	/**
	 * ORs together the flag of every stage that uses the descriptor; a descriptor with no stages
	 * yields 0.
	 */
	public static int stageFlags(ShaderResourceLayout.Descriptor descriptor) {
		int flags = 0;
		for (PatchShaderType stage : descriptor.stages()) {
			flags |= VulkanShaderCompiler.stageFlag(stage);
		}
		return flags;
	}

	public record LayoutBinding(int binding, int type, int count, int stages) {}
}
