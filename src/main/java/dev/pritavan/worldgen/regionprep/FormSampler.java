/*
 * Wraps another TerrainSampler and answers height from an evaluated FieldForm, while other queries
 * mostly go straight to the wrapped sampler. Each calling thread gets its own FormEval and scratch
 * buffer from a map keyed by Thread, so evaluator state is not shared between threads. When
 * hand-back is on, height first samples density at baseY. Columns at or below the threshold get
 * the wrapped sampler's height, and both outcomes are counted in static counters shared by all
 * instances.
 */
package dev.pritavan.worldgen.regionprep;

import dev.pritavan.core.terrain.TerrainSampler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public final class FormSampler implements TerrainSampler {
    private final TerrainSampler delegate;
    private final FieldForm form;
    private final int minY;
    private final int maxY;
    private final int cellHeight;
    private final int sampleStep;
    private final double threshold;
    private final int baseY;

    /**
     * Holds a per-thread evaluator and a buffer with one slot per cell layer. For example, minY
     * -64, maxY 320 and cellHeight 8 give 384/8 + 1 = 49 slots.
     */
    private static final class Work {
        final FormEval eval;
        final double[] buffer;

        Work(FieldForm form, int cellCount) {
            this.eval = new FormEval(form);
            this.buffer = new double[cellCount];
        }
    }

    private final ConcurrentHashMap<Thread, Work> works = new ConcurrentHashMap<>();

    private Work workForCurrentThread() {
        Thread thread = Thread.currentThread();
        Work work = works.get(thread);
        if (work == null) {
            // Entries for exited threads are dropped only when some thread misses the map, so they
            // linger until a new thread arrives.
            works.keySet().removeIf(other -> !other.isAlive());
            work = works.computeIfAbsent(thread, key -> new Work(form, (maxY - minY) / cellHeight + 1));
        }
        return work;
    }

    public FormSampler(TerrainSampler delegate, FieldForm form, int minY, int maxY, int cellHeight,
                       int sampleStep, double threshold, int baseY) {
        this.delegate = delegate;
        this.form = form;
        this.minY = minY;
        this.maxY = maxY;
        this.cellHeight = cellHeight;
        // A step of 0 or less becomes 1.
        this.sampleStep = Math.max(1, sampleStep);
        this.threshold = threshold;
        this.baseY = baseY;
    }

    @Override
    public double height(int blockX, int blockZ) {
        Work work = workForCurrentThread();
        // handBack is volatile, so a toggle made on another thread is seen here. A density at or
        // below threshold at baseY sends the column to the wrapped sampler. Otherwise the surface
        // is found from the form.
        if (handBack && work.eval.compute(blockX, baseY, blockZ) <= threshold) {
            handedBack.increment();
            return delegate.height(blockX, blockZ);
        }
        keptIr.increment();
        return work.eval.surfaceHeight(blockX, blockZ, minY, maxY, cellHeight, sampleStep, threshold, work.buffer);
    }

    private volatile boolean handBack;
    /**
     * These counters are static, so they pool counts across every FormSampler instance and every
     * thread. LongAdder keeps concurrent increments cheap.
     */
    public static final LongAdder handedBack = new LongAdder();
    public static final LongAdder keptIr = new LongAdder();

    /**
     * Toggling also zeroes the shared counters, including counts gathered by other instances.
     */
    public void setAquiferHandBack(boolean enabled) {
        this.handBack = enabled;
        handedBack.reset();
        keptIr.reset();
    }

    /**
     * Unlike height, this never hands back. The flags are swapped on this thread's own evaluator
     * and restored in finally, so the next call on this thread sees the earlier settings even if
     * evaluation throws. Other threads are untouched.
     */
    public double heightWithSemantics(int blockX, int blockZ, boolean flatCache, boolean preTransformTotals) {
        Work work = workForCurrentThread();
        boolean savedFlatCache = work.eval.flatCacheEnabled;
        boolean savedPreTransform = work.eval.markersEnabled;
        try {
            work.eval.flatCacheEnabled = flatCache;
            work.eval.markersEnabled = preTransformTotals;
            return work.eval.surfaceHeight(blockX, blockZ, minY, maxY, cellHeight, sampleStep, threshold, work.buffer);
        } finally {
            work.eval.flatCacheEnabled = savedFlatCache;
            work.eval.markersEnabled = savedPreTransform;
        }
    }

    public double density(int blockX, int blockY, int blockZ) {
        return workForCurrentThread().eval.compute(blockX, blockY, blockZ);
    }

    public double solidThreshold() {
        return threshold;
    }

    /**
     * This and the remaining overrides pass straight to the wrapped sampler. Only height,
     * heightWithSemantics and density use the form.
     */
    @Override
    public double surfaceHeight(int blockX, int blockZ) {
        return delegate.surfaceHeight(blockX, blockZ);
    }

    @Override
    public double groundHeightReal(int blockX, int blockZ) {
        return delegate.groundHeightReal(blockX, blockZ);
    }

    @Override
    public double surfaceHeightReal(int blockX, int blockZ) {
        return delegate.surfaceHeightReal(blockX, blockZ);
    }

    @Override
    public double groundHeight(int blockX, int blockZ) {
        return delegate.groundHeight(blockX, blockZ);
    }

    @Override
    public double groundHeightExact(int blockX, int blockZ) {
        return delegate.groundHeightExact(blockX, blockZ);
    }

    @Override
    public boolean hasEstimate() {
        return delegate.hasEstimate();
    }

    @Override
    public boolean useHybridGridFill() {
        return delegate.useHybridGridFill();
    }

    @Override
    public double estimate(int blockX, int blockZ) {
        return delegate.estimate(blockX, blockZ);
    }

    @Override
    public boolean bakedCalibration() {
        return delegate.bakedCalibration();
    }

    @Override
    public boolean openAt(int blockX, int blockY, int blockZ) {
        return delegate.openAt(blockX, blockY, blockZ);
    }
}
