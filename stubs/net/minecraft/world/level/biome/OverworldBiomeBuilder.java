// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * The stand-in overworld's biomes and where they go: sea where continentalness is low (deep further
 * out, frozen when cold), rivers along the ridge noise's zero line, and on land snowy plains when
 * cold, forest when humid, plains otherwise. Each lists the top-layer freeze (ice and snow where its climate is cold).
 */
public final class OverworldBiomeBuilder {
    private static final Climate.Parameter FULL = Climate.Parameter.span(-2.0F, 2.0F);
    private static final Climate.Parameter COLD = Climate.Parameter.span(-2.0F, -0.45F);
    private static final Climate.Parameter NOT_COLD = Climate.Parameter.span(-0.45F, 2.0F);
    private static final Climate.Parameter DEEP_SEA = Climate.Parameter.span(-2.0F, -0.4F);
    private static final Climate.Parameter SEA = Climate.Parameter.span(-0.4F, -0.02F);
    private static final Climate.Parameter ANY_SEA = Climate.Parameter.span(-2.0F, -0.02F);
    private static final Climate.Parameter LAND = Climate.Parameter.span(-0.02F, 2.0F);
    private static final Climate.Parameter VALLEY = Climate.Parameter.span(-0.04F, 0.04F);
    private static final BiomeGenerationSettings FREEZE = new BiomeGenerationSettings.PlainBuilder().addFeature(
            GenerationStep.Decoration.TOP_LAYER_MODIFICATION, Holder.direct(new PlacedFeature(Holder.direct(
                    new ConfiguredFeature<>(Feature.FREEZE_TOP_LAYER, NoneFeatureConfiguration.INSTANCE)), List.of()))).build();

    private OverworldBiomeBuilder() {}

    /**
     * All eight biomes get precipitation and the one shared freeze feature, and differ only in
     * temperature, downfall, water colour and river spawns.
     */
    public static void bootstrap(Registry<Biome> biomes) {
        register(biomes, Biomes.PLAINS, 0.8F, 0.4F, 4159204);
        register(biomes, Biomes.FOREST, 0.7F, 0.8F, 4159204);
        register(biomes, Biomes.SNOWY_PLAINS, 0.0F, 0.5F, 4159204);
        register(biomes, Biomes.RIVER, 0.5F, 0.5F, 4159204, riverSpawns());
        register(biomes, Biomes.FROZEN_RIVER, 0.0F, 0.5F, 3750089, riverSpawns());
        register(biomes, Biomes.OCEAN, 0.5F, 0.5F, 4159204);
        register(biomes, Biomes.DEEP_OCEAN, 0.5F, 0.5F, 4159204);
        register(biomes, Biomes.FROZEN_OCEAN, 0.0F, 0.5F, 3750089);
    }

    private static void register(Registry<Biome> biomes, ResourceKey<Biome> key, float temperature, float downfall, int water) {
        register(biomes, key, temperature, downfall, water, MobSpawnSettings.EMPTY);
    }

    private static void register(Registry<Biome> biomes, ResourceKey<Biome> key, float temperature, float downfall, int water,
                                 MobSpawnSettings spawns) {
        Registry.register(biomes, key, new Biome.BiomeBuilder().hasPrecipitation(true).temperature(temperature)
                .downfall(downfall).specialEffects(BiomeSpecialEffects.water(water)).mobSpawnSettings(spawns).generationSettings(FREEZE).build());
    }

    /** Rivers' own mobs: drowned in their water. */
    private static MobSpawnSettings riverSpawns() {
        return new MobSpawnSettings.Builder()
                .addSpawn(MobCategory.MONSTER, new MobSpawnSettings.SpawnerData(EntityType.DROWNED, 100, 1, 1)).build();
    }

    /** Earlier entries win ties, so rivers come before the land biomes they cut through. */
    public static Climate.ParameterList<Holder<Biome>> parameters(Registry<Biome> biomes) {
        // The game's builder passes a much larger table, also split by erosion and depth, to a
        // consumer of resource keys. Here eight entries go into one list.
        List<Pair<Climate.ParameterPoint, Holder<Biome>>> list = new ArrayList<>();
        add(list, biomes, Biomes.FROZEN_OCEAN, COLD, FULL, ANY_SEA, FULL);
        add(list, biomes, Biomes.DEEP_OCEAN, NOT_COLD, FULL, DEEP_SEA, FULL);
        add(list, biomes, Biomes.OCEAN, NOT_COLD, FULL, SEA, FULL);
        add(list, biomes, Biomes.FROZEN_RIVER, COLD, FULL, LAND, VALLEY);
        add(list, biomes, Biomes.RIVER, NOT_COLD, FULL, LAND, VALLEY);
        add(list, biomes, Biomes.SNOWY_PLAINS, COLD, FULL, LAND, FULL);
        add(list, biomes, Biomes.FOREST, NOT_COLD, Climate.Parameter.span(0.1F, 2.0F), LAND, FULL);
        add(list, biomes, Biomes.PLAINS, NOT_COLD, Climate.Parameter.span(-2.0F, 0.1F), LAND, FULL);
        return new Climate.ParameterList<>(list);
    }

    private static void add(List<Pair<Climate.ParameterPoint, Holder<Biome>>> list, Registry<Biome> biomes, ResourceKey<Biome> key,
                            Climate.Parameter temperature, Climate.Parameter humidity, Climate.Parameter continentalness,
                            Climate.Parameter weirdness) {
        // Erosion and depth span everything and offset is zero, so caves never change the biome,
        // unlike the game's surface entries, which pin depth to a point.
        list.add(Pair.of(Climate.parameters(temperature, humidity, continentalness, FULL, FULL, weirdness, 0.0F),
                biomes.getHolderOrThrow(key)));
    }
}
