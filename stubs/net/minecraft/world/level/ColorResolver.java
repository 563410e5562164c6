// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
