// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** A biome's placed features, one list per decoration step. */
public class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of());

    private final List<HolderSet<PlacedFeature>> features;

    BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) {
        this.features = List.copyOf(features);
    }

    public List<HolderSet<PlacedFeature>> features() {
        return features;
    }

    public static class PlainBuilder {
        protected final List<List<Holder<PlacedFeature>>> features = new ArrayList<>();

        public PlainBuilder addFeature(GenerationStep.Decoration step, Holder<PlacedFeature> feature) {
            return addFeature(step.ordinal(), feature);
        }

        public PlainBuilder addFeature(int step, Holder<PlacedFeature> feature) {
            while (features.size() <= step) features.add(new ArrayList<>());
            features.get(step).add(feature);
            return this;
        }

        /**
         * Builds feature lists only, while Minecraft's PlainBuilder also gathers carvers into the
         * settings.
         */
        public BiomeGenerationSettings build() {
            List<HolderSet<PlacedFeature>> sets = new ArrayList<>();
            for (List<Holder<PlacedFeature>> step : features) sets.add(HolderSet.direct(step));
            return new BiomeGenerationSettings(sets);
        }
    }
}
