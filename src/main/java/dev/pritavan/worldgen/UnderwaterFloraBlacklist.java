/*
 * Decides whether a biome must not receive underwater flora. A biome is blocked by the pritavan
 * no_underwater_flora tag, by any tag in the platform's flora blacklist string, or by an id or
 * namespace listed there. The string is parsed again only when it changes, and the results go into
 * volatile fields.
 */
package dev.pritavan.worldgen;

import dev.pritavan.platform.Services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class UnderwaterFloraBlacklist {

    /**
     * Tested before any parsing, so this tag blocks a biome even when the configured string is
     * empty.
     */
    public static final TagKey<Biome> NO_UNDERWATER_FLORA = TagKey.create(
            Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("pritavan", "no_underwater_flora"));

    /**
     * Null at first, so the first refresh parses even an empty spec.
     */
    private static volatile String lastSpec;
    private static volatile Set<ResourceLocation> blockedBiomes = Set.of();
    private static volatile Set<String> blockedNamespaces = Set.of();
    private static volatile List<TagKey<Biome>> blockedTags = List.of();

    private UnderwaterFloraBlacklist() { }

    public static boolean isBlocked(Holder<Biome> biome) {
        if (biome.is(NO_UNDERWATER_FLORA)) return true;
        refresh();
        // Held in a local so a concurrent refresh cannot switch lists during the loop.
        List<TagKey<Biome>> tags = blockedTags;
        for (int i = 0; i < tags.size(); i++) {
            if (biome.is(tags.get(i))) return true;
        }
        Set<ResourceLocation> blocked = blockedBiomes;
        Set<String> namespaces = blockedNamespaces;
        // With no ids or namespaces listed, the key is never unwrapped.
        if (blocked.isEmpty() && namespaces.isEmpty()) return false;
        // Holders without a registry key can only be blocked by a tag.
        ResourceKey<Biome> key = biome.unwrapKey().orElse(null);
        return key != null
                && (blocked.contains(key.location())
                || namespaces.contains(key.location().getNamespace()));
    }

    private static void refresh() {
        String spec = Services.PLATFORM.underwaterFloraBiomeBlacklist();
        if (spec == null) spec = "";
        if (spec.equals(lastSpec)) return;

        Set<ResourceLocation> biomes = new HashSet<>();
        Set<String> namespaces = new HashSet<>();
        List<TagKey<Biome>> tags = new ArrayList<>();
        // For example "#c:is_swamp, minecraft:river, foo:*, bar" yields one tag, the biome
        // minecraft:river and the namespaces foo and bar; blank entries from doubled commas are
        // skipped.
        for (String raw : spec.split(",")) {
            String entry = raw.trim();
            if (entry.isEmpty()) continue;
            if (entry.startsWith("#")) {
                // tryParse yields null for malformed ids, so such entries are silently ignored.
                ResourceLocation tagId = ResourceLocation.tryParse(entry.substring(1));
                if (tagId != null) tags.add(TagKey.create(Registries.BIOME, tagId));
            } else if (entry.endsWith(":*")) {
                namespaces.add(entry.substring(0, entry.length() - 2));
            } else if (entry.indexOf(':') < 0) {
                namespaces.add(entry);
            } else {
                ResourceLocation biome = ResourceLocation.tryParse(entry);
                if (biome != null) biomes.add(biome);
            }
        }

        blockedBiomes = biomes;
        blockedNamespaces = namespaces;
        blockedTags = tags;
        // Set after the collections, so any thread that reads this spec also sees what was parsed
        // from it.
        lastSpec = spec;
    }
}
