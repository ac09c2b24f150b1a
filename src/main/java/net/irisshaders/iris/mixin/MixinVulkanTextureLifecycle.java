/*
 * Just before a Vulkan GPU texture closes, hands it to the onDeleteTexture hooks of the Vulkan
 * render backend, the texture tracker and the PBR texture manager.
 */
package net.irisshaders.iris.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pbr.TextureTracker;
import net.irisshaders.iris.pbr.texture.PBRTextureManager;
import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.vulkan.VulkanRenderBackend;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanGpuTexture.class)
public class MixinVulkanTextureLifecycle {
    /**
     * HEAD injection, so every hook sees the texture before its own close logic runs.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void iris$releaseTrackedTexture(CallbackInfo callback) {
        VulkanGpuTexture texture = (VulkanGpuTexture) (Object) this;
        // The render backend is cast to VulkanRenderBackend only while Vulkan is active; the other
        // two hooks run under any backend.
        if (GraphicsBackend.isVulkan()) {
            ((VulkanRenderBackend) Iris.getRenderBackend()).onDeleteTexture(texture);
        }
        TextureTracker.INSTANCE.onDeleteTexture(texture);
        PBRTextureManager.INSTANCE.onDeleteTexture(texture);
    }
}
