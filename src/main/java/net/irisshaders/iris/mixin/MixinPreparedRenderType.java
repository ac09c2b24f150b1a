/*
 * Attaches an optional RenderingWrapper to each PreparedRenderType and runs it around every draw.
 * The wrapper also takes part in equality, so two render types that match in every vanilla respect
 * but carry different wrappers compare unequal. During each draw
 * ImmediateState.entityCutoutZOffset is set from the render type's name and restored afterwards.
 */
package net.irisshaders.iris.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.Objects;

import net.irisshaders.iris.layer.RenderingWrapper;
import net.irisshaders.iris.layer.WrappedPreparedRenderType;
import net.irisshaders.iris.vertices.ImmediateState;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PreparedRenderType.class)
public class MixinPreparedRenderType implements WrappedPreparedRenderType {
	@Shadow
	@Final
	private String name;
	/**
	 * Set through setRenderWrapper; null means draw runs with no setup or clear step.
	 */
	@Unique
	private RenderingWrapper wrapper;

	@ModifyReturnValue(method = "equals", at = @At("RETURN"))
	private boolean iris$compareWrappers(boolean original, Object other) {
		// The cast runs only when the vanilla equals already returned true, because &&
		// short-circuits. Two null wrappers count as equal through Objects.equals.
		return original && Objects.equals(wrapper, ((MixinPreparedRenderType) other).wrapper);
	}

	@WrapMethod(method = "draw")
	private void iris$wrapBuffer(StagedVertexBuffer.ExecuteInfo execute, RenderPass output, RenderPipeline pipeline, Operation<Void> original) {
		if (wrapper != null) wrapper.setup();

		boolean old = ImmediateState.entityCutoutZOffset.get();
		// True only for the render type named exactly "entity_cutout_z_offset"; every other name
		// sets it to false for this draw.
		ImmediateState.entityCutoutZOffset.set("entity_cutout_z_offset".equals(name));

		try {
			original.call(execute, output, pipeline);
		} finally {
			// Restoring the saved value in finally keeps the flag right for an enclosing draw and
			// when the original draw throws, and the wrapper is still cleared.
			ImmediateState.entityCutoutZOffset.set(old);

			if (wrapper != null) wrapper.clear();
		}
	}

	@Override
	public void setRenderWrapper(RenderingWrapper wrapper) {
		this.wrapper = wrapper;
	}
}
