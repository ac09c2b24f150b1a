/*
 * Builds one Vulkan descriptor set layout and pool for the buffer and storage-image descriptors of
 * a single set index, then hands out reference-counted Snapshot objects that bind descriptor sets
 * from that pool. snapshot checks the caller's buffer slices and image views against the layout.
 * It first tries to reuse the most recent set when only dynamic uniform offsets changed, then
 * looks for an equal set in a cache keyed by the written resources, and only then allocates and
 * writes a new set. Dynamic uniform buffers are written at offset 0, and each Snapshot carries its
 * own real offsets for bind time. A set is freed when its last Snapshot closes, and the object
 * itself can close only once no sets remain live.
 */
package net.irisshaders.iris.vulkan;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout.Descriptor;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout.Kind;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

import static org.lwjgl.vulkan.VK10.*;

/**
 * Descriptor sets for the buffer and storage image bindings of one shader descriptor set.
 */
public class VulkanResourceSets implements AutoCloseable {
	private final VkDevice device;
	/**
	 * Byte size of the generated uniform block; any slice bound to iris_Uniforms must be at least
	 * this long.
	 */
	private final int size;
	/**
	 * Maximum number of sets the pool holds; it also scales every per-type descriptor count in the
	 * pool sizes.
	 */
	private final int capacity;
	private final int setIndex;
	/**
	 * Maps the written resources, with dynamic offsets set to 0, to the live set, so snapshots
	 * with equal resources share one descriptor set.
	 */
	private final Map<Resources, SharedSet> cached = new HashMap<>();

	/**
	 * Device limits read once in the constructor; snapshot checks slice offsets and lengths
	 * against them.
	 */
	private final long alignment;
	private final long maxRange;
	private final long storageAlignment;
	private final long maxStorageRange;
	private final Map<String, Descriptor> blocks;
	private final Map<String, Descriptor> images;
	/**
	 * Buffer descriptors sorted by binding number; dynamic offsets are collected in this order,
	 * which is the order Vulkan consumes them when binding.
	 */
	private final List<Descriptor> blockOrder;
	/**
	 * Total array elements across dynamic uniform bindings; sizes the offset array built by
	 * reuseSnapshot.
	 */
	private final int dynamicOffsetCount;
	/**
	 * Most recently returned set, tried first by reuseSnapshot; cleared when that set is freed so
	 * a freed handle is never reused.
	 */
	private SharedSet previous;
	private long layout;
	private long pool;
	/**
	 * Number of sets currently allocated from the pool, kept at or below capacity.
	 */
	private int live;

	/**
	 * Uses set 0, the only set whose uniform blocks become dynamic uniform buffers.
	 */
	public VulkanResourceSets(VkDevice device, ShaderResourceLayout resources, int capacity) {
		this(device, resources, capacity, 0);
	}

	public VulkanResourceSets(VkDevice device, ShaderResourceLayout resources, int capacity, int setIndex) {
		this.setIndex = setIndex;
		this.device = device;
		this.size = resources.uniformBufferSize();
		this.capacity = capacity;
		// Checked before any Vulkan object exists; a capacity of zero would give a pool that can
		// hold no set.
		if (capacity < 1) throw new IllegalArgumentException("uniform sets need positive capacity");
		List<Descriptor> descriptors = resources.descriptors().stream()
			.filter(descriptor -> descriptor.set() == setIndex)
			.toList();
		if (descriptors.isEmpty()) {
			throw new IllegalArgumentException("no resources in descriptor set " + setIndex);
		}
		Map<String, Descriptor> bufferLookup = new LinkedHashMap<>();
		Map<String, Descriptor> imageLookup = new LinkedHashMap<>();
		Set<Integer> bindings = new HashSet<>();
		for (var descriptor : descriptors) {
			// Rejects other kinds, counts below 1 and negative bindings; the putIfAbsent runs only
			// after those pass and rejects a name repeated among buffers or among images, and the
			// binding set rejects a binding number used twice.
			if (((descriptor.kind() != Kind.UNIFORM_BUFFER
				&& descriptor.kind() != Kind.STORAGE_BUFFER) && descriptor.kind() != Kind.IMAGE)
				|| descriptor.count() < 1
				|| descriptor.binding() < 0
				|| (descriptor.kind() == Kind.IMAGE ? imageLookup : bufferLookup).putIfAbsent(descriptor.name(), descriptor) != null
				|| !bindings.add(descriptor.binding())) {
				throw new IllegalArgumentException("invalid program descriptor: " + descriptor);
			}
		}
		// The generated block needs a positive size, since slices bound to it are checked against
		// size.
		if (bufferLookup.containsKey("iris_Uniforms") && size <= 0) {
			throw new IllegalArgumentException("empty generated uniform block");
		}
		blocks = Collections.unmodifiableMap(bufferLookup);
		images = Collections.unmodifiableMap(imageLookup);
		blockOrder = blocks.values().stream().sorted(Comparator.comparingInt(Descriptor::binding)).toList();
		// Math::addExact throws ArithmeticException instead of wrapping if the summed counts
		// overflow an int.
		dynamicOffsetCount = blockOrder.stream()
			.filter(descriptor -> descriptorType(descriptor) == VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER_DYNAMIC)
			.mapToInt(Descriptor::count)
			.reduce(0, Math::addExact);

		try (MemoryStack stack = MemoryStack.stackPush()) {
			var properties = VkPhysicalDeviceProperties.calloc(stack);
			vkGetPhysicalDeviceProperties(device.getPhysicalDevice(), properties);
			alignment = properties.limits().minUniformBufferOffsetAlignment();
			storageAlignment = properties.limits().minStorageBufferOffsetAlignment();
			// The Vulkan limits are unsigned 32-bit values, so they are widened unsigned to keep
			// values above Integer.MAX_VALUE positive.
			maxStorageRange = Integer.toUnsignedLong(properties.limits().maxStorageBufferRange());
			maxRange = Integer.toUnsignedLong(properties.limits().maxUniformBufferRange());
			if (size > maxRange) {
				throw new IllegalArgumentException("uniform block exceeds maxUniformBufferRange");
			}

			var layoutBindings = VkDescriptorSetLayoutBinding.calloc(descriptors.size(), stack);
			int index = 0;
			// Sums counts per Vulkan descriptor type; for example two dynamic uniform bindings of
			// count 1 and one storage image of count 4 with capacity 8 give pool sizes of 16 and
			// 32.
			var descriptorCounts = new LinkedHashMap<Integer, Integer>();
			for (var descriptor : descriptors) {
				int type = descriptorType(descriptor);
				descriptorCounts.merge(type, descriptor.count(), Math::addExact);
				layoutBindings.get(index++)
					.binding(descriptor.binding())
					.descriptorType(type)
					.descriptorCount(descriptor.count())
					.stageFlags(stageFlags(descriptor));
			}
			var poolSizes = VkDescriptorPoolSize.calloc(descriptorCounts.size(), stack);
			for (var count : descriptorCounts.entrySet()) {
				poolSizes.get()
					.type(count.getKey())
					.descriptorCount(Math.multiplyExact(count.getValue(), capacity));
			}
			// Each get() advanced the position, so flip sets the limit to the written entries and
			// rewinds, letting pPoolSizes see them all.
			poolSizes.flip();

			// One handle buffer serves both create calls; each result is read out before the next
			// call overwrites it.
			LongBuffer handle = stack.mallocLong(1);
			check(vkCreateDescriptorSetLayout(device, VkDescriptorSetLayoutCreateInfo.calloc(stack)
				.sType$Default()
				.pBindings(layoutBindings), null, handle), "create uniform set layout");
			layout = handle.get(0);
			check(vkCreateDescriptorPool(device, VkDescriptorPoolCreateInfo.calloc(stack)
				.sType$Default()
				.maxSets(capacity)
				.flags(VK_DESCRIPTOR_POOL_CREATE_FREE_DESCRIPTOR_SET_BIT)
				.pPoolSizes(poolSizes), null, handle), "create uniform descriptor pool");
			pool = handle.get(0);
		} catch (RuntimeException | Error exception) {
			// layout is still zero if its creation failed, so only a created layout is destroyed.
			if (layout != VK_NULL_HANDLE) vkDestroyDescriptorSetLayout(device, layout, null);
			throw exception;
		}
	}

	/**
	 * Uniform buffers in set 0 become dynamic and those in other sets plain; the default branch
	 * throws for any other kind.
	 */
	private static int descriptorType(Descriptor descriptor) {
		return switch (descriptor.kind()) {
			case UNIFORM_BUFFER -> descriptor.set() == 0 ? VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER_DYNAMIC : VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER;
			case STORAGE_BUFFER -> VK_DESCRIPTOR_TYPE_STORAGE_BUFFER;
			case IMAGE -> VK_DESCRIPTOR_TYPE_STORAGE_IMAGE;
			default -> throw new IllegalArgumentException("not a set 0 resource: " + descriptor);
		};
	}

	/**
	 * ORs the stage flag of every listed stage; because the constructor calls this for each
	 * descriptor, a descriptor with no stages is rejected there.
	 */
	private static int stageFlags(Descriptor descriptor) {
		int flags = 0;
		for (var stage : descriptor.stages()) flags |= VulkanShaderCompiler.stageFlag(stage);
		if (flags == 0) throw new IllegalArgumentException("uniform buffer has no shader stages: " + descriptor.name());
		return flags;
	}

	private static void check(int result, String operation) {
		if (result != VK_SUCCESS) throw new IllegalStateException("failed to " + operation + ": VkResult " + result);
	}

	public long setLayout() {
		requireOpen();
		return layout;
	}

	/** Returns the buffer and image layout bindings of this set, sorted by binding index. */
	public List<LayoutBinding> getLayoutBindings() {
		// Built from the lookup maps without requireOpen, so it still answers after close.
		List<Descriptor> descriptors = new ArrayList<>(blocks.values());
		descriptors.addAll(images.values());
		return descriptors.stream()
			.sorted(Comparator.comparingInt(Descriptor::binding))
			.map(descriptor -> new LayoutBinding(
				descriptor.binding(), descriptorType(descriptor), descriptor.count(), stageFlags(descriptor)
			))
			.toList();
	}

	/** One binding of the descriptor set layout. */
	public record LayoutBinding(int binding, int type, int count, int stages) {
	}

	/** Returns a snapshot of the given buffers, with no image bindings. */
	public Snapshot snapshot(Map<String, List<BufferSlice>> buffers) {
		return snapshot(buffers, Map.of());
	}

	/** Returns a snapshot of the given resources, sharing a cached set when the resources match. */
	public Snapshot snapshot(Map<String, List<BufferSlice>> buffers,
							 Map<String, List<Long>> views) {
		requireOpen();
		// Key sets must be equal, so every shader block is supplied and no extra names are
		// accepted.
		if (!buffers.keySet().equals(blocks.keySet())) {
			throw new IllegalArgumentException("buffer bindings must match shader blocks: " + blocks.keySet());
		}
		if (!views.keySet().equals(images.keySet())) {
			throw new IllegalArgumentException("image bindings must match shader images: " + images.keySet());
		}
		// Reuse is tried before the copying and full validation below.
		Snapshot reused = reuseSnapshot(buffers, views);
		if (reused != null) return reused;
		var imageCopy = new LinkedHashMap<String, List<Long>>();
		for (var entry : images.entrySet()) {
			// Immutable copies keep later changes to the caller's lists from altering a cached
			// key.
			List<Long> list = List.copyOf(views.get(entry.getKey()));
			if (list.size() != entry.getValue().count()
				|| list.stream().anyMatch(view -> view == VK_NULL_HANDLE)) {
				throw new IllegalArgumentException("invalid image views: " + entry.getKey());
			}
			imageCopy.put(entry.getKey(), list);
		}
		Map<String, List<BufferSlice>> copy = new LinkedHashMap<>();
		for (var entry : blocks.entrySet()) {
			List<BufferSlice> slices = List.copyOf(buffers.get(entry.getKey()));
			if (slices.size() != entry.getValue().count()) {
				throw new IllegalArgumentException("wrong buffer array size: " + entry.getKey());
			}
			boolean storage = entry.getValue().kind() == Kind.STORAGE_BUFFER;
			for (var slice : slices) {
				// Offsets must meet the storage or uniform alignment; with an alignment of 256,
				// offset 512 passes and 300 is rejected.
				if (slice.offset() % (storage ? storageAlignment : alignment) != 0L
					|| slice.length() > (storage ? maxStorageRange : maxRange)
					|| (entry.getKey().equals("iris_Uniforms") && slice.length() < size)) {
					throw new IllegalArgumentException("invalid or unaligned buffer slice: " + entry.getKey());
				}
			}
			copy.put(entry.getKey(), slices);
		}
		List<Integer> dynamicOffsets = new ArrayList<>();
		Map<String, List<BufferSlice>> descriptorBuffers = new LinkedHashMap<>();
		for (var descriptor : blockOrder) {
			List<BufferSlice> slices = copy.get(descriptor.name());
			if (descriptorType(descriptor) == VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER_DYNAMIC) {
				// Dynamic uniform buffers are written at offset 0; the real offset is passed at bind time.
				List<BufferSlice> normalized = new ArrayList<>();
				for (BufferSlice slice : slices) {
					// vkCmdBindDescriptorSets takes offsets as uint32; the int cast keeps the bit
					// pattern, so 0x8000_0000 becomes a negative int with the same bits.
					if (slice.offset() > 0xffff_ffffL) {
						throw new IllegalArgumentException("dynamic uniform offset exceeds uint32");
					}
					dynamicOffsets.add((int) slice.offset());
					normalized.add(new BufferSlice(slice.buffer(), 0L, slice.length()));
				}
				descriptorBuffers.put(descriptor.name(), List.copyOf(normalized));
			} else {
				descriptorBuffers.put(descriptor.name(), slices);
			}
		}
		// Because dynamic slices were rewritten to offset 0, resources that differ only in dynamic
		// offsets produce equal keys and share a set.
		var key = new Resources(Map.copyOf(descriptorBuffers), Map.copyOf(imageCopy));
		int[] offsets = dynamicOffsets.stream().mapToInt(Integer::intValue).toArray();
		SharedSet shared = cached.get(key);
		if (shared != null) {
			// A cache hit adds a reference rather than allocating, so this snapshot must also be
			// closed before the set is freed.
			shared.references++;
			previous = shared;
			return new Snapshot(shared, offsets);
		}
		// All capacity sets are live, so no allocation is attempted until snapshots are closed.
		if (live == capacity) {
			throw new IllegalStateException("retire completed uniform sets before allocating another");
		}
		try (MemoryStack stack = MemoryStack.stackPush()) {
			LongBuffer handle = stack.mallocLong(1);
			check(vkAllocateDescriptorSets(device, VkDescriptorSetAllocateInfo.calloc(stack)
				.sType$Default()
				.descriptorPool(pool)
				.pSetLayouts(stack.longs(layout)), handle), "allocate uniform set");
			long set = handle.get(0);
			// On any failure while writing, the freshly allocated set goes back to the pool before
			// the exception propagates.
			try {
				// One write per binding, buffers first and then images, each covering the whole
				// descriptor array.
				var writes = VkWriteDescriptorSet.calloc(blocks.size() + images.size(), stack);
				int index = 0;
				for (var entry : blocks.entrySet()) {
					List<BufferSlice> slices = descriptorBuffers.get(entry.getKey());
					var info = VkDescriptorBufferInfo.calloc(slices.size(), stack);
					for (int i = 0; i < slices.size(); i++) {
						BufferSlice slice = slices.get(i);
						info.get(i).buffer(slice.buffer()).offset(slice.offset()).range(slice.length());
					}
					writes.get(index++).sType$Default()
						.dstSet(set)
						.dstBinding(entry.getValue().binding())
						.descriptorType(descriptorType(entry.getValue()))
						.descriptorCount(slices.size())
						.pBufferInfo(info);
				}
				for (var entry : images.entrySet()) {
					List<Long> list = imageCopy.get(entry.getKey());
					var info = VkDescriptorImageInfo.calloc(list.size(), stack);
					for (int i = 0; i < list.size(); i++) {
						// Storage image descriptors use the general layout, so the views must be
						// in that layout when shaders access them.
						info.get(i).imageView(list.get(i)).imageLayout(VK_IMAGE_LAYOUT_GENERAL);
					}
					writes.get(index++).sType$Default()
						.dstSet(set)
						.dstBinding(entry.getValue().binding())
						.descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_IMAGE)
						.descriptorCount(list.size())
						.pImageInfo(info);
				}
				vkUpdateDescriptorSets(device, writes, null);
				// live and the cache change only after vkUpdateDescriptorSets returns, so a failed
				// write leaves no record of the freed set.
				live++;
				shared = new SharedSet(set, key);
				cached.put(key, shared);
				previous = shared;
				return new Snapshot(shared, offsets);
			} catch (RuntimeException | Error exception) {
				vkFreeDescriptorSets(device, pool, set);
				throw exception;
			}
		}
	}

	/** Reuses the most recent set when only dynamic uniform offsets differ, otherwise returns null. */
	private Snapshot reuseSnapshot(Map<String, List<BufferSlice>> buffers, Map<String, List<Long>> views) {
		SharedSet shared = previous;
		if (shared == null || !shared.resources.images().equals(views)) {
			return null;
		}
		// Filled in blockOrder order, the same order snapshot uses, so offsets line up with the
		// bound layout.
		int[] offsets = new int[dynamicOffsetCount];
		int index = 0;
		for (var descriptor : blockOrder) {
			List<BufferSlice> slices = buffers.get(descriptor.name());
			List<BufferSlice> bound = shared.resources.buffers().get(descriptor.name());
			if (slices.size() != bound.size()) {
				return null;
			}
			boolean dynamic = descriptorType(descriptor) == VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER_DYNAMIC;
			for (int i = 0; i < slices.size(); i++) {
				BufferSlice slice = slices.get(i);
				BufferSlice previous = bound.get(i);
				if (slice.buffer() != previous.buffer()
					|| slice.length() != previous.length()) {
					return null;
				}
				if (dynamic) {
					if (slice.offset() % alignment != 0L || slice.offset() > 0xffff_ffffL) {
						return null;
					}
					offsets[index++] = (int) slice.offset();
				} else if (slice.offset() != previous.offset()) {
					return null;
				}
			}
		}
		// previous already points at this set, so only the reference count changes.
		shared.references++;
		return new Snapshot(shared, offsets);
	}

	public record BufferSlice(long buffer, long offset, long length) {
		/**
		 * Rejects a null handle, a negative offset, a length of zero or less, and an offset plus
		 * length that would overflow a long.
		 */
		public BufferSlice {
			if (buffer == VK_NULL_HANDLE || offset < 0L || length <= 0L || offset > Long.MAX_VALUE - length) {
				throw new IllegalArgumentException("invalid buffer slice");
			}
		}
	}

	/**
	 * Cache key for descriptor sets; record equality compares both maps by content.
	 */
	public record Resources(Map<String, List<BufferSlice>> buffers,
							Map<String, List<Long>> images) {
	}

	public static class SharedSet {
		private final long handle;
		private final Resources resources;
		/**
		 * Starts at 1 for the snapshot that caused the allocation.
		 */
		private int references = 1;

		private SharedSet(long handle, Resources resources) {
			this.handle = handle;
			this.resources = resources;
		}
	}

	/**
	 * A reference to a shared descriptor set; closing it releases the reference
	 * and frees the set once no references remain.
	 */
	public class Snapshot implements AutoCloseable {
		/**
		 * Dynamic offsets for this snapshot in binding order; snapshots sharing one set can carry
		 * different offsets.
		 */
		private final int[] offsets;
		private SharedSet shared;

		private Snapshot(SharedSet shared, int[] offsets) {
			this.shared = shared;
			this.offsets = offsets;
		}

		/** Returns the resource set that created this snapshot. */
		public VulkanResourceSets owner() {
			return VulkanResourceSets.this;
		}

		/** Bind this snapshot at the graphics bind point. */
		public void bind(VkCommandBuffer command, long pipelineLayout) {
			bind(command, pipelineLayout, VK_PIPELINE_BIND_POINT_GRAPHICS);
		}

		/** Bind graphics or compute descriptors on a device-compatible command buffer. */
		public void bind(VkCommandBuffer command, long pipelineLayout, int bindPoint) {
			// A closed snapshot has dropped its set, whose handle may already be freed.
			if (shared == null) throw new IllegalStateException("uniform set is retired");
			if (command.getDevice() != device) {
				throw new IllegalArgumentException("command buffer belongs to another device");
			}
			try (MemoryStack stack = MemoryStack.stackPush()) {
				// Passes no offset array when the set has no dynamic bindings.
				vkCmdBindDescriptorSets(command, bindPoint, pipelineLayout, setIndex, stack.longs(shared.handle), offsets.length == 0 ? null : stack.ints(offsets));
			}
		}

		@Override
		public void close() {
			// Closing twice is a no-op because the reference is dropped on the first close.
			if (shared == null) return;
			// The last reference frees the set, removes it from the cache and from previous, and
			// lowers live so another set can be allocated.
			if (--shared.references == 0) {
				check(vkFreeDescriptorSets(device, pool, shared.handle), "retire uniform set");
				cached.remove(shared.resources);
				if (previous == shared) previous = null;
				live--;
			}
			shared = null;
		}
	}

	private void requireOpen() {
		// pool is zeroed by close, so every public entry after close fails here.
		if (pool == VK_NULL_HANDLE) throw new IllegalStateException("resource descriptor pool is closed");
	}

	@Override
	public void close() {
		if (pool == VK_NULL_HANDLE) return;
		// Destroying the pool would free sets still held by open snapshots, so close refuses while
		// any remain.
		if (live != 0) throw new IllegalStateException("resource descriptor pool still has live sets");
		vkDestroyDescriptorPool(device, pool, null);
		vkDestroyDescriptorSetLayout(device, layout, null);
		// Zeroing both handles makes a second close a no-op and makes requireOpen fail afterwards.
		layout = pool = VK_NULL_HANDLE;
	}
}
