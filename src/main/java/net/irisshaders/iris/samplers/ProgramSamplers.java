/*
 * Tracks, for one shader program, which texture, texel buffer or image feeds each sampler and
 * image that the program's layout declares, matched by name. Sampler bindings are registered with
 * the shared PackSamplers, which returns a reference that getBindingPlan later turns into a heap
 * slot. Names the layout does not declare are skipped quietly, so callers can offer many aliases.
 * finish() should run after all add calls: it checks that every declared name is bound, fills gaps
 * with the default sampler where allowed, and then registers this object with the pack's
 * resources.
 */
package net.irisshaders.iris.samplers;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.irisshaders.iris.backend.IrisImage;
import net.irisshaders.iris.gl.image.ImageHolder;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.targets.RenderTarget;

public class ProgramSamplers implements SamplerHolder, ImageHolder {
	private final PackSamplers pack;
	private final ShaderResourceLayout layout;
	/**
	 * Keyed by descriptor name, so a later descriptor with the same name replaces an earlier one;
	 * insertion order keeps the layout's order for the checks in finish().
	 */
	private final Map<String, ShaderResourceLayout.Descriptor> declarations = new LinkedHashMap<>();
	/**
	 * Insertion order here sets the entry order of the binding plan.
	 */
	private final Map<String, SamplerBinding> samplers = new LinkedHashMap<>();
	private final Map<String, ImageBinding> images = new LinkedHashMap<>();
	/**
	 * Set by the most recent add call that passed defaultSampler as true, together with its draw
	 * flag.
	 */
	private TextureBinding fallback;
	private boolean drawFallback;
	/**
	 * Maps a texture unit to its binding; null until setExternalBindings is called, which changes
	 * how addExternalSampler behaves.
	 */
	private IntFunction<TextureBinding> externalBindings;

	public ProgramSamplers(PackSamplers pack, ShaderResourceLayout layout) {
		this.pack = pack;
		this.layout = layout;
		for (ShaderResourceLayout.Descriptor descriptor : layout.descriptors()) {
			declarations.put(descriptor.name(), descriptor);
		}
	}

	public PackSamplers getPackSamplers() {
		return pack;
	}

	public ShaderResourceLayout getLayout() {
		return layout;
	}

	public Map<String, SamplerBinding> getSamplers() {
		return Collections.unmodifiableMap(samplers);
	}

	public Map<String, ImageBinding> getImages() {
		return Collections.unmodifiableMap(images);
	}

	/**
	 * Each name maps to a one-element slot list, because register rejects any declaration whose
	 * count is not 1.
	 */
	public SamplerBindingPlan getBindingPlan() {
		LinkedHashMap<String, List<SamplerHeapLayout.Slot>> bindings = new LinkedHashMap<>();
		samplers.forEach((name, binding) -> bindings.put(name, List.of(pack.getSlot(binding.reference()))));
		return new SamplerBindingPlan(pack.getLayout(), bindings);
	}

	@Override
	public boolean hasSampler(String name) {
		ShaderResourceLayout.Descriptor declaration = declarations.get(name);
		return declaration != null && declaration.kind() == ShaderResourceLayout.Kind.SAMPLER;
	}

	/**
	 * Returns null when the name is not declared as a sampler, so callers skip it. It throws when
	 * the declaration is an array or its texel-buffer kind does not match. The declared type
	 * string must name a SamplerHeapLayout.Type constant, or valueOf throws
	 * IllegalArgumentException.
	 */
	private PackSamplers.Reference register(
		String name, Object key, boolean draw, boolean texel) {
		ShaderResourceLayout.Descriptor declaration = declarations.get(name);
		if (!hasSampler(name)) {
			return null;
		}
		SamplerHeapLayout.Type type = SamplerHeapLayout.Type.valueOf(declaration.type());
		if (declaration.count() != 1 || type.texelBuffer() != texel) {
			throw new UnsupportedOperationException("incompatible sampler registration: " + name);
		}
		return pack.register(type, key, draw);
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
	 * The fallback is recorded even if no name matches. The method returns true if at least one
	 * name was declared: with names "tex" and "gtexture" and only "gtexture" declared, one entry
	 * is stored and true is returned. A repeated name replaces the earlier entry.
	 */
	private boolean addTextureSampler(
		TextureBinding binding, boolean defaultSampler, boolean draw, String... names) {
		if (defaultSampler) {
			fallback = binding;
			drawFallback = draw;
		}
		boolean used = false;
		for (String name : names) {
			PackSamplers.Reference reference = register(name, binding.key(), draw, false);
			if (reference != null) {
				samplers.put(name, new SamplerBinding(reference, binding, null));
				used = true;
			}
		}
		return used;
	}

	/**
	 * Always registered as a draw binding and keyed by the owner; the long handle is read from the
	 * supplier when it is needed.
	 */
	public void addTexelSampler(String name, Object owner, LongSupplier view) {
		PackSamplers.Reference reference = register(name, owner, true, true);
		if (reference != null) {
			samplers.put(name, new SamplerBinding(reference, null, view));
		}
	}

	/**
	 * Declarations are read while only the samplers map changes, so adding fallbacks inside the
	 * loop is allowed.
	 */
	public void finish() {
		for (ShaderResourceLayout.Descriptor declaration : declarations.values()) {
			String name = declaration.name();
			if (hasImage(name) && !images.containsKey(name)) {
				throw new IllegalArgumentException("no image registered for " + name);
			}
			if (hasSampler(name) && !samplers.containsKey(name)) {
				// Unbound 2D samplers fall back to the default sampler, if one was given
				if (fallback == null || !declaration.type().equals("SAMPLER2D")) {
					throw new IllegalArgumentException("no sampler registered for " + name);
				}
				// Passes false so the stored fallback is not overwritten by itself.
				addTextureSampler(fallback, false, drawFallback, name);
			}
		}
		pack.getBufferBindings(layout);
		pack.getResources().register(this);
	}

	public void setExternalBindings(IntFunction<TextureBinding> bindings) {
		externalBindings = bindings;
	}

	@Override
	public void addExternalSampler(int unit, String... names) {
		if (externalBindings == null) {
			for (String name : names) {
				if (hasSampler(name)) {
					throw new IllegalArgumentException("no external texture binding for " + name);
				}
			}
		} else {
			addDrawTextureSampler(externalBindings.apply(unit), unit == 0, names);
		}
	}

	@Override
	public boolean hasImage(String name) {
		ShaderResourceLayout.Descriptor declaration = declarations.get(name);
		return declaration != null && declaration.kind() == ShaderResourceLayout.Kind.IMAGE;
	}

	@Override
	public void addTextureImage(Supplier<GpuTextureView> texture, InternalTextureFormat format, String name) {
		addImageBinding(new ImageBinding(texture, null, format), name);
	}

	@Override
	public void addRenderTargetImage(RenderTarget target, BooleanSupplier alt, String name) {
		addImageBinding(new ImageBinding(
			() -> target.getTextureView(alt.getAsBoolean(), false),
			null,
			target.getInternalFormat(),
			() -> new RenderTargetImage(target, alt.getAsBoolean())), name);
	}

	@Override
	public void addImage(Supplier<IrisImage> image, InternalTextureFormat format, String name) {
		addImageBinding(new ImageBinding(null, image, format), name);
	}

	/**
	 * Undeclared names are ignored, array declarations are rejected, and registering a name again
	 * replaces its binding.
	 */
	private void addImageBinding(ImageBinding binding, String name) {
		if (!hasImage(name)) {
			return;
		}
		if (declarations.get(name).count() != 1) {
			throw new UnsupportedOperationException("image arrays require element bindings: " + name);
		}
		images.put(name, binding);
	}

	/**
	 * The shown adders set either texture or texelBuffer, leaving the other null.
	 */
	public record SamplerBinding(
		PackSamplers.Reference reference, TextureBinding texture, LongSupplier texelBuffer) {
	}

	/**
	 * Either texture or image is supplied; renderTarget is set only for render target images.
	 */
	public record ImageBinding(
		Supplier<GpuTextureView> texture,
		Supplier<IrisImage> image,
		InternalTextureFormat format,
		Supplier<RenderTargetImage> renderTarget) {
		public ImageBinding(Supplier<GpuTextureView> texture, Supplier<IrisImage> image, InternalTextureFormat format) {
			this(texture, image, format, null);
		}
	}

	public record RenderTargetImage(RenderTarget target, boolean alt) {
	}
}
