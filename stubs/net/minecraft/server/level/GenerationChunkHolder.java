// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Holds one chunk while it is generated; the chunk object stays the same through every status. */
public class GenerationChunkHolder {
    private final ChunkPos pos;
    private final ChunkAccess chunk;

    public GenerationChunkHolder(ChunkPos pos, ChunkAccess chunk) {
        this.pos = pos;
        this.chunk = chunk;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public ChunkAccess getLatestChunk() {
        return chunk;
    }

    public ChunkStatus getPersistedStatus() {
        return chunk.getPersistedStatus();
    }

    public ChunkAccess getChunkIfPresent(ChunkStatus status) {
        return chunk.getPersistedStatus().isOrAfter(status) ? chunk : null;
    }
}
