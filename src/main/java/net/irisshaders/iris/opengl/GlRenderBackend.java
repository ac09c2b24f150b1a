/*
 * OpenGL implementation of the render backend and its non-render commands. Shader programs are
 * cached by PatchedShader in a least-recently-used map capped at 256 entries, and graphics and
 * compute shaders are built on the cached bindings. It also creates images, zero-filled storage
 * buffers, sync objects and pack sampler sets, and performs clears, mipmap generation and
 * texture-unit resets. Closing the backend releases every cached shader, after which creating
 * another shader throws.
 */
package net.irisshaders.iris.opengl;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.backend.opengl.FrameBufferAttachment;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.mojang.renderpearl.frontend.FrontendCommandEncoder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.irisshaders.iris.backend.ComputePipeline;
import net.irisshaders.iris.backend.GraphicsShader;
import net.irisshaders.iris.backend.IrisImage;
import net.irisshaders.iris.backend.NonRenderCommands;
import net.irisshaders.iris.backend.PackResources;
import net.irisshaders.iris.backend.RenderBackend;
import net.irisshaders.iris.backend.SyncCommand;
import net.irisshaders.iris.backend.WorldPassCommands;
import net.irisshaders.iris.gl.IrisRenderSystem;
import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.samplers.PackSamplers;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.FilledIndirectPointer;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.joml.Vector3i;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryUtil;

public final class GlRenderBackend implements RenderBackend, NonRenderCommands {
	/**
	 * Access order is on, so get moves an entry to the end and iteration starts at the least
	 * recently used shader.
	 */
	private final Map<PatchedShader, GlShaderBindings> shaders = new LinkedHashMap<>(16, 0.75F, true);
	private boolean closed;

	/**
	 * Casts each view to FrameBufferAttachment and returns a framebuffer from the device cache for
	 * that attachment set, so the views must come from the GL backend.
	 */
	public static int getFramebuffer(List<GpuTextureView> colors, GpuTextureView depth) {
		GlDevice device = IrisRenderSystem.getGlDevice();
		List<FrameBufferAttachment> colorAttachments = colors.stream().map(FrameBufferAttachment.class::cast).toList();
		return device.frameBufferCache()
			.getFbo(device.directStateAccess(), colorAttachments, (FrameBufferAttachment) depth);
	}

	private static void clearAttachment(GpuFormat format, Vector4f color) {
		int framebuffer = GlStateManager.getFrameBuffer(GL30C.GL_DRAW_FRAMEBUFFER);
		// RGB10A2_UINT is handled as R32_UINT so that it takes the unsigned integer clear path.
		GpuFormat componentFormat = format == GpuFormat.RGB10A2_UINT ? GpuFormat.R32_UINT : format;
		switch (componentFormat.componentType()) {
			case UINT_8, UINT_16, UINT_32 -> {
				int[] value = new int[4];
				for (int i = 0; i < value.length; i++) {
					// Clamped to the unsigned 32-bit range, then narrowed through long so the low
					// 32 bits are kept, e.g. 4000000000 becomes the int -294967296, which the
					// unsigned clear reads back as 4000000000.
					value[i] = (int) (long) Math.clamp(color.get(i), 0.0, 4294967295.0);
				}
				IrisRenderSystem.clearBufferuiv(framebuffer, GL11C.GL_COLOR, 0, value);
			}
			// Signed formats truncate each component toward zero, e.g. -1.7 clears to -1.
			case SINT_8, SINT_16, SINT_32 -> IrisRenderSystem.clearBufferiv(framebuffer, GL11C.GL_COLOR, 0,
				new int[] { (int) color.x(), (int) color.y(), (int) color.z(), (int) color.w() });
			// Float and normalized formats clear draw buffer 0 with the colour as given.
			default -> GlStateManager._clearBuffer(0, color);
		}
	}

	@Override
	public WorldPassCommands createRenderPass(CommandEncoderBackend encoder, RenderPassDescriptor descriptor) {
		return new GlWorldCommands(encoder, descriptor);
	}

	@Override
	public WorldPassCommands adaptRenderPass(RenderPassBackend pass, RenderPass.RenderArea area) {
		return new GlWorldCommands(((FrontendCommandEncoder) RenderSystem.getDevice().createCommandEncoder()).backend(), pass, area, false);
	}

	@Override
	public NonRenderCommands commands() {
		return this;
	}

	@Override
	public SyncCommand createSync() {
		return new GlSyncCommand();
	}

	@Override
	public void dispatch(ComputePipeline pipeline, Vector3i groups, FilledIndirectPointer indirect) {
		((GlComputePipeline) pipeline).dispatch(groups, indirect);
	}

	@Override
	public PackResources createPackResources(PackSamplers pack) {
		return new GlPackResources();
	}

	@Override
	public GraphicsShader createGraphicsShader(String name, PatchedShader source, ProgramResources resources, BufferUniformHolder uniforms) {
		return new GlGraphicsShader(getShader(name, source), resources, uniforms);
	}

	private GlShaderBindings getShader(String name, PatchedShader source) {
		if (closed) {
			throw new IllegalStateException("render backend is closed");
		}

		GlShaderBindings shader = shaders.get(source);
		if (shader == null) {
			shader = new GlShaderBindings(name, source);
			shaders.put(source, shader);
			// Evict the least recently used shaders once the cache grows past its limit.
			while (shaders.size() > 256) {
				Iterator<GlShaderBindings> iterator = shaders.values().iterator();
				GlShaderBindings oldest = iterator.next();
				iterator.remove();
				oldest.close();
			}
		}
		return shader;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// The flag is set first, so later getShader calls throw instead of refilling the emptied
		// cache.
		shaders.values().forEach(GlShaderBindings::close);
		shaders.clear();
	}

	@Override
	public ComputePipeline createComputePipeline(String name, PatchedShader source, ProgramResources resources, BufferUniformHolder uniforms) {
		return new GlComputePipeline(getShader(name, source), resources, uniforms);
	}

	@Override
	public IrisImage createImage(String name, TextureType type, GpuFormat format, int width, int height, int depth, boolean storage) {
		return new GlImage(type, format, width, height, depth);
	}

	@Override
	public GpuBuffer createStorageBuffer(String name, long size, byte[] data) {
		// Rejects a non-positive size, initial data longer than the buffer, or a size above the
		// driver's shader storage block limit.
		if (size <= 0 || data != null && data.length > size || size > GL32C.glGetInteger64(GL43C.GL_MAX_SHADER_STORAGE_BLOCK_SIZE)) {
			throw new IllegalArgumentException("invalid storage buffer size: " + name);
		}

		GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> name, 1049112, size);
		GlStateManager._glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, ((GlBuffer) buffer).handle());
		// The whole buffer is zeroed first, so bytes past the initial data stay zero, e.g. 16
		// bytes of data in a 64-byte buffer leave bytes 16 to 63 at zero.
		IrisRenderSystem.clearBufferSubData(GL43C.GL_SHADER_STORAGE_BUFFER, GL30C.GL_R32UI, 0, size,
			GL30C.GL_RED_INTEGER, GL11C.GL_UNSIGNED_INT, new int[] { 0 });
		if (data != null && data.length != 0) {
			ByteBuffer upload = MemoryUtil.memAlloc(data.length);
			try {
				upload.put(data).flip();
				RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(0, data.length), upload);
			} finally {
				MemoryUtil.memFree(upload);
			}
		}
		return buffer;
	}

	@Override
	public void retire(Runnable destructor) {
		// Passes the destructor to RenderSystem.queueFencedTask instead of running it immediately.
		RenderSystem.queueFencedTask(destructor);
	}

	@Override
	public void resetBindings() {
		// Unbinds units 0 to 15 and leaves unit 0 active, the state later binds expect.
		for (int unit = 0; unit < 16; unit++) {
			GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + unit);
			GlStateManager._bindTexture(0);
		}
		GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
	}

	@Override
	public void generateMipmaps(GpuTexture texture, boolean linear) {
		int texId = ((GlTexture) texture).glId();
		IrisRenderSystem.texParameteri(texId, GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_BASE_LEVEL, 0);
		// Sets the mip range on the GL_TEXTURE_2D target; a texture with 5 mip levels gets max
		// level 4.
		IrisRenderSystem.texParameteri(texId, GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, texture.getMipLevels() - 1);
		IrisRenderSystem.generateMipmaps(texId, GL11C.GL_TEXTURE_2D);
	}

	@Override
	public void clearColors(List<GpuTextureView> colors, Vector4f color) {
		for (GpuTextureView colorTexture : colors) {
			if (colorTexture.mipLevels() == 1) {
				clearView(colorTexture, color);
			} else {
				// Each level in the view's range is cleared through its own single-level view,
				// e.g. base level 2 with 3 levels clears mips 2, 3 and 4.
				for (int mip = colorTexture.baseMipLevel(); mip < colorTexture.baseMipLevel() + colorTexture.mipLevels(); mip++) {
					try (GpuTextureView mipView = RenderSystem.getDevice().createTextureView(colorTexture.texture(), mip, 1)) {
						clearView(mipView, color);
					}
				}
			}
		}
	}

	private void clearView(GpuTextureView colorTexture, Vector4f color) {
		// The render pass binds the view as attachment 0 over its full size, so clearAttachment
		// writes draw buffer 0 of that framebuffer.
		try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "Iris color clear")
			.withColorAttachment(colorTexture, Optional.empty())
			.withRenderArea(new RenderPass.RenderArea(0, 0, colorTexture.getWidth(0), colorTexture.getHeight(0)))
			.build())) {
			// Buffer clears honour the colour write mask, so the mask is set before clearing.
			GlStateManager._colorMask(0, 15);
			clearAttachment(colorTexture.texture().getFormat(), color);
		}
	}

	@Override
	public void generateDepthMips(GpuTexture texture) {
		// Depth mips use the same generation path as colour textures.
		generateMipmaps(texture, true);
	}

	static final class GlPackResources implements PackResources {
		private final Map<GlSampler.Description, Integer> samplers = new HashMap<>();

		int getSampler(GlSampler.Description state) {
			// Each distinct description creates one GL sampler, reused on later lookups until
			// close.
			return samplers.computeIfAbsent(state, key -> {
				int sampler = IrisRenderSystem.genSampler();
				int mag = key.linear() ? GL11C.GL_LINEAR : GL11C.GL_NEAREST;
				// Without mipmaps the min filter equals the mag filter; otherwise linearMips
				// chooses blending between levels, e.g. nearest and mipmapped with linearMips
				// gives NEAREST_MIPMAP_LINEAR.
				int min = !key.mipmapped() ? mag : key.linearMips()
					? key.linear() ? GL11C.GL_LINEAR_MIPMAP_LINEAR : GL11C.GL_NEAREST_MIPMAP_LINEAR
					: key.linear() ? GL11C.GL_LINEAR_MIPMAP_NEAREST : GL11C.GL_NEAREST_MIPMAP_NEAREST;
				IrisRenderSystem.samplerParameteri(sampler, GL11C.GL_TEXTURE_MIN_FILTER, min);
				IrisRenderSystem.samplerParameteri(sampler, GL11C.GL_TEXTURE_MAG_FILTER, mag);
				for (int axis : new int[] { GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_TEXTURE_WRAP_R }) {
					IrisRenderSystem.samplerParameteri(sampler, axis, key.clamp() ? GL12C.GL_CLAMP_TO_EDGE : GL11C.GL_REPEAT);
				}
				// Hardware shadow samplers compare the reference depth against the texture.
				IrisRenderSystem.samplerParameteri(sampler, GL14C.GL_TEXTURE_COMPARE_MODE, key.hardwareShadow() ? GL30C.GL_COMPARE_REF_TO_TEXTURE : GL11C.GL_NONE);
				// LEQUAL is set on every sampler but only takes effect when compare mode is
				// enabled.
				IrisRenderSystem.samplerParameteri(sampler, GL14C.GL_TEXTURE_COMPARE_FUNC, GL11C.GL_LEQUAL);
				return sampler;
			});
		}

		@Override
		public void beginFrame() {
		}

		@Override
		public void close() {
			// Deletes every cached sampler and empties the map, so later lookups create new ones.
			samplers.values().forEach(IrisRenderSystem::destroySampler);
			samplers.clear();
		}
	}
}
