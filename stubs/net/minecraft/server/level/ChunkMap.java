// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * A level's chunks by position, each generated status by status through its ChunkStep; before a step
 * runs, the neighbours it depends on are brought to the previous status. Features see the 3x3
 * chunks around them (at CARVERS or later) through a WorldGenRegion. A chunk that reaches FULL is
 * announced with ChunkEvent.Load.
 */
public class ChunkMap {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final WorldGenContext context;
    private final Map<Long, GenerationChunkHolder> holders = new ConcurrentHashMap<>();
    private final ChunkStep[] steps;

    /** Makes the chunk objects: plain chunks, or what a listed mod's own mixin makes of them (the host sets it for the mods it plays). */
    public static ChunkFactory chunkFactory = LevelChunk::new;

    public interface ChunkFactory {
        LevelChunk create(Level level, ChunkPos pos, Holder<Biome> defaultBiome);
    }

    ChunkMap(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.context = new WorldGenContext(level, generator);
        List<ChunkStatus> statuses = ChunkStatus.getStatusList();
        this.steps = new ChunkStep[statuses.size()];
        for (ChunkStatus status : statuses) steps[status.getIndex()] = createStep(status);
    }

    private ChunkStep createStep(ChunkStatus status) {
        if (status == ChunkStatus.STRUCTURE_STARTS) {
            return new ChunkStep(status, 0, (ctx, step, cache, chunk) -> {
                ctx.generator().createStructures(level.registryAccess(), level.getChunkSource().getGeneratorState(), chunk);
                return CompletableFuture.completedFuture(chunk);
            });
        }
        if (status == ChunkStatus.STRUCTURE_REFERENCES) {
            return new ChunkStep(status, 8, (ctx, step, cache, chunk) -> {
                ctx.generator().createReferences(new WorldGenRegion(ctx.level(), cache, step, chunk), chunk);
                return CompletableFuture.completedFuture(chunk);
            });
        }
        if (status == ChunkStatus.BIOMES) {
            return new ChunkStep(status, 0, (ctx, step, cache, chunk) -> {
                ctx.generator().createBiomes(level.getChunkSource().randomState(), chunk);
                return CompletableFuture.completedFuture(chunk);
            });
        }
        if (status == ChunkStatus.NOISE) {
            return new ChunkStep(status, 0, (ctx, step, cache, chunk) -> {
                ctx.generator().fillFromNoise(level.getChunkSource().randomState(), chunk);
                return CompletableFuture.completedFuture(chunk);
            });
        }
        if (status == ChunkStatus.SURFACE) {
            return new ChunkStep(status, 0, (ctx, step, cache, chunk) -> {
                ctx.generator().buildSurface(level.getChunkSource().randomState(), chunk);
                return CompletableFuture.completedFuture(chunk);
            });
        }
        if (status == ChunkStatus.FEATURES) {
            return new ChunkStep(status, 1, (ctx, step, cache, chunk) -> {
                ctx.generator().applyBiomeDecoration(new WorldGenRegion(ctx.level(), cache, step, chunk), chunk);
                return CompletableFuture.completedFuture(chunk);
            });
        }
        // Every other status passes the chunk through unchanged; in the game the remaining steps
        // carve caves, compute light and spawn the first mobs, among other work.
        return new ChunkStep(status, 0, (ctx, step, cache, chunk) -> CompletableFuture.completedFuture(chunk));
    }

    GenerationChunkHolder holder(int x, int z) {
        return holders.computeIfAbsent(ChunkPos.asLong(x, z), key -> {
            ChunkPos pos = new ChunkPos(x, z);
            Holder<Biome> biome = generator.getBiomeSource().possibleBiomes().iterator().next();
            return new GenerationChunkHolder(pos, chunkFactory.create(level, pos, biome));
        });
    }

    GenerationChunkHolder existingHolder(int x, int z) {
        return holders.get(ChunkPos.asLong(x, z));
    }

    int countAt(ChunkStatus status) {
        int n = 0;
        for (GenerationChunkHolder holder : holders.values()) if (holder.getPersistedStatus().isOrAfter(status)) n++;
        return n;
    }

    /** Brings the chunk at x, z (and what it depends on) to the status, on the calling thread. */
    synchronized ChunkAccess generate(int x, int z, ChunkStatus target) {
        GenerationChunkHolder holder = holder(x, z);
        ChunkAccess chunk = holder.getLatestChunk();
        while (chunk.getPersistedStatus().isBefore(target)) {
            ChunkStatus next = ChunkStatus.getStatusList().get(chunk.getPersistedStatus().getIndex() + 1);
            ChunkStep step = steps[next.getIndex()];
            int radius = step.dependencyRadius();
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx != 0 || dz != 0) generate(x + dx, z + dz, next.getParent());
                }
            }
            StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(x, z, radius, this::holder);
            ChunkAccess done = step.apply(context, cache, chunk).join();
            if (done.getPersistedStatus().isBefore(next)) done.setPersistedStatus(next);
            chunk = done;
            // The new-chunk flag is always true because chunks here are only ever generated, while
            // the game also loads saved chunks from disk and passes false for those.
            if (next == ChunkStatus.FULL) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, true));
        }
        return chunk;
    }

    /** The chunks that reached FULL. */
    public List<ChunkPos> loaded() {
        List<ChunkPos> out = new ArrayList<>();
        for (GenerationChunkHolder holder : holders.values()) {
            if (holder.getPersistedStatus().isOrAfter(ChunkStatus.FULL)) out.add(holder.getPos());
        }
        return out;
    }

    /** The level's players whose chunk is within the view distance of pos (exactly at its edge when boundaryOnly). */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        int view = level.getServer().getPlayerList().getViewDistance();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            BlockPos at = player.blockPosition();
            int distance = Math.max(Math.abs((at.getX() >> 4) - pos.x), Math.abs((at.getZ() >> 4) - pos.z));
            if (boundaryOnly ? distance == view : distance <= view) out.add(player);
        }
        return out;
    }
}
