/*
 * Mixin accessor exposing the currentSubmitIndex and completedSubmitIndex fields of
 * VulkanCommandEncoder as getters, read by casting an encoder to this interface.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VulkanCommandEncoder.class)
public interface VulkanCommandEncoderAccessor {
	@Accessor("currentSubmitIndex")
	long iris$getCurrentSubmitIndex();

	@Accessor("completedSubmitIndex")
	long iris$getCompletedSubmitIndex();
}
