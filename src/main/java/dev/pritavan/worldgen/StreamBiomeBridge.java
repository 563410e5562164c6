/*
 * Static state shared across world generation: the current stream biome, its river spawn settings,
 * an optional land probe and a set of recorded stamp biomes. set and noteStamp fill this state,
 * isStamp tests a biome against it, and clear resets all of it. memoised wraps a land probe in a
 * per-thread cache keyed by 4-block cells.
 */
package dev.pritavan.worldgen;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

public final class StreamBiomeBridge {

    public static volatile Biome ours;

    public static volatile MobSpawnSettings riverSpawns;

    public static volatile LandProbe landProbe;

    /**
     * Holds biome values rather than holders, so isStamp can test a raw Biome object.
     */
    public static final Set<Biome> stamped = ConcurrentHashMap.newKeySet();

    public interface LandProbe {
        Holder<Biome> at(int x, int y, int z);
    }

    /**
     * Each thread gets its own cache, so lookups need no locking; the cache lives as long as the
     * returned probe.
     */
    public static LandProbe memoised(LandProbe base) {
        ThreadLocal<QuartMemo> memo = ThreadLocal.withInitial(QuartMemo::new);
        return (x, y, z) -> memo.get().lookup(base, x, y, z);
    }

    private static final class QuartMemo {
        private static final int CACHE_SIZE = 1024;
        private final long[] cachedKeys = new long[CACHE_SIZE];
        private final Holder<Biome>[] cachedHolders = new Holder[CACHE_SIZE];

        QuartMemo() {
            // Slots start at Long.MIN_VALUE so an empty slot does not match the key of cell 0,0,0,
            // which is 0.
            Arrays.fill(cachedKeys, Long.MIN_VALUE);
        }

        Holder<Biome> lookup(LandProbe base, int x, int y, int z) {
            // Packs x>>2 into 22 bits, y>>2 into 20 bits and z>>2 into 22 bits, so every block in
            // one 4x4x4 cell shares a key; for x=5, y=-3, z=9 the cells are 1, -1 (masked to
            // 0xFFFFF) and 2.
            long key = ((long) ((x >> 2) & 0x3FFFFF) << 42)
                    | ((long) ((y >> 2) & 0xFFFFF) << 22)
                    | ((long) ((z >> 2) & 0x3FFFFF));
            // The multiply and the fold of high bits spread neighbouring cells across slots; the
            // mask gives 0 to 1023 only because CACHE_SIZE is a power of two.
            long h = key * 0x9E3779B97F4A7C15L;
            int slot = (int) (h ^ (h >>> 29)) & (CACHE_SIZE - 1);
            // One key per slot: a miss overwrites the slot and evicts the cell stored there
            // before.
            if (cachedKeys[slot] == key) return cachedHolders[slot];
            // Only the first block asked for in a cell is probed; later blocks in that cell get
            // the same holder.
            Holder<Biome> holder = base.at(x, y, z);
            cachedKeys[slot] = key;
            cachedHolders[slot] = holder;
            return holder;
        }
    }

    /**
     * Records only keyed holders in the pritavan namespace. Null and unkeyed holders are
     * ignored.
     */
    public static void noteStamp(Holder<Biome> holder) {
        if (holder != null && holder.unwrapKey()
                .map(k -> "pritavan".equals(k.location().getNamespace()))
                .orElse(false)) {
            stamped.add(holder.value());
        }
    }

    public static boolean isStamp(Object biome) {
        // The null check stops a null argument from matching while ours is still null.
        return biome != null && (biome == ours || stamped.contains(biome));
    }

    private StreamBiomeBridge() {}

    public static void set(Biome biome, MobSpawnSettings spawns) {
        // Calling again with the same biome keeps the earlier spawn settings; only a different
        // biome replaces both.
        if (ours != biome) {
            ours = biome;
            riverSpawns = spawns;
        }
    }

    /**
     * Also resets landProbe, which set never touches.
     */
    public static void clear() {
        ours = null;
        riverSpawns = null;
        landProbe = null;
        stamped.clear();
    }
}
