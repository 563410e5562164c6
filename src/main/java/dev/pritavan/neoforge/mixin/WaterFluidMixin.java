/*
 * Makes water's isSame answer true for Stream's source and flowing fluids, so vanilla water logic
 * counts them as the same fluid.
 */
package dev.pritavan.neoforge.mixin;

import dev.pritavan.neoforge.fluid.StreamFluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.WaterFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@link net.minecraft.world.level.material.WaterFluid} treat Stream's source and
 * flowing fluids as the same fluid.
 */
@Mixin(WaterFluid.class)
public class WaterFluidMixin {

    @Inject(method = "isSame", at = @At("HEAD"), cancellable = true)
    private void pritavan$sameAsStream(Fluid fluid, CallbackInfoReturnable<Boolean> cir) {
        // The check compares the registered fluid instances by identity. On a match,
        // setReturnValue at HEAD skips the vanilla method; any other fluid falls through to the
        // vanilla isSame.
        if (fluid == StreamFluids.SOURCE.get() || fluid == StreamFluids.FLOWING.get()) {
            cir.setReturnValue(true);
        }
    }
}
