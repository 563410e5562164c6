package dev.pritavan.flow;

/**
 * Bounded per-drain queue of pending "re-mesh this chunk" requests, so a burst
 * of grid arrivals is spread over several ticks.
 */
public final class FlowRemeshQueue {
    /** Chunks re-meshed per drain. */
    private static final int PER_TICK = 16;
    /**
     * A set, so repeat requests for one chunk collapse into one; insertion order makes drain take
     * the oldest first.
     */
    private static final java.util.LinkedHashSet<Long> PENDING = new java.util.LinkedHashSet<>();
    private FlowRemeshQueue() {}

    public static synchronized void enqueue(int cx, int cz) {
        // Same packing as ClientFlowGrids; the (int) casts in drain recover cx and cz.
        PENDING.add(((long) cx << 32) ^ (cz & 0xFFFFFFFFL));
    }

    /** Drop all pending requests. */
    public static synchronized void clear() {
        PENDING.clear();
    }

    /** Drain at most {@link #PER_TICK} chunks, marking each dirty via the callback. */
    public static void drain(ChunkDirty mark) {
        final long[] batch;
        synchronized (FlowRemeshQueue.class) { // same monitor as enqueue/clear — batch outside mark()
            if (PENDING.isEmpty()) return;
            int n = Math.min(PER_TICK, PENDING.size());
            batch = new long[n];
            var it = PENDING.iterator();
            // Removing through the iterator takes each key out as it is copied into the batch.
            for (int i = 0; i < n; i++) { batch[i] = it.next(); it.remove(); }
        }
        // The dirty-marks run outside our lock, so the callback never nests inside it.
        for (long k : batch) mark.mark((int) (k >> 32), (int) k);
    }

    /** Marks one chunk dirty for re-mesh. */
    public interface ChunkDirty {
        void mark(int cx, int cz);
    }
}
