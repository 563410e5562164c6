package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.pritavan.neoforge.fluid.StreamFluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Create's {@code FluidDrainingBehaviour.getDrainableFluid} returns this mod's stream fluids;
 * they are swapped to vanilla water with the same amount.
 *
 * <p>{@code require = 0}: Create is optional.
 */
@Mixin(targets = "com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour", remap = false)
public abstract class CreateDrainMixin {

    @ModifyReturnValue(method = "getDrainableFluid", at = @At("RETURN"), require = 0, expect = 0, remap = false)
    private FluidStack pritavan$drainAsWater(FluidStack original) {
        // Null and empty stacks pass through unchanged.
        if (original == null || original.isEmpty()) return original;
        Fluid f = original.getFluid();
        if (f != StreamFluids.SOURCE.get() && f != StreamFluids.FLOWING.get()) return original;
        // Only the amount is carried over to the water stack. Any other data on the original stack
        // is dropped.
        return new FluidStack(Fluids.WATER, original.getAmount());
    }
}
