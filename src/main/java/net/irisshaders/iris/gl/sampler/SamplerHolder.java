package net.irisshaders.iris.gl.sampler;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.irisshaders.iris.backend.IrisImage;
import net.irisshaders.iris.gl.state.ValueUpdateNotifier;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.samplers.SamplerHeapLayout;

/**
 * Something that a program's samplers are registered with, by the names the program may declare
 * them under. Names that the program does not declare are skipped.
 */
public interface SamplerHolder {
	boolean hasSampler(String name);

	/**
	 * Returns whether any of the names was declared. A default sampler is used for declared 2D
	 * samplers that nothing else binds.
	 */
	boolean addTextureSampler(TextureBinding binding, boolean defaultSampler, String... names);

	/**
	 * As addTextureSampler, but the texture may change from one draw to the next.
	 */
	boolean addDrawTextureSampler(TextureBinding binding, boolean defaultSampler, String... names);

	/**
	 * Binds the names to what the game has on the given texture unit.
	 */
	void addExternalSampler(int unit, String... names);

	/**
	 * Samplers given as GL texture names cannot be bound; a declared name throws, and otherwise
	 * nothing is bound.
	 */
	default boolean addDefaultSampler(TextureType type, IntSupplier texture, ValueUpdateNotifier notifier, Supplier<GlSampler> sampler, String... names) {
		return unsupported(names);
	}

	default boolean addDynamicSampler(TextureType type, IntSupplier texture, Supplier<GlSampler> sampler, String... names) {
		return unsupported(names);
	}

	default boolean addDynamicSampler(TextureType type, IntSupplier texture, ValueUpdateNotifier notifier, Supplier<GlSampler> sampler, String... names) {
		return unsupported(names);
	}

	private boolean unsupported(String... names) {
		for (String name : names) {
			if (hasSampler(name)) {
				throw new UnsupportedOperationException("sampler still uses a GL texture name: " + name);
			}
		}

		return false;
	}

	/**
	 * What a sampler reads: a texture view or an Iris image, with the sampler state to read it
	 * with, or the texture's own native sampler when one is supplied. The suppliers are read at
	 * resolve time. Bindings with the same key share a sampler slot.
	 */
	record TextureBinding(Object key, Supplier<GpuTextureView> texture, Supplier<GlSampler> sampler, Supplier<GpuSampler> nativeSampler, Supplier<IrisImage> image) {
		public TextureBinding(Object key, Supplier<GpuTextureView> texture, Supplier<GlSampler> sampler) {
			this(key, texture, sampler, null, null);
		}

		/**
		 * Shadow sampler types read with depth comparison, every other type without it.
		 */
		public Resolved resolve(SamplerHeapLayout.Type type) {
			GlSampler.Description description = sampler.get().description();
			return new Resolved(
				texture == null ? null : texture.get(),
				image == null ? null : image.get(),
				new GlSampler.Description(description.linear(), description.mipmapped(), description.linearMips(), type.glsl.endsWith("Shadow"), description.clamp()),
				nativeSampler == null ? null : nativeSampler.get()
			);
		}

		public record Resolved(GpuTextureView texture, IrisImage image, GlSampler.Description sampler, GpuSampler nativeSampler) {
		}
	}
}
