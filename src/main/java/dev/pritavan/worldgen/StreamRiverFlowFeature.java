/*
 * World-generation feature that rewrites still water in the non-ocean parts of a chunk with
 * direction-specific water states from the platform. A per-level classifier and orientation field
 * give a direction index for each column. Every water block between the water surface and the
 * floor is then replaced. It does nothing unless vanilla river flow is enabled.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class StreamRiverFlowFeature extends Feature<NoneFeatureConfiguration> {

    public StreamRiverFlowFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!Services.PLATFORM.flowVanillaRivers()) return false;
        // If direction 0 already maps to plain water, rewriting would change nothing, so the
        // feature exits; only index 0 is tested.
        if (Services.PLATFORM.streamWaterState(0).is(Blocks.WATER)) return false;

        WorldGenLevel level = context.level();
        RiverFlowField.BiomeClass cls = RiverFlowFields.classifierFor(level.getLevel());
        RiverFlowField.OrientationField field = RiverFlowFields.orientationFor(level.getLevel());

        ChunkPos chunk = new ChunkPos(context.origin());
        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();
        RiverFlowFields.regionSize();

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean carved = false;

        for (int dx = 0; dx < 16; dx++) {
            int x = minX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int z = minZ + dz;
                // Both heights are one above the top block, hence the -1. The surface map counts
                // water and the floor map does not, so surface 64 and floor 60 give oceanY 63 and
                // floorY 59, and the loop visits y 63 to 60.
                int oceanY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                int floorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
                if (oceanY <= floorY) continue;

                cursor.set(x, oceanY, z);
                // The biome is sampled at the water's top block; columns in ocean biomes keep
                // their water.
                if (level.getBiome(cursor).is(BiomeTags.IS_OCEAN)) continue;

                int dirIndex = RiverFlowFields.dirAt(cls, field, x, z);
                // A negative index means the field gives no direction for this column.
                if (dirIndex < 0) continue;
                BlockState water = Services.PLATFORM.streamWaterState(dirIndex);

                for (int y = oceanY; y > floorY; y--) {
                    cursor.set(x, y, z);
                    // Only water is replaced, so other blocks inside the column stay as they are.
                    if (level.getBlockState(cursor).is(Blocks.WATER)) {
                        // Flag 2 sends the change to clients without neighbour block updates.
                        level.setBlock(cursor, water, 2);
                        carved = true;
                    }
                }
            }
        }
        // True only if at least one block was replaced.
        return carved;
    }
}
