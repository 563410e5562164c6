// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.neoforge.common.world;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

// A biome's info as the biome modifiers leave it.
public class ModifiableBiomeInfo {
    private BiomeInfo modifiedBiomeInfo;

    /**
     * Null until applyBiomeModifications runs, while NeoForge falls back to the biome's original
     * info.
     */
    public BiomeInfo get() {
        return modifiedBiomeInfo;
    }

    // Runs every modifier on the biome, phase by phase; the result replaces the previous one.
    public BiomeInfo applyBiomeModifications(Holder<Biome> biome, List<BiomeModifier> modifiers) {
        // Starts empty, while NeoForge's builder starts from a copy of the biome's original info.
        BiomeInfo.Builder builder = new BiomeInfo.Builder();
        for (BiomeModifier.Phase phase : BiomeModifier.Phase.values()) {
            for (BiomeModifier modifier : modifiers) modifier.modify(biome, phase, builder);
        }
        modifiedBiomeInfo = builder.build();
        return modifiedBiomeInfo;
    }

    public record BiomeInfo(Map<GenerationStep.Decoration, List<Holder<PlacedFeature>>> features) {
        public static class Builder {
            private final BiomeGenerationSettingsBuilder generationSettings = new BiomeGenerationSettingsBuilder();

            public BiomeGenerationSettingsBuilder getGenerationSettings() {
                return generationSettings;
            }

            public BiomeInfo build() {
                Map<GenerationStep.Decoration, List<Holder<PlacedFeature>>> out = new EnumMap<>(GenerationStep.Decoration.class);
                for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
                    List<Holder<PlacedFeature>> list = generationSettings.getFeatures(step);
                    if (!list.isEmpty()) out.put(step, List.copyOf(list));
                }
                return new BiomeInfo(out);
            }
        }
    }
}
