// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration;

public class SimpleRandomSelectorFeature extends Feature<SimpleRandomFeatureConfiguration> {
    public SimpleRandomSelectorFeature() {
        // Minecraft reads and writes these configurations as data; this stub's codec fails both
        // ways, so they exist only when built in code.
        super(Codec.of((ops, json) -> DataResult.error(() -> "simple_random_selector configurations are built in code"),
                (ops, value) -> DataResult.error(() -> "simple_random_selector configurations are built in code")));
    }

    @Override
    public boolean place(FeaturePlaceContext<SimpleRandomFeatureConfiguration> context) {
        int size = context.config().features().size();
        if (size == 0) return false;
        var chosen = context.config().features().get(context.random().nextInt(size));
        return chosen.value().place(context.level(), context.chunkGenerator(), context.random(), context.origin());
    }
}
