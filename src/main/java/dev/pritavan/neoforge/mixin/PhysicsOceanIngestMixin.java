/*
 * Intercepts the physics mod's block-to-byte conversion. When the compat setting is on, it answers
 * 0 for the stream source and flowing fluids before the original conversion runs. Every other
 * state goes through unchanged.
 */
package dev.pritavan.neoforge.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Makes the Physics mod's ocean ingest convert our stream fluids to byte 0.
 */
@Mixin(targets = "net.diebuddies.physics.ocean.BlockToByte", remap = false)
public abstract class PhysicsOceanIngestMixin {

    @Inject(method = "convert", at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private static void pritavan$streamsAreNotOcean(
            net.minecraft.world.level.block.state.BlockState state,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Byte> cir) {
        // Runtime and linkage errors are swallowed, so a failing lookup falls back to the original
        // conversion instead of breaking the ingest.
        try {
            if (!dev.pritavan.compat.PhysicsModCompat.keepOceanOffStreams()) return;
            net.minecraft.world.level.material.Fluid type = state.getFluidState().getType();
            if (type == dev.pritavan.neoforge.fluid.StreamFluids.SOURCE.get()
                    || type == dev.pritavan.neoforge.fluid.StreamFluids.FLOWING.get())
                cir.setReturnValue((byte) 0);
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
