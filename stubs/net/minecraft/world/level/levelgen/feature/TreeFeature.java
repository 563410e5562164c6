// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** An oak: a 4-6 block trunk on soil with a rounded crown of leaves. */
public class TreeFeature extends Feature<NoneFeatureConfiguration> {
    public TreeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        // Minecraft grows trees from a TreeConfiguration with trunk and foliage placers; this stub
        // always grows a fixed-shape oak with default leaf states and turns the soil below to
        // dirt.
        BlockState ground = level.getBlockState(origin.below());
        if (!ground.is(Blocks.GRASS_BLOCK) && !ground.is(Blocks.DIRT) && !ground.is(Blocks.PODZOL)) return false;
        int height = 4 + random.nextInt(3);
        for (int dy = 0; dy <= height + 1; dy++) {
            if (!level.getBlockState(origin.above(dy)).canBeReplaced()) return false;
        }
        level.setBlock(origin.below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int radius = dy >= height ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) == radius && Math.abs(dz) == radius && (dy >= height || random.nextBoolean())) continue;
                    BlockPos leaf = origin.offset(dx, dy, dz);
                    if (level.getBlockState(leaf).canBeReplaced()) {
                        level.setBlock(leaf, Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        for (int dy = 0; dy < height; dy++) {
            level.setBlock(origin.above(dy), Blocks.OAK_LOG.defaultBlockState().setValue(net.minecraft.world.level.block.RotatedPillarBlock.AXIS, Direction.Axis.Y), Block.UPDATE_CLIENTS);
        }
        return true;
    }
}
