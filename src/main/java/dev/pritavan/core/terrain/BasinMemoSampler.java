/*
 * Wraps another terrain sampler and forwards every query to it unchanged, except groundHeight,
 * whose results are memoized per column in an unbounded concurrent map. Batch ground queries go
 * straight to the delegate, so they neither read nor fill the memo. Two static counters, shared by
 * all instances, record first-time stores and memo hits. resetCounters zeroes the counters but
 * leaves each instance's memo intact. Entries are never evicted, so memoSize grows with every
 * distinct column asked for.
 */
package dev.pritavan.core.terrain;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public final class BasinMemoSampler implements TerrainSampler {
    private final TerrainSampler delegate;
    /**
     * Keyed by the packed column built in groundHeight; each entry keeps the first value stored
     * for that column.
     */
    private final ConcurrentHashMap<Long, Double> memo = new ConcurrentHashMap<>();

    /**
     * Static, so it sums stores across every instance; only the thread whose putIfAbsent actually
     * inserted increments it.
     */
    public static final LongAdder LEARNED = new LongAdder();

    public static final LongAdder HITS = new LongAdder();

    public static void resetCounters() {
        LEARNED.reset();
        HITS.reset();
    }

    public int memoSize() {
        return this.memo.size();
    }

    public BasinMemoSampler(TerrainSampler delegate) {
        this.delegate = delegate;
    }

    @Override
    public double height(int worldX, int worldZ) {
        return this.delegate.height(worldX, worldZ);
    }

    @Override
    public double surfaceHeight(int worldX, int worldZ) {
        return this.delegate.surfaceHeight(worldX, worldZ);
    }

    @Override
    public double groundHeight(int worldX, int worldZ) {
        // Puts x in the high 32 bits and z in the low 32; the mask stops a negative z from
        // sign-extending over x, e.g. x=1, z=-1 gives 0x00000001FFFFFFFF.
        long key = ((long) worldX << 32) ^ (worldZ & 0xFFFFFFFFL);
        Double cached = this.memo.get(key);
        if (cached != null) {
            HITS.increment();
            return cached;
        }
        double h = this.delegate.groundHeight(worldX, worldZ);
        // Two threads that miss at once both call the delegate. Only the inserting one counts as
        // learned, and each returns the value it computed itself.
        if (this.memo.putIfAbsent(key, h) == null) {
            LEARNED.increment();
        }
        return h;
    }

    @Override
    public double groundHeightReal(int worldX, int worldZ) {
        return this.delegate.groundHeightReal(worldX, worldZ);
    }

    @Override
    public double surfaceHeightReal(int worldX, int worldZ) {
        return this.delegate.surfaceHeightReal(worldX, worldZ);
    }

    @Override
    public double groundHeightExact(int worldX, int worldZ) {
        return this.delegate.groundHeightExact(worldX, worldZ);
    }

    @Override
    public boolean hasEstimate() {
        return this.delegate.hasEstimate();
    }

    @Override
    public boolean useHybridGridFill() {
        return this.delegate.useHybridGridFill();
    }

    @Override
    public double estimate(int worldX, int worldZ) {
        return this.delegate.estimate(worldX, worldZ);
    }

    @Override
    public boolean bakedCalibration() {
        return this.delegate.bakedCalibration();
    }

    @Override
    public boolean batchCapable() {
        return this.delegate.batchCapable();
    }

    @Override
    public void heightsBatch(int[] xs, int[] zs, double[] out, int n) {
        this.delegate.heightsBatch(xs, zs, out, n);
    }

    @Override
    public void groundHeightsBatch(int[] xs, int[] zs, double[] out, int n) {
        this.delegate.groundHeightsBatch(xs, zs, out, n);
    }

    @Override
    public boolean openAt(int worldX, int worldY, int worldZ) {
        return this.delegate.openAt(worldX, worldY, worldZ);
    }

    @Override
    public int waterBiomeClass(int worldX, int worldZ) {
        return this.delegate.waterBiomeClass(worldX, worldZ);
    }

    @Override
    public int waterBiomeClassAt(int worldX, int worldY, int worldZ) {
        return this.delegate.waterBiomeClassAt(worldX, worldY, worldZ);
    }

    @Override
    public boolean outletBiomeOk(int sx, int seaY, int sz) {
        return this.delegate.outletBiomeOk(sx, seaY, sz);
    }

    @Override
    public double riverSurface(int worldX, int worldZ) {
        return this.delegate.riverSurface(worldX, worldZ);
    }
}
