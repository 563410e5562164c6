// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A dimension on the server: its chunks come from the stem's generator (generated on demand),
 * fluid ticks scheduled on it run when the server ticks it, and its saved data lives under the
 * world folder (data/ for the overworld, dimensions/<ns>/<path>/data/ otherwise).
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionType dimensionType;
    private final ServerChunkCache chunkSource;
    private final long seed;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final PriorityQueue<ScheduledTick> fluidTicks = new PriorityQueue<>();
    private long tickSequence;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelStem stem, long seed) {
        super(dimension, server.registryAccess(), false, stem.type().value().minY(), stem.type().value().height(),
                stem.generator().getSeaLevel());
        this.server = server;
        this.dimensionType = stem.type().value();
        this.seed = seed;
        ChunkGenerator generator = stem.generator();
        NoiseRouter router = generator instanceof NoiseBasedChunkGenerator noise ? noise.router() : emptyRouter();
        RandomState randomState = RandomState.create(router, seed);
        this.chunkSource = new ServerChunkCache(this, generator, randomState,
                ChunkGeneratorStructureState.createForNormal(randomState, seed,
                        server.registryAccess().registryOrThrow(Registries.STRUCTURE_SET).holders().<Holder<StructureSet>>map(h -> h).toList()));
        java.nio.file.Path data = dimension == Level.OVERWORLD
                ? server.getWorldPath(LevelResource.DATA)
                : server.getWorldPath(LevelResource.ROOT).resolve("dimensions").resolve(dimension.location().getNamespace())
                        .resolve(dimension.location().getPath()).resolve("data");
        this.dataStorage = new DimensionDataStorage(data, server.registryAccess());
    }

    private static NoiseRouter emptyRouter() {
        var zero = DensityFunctions.constant(0.0);
        return new NoiseRouter(zero, zero, zero, zero, zero, zero, zero);
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ, chunkSource.randomState().sampler());
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        synchronized (fluidTicks) {
            fluidTicks.add(new ScheduledTick(pos.immutable(), fluid, getGameTime() + delay, tickSequence++));
        }
    }

    /**
     * Advances the game time by one, ticks the entities and runs the fluid ticks that are due. With the
     * game rule doMobSpawning (-Dhost.doMobSpawning or the gamerule command; off unless set), mobs spawn in the loaded chunks around players.
     * Weather set for a number of ticks clears when they have run out.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (weatherTicks > 0 && --weatherTicks == 0) setWeather(false, false, 0);
        if (doMobSpawning) spawnMobs();
        for (net.minecraft.world.entity.Entity entity : List.copyOf(freshEntities)) entity.tick();
        // Players are moved by their client; the server ticks their base state (their tick count).
        for (ServerPlayer player : List.copyOf(players)) player.baseTick();
        List<ScheduledTick> due = new ArrayList<>();
        synchronized (fluidTicks) {
            while (!fluidTicks.isEmpty() && fluidTicks.peek().time() <= gameTime) due.add(fluidTicks.poll());
        }
        for (ScheduledTick tick : due) {
            // As in the game, blocks tick only in chunks whose neighbours are loaded too, so a tick
            // never generates a chunk.
            if (!hasChunksAround(tick.pos().getX() >> 4, tick.pos().getZ() >> 4)) continue;
            FluidState fluid = getFluidState(tick.pos());
            if (fluid.getType() == tick.fluid()) fluid.tick(this, tick.pos());
        }
    }

    /** Ticks left of the weather the weather command set for a duration (0: it lasts until changed). */
    private int weatherTicks;

    /**
     * The weather command, in plain form (no weather cycle, no gradual change): rain at full level, with thunder when
     * thundering, or clear; a positive duration in ticks ends it.
     */
    public void setWeather(boolean raining, boolean thundering, int duration) {
        rainLevel = raining ? 1.0F : 0.0F;
        thunderLevel = thundering ? 1.0F : 0.0F;
        weatherTicks = duration;
    }

    /** The game rule doMobSpawning: -Dhost.doMobSpawning, then what the gamerule command sets. */
    public boolean doMobSpawning = Boolean.getBoolean("host.doMobSpawning");
    private final RandomSource spawnRandom = RandomSource.create(0L);

    private void spawnMobs() {
        int view = server.getPlayerList().getViewDistance();
        for (ServerPlayer player : List.copyOf(players)) {
            int pcx = player.getBlockX() >> 4, pcz = player.getBlockZ() >> 4;
            for (int cx = pcx - view; cx <= pcx + view; cx++) {
                for (int cz = pcz - view; cz <= pcz + view; cz++) {
                    if (hasChunk(cx, cz)) NaturalSpawner.spawnForChunk(this, new ChunkPos(cx, cz), spawnRandom);
                }
            }
        }
    }

    public Iterable<net.minecraft.world.entity.Entity> getAllEntities() {
        return List.copyOf(freshEntities);
    }

    private boolean hasChunksAround(int cx, int cz) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) if (!hasChunk(cx + dx, cz + dz)) return false;
        }
        return true;
    }

    private record ScheduledTick(BlockPos pos, Fluid fluid, long time, long sequence) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick other) {
            int byTime = Long.compare(time, other.time);
            return byTime != 0 ? byTime : Long.compare(sequence, other.sequence);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
