// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

// The chunks the client holds, as the host hands them over; a missing chunk reads as an empty one.
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final Holder<Biome> defaultBiome;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    ClientChunkCache(ClientLevel level, Holder<Biome> defaultBiome) {
        this.level = level;
        this.defaultBiome = defaultBiome;
    }

    public void add(LevelChunk chunk) {
        chunks.put(chunk.getPos().toLong(), chunk);
    }

    public void drop(int x, int z) {
        chunks.remove(ChunkPos.asLong(x, z));
    }

    // The chunks held, as ChunkPos longs.
    public java.util.Set<Long> loaded() {
        return java.util.Set.copyOf(chunks.keySet());
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk == null && require) return new LevelChunk(level, new ChunkPos(x, z), defaultBiome);
        return chunk;
    }

    @Override
    public int getLoadedChunksCount() {
        return chunks.size();
    }
}
