/*
 * Gives a wetness value for each block position; cohesion is 1.0 everywhere unless overridden.
 */
package dev.pritavan.core.terrain;

@FunctionalInterface
public interface WetnessSampler {
    public double wetness(int worldX, int worldY, int worldZ);

    default public double cohesion(int worldX, int worldY, int worldZ) {
        return 1.0;
    }
}
