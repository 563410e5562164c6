// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** A buried spine of bone blocks with ribs, some blocks below the origin. */
public class FossilFeature extends Feature<NoneFeatureConfiguration> {
    public FossilFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        // Minecraft places one of the fossil structure templates named in its configuration; this
        // stub writes a fixed spine of X-axis bone with Z-axis ribs, 10 to 19 blocks down.
        BlockPos start = context.origin().below(10 + random.nextInt(10));
        if (start.getY() <= level.getMinBuildHeight() + 2) return false;
        int length = 6 + random.nextInt(5);
        for (int i = 0; i < length; i++) {
            BlockPos spine = start.offset(i, 0, 0);
            level.setBlock(spine, Blocks.BONE_BLOCK.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X), Block.UPDATE_CLIENTS);
            if (i % 2 == 1) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dz != 0) level.setBlock(spine.offset(0, Math.abs(dz) == 2 ? -1 : 0, dz),
                            Blocks.BONE_BLOCK.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z), Block.UPDATE_CLIENTS);
                }
            }
        }
        return true;
    }
}
