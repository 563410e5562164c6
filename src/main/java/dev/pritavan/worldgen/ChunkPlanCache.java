/*
 * Keeps per-chunk arrays of column plans in one static concurrent map keyed by engine and chunk,
 * shared by all callers. `put` stores and trims, `get` reads without removing, `take` reads and
 * removes, and `snapshot` copies the current values into a new list.
 */
package dev.pritavan.worldgen;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A shared cache of per-chunk column plans, keyed by engine and chunk. Once it grows past its
 * limit, entries are dropped until it is back to three quarters of that size.
 */
public final class ChunkPlanCache {
    private static final int MAX_CACHE_SIZE = 1024;

    private static final ConcurrentHashMap<Key, ColumnPlan[]> PLAN_CACHE = new ConcurrentHashMap<>();

    private ChunkPlanCache() {}

    public static List<ColumnPlan[]> snapshot() {
        return new ArrayList<>(PLAN_CACHE.values());
    }

    private static long chunkKey(int chunkMinX, int chunkMinZ) {
        // Block coordinates are shifted down by 4 so any block in the same 16-wide chunk gives one
        // key. X fills the high 32 bits and Z the low 32. For example, (32, -16) becomes chunk (2,
        // -1), giving (2 << 32) ^ 0xFFFFFFFF.
        return (long) (chunkMinX >> 4) << 32 ^ (long) (chunkMinZ >> 4) & 0xFFFFFFFFL;
    }

    public static void put(RiverEngine engine, int chunkMinX, int chunkMinZ, ColumnPlan[] plans) {
        PLAN_CACHE.put(new Key(engine, chunkKey(chunkMinX, chunkMinZ)), plans);
        if (PLAN_CACHE.size() > MAX_CACHE_SIZE) {
            Iterator<Key> iterator = PLAN_CACHE.keySet().iterator();
            // Past 1024 entries, keys are removed in the map's iteration order, not by age, until
            // at most 768 remain.
            while (PLAN_CACHE.size() > MAX_CACHE_SIZE * 3 / 4 && iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    public static ColumnPlan[] get(RiverEngine engine, int chunkMinX, int chunkMinZ) {
        return PLAN_CACHE.get(new Key(engine, chunkKey(chunkMinX, chunkMinZ)));
    }

    public static ColumnPlan[] take(RiverEngine engine, int chunkMinX, int chunkMinZ) {
        return PLAN_CACHE.remove(new Key(engine, chunkKey(chunkMinX, chunkMinZ)));
    }

    public static void clear() {
        PLAN_CACHE.clear();
    }

    private record Key(RiverEngine engine, long chunk) {}
}
