// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Each entry is tried in turn with its chance; when none is picked, the default is placed. */
public record RandomFeatureConfiguration(List<Entry> features, Holder<PlacedFeature> defaultFeature) implements FeatureConfiguration {
    public record Entry(Holder<PlacedFeature> feature, float chance) {
    }
}
