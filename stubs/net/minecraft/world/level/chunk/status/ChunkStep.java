// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * One generation stage: brings a chunk to its target status, given the neighbours within
 * dependencyRadius at least at the previous status.
 */
public final class ChunkStep {
    private final ChunkStatus targetStatus;
    private final int dependencyRadius;
    private final ChunkStatusTask task;

    public ChunkStep(ChunkStatus targetStatus, int dependencyRadius, ChunkStatusTask task) {
        this.targetStatus = targetStatus;
        this.dependencyRadius = dependencyRadius;
        this.task = task;
    }

    public ChunkStatus targetStatus() {
        return targetStatus;
    }

    public int dependencyRadius() {
        return dependencyRadius;
    }

    public CompletableFuture<ChunkAccess> apply(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        if (!chunk.getPersistedStatus().isBefore(targetStatus)) return CompletableFuture.completedFuture(chunk);
        return task.doWork(context, this, cache, chunk).thenApply(done -> {
            if (done.getPersistedStatus().isBefore(targetStatus)) done.setPersistedStatus(targetStatus);
            return done;
        });
    }

    @Override
    public String toString() {
        return "ChunkStep[" + targetStatus + "]";
    }
}
