/*
 * Decides whether a biome must not receive streams. A biome is blocked if it carries the pritavan
 * no_streams tag, carries any tag named in the platform's blacklist string, or has an id or
 * namespace named there. The string is fetched on every check but parsed only when it differs from
 * the last one parsed. The parsed sets and list are swapped into volatile fields that isBlocked
 * reads.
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

public final class StreamBiomeBlacklist {

    /**
     * Checked before the configured list, so a tagged biome is blocked even when the blacklist
     * string is empty.
     */
    public static final TagKey<Biome> NO_STREAMS = TagKey.create(Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("pritavan", "no_streams"));

    /**
     * Starts null, so the first refresh always parses; refresh never passes a null spec to equals.
     */
    private static volatile String lastSpec;
    private static volatile Set<ResourceLocation> blockedBiomes = Set.of();
    private static volatile Set<String> blockedNamespaces = Set.of();
    private static volatile List<TagKey<Biome>> blockedTags = List.of();

    private StreamBiomeBlacklist() {}

    public static boolean isBlocked(Holder<Biome> biome) {
        if (biome.is(NO_STREAMS)) return true;
        refresh();
        // Read into a local so the loop sees one list even if another thread swaps in a new one
        // partway.
        List<TagKey<Biome>> tags = blockedTags;
        for (int i = 0; i < tags.size(); i++) {
            if (biome.is(tags.get(i))) return true;
        }
        Set<ResourceLocation> blocked = blockedBiomes;
        Set<String> namespaces = blockedNamespaces;
        // Skips unwrapping the key when only tags are configured.
        if (blocked.isEmpty() && namespaces.isEmpty()) return false;
        // A direct holder with no registry key cannot match by id or namespace, so it is blocked
        // only through tags.
        ResourceKey<Biome> key = biome.unwrapKey().orElse(null);
        return key != null && (blocked.contains(key.location()) || namespaces.contains(key.location().getNamespace()));
    }

    private static void refresh() {
        String spec = Services.PLATFORM.streamBiomeBlacklist();
        if (spec == null) spec = "";
        if (spec.equals(lastSpec)) return;
        Set<ResourceLocation> biomes = new HashSet<>();
        Set<String> namespaces = new HashSet<>();
        List<TagKey<Biome>> tags = new ArrayList<>();
        // Entries are comma separated and trimmed, for example "#minecraft:is_ocean,
        // minecraft:plains, foo:*, bar" gives the tag is_ocean, the biome plains and the
        // namespaces foo and bar.
        for (String raw : spec.split(",")) {
            String entry = raw.trim();
            if (entry.isEmpty()) continue;
            if (entry.startsWith("#")) {
                // Malformed ids make tryParse return null, and those entries are dropped without
                // warning.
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
        // Written last, so a thread that sees the new spec also sees the collections built from
        // it.
        lastSpec = spec;
    }
}
