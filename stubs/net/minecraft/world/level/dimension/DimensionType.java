// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.dimension;

/** A dimension's shape: build range, sea of the generator aside, and coordinate scale. */
public record DimensionType(double coordinateScale, int minY, int height) {
}
