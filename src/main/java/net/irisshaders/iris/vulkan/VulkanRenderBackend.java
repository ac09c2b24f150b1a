/*
 * Implements the Iris render backend on Vulkan by passing each request to a Vulkan helper: world
 * passes, images, storage buffers, shaders, compute dispatch, mipmaps and texture copies or
 * clears. The same object also serves as the non-render command set. It owns the mipmap helpers
 * and a render pass cache that are built when the backend is constructed, plus a shader cache that
 * is built on first use. A volatile closed flag blocks further cache access once close has torn
 * these down.
 */
package net.irisshaders.iris.vulkan;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.frontend.FrontendCommandEncoder;

import java.util.List;

import net.irisshaders.iris.backend.ComputePipeline;
import net.irisshaders.iris.backend.GraphicsShader;
import net.irisshaders.iris.backend.IrisImage;
import net.irisshaders.iris.backend.NonRenderCommands;
import net.irisshaders.iris.backend.PackResources;
import net.irisshaders.iris.backend.RenderBackend;
import net.irisshaders.iris.backend.SyncCommand;
import net.irisshaders.iris.backend.WorldPassCommands;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.samplers.PackSamplers;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.FilledIndirectPointer;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.joml.Vector3i;
import org.joml.Vector4f;

public class VulkanRenderBackend implements RenderBackend, NonRenderCommands {
	public final VulkanSynchronization synchronization = new VulkanSynchronization();
	private final VulkanColorMipmaps mipmaps = new VulkanColorMipmaps();
	private final VulkanDepthMipmaps depthMipmaps = new VulkanDepthMipmaps();
	private final VulkanRenderPassCache renderPassCache = new VulkanRenderPassCache(VulkanCommandBridge.getDevice().vkDevice());
	private VulkanShaderCache shaderCache;
	/**
	 * Set only by close and checked by getShaderCache and getRenderPassCache. Being volatile, the
	 * write is visible to threads that read it later.
	 */
	private volatile boolean closed;

	@Override
	public WorldPassCommands createRenderPass(CommandEncoderBackend encoder, RenderPassDescriptor descriptor) {
		return new VulkanWorldCommands((VulkanCommandEncoder) encoder, descriptor);
	}

	@Override
	public WorldPassCommands adaptRenderPass(RenderPassBackend pass, RenderPass.RenderArea area) {
		// The Vulkan encoder comes from a new frontend encoder on the global device, unwrapped to
		// its backend, not from the caller.
		return new VulkanWorldCommands((VulkanCommandEncoder) ((FrontendCommandEncoder) RenderSystem.getDevice().createCommandEncoder()).backend(), pass, false);
	}

	@Override
	public NonRenderCommands commands() {
		// Returns this object, so non-render commands share this backend's mipmap helpers and
		// caches.
		return this;
	}

	@Override
	public SyncCommand createSync() {
		return new VulkanSyncCommand();
	}

	@Override
	public void dispatch(ComputePipeline pipeline, Vector3i groups, FilledIndirectPointer indirect) {
		((VulkanComputePipeline) pipeline).dispatch(groups, indirect);
	}

	@Override
	public PackResources createPackResources(PackSamplers pack) {
		return new VulkanPackResources(pack);
	}

	@Override
	public GraphicsShader createGraphicsShader(String name, PatchedShader source, ProgramResources resources, BufferUniformHolder uniforms) {
		return new VulkanGraphicsShader(getShaderCache(), name, source, resources, uniforms);
	}

	@Override
	public ComputePipeline createComputePipeline(String name, PatchedShader source, ProgramResources resources, BufferUniformHolder uniforms) {
		return new VulkanComputePipeline(getShaderCache(), name, source, resources, uniforms);
	}

	@Override
	public void finishCompilation() {
		// Does nothing until a shader or pipeline has been created, because the cache only exists
		// after getShaderCache first runs.
		if (shaderCache != null) {
			shaderCache.finishCompilation();
		}
	}

	/**
	 * Builds the shader cache on the device at the first call and reuses it after that. Once the
	 * backend is closed it throws, so no new shaders are compiled against a torn-down backend.
	 */
	private VulkanShaderCache getShaderCache() {
		if (this.closed) {
			throw new IllegalStateException("Vulkan render backend is closed");
		}

		if (this.shaderCache == null) {
			this.shaderCache = new VulkanShaderCache(VulkanCommandBridge.getDevice().vkDevice());
		}

		return this.shaderCache;
	}

	public VulkanRenderPassCache getRenderPassCache() {
		if (this.closed) {
			throw new IllegalStateException("Vulkan render backend is closed");
		}
		return this.renderPassCache;
	}

	public void onDeleteTextureView(long view) {
		// Passes a fresh command encoder so the render pass cache can release the framebuffers
		// that use this view through it.
		this.renderPassCache.release(view, VulkanCommandBridge.getDevice().createCommandEncoder());
	}

	@Override
	public void close() {
		// A second close returns here, so the helpers and caches are released only once.
		if (this.closed) {
			return;
		}
		// Pending compilation is finished before anything is torn down.
		if (shaderCache != null) {
			shaderCache.finishCompilation();
		}
		this.closed = true;
		this.mipmaps.close();
		this.depthMipmaps.close();
		if (this.shaderCache != null) {
			// The shader cache is not closed directly; its close is deferred through retire.
			this.retire(this.shaderCache::close);
		}
		this.renderPassCache.close(VulkanCommandBridge.getDevice().createCommandEncoder());
	}

	@Override
	public IrisImage createImage(String name, TextureType type, GpuFormat format, int width, int height, int depth, boolean storage) {
		return new VulkanImage(VulkanCommandBridge.getDevice(), name, type, format, width, height, depth, storage);
	}

	@Override
	public GpuBuffer createStorageBuffer(String name, long size, byte[] content) {
		return new VulkanStorageBuffer(VulkanCommandBridge.getDevice(), name, size, content);
	}

	@Override
	public void retire(Runnable destructor) {
		// Hands the destructor to the command bridge with a new encoder from the global device,
		// which decides when it runs.
		VulkanCommandBridge.retire(RenderSystem.getDevice().createCommandEncoder(), destructor);
	}

	@Override
	public void generateMipmaps(GpuTexture texture, boolean linear) {
		// Short-circuit order matters: with linear false, the mipmap helper is never tried and the
		// texture goes straight to VulkanTextureOps. With linear true, VulkanTextureOps runs only
		// if the helper's generate returns false.
		if (!linear || !this.mipmaps.generate(texture)) {
			VulkanTextureOps.generateMipmaps(texture, linear);
		}
	}

	@Override
	public void copyTexture(GpuTexture source, GpuTexture destination, int width, int height) {
		VulkanTextureOps.copyTexture(source, destination, width, height);
	}

	@Override
	public int getMipmapUsage(GpuFormat format) {
		// Returns the constant 1048576 for formats the color mipmap helper supports and 0 for all
		// others.
		return this.mipmaps.supports(format) ? 1048576 : 0;
	}

	/**
	 * Both helpers are told, because either one may hold state for this texture.
	 */
	public void onDeleteTexture(GpuTexture texture) {
		this.mipmaps.release(texture);
		this.depthMipmaps.release(texture);
	}

	@Override
	public void clearColors(List<GpuTextureView> textures, Vector4f color) {
		VulkanTextureOps.clearColors(textures, color);
	}

	@Override
	public void generateDepthMips(GpuTexture texture) {
		// Depth mips always go through the depth helper, with no fallback path.
		this.depthMipmaps.generate(texture);
	}
}
