// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

/** A server level's chunks: asking for one with require = true generates it up to the status. */
public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;

    ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState, ChunkGeneratorStructureState structureState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.structureState = structureState;
        this.chunkMap = new ChunkMap(level, generator);
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) {
        if (require) return chunkMap.generate(x, z, status);
        GenerationChunkHolder holder = chunkMap.existingHolder(x, z);
        return holder == null ? null : holder.getChunkIfPresent(status);
    }

    @Override
    public int getLoadedChunksCount() {
        // Only chunks whose generation reached FULL are counted, unlike the game, which counts
        // every holder in its chunk map, including chunks still generating.
        return chunkMap.countAt(ChunkStatus.FULL);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return structureState;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
