/*
 * Gives every FrontendRenderPass an IrisRenderPass view through RenderPassInterface. When the
 * backend is a WorldRenderPass, its commands are reused: the pass receives the uniform map right
 * after construction and is ended when the frontend pass closes. For any other backend, the view
 * is adapted lazily on first request. Index and vertex buffers set before that request are
 * replayed, and later buffer changes are mirrored onto it.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.frontend.FrontendRenderPass;

import java.util.HashMap;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.IrisRenderPass;
import net.irisshaders.iris.backend.WorldPassCommands;
import net.irisshaders.iris.mixinterface.RenderPassInterface;
import net.irisshaders.iris.pipeline.WorldRenderPass;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FrontendRenderPass.class)
public abstract class MixinWorldUniforms implements RenderPassInterface {
	@Shadow
	protected GpuBuffer indexBuffer;
	@Shadow
	@Final
	protected HashMap<String, Object> uniforms;
	@Shadow
	@Final
	private RenderPass.RenderArea renderArea;
	@Shadow
	@Final
	private GpuBufferSlice[] vertexBuffers;
	@Unique
	private IrisRenderPass iris$pass;
	/**
	 * Remembers the type passed to setIndexBuffer so the replay in iris$getIrisPass binds with it;
	 * INT is used only if no setIndexBuffer call has been seen.
	 */
	@Unique
	private IndexType iris$indexType = IndexType.INT;
	@Shadow
	private boolean isClosed;
	@Shadow
	@Final
	private RenderPassBackend backend;

	@Override
	public IrisRenderPass iris$getIrisPass() {
		// The view may only be requested between construction and close.
		if (this.isClosed) {
			throw new IllegalStateException("Minecraft render pass is closed");
		}
		// Built once per pass and cached, so repeated calls return the same object.
		if (this.iris$pass == null) {
			this.iris$pass = this.backend instanceof WorldRenderPass pass ? pass.getCommands() : Iris.getRenderBackend()
					.adaptRenderPass(this.backend, this.renderArea);
			// Buffers bound before the view existed were not forwarded by the injections below,
			// which act only once iris$pass is non-null, so they are replayed here; null vertex
			// slots are skipped.
			if (this.indexBuffer != null) {
				this.iris$pass.setIndexBuffer(this.indexBuffer, this.iris$indexType);
			}
			for (int i = 0; i < this.vertexBuffers.length; i++) {
				if (this.vertexBuffers[i] != null) {
					this.iris$pass.setVertexBuffer(i, this.vertexBuffers[i]);
				}
			}
		}
		return this.iris$pass;
	}

	@Inject(method = "setVertexBuffer", at = @At("TAIL"))
	private void iris$vertexBuffer(int slot, GpuBufferSlice buffer, CallbackInfo ci) {
		// Later changes are forwarded only to adapted views, not when the backend is a
		// WorldRenderPass.
		if (this.iris$pass != null && !(this.backend instanceof WorldRenderPass)) {
			this.iris$pass.setVertexBuffer(slot, buffer);
		}
	}

	@Inject(method = "setIndexBuffer", at = @At("TAIL"))
	private void iris$indexBuffer(GpuBuffer buffer, IndexType type, CallbackInfo ci) {
		// Recorded even when no view exists yet, so a later replay uses the right type.
		this.iris$indexType = type;
		if (this.iris$pass != null && !(this.backend instanceof WorldRenderPass)) {
			this.iris$pass.setIndexBuffer(buffer, type);
		}
	}

	@Inject(method = "close", at = @At("TAIL"))
	private void iris$endWorldPass(CallbackInfo ci) {
		// Runs after the vanilla close; a WorldRenderPass backend ends itself, otherwise an
		// adapted view that is WorldPassCommands is ended directly.
		if (this.backend instanceof WorldRenderPass pass) {
			pass.end();
		} else if (this.iris$pass instanceof WorldPassCommands commands) {
			commands.end();
		}
	}

	@Inject(method = "<init>", at = @At("RETURN"))
	private void iris$allWorldUniforms(CallbackInfo ci) {
		// Runs once when the constructor returns, after the uniforms field has been assigned.
		if (this.backend instanceof WorldRenderPass pass) {
			pass.setUniforms(this.uniforms);
		}
	}
}
