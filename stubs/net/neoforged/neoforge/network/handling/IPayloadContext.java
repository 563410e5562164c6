// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

// Handed to a payload handler by the side that received the payload; enqueued work runs on that
// side's main thread.
public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable task);
}
