// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.world.level.levelgen.feature.configurations.RandomFeatureConfiguration;

public class RandomSelectorFeature extends Feature<RandomFeatureConfiguration> {
    public RandomSelectorFeature() {
        // Minecraft reads and writes these configurations as data; this stub's codec fails both
        // ways, so such features can only be built in code.
        super(Codec.of((ops, json) -> DataResult.error(() -> "random_selector configurations are built in code"),
                (ops, value) -> DataResult.error(() -> "random_selector configurations are built in code")));
    }

    @Override
    public boolean place(FeaturePlaceContext<RandomFeatureConfiguration> context) {
        RandomFeatureConfiguration config = context.config();
        for (RandomFeatureConfiguration.Entry entry : config.features()) {
            if (context.random().nextFloat() < entry.chance()) {
                return entry.feature().value().place(context.level(), context.chunkGenerator(), context.random(), context.origin());
            }
        }
        return config.defaultFeature().value().place(context.level(), context.chunkGenerator(), context.random(), context.origin());
    }
}
