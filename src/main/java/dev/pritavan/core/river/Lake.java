package dev.pritavan.core.river;

import dev.pritavan.core.math.Hashing;

/**
 * A lake: water level plus a bit mask of covered cells on a grid with step {@code spacing}.
 *
 * <p>The mask is a {@code long[]} with one bit per cell at index {@code z*cellsWide + x}.
 *
 * <p>Two modes depending on the dig depth:
 * <ul>
 *   <li>{@code digDepth > 0} — wetness equals mask coverage ({@link #covers}).</li>
 *   <li>{@code digDepth == 0} — wetness comes from a smoothed, noise-warped coverage
 *       ({@link #coverageSmooth}) that may reach up to {@link #reachCells} cells beyond the mask.</li>
 * </ul>
 */
public final class Lake {

    private final int level;
    private final int digDepth;
    private final int spacing;
    private final int cellMinX, cellMinZ;
    private final int cellsWide, cellsHigh;
    private final long[] mask;

    /** Shore rounding in blocks; 0 disables blurring of the mask. */
    private final int rounding;

    /** Default rounding, configurable via {@code -Dpritavan.lakerounding}. */
    public static final int DEFAULT_ROUNDING =
            Math.max(0, Integer.getInteger("pritavan.lakerounding", 6));

    /** Cap on the blur sigma as a fraction of the lake's equivalent radius in cells. */
    private static final double REACH_FACTOR = 0.35;

    /** Gaussian blur sigma in cells; 0 when no blur is applied. */
    private final double blurSigma;

    /** Blur kernel radius in cells. */
    private final int reachRadius;

    /** Lazily computed blurred mask. */
    private volatile float[] smoothed;

    /** Warp amplitude is {@code spacing * SMOOTH_SPAN / CELL_SPAN_FACTOR}. */
    private static final double SMOOTH_SPAN = 4.0;
    private static final double CELL_SPAN_FACTOR = 3.0;
    private static final int HASH_CELL_SIZE = 16;
    private static final int PAD_CELLS = 2;

    public Lake(int level, int digDepth, int spacing,
                int cellMinX, int cellMinZ, int cellsWide, int cellsHigh, long[] mask) {
        this(level, digDepth, spacing, cellMinX, cellMinZ, cellsWide, cellsHigh, mask, 0);
    }

    public Lake(int level, int digDepth, int spacing,
                int cellMinX, int cellMinZ, int cellsWide, int cellsHigh, long[] mask, int rounding) {
        this.level = level;
        this.digDepth = digDepth;
        this.spacing = spacing;
        this.cellMinX = cellMinX;
        this.cellMinZ = cellMinZ;
        this.cellsWide = cellsWide;
        this.cellsHigh = cellsHigh;
        this.mask = mask;
        // A negative rounding counts as 0 and disables blurring.
        this.rounding = Math.max(0, rounding);
        // Blur only undug lakes; the sigma is limited relative to the lake's size and
        // dropped entirely when it would be too small to matter.
        double sigma = 0.0;
        // spacing > 0 guards the division below; dug lakes are never blurred.
        if (digDepth == 0 && this.rounding > 0 && spacing > 0) {
            long bits = 0;
            for (long word : mask) {
                bits += Long.bitCount(word);
            }
            // Radius of a disc with the same number of set cells: 100 cells give about 5.64, which
            // caps sigma at about 1.97.
            double radius = Math.sqrt(bits / Math.PI);
            // Example: rounding 6 and spacing 4 give 1.5 cells, below that cap.
            sigma = Math.min((double) this.rounding / spacing, REACH_FACTOR * radius);
            if (sigma < 0.5) {
                sigma = 0.0;
            }
        }
        this.blurSigma = sigma;
        // The kernel reaches two sigmas, so sigma 1.5 gives a radius of 3 cells.
        this.reachRadius = sigma > 0.0 ? (int) Math.ceil(2.0 * sigma) : 0;
    }

    /** Shore rounding in blocks. */
    public int rounding() {
        return rounding;
    }

    /** How many cells beyond the mask {@link #wetAt} may report water. */
    public int reachCells() {
        return PAD_CELLS + reachRadius;
    }

    /** Water surface level. */
    public int level() {
        return level;
    }

    /** Dig depth; 0 for lakes that are not dug. */
    public int digDepth() {
        return digDepth;
    }

    /** Whether the grid cell nearest to the point is set in the mask. */
    public boolean covers(int x, int z) {
        // Adding half a spacing before floorDiv rounds to the nearest cell: with spacing 4,
        // offsets 5 and 6 map to cells 1 and 2. A zero spacing throws ArithmeticException.
        int cellX = Math.floorDiv(x - cellMinX + (spacing >> 1), spacing);
        int cellZ = Math.floorDiv(z - cellMinZ + (spacing >> 1), spacing);
        if (cellX < 0 || cellX >= cellsWide || cellZ < 0 || cellZ >= cellsHigh) {
            return false;
        }
        int index = cellZ * cellsWide + cellX;
        // index >>> 6 picks the 64-bit word and index & 63 picks the bit; index 130 is bit 2 of
        // word 2.
        return (mask[index >>> 6] & (1L << (index & 63))) != 0L;
    }

    /** Whether any mask cell within {@code cellRadius} cells of the point's cell is set. */
    public boolean coversWithin(int x, int z, int cellRadius) {
        int cellX = Math.floorDiv(x - cellMinX + (spacing >> 1), spacing);
        int cellZ = Math.floorDiv(z - cellMinZ + (spacing >> 1), spacing);
        // The loop bounds are clamped to the grid, so a point outside it scans only the cells that
        // exist.
        for (int cz = Math.max(0, cellZ - cellRadius); cz <= Math.min(cellsHigh - 1, cellZ + cellRadius); cz++) {
            for (int cx = Math.max(0, cellX - cellRadius); cx <= Math.min(cellsWide - 1, cellX + cellRadius); cx++) {
                int index = cz * cellsWide + cx;
                if ((mask[index >>> 6] & (1L << (index & 63))) != 0L) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the block column is under water:
     * <ul>
     *   <li>dug lakes — mask coverage ({@link #covers});</li>
     *   <li>otherwise — {@link #coverageSmooth} above 0.5, within {@link #reachCells} of the mask.</li>
     * </ul>
     */
    public boolean wetAt(int x, int z) {
        if (digDepth > 0) {
            return covers(x, z);
        }
        // Outside the reach around the mask the smoothed coverage cannot exceed 0.5.
        int cellX = Math.floorDiv(x - cellMinX + (spacing >> 1), spacing);
        int cellZ = Math.floorDiv(z - cellMinZ + (spacing >> 1), spacing);
        int reach = reachCells();
        if (cellX < -reach || cellX >= cellsWide + reach || cellZ < -reach || cellZ >= cellsHigh + reach) {
            return false;
        }
        return coverageSmooth(x, z) > 0.5;
    }

    /**
     * Whether the point, or any grid cell origin within {@code radius} cells of it, is wet.
     */
    public boolean wetWithin(int x, int z, int radius) {
        // A cheap mask scan rejects points that are too far from any set cell before the costlier
        // wetAt calls.
        if (!coversWithin(x, z, radius + reachCells())) {
            return false;
        }
        if (wetAt(x, z)) {
            return true;
        }
        int cellX = Math.floorDiv(x - cellMinX + (spacing >> 1), spacing);
        int cellZ = Math.floorDiv(z - cellMinZ + (spacing >> 1), spacing);
        for (int dz = cellZ - radius; dz <= cellZ + radius; dz++) {
            for (int dx = cellX - radius; dx <= cellX + radius; dx++) {
                // Only cell origins are tested, not every block between them.
                if (wetAt(cellMinX + dx * spacing, cellMinZ + dz * spacing)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Smooth coverage in 0…1: the point is warped by value noise, then the (blurred when
     * {@link #blurSigma} is set) mask is sampled with smoothstep-weighted bilinear interpolation.
     */
    public double coverageSmooth(int x, int z) {
        // The seed depends only on the lake's origin, so each lake gets a fixed warp pattern.
        long seed = (cellMinX * 341873128712L) ^ (cellMinZ * 132897987541L);
        // Each axis shifts by (noise - 0.5) * 2 * spread; spacing 4 gives a spread of about 5.33
        // blocks.
        double spread = SMOOTH_SPAN * spacing / CELL_SPAN_FACTOR;
        double warpedX = x + (smoothNoise(seed, x, z, 3) - 0.5) * 2.0 * spread;
        double warpedZ = z + (smoothNoise(seed, x, z, 4) - 0.5) * 2.0 * spread;

        // No half-spacing offset here, because the interpolation runs between cell origins.
        double gx = (warpedX - cellMinX) / spacing;
        double gz = (warpedZ - cellMinZ) / spacing;
        int cellX = (int) Math.floor(gx);
        int cellZ = (int) Math.floor(gz);
        double fx = gx - cellX;
        double fz = gz - cellZ;
        // Smoothstep eases the weights; fx 0.25 gives 0.15625.
        double sx = fx * fx * (3.0 - 2.0 * fx);
        double sz = fz * fz * (3.0 - 2.0 * fz);

        double v00, v10, v01, v11;
        // reachRadius is positive exactly when blurSigma is, so the blurred grid exists only for
        // blurred lakes.
        if (reachRadius > 0) {
            // Rounding active: sample the blurred mask.
            float[] grid = blurredGrid();
            v00 = gridAt(grid, cellX, cellZ);
            v10 = gridAt(grid, cellX + 1, cellZ);
            v01 = gridAt(grid, cellX, cellZ + 1);
            v11 = gridAt(grid, cellX + 1, cellZ + 1);
        } else {
            v00 = cellValue(cellX, cellZ);
            v10 = cellValue(cellX + 1, cellZ);
            v01 = cellValue(cellX, cellZ + 1);
            v11 = cellValue(cellX + 1, cellZ + 1);
        }
        return (v00 * (1 - sx) + v10 * sx) * (1 - sz) + (v01 * (1 - sx) + v11 * sx) * sz;
    }

    /** Value noise in 0…1 over {@link #HASH_CELL_SIZE}-block cells, using {@link Hashing}. */
    private static double smoothNoise(long seed, int x, int z, int salt) {
        int cellX = Math.floorDiv(x, HASH_CELL_SIZE);
        int cellZ = Math.floorDiv(z, HASH_CELL_SIZE);
        // floorDiv keeps the fraction in [0, 1) for negative coordinates; x = -1 is cell -1 with
        // fx 15/16.
        double fx = (x - cellX * (double) HASH_CELL_SIZE) / HASH_CELL_SIZE;
        double fz = (z - cellZ * (double) HASH_CELL_SIZE) / HASH_CELL_SIZE;
        double sx = fx * fx * (3.0 - 2.0 * fx);
        double sz = fz * fz * (3.0 - 2.0 * fz);
        double v00 = Hashing.unit(seed, cellX, cellZ, salt);
        double v10 = Hashing.unit(seed, cellX + 1, cellZ, salt);
        double v01 = Hashing.unit(seed, cellX, cellZ + 1, salt);
        double v11 = Hashing.unit(seed, cellX + 1, cellZ + 1, salt);
        double top = v00 + (v10 - v00) * sx;
        return top + (v01 + (v11 - v01) * sx - top) * sz;
    }

    /** Gaussian-blurred mask padded by {@link #reachRadius} cells on every side (lazy, once). */
    private float[] blurredGrid() {
        // Two threads may both build the grid. The results are equal, so either write serves.
        float[] cached = smoothed;
        if (cached != null) {
            return cached;
        }
        int reach = reachRadius;
        // The grid is padded by the reach on each side so the blur can spread past the mask edge.
        int width = cellsWide + 2 * reach;
        int height = cellsHigh + 2 * reach;
        // Separable 1D Gaussian, first along x then along z; cells outside the mask count as empty.
        double[] kernel = new double[2 * reach + 1];
        double sum = 0;
        for (int t = -reach; t <= reach; t++) {
            kernel[t + reach] = Math.exp(-(t * t) / (2.0 * blurSigma * blurSigma));
            sum += kernel[t + reach];
        }
        // Normalising to sum 1 keeps the interior of a filled area at 1.0.
        for (int t = 0; t < kernel.length; t++) {
            kernel[t] /= sum;
        }
        // Rows use the padded width but only the mask height; padded x maps to mask x - reach.
        double[] rows = new double[width * cellsHigh];
        for (int z = 0; z < cellsHigh; z++) {
            for (int x = 0; x < width; x++) {
                double acc = 0;
                for (int t = -reach; t <= reach; t++) {
                    acc += kernel[t + reach] * cellValue(x - reach + t, z);
                }
                rows[z * width + x] = acc;
            }
        }
        float[] out = new float[width * height];
        for (int z = 0; z < height; z++) {
            for (int x = 0; x < width; x++) {
                double acc = 0;
                for (int t = -reach; t <= reach; t++) {
                    int sz = z - reach + t;
                    // Rows outside the mask height are empty and add nothing.
                    if (sz < 0 || sz >= cellsHigh) {
                        continue;
                    }
                    acc += kernel[t + reach] * rows[sz * width + x];
                }
                out[z * width + x] = (float) acc;
            }
        }
        // The volatile write publishes the array only after it is fully filled.
        smoothed = out;
        return out;
    }

    private double gridAt(float[] grid, int x, int z) {
        int gx = x + reachRadius;
        int gz = z + reachRadius;
        int stride = cellsWide + 2 * reachRadius;
        if (gx < 0 || gx >= stride || gz < 0 || gz >= cellsHigh + 2 * reachRadius) {
            return 0.0;
        }
        return grid[gz * stride + gx];
    }

    private double cellValue(int x, int z) {
        if (x < 0 || x >= cellsWide || z < 0 || z >= cellsHigh) {
            return 0.0;
        }
        int index = z * cellsWide + x;
        return (mask[index >>> 6] & (1L << (index & 63))) != 0L ? 1.0 : 0.0;
    }

    public int spacing() {
        return spacing;
    }

    public int cellMinX() {
        return cellMinX;
    }

    public int cellMinZ() {
        return cellMinZ;
    }

    public int cellsWide() {
        return cellsWide;
    }

    public int cellsHigh() {
        return cellsHigh;
    }

    /** Coverage bits, indexed by {@code z*cellsWide + x}. */
    public long[] mask() {
        return mask;
    }
}
