/*
 * Makes the isSame comparisons inside another fluid mod's utility class and its FlowingFluid hooks
 * report false whenever either side is one of the two stream fluids, so those methods treat stream
 * fluids as distinct from every other fluid. One wrapper covers the static utility helpers and the
 * other the instance methods, and both hand off to one shared check. Targets are unremapped string
 * names with require and expect of zero, so an absent mod or method leaves a wrap unapplied
 * instead of failing.
 */
package dev.pritavan.neoforge.mixin;

import dev.pritavan.neoforge.fluid.StreamFluids;

import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * In Flowing Fluids' code, our stream fluids never count as the same as any other fluid.
 */
@Mixin(value = net.minecraft.world.level.material.FlowingFluid.class,
        targets = "traben.flowing_fluids.FFFluidUtils",
        priority = 2000)
public abstract class FlowingFluidsPartnerMixin {

    // Flowing Fluids' utility methods.
    @com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation(
            method = {
                "removeAmountFromFluidAtPosWithRemainder",
                "addAmountToFluidAtPosWithRemainder",
                "canFitIntoFluid",
                "placeConnectedFluidAmountAndPlaceActionAndNotify",
                "placeConnectedFluidAmountAndPlaceActionCanIgnoreStart",
                "collectConnectedFluidAmountAndRemoveAction",
                "displaceFluids",
                "playFlowSound"
            },
            at = @At(value = "INVOKE",
                    target = "isSame(Lnet/minecraft/world/level/material/Fluid;)Z",
                    remap = false),
            require = 0, expect = 0, remap = false)
    private static boolean pritavan$notFFsWaterInUtils(
            Fluid self, Fluid other,
            com.llamalad7.mixinextras.injector.wrapoperation.Operation<Boolean> original) {
        // Static because the wrapped utility helpers are static; the instance wrapper below could
        // not be injected into them.
        return pritavan$partner(self, other, original);
    }

    // Flowing Fluids' simulation hooks on the fluid itself.
    @com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation(
            method = {
                "randomTick",
                "flowing_fluids$checkAndFlowDown",
                "flowing_fluids$canSpreadToOptionallySameOrEmpty"
            },
            at = @At(value = "INVOKE",
                    target = "isSame(Lnet/minecraft/world/level/material/Fluid;)Z",
                    remap = false),
            require = 0, expect = 0, remap = false)
    private boolean pritavan$notFFsWaterInSim(
            Fluid self, Fluid other,
            com.llamalad7.mixinextras.injector.wrapoperation.Operation<Boolean> original) {
        return pritavan$partner(self, other, original);
    }

    /**
     * Returns false if either side is the stream source or stream flowing fluid, even when both
     * are: source against flowing, or source against itself, also gives false.
     */
    private static boolean pritavan$partner(
            Fluid self, Fluid other,
            com.llamalad7.mixinextras.injector.wrapoperation.Operation<Boolean> original) {
        // Identity comparisons against the registered values, read on every call.
        if (self == StreamFluids.SOURCE.get() || self == StreamFluids.FLOWING.get()
                || other == StreamFluids.SOURCE.get() || other == StreamFluids.FLOWING.get())
            return false;
        // Only when neither side is a stream fluid does the original comparison decide.
        return original.call(self, other);
    }
}
