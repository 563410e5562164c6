package dev.pritavan.core.plate;

import dev.pritavan.core.math.Hashing;

/**
 * Jittered grid of plate seeds: every integer cell {@code (cx, cz)} of size {@code cellSize}
 * holds one seed, and a point belongs to the plate whose seed is nearest (Voronoi regions).
 *
 * <p>Since the jitter is kept below half a cell, the nearest seed is always found among the
 * 3×3 cells around the point's cell.
 */
public final class PlateLattice {

    private final long seed;
    private final double cellSize;
    private final double jitter;

    /** Direct-mapped cache of {@link PlateKey} instances, indexed by a hash of the cell. */
    private static final int CACHE_MASK = 1024 - 1;
    private final PlateKey[] cache = new PlateKey[CACHE_MASK + 1];

    /**
     * @param seed hash seed for the seed offsets
     * @param cellSize edge length of one lattice cell
     * @param jitter maximum seed offset from the cell center, as a fraction of the cell
     *               size; clamped to [0, 0.49]
     */
    public PlateLattice(long seed, double cellSize, double jitter) {
        this.seed = seed;
        this.cellSize = cellSize;
        // A negative jitter becomes 0, which puts every seed at its cell center; the 0.49 cap
        // keeps each seed strictly inside its own cell.
        this.jitter = Math.min(0.49, Math.max(0.0, jitter));
    }

    /** X coordinate of the seed of cell {@code (cx, cz)}. */
    public double seedX(int cx, int cz) {
        // Example: cx 2, jitter 0.49, cellSize 100 and a hash of 0.75 give (2.5 + 0.245) * 100 =
        // 274.5. X uses salt 1 and Z uses salt 2, so the two offsets come from different hash
        // inputs.
        return (cx + 0.5 + (Hashing.unit(seed, cx, cz, 1L) - 0.5) * 2.0 * jitter) * cellSize;
    }

    /** Z coordinate of the seed of cell {@code (cx, cz)}. */
    public double seedZ(int cx, int cz) {
        return (cz + 0.5 + (Hashing.unit(seed, cx, cz, 2L) - 0.5) * 2.0 * jitter) * cellSize;
    }

    /** Edge length of one lattice cell. */
    public double scale() {
        return cellSize;
    }

    /**
     * Key of the plate whose seed is nearest to {@code (x, z)}. Equal distances are resolved
     * towards the smaller {@code cx}, then the smaller {@code cz}, so the result does not
     * depend on the scan order.
     */
    public PlateKey plateAt(double x, double z) {
        // floor, not a cast, so negative coordinates fall in the cell below: x = -0.5 gives cell
        // -1, where truncation would give 0.
        int cx = (int) Math.floor(x / cellSize);
        int cz = (int) Math.floor(z / cellSize);
        // Starting at MAX_VALUE lets the first of the nine cells always win.
        double best = Double.MAX_VALUE;
        int bestX = cx, bestZ = cz;
        for (int oz = -1; oz <= 1; oz++) {
            for (int ox = -1; ox <= 1; ox++) {
                int px = cx + ox;
                int pz = cz + oz;
                double dxs = seedX(px, pz) - x;
                double dzs = seedZ(px, pz) - z;
                double dist = dxs * dxs + dzs * dzs;
                if (dist < best
                        || (dist == best && (px < bestX || (px == bestX && pz < bestZ)))) {
                    best = dist;
                    bestX = px;
                    bestZ = pz;
                }
            }
        }
        // A fresh key is returned on each call, so callers must compare keys with equals, not
        // identity.
        return new PlateKey(bestX, bestZ);
    }

    /**
     * The two plate keys whose seeds are nearest to the point: the nearest first, the
     * second-nearest after it.
     */
    public PlateKey[] nearestTwo(double x, double z) {
        int cx = (int) Math.floor(x / cellSize);
        int cz = (int) Math.floor(z / cellSize);
        double best = Double.MAX_VALUE, second = Double.MAX_VALUE;
        // A placeholder only, because the first scanned cell always beats MAX_VALUE.
        PlateKey nearest = new PlateKey(cx, cz);
        PlateKey secondKey = nearest;
        for (int oz = -1; oz <= 1; oz++) {
            for (int ox = -1; ox <= 1; ox++) {
                int px = cx + ox, pz = cz + oz;
                double dxs = seedX(px, pz) - x;
                double dzs = seedZ(px, pz) - z;
                double dist = dxs * dxs + dzs * dzs;
                // Strict comparisons mean an exact tie is settled by scan order here, not by the
                // cx/cz rule that plateAt uses.
                if (dist < best) {
                    second = best;
                    secondKey = nearest;
                    best = dist;
                    nearest = new PlateKey(px, pz);
                } else if (dist < second) {
                    second = dist;
                    secondKey = new PlateKey(px, pz);
                }
            }
        }
        return new PlateKey[] { nearest, secondKey };
    }

    /**
     * Keys of the plates among the 3×3 neighbourhood whose seed lies within
     * {@code nearestSeedDist + 2*radius} of the point. Keys come from the cache.
     */
    public PlateKey[] platesWithin(double x, double z, double radius) {
        int cx = (int) Math.floor(x / cellSize);
        int cz = (int) Math.floor(z / cellSize);
        // Distances are kept in scan order so the second and third passes reuse them instead of
        // recomputing the seeds.
        double[] dists = new double[9];
        double minDist = Double.MAX_VALUE;
        int n = 0;
        for (int oz = -1; oz <= 1; oz++) {
            for (int ox = -1; ox <= 1; ox++) {
                double dxs = seedX(cx + ox, cz + oz) - x;
                double dzs = seedZ(cx + ox, cz + oz) - z;
                double dist = Math.sqrt(dxs * dxs + dzs * dzs);
                dists[n++] = dist;
                if (dist < minDist) {
                    minDist = dist;
                }
            }
        }
        // Example: nearest seed at 30 and radius 5 keep every seed up to 40 away. For radius ≥ 0
        // the nearest plate is always kept.
        double limit = minDist + 2.0 * radius;
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (dists[i] <= limit) {
                count++;
            }
        }
        // The matches are counted first so the array has exactly the right length.
        PlateKey[] keys = new PlateKey[count];
        int idx = 0, di = 0;
        for (int oz = -1; oz <= 1; oz++) {
            for (int ox = -1; ox <= 1; ox++) {
                if (dists[di++] <= limit) {
                    keys[idx++] = cellKey(cx + ox, cz + oz);
                }
            }
        }
        return keys;
    }

    /** Cached {@link PlateKey} for the cell; a colliding entry is replaced. */
    private PlateKey cellKey(int x, int z) {
        // Int products wrap, and the mask keeps the low 10 bits, so the slot is always 0 to 1023,
        // even for negative cells.
        int slot = ((x * 0x9E3779B1 ^ z * 0x85EBCA77) & CACHE_MASK);
        PlateKey cached = cache[slot];
        // Coordinates are checked because several cells share a slot; a mismatch overwrites the
        // entry.
        if (cached != null && cached.cx() == x && cached.cz() == z) {
            return cached;
        }
        PlateKey fresh = new PlateKey(x, z);
        cache[slot] = fresh;
        return fresh;
    }

    /**
     * Approximate distance to the nearest plate border: half the difference between the
     * distances to the nearest and the second-nearest seed.
     */
    public double borderDistance(double x, double z) {
        int cx = (int) Math.floor(x / cellSize);
        int cz = (int) Math.floor(z / cellSize);
        double nearest = Double.MAX_VALUE, second = Double.MAX_VALUE;
        for (int oz = -1; oz <= 1; oz++) {
            for (int ox = -1; ox <= 1; ox++) {
                double dxs = seedX(cx + ox, cz + oz) - x;
                double dzs = seedZ(cx + ox, cz + oz) - z;
                double dist = Math.sqrt(dxs * dxs + dzs * dzs);
                if (dist < nearest) {
                    second = nearest;
                    nearest = dist;
                } else if (dist < second) {
                    second = dist;
                }
            }
        }
        // Example: seeds at 20 and 30 give 5. A point equidistant from its two nearest seeds gives
        // 0.
        return 0.5 * (second - nearest);
    }
}
