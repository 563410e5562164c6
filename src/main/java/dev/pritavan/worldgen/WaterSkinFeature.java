/*
 * Feature that, when rivers are enabled, passes its chunk's minimum block corner to
 * RiverCarverFeature.skinAllWater, along with the platform's allWaterBanks setting.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.platform.Services;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class WaterSkinFeature extends Feature<NoneFeatureConfiguration> {

    public WaterSkinFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // With rivers off, no water in the chunk is touched.
        if (!Services.PLATFORM.generateRivers()) return false;
        ChunkPos chunk = new ChunkPos(context.origin());
        RiverCarverFeature.skinAllWater(context.level(), chunk.getMinBlockX(), chunk.getMinBlockZ(),
                Services.PLATFORM.allWaterBanks());
        // Returns true whenever rivers are enabled, without checking what skinAllWater changed.
        return true;
    }
}
