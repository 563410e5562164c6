// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A dimension: block states live in its chunks (sections of 16^3), which its chunk source hands out.
 * Reads outside the build height answer air; writes there are refused.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final int minBuildHeight;
    private final int height;
    private final int seaLevel;
    protected long gameTime;
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide,
                    int minBuildHeight, int height, int seaLevel) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
        this.seaLevel = seaLevel;
    }

    public abstract ChunkSource getChunkSource();

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getSeaLevel() {
        return seaLevel;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    /**
     * Returns the current rain level whatever partialTick is, while Minecraft's Level interpolates
     * between the previous and current tick; getThunderLevel below likewise skips that for
     * thunder.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * getRainLevel(partialTick);
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) {
        return getChunkSource().getChunk(x, z, status, require);
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, true);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return getChunkSource().hasChunk(x, z);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Gives plain air outside the build height, where Minecraft's Level gives void air.
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Fluids.EMPTY.defaultFluidState();
        return getChunkAt(pos).getFluidState(pos);
    }

    /** Sets a block; with UPDATE_NEIGHBORS the fluids at and around the position are scheduled to flow. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockState old = getChunkAt(pos).setBlockState(pos, state, false);
        if (old == null || old == state) return false;
        // Scheduling fluid ticks is the only side effect here, while Minecraft's Level.setBlock
        // also updates neighbours, shapes, lighting and clients according to the flags.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            scheduleFluidAt(pos);
            for (Direction direction : Direction.values()) scheduleFluidAt(pos.relative(direction));
        }
        return true;
    }

    private void scheduleFluidAt(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY()) || !hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return;
        FluidState fluid = getFluidState(pos);
        if (!fluid.isEmpty()) scheduleTick(pos, fluid.getType(), fluid.getType().getTickDelay(this));
    }

    /**
     * Drops every tick, so fluids scheduled by setBlock never flow, while Minecraft queues them in
     * the level's fluid tick list.
     */
    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Has no case for columns past the horizontal world limit, for which Minecraft's Level
        // returns sea level plus one.
        if (!hasChunk(x >> 4, z >> 4)) return getMinBuildHeight();
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        ChunkAccess chunk = getChunk(quartX >> 2, quartZ >> 2, ChunkStatus.BIOMES, false);
        return chunk != null ? chunk.getNoiseBiome(quartX, quartY, quartZ) : getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
    }

    /** Entities added to the level, in order. */
    protected final java.util.List<net.minecraft.world.entity.Entity> freshEntities = new java.util.ArrayList<>();

    public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) {
        return freshEntities.add(entity);
    }

    /**
     * Does nothing, where Minecraft's Level closes its chunk source.
     */
    @Override
    public void close() {
    }
}
