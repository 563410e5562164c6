// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The top-layer freeze of the chunk at the origin, per column: the top water freezes to ice where the biome there
 * freezes it, and a snow layer is laid on top where the biome is cold enough to snow and the block below holds it.
 */
public class SnowAndFreezeFeature extends Feature<NoneFeatureConfiguration> {
    public SnowAndFreezeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos.MutableBlockPos top = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = context.origin().getX() + dx;
                int z = context.origin().getZ() + dz;
                top.set(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
                below.set(x, top.getY() - 1, z);
                Biome biome = level.getBiome(top).value();
                if (biome.shouldFreeze(level, below, false)) level.setBlock(below, Blocks.ICE.defaultBlockState(), Block.UPDATE_CLIENTS);
                if (biome.coldEnoughToSnow(top) && level.getBlockState(top).isAir() && Blocks.SNOW.defaultBlockState().canSurvive(level, top)) {
                    level.setBlock(top, Blocks.SNOW.defaultBlockState(), Block.UPDATE_CLIENTS);
                    BlockState ground = level.getBlockState(below);
                    if (ground.hasProperty(SnowyDirtBlock.SNOWY)) level.setBlock(below, ground.setValue(SnowyDirtBlock.SNOWY, true), Block.UPDATE_CLIENTS);
                }
            }
        }
        return true;
    }
}
