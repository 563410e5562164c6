// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.biome;

import java.util.Optional;

/** A biome's colours: water always, grass and foliage when they override the climate's colour. */
public record BiomeSpecialEffects(int waterColor, Optional<Integer> grassColorOverride, Optional<Integer> foliageColorOverride) {
    public static BiomeSpecialEffects water(int waterColor) {
        return new BiomeSpecialEffects(waterColor, Optional.empty(), Optional.empty());
    }
}
