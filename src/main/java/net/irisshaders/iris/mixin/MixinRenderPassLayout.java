/*
 * Raises one integer literal in RenderPassLayout.Builder.Subpass.withColorAttachment for subpasses
 * that Iris builds, leaving every other subpass with the vanilla value.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.api.pipeline.RenderPassLayout;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(RenderPassLayout.Builder.Subpass.class)
public class MixinRenderPassLayout {
	@Shadow
	@Final private String name;

	@ModifyConstant(method = "withColorAttachment(Lcom/mojang/renderpearl/api/pipeline/RenderPassLayout$Builder$Attachment;I)Lcom/mojang/renderpearl/api/pipeline/RenderPassLayout$Builder$Subpass;", constant = @Constant(intValue = 4))
	private int iris$allowPackColorAttachments(int value) {
		// Each literal 4 in that method becomes 7 only when the subpass name is exactly "Iris"; a
		// null or other name keeps 4.
		return "Iris".equals(name) ? 7 : value;
	}
}
