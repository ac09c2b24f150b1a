/*
 * Builds Vulkan descriptor set layouts for a sampler heap layout and hands out reference-counted
 * descriptor set generations that shaders bind as set 1. The constructor checks device limits and
 * creates the heap layout, plus a push-descriptor layout and an empty layout when per-draw slots
 * exist. It also creates a first pool and one dummy entry per slot type. snapshot() takes a set
 * from a pool with room, adding pools as needed, and fills every slot with the given entry or its
 * type's dummy. Snapshot.bind binds that set and pushes per-draw entries as set 3; all root
 * snapshots must be closed before close().
 */
package net.irisshaders.iris.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.mixin.VulkanDeviceAccessor;
import net.irisshaders.iris.samplers.SamplerHeapLayout;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.Platform;
import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBindingFlagsCreateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutSupport;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceDescriptorIndexingProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceLimits;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties2;
import org.lwjgl.vulkan.VkPhysicalDevicePushDescriptorPropertiesKHR;
import org.lwjgl.vulkan.VkSamplerCreateInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

/**
 * Descriptor sets for a sampler heap layout. Every snapshot allocates a new
 * descriptor set generation from a bounded pool instead of rewriting slots in place.
 */
public class VulkanSamplerHeap implements AutoCloseable {
	private final VkDevice device;

	/**
	 * One fallback entry per slot type, used for every slot that a snapshot or draw leaves unset.
	 */
	private final Map<SamplerHeapLayout.Type, VulkanDummySampler> dummies = new EnumMap<>(SamplerHeapLayout.Type.class);
	/**
	 * Samplers cached by description, so equal descriptions share one handle; all of them are
	 * destroyed in close.
	 */
	private final Map<GlSampler.Description, Long> samplers = new HashMap<>();
	private final SamplerHeapLayout layout;
	/**
	 * Maximum number of sets each pool holds, and the factor applied to each pool's descriptor
	 * counts.
	 */
	private final int poolCapacity;
	/**
	 * True only on macOS when the device's enabled features include sampler update-after-bind. It
	 * switches the layout and pools to update-after-bind and changes which limits validateLimits
	 * checks.
	 */
	private final boolean updateAfterBind;
	/**
	 * Live set count per pool handle. Insertion order makes snapshot() reuse the oldest pool with
	 * room first, and the key set is the full list of pools destroyed in close.
	 */
	private final Map<Long, Integer> poolSizes = new LinkedHashMap<>();
	/**
	 * Starts at 1 for the heap's own reference, which close drops; the layouts are destroyed when
	 * this reaches zero.
	 */
	private final AtomicInteger layoutReferences = new AtomicInteger(1);
	private long setLayout;
	private long drawSetLayout;
	private long emptySetLayout;
	/**
	 * Pool used for new sets; zero marks the heap as closed.
	 */
	private volatile long pool;
	/**
	 * Root snapshots allocated and not yet freed; children made by withDraws are not counted.
	 */
	private int liveSnapshots;

	public VulkanSamplerHeap(VulkanDevice device, SamplerHeapLayout layout, int poolCapacity) {
		this.device = Objects.requireNonNull(device).vkDevice();
		this.layout = Objects.requireNonNull(layout);
		this.updateAfterBind = Platform.get() == Platform.MACOSX && device instanceof VulkanDeviceAccessor access
			&& access.iris$getEnabledFeatures().contains(VulkanShaderFeatures.SAMPLER_UPDATE_AFTER_BIND);
		if (poolCapacity < 1) {
			throw new IllegalArgumentException("heap must allow at least one descriptor generation");
		}
		this.poolCapacity = poolCapacity;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			validateLimits(stack);
			// One binding per heap type, each an array with one descriptor per slot of that type.
			VkDescriptorSetLayoutBinding.Buffer bindings = VkDescriptorSetLayoutBinding.calloc(layout.heaps().size(), stack);
			int index = 0;
			for (var entry : layout.heaps().entrySet()) {
				bindings.get(index++).binding(entry.getKey().binding())
					.descriptorType(descriptorType(entry.getKey()))
					.descriptorCount(entry.getValue().size())
					.stageFlags(VK10.VK_SHADER_STAGE_ALL);
			}
		VkDescriptorSetLayoutCreateInfo info = VkDescriptorSetLayoutCreateInfo.calloc(stack)
			.sType$Default()
			.pBindings(bindings);
		// Every binding gets the update-after-bind flag through a chained binding-flags struct,
		// and the layout is marked for update-after-bind pools, which createPool matches.
		if (updateAfterBind) {
			IntBuffer flags = stack.mallocInt(bindings.capacity());
			for (int i = 0; i < flags.capacity(); i++) {
				flags.put(i, VK12.VK_DESCRIPTOR_BINDING_UPDATE_AFTER_BIND_BIT);
			}
			info.flags(VK12.VK_DESCRIPTOR_SET_LAYOUT_CREATE_UPDATE_AFTER_BIND_POOL_BIT)
				.pNext(VkDescriptorSetLayoutBindingFlagsCreateInfo.calloc(stack).sType$Default().pBindingFlags(flags));
		}
		// The device is asked whether it supports the layout before it is created, so an
		// unsupported layout fails with a clear message.
		VkDescriptorSetLayoutSupport support = VkDescriptorSetLayoutSupport.calloc(stack).sType$Default();
			VK11.vkGetDescriptorSetLayoutSupport(this.device, info, support);
			if (!support.supported()) {
				throw new IllegalArgumentException("the device cannot support this sampler heap layout");
			}
			LongBuffer handle = stack.mallocLong(1);
			check(VK10.vkCreateDescriptorSetLayout(this.device, info, null, handle), "create sampler heap layout");
			setLayout = handle.get(0);
			// Per-draw slots go into a separate push-descriptor layout whose total slot count must
			// fit the device's push limit. The empty layout fills set 2 in pipelineSetLayouts when
			// no frame layout is given.
			if (!layout.drawHeaps().isEmpty()) {
				var pushProperties = VkPhysicalDevicePushDescriptorPropertiesKHR.calloc(stack).sType$Default();
				VK11.vkGetPhysicalDeviceProperties2(this.device.getPhysicalDevice(),
					VkPhysicalDeviceProperties2.calloc(stack).sType$Default().pNext(pushProperties));
				// For example, per-draw types with 3 and 2 slots give 5, which must not exceed
				// maxPushDescriptors.
				int count = layout.drawHeaps().values().stream().mapToInt(List::size).sum();
				if (count > pushProperties.maxPushDescriptors()) {
					throw new IllegalArgumentException("too many per-draw samplers: " + count);
				}
				VkDescriptorSetLayoutBinding.Buffer draws = VkDescriptorSetLayoutBinding.calloc(layout.drawHeaps().size(), stack);
				int drawIndex = 0;
				for (var entry : layout.drawHeaps().entrySet()) {
					draws.get(drawIndex++).binding(entry.getKey().binding())
						.descriptorType(descriptorType(entry.getKey()))
						.descriptorCount(entry.getValue().size())
						.stageFlags(VK10.VK_SHADER_STAGE_ALL);
				}
				check(VK10.vkCreateDescriptorSetLayout(this.device,
					VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default()
						.flags(KHRPushDescriptor.VK_DESCRIPTOR_SET_LAYOUT_CREATE_PUSH_DESCRIPTOR_BIT_KHR)
						.pBindings(draws),
					null, handle), "create per-draw sampler layout");
				drawSetLayout = handle.get(0);
				check(VK10.vkCreateDescriptorSetLayout(this.device,
					VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default(), null, handle),
					"create empty sampler layout");
				emptySetLayout = handle.get(0);
			}
			this.pool = createPool(stack);
		// Each type in either map gets one dummy, and a type found in both maps gets only one.
		// Texel buffer types need no sampler and pass 0. Other types get a cached sampler whose
		// fourth description flag is set when the GLSL type name ends in Shadow.
		Stream.concat(layout.heaps().keySet().stream(), layout.drawHeaps().keySet().stream()).distinct().forEach(type -> {
			long sampler = type.texelBuffer() ? 0 : sampler(new GlSampler.Description(false, false, false, type.glsl.endsWith("Shadow"), true));
			dummies.put(type, new VulkanDummySampler(device, type, sampler));
		});
		} catch (RuntimeException | Error exception) {
			// On failure, destroys whatever was already created, in reverse order of creation,
			// then rethrows. Handles are checked against zero because the failure may stop at any
			// step.
			dummies.values().forEach(VulkanDummySampler::close);
			samplers.values().forEach(sampler -> VK10.vkDestroySampler(this.device, sampler, null));
			if (pool != 0) {
				VK10.vkDestroyDescriptorPool(this.device, pool, null);
			}
			if (drawSetLayout != 0) {
				VK10.vkDestroyDescriptorSetLayout(this.device, drawSetLayout, null);
			}
			if (emptySetLayout != 0) {
				VK10.vkDestroyDescriptorSetLayout(this.device, emptySetLayout, null);
			}
			if (setLayout != 0) {
				VK10.vkDestroyDescriptorSetLayout(this.device, setLayout, null);
			}
			throw exception;
		}
	}

	/**
	 * Turns any non-success VkResult into an IllegalStateException that names the operation.
	 */
	private static void check(int result, String operation) {
		if (result != VK10.VK_SUCCESS) {
			throw new IllegalStateException("failed to " + operation + ": VkResult " + result);
		}
	}

	/**
	 * Texel buffer types bind as uniform texel buffers; every other type binds as a combined image
	 * sampler.
	 */
	private static int descriptorType(SamplerHeapLayout.Type type) {
		return type.texelBuffer() ? VK10.VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER
			: VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER;
	}

	/**
	 * Creates a pool for poolCapacity sets of the heap layout and registers it in poolSizes with
	 * zero live sets. The free-descriptor-set flag lets Snapshot.close return single sets.
	 */
	private long createPool(MemoryStack stack) {
		var handle = stack.mallocLong(1);
		var create = VkDescriptorPoolCreateInfo.calloc(stack).sType$Default()
			.maxSets(poolCapacity).flags(VK10.VK_DESCRIPTOR_POOL_CREATE_FREE_DESCRIPTOR_SET_BIT);
		if (updateAfterBind) {
			create.flags(create.flags() | VK12.VK_DESCRIPTOR_POOL_CREATE_UPDATE_AFTER_BIND_BIT);
		}
		// Only heap bindings are counted, because per-draw descriptors are pushed rather than
		// allocated. If the layout reports no descriptors, the pool gets no size entries.
		if (layout.descriptorCount() > 0) {
			// Heap types that share a descriptor type are summed into one entry, then scaled by
			// capacity. For example, image heaps of 4 and 2 slots with capacity 3 give 18 combined
			// image samplers. addExact and multiplyExact throw on overflow instead of wrapping.
			Map<Integer, Integer> counts = new TreeMap<>();
			layout.heaps().forEach((type, slots) -> counts.merge(descriptorType(type), slots.size(), Math::addExact));
			var sizes = VkDescriptorPoolSize.calloc(counts.size(), stack);
			int poolIndex = 0;
			for (var entry : counts.entrySet()) {
				sizes.get(poolIndex++).type(entry.getKey())
					.descriptorCount(Math.multiplyExact(entry.getValue(), poolCapacity));
			}
			create.pPoolSizes(sizes);
		}
		check(VK10.vkCreateDescriptorPool(device, create, null, handle), "create sampler heap pool");
		long result = handle.get(0);
		poolSizes.put(result, 0);
		return result;
	}

	/**
	 * count covers all slots and samplers covers all non-texel slots, over both the heap and the
	 * per-draw maps.
	 */
	private void validateLimits(MemoryStack stack) {
		var properties = VkPhysicalDeviceProperties.calloc(stack);
		VK10.vkGetPhysicalDeviceProperties(device.getPhysicalDevice(), properties);
		VkPhysicalDeviceLimits limits = properties.limits();
		int count = Stream.concat(layout.heaps().values().stream(), layout.drawHeaps().values().stream())
			.mapToInt(List::size).sum();
		int samplers = Stream.concat(layout.heaps().entrySet().stream(), layout.drawHeaps().entrySet().stream())
			.filter(entry -> !entry.getKey().texelBuffer())
			.mapToInt(entry -> entry.getValue().size()).sum();
		// With update-after-bind, heap bindings fall under the update-after-bind limits instead,
		// so the regular limits cover only the per-draw slots.
		int regularCount = updateAfterBind
			? layout.drawHeaps().values().stream().mapToInt(List::size).sum() : count;
		int regularSamplers = updateAfterBind
			? layout.drawHeaps().entrySet().stream().filter(entry -> !entry.getKey().texelBuffer())
				.mapToInt(entry -> entry.getValue().size()).sum() : samplers;
		// Device limits are unsigned 32-bit values; toUnsignedLong keeps very large limits from
		// reading as negative.
		if (regularSamplers > Integer.toUnsignedLong(limits.maxPerStageDescriptorSamplers())
			|| regularCount > Integer.toUnsignedLong(limits.maxPerStageDescriptorSampledImages())
			|| regularSamplers > Integer.toUnsignedLong(limits.maxDescriptorSetSamplers())
			|| regularCount > Integer.toUnsignedLong(limits.maxDescriptorSetSampledImages())
			|| regularCount > Integer.toUnsignedLong(limits.maxPerStageResources())) {
			throw new IllegalArgumentException("sampler heap exceeds device descriptor limits: "
				+ regularCount + " descriptors");
		}
		// Full counts are checked against the update-after-bind limits. Per-set descriptors times
		// generations are checked against the all-pools total, and the long cast keeps that
		// product from overflowing.
		if (updateAfterBind) {
			var indexing = VkPhysicalDeviceDescriptorIndexingProperties.calloc(stack).sType$Default();
			VK11.vkGetPhysicalDeviceProperties2(device.getPhysicalDevice(),
				VkPhysicalDeviceProperties2.calloc(stack).sType$Default().pNext(indexing));
			if (samplers > Integer.toUnsignedLong(indexing.maxPerStageDescriptorUpdateAfterBindSamplers())
				|| count > Integer.toUnsignedLong(indexing.maxPerStageDescriptorUpdateAfterBindSampledImages())
				|| samplers > Integer.toUnsignedLong(indexing.maxDescriptorSetUpdateAfterBindSamplers())
				|| count > Integer.toUnsignedLong(indexing.maxDescriptorSetUpdateAfterBindSampledImages())
				|| count > Integer.toUnsignedLong(indexing.maxPerStageUpdateAfterBindResources())
				|| (long) layout.descriptorCount() * poolCapacity
					> Integer.toUnsignedLong(indexing.maxUpdateAfterBindDescriptorsInAllPools())) {
				throw new IllegalArgumentException("sampler heap exceeds device descriptor indexing limits: "
					+ count + " descriptors, " + poolCapacity + " generations");
			}
		}
	}

	/**
	 * Adds a reference that keeps the set layouts alive after close; each call must be paired with
	 * releaseLayouts. The compare-and-set loop refuses to raise a count that has reached zero, so
	 * destroyed layouts cannot be revived.
	 */
	public void retainLayouts() {
		requireOpen();
		int references;
		do {
			references = layoutReferences.get();
			if (references == 0) {
				throw new IllegalStateException("sampler heap is closed");
			}
		} while (!layoutReferences.compareAndSet(references, references + 1));
	}

	/**
	 * Decrements without going below zero. Only the call that takes the count from 1 to 0 destroys
	 * the layouts and zeroes their handles, so extra calls do nothing.
	 */
	public void releaseLayouts() {
		if (layoutReferences.getAndUpdate(references -> Math.max(0, references - 1)) != 1) {
			return;
		}
		VK10.vkDestroyDescriptorSetLayout(device, setLayout, null);
		if (drawSetLayout != 0) {
			VK10.vkDestroyDescriptorSetLayout(device, drawSetLayout, null);
		}
		if (emptySetLayout != 0) {
			VK10.vkDestroyDescriptorSetLayout(device, emptySetLayout, null);
		}
		emptySetLayout = 0;
		drawSetLayout = 0;
		setLayout = 0;
	}

	/**
	 * Set order is uniforms at 0, heap at 1 and the frame layout at 2. With per-draw slots, the
	 * empty layout fills set 2 when frame is 0, so the push layout stays at set 3 where bind
	 * pushes. Without per-draw slots and with frame 0, only two layouts are returned.
	 */
	public LongBuffer pipelineSetLayouts(MemoryStack stack, long uniforms, long frame) {
		if (drawSetLayout != 0) {
			return stack.longs(uniforms, setLayout, frame == 0 ? emptySetLayout : frame, drawSetLayout);
		}
		return frame == 0 ? stack.longs(uniforms, setLayout) : stack.longs(uniforms, setLayout, frame);
	}

	public SamplerHeapLayout layout() {
		return layout;
	}

	/**
	 * The caller's map is copied first, so later changes to it cannot affect validation or the
	 * writes.
	 */
	public Snapshot snapshot(Map<SamplerHeapLayout.Slot, ? extends Entry> images) {
		requireOpen();
		Map<SamplerHeapLayout.Slot, Entry> copy = Map.copyOf(images);
		for (var entry : copy.entrySet()) {
			layout.requireSlot(entry.getKey());
			// Per-draw slots are rejected here because they come through Snapshot.withDraws. Each
			// entry's kind must match its type, which keeps the casts in writeDescriptors from
			// failing.
			if (layout.isDraw(entry.getKey()) || entry.getKey().type().texelBuffer() != (entry.getValue() instanceof TexelBuffer)) {
				throw new IllegalArgumentException("descriptor does not match heap type: " + entry.getKey());
			}
		}
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// When the current pool is full, the first pool with a free set is used, or a new one
			// is created. For example, with capacity 2 and pools A at 2 and B at 1, B is picked.
			if (poolSizes.get(pool) == poolCapacity) {
				pool = poolSizes.entrySet().stream().filter(entry -> entry.getValue() < poolCapacity)
					.mapToLong(Map.Entry::getKey).findFirst()
					.orElseGet(() -> createPool(stack));
			}
			LongBuffer handle = stack.mallocLong(1);
			check(VK10.vkAllocateDescriptorSets(device, VkDescriptorSetAllocateInfo.calloc(stack).sType$Default()
				.descriptorPool(pool).pSetLayouts(stack.longs(setLayout)), handle), "allocate sampler heap generation");
			long set = handle.get(0);
			// If writing fails, the set is freed before the counters change, so poolSizes and
			// liveSnapshots count only generations returned to callers.
			try {
				if (!layout.heaps().isEmpty()) {
					VkWriteDescriptorSet.Buffer writes = writeDescriptors(stack, layout.heaps(), copy);
					writes.forEach(write -> write.dstSet(set));
					VK10.vkUpdateDescriptorSets(device, writes, null);
				}
				liveSnapshots++;
				poolSizes.merge(pool, 1, Integer::sum);
				return new Snapshot(pool, set);
			} catch (RuntimeException | Error exception) {
				VK10.vkFreeDescriptorSets(device, pool, set);
				throw exception;
			}
		}
	}

	/**
	 * Builds one write per heap type, covering that binding's whole array from element 0 in
	 * slot-list order. dstSet is left to the caller, since push descriptors ignore it.
	 */
	private VkWriteDescriptorSet.Buffer writeDescriptors(MemoryStack stack,
			Map<SamplerHeapLayout.Type, List<SamplerHeapLayout.Slot>> heaps,
			Map<SamplerHeapLayout.Slot, Entry> entries) {
		VkWriteDescriptorSet.Buffer writes = VkWriteDescriptorSet.calloc(heaps.size(), stack);
		int index = 0;
		for (var entry : heaps.entrySet()) {
			var slots = entry.getValue();
			// Slots without an entry get the type's dummy, so no array element is left unwritten.
			Entry fallback = dummies.get(entry.getKey()).entry();
			var write = writes.get(index++).sType$Default()
				.dstBinding(entry.getKey().binding())
				.descriptorType(descriptorType(entry.getKey()))
				.descriptorCount(slots.size());
			if (entry.getKey().texelBuffer()) {
				LongBuffer views = stack.mallocLong(slots.size());
				for (int i = 0; i < slots.size(); i++) {
					views.put(i, ((TexelBuffer) entries.getOrDefault(slots.get(i), fallback)).bufferView());
				}
				write.pTexelBufferView(views);
			} else {
				var images = VkDescriptorImageInfo.calloc(slots.size(), stack);
				for (int i = 0; i < slots.size(); i++) {
					ImageSampler image = (ImageSampler) entries.getOrDefault(slots.get(i), fallback);
					images.get(i).imageView(image.imageView())
						.sampler(image.sampler())
						.imageLayout(image.imageLayout());
				}
				write.pImageInfo(images);
			}
		}
		return writes;
	}

	@Override
	public void close() {
		// A zero pool means the heap is already closed, so a second close does nothing.
		if (pool == 0) return;
		// Root generations must be closed first, because destroying their pool would free their
		// sets beneath them.
		if (liveSnapshots != 0) {
			throw new IllegalStateException("sampler heap still has live descriptor generations");
		}
		// Destroying each pool frees every set still allocated from it.
		poolSizes.keySet().forEach(handle -> VK10.vkDestroyDescriptorPool(device, handle, null));
		poolSizes.clear();
		pool = 0;
		// Drops only the heap's own layout reference; layouts retained elsewhere survive until
		// they are released.
		releaseLayouts();
		samplers.values().forEach(sampler -> VK10.vkDestroySampler(device, sampler, null));
		samplers.clear();
		dummies.values().forEach(VulkanDummySampler::close);
		dummies.clear();
	}

	private void requireOpen() {
		if (pool == 0) {
			throw new IllegalStateException("sampler heap is closed");
		}
	}

	public long sampler(GlSampler sampler) {
		return sampler(sampler.description());
	}

	/**
	 * Returns a cached sampler for the description, creating it on first request. The heap owns
	 * the handle and destroys it in close.
	 */
	public long sampler(GlSampler.Description description) {
		requireOpen();
		return samplers.computeIfAbsent(description, this::createSampler);
	}

	/**
	 * Clamp selects clamp-to-edge or repeat on all three axes. Linear mip filtering needs both
	 * mipmapped and linearMips. A maxLod of 1000 keeps every mip level reachable, while 0 pins
	 * sampling to the base level. The compare op only applies when hardwareShadow enables
	 * comparison.
	 */
	private long createSampler(GlSampler.Description state) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			int address = state.clamp() ? VK10.VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE
				: VK10.VK_SAMPLER_ADDRESS_MODE_REPEAT;
			int filter = state.linear() ? VK10.VK_FILTER_LINEAR : VK10.VK_FILTER_NEAREST;
			VkSamplerCreateInfo info = VkSamplerCreateInfo.calloc(stack).sType$Default()
				.minFilter(filter).magFilter(filter)
				.mipmapMode(state.mipmapped() && state.linearMips() ? VK10.VK_SAMPLER_MIPMAP_MODE_LINEAR : VK10.VK_SAMPLER_MIPMAP_MODE_NEAREST)
				.addressModeU(address).addressModeV(address).addressModeW(address)
				.maxLod(state.mipmapped() ? 1000.0f : 0.0f)
				.compareEnable(state.hardwareShadow()).compareOp(VK10.VK_COMPARE_OP_LESS_OR_EQUAL);
			LongBuffer handle = stack.mallocLong(1);
			int result = VK10.vkCreateSampler(device, info, null, handle);
			if (result != VK10.VK_SUCCESS) throw new IllegalStateException("could not create Iris sampler: " + result);
			return handle.get(0);
		}
	}

	/**
	 * Texel buffer slot types take TexelBuffer and all other types take ImageSampler, as checked
	 * in snapshot and withDraws.
	 */
	public sealed interface Entry permits ImageSampler, TexelBuffer {}

	public record TexelBuffer(long bufferView) implements Entry {
		public TexelBuffer {
			if (bufferView == VK10.VK_NULL_HANDLE) {
				throw new IllegalArgumentException("texel heap entries require a buffer view");
			}
		}
	}

	/**
	 * Requires a non-null view and sampler, and one of three read layouts: shader read-only,
	 * general, or depth-stencil read-only.
	 */
	public record ImageSampler(long imageView, long sampler, int imageLayout) implements Entry {
		public ImageSampler {
			if (imageView == VK10.VK_NULL_HANDLE || sampler == VK10.VK_NULL_HANDLE) {
				throw new IllegalArgumentException("sampler heap entries require an image view and sampler");
			}
			if (imageLayout != VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL
			    && imageLayout != VK10.VK_IMAGE_LAYOUT_GENERAL
			    && imageLayout != VK10.VK_IMAGE_LAYOUT_DEPTH_STENCIL_READ_ONLY_OPTIMAL) {
				throw new IllegalArgumentException("unsupported sampled image layout: " + imageLayout);
			}
		}
	}

	/**
	 * A reference-counted descriptor set generation. A root owns its set; a child made by
	 * withDraws shares the parent's set, adds per-draw entries and holds a reference on the parent
	 * until it is closed.
	 */
	public class Snapshot implements AutoCloseable {
		private final Snapshot parent;
		private final Map<SamplerHeapLayout.Slot, Entry> draws;
		private final long descriptorPool;
		private long set;
		private int references = 1;

		private Snapshot(long descriptorPool, long set) {
			this.descriptorPool = descriptorPool;
			this.set = set;
			this.parent = null;
			draws = Map.of();
		}

		private Snapshot(Snapshot parent, Map<SamplerHeapLayout.Slot, Entry> draws) {
			this.parent = parent.retain();
			this.descriptorPool = parent.descriptorPool;
			this.set = parent.set;
			this.draws = Map.copyOf(draws);
		}

		/**
		 * Each key must be a per-draw slot whose entry kind matches its type. Per-draw slots left
		 * out fall back to dummies in bind, and an empty map only adds a reference to this
		 * snapshot.
		 */
		public Snapshot withDraws(Map<SamplerHeapLayout.Slot, Entry> draws) {
			for (var entry : draws.entrySet()) {
				if (!layout.isDraw(entry.getKey()) || entry.getKey().type().texelBuffer()
					!= entry.getValue() instanceof TexelBuffer) {
					throw new IllegalArgumentException("invalid per-draw sampler: " + entry.getKey());
				}
			}
			return draws.isEmpty() ? retain() : new Snapshot(this, draws);
		}

		/**
		 * Each retain needs its own close, and a retired snapshot cannot be retained again.
		 */
		public Snapshot retain() {
			if (set == VK10.VK_NULL_HANDLE) {
				throw new IllegalStateException("retired frame heap");
			}
			references++;
			return this;
		}

		public SamplerHeapLayout layout() {
			return layout;
		}

		/**
		 * Binds the set at index 1, then pushes this snapshot's draw entries as set 3, matching
		 * pipelineSetLayouts. A root snapshot's draws map is empty, so it pushes only dummies.
		 */
		public void bind(VkCommandBuffer commandBuffer, long pipelineLayout, int bindPoint) {
			if (set == VK10.VK_NULL_HANDLE) {
				throw new IllegalStateException("sampler heap generation is retired");
			}
			if (commandBuffer.getDevice() != device) {
				throw new IllegalArgumentException("command buffer belongs to another device");
			}
			try (MemoryStack stack = MemoryStack.stackPush()) {
				VK10.vkCmdBindDescriptorSets(commandBuffer, bindPoint, pipelineLayout, 1, stack.longs(set), null);
				if (!layout.drawHeaps().isEmpty()) {
					VkWriteDescriptorSet.Buffer writes = writeDescriptors(stack, layout.drawHeaps(), draws);
					KHRPushDescriptor.vkCmdPushDescriptorSetKHR(commandBuffer, bindPoint, pipelineLayout, 3, writes);
				}
			}
		}

		/**
		 * Only the last close acts. A child releases its parent, while a root frees its set and
		 * lowers its pool's count so snapshot() can reuse the space, then lowers liveSnapshots so
		 * the heap can close.
		 */
		@Override
		public void close() {
			if (set == VK10.VK_NULL_HANDLE) return;
			if (--references != 0) return;
			if (parent != null) {
				parent.close();
				set = VK10.VK_NULL_HANDLE;
				return;
			}
			check(VK10.vkFreeDescriptorSets(device, descriptorPool, set), "retire sampler heap generation");
			poolSizes.merge(descriptorPool, -1, Integer::sum);
			set = VK10.VK_NULL_HANDLE;
			liveSnapshots--;
		}
	}
}
