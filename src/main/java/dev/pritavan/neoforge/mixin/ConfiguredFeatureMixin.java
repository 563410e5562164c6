package dev.pritavan.neoforge.mixin;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.worldgen.StreamsWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Declines features placed inside the engine's streams and lakes: wide features blocked by a
 * channel, and features at or above the bed of a lake or channel the probe reports.
 */
@Mixin(ConfiguredFeature.class)
public abstract class ConfiguredFeatureMixin {

    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void pritavan$avoidStreams(WorldGenLevel level, ChunkGenerator generator,
            RandomSource random, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        if (!StreamsConfigNeo.generateRivers()) return;
        // This mod's own features are never declined here.
        if (((ConfiguredFeature) (Object) this).feature().getClass().getName().startsWith("dev.pritavan")) return;

        RiverEngine engine = StreamsWorldgen.engine(level);
        // Wide features are declined by column alone, before any height is checked.
        if (StreamsWorldgen.wideFeatureBlocked(engine, ((ConfiguredFeature) (Object) this).feature(), pos.getX(), pos.getZ())) {
            // Returning false reports the feature as not placed.
            cir.setReturnValue(false);
            return;
        }
        // Lake surface in the high half, channel surface in the low half; MIN_VALUE means none.
        long probe = engine.vetoProbeAt(pos.getX(), pos.getZ());
        // The arithmetic shift recovers the signed high half. The int cast at the channel read
        // keeps the low 32 bits.
        int lakeY = (int) (probe >> 32);
        if (lakeY != Integer.MIN_VALUE && pos.getY() <= lakeY) {
            int bedY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, pos.getX(), pos.getZ());
            if (pos.getY() >= bedY) cir.setReturnValue(false); // between the lake bed and its surface
            // Within a lake's height range, the channel half is never consulted, whether the
            // feature was declined or not.
            return;
        }
        int chanY = (int) probe;
        if (chanY == Integer.MIN_VALUE) return;
        int bedY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, pos.getX(), pos.getZ());
        // Features are declined from the lower of the ocean-floor height and one below the channel
        // surface. Bed 60 with channel 63 declines from 60; bed 65 with channel 63 declines from
        // 62.
        if (pos.getY() >= Math.min(bedY, chanY - 1)) {
            cir.setReturnValue(false);
        }
    }
}
