package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * A bank feature entry: which features to run, and where they're allowed.
 *
 * <p>There are two independent ways to select where the entry applies, both optional:
 * <ul>
 *   <li>{@code biomes} — a list of specific biome IDs (restricts to exact biomes)</li>
 *   <li>{@code tags} — a list of biome tag keys (restricts to a category of biomes)</li>
 * </ul>
 *
 * <p>Matching rules:
 * <ul>
 *   <li>If the biome id is in {@code exclude_biomes}, or the biome matches any
 *       {@code exclude_tags} entry, the entry never applies (overrides everything).</li>
 *   <li>If both {@code biomes} and {@code tags} are empty, the entry never applies.</li>
 *   <li>If the biome id is in {@code biomes}, the entry applies.</li>
 *   <li>If the biome is tagged with EVERY entry in {@code tags}, the entry applies.</li>
 *   <li>Otherwise (no biomes match, and not all tags match), the entry does not apply.</li>
 * </ul>
 */
public record BankFeature(
        /** Feature IDs to run. */
        List<ResourceLocation> features,

        /** Biome IDs this entry applies to. */
        List<ResourceLocation> biomes,

        /** Biome tags that categorize the allowed biomes. */
        List<TagKey<Biome>> tags,

        /** Biome IDs to exclude. The entry never applies to any biome listed here. */
        List<ResourceLocation> excludeBiomes,

        /** Biome tags to exclude. The entry never applies to biomes with ANY of these tags. */
        List<TagKey<Biome>> excludeTags,

        /** Chance from 0 to 100. */
        int chance
) {

    /**
     * Entries are loaded from a data registry under the pritavan namespace.
     */
    public static final ResourceKey<Registry<BankFeature>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(
                    ResourceLocation.fromNamespaceAndPath("pritavan", "bank_feature"));

    /**
     * Only features is required. The lists default to empty, and chance defaults to 100 within
     * 0..100.
     */
    public static final Codec<BankFeature> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            ResourceLocation.CODEC.listOf().fieldOf("features").forGetter(BankFeature::features),
            ResourceLocation.CODEC.listOf().optionalFieldOf("biomes", List.of()).forGetter(BankFeature::biomes),
            TagKey.codec(Registries.BIOME).listOf().optionalFieldOf("tags", List.of()).forGetter(BankFeature::tags),
            ResourceLocation.CODEC.listOf().optionalFieldOf("exclude_biomes", List.of())
                    .forGetter(BankFeature::excludeBiomes),
            TagKey.codec(Registries.BIOME).listOf().optionalFieldOf("exclude_tags", List.of())
                    .forGetter(BankFeature::excludeTags),
            Codec.intRange(0, 100).optionalFieldOf("chance", 100).forGetter(BankFeature::chance)
    ).apply(inst, BankFeature::new));

    /** True when the entry names its own biomes or tags. */
    public boolean standalone() {
        // An entry with neither biomes nor tags is not standalone, and matches() always rejects
        // it.
        return !biomes.isEmpty() || !tags.isEmpty();
    }

    /** Whether the given biome (by holder & ID) is allowed by this entry. */
    public boolean matches(Holder<Biome> biome, ResourceKey<Biome> biomeKey) {
        // Exclusions override everything.
        if (biomeKey != null && excludeBiomes.contains(biomeKey.location())) return false;
        // Exclude tags still apply when biomeKey is null, but ID lists are checked only with a
        // key.
        for (TagKey<Biome> tag : excludeTags) {
            if (biome.is(tag)) return false;
        }
        // Entry must restrict to something — an empty selector matches nothing.
        if (biomes.isEmpty() && tags.isEmpty()) return false;
        // A specific biome ID match is sufficient regardless of tags.
        if (biomeKey != null && biomes.contains(biomeKey.location())) return true;
        // Otherwise all tags must match.
        if (tags.isEmpty()) return false;
        // Tags combine with AND here, unlike exclude tags, where any single one rejects.
        for (TagKey<Biome> tag : tags) {
            if (!biome.is(tag)) return false;
        }
        // Reached only when tags is non-empty and the biome carries every tag.
        return true;
    }
}
