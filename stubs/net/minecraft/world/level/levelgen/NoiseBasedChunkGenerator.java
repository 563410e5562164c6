// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Terrain from the router's final density: solid where it is above zero. Below the sea level the
 * open column fills with water; the surface step lays grass on dirt above water and dirt or gravel
 * below it (snow comes with the biomes' top-layer freeze).
 */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    private static final int CELL_HEIGHT = 8;

    private final NoiseRouter router;
    private final int seaLevel;
    private final int minY;
    private final int height;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, NoiseRouter router, int seaLevel, int minY, int height) {
        super(biomeSource);
        this.router = router;
        this.seaLevel = seaLevel;
        this.minY = minY;
        this.height = height;
    }

    /** The unseeded router; a level wires it to its seed with RandomState.create. */
    public NoiseRouter router() {
        return router;
    }

    @Override
    public int getSeaLevel() {
        return seaLevel;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getGenDepth() {
        return height;
    }

    /** The highest solid y in the column, found cell by cell from the top, or minY - 1 when none. */
    private int solidTop(int x, int z, RandomState randomState) {
        DensityFunction density = randomState.router().finalDensity();
        int top = minY + height - 1;
        int y = top;
        while (y >= minY && density.compute(new DensityFunction.SinglePointContext(x, y, z)) <= 0.0) y -= CELL_HEIGHT;
        if (y < minY) y = minY - 1;
        for (int up = Math.min(top, y + CELL_HEIGHT - 1); up > y; up--) {
            if (density.compute(new DensityFunction.SinglePointContext(x, up, z)) > 0.0) return up;
        }
        while (y >= minY && density.compute(new DensityFunction.SinglePointContext(x, y, z)) <= 0.0) y--;
        return y;
    }

    private BlockState rawState(int y, int solidTop) {
        // Bedrock only at minY, where Minecraft's overworld lays a ragged bedrock floor over
        // several layers through its surface rules.
        if (y == minY) return Blocks.BEDROCK.defaultBlockState();
        if (y <= solidTop) return Blocks.STONE.defaultBlockState();
        // Every open block below sea level becomes water, with no aquifers as in Minecraft's noise
        // fill.
        if (y < seaLevel) return Blocks.WATER.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        int solidTop = solidTop(x, z, randomState);
        for (int y = Math.max(solidTop, seaLevel - 1); y >= level.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(rawState(y, solidTop))) return y + 1;
        }
        return level.getMinBuildHeight();
    }

    @Override
    public void fillFromNoise(RandomState randomState, ChunkAccess chunk) {
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int solidTop = solidTop(minX + dx, minZ + dz, randomState);
                int top = Math.max(solidTop, seaLevel - 1);
                for (int y = minY; y <= top; y++) {
                    chunk.setBlockState(pos.set(minX + dx, y, minZ + dz), rawState(y, solidTop), false);
                }
            }
        }
    }

    @Override
    public void buildSurface(RandomState randomState, ChunkAccess chunk) {
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = minX + dx;
                int z = minZ + dz;
                // Surface blocks come from fixed height bands with no biome input, whereas
                // Minecraft's buildSurface applies the generator settings' surface rules, which
                // vary by biome.
                int top = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, dx, dz);
                if (top <= minY) continue;
                BlockState cover;
                if (top >= seaLevel - 1) {
                    cover = Blocks.GRASS_BLOCK.defaultBlockState();
                } else {
                    cover = top < seaLevel - 8 ? Blocks.GRAVEL.defaultBlockState() : Blocks.DIRT.defaultBlockState();
                }
                chunk.setBlockState(pos.set(x, top, z), cover, false);
                for (int y = top - 1; y >= top - 3 && y > minY; y--) {
                    chunk.setBlockState(pos.set(x, y, z), Blocks.DIRT.defaultBlockState(), false);
                }
            }
        }
    }
}
