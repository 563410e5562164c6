// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** A pond: a flattened bowl dug below the origin, water in its lower part, air above. */
public class LakeFeature extends Feature<NoneFeatureConfiguration> {
    public LakeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        // Minecraft's lake takes its fluid and barrier from its configuration and gives up where
        // the rim meets liquid or open space; this stub digs its water and air bowl without those
        // checks.
        if (origin.getY() <= level.getMinBuildHeight() + 4) return false;
        int rx = 3 + random.nextInt(3);
        int rz = 3 + random.nextInt(3);
        int depth = 4;
        boolean placed = false;
        for (int dx = -rx; dx <= rx; dx++) {
            for (int dz = -rz; dz <= rz; dz++) {
                double d = (dx * dx) / (double) (rx * rx) + (dz * dz) / (double) (rz * rz);
                if (d > 1.0) continue;
                int bottom = (int) Math.round(depth * (1.0 - d));
                for (int dy = -bottom; dy <= 1; dy++) {
                    BlockPos p = origin.offset(dx, dy, dz);
                    level.setBlock(p, dy < 0 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    placed = true;
                }
            }
        }
        return placed;
    }
}
