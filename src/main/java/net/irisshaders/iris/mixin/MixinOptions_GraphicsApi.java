/*
 * Once the game options are constructed, switches the preferred graphics backend to Vulkan a
 * single time per Iris configuration. It then records in the Iris config that this was done, so
 * later launches keep whatever the user chooses.
 */
package net.irisshaders.iris.mixin;

import java.io.IOException;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.config.IrisConfig;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.PreferredGraphicsApi;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
public abstract class MixinOptions_GraphicsApi {
    @Shadow
    private PreferredGraphicsApi preferredGraphicsBackendFromStartup;

    @Shadow
    public abstract OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend();

    @Shadow
    public abstract void save();

    @Inject(method = "<init>", at = @At("RETURN"))
    private void iris$preferVulkan(CallbackInfo ci) {
        IrisConfig config = Iris.getIrisConfig();
        if (config.hasRunVulkan()) {
            return;
        }

        preferredGraphicsBackend().set(PreferredGraphicsApi.VULKAN);
        // The startup copy is set as well, so it matches the new option value for this session.
        preferredGraphicsBackendFromStartup = PreferredGraphicsApi.VULKAN;
        // The game options are saved before the flag is written. If the Iris config fails to save,
        // the error is only logged and the switch runs again on the next launch.
        save();

        config.setHasRunVulkan(true);
        try {
            config.save();
        } catch (IOException e) {
            Iris.logger.error("failed to save Iris configuration", e);
        }
    }
}
