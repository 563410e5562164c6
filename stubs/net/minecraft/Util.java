// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    /**
     * This is a fixed pool of daemon threads, whereas Minecraft builds its background executor on
     * a ForkJoinPool.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 255)), r -> {
                Thread t = new Thread(r, "Worker-Main-" + WORKER_COUNT.getAndIncrement());
                t.setDaemon(true);
                return t;
            });

    private Util() {
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

}
