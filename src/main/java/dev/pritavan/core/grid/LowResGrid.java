package dev.pritavan.core.grid;

import dev.pritavan.Constants;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.diag.HeightCensus;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.terrain.TerrainSampler;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;

/**
 * Terrain heights sampled on a regular grid over a plate domain, either directly per cell or from a coarser
 * lattice that is then bilinear-interpolated.
 */
public final class LowResGrid {
    public final int nx;
    public final int nz;
    public final int spacing;
    public final int originX;
    public final int originZ;

    private final double[] heights;
    private final boolean[] cellInside;

    /** Full sampler pool width: all cores but two, at least one. */
    private static final int fullSamplerCount = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);

    /** FIFO tiebreaker for the priority queue. */
    private static final AtomicLong taskSequence = new AtomicLong();

    /** Priority-ordered so urgent work jumps queued prefetch work. Resized by {@link #setBackgroundThrottle}
     *  and the urgent paths; starts at full width. */
    private static final ThreadPoolExecutor samplerPool = new ThreadPoolExecutor(fullSamplerCount, fullSamplerCount,
            0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(), runnable -> {
        // runParallelBands tells a worker thread apart by this name prefix, so renaming it breaks
        // the inline re-entry check.
        Thread sampler = new Thread(runnable, "pritavan-sampler");
        sampler.setDaemon(true);
        // Daemon threads do not keep the JVM alive. Minimum priority yields the CPU to other
        // threads while sampling.
        sampler.setPriority(Thread.MIN_PRIORITY);
        return sampler;
    });
    /** Below this many cells a non-batched fill stays serial. */
    private static final int parallelCellThreshold = 4096;
    /** {@code -Dstreamsreflowing.gpuquiet=true} silences the fill log lines. */
    private static final boolean fillLogging = !Boolean.getBoolean("pritavan.gpuquiet");


    /** Growth is immediate; a shrink waits at least this long after the last grow. */
    private static final long shrinkHoldNanos = 5_000_000_000L;
    /**
     * Set at class load, so shrinks are held for the first five seconds after the pool exists.
     */
    private static volatile long lastGrowNanos = System.nanoTime();

    /** Player-facing waits and deferred demand in flight; while >0 the pool stays at full width. */
    private static final AtomicInteger urgentWaiters = new AtomicInteger();

    /** Build-focus points as flat x,z pairs; read by the focus distance queries. */
    private static volatile int[] focusPoints = new int[0];

    /** Squared horizontal distance from the nearest focus point to the box (zero inside it), or
     *  Long.MAX_VALUE with no focus points. */
    public static long focusDistanceToBoxSq(int minX, int minZ, int maxX, int maxZ) {
        int[] points = focusPoints;
        long best = Long.MAX_VALUE;
        // A trailing unpaired element is ignored. An empty array leaves the result at
        // Long.MAX_VALUE.
        for (int i = 0; i + 1 < points.length; i += 2) {
            // Example: a point at (10,5) and a box spanning x 0..4 and z 0..8 give dx 6 and dz 0,
            // so the result is 36. The long casts keep the subtraction from overflowing int.
            long dx = points[i] < minX ? (long) minX - points[i] : points[i] > maxX ? (long) points[i] - maxX : 0L;
            long dz = points[i + 1] < minZ ? (long) minZ - points[i + 1] : points[i + 1] > maxZ ? (long) points[i + 1] - maxZ : 0L;
            long distanceSq = dx * dx + dz * dz;
            if (distanceSq < best) {
                best = distanceSq;
            }
        }
        return best;
    }

    /** Squared horizontal distance from a column to the nearest focus point. */
    public static long focusDistanceSq(int x, int z) {
        return nearestFocusSq(x, z);
    }

    private static long nearestFocusSq(int x, int z) {
        int[] points = focusPoints;
        long best = Long.MAX_VALUE;
        for (int i = 0; i + 1 < points.length; i += 2) {
            long dx = points[i] - x;
            long dz = points[i + 1] - z;
            long distanceSq = dx * dx + dz * dz;
            if (distanceSq < best) {
                best = distanceSq;
            }
        }
        return best;
    }

    /** Per-thread focus distance of the current build, used as the sampler-task priority key. Long.MAX_VALUE
     *  (the default) means no build focus is in effect. */
    private static final ThreadLocal<long[]> buildFocusDistance = ThreadLocal.withInitial(() -> new long[]{Long.MAX_VALUE});

    /** Serializes pool resizes. */
    private static final Object resizeLock = new Object();

    /** {@code -Dstreamsreflowing.caldiag=true} logs pool resizes and negative waiter counts. */
    private static final boolean calibrationDiag = Boolean.getBoolean("pritavan.caldiag");

    /** Whether this thread's build is urgent; urgent tasks never take the prefetch priority. */
    private static final ThreadLocal<Boolean> urgentBuild = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /** Threads currently marked urgent; while >0 the pool stays at full width. */
    private static final AtomicInteger urgentBuildCount = new AtomicInteger();

    /** Curvature above which a coarse quad is read at full resolution ({@code -Dstreamsreflowing.adaptivebend}). */
    private static final double adaptiveBend = Double.parseDouble(
            System.getProperty("pritavan.adaptivebend", "4.0"));

    /** Reconstructed hybrid-fill heights at or below sea level plus this margin are sampled directly. */
    private static final double waterMargin = 8.0;
    /** How far a hole's estimate may leave its corners' estimate range before the hole is sampled directly. */
    private static final double stepTolerance = 1.0;

    /** Bit set of cells marked as river outlets, allocated on first mark. */
    private long[] riverOutletBits;


    /** Queues a task on the sampler pool with this thread's priority and build focus. */
    public static void submitSamplerTask(Runnable task) {
        // The priority and focus key come from the calling thread's state, not from the thread
        // that later runs the task.
        samplerPool.execute(new PrioritizedTask(samplerPriority(), buildFocusDistance.get()[0],
                taskSequence.getAndIncrement(), task));
    }

    /** Sizes the pool by the given load (4 and up is full width, 0 is one thread) while no urgent wait or
     *  urgent build is pending; full width otherwise. A shrink is skipped within {@link #shrinkHoldNanos}
     *  of the last grow. */
    public static void setBackgroundThrottle(int tier) {
        if (urgentWaiters.get() > 0 || urgentBuildCount.get() > 0) {
            resizeSamplers(fullSamplerCount);
            return;
        }
        // Example with 14 full-width samplers: load 3 gives 10 threads, 2 gives 4, 1 gives 2, and
        // 0 gives 1.
        int cores = tier >= 4 ? fullSamplerCount
                : tier == 3 ? Math.max(2, fullSamplerCount * 3 / 4)
                : tier == 2 ? Math.max(2, fullSamplerCount / 3)
                : tier == 1 ? Math.max(2, fullSamplerCount / 5)
                : 1;
        // Only shrinks are held back. A grow below takes effect at once and restarts the hold.
        if (cores < samplerPool.getCorePoolSize()
                && System.nanoTime() - lastGrowNanos < shrinkHoldNanos) {
            return;
        }
        resizeSamplers(cores);
    }

    /** Registers a player-facing wait and takes the pool to full width. A prefetch thread not marked urgent
     *  is not counted; returns whether this call was counted toward {@link #urgentWaiterCount}. */
    public static boolean noteUrgentWaiter() {
        if (Thread.currentThread().getName().startsWith("pritavan-prefetch")
                && !urgentBuild.get()) {
            return false;
        }
        urgentWaiters.incrementAndGet();
        resizeSamplers(fullSamplerCount);
        return true;
    }

    /** Ends a wait counted by {@link #noteUrgentWaiter}. */
    public static void urgentWaiterDone() {
        // Call this only after noteUrgentWaiter returned true. An unmatched call pulls the count
        // below its real value.
        releaseUrgentWaiter();
    }

    /** Decrements the waiter count, resetting it to zero if it goes negative. */
    private static void releaseUrgentWaiter() {
        // The reset applies only if no other thread changed the count in between.
        int remaining = urgentWaiters.decrementAndGet();
        if (remaining < 0) {
            urgentWaiters.compareAndSet(remaining, 0);
            if (calibrationDiag) {
                Constants.LOG.warn("[SR-POOL] urgent waiter count went negative (from {})",
                        Thread.currentThread().getName());
            }
        }
    }

    /** Like {@link #noteUrgentWaiter}, but always counted. */
    public static void noteDeferredDemand() {
        urgentWaiters.incrementAndGet();
        resizeSamplers(fullSamplerCount);
    }

    public static void deferredDemandDone() {
        releaseUrgentWaiter();
    }

    /** Registered player-facing waits plus deferred demand. */
    public static int urgentWaiterCount() {
        return urgentWaiters.get();
    }

    /** Replaces the focus points; null clears them. */
    public static void setFocusPoints(int[] points) {
        // The array is stored as given, and the distance queries read pairs from it directly.
        focusPoints = points != null ? points : new int[0];
    }

    /** Sets this thread's build focus to the nearest focus point's squared distance from the given column. */
    public static void enterBuildFocus(int centerX, int centerZ) {
        // The per-thread array is updated in place, so no ThreadLocal.set call is needed.
        buildFocusDistance.get()[0] = nearestFocusSq(centerX, centerZ);
    }

    public static void exitBuildFocus() {
        buildFocusDistance.get()[0] = Long.MAX_VALUE;
    }

    /** Current sampler parallelism (core threads). */
    public static int samplerWidth() {
        return samplerPool.getCorePoolSize();
    }

    public static int samplerFullWidth() {
        return fullSamplerCount;
    }

    private static void resizeSamplers(int size) {
        synchronized (resizeLock) {
            setPoolSizes(size);
        }
    }

    /** Sets core and maximum pool size; a size already in place is left alone. */
    private static void setPoolSizes(int size) {
        int from = samplerPool.getCorePoolSize();
        if (calibrationDiag && from != size) {
            Constants.LOG.info("[SR-POOL] samplers {} -> {} (urgent waiters {}, from {})",
                    from, size, urgentWaiters.get(), Thread.currentThread().getName());
        }
        // Core and maximum are kept equal, so with the unbounded queue the pool never runs more
        // than the core size.
        if (samplerPool.getCorePoolSize() == size && samplerPool.getMaximumPoolSize() == size) {
            return;
        }
        // ThreadPoolExecutor rejects core > max: a grow raises max first, a shrink lowers core first.
        if (size >= samplerPool.getMaximumPoolSize()) {
            samplerPool.setMaximumPoolSize(size);
            samplerPool.setCorePoolSize(size);
            // Only grows stamp the time that setBackgroundThrottle measures its shrink hold from.
            lastGrowNanos = System.nanoTime();
        } else {
            samplerPool.setCorePoolSize(size);
            samplerPool.setMaximumPoolSize(size);
        }
    }

    /** 0 for urgent or non-prefetch threads, 1 for speculative prefetch. */
    private static int samplerPriority() {
        if (urgentBuild.get()) {
            return 0;
        }
        return Thread.currentThread().getName().startsWith("pritavan-prefetch") ? 1 : 0;
    }

    /** Mark this thread's build urgent (player is waiting on its output) or speculative. */
    public static void setUrgentBuild(boolean urgent) {
        // The shared count changes only on transitions, so repeated calls with the same value do
        // not double-count. A thread left urgent keeps the pool at full width.
        boolean previous = urgentBuild.get();
        urgentBuild.set(urgent);
        if (urgent && !previous) {
            urgentBuildCount.incrementAndGet();
        } else if (!urgent && previous) {
            urgentBuildCount.decrementAndGet();
        }
    }

    public static boolean isUrgentBuild() {
        return urgentBuild.get();
    }

    public LowResGrid(PlateDomain domain, TerrainSampler sampler, StreamsConfig config) {
        this.spacing = config.gridSpacing();

        // Anchor the origin to the sample-step lattice, unless legacy shaping is on.
        boolean legacyShaping = config.legacyShaping() || Boolean.getBoolean("pritavan.legacyshaping");
        int lattice = legacyShaping ? 1 : Math.max(spacing, config.terrainSampleSpacing());
        // floorDiv rounds toward negative infinity, so the origin never lies past the domain edge.
        // Example: minX -5 with lattice 4 gives -8.
        this.originX = Math.floorDiv(domain.minX, lattice) * lattice;
        this.originZ = Math.floorDiv(domain.minZ, lattice) * lattice;
        // Example: origin -8, maxX 20, spacing 2 gives 15 cells from -8 to 20. A partial last cell
        // is dropped, and an empty span still yields one cell.
        this.nx = Math.max(1, (domain.maxX - originX) / spacing + 1);
        this.nz = Math.max(1, (domain.maxZ - originZ) / spacing + 1);

        this.heights = new double[nx * nz];
        this.cellInside = new boolean[nx * nz];

        // With a sample step above the grid spacing, sample the coarser lattice and interpolate between it.
        int step = Math.max(spacing, config.terrainSampleSpacing());
        boolean coarse = step > spacing;
        if (fillLogging) {
            Constants.LOG.info("[SR-FILL] {}x{} cells, spacing {}, sampleStep {} -> {} | batchCapable={} hybridFill={}",
                nx, nz, spacing, step,
                coarse ? "interpolated"
                  : sampler.batchCapable() ? "batched"
                  : nx * nz >= parallelCellThreshold ? "parallel"
                  : "serial",
                sampler.batchCapable(), sampler.useHybridGridFill());
        }
        // The previous tier is restored in finally, so a failing fill does not leave this thread
        // in the fill tier.
        int fillTier = HeightCensus.enter(coarse ? HeightCensus.GRID_COARSE : HeightCensus.GRID_FULL);
        try {
            if (coarse) {
                fillCoarse(domain, sampler, config, step);
            } else if (sampler.batchCapable()) {
                fillBatched(domain, sampler, config);
            } else if (nx * nz >= parallelCellThreshold) {
                fillParallelRows(domain, sampler, config);
            } else {
                fillRows(0, nz, domain, sampler, config);
            }
        } finally {
            HeightCensus.restore(fillTier);
        }
    }

    /** Gathers every in-domain cell and samples them in one batched call. */
    private void fillBatched(PlateDomain domain, TerrainSampler sampler, StreamsConfig config) {
        int[] xs = new int[nx * nz];
        int[] zs = new int[nx * nz];
        int[] indexes = new int[nx * nz];
        int batch = 0;
        for (int z = 0; z < nz; z++) {
            for (int x = 0; x < nx; x++) {
                int wx = worldX(x);
                int wz = worldZ(z);
                int index = idx(x, z);
                boolean inside = domain.contains(wx, wz) && domain.borderDistance(wx, wz) >= config.borderMargin();
                // Cells outside the domain or within borderMargin of its edge keep height 0.0.
                // Callers must test inDomain before trusting height.
                cellInside[index] = inside;
                if (inside) {
                    xs[batch] = wx;
                    zs[batch] = wz;
                    indexes[batch] = index;
                    ++batch;
                }
            }
        }
        // The gather arrays are sized for every cell, but only the first batch entries are filled.
        // The sampler is given that count.
        double[] sampled = new double[batch];
        sampler.heightsBatch(xs, zs, sampled, batch);
        for (int i = 0; i < batch; i++) {
            heights[indexes[i]] = sampled[i];
        }
    }

    private void fillRows(int minZ, int maxZExclusive, PlateDomain domain, TerrainSampler sampler, StreamsConfig config) {
        for (int z = minZ; z < maxZExclusive; z++) {
            for (int x = 0; x < nx; x++) {
                int wx = worldX(x);
                int wz = worldZ(z);
                int index = idx(x, z);
                boolean inside = domain.contains(wx, wz) && domain.borderDistance(wx, wz) >= config.borderMargin();
                cellInside[index] = inside;
                if (inside) {
                    heights[index] = sampler.height(wx, wz);
                }
            }
        }
    }

    private void fillParallelRows(PlateDomain domain, TerrainSampler sampler, StreamsConfig config) {
        runBandWithCensus(nz, (from, to) -> fillRows(from, to, domain, sampler, config));
    }

    /** Samples terrain on the coarse {@code step} lattice only — hybrid, batched or in bands — then
     *  bilinear-interpolates every in-domain cell between its four coarse corners. Cells on the lattice take
     *  their sample as-is; cells next to an unsampled corner, or in a quad the adaptive mask marks, are read
     *  directly instead. */
    private void fillCoarse(PlateDomain domain, TerrainSampler sampler, StreamsConfig config, int step) {
        int cox = Math.floorDiv(originX, step) * step;
        int coz = Math.floorDiv(originZ, step) * step;
        // The coarse lattice runs from the floor of the origin to one step past the floor of the
        // last cell. That keeps the +1 and +cnx neighbours of every cell's corner in range.
        // Example: origin 0, step 4, last cell x 9 gives nodes 0, 4, 8, 12, so cnx is 4.
        int cnx = (Math.floorDiv(worldX(nx - 1), step) * step + step - cox) / step + 1;
        int cnz = (Math.floorDiv(worldZ(nz - 1), step) * step + step - coz) / step + 1;
        double[] values = new double[cnx * cnz];

        // Which coarse nodes any in-domain fine cell reads — fused with the mask pass.
        boolean[] needed = new boolean[cnx * cnz];
        // Bands only ever store true into needed, so neighbouring rows that share a node write the
        // same value. The latch in runParallelBands makes the writes visible to the code after
        // this call.
        runBandWithCensus(nz, (from, to) -> {
            for (int z = from; z < to; z++) {
                for (int x = 0; x < nx; x++) {
                    int wx = worldX(x);
                    int wz = worldZ(z);
                    boolean inside = domain.contains(wx, wz) && domain.borderDistance(wx, wz) >= config.borderMargin();
                    cellInside[idx(x, z)] = inside;
                    if (inside) {
                        int cx0 = Math.floorDiv(wx, step) * step;
                        int cz0 = Math.floorDiv(wz, step) * step;
                        int ci = (cx0 - cox) / step + (cz0 - coz) / step * cnx;
                        needed[ci] = true;
                        // All four corners are marked, so an in-domain cell reads only needed
                        // nodes. Unneeded nodes keep 0.0.
                        needed[ci + 1] = true;
                        needed[ci + cnx] = true;
                        needed[ci + cnx + 1] = true;
                    }
                }
            }
        });

        int neededCount = 0;
        if (fillLogging) {
            for (boolean flag : needed) {
                if (flag) {
                    ++neededCount;
                }
            }
            Constants.LOG.info("[SR-FILL] coarse {}x{} step {}, {} points needed -> {}",
                cnx, cnz, step, neededCount,
                sampler.useHybridGridFill() ? "hybrid (no batch)" : sampler.batchCapable() ? "batched" : "banded CPU");
        }
        if (sampler.useHybridGridFill()) {
            fillHybrid(sampler, config, step, cox, coz, cnx, cnz, values, needed);
        } else if (sampler.batchCapable()) {
            // One batched call over the needed points (gathered row-major, scattered back by index).
            int[] xs = new int[cnx * cnz];
            int[] zs = new int[cnx * cnz];
            int[] targets = new int[cnx * cnz];
            int batch = 0;
            for (int j = 0; j < cnz; j++) {
                int wz = coz + j * step;
                for (int i = 0; i < cnx; i++) {
                    int c = i + j * cnx;
                    if (needed[c]) {
                        xs[batch] = cox + i * step;
                        zs[batch] = wz;
                        targets[batch] = c;
                        ++batch;
                    }
                }
            }
            double[] sampled = new double[batch];
            sampler.heightsBatch(xs, zs, sampled, batch);
            for (int k = 0; k < batch; k++) {
                values[targets[k]] = sampled[k];
            }
        } else {
            runBandWithCensus(cnz, (from, to) -> {
                for (int j = from; j < to; j++) {
                    int wz = coz + j * step;
                    for (int i = 0; i < cnx; i++) {
                        int c = i + j * cnx;
                        if (needed[c]) {
                            values[c] = sampler.height(cox + i * step, wz);
                        }
                    }
                }
            });
        }

        // Interpolate every in-domain cell; off-lattice cells next to an unsampled corner or in a marked
        // quad are deferred to a direct read.
        boolean[] spiky = config.adaptiveGridRead() ? adaptiveReadMask(values, needed, cnx, cnz, adaptiveBend) : null;
        boolean[] corrected = new boolean[nx * nz];
        runBandWithCensus(nz, (from, to) -> {
            for (int z = from; z < to; z++) {
                for (int x = 0; x < nx; x++) {
                    int index = idx(x, z);
                    if (!cellInside[index]) {
                        continue;
                    }
                    int wx = worldX(x);
                    int wz = worldZ(z);
                    // An on-lattice cell has tx = tz = 0, so bilinearHeight returns its own node
                    // value unchanged. It therefore skips the corner and mask checks.
                    boolean lattice = Math.floorMod(wx, step) == 0 && Math.floorMod(wz, step) == 0;
                    if (!lattice && (hasUnsampledCorner(wx, wz, step, values, cnx, cox, coz)
                            || spiky != null && spiky[coarseIndex(wx, wz, step, cnx, cox, coz)])) {
                        corrected[index] = true;
                    } else {
                        heights[index] = bilinearHeight(wx, wz, step, values, cnx, cox, coz);
                    }
                }
            }
        });

        // Read the deferred cells directly.
        int corrections = 0;
        for (boolean flag : corrected) {
            if (flag) {
                ++corrections;
            }
        }
        if (corrections > 0) {
            if (sampler.batchCapable()) {
                int[] xs = new int[corrections];
                int[] zs = new int[corrections];
                int[] targets = new int[corrections];
                int batch = 0;
                for (int c = 0; c < corrected.length; ++c) {
                    if (corrected[c]) {
                        // c % nx and c / nx invert idx, because the arrays are row-major.
                        xs[batch] = worldX(c % nx);
                        zs[batch] = worldZ(c / nx);
                        targets[batch] = c;
                        ++batch;
                    }
                }
                double[] sampled = new double[corrections];
                sampler.heightsBatch(xs, zs, sampled, corrections);
                for (int k = 0; k < corrections; ++k) {
                    heights[targets[k]] = sampled[k];
                }
            } else {
                runBandWithCensus(nz, (from, to) -> {
                    for (int z = from; z < to; z++) {
                        for (int x = 0; x < nx; x++) {
                            int c = idx(x, z);
                            if (corrected[c]) {
                                heights[c] = sampler.height(worldX(x), worldZ(z));
                            }
                        }
                    }
                });
            }
        }

        if (fillLogging) {
            int onLatticeCells = 0;
            int insideCells = 0;
            for (int c = 0; c < cellInside.length; ++c) {
                if (cellInside[c]) {
                    ++insideCells;
                    if (Math.floorMod(worldX(c % nx), step) == 0 && Math.floorMod(worldZ(c / nx), step) == 0) {
                        ++onLatticeCells;
                    }
                }
            }
            // onLatticeCells counts on-lattice cells, so this is the number of off-lattice cells. It
            // is floored at 1 so the percentage never divides by zero.
            int deferrableCells = Math.max(1, insideCells - onLatticeCells);
            Constants.LOG.info("[SR-FILL] adaptive read {}: {} of {} blended nodes read for real ({}%)",
                spiky != null ? "on" : "off", corrections, deferrableCells,
                Math.round(100.0 * corrections / deferrableCells));
        }
    }

    private static int coarseIndex(int wx, int wz, int step, int cnx, int cox, int coz) {
        int i = (Math.floorDiv(wx, step) * step - cox) / step;
        int j = (Math.floorDiv(wz, step) * step - coz) / step;
        return i + j * cnx;
    }

    /** Marks each quad with a corner node that deviates from the mean of its four cardinal neighbours by
     *  more than the threshold. Edge nodes, nodes not needed and nodes next to a -1000 value are not scored. */
    private static boolean[] adaptiveReadMask(double[] values, boolean[] needed, int cnx, int cnz,
                                              double bendThreshold) {
        double[] bend = new double[cnx * cnz];
        // NaN marks an unscored node; nanToZero treats it as no bend.
        Arrays.fill(bend, Double.NaN);
        for (int j = 1; j < cnz - 1; j++) {
            for (int i = 1; i < cnx - 1; i++) {
                int c = i + j * cnx;
                int west = c - 1;
                int east = c + 1;
                int north = c - cnx;
                int south = c + cnx;
                if (!needed[c] || !needed[west] || !needed[east] || !needed[north] || !needed[south]) {
                    continue;
                }
                double center = values[c];
                if (center == -1000.0 || values[west] == -1000.0 || values[east] == -1000.0
                    || values[north] == -1000.0 || values[south] == -1000.0) {
                    continue;
                }
                // Example: a node at 10 with cardinal neighbours 2, 2, 2, 2 has a mean of 2 and a
                // deviation of 8. That exceeds the default 4.0 and marks every quad touching the
                // node.
                double neighbourMean = (values[west] + values[east] + values[north] + values[south]) * 0.25;
                bend[c] = Math.abs(neighbourMean - center);
            }
        }
        boolean[] marked = new boolean[cnx * cnz];
        // Quad c covers nodes c, c+1, c+cnx and c+cnx+1, so the last column and row start no quad.
        for (int j = 0; j < cnz - 1; j++) {
            for (int i = 0; i < cnx - 1; i++) {
                int c = i + j * cnx;
                double spike = Math.max(Math.max(nanToZero(bend[c]), nanToZero(bend[c + 1])),
                    Math.max(nanToZero(bend[c + cnx]), nanToZero(bend[c + cnx + 1])));
                marked[c] = spike > bendThreshold;
            }
        }
        return marked;
    }

    /** Unscored nodes count as flat. */
    private static double nanToZero(double value) {
        return Double.isNaN(value) ? 0.0 : value;
    }

    /** Samples the nodes with even lattice column and row, plus the 2x2-block corners around every other
     *  needed node; those other nodes are reconstructed from their corners, corrected by the sampler's
     *  estimates, or sampled directly where the reconstruction cannot be trusted. */
    private void fillHybrid(TerrainSampler sampler, StreamsConfig config, int step, int cox, int coz, int cnx, int cnz,
                            double[] values, boolean[] needed) {
        int floorI = Math.floorDiv(cox, step);
        int floorJ = Math.floorDiv(coz, step);
        // Parity comes from absolute lattice coordinates, not from the grid origin.
        boolean[] sampledCell = new boolean[cnx * cnz];
        for (int j = 0; j < cnz; j++) {
            // Parity is taken as (floor + index) & 1, which stays 0 or 1 for negative lattice
            // coordinates. A % 2 test would give -1 there.
            boolean redRow = (floorJ + j & 1) == 0;
            for (int i = 0; i < cnx; i++) {
                int c = i + j * cnx;
                if (!needed[c]) {
                    continue;
                }
                boolean redColumn = (floorI + i & 1) == 0;
                if (redRow && redColumn) {
                    sampledCell[c] = true;
                } else {
                    // A hole's block is anchored at the even column and row at or before it, so
                    // all four corners (i0 or i0+2, j0 or j0+2) are even-even and therefore
                    // sampled. For example, absolute (3,5) uses corners (2,4), (4,4), (2,6) and
                    // (4,6).
                    int i0 = (floorI + i & 1) == 0 ? i : i - 1;
                    int j0 = redRow ? j : j - 1;
                    // Corners are marked even when they are not needed themselves, because
                    // reconstructHole reads them. Corners off the lattice are skipped, and those
                    // holes fall back to a direct sample.
                    for (int dj = 0; dj <= 2; dj += 2) {
                        for (int di = 0; di <= 2; di += 2) {
                            int ci = i0 + di;
                            int cj = j0 + dj;
                            if (ci >= 0 && ci < cnx && cj >= 0 && cj < cnz) {
                                sampledCell[ci + cj * cnx] = true;
                            }
                        }
                    }
                }
            }
        }
        // This pass must finish before the reconstruction pass below, which reads the corner
        // values written here. runBandWithCensus returns only after every band has completed.
        runBandWithCensus(cnz, (from, to) -> {
            for (int j = from; j < to; j++) {
                int wz = coz + j * step;
                for (int i = 0; i < cnx; i++) {
                    int c = i + j * cnx;
                    if (sampledCell[c]) {
                        values[c] = sampler.height(cox + i * step, wz);
                    }
                }
            }
        });
        // Holes need their own estimate, and their corners need one too even when the corner is
        // not needed, so both kinds of node get one.
        double[] estimates = new double[cnx * cnz];
        runBandWithCensus(cnz, (from, to) -> {
            for (int j = from; j < to; j++) {
                int wz = coz + j * step;
                for (int i = 0; i < cnx; i++) {
                    int c = i + j * cnx;
                    if (needed[c] || sampledCell[c]) {
                        estimates[c] = sampler.estimate(cox + i * step, wz);
                    }
                }
            }
        });
        // Example: a sea level of 62 gives a threshold of 70.
        double seaThreshold = config.seaLevel() + waterMargin;
        runBandWithCensus(cnz, (from, to) -> {
            for (int j = from; j < to; j++) {
                boolean redRow = (floorJ + j & 1) == 0;
                int wz = coz + j * step;
                for (int i = 0; i < cnx; i++) {
                    int c = i + j * cnx;
                    if (needed[c] && !sampledCell[c]) {
                        values[c] = reconstructHole(sampler, values, estimates, cnx, cnz,
                                (floorI + i & 1) == 0 ? i : i - 1, redRow ? j : j - 1, i, j, cox + i * step, wz,
                                seaThreshold);
                    }
                }
            }
        });
    }

    /** Bilinear value across the hole's 2x2-block corners plus the estimate's residual at the hole. Falls back
     *  to a direct sample at the lattice edge, next to a -1000 corner, when the hole's estimate leaves its
     *  corners' estimate range, or when either value is at or below the sea threshold. */
    private static double reconstructHole(TerrainSampler sampler, double[] values, double[] estimates, int cnx,
                                          int cnz, int i0, int j0, int i, int j, int wx, int wz,
                                          double seaThreshold) {
        // The block spans two lattice steps, so i0 + 2 and j0 + 2 must be inside the coarse grid.
        if (i0 >= 0 && j0 >= 0 && i0 + 2 < cnx && j0 + 2 < cnz) {
            int c00 = i0 + j0 * cnx;
            int c10 = c00 + 2;
            int c01 = c00 + 2 * cnx;
            int c11 = c01 + 2;
            double v00 = values[c00];
            double v10 = values[c10];
            double v01 = values[c01];
            double v11 = values[c11];
            if (v00 != -1000.0 && v10 != -1000.0 && v01 != -1000.0 && v11 != -1000.0) {
                // i - i0 and j - j0 are 0 or 1, so tx and tz are 0 or 0.5. A hole in an even
                // column blends only along z, between c00 and c01.
                double tx = (i - i0) / 2.0;
                double tz = (j - j0) / 2.0;
                double e00 = estimates[c00];
                double e10 = estimates[c10];
                double e01 = estimates[c01];
                double e11 = estimates[c11];
                double here = estimates[i + j * cnx];
                double min = Math.min(Math.min(e00, e10), Math.min(e01, e11));
                // The residual correction is used only while the hole's estimate stays within the
                // corners' estimate range widened by stepTolerance on each side. Corners 90..94
                // accept 89..95.
                if (!(here > Math.max(Math.max(e00, e10), Math.max(e01, e11)) + stepTolerance)
                        && !(here < min - stepTolerance)) {
                    double base = bilerp(v00, v10, v01, v11, tx, tz);
                    // Example: corner values 100, 104, 100, 104 at tx = tz = 0.5 give a base of
                    // 102. Corner estimates 90, 94, 90, 94 blend to 92; with a hole estimate of 95
                    // the result is 102 + (95 - 92) = 105.
                    double reconstructed = base + (here - bilerp(e00, e10, e01, e11, tx, tz));
                    // The base and the corrected value must both lie above seaLevel + waterMargin.
                    // Otherwise the hole is sampled directly.
                    if (!(reconstructed <= seaThreshold) && !(base <= seaThreshold)) {
                        return reconstructed;
                    }
                    return sampler.height(wx, wz);
                }
                return sampler.height(wx, wz);
            }
            return sampler.height(wx, wz);
        }
        return sampler.height(wx, wz);
    }

    private static double bilerp(double v00, double v10, double v01, double v11, double tx, double tz) {
        double top = v00 + (v10 - v00) * tx;
        return top + (v01 + (v11 - v01) * tx - top) * tz;
    }

    /** Bilinear blend across the four coarse corners. */
    private static double bilinearHeight(int wx, int wz, int step, double[] values, int cnx, int cox, int coz) {
        int x0 = Math.floorDiv(wx, step) * step;
        int z0 = Math.floorDiv(wz, step) * step;
        double tx = (double) (wx - x0) / step;
        double tz = (double) (wz - z0) / step;
        int base = (x0 - cox) / step + (z0 - coz) / step * cnx;
        double v00 = values[base];
        double v10 = values[base + 1];
        double v01 = values[base + cnx];
        double v11 = values[base + cnx + 1];
        double top = v00 + (v10 - v00) * tx;
        double bottom = v01 + (v11 - v01) * tx;
        return top + (bottom - top) * tz;
    }

    /** Whether any of the cell's four coarse corners holds -1000. */
    private static boolean hasUnsampledCorner(int wx, int wz, int step, double[] values, int cnx, int cox, int coz) {
        int ci = (Math.floorDiv(wx, step) * step - cox) / step;
        int cj = (Math.floorDiv(wz, step) * step - coz) / step;
        int base = ci + cj * cnx;
        return values[base] == -1000.0
            || values[base + 1] == -1000.0
            || values[base + cnx] == -1000.0
            || values[base + cnx + 1] == -1000.0;
    }

    @FunctionalInterface
    public interface RowBand {
        void run(int from, int to);
    }

    /** Runs {@code band} over {@code [0, count)} on the sampler pool, keeping the caller's HeightCensus tier. */
    public static void parallelRange(int count, RowBand band) {
        runBandWithCensus(count, band);
    }

    /** Re-enters the calling thread's HeightCensus tier on every worker band. */
    private static void runBandWithCensus(int count, RowBand band) {
        if (count <= 0) {
            return;
        }
        int tier = HeightCensus.current();
        runParallelBands(count, (from, to) -> {
            int previous = HeightCensus.enter(tier);
            try {
                band.run(from, to);
            } finally {
                HeightCensus.restore(previous);
            }
        });
    }

    /** Bands the range across the sampler pool via a shared cursor. Serial when already on a sampler worker
     *  or when only one worker would run. The caller blocks on the latch; if the pool rejects a task, the
     *  caller runs the whole range itself instead. */
    private static void runParallelBands(int count, RowBand band) {
        // A sampler worker that queued bands and then waited on the latch would hold a thread its
        // own bands need. If every worker did this, the pool would deadlock, so nested calls run
        // the range inline on the current worker.
        if (Thread.currentThread().getName().startsWith("pritavan-sampler")) {
            band.run(0, count);
            return;
        }
        // The task count is capped at the full width even when the pool is throttled, and extra
        // tasks wait in the queue. Example: count 100 with 6 workers gives a chunk of ceil(100 /
        // 48) = 3 rows.
        int workers = Math.min(fullSamplerCount, count);
        if (workers <= 1) {
            band.run(0, count);
            return;
        }
        // About eight chunks per worker, so a slow chunk holds back only its own rows.
        int chunk = Math.max(1, (count + workers * 8 - 1) / (workers * 8));
        AtomicInteger cursor = new AtomicInteger();
        int priority = samplerPriority();
        long focusDistance = buildFocusDistance.get()[0];
        // Non-prefetch work takes full width before its tasks queue.
        if (priority == 0) {
            resizeSamplers(fullSamplerCount);
        }
        CountDownLatch latch = new CountDownLatch(workers);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        try {
            for (int worker = 0; worker < workers; ++worker) {
                // PriorityBlockingQueue orders its elements by compareTo, so everything queued on
                // this pool must be a PrioritizedTask passed through execute. Calling submit would
                // wrap the task in a FutureTask, which is not Comparable and would fail inside the
                // queue.
                samplerPool.execute(new PrioritizedTask(priority, focusDistance, taskSequence.getAndIncrement(), () -> {
                    try {
                        for (int from; (from = cursor.getAndAdd(chunk)) < count; ) {
                            band.run(from, Math.min(count, from + chunk));
                        }
                    } catch (Throwable throwable) {
                        failure.compareAndSet(null, throwable);
                    } finally {
                        latch.countDown();
                    }
                }));
            }
        } catch (RejectedExecutionException rejected) {
            band.run(0, count);
            return;
        }
        try {
            latch.await();
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before throwing. Queued bands still run to the end.
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted during parallel terrain sampling", interrupted);
        }
        Throwable error = failure.get();
        if (error != null) {
            throw new RuntimeException("parallel terrain sampling failed", error);
        }
    }

    /** Per-index form of {@link #parallelRange}. */
    public static void parallelFor(int count, IntConsumer body) {
        runBandWithCensus(count, (from, to) -> {
            for (int index = from; index < to; index++) {
                body.accept(index);
            }
        });
    }

    private static final class PrioritizedTask implements Comparable<PrioritizedTask>, Runnable {
        private final int priority;
        private final long focusDistance;
        private final long sequence;
        private final Runnable task;

        PrioritizedTask(int priority, long focusDistance, long sequence, Runnable task) {
            this.priority = priority;
            this.focusDistance = focusDistance;
            this.sequence = sequence;
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(PrioritizedTask other) {
            // Priority 0 drains before prefetch priority 1, whatever the focus or arrival order.
            int byPriority = Integer.compare(this.priority, other.priority);
            if (byPriority != 0) {
                return byPriority;
            }
            // Nearer build focus drains first.
            int byFocus = Long.compare(this.focusDistance, other.focusDistance);
            return byFocus != 0 ? byFocus : Long.compare(this.sequence, other.sequence);
        }
    }

    public int worldX(int cellX) {
        return originX + cellX * spacing;
    }

    public int worldZ(int cellZ) {
        return originZ + cellZ * spacing;
    }

    public int idx(int cellX, int cellZ) {
        return cellX + cellZ * nx;
    }

    public int gi(int index) {
        // gi and gj invert idx for a row-major index.
        return index % nx;
    }

    public int gj(int index) {
        return index / nx;
    }

    public boolean valid(int cellX, int cellZ) {
        return cellX >= 0 && cellX < nx && cellZ >= 0 && cellZ < nz;
    }

    public double height(int index) {
        return heights[index];
    }

    public void overrideHeight(int index, double y) {
        heights[index] = y;
    }

    public void markRiverOutlet(int index) {
        if (riverOutletBits == null) {
            // One long holds 64 cells, so 100 cells need 2 words. Until the first mark,
            // riverOutlet is false for every cell.
            riverOutletBits = new long[(size() + 63) >>> 6];
        }
        riverOutletBits[index >>> 6] |= 1L << (index & 63);
    }

    public boolean riverOutlet(int index) {
        return riverOutletBits != null && (riverOutletBits[index >>> 6] & (1L << (index & 63))) != 0L;
    }

    public boolean inDomain(int index) {
        return cellInside[index];
    }

    public int size() {
        return nx * nz;
    }
}
