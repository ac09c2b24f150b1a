/*
 * Intercepts the backend call inside FrontendCommandEncoder.createRenderPass and redirects some
 * passes into Iris's world targets. The redirect applies only when the active pipeline is an
 * IrisRenderingPipeline that overrides shaders, neither ImmediateState flag is set, and the pass's
 * first color attachment is the main render target's color texture. In that case the descriptor is
 * rebuilt around the framebuffer for the pipeline's current world target phase. The resulting
 * commands are wrapped in a WorldRenderPass. Every other pass goes to the original backend call
 * unchanged.
 */
package net.irisshaders.iris.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.frontend.FrontendCommandEncoder;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.WorldPassCommands;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderPass;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.targets.RenderFramebuffer;
import net.irisshaders.iris.targets.WorldRenderTargets;
import net.irisshaders.iris.vertices.ImmediateState;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FrontendCommandEncoder.class)
public abstract class MixinWorldCommandEncoder {
	@WrapOperation(
		method = "createRenderPass(Lcom/mojang/renderpearl/api/commands/RenderPassDescriptor;)Lcom/mojang/renderpearl/api/commands/RenderPass;",
		at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/api/CommandEncoderBackend;createRenderPass(Lcom/mojang/renderpearl/api/commands/RenderPassDescriptor;)Lcom/mojang/renderpearl/backend/api/RenderPassBackend;")
	)
	private RenderPassBackend iris$worldPass(CommandEncoderBackend backend, RenderPassDescriptor descriptor, Operation<RenderPassBackend> original) {
		WorldRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
		// Any one of these conditions falls through to the unmodified backend call, so vanilla
		// rendering continues when shaders are off or bypassed.
		if (!(pipeline instanceof IrisRenderingPipeline iris) || !iris.shouldOverrideShaders() || ImmediateState.bypass || ImmediateState.temporarilyIgnorePass) {
			return original.call(backend, descriptor);
		}

		RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		// The match is by texture identity with the main color texture; an empty attachment list,
		// a null first attachment, or a pass drawing to any other texture is left untouched.
		if (descriptor.colorAttachments().isEmpty() || descriptor.colorAttachments().getFirst() == null
				|| descriptor.colorAttachments().getFirst().textureView().texture() != main.getColorTexture()) {
			return original.call(backend, descriptor);
		}

		WorldRenderTargets.Phase phase = iris.getWorldTargetPhase();
		RenderFramebuffer framebuffer = iris.getWorldTargets().getFramebuffer(phase);
		List<GpuTextureView> colors = framebuffer.getColorViews();
		// In the shadow phase depth comes from the Iris framebuffer; otherwise the incoming pass's
		// depth view is kept, and a null there means the rebuilt pass gets no depth attachment.
		GpuTextureView depth = phase == WorldRenderTargets.Phase.SHADOW
				? framebuffer.getDepthView()
				: descriptor.depthAttachment() == null ? null : descriptor.depthAttachment().textureView();

		// The area covers mip level 0 of the first color view, or of the depth view when the
		// framebuffer has no colors; for example a 2048x2048 first view gives the area (0, 0,
		// 2048, 2048).
		GpuTextureView size = colors.isEmpty() ? framebuffer.getDepthView() : colors.getFirst();
		RenderPass.RenderArea area = new RenderPass.RenderArea(0, 0, size.getWidth(0), size.getHeight(0));
		// Only the label is carried over from the incoming descriptor; its attachments and area
		// are replaced by the framebuffer's.
		RenderPassDescriptor.Builder builder = RenderPassDescriptor.builder(descriptor.label()).withRenderArea(area);
		for (GpuTextureView color : colors) {
			builder.withColorAttachment(color, Optional.empty());
		}
		if (depth != null) {
			builder.withDepthAttachment(depth, OptionalDouble.empty());
		}

		WorldPassCommands commands = Iris.getRenderBackend().createRenderPass(backend, builder.build());
		// MixinWorldUniforms detects this WorldRenderPass type on the frontend pass to reuse these
		// commands, hand over uniforms and end the pass on close.
		return new WorldRenderPass(iris, commands, area, depth, phase);
	}
}
