// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** A cone of packed ice standing in the sea at the origin's column. */
public class IcebergFeature extends Feature<NoneFeatureConfiguration> {
    public IcebergFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        // Minecraft's iceberg reads its block from its configuration and builds a more varied
        // shape; this stub stands a packed ice cone three blocks below sea level, and only over
        // water.
        BlockPos base = new BlockPos(context.origin().getX(), level.getSeaLevel() - 3, context.origin().getZ());
        if (!level.getFluidState(base).is(net.minecraft.world.level.material.Fluids.WATER)) return false;
        int height = 6 + random.nextInt(6);
        int radius = 3 + random.nextInt(2);
        for (int dy = 0; dy < height; dy++) {
            int r = Math.max(0, radius - dy * radius / height);
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz <= r * r) level.setBlock(base.offset(dx, dy, dz), Blocks.PACKED_ICE.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        return true;
    }
}
