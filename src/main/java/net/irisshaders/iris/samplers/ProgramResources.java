/*
 * Gathers, for one shader program, the textures, texel views, storage images and buffers behind
 * the samplers, images and blocks that its ShaderResourceLayout declares. Bindings are added by
 * name, and names the program does not declare are ignored. Each sampler is registered with the
 * shared PackSamplers, whose Reference keys these maps. finish checks that every declaration is
 * covered, and resolve evaluates the stored suppliers into one Bindings snapshot. getBindingPlan
 * maps sampler names to heap slots and, by asking PackSamplers for its layout, ends sampler
 * registration for the whole pack.
 */
package net.irisshaders.iris.samplers;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.irisshaders.iris.backend.IrisImage;
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder;
import net.irisshaders.iris.gl.image.ImageHolder;
import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.state.ValueUpdateNotifier;
import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;

public final class ProgramResources implements SamplerHolder, ImageHolder {
	private final PackSamplers pack;
	private final List<ShaderResourceLayout.Descriptor> storageDeclarations;
	private final Map<PackSamplers.Reference, LongSupplier> texels = new LinkedHashMap<>();
	private final Map<String, ShaderResourceLayout.Descriptor> declarations = new LinkedHashMap<>();
	private final Map<String, PackSamplers.Reference> references = new LinkedHashMap<>();
	private final Map<PackSamplers.Reference, TextureBinding> textures = new LinkedHashMap<>();
	private final Map<String, ShaderResourceLayout.Descriptor> imageDeclarations = new LinkedHashMap<>();
	private final Map<String, InternalTextureFormat> imageFormats = new LinkedHashMap<>();
	private final Map<String, Supplier<ImageBinding>> images = new LinkedHashMap<>();
	private ShaderStorageBufferHolder storageBuffers;
	/**
	 * Starts as an empty map, so getBufferBindings works before any uniform buffers are set.
	 */
	private Supplier<Map<String, List<GpuBufferSlice>>> uniformBuffers = Map::of;
	/**
	 * Holds the binding most recently passed with defaultSampler set, and drawFallback records
	 * whether it came through the draw path. finish gives both to any 2D sampler left unbound.
	 */
	private TextureBinding fallback;
	private boolean drawFallback;
	private IntFunction<TextureBinding> externalBindings;
	/**
	 * Built on the first getBindingPlan call and never rebuilt, so later sampler changes do not
	 * reach it.
	 */
	private SamplerBindingPlan plan;

	public ProgramResources(PackSamplers pack, ShaderResourceLayout layout) {
		this.pack = pack;
		this.storageDeclarations = layout.descriptors().stream()
			.filter(d -> d.kind() == ShaderResourceLayout.Kind.STORAGE_BUFFER)
			.toList();

		for (var descriptor : layout.descriptors()) {
			if (descriptor.kind() == ShaderResourceLayout.Kind.IMAGE) {
				imageDeclarations.put(descriptor.name(), descriptor);
			} else if (descriptor.kind() == ShaderResourceLayout.Kind.SAMPLER) {
				declarations.put(descriptor.name(), descriptor);
			}
		}
	}

	/**
	 * Building the bindings at once runs the buffer lookup for every declared storage block now,
	 * so a failed lookup shows up here rather than at resolve time.
	 */
	public void addStorageBuffers(ShaderStorageBufferHolder buffers) {
		storageBuffers = buffers;
		getBufferBindings();
	}

	public void setUniformBuffers(Supplier<Map<String, List<GpuBufferSlice>>> buffers) {
		uniformBuffers = buffers;
	}

	/**
	 * Each storage block takes count consecutive buffers, starting at its declared binding or at 0
	 * when it has none: binding 3 with count 2 reads buffers 3 and 4. Uniform buffers are added
	 * afterwards and replace any storage entry with the same name. Each call returns a new mutable
	 * map, which resolve then extends.
	 */
	public Map<String, List<GpuBufferSlice>> getBufferBindings() {
		var result = new LinkedHashMap<String, List<GpuBufferSlice>>();

		for (var descriptor : storageDeclarations) {
			if (storageBuffers == null) {
				throw new IllegalArgumentException("no buffer objects for storage block " + descriptor.name());
			}

			int first = descriptor.originalBinding() == null ? 0 : descriptor.originalBinding();
			var slices = new ArrayList<GpuBufferSlice>();

			for (int i = 0; i < descriptor.count(); i++) {
				// addExact throws ArithmeticException if binding plus index overflows an int,
				// instead of wrapping to a wrong buffer.
				slices.add(storageBuffers.getBuffer(Math.addExact(first, i)).slice());
			}

			result.put(descriptor.name(), List.copyOf(slices));
		}

		result.putAll(uniformBuffers.get());

		return result;
	}

	public Bindings resolve() {
		return resolve(Map.of());
	}

	/**
	 * The suppliers are called here, so each call reflects the current views and images. Supplied
	 * buffers go in last and override computed entries with the same name.
	 */
	public Bindings resolve(Map<String, List<GpuBufferSlice>> supplied) {
		var resolvedTextures = new LinkedHashMap<PackSamplers.Reference, TextureBinding.Resolved>();
		textures.forEach((reference, binding) -> resolvedTextures.put(reference, binding.resolve(reference.type())));

		var resolvedTexels = new LinkedHashMap<PackSamplers.Reference, Long>();
		texels.forEach((reference, view) -> resolvedTexels.put(reference, view.getAsLong()));

		var buffers = getBufferBindings();

		buffers.putAll(supplied);

		return new Bindings(resolvedTextures, resolvedTexels, buffers, getImages());
	}

	@Override
	public boolean hasSampler(String name) {
		return declarations.containsKey(name);
	}

	@Override
	public boolean addTextureSampler(TextureBinding binding, boolean defaultSampler, String... names) {
		return addTextureSampler(binding, defaultSampler, false, names);
	}

	@Override
	public boolean addDrawTextureSampler(TextureBinding binding, boolean defaultSampler, String... names) {
		return addTextureSampler(binding, defaultSampler, true, names);
	}

	/**
	 * Undeclared names are skipped, and the result is true only if at least one name was declared.
	 * A default binding is kept even when no name matches. Registering a name again replaces its
	 * Reference and leaves the old one in textures until finish prunes it.
	 */
	private boolean addTextureSampler(TextureBinding binding, boolean defaultSampler, boolean draw, String... names) {
		if (defaultSampler) {
			fallback = binding;
			drawFallback = draw;
		}

		boolean used = false;

		for (var name : names) {
			var declaration = declarations.get(name);

			if (declaration == null) {
				continue;
			}

			if (declaration.count() != 1) {
				throw new UnsupportedOperationException("sampler array registration is not implemented: " + name);
			}

			var type = SamplerHeapLayout.Type.valueOf(declaration.type());

			if (type.texelBuffer()) {
				throw new UnsupportedOperationException("texel samplers require a buffer view: " + name);
			}

			var ref = pack.register(type, binding.key(), draw);

			references.put(name, ref);
			textures.put(ref, binding);
			used = true;
		}

		return used;
	}

	/**
	 * Texel samplers are always registered on the draw path. An undeclared name is skipped without
	 * any result.
	 */
	public void addTexelSampler(String name, Object key, LongSupplier view) {
		var declaration = declarations.get(name);

		if (declaration == null) {
			return;
		}

		var type = SamplerHeapLayout.Type.valueOf(declaration.type());

		if (!type.texelBuffer() || declaration.count() != 1) {
			throw new IllegalArgumentException("expected scalar texel sampler: " + name);
		}

		var ref = pack.register(type, key, true);

		references.put(name, ref);
		texels.put(ref, view);
	}

	/**
	 * Must run after all bindings are added and before getBindingPlan. Fallback registrations made
	 * here can be new PackSamplers keys, and PackSamplers rejects those once its layout exists.
	 */
	public void finish() {
		getBufferBindings();

		// images only ever holds declared names, so equal key sets mean every declared image has a
		// binding.
		if (!images.keySet().equals(imageDeclarations.keySet())) {
			throw new IllegalArgumentException("missing storage image bindings: " + imageDeclarations.keySet());
		}

		for (var name : declarations.keySet()) {
			if (references.containsKey(name)) {
				continue;
			}

			// Only samplers declared as SAMPLER2D can take the default binding; any other unbound
			// sampler is an error.
			if (fallback != null && declarations.get(name).type().equals("SAMPLER2D")) {
				addTextureSampler(fallback, false, drawFallback, name);
			} else {
				throw new IllegalArgumentException("no sampler registered for " + name);
			}
		}

		// Drops textures whose Reference no longer backs any sampler name, such as one replaced by
		// a later registration of the same name.
		textures.keySet().retainAll(new HashSet<>(references.values()));
	}

	public PackSamplers getPackSamplers() {
		return pack;
	}

	public Map<String, PackSamplers.Reference> getSamplerReferences() {
		return Collections.unmodifiableMap(references);
	}

	public Map<PackSamplers.Reference, TextureBinding> getTextureBindings() {
		return Collections.unmodifiableMap(textures);
	}

	public Map<PackSamplers.Reference, LongSupplier> getTexelBufferBindings() {
		return Collections.unmodifiableMap(texels);
	}

	public Map<String, ShaderResourceLayout.Descriptor> getSamplerDeclarations() {
		return Collections.unmodifiableMap(declarations);
	}

	public Map<String, ShaderResourceLayout.Descriptor> getImageDeclarations() {
		return Collections.unmodifiableMap(imageDeclarations);
	}

	public Map<String, InternalTextureFormat> getImageFormats() {
		return Collections.unmodifiableMap(imageFormats);
	}

	private Map<String, List<ImageBinding>> getImages() {
		var result = new LinkedHashMap<String, List<ImageBinding>>();

		images.forEach((name, image) -> result.put(name, List.of(image.get())));

		return result;
	}

	public List<ShaderResourceLayout.Descriptor> getStorageDeclarations() {
		return storageDeclarations;
	}

	/**
	 * pack.getLayout ends discovery for the whole PackSamplers, so every program that shares it
	 * must have finished registering first.
	 */
	public SamplerBindingPlan getBindingPlan() {
		if (plan == null) {
			var builder = new SamplerBindingPlan.Builder(pack.getLayout());
			references.forEach((name, reference) -> builder.bind(name, pack.getSlot(reference)));
			plan = builder.build();
		}

		return plan;
	}

	/**
	 * Returns false, meaning nothing was bound, when none of the names is declared; if any one is
	 * declared it throws instead.
	 */
	private boolean unsupported(String... names) {
		for (var name : names) {
			if (hasSampler(name)) {
				throw new UnsupportedOperationException("sampler still uses a GL texture name: " + name);
			}
		}

		return false;
	}

	public void setExternalBindings(IntFunction<TextureBinding> bindings) {
		externalBindings = bindings;
	}

	@Override
	public void addExternalSampler(int unit, String... names) {
		if (externalBindings == null) {
			unsupported(names);
		} else {
			addDrawTextureSampler(externalBindings.apply(unit), unit == 0, names);
		}
	}

	@Override
	public boolean hasImage(String name) {
		return imageDeclarations.containsKey(name);
	}

	@Override
	public void addTextureImage(Supplier<GpuTextureView> texture, InternalTextureFormat format, String name) {
		addImageBinding(() -> new ImageBinding(texture.get(), null), format, name);
	}

	@Override
	public void addImage(Supplier<IrisImage> image, InternalTextureFormat format, String name) {
		addImageBinding(() -> new ImageBinding(null, image.get()), format, name);
	}

	/**
	 * The supplier is stored rather than called, so the image is fetched again at each resolve. A
	 * later call for the same name replaces the earlier binding and format.
	 */
	private void addImageBinding(Supplier<ImageBinding> image, InternalTextureFormat format, String name) {
		if (!hasImage(name)) {
			return;
		}

		if (imageDeclarations.get(name).count() != 1) {
			throw new UnsupportedOperationException("image arrays require element bindings: " + name);
		}

		images.put(name, image);
		imageFormats.put(name, format);
	}

	@Override
	public boolean addDefaultSampler(TextureType type, IntSupplier texture, ValueUpdateNotifier notifier, Supplier<GlSampler> sampler, String... names) {
		return unsupported(names);
	}

	@Override
	public boolean addDynamicSampler(TextureType type, IntSupplier texture, Supplier<GlSampler> sampler, String... names) {
		return unsupported(names);
	}

	@Override
	public boolean addDynamicSampler(TextureType type, IntSupplier texture, ValueUpdateNotifier notifier, Supplier<GlSampler> sampler, String... names) {
		return unsupported(names);
	}

	public record Bindings(
		Map<PackSamplers.Reference, TextureBinding.Resolved> textures,
		Map<PackSamplers.Reference, Long> texels,
		Map<String, List<GpuBufferSlice>> buffers,
		Map<String, List<ImageBinding>> images
	) {
	}

	/**
	 * The add methods here set one field and leave the other null.
	 */
	public record ImageBinding(GpuTextureView texture, IrisImage image) {
	}
}
