package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.RainCount;
import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.worldgen.StreamBiomeBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Two Biome overrides.
 *
 * <p><b>Freezing.</b> {@link Biome#shouldFreeze} checks the fluid type against vanilla water, so
 * the stream fluids are reported to it as {@link Fluids#WATER}.
 *
 * <p><b>Precipitation.</b> For a stamp biome, rain and snow checks are answered by the biome the
 * land probe finds at the position, when that probe returns a different biome.
 */
@Mixin(Biome.class)
public abstract class BiomeMixin {

    // Report stream fluids as vanilla water. Null-safe: a missing fluid state reads as empty.
    @WrapOperation(
            method = "shouldFreeze(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;Z)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;getType()Lnet/minecraft/world/level/material/Fluid;"))
    private Fluid pritavan$streamFreezesLikeWater(FluidState state, Operation<Fluid> original) {
        // A null fluid state reads as empty, which never compares equal to water, so nothing
        // freezes there.
        if (state == null) return Fluids.EMPTY;
        Fluid fluid = state.getType();
        return (fluid == StreamFluids.SOURCE.get() || fluid == StreamFluids.FLOWING.get())
                ? Fluids.WATER : original.call(state);
    }

    /** The biome a column takes snow and rain from, or null to keep this biome's own answer. */
    @Unique
    private static Biome pritavan$localLand(Object self, BlockPos pos) {
        boolean stamp = StreamBiomeBridge.isStamp(self);
        // Every call is counted, stamp or not, because this runs before the early return.
        RainCount.climate(stamp);
        if (!stamp) return null;
        var land = StreamBiomeBridge.landProbe;
        if (land == null) return null;
        // The clock is read only while RainCount.ON is set.
        long t0 = RainCount.ON ? System.nanoTime() : 0L;
        var holder = land.at(pos.getX(), pos.getY(), pos.getZ());
        RainCount.probe(System.nanoTime() - t0);
        // A probe that lands on this same biome yields null. Returning it would call this biome's
        // own method again, re-enter the hook and recurse without end.
        return (holder == null || holder.value() == self) ? null : holder.value();
    }

    @Inject(method = "warmEnoughToRain(Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), cancellable = true)
    private void pritavan$adaptiveWarmEnough(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        Biome land = pritavan$localLand(this, pos);
        // The land biome's own method runs through this hook too. It answers normally unless it is
        // also a stamp.
        if (land != null) cir.setReturnValue(land.warmEnoughToRain(pos));
    }

    @Inject(method = "coldEnoughToSnow(Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), cancellable = true)
    private void pritavan$adaptiveColdEnough(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        Biome land = pritavan$localLand(this, pos);
        if (land != null) cir.setReturnValue(land.coldEnoughToSnow(pos));
    }
}
