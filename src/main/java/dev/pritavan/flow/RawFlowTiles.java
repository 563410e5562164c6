package dev.pritavan.flow;

import dev.pritavan.core.diag.MemBytes;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The flow-direction map for the world, kept on disk by {@link RawFlowTileStore} with a small
 * in-memory cache in front of it so that reads stay fast. The cache is only an accelerator over
 * the store; tiles that drop out of it are loaded again on demand.
 */
public final class RawFlowTiles {

    public static final int COLUMNS = 256;
    public static final short NO_SURFACE = Short.MIN_VALUE;

    private RawFlowTiles() {}

    /**
     * One chunk's raw flow data: packed flow directions plus, per column, the surface and bed
     * heights. {@code bedY} may be null.
     */
    public record Tile(byte[] dirX, byte[] dirZ, short[] surfaceY, short[] bedY) {}

    private static final ConcurrentHashMap<Long, Tile> CACHE = new ConcurrentHashMap<>();

    /** Cached flow tiles currently held in memory (a small accelerator, not the store). */
    public static int cacheEntries() { return CACHE.size(); }

    /** Approximate memory held by the in-memory tile cache, in bytes, counting every hash node
     *  and each tile's column arrays. */
    public static long cacheBytes() {
        long bytes = MemBytes.hashMapNodes(CACHE.size()) + CACHE.size() * 40L;
        for (Tile t : CACHE.values()) {
            bytes += tileBytes(t);
        }
        return bytes;
    }

    /** Bytes one tile (column arrays + object header) occupies in the cache. */
    public static long tileBytes(Tile t) {
        return MemBytes.object(16)   // record: four array refs
                + MemBytes.array(t.dirX().length, 1)
                + MemBytes.array(t.dirZ().length, 1)
                + MemBytes.array(t.surfaceY().length, 2)
                + (t.bedY() == null ? 0L : MemBytes.array(t.bedY().length, 2));
    }

    /** Insertion-ordered list of cache keys, for bounded eviction (oldest first). */
    private static final ConcurrentLinkedQueue<Long> ORDER = new ConcurrentLinkedQueue<>();
    /** Max tiles kept in memory at once; older ones stay on disk and are re-read on demand. */
    private static final int MAX_CACHED = 4096;

    private static long key(int cx, int cz) {
        // cx fills the high 32 bits and cz is masked to the low 32, so a negative cz cannot
        // sign-extend over cx. For example, (1, -1) gives 0x1_FFFFFFFF.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /**
     * Stores a chunk's raw flow on disk and in the bounded memory cache.
     */
    public static void put(int cx, int cz, Tile tile) {
        // The tile goes to disk before the cache, so a tile evicted below can always be reloaded
        // by get.
        RawFlowTileStore.store(cx, cz, tile);
        // Only a key new to the cache is queued. Replacing a resident tile keeps its first queue
        // position, so age counts from first insertion.
        if (CACHE.put(key(cx, cz), tile) == null) {
            ORDER.offer(key(cx, cz));
        }
        // Eviction is oldest-inserted first, however often a tile is read. An empty queue ends the
        // loop instead of spinning.
        while (CACHE.size() > MAX_CACHED) {
            Long old = ORDER.poll();
            if (old == null) break;
            CACHE.remove(old);
        }
    }

    /**
     * Returns a chunk's raw flow: from the memory cache if resident, otherwise loaded from its
     * disk tile (and pulled into the cache). Null if no data exists.
     */
    public static Tile get(int cx, int cz) {
        Tile t = CACHE.get(key(cx, cz));
        if (t != null) return t;
        t = RawFlowTileStore.load(cx, cz);
        // A load that returns null is not cached, so a chunk with no data goes to the store on
        // every call.
        if (t != null && CACHE.put(key(cx, cz), t) == null) {
            ORDER.offer(key(cx, cz));
        }
        // This is the same bound as in put, because a load can push the cache past MAX_CACHED too.
        while (CACHE.size() > MAX_CACHED) {
            Long old = ORDER.poll();
            if (old == null) break;
            CACHE.remove(old);
        }
        return t;
    }

    /** Drops the memory cache (the disk store is untouched). */
    public static void clear() {
        // Both structures are cleared so that ORDER holds no keys for tiles that are gone.
        CACHE.clear();
        ORDER.clear();
    }
}
