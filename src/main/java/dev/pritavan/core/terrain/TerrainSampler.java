/*
 * Describes a source of terrain heights for world columns. Only height is abstract, so a lambda is
 * a full sampler. Every other height query defaults back to height, some through a chain such as
 * groundHeightReal to groundHeightExact to groundHeight to height. By default every column is
 * land, riverSurface is NaN, and batches loop over single calls.
 */
package dev.pritavan.core.terrain;

@FunctionalInterface
public interface TerrainSampler {
    /**
     * Values returned by waterBiomeClass and waterBiomeClassAt.
     */
    public static final int CLASS_LAND = 0;
    public static final int CLASS_RIVER = 1;
    public static final int CLASS_OCEAN = 2;

    default public int waterBiomeClass(int worldX, int worldZ) {
        return CLASS_LAND;
    }

    /**
     * The default ignores worldY.
     */
    default public int waterBiomeClassAt(int worldX, int worldY, int worldZ) {
        return this.waterBiomeClass(worldX, worldZ);
    }

    default public boolean outletBiomeOk(int sx, int seaY, int sz) {
        return true;
    }

    default public double riverSurface(int worldX, int worldZ) {
        return Double.NaN;
    }

    public double height(int worldX, int worldZ);

    default public double surfaceHeight(int worldX, int worldZ) {
        return this.height(worldX, worldZ);
    }

    default public double groundHeight(int worldX, int worldZ) {
        return this.height(worldX, worldZ);
    }

    default public void groundHeightsBatch(int[] xs, int[] zs, double[] out, int n) {
        for (int i = 0; i < n; ++i) {
            out[i] = this.groundHeight(xs[i], zs[i]);
        }
    }

    default public boolean hasEstimate() {
        return false;
    }

    default public boolean useHybridGridFill() {
        return false;
    }

    default public double estimate(int worldX, int worldZ) {
        return this.height(worldX, worldZ);
    }

    default public double groundHeightExact(int worldX, int worldZ) {
        return this.groundHeight(worldX, worldZ);
    }

    default public double groundHeightReal(int worldX, int worldZ) {
        return this.groundHeightExact(worldX, worldZ);
    }

    default public double surfaceHeightReal(int worldX, int worldZ) {
        return this.surfaceHeight(worldX, worldZ);
    }

    default public boolean bakedCalibration() {
        return false;
    }

    default public boolean batchCapable() {
        return false;
    }

    /**
     * Arrays must hold at least n entries; out[i] pairs with xs[i] and zs[i].
     */
    default public void heightsBatch(int[] xs, int[] zs, double[] out, int n) {
        for (int i = 0; i < n; ++i) {
            out[i] = this.height(xs[i], zs[i]);
        }
    }

    /**
     * Only strictly above the height counts as open: with height 64.0, y=64 is closed and y=65
     * open.
     */
    default public boolean openAt(int worldX, int worldY, int worldZ) {
        return worldY > this.height(worldX, worldZ);
    }
}
