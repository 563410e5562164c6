// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final ModContainer container;
    private final List<Runnable> work = new ArrayList<>();

    public FMLClientSetupEvent(ModContainer container) {
        this.container = container;
    }

    // Queued work runs when the host calls runEnqueuedWork after posting, as on the main thread.
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    public void runEnqueuedWork() {
        List<Runnable> now = List.copyOf(work);
        work.clear();
        for (Runnable r : now) r.run();
    }
}
