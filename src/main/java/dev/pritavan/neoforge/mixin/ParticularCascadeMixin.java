/*
 * Cancels another mod's cascade update before it runs whenever the bridge reports the position as
 * belonging to the streams.
 */
package dev.pritavan.neoforge.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Skips Particular's cascade update where the position belongs to our streams.
 */
@Mixin(targets = "com.leclowndu93150.particular.CommonClass", remap = false)
public abstract class ParticularCascadeMixin {

    @Inject(method = "updateCascade", at = @At("HEAD"), cancellable = true, require = 0, expect = 0,
            remap = false)
    private static void pritavan$noCascadeOnStreams(
            net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.material.FluidState fluidState,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // A runtime exception from the check is ignored, and the cascade then runs as usual.
        try { if (dev.pritavan.compat.CascadeBridge.ours(level, pos)) ci.cancel(); }
        catch (RuntimeException ignored) {}
    }
}
