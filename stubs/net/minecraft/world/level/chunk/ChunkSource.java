// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Hands out a level's chunks at a generation status; null when not there and not required. */
public abstract class ChunkSource implements AutoCloseable {
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require);

    public LevelChunk getChunk(int x, int z, boolean load) {
        return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, load);
    }

    public boolean hasChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    public abstract int getLoadedChunksCount();

    @Override
    public void close() {
    }
}
