// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record SimpleRandomFeatureConfiguration(HolderSet<PlacedFeature> features) implements FeatureConfiguration {
}
