/*
 * Lets Iris begin selected Vulkan render passes through its own render-pass cache, and close world
 * passes that it owns. iris$createRenderPass keeps the descriptor for the length of a normal
 * createRenderPass call. The wrapped vkCmdBeginRenderingKHR sees that descriptor and begins the
 * pass through the Iris cache instead; all other passes keep dynamic rendering. A world pass
 * registered with iris$setWorldPass is taken at the head of submitRenderPass. It is then used to
 * end the pass with vkCmdEndRenderPass and to replace the memory barrier with the pass's own
 * finish step.
 */
package net.irisshaders.iris.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.mixinterface.VulkanWorldPassAccess;
import net.irisshaders.iris.vulkan.VulkanRenderBackend;
import net.irisshaders.iris.vulkan.VulkanWorldCommands;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkRenderingInfo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanCommandEncoder implements VulkanWorldPassAccess {
    @Shadow
    public VulkanRenderPass currentRenderPass;

    @Unique
    private VulkanWorldCommands iris$worldPass;

    /**
     * Carries the pass from the head hook to the two wrapped calls within one submitRenderPass;
     * iris$finishWorldPass clears it.
     */
    @Unique
    private VulkanWorldCommands iris$closingWorldPass;
    /**
     * Non-null only while iris$createRenderPass is running.
     */
    @Unique
    private RenderPassDescriptor iris$creatingPass;
    @Override
    public RenderPassBackend iris$createRenderPass(RenderPassDescriptor descriptor) {
        // Nesting is refused both while a pass is open and while another creation is under way.
        if (currentRenderPass != null || iris$creatingPass != null) {
            throw new IllegalStateException("a render pass is already open");
        }
        iris$creatingPass = descriptor;
        try {
            return ((VulkanCommandEncoder) (Object) this).createRenderPass(descriptor);
        } finally {
            // Cleared in finally so that, if creation throws, later stock render passes are not
            // routed through the cache.
            iris$creatingPass = null;
        }
    }
    @WrapOperation(method = "createRenderPass", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRDynamicRendering;vkCmdBeginRenderingKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/vulkan/VkRenderingInfo;)V"))
    private void iris$beginRenderPass(
        VkCommandBuffer command,
        VkRenderingInfo rendering,
        Operation<Void> original
    ) {
        // A null descriptor means a stock createRenderPass call, which keeps dynamic rendering.
        if (iris$creatingPass == null) {
            original.call(command, rendering);
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ((VulkanRenderBackend) Iris.getRenderBackend())
                .getRenderPassCache()
                .begin(command, stack, iris$creatingPass);
        }
    }

    @Override
    public void iris$setWorldPass(VulkanWorldCommands pass) {
        // Only one world pass may be registered, and it must own the render pass that is currently
        // open.
        if (iris$worldPass != null || !pass.owns(currentRenderPass)) {
            throw new IllegalStateException("invalid Iris world pass ownership");
        }
        this.iris$worldPass = pass;
    }

    @Inject(method = "submitRenderPass", at = @At("HEAD"))
    private void iris$takeWorldPass(CallbackInfo callback) {
        VulkanWorldCommands pass = iris$worldPass;
        iris$worldPass = null;
        // The pass is kept only if it still owns the current render pass. Otherwise both the end
        // call and the barrier use stock behavior.
        iris$closingWorldPass = pass != null && pass.owns(currentRenderPass) ? pass : null;
    }

    @WrapOperation(method = "submitRenderPass", at = @At(
        value = "INVOKE",
        target = "Lorg/lwjgl/vulkan/KHRDynamicRendering;vkCmdEndRenderingKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;)V"
    ))
    private void iris$endRenderPass(VkCommandBuffer command, Operation<Void> original) {
        // The pass must also report itself as owned; if not, the dynamic-rendering end runs
        // instead.
        if (iris$closingWorldPass != null && iris$closingWorldPass.isOwned()) {
            VK10.vkCmdEndRenderPass(command);
        } else {
            original.call(command);
        }
    }

    @WrapOperation(method = "submitRenderPass", at = @At(
        value = "INVOKE",
        target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanCommandEncoder;memoryBarrier(Lorg/lwjgl/system/MemoryStack;)V"
    ))
    private void iris$finishWorldPass(
        VulkanCommandEncoder encoder,
        MemoryStack stack,
        Operation<Void> original
    ) {
        VulkanWorldCommands pass = iris$closingWorldPass;
        iris$closingWorldPass = null;
        // Without a world pass the stock barrier runs; with one, the pass's finish replaces it.
        if (pass == null) {
            original.call(encoder, stack);
        } else {
            pass.finish(stack);
        }
    }
}
