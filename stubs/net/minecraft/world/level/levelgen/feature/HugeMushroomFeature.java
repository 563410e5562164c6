// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** A stem on soil under a cap: flat and wide (brown) or a dome (red). */
public class HugeMushroomFeature extends Feature<NoneFeatureConfiguration> {
    private final Block cap;
    private final boolean flat;

    public HugeMushroomFeature(Codec<NoneFeatureConfiguration> codec, Block cap, boolean flat) {
        super(codec);
        this.cap = cap;
        this.flat = flat;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        BlockState ground = level.getBlockState(origin.below());
        // Minecraft reads the cap and stem providers and the cap radius from its configuration and
        // sets each cap block's face properties; here the cap block and shape come from the
        // constructor, and the cap keeps its default state.
        if (!ground.is(Blocks.GRASS_BLOCK) && !ground.is(Blocks.DIRT) && !ground.is(Blocks.MYCELIUM) && !ground.is(Blocks.PODZOL)) return false;
        int height = 4 + random.nextInt(3);
        for (int dy = 0; dy < height; dy++) {
            if (!level.getBlockState(origin.above(dy)).canBeReplaced()) return false;
        }
        for (int dy = 0; dy < height; dy++) level.setBlock(origin.above(dy), Blocks.MUSHROOM_STEM.defaultBlockState(), Block.UPDATE_CLIENTS);
        int radius = flat ? 3 : 2;
        int capBottom = flat ? height : height - 3;
        for (int dy = capBottom; dy <= height; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    boolean edge = Math.abs(dx) == radius || Math.abs(dz) == radius;
                    if (Math.abs(dx) == radius && Math.abs(dz) == radius) continue;
                    if (!flat && dy < height && !edge) continue;
                    BlockPos p = origin.offset(dx, dy, dz);
                    if (level.getBlockState(p).canBeReplaced()) level.setBlock(p, cap.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        return true;
    }
}
