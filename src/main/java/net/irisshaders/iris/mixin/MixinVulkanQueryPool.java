/*
 * Keeps query results from being read before the submission that wrote them has finished.
 * iris$markWrite stores each query's last writing submit index, and getValues compares the
 * requested range against the completed submit index.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanQueryPool;

import java.util.Arrays;
import java.util.OptionalLong;

import net.irisshaders.iris.mixinterface.VulkanQueryPoolAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanQueryPool.class)
public class MixinVulkanQueryPool implements VulkanQueryPoolAccess {
	@Shadow
	@Final
	private VulkanDevice device;
	/**
	 * One entry per query, sized in the constructor; an unmarked entry stays 0.
	 */
	@Unique
	private long[] iris$submissions;

	@Inject(method = "<init>", at = @At("TAIL"))
	private void iris$initializeSubmissions(VulkanDevice device, int size, CallbackInfo ci) {
		this.iris$submissions = new long[size];
	}

	@Override
	public void iris$markWrite(int index, long submission) {
		iris$submissions[index] = submission;
	}

	@Inject(method = "getValues", at = @At("HEAD"), cancellable = true)
	private void iris$awaitWrittenSubmission(int index, int count, CallbackInfoReturnable<OptionalLong[]> cir) {
		long completed = ((VulkanCommandEncoderAccessor) device.createCommandEncoder()).iris$getCompletedSubmitIndex();

		for (int i = index; i < index + count; i++) {
			// One pending query blanks the whole range: with completed 5 and a query marked 6, all
			// count results come back empty. If none is newer, the original getValues runs.
			if (iris$submissions[i] > completed) {
				OptionalLong[] pending = new OptionalLong[count];
				Arrays.fill(pending, OptionalLong.empty());
				cir.setReturnValue(pending);
				return;
			}
		}
	}
}
