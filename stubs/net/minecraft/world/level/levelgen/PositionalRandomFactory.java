// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** Derives independent random sources from a position or a name. */
public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);

    RandomSource fromHashOf(String name);

    default RandomSource fromHashOf(ResourceLocation id) {
        return fromHashOf(id.toString());
    }

    RandomSource fromSeed(long seed);
}
