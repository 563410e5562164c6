package dev.pritavan.worldgen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;

/**
 * Memoizes uncached noise biome lookups per 4x4x4-block quart, so repeated reads of one quart share a single sample.
 */
public final class QuartBiomeMemo {

    /**
     * A plain HashMap with no locking or eviction, so it is not for concurrent use and entries
     * last as long as the memo.
     */
    private final Map<Long, Holder<Biome>> biomesByQuart = new HashMap<>();

    public Holder<Biome> get(WorldGenLevel level, int x, int y, int z) {
        // The arithmetic shift floors, so blocks -4 to -1 share quart -1.
        int quartX = x >> 2;
        int quartY = y >> 2;
        int quartZ = z >> 2;
        // 24 bits per horizontal axis keep quarts distinct within ±2^23 quarts, about ±33.5
        // million blocks. Y takes the top 16 bits.
        long key = ((long) quartY << 48) ^ ((long) (quartX & 0xFFFFFF) << 24) ^ (quartZ & 0xFFFFFF);
        Holder<Biome> biome = biomesByQuart.get(key);
        if (biome == null) {
            biome = level.getUncachedNoiseBiome(quartX, quartY, quartZ);
            biomesByQuart.put(key, biome);
        }
        return biome;
    }
}
