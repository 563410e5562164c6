package dev.pritavan.worldgen;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * The set of biomes the server's overworld biome source can actually produce, rather than every registered biome.
 */
public final class OverworldBiomes {

    /**
     * A weak reference, so the cache never keeps a stopped server reachable. Servers are compared
     * by identity.
     */
    private static WeakReference<MinecraftServer> cachedServer = new WeakReference<>(null);
    private static Set<ResourceKey<Biome>> overworldBiomeKeys = Set.of();

    private OverworldBiomes() {
    }

    /**
     * Membership in the server's overworld biome source. A null server, or one without an overworld stem, answers
     * false for every biome. The set is recomputed whenever the server changes.
     */
    public static synchronized boolean contains(MinecraftServer server, Holder<Biome> biome) {
        if (server == null) {
            return false;
        }
        if (cachedServer.get() != server) {
            overworldBiomeKeys = collectOverworldBiomes(server);
            cachedServer = new WeakReference<>(server);
        }
        // A holder without a resource key answers false.
        return biome.unwrapKey().map(overworldBiomeKeys::contains).orElse(false);
    }

    private static Set<ResourceKey<Biome>> collectOverworldBiomes(MinecraftServer server) {
        Set<ResourceKey<Biome>> keys = new HashSet<>();
        // lookupOrThrow throws if the LEVEL_STEM registry is absent. A missing overworld stem
        // yields an empty set, which is kept until the server changes.
        server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM)
                .get(LevelStem.OVERWORLD)
                .ifPresent(stem -> stem.value().generator()
                        .getBiomeSource().possibleBiomes()
                        .forEach(biome -> biome.unwrapKey().ifPresent(keys::add)));
        return keys;
    }

}
