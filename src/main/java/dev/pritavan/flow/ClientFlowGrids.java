package dev.pritavan.flow;

import java.util.concurrent.ConcurrentHashMap;

/** Client-side store of baked per-chunk flow grids.
 *  Reads are lock-free: a concurrent map lookup plus a per-thread one-entry
 *  memo, so repeated reads within the same chunk skip the map. */
public final class ClientFlowGrids {
    private ClientFlowGrids() {}

    private static final ConcurrentHashMap<Long, byte[]> GRIDS = new ConcurrentHashMap<>();
    private static final int MAX = 16_384;
    /** Bumped on every grid mutation so the per-thread memo can tell its cached grid is stale. */
    private static volatile int version;
    /** Per-thread one-entry memo of the last grid looked up, so repeated reads
     *  on one thread mostly hit a plain field instead of the map. */
    private static final ThreadLocal<Memo> MEMO = ThreadLocal.withInitial(Memo::new);

    private static final class Memo {
        long key = Long.MIN_VALUE;
        /**
         * -1 never equals version's starting value of 0, so the first lookup on a thread goes to
         * the map even when the key happens to match.
         */
        int version = -1;
        byte[] grid;
    }

    /**
     * Negative cz is masked to its low 32 bits so its sign bits do not overwrite cx in the high
     * half.
     */
    private static long key(int cx, int cz) {
        // Chunk x in the high half, chunk z (as unsigned) in the low half.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /**
     * Stores a received grid. Returns whether the grid's CONTENT actually
     * changed (byte-for-byte compare against whatever was stored for this chunk
     * before, treating "nothing stored yet" as changed).
     */
    public static boolean put(int cx, int cz, byte[] grid) {
        byte[] prev = GRIDS.put(key(cx, cz), grid);
        // Bumped after the map write, so a reader that sees the new version refetches and finds
        // this grid.
        version++;
        boolean changed = prev == null || !java.util.Arrays.equals(prev, grid);
        // Bound the store: when it outgrows MAX, drop an arbitrary slice (concurrent
        // iteration is weakly-consistent, fine for eviction) so a long session doesn't
        // accumulate a grid per visited chunk forever.
        if (GRIDS.size() > MAX) {
            var it = GRIDS.keySet().iterator();
            // Evicts down to MAX - MAX / 4 = 12,288 entries; at 16,385 stored, 4,097 are dropped
            // in one pass.
            while (GRIDS.size() > MAX - MAX / 4 && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        return changed;
    }

    public static void remove(int cx, int cz) {
        GRIDS.remove(key(cx, cz));
        version++;
    }

    public static void clear() {
        // Clears the client RTF underlay, the per-chunk grids and the remesh queue.
        RTFFlowUnderlay.clearClient();
        GRIDS.clear();
        dev.pritavan.flow.FlowRemeshQueue.clear();
        version++;
    }

    public static byte[] gridAt(int cx, int cz) {
        return GRIDS.get(key(cx, cz));
    }

    // Point queries. The (x,z) variants pass Integer.MIN_VALUE as the y.
    /** Grid-lookup with a per-thread one-entry memo keyed on (chunk, version). */
    public static double speedAt(int x, int z) {
        return speedAt(x, Integer.MIN_VALUE, z);
    }

    public static double speedAt(int x, int y, int z) {
        long k = key(x >> 4, z >> 4);
        Memo memo = MEMO.get();
        // The version is read before the map lookup: a mutation landing in between leaves the memo
        // tagged older, so the next call refetches.
        int v = version;
        if (memo.key != k || memo.version != v) {
            memo.grid = GRIDS.get(k);
            memo.key = k;
            memo.version = v;
        }
        return StreamFlowGrid.speedOf(memo.grid, x, z, y);
    }

    public static byte angleAt(int x, int z) {
        return angleAt(x, Integer.MIN_VALUE, z);
    }

    public static byte angleAt(int x, int y, int z) {
        long k = key(x >> 4, z >> 4);
        Memo memo = MEMO.get();
        int v = version;
        if (memo.key != k || memo.version != v) {
            memo.grid = GRIDS.get(k);
            memo.key = k;
            memo.version = v;
        }
        byte[] g = memo.grid;
        // -1 is the no-grid result, the same value RTFFlowUnderlay.angleAt returns for a chunk
        // with nothing stored.
        if (g == null) return StreamFlowGrid.NONE;
        return StreamFlowGrid.angleOf(g, x, z, y);
    }

}
