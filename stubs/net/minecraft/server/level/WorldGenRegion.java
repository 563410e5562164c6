// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** The chunks around one being generated, as a level: reads and writes outside them fail. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final StaticCache2D<GenerationChunkHolder> cache;
    private final ChunkAccess center;
    private final int radius;
    private final RandomSource random;

    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep step, ChunkAccess center) {
        this.level = level;
        this.cache = cache;
        this.center = center;
        this.radius = step.dependencyRadius();
        ChunkPos pos = center.getPos();
        // The random is seeded from the world seed mixed with the centre chunk's packed position,
        // whereas the game derives a region's random from the level's random state, so rolls here
        // differ from the game's.
        this.random = new XoroshiroRandomSource(level.getSeed() ^ ChunkPos.asLong(pos.x, pos.z) * 0x9E3779B97F4A7C15L);
    }

    private boolean inRegion(int x, int z) {
        ChunkPos c = center.getPos();
        return Math.abs(x - c.x) <= radius && Math.abs(z - c.z) <= radius;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) {
        if (inRegion(x, z)) {
            ChunkAccess chunk = cache.get(x, z).getChunkIfPresent(status);
            if (chunk != null || !require) return chunk;
            throw new IllegalStateException("Chunk [" + x + ", " + z + "] of region " + center.getPos() + " is not at " + status);
        }
        if (!require) return null;
        throw new IllegalStateException("We are asking a region for a chunk out of bound: [" + x + ", " + z + "] around " + center.getPos());
    }

    /** Any chunk of the region, whatever its status. */
    @Override
    public ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.EMPTY, true);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return inRegion(x, z);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.EMPTY, true).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.EMPTY, true).getFluidState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        // Any chunk in the region can be written here and flags are ignored, whereas the game
        // refuses writes beyond the step's write radius and also handles block entities and
        // post-processing.
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.EMPTY, true);
        BlockState old = chunk.setBlockState(pos, state, false);
        if (old != null && !state.getFluidState().isEmpty()) {
            scheduleTick(pos, state.getFluidState().getType(), state.getFluidState().getType().getTickDelay(this));
        }
        return old != null;
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        // Fluid ticks go to the server level's queue here, whereas the game keeps ticks scheduled
        // during generation in each chunk's own tick list.
        level.scheduleTick(pos, fluid, delay);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4, ChunkStatus.EMPTY, true).getHeight(type, x & 15, z & 15) + 1;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        ChunkAccess chunk = getChunk(quartX >> 2, quartZ >> 2, ChunkStatus.BIOMES, false);
        return chunk != null ? chunk.getNoiseBiome(quartX, quartY, quartZ) : getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return level.getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public long getGameTime() {
        return level.getGameTime();
    }

    @Override
    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}
