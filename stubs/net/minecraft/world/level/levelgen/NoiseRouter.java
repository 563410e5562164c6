// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen;

/** The functions a noise generator reads: the six climate values and the final density (solid where > 0). */
public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents,
                          DensityFunction erosion, DensityFunction depth, DensityFunction ridges,
                          DensityFunction finalDensity) {
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(temperature.mapAll(visitor), vegetation.mapAll(visitor), continents.mapAll(visitor),
                erosion.mapAll(visitor), depth.mapAll(visitor), ridges.mapAll(visitor), finalDensity.mapAll(visitor));
    }
}
