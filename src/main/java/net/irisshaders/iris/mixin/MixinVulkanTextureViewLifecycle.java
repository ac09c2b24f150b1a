/*
 * Just before a Vulkan texture view closes, passes its Vulkan image view handle to the Vulkan
 * render backend's onDeleteTextureView.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanGpuTextureView;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.vulkan.VulkanRenderBackend;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanGpuTextureView.class)
public class MixinVulkanTextureViewLifecycle {
    /**
     * HEAD injection, so the image view handle is read before the view's own close runs.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void iris$releaseFramebuffers(CallbackInfo callback) {
        // The cast to VulkanRenderBackend happens only when GraphicsBackend reports Vulkan; under
        // any other backend, nothing is called.
        if (GraphicsBackend.isVulkan()) {
            ((VulkanRenderBackend) Iris.getRenderBackend())
                .onDeleteTextureView(((VulkanGpuTextureView) (Object) this).vkImageView());
        }
    }
}
