// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;

// The biome colour resolvers, and the averaged tint a view gives for a position through them.
public class BiomeColors {
    public static final ColorResolver GRASS_COLOR_RESOLVER = (biome, x, z) -> biome.getGrassColor(x, z);
    public static final ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> biome.getFoliageColor();
    public static final ColorResolver WATER_COLOR_RESOLVER = (biome, x, z) -> biome.getWaterColor();

    private static int getAverageColor(BlockAndTintGetter level, BlockPos pos, ColorResolver resolver) {
        return level.getBlockTint(pos, resolver);
    }

    public static int getAverageGrassColor(BlockAndTintGetter level, BlockPos pos) {
        return getAverageColor(level, pos, GRASS_COLOR_RESOLVER);
    }

    public static int getAverageFoliageColor(BlockAndTintGetter level, BlockPos pos) {
        return getAverageColor(level, pos, FOLIAGE_COLOR_RESOLVER);
    }

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        return getAverageColor(level, pos, WATER_COLOR_RESOLVER);
    }
}
