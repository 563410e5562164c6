/*
 * Answers per-column river and lake questions for terrain generation by tracing one river network
 * per lattice plate, on first demand, and querying those networks. Networks live in two
 * PlateRiverCache instances. The base cache restores a plate's own network from an optional
 * NetworkStore or builds it through buildNetwork. When nearby-water connection is on, the
 * connected cache stores NetworkTracer.connectNetwork results layered over base networks, and
 * networkFor picks between the two. Before tracing, samplerFor chooses the terrain sampler: one
 * leader thread times estimated reads against exact reads to reach an engine-wide verdict, then
 * each plate checks estimates against exact anchors. Column plans and veto probes are memoized in
 * per-thread direct-mapped slot arrays keyed by packed (x, z), and readiness helpers let callers
 * wait for or request plate builds.
 */
package dev.pritavan.core;

import dev.pritavan.Constants;
import dev.pritavan.core.api.DeadEndResolver;
import dev.pritavan.core.api.Sink;
import dev.pritavan.core.cache.NetworkStore;
import dev.pritavan.core.cache.PlateRiverCache;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.plate.PlateLattice;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.NetworkTracer;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.river.RiverSample;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

public final class RiverEngine {

    /**
     * Masks z to its low 32 bits so a negative z does not sign-extend over x when (x, z) is packed
     * into one long key.
     */
    private static final long PLAN_LOW_MASK = 0xFFFFFFFFL;
    public static final double RIVER_SKIP_HEIGHT = -1001.0;

    /**
     * Static and volatile, so one resolver set from any thread is seen by every engine.
     */
    private static volatile DeadEndResolver deadEndResolver;

    public static void setDeadEndResolver(DeadEndResolver resolver) {
        deadEndResolver = resolver;
    }

    public static DeadEndResolver deadEndResolver() {
        return deadEndResolver;
    }


    private static final double insetSaturationWidth = 3.0;

    /**
     * The factor rises linearly from 0.5 at width 0 to 1.0 at width 3 and then stays at 1.0. For
     * example, with ditchInset 4: width 0 gives round(2.0) = 2, width 1.5 gives factor 0.75 and
     * round(3.0) = 3, and width 6 gives 4.
     */
    public static int insetFor(double width, StreamsConfig config) {
        double factor = 0.5 + 0.5 * Math.min(1.0, width / insetSaturationWidth);
        return (int) Math.round(config.ditchInset() * factor);
    }

    /**
     * Registers a per-thread cache array in the weak set, so threadCacheArrays can report it for
     * as long as something else still holds the array.
     */
    private <T> T remember(T cache) {
        threadCaches.add(cache);
        return cache;
    }

    public java.util.List<Object> threadCacheArrays() {
        // Copies into a new list so the caller's iteration is not disturbed by threads that
        // register arrays at the same time.
        java.util.List<Object> out = new java.util.ArrayList<>(threadCaches);
        out.addAll(memoArrays);
        return out;
    }

    public long basePlateCacheBytes() {
        return baseCache.residentBytes();
    }
    /**
     * Visits base networks first, then connected ones; a plate can appear in both caches.
     */
    public void forEachCachedNetwork(java.util.function.Consumer<dev.pritavan.core.river.RiverNetwork> sink) {
        baseCache.forEachResident(sink);
        connectedCache.forEachResident(sink);
    }
    public static int planCacheSlots() {
        return PLAN_SLOTS;
    }

    /**
     * Memo layout: slot 0 holds the last PlateKey looked up on this thread, slot 1 holds its
     * network. The array is registered so releaseThreadMemos can reach it.
     */
    private Object[] newThreadMemo() {
        Object[] memo = new Object[2];
        memoArrays.add(memo);
        return memo;
    }

    /**
     * Nulling slot 0 makes the next baseFor or networkFor call on that thread miss, because
     * key.equals(null) is false, and nulling slot 1 drops the network reference.
     */
    public void releaseThreadMemos() {
        for (Object[] memo : memoArrays) {
            memo[0] = null;
            memo[1] = null;
        }
        memoArrays.clear();
    }

    /**
     * Distance, in blocks, of the left-hand side probe in bendDirections.
     */
    private static final double sideProbeOffset = 1.5;
    /**
     * An anchor whose fast grade sits more than this many blocks above its exact height counts as
     * outside in samplerFor.
     */
    private static final double bandTolerance = 2.0;

    /**
     * Sentinel that samplers return for ocean columns they skip. It is always compared with ==
     * throughout this class, so it must be returned exactly.
     */
    public static final double OCEAN_SKIP_HEIGHT = -1000.0;

    private final long seed;
    private final StreamsConfig config;

    private final TerrainSampler terrain;
    private final WetnessSampler wetness;

    private final PlateLattice lattice;

    /**
     * Holds each plate's own traced network. When a NetworkStore is set it is marked disk-backed.
     */
    private final PlateRiverCache baseCache = new PlateRiverCache();

    /**
     * Only filled when connectNearbyWater is on; holds networks after NetworkTracer.connectNetwork
     * has joined nearby water.
     */
    private final PlateRiverCache connectedCache = new PlateRiverCache();
    private final boolean connectNearbyWater;

    /**
     * Farthest a channel plus its bank can reach, for example maxWidth 8 and bankWidth 0.5 give 8
     * * 1.5 + 2 = 14.
     */
    private final double maxReach;

    /**
     * Radius used for most sampling; it widens to connectRadius when nearby water is connected and
     * that radius is larger.
     */
    private final double searchRadius;

    /**
     * Per-thread single-entry memo for inCorridor: slot 0 is the packed column key (Long.MIN_VALUE
     * at start), slot 1 is 1 or 0.
     */
    private final ThreadLocal<long[]> corridorMemo = ThreadLocal.withInitial(() -> new long[]{Long.MIN_VALUE, 0});

    private final ThreadLocal<Object[]> connectedMemo = ThreadLocal.withInitial(this::newThreadMemo);
    private final ThreadLocal<Object[]> baseMemo = ThreadLocal.withInitial(this::newThreadMemo);

    /**
     * Per-thread output buffer for bendDirections: dirX, dirZ, curvature, wallSide.
     * planSampleWithKeys reads it before the next call reuses it.
     */
    private final ThreadLocal<double[]> bendScratch = ThreadLocal.withInitial(() -> new double[4]);
    private final java.util.Set<Object[]> memoArrays = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    /**
     * Weak keys let registered arrays drop out of the set once nothing else refers to them. The
     * synchronized map lets several threads register at once.
     */
    private final java.util.Set<Object> threadCaches = java.util.Collections.newSetFromMap(
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>()));

    /**
     * When null, traceNetwork skips all read counting and timing and calls the tracer directly.
     */
    private volatile BuildListener buildListener;

    @FunctionalInterface
    public interface BuildListener {
        /**
         * Called once per traced plate with the live and ocean-skipped read counts, wall time in
         * milliseconds and the segment count.
         */
        void onBuilt(PlateKey key, int liveColumnReads, int oceanTilesSkipped, double wallMillis, int segments);
    }

    private volatile NetworkStore networkStore;

    /**
     * Static counters shared by every engine in the process, read by buildingNetworks and
     * activeBuildCount.
     */
    private static final AtomicInteger activeBuilds = new AtomicInteger();
    /**
     * Starts 60 seconds in the past so buildingNetworks reports false until the first build
     * finishes.
     */
    private static volatile long lastBuildNanos = System.nanoTime() - 60_000_000_000L;

    /**
     * Each segment's width and grade are sampled at t = 0, 0.25, 0.5, 0.75 and 1, five points in
     * all.
     */
    private static final int shapeSamples = 4;

    /**
     * Builds a 16-hex-digit fingerprint of a network's geometry for the build log. It folds
     * segment bounds, sampled widths and grades, then lake fields, in list order, so reordering
     * segments or lakes changes the result.
     */
    private static String networkShape(dev.pritavan.core.river.RiverNetwork network) {
        long hash = 0xCBF29CE484222325L;
        for (dev.pritavan.core.river.RiverSegment seg : network.segments()) {
            hash = mixShapeBits(hash, seg.minX());
            hash = mixShapeBits(hash, seg.maxX());
            hash = mixShapeBits(hash, seg.minZ());
            hash = mixShapeBits(hash, seg.maxZ());
            for (int step = 0; step <= shapeSamples; step++) {
                double t = step / (double) shapeSamples;
                hash = mixShapeBits(hash, seg.widthAt(t));
                hash = mixShapeBits(hash, seg.gradeAt(t));
            }
        }
        for (dev.pritavan.core.river.Lake lake : network.lakes()) {
            hash = mixShapeBits(hash, lake.level());
            hash = mixShapeBits(hash, lake.digDepth());
            hash = mixShapeBits(hash, lake.spacing());
            hash = mixShapeBits(hash, lake.cellMinX());
            hash = mixShapeBits(hash, lake.cellMinZ());
            hash = mixShapeBits(hash, lake.cellsWide());
        }
        return String.format("%016x", hash);
    }

    /**
     * Folds the eight bytes of the value's bit pattern into the hash, lowest byte first, by xor
     * and multiply. Because raw bits are used, 0.0 and -0.0 hash differently, while every NaN maps
     * to one canonical pattern.
     */
    private static long mixShapeBits(long hash, double value) {
        long bits = Double.doubleToLongBits(value);
        for (int shift = 0; shift < 64; shift += 8) {
            hash ^= (bits >>> shift) & 0xFF;
            hash *= 0x100000001B3L;
        }
        return hash;
    }

    public static long plateId(PlateKey key) {
        // Same packing as the plan keys: cx in the high 32 bits, cz masked into the low 32.
        return (((long) key.cx()) << 32) ^ (key.cz() & 0xFFFFFFFFL);
    }

    /**
     * Wraps one plate trace with process-wide bookkeeping. The finally block always runs, even if
     * tracing throws. It releases any calibration claim this thread still holds so threads waiting
     * in samplerFor can go on, leaves the gate and the focus in reverse order of entry, and stamps
     * the finish time used by buildingNetworks.
     */
    private dev.pritavan.core.river.RiverNetwork buildNetwork(PlateKey key) {
        activeBuilds.incrementAndGet();
        PlateDomain domain = new PlateDomain(lattice, key);

        // Focus is the integer midpoint of the plate's bounding box.
        dev.pritavan.core.grid.LowResGrid.enterBuildFocus(
                (domain.minX + domain.maxX) / 2, (domain.minZ + domain.maxZ) / 2);
        var ticket = dev.pritavan.core.build.BuildGate.enter(
                plateId(key), domain.minX, domain.minZ, domain.maxX, domain.maxZ);
        try {
            var network = traceNetwork(key);
            Constants.LOG.info("[SR-NETHASH] plate {} segs={} lakes={} shape={}",
                    key, network.segments().size(), network.lakes().size(), networkShape(network));
            return network;
        } finally {
            releaseCalibration();
            dev.pritavan.core.build.BuildGate.exit(ticket);
            dev.pritavan.core.grid.LowResGrid.exitBuildFocus();
            activeBuilds.decrementAndGet();
            lastBuildNanos = System.nanoTime();
        }
    }

    /**
     * Picks the sampler with samplerFor, then traces the plate. When a build listener is set, it
     * wraps the sampler to count, time and optionally trace every height read, and reports the
     * counts afterwards.
     */
    private dev.pritavan.core.river.RiverNetwork traceNetwork(PlateKey key) {
        TerrainSampler sampler = samplerFor(key);
        final var listener = buildListener;
        if (listener == null) {
            return dev.pritavan.core.river.NetworkTracer.build(
                    new PlateDomain(lattice, key), sampler, wetness, config, seed);
        }
        // One-element arrays let the anonymous sampler below update the counters from inside its
        // methods.
        final int[] liveCalls = {0};
        final int[] oceanSkipped = {0};
        // Snapshots of process-wide totals taken before the trace; the differences afterwards are
        // attributed to this plate. Because the totals are static, reads by other plates building
        // at the same time also land in these differences.
        final long walkBlocks0 = dev.pritavan.worldgen.regionprep.FormEval.WALK_BLOCKS.sum();
        final long walkCols0 = dev.pritavan.worldgen.regionprep.FormEval.WALK_COLUMNS.sum();
        final long markBlocks0 = dev.pritavan.worldgen.regionprep.FormEval.MARK_BLOCKS.sum();
        final long markCols0 = dev.pritavan.worldgen.regionprep.FormEval.MARK_COLUMNS.sum();
        final long memoHit0 = dev.pritavan.core.terrain.CachingTerrainSampler.HITS_ALL.sum();
        final long memoMiss0 = dev.pritavan.core.terrain.CachingTerrainSampler.MISSES_ALL.sum();
        final dev.pritavan.core.diag.ReadTrace trace =
                dev.pritavan.core.diag.ReadTrace.ON ? new dev.pritavan.core.diag.ReadTrace() : null;
        // Counting wrapper: each height-type read is classed as ocean-skipped when it equals
        // OCEAN_SKIP_HEIGHT and as live otherwise. Biome reads are only timed, and the real-height
        // reads are only traced.
        TerrainSampler counted = new TerrainSampler() {

            @Override
            public boolean batchCapable() {
                return sampler.batchCapable();
            }

            @Override
            public void groundHeightsBatch(int[] xs, int[] zs, double[] out, int n) {
                // Batch reads are counted per element after the inner batch fills out, so n reads
                // add n to the two counters together.
                dev.pritavan.core.diag.HeightCensus.recordBulk(n);
                sampler.groundHeightsBatch(xs, zs, out, n);
                if (trace != null) {
                    for (int batchIndex = 0; batchIndex < n; batchIndex++) {
                        trace.add(xs[batchIndex], zs[batchIndex], dev.pritavan.core.diag.ReadTrace.BATCH_GROUND, out[batchIndex]);
                    }
                }
                for (int batchIndex = 0; batchIndex < n; batchIndex++) {
                    if (out[batchIndex] == OCEAN_SKIP_HEIGHT) {
                        oceanSkipped[0]++;
                    } else {
                        liveCalls[0]++;
                    }
                }
            }

            @Override
            public void heightsBatch(int[] xs, int[] zs, double[] out, int n) {
                dev.pritavan.core.diag.HeightCensus.recordBulk(n);
                sampler.heightsBatch(xs, zs, out, n);
                if (trace != null) {
                    for (int batchIndex = 0; batchIndex < n; batchIndex++) {
                        trace.add(xs[batchIndex], zs[batchIndex], dev.pritavan.core.diag.ReadTrace.BATCH_HEIGHT, out[batchIndex]);
                    }
                }
                for (int batchIndex = 0; batchIndex < n; batchIndex++) {
                    if (out[batchIndex] == OCEAN_SKIP_HEIGHT) {
                        oceanSkipped[0]++;
                    } else {
                        liveCalls[0]++;
                    }
                }
            }

            @Override
            public double height(int x, int z) {
                dev.pritavan.core.diag.HeightCensus.record(false);
                long t0 = dev.pritavan.core.diag.SampleTimer.start();
                double value = sampler.height(x, z);
                dev.pritavan.core.diag.SampleTimer.height(t0);
                if (trace != null) {
                    trace.add(x, z, dev.pritavan.core.diag.ReadTrace.HEIGHT, value);
                }
                if (value == OCEAN_SKIP_HEIGHT) {
                    oceanSkipped[0]++;
                } else {
                    liveCalls[0]++;
                }
                return value;
            }

            @Override
            public double groundHeight(int x, int z) {
                dev.pritavan.core.diag.HeightCensus.record(false);
                long t0 = dev.pritavan.core.diag.SampleTimer.start();
                double value = sampler.groundHeight(x, z);
                dev.pritavan.core.diag.SampleTimer.height(t0);
                if (trace != null) {
                    trace.add(x, z, dev.pritavan.core.diag.ReadTrace.GROUND, value);
                }
                if (value == OCEAN_SKIP_HEIGHT) {
                    oceanSkipped[0]++;
                } else {
                    liveCalls[0]++;
                }
                return value;
            }

            @Override
            public double groundHeightExact(int x, int z) {
                dev.pritavan.core.diag.HeightCensus.record(false);
                long t0 = dev.pritavan.core.diag.SampleTimer.start();
                double value = sampler.groundHeightExact(x, z);
                dev.pritavan.core.diag.SampleTimer.height(t0);
                if (trace != null) {
                    trace.add(x, z, dev.pritavan.core.diag.ReadTrace.GROUND_EXACT, value);
                }
                if (value == OCEAN_SKIP_HEIGHT) {
                    oceanSkipped[0]++;
                } else {
                    liveCalls[0]++;
                }
                return value;
            }

            @Override
            public boolean bakedCalibration() {
                return sampler.bakedCalibration();
            }

            // Surface reads are always counted as live, with no ocean check.
            @Override
            public double surfaceHeight(int x, int z) {
                liveCalls[0]++;
                long t0 = dev.pritavan.core.diag.SampleTimer.start();
                double value = sampler.surfaceHeight(x, z);
                dev.pritavan.core.diag.SampleTimer.height(t0);
                if (trace != null) {
                    trace.add(x, z, dev.pritavan.core.diag.ReadTrace.SURFACE, value);
                }
                return value;
            }

            @Override
            public boolean openAt(int x, int y, int z) {
                return sampler.openAt(x, y, z);
            }

            @Override
            public int waterBiomeClass(int x, int z) {
                long t0 = dev.pritavan.core.diag.SampleTimer.start();
                int cls = sampler.waterBiomeClass(x, z);
                dev.pritavan.core.diag.SampleTimer.biome(t0);
                return cls;
            }

            @Override
            public int waterBiomeClassAt(int x, int y, int z) {
                long t0 = dev.pritavan.core.diag.SampleTimer.start();
                int cls = sampler.waterBiomeClassAt(x, y, z);
                dev.pritavan.core.diag.SampleTimer.biome(t0);
                return cls;
            }

            // Real-height reads are traced but neither timed nor counted.
            @Override
            public double groundHeightReal(int x, int z) {
                double value = sampler.groundHeightReal(x, z);
                if (trace != null) {
                    trace.add(x, z, dev.pritavan.core.diag.ReadTrace.GROUND_REAL, value);
                }
                return value;
            }

            @Override
            public double surfaceHeightReal(int x, int z) {
                double value = sampler.surfaceHeightReal(x, z);
                if (trace != null) {
                    trace.add(x, z, dev.pritavan.core.diag.ReadTrace.SURFACE_REAL, value);
                }
                return value;
            }

            @Override
            public double estimate(int x, int z) {
                dev.pritavan.core.diag.HeightCensus.recordEstimate();
                return sampler.estimate(x, z);
            }

            @Override
            public boolean hasEstimate() {
                return sampler.hasEstimate();
            }

            @Override
            public boolean useHybridGridFill() {
                return sampler.useHybridGridFill();
            }

            @Override
            public double riverSurface(int x, int z) {
                return sampler.riverSurface(x, z);
            }

            @Override
            public boolean outletBiomeOk(int x, int seaY, int z) {
                long t0 = dev.pritavan.core.diag.SampleTimer.start();
                boolean ok = sampler.outletBiomeOk(x, seaY, z);
                dev.pritavan.core.diag.SampleTimer.biome(t0);
                return ok;
            }
        };
        // Wall time is in milliseconds and covers only NetworkTracer.build, not sampler selection.
        long t0 = System.nanoTime();
        var network = dev.pritavan.core.river.NetworkTracer.build(
                new PlateDomain(lattice, key), counted, wetness, config, seed);
        double wall = (System.nanoTime() - t0) / 1e6;
        // Runs for every instrumented plate, whether or not the timing report is logged.
        dev.pritavan.core.diag.SampleTimer.plateBuilt();
        if (dev.pritavan.core.diag.SampleTimer.ON) {
            Constants.LOG.info("SAMPLETIME plate {} wall {} ms | {}",
                    key, String.format("%,.1f", wall), dev.pritavan.core.diag.SampleTimer.report());
        }
        long walkBlocks = dev.pritavan.worldgen.regionprep.FormEval.WALK_BLOCKS.sum() - walkBlocks0;
        long walkCols = dev.pritavan.worldgen.regionprep.FormEval.WALK_COLUMNS.sum() - walkCols0;
        long markBlocks = dev.pritavan.worldgen.regionprep.FormEval.MARK_BLOCKS.sum() - markBlocks0;
        long markCols = dev.pritavan.worldgen.regionprep.FormEval.MARK_COLUMNS.sum() - markCols0;
        // Logged only when walk or two-phase columns advanced during this build; the zero checks
        // guard the averages.
        if (walkCols + markCols > 0) {
            Constants.LOG.info("[SR-WALK] plate {}: {} columns walked {} blocks (avg {}); two-phase {} columns, {} blocks (avg {})",
                    key, walkCols, walkBlocks, walkCols == 0 ? 0 : walkBlocks / walkCols,
                    markCols, markBlocks, markCols == 0 ? 0 : markBlocks / markCols);
        }
        long memoHits = dev.pritavan.core.terrain.CachingTerrainSampler.HITS_ALL.sum() - memoHit0;
        long memoMisses = dev.pritavan.core.terrain.CachingTerrainSampler.MISSES_ALL.sum() - memoMiss0;
        // Served percentage uses integer division, for example 300 hits and 100 misses give 100 *
        // 300 / 400 = 75.
        Constants.LOG.info("[SR-READS] plate {} calls={} ocean-skipped={} | memo hits={} misses={} ({}% served)",
                key, liveCalls[0], oceanSkipped[0], memoHits, memoMisses,
                memoHits + memoMisses == 0 ? 0 : 100 * memoHits / (memoHits + memoMisses));
        // The listener runs after the logs, on the building thread.
        listener.onBuilt(key, liveCalls[0], oceanSkipped[0], wall, network.segmentCount());
        if (trace != null) {
            // The trace records the larger of grid spacing and terrain sample spacing as its
            // second spacing value.
            trace.write(seed, key.cx(), key.cz(), config.gridSpacing(),
                    Math.max(config.gridSpacing(), config.terrainSampleSpacing()),
                    config.terrainFit(), config.lakeSampleSpacing());
        }
        return network;
    }

    /**
     * Packs (x, z) the same way as plateId and the plan keys; used as the exactMap key.
     */
    private static long cellKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Snaps down to a multiple of 16: 37.0 becomes 32, and -1.5 becomes -16 because
     * floor(-0.09375) is -1. A NaN input becomes 0 through the int cast.
     */
    private static int floor16(double v) {
        return (int) (Math.floor(v / 16.0) * 16.0);
    }

    private volatile IntConsumer costPersist;
    /**
     * 0 means no verdict yet, 1 keeps fast terrain, 2 turns it off. It is volatile so the unlocked
     * read in samplerFor sees a verdict posted under the lock.
     */
    private volatile int costVerdict;
    private final Object verdictLock = new Object();
    /**
     * calibrating and calibratingThread are only read and written while holding verdictLock.
     */
    private boolean calibrating;
    private Thread calibratingThread;

    // Lets a waiting thread go on if this thread claimed calibration but ended without a verdict.
    private void releaseCalibration() {
        synchronized (verdictLock) {
            if (calibrating && calibratingThread == Thread.currentThread()) {
                calibrating = false;
                calibratingThread = null;
                verdictLock.notifyAll();
            }
        }
    }

    /**
     * Once true, every later samplerFor call returns the exact-height wrapper without any
     * calibration.
     */
    private volatile boolean fastTerrainOff;

    /**
     * A plate fails as a whole when more than this fraction of its checked anchors fall outside
     * the tolerance band.
     */
    private static final double bandFailFraction = 0.25;
    /**
     * Estimates are turned off when one costs more than this fraction of an exact read, on
     * average.
     */
    private static final double estCostOffRatio = 0.9375;
    /**
     * With fewer checked anchors than this, the plate-wide failure rule is not applied.
     */
    private static final int bakedMinSamples = 30;
    /**
     * Anchors whose fast grade is at least this far above the exact height are left out of
     * verification but still cached in exactMap.
     */
    private static final double bakedMinLimit = 6.0;
    /**
     * An anchor whose fast grade is more than this far below the exact height counts as outside.
     */
    private static final double bakedMinDelta = 6.0;
    /**
     * A height band fails when more than this fraction of its anchors fall outside.
     */
    private static final double bakedBandFailFraction = 0.1;
    /**
     * A band needs at least this many checked anchors before it can fail.
     */
    private static final int minVerifySamples = 6;

    /**
     * The callback receives the verdict, 1 or 2, once the leader posts it, so it can be stored for
     * later loads.
     */
    public void setEstCostPersist(IntConsumer persist) {
        costPersist = persist;
    }

    /**
     * Restores a stored verdict before any plate is built. Only 2 switches fast terrain off at
     * once; 1 skips the timing step but keeps per-plate verification, and 0 leaves calibration to
     * run.
     */
    public void setEstCostVerdict(int verdict) {
        costVerdict = verdict;
        if (verdict == 2) {
            fastTerrainOff = true;
        }
    }

    // Wraps a sampler so that every height read goes through the exact ground height.
    private static TerrainSampler exactHeightSampler(TerrainSampler inner) {
        // Methods not overridden here, such as estimate, hasEstimate, bakedCalibration and
        // useHybridGridFill, take the TerrainSampler interface defaults instead of the inner
        // sampler's.
        return new TerrainSampler() {
            @Override
            public boolean batchCapable() {
                return inner.batchCapable();
            }

            // Batch reads are forwarded to the inner batch methods as they are, not rerouted to
            // groundHeightExact.
            @Override
            public void heightsBatch(int[] xs, int[] zs, double[] out, int n) {
                inner.heightsBatch(xs, zs, out, n);
            }

            @Override
            public void groundHeightsBatch(int[] xs, int[] zs, double[] out, int n) {
                inner.groundHeightsBatch(xs, zs, out, n);
            }

            @Override
            public int waterBiomeClass(int x, int z) {
                return inner.waterBiomeClass(x, z);
            }

            @Override
            public int waterBiomeClassAt(int x, int y, int z) {
                return inner.waterBiomeClassAt(x, y, z);
            }

            @Override
            public double riverSurface(int x, int z) {
                return inner.riverSurface(x, z);
            }

            @Override
            public boolean outletBiomeOk(int x, int seaY, int z) {
                return inner.outletBiomeOk(x, seaY, z);
            }

            // Both height and groundHeight are answered by the exact ground height.
            @Override
            public double height(int x, int z) {
                return inner.groundHeightExact(x, z);
            }

            @Override
            public double groundHeight(int x, int z) {
                return inner.groundHeightExact(x, z);
            }

            @Override
            public double groundHeightExact(int x, int z) {
                return inner.groundHeightExact(x, z);
            }

            @Override
            public double surfaceHeight(int x, int z) {
                return inner.surfaceHeight(x, z);
            }

            @Override
            public double groundHeightReal(int x, int z) {
                return inner.groundHeightReal(x, z);
            }

            @Override
            public double surfaceHeightReal(int x, int z) {
                return inner.surfaceHeightReal(x, z);
            }

            @Override
            public boolean openAt(int x, int y, int z) {
                return inner.openAt(x, y, z);
            }
        };
    }

    /**
     * Chooses the sampler for one plate's trace. It decides the engine-wide cost verdict if none
     * exists yet, then compares fast grades against exact reads at a coarse anchor grid over the
     * plate. The result is the raw sampler, a wrapper that uses exact heights at anchors and in
     * failing height bands, or an all-exact wrapper.
     */
    private TerrainSampler samplerFor(PlateKey key) {
        boolean baked = terrain.bakedCalibration();
        // A sampler that has neither a baked calibration nor an estimate has nothing to verify, so
        // it is used directly.
        if (!baked && !terrain.hasEstimate()) {
            return terrain;
        }
        if (fastTerrainOff) {
            return exactHeightSampler(terrain);
        }

        // The first thread to get here times estimate against exact reads; others wait for its verdict.
        boolean leader = false;
        // Double-checked: the volatile verdict is read without the lock, then re-read inside it.
        // The first thread that finds no verdict and no calibration in progress becomes leader.
        // Others wait in one-second slices until a verdict appears or the leader drops its claim
        // through releaseCalibration. An interrupt restores the flag and stops waiting without a
        // verdict.
        if (costVerdict == 0) {
            synchronized (verdictLock) {
                if (costVerdict == 0 && !calibrating) {
                    calibrating = true;
                    calibratingThread = Thread.currentThread();
                    leader = true;
                } else {
                    while (costVerdict == 0 && calibrating) {
                        try {
                            verdictLock.wait(1000);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
            // A waiter whose leader turned fast terrain off goes straight to exact reads.
            // Otherwise it still runs the per-plate check below, but without early abort or a
            // verdict of its own.
            if (!leader && fastTerrainOff) {
                return exactHeightSampler(terrain);
            }
        }
        PlateDomain domain = new PlateDomain(lattice, key);
        // Starts at four times the coarser sampling spacing and doubles until the anchor grid has
        // at most 1024 points. For example, a 2048-block plate with spacing 32 gives 65 * 65 =
        // 4225 points, then 64 gives 33 * 33 = 1089, and 128 gives 17 * 17 = 289.
        int spacing = 4 * Math.max(config.gridSpacing(), config.terrainSampleSpacing());
        while ((long) ((domain.maxX - domain.minX) / spacing + 1)
                * ((domain.maxZ - domain.minZ) / spacing + 1) > 1024) {
            spacing *= 2;
        }
        // Aligns the grid to global multiples of the spacing, so neighbouring plates share anchor
        // positions. floorDiv rounds negatives down: minX -100 with spacing 64 starts at -128.
        int startX = Math.floorDiv(domain.minX, spacing) * spacing;
        int startZ = Math.floorDiv(domain.minZ, spacing) * spacing;

        java.util.List<int[]> anchors = new java.util.ArrayList<>();
        for (int x = startX; x <= domain.maxX; x += spacing) {
            for (int z = startZ; z <= domain.maxZ; z += spacing) {
                if (!domain.contains(x, z)) {
                    continue;
                }
                // Columns the fast height marks as ocean are not anchors.
                if (terrain.height(x, z) != OCEAN_SKIP_HEIGHT) {
                    anchors.add(new int[]{x, z});
                }
            }
        }

        final double[] exactHeight = new double[anchors.size()];
        final double[] est = new double[anchors.size()];
        final java.util.concurrent.atomic.AtomicLong tExact = new java.util.concurrent.atomic.AtomicLong();
        final java.util.concurrent.atomic.AtomicLong tEst = new java.util.concurrent.atomic.AtomicLong();
        final AtomicInteger nExact = new AtomicInteger();
        final AtomicInteger nEst = new AtomicInteger();
        final java.util.concurrent.atomic.AtomicBoolean estimatesLose = new java.util.concurrent.atomic.AtomicBoolean();
        final boolean lead = leader;
        // Each task writes only its own index in the parallel arrays; timings and counts are
        // gathered in atomics.
        dev.pritavan.core.grid.LowResGrid.parallelFor(anchors.size(), idx -> {
            int[] anchor = anchors.get(idx);
            long t0 = System.nanoTime();
            exactHeight[idx] = terrain.groundHeightExact(anchor[0], anchor[1]);
            long t1 = System.nanoTime();
            tExact.addAndGet(t1 - t0);
            nExact.incrementAndGet();
            // After the leader has found estimates slower, later anchors copy the exact height
            // into est and skip the estimate read.
            if (lead && estimatesLose.get()) {

                est[idx] = exactHeight[idx];
                return;
            }
            est[idx] = terrain.estimate(anchor[0], anchor[1]);
            long t2 = System.nanoTime();
            tEst.addAndGet(t2 - t1);
            int ne = nEst.incrementAndGet();
            // Needs at least 8 timed estimates. It then compares the mean estimate time with the
            // mean exact time, both by long integer division.
            if (lead && ne >= 8
                    && tEst.get() / ne > tExact.get() / Math.max(1, nExact.get())) {
                estimatesLose.set(true);
            }
        });

        // Exact heights of all non-ocean anchors. The plate wrapper serves these directly, so
        // anchor columns never pay for an exact read twice.
        java.util.Map<Long, Double> exactMap = new java.util.HashMap<>(anchors.size() * 2);
        java.util.Map<Integer, int[]> bands = new java.util.HashMap<>();
        int checked = 0;
        int outside = 0;
        for (int idx = 0; idx < anchors.size(); idx++) {
            int[] anchor = anchors.get(idx);
            double heightExact = exactHeight[idx];
            // An anchor can still come back as ocean from the exact read even though its fast
            // height was not ocean; such anchors are dropped here.
            if (heightExact == OCEAN_SKIP_HEIGHT) {
                continue;
            }
            exactMap.put(cellKey(anchor[0], anchor[1]), heightExact);

            // gradeDelta is the fast grade minus the exact height; anchors at least bakedMinLimit
            // above are not verified.
            double grade = terrain.groundHeight(anchor[0], anchor[1]);
            double gradeDelta = grade - heightExact;
            if (gradeDelta >= bakedMinLimit) {
                continue;
            }
            // Bands group anchors by their estimate rounded down to 16 blocks; counts are
            // [checked, outside].
            int[] band = bands.computeIfAbsent(floor16(est[idx]), b -> new int[2]);
            band[0]++;
            checked++;
            // The tolerance band runs from bakedMinDelta below to bandTolerance above. For
            // example, with exact 70, a grade of 73 (delta 3) is outside, while 65 (delta -5) is
            // inside.
            if (gradeDelta > bandTolerance || gradeDelta < -bakedMinDelta) {
                band[1]++;
                outside++;
            }
        }

        final TerrainSampler inner = terrain;
        boolean diag = Boolean.getBoolean("pritavan.caldiag");
        boolean abortedEarly = estimatesLose.get();
        double exactNsEach = nExact.get() > 0 ? tExact.get() / (double) nExact.get() : 0;
        double estNsEach = nEst.get() > 0 ? tEst.get() / (double) nEst.get() : 0;
        boolean lose = false;
        // Only the leader decides the verdict. It turns fast terrain off (2) when estimates
        // aborted early, or when their cost ratio exceeds estCostOffRatio, unless fewer than 8
        // were timed without an abort. For example, exact 1600 ns and estimate 1520 ns give 0.95,
        // which is verdict 2, while 1400 ns gives 0.875, which is verdict 1.
        if (lead) {
            boolean tooFewEstimates = !abortedEarly && nEst.get() < 8;
            boolean loseCost = exactNsEach > 0 && (abortedEarly || estNsEach / exactNsEach > estCostOffRatio);
            lose = !tooFewEstimates && loseCost;
            int verdict = lose ? 2 : 1;
            IntConsumer persist = costPersist;
            // Posted under the lock, and notifyAll wakes the waiters; the persistence callback
            // runs after the lock is released.
            synchronized (verdictLock) {
                costVerdict = verdict;
                calibrating = false;
                if (verdict == 2) {
                    fastTerrainOff = true;
                }
                verdictLock.notifyAll();
            }
            if (persist != null) {
                persist.accept(verdict);
            }
            // The percentage is -1 when no exact read was timed.
            Constants.LOG.info("Streams Reflowing: fast terrain cost verdict {} for this world ({}% of a real read){}. Remembered for future loads.",
                    verdict == 2 ? "OFF" : "ON",
                    exactNsEach > 0 ? Math.round(100 * estNsEach / exactNsEach) : -1,
                    abortedEarly ? " (early-abort)" : "");
        }
        // The plate passes when the verdict kept fast terrain and either too few anchors were
        // checked or no more than a quarter fell outside. For example, 40 checked with 10 outside
        // passes (10 <= 10), while 11 outside sends the whole plate to exact reads.
        if (!lose && (checked < bakedMinSamples || outside <= checked * bandFailFraction)) {
            if (!baked) {
                // A sampler with an estimate but no baked calibration is used unwrapped once the
                // plate passes.
                return terrain;
            }

            java.util.Set<Integer> badBands = new java.util.HashSet<>();
            for (var e : bands.entrySet()) {
                int[] counts = e.getValue();
                // For example, a band with 20 anchors and 3 outside fails, because 3 > 20 * 0.1 =
                // 2.
                if (counts[0] >= minVerifySamples
                        && counts[1] > counts[0] * bakedBandFailFraction) {
                    badBands.add(e.getKey());
                }
            }
            if (diag && !badBands.isEmpty()) {
                Constants.LOG.info("[SR-BAKEDCAL] plate {},{}: bands {} failed verification ({}/{} points outside [-{},+{}]) -> real grades for those bands only; {} anchors kept",
                        key.cx(), key.cz(), new java.util.TreeSet<>(badBands),
                        outside, checked, bakedMinLimit, bandTolerance, exactMap.size());
            }
            if (exactMap.isEmpty() && badBands.isEmpty()) {
                return terrain;
            }
            // Per-plate wrapper. groundHeight serves the cached anchor first, then reads exact
            // when the column's estimate falls in a failed band, and otherwise uses the fast
            // grade. height and groundHeightExact also consult the anchor cache. batchCapable and
            // the batch methods are not overridden, so they take the interface defaults.
            return new TerrainSampler() {
                @Override
                public double groundHeight(int x, int z) {
                    Double e = exactMap.get(cellKey(x, z));
                    if (e != null) {
                        return e;
                    }
                    // The band test costs an extra estimate read per lookup, but only when some
                    // band failed.
                    if (!badBands.isEmpty()
                            && badBands.contains(floor16(inner.estimate(x, z)))) {
                        return inner.groundHeightExact(x, z);
                    }
                    return inner.groundHeight(x, z);
                }

                @Override
                public double height(int x, int z) {
                    Double e = exactMap.get(cellKey(x, z));
                    return e != null ? e : inner.height(x, z);
                }

                @Override
                public double groundHeightExact(int x, int z) {
                    Double e = exactMap.get(cellKey(x, z));
                    return e != null ? e : inner.groundHeightExact(x, z);
                }

                @Override
                public double surfaceHeight(int x, int z) {
                    return inner.surfaceHeight(x, z);
                }

                @Override
                public double groundHeightReal(int x, int z) {
                    return inner.groundHeightReal(x, z);
                }

                @Override
                public double surfaceHeightReal(int x, int z) {
                    return inner.surfaceHeightReal(x, z);
                }

                @Override
                public boolean hasEstimate() {
                    return inner.hasEstimate();
                }

                @Override
                public double estimate(int x, int z) {
                    return inner.estimate(x, z);
                }

                @Override
                public boolean useHybridGridFill() {
                    return inner.useHybridGridFill();
                }

                @Override
                public int waterBiomeClass(int x, int z) {
                    return inner.waterBiomeClass(x, z);
                }

                @Override
                public int waterBiomeClassAt(int x, int y, int z) {
                    return inner.waterBiomeClassAt(x, y, z);
                }

                @Override
                public double riverSurface(int x, int z) {
                    return inner.riverSurface(x, z);
                }

                @Override
                public boolean outletBiomeOk(int x, int seaY, int z) {
                    return inner.outletBiomeOk(x, seaY, z);
                }

                @Override
                public boolean bakedCalibration() {
                    return inner.bakedCalibration();
                }

                @Override
                public boolean openAt(int x, int y, int z) {
                    return inner.openAt(x, y, z);
                }
            };
        }
        // Failing plates, and every plate after an off verdict, are traced with exact heights
        // throughout.
        if (diag) {
            Constants.LOG.info("[SR-BAKEDCAL] plate {},{} failed table verification ({}/{} outside [-{},+{}]) -> real sampling for this plate",
                    key.cx(), key.cz(), outside, checked, bakedMinLimit, bandTolerance);
        }
        return exactHeightSampler(inner);
    }

    public RiverEngine(long seed, StreamsConfig config, TerrainSampler terrain) {
        // Without a wetness sampler, wetness is 1.0 at every point.
        this(seed, config, terrain, (x, y, z) -> 1.0);
    }

    public RiverEngine(long seed, StreamsConfig config, TerrainSampler terrain,
                       WetnessSampler wetness) {
        this.seed = seed;
        this.config = config;
        this.terrain = terrain;
        this.wetness = wetness;
        // The plate lattice depends only on the seed, plate scale and plate jitter.
        this.lattice = new PlateLattice(seed, config.plateScale(), config.plateJitter());
        this.connectNearbyWater = config.connectNearbyWater();

        this.maxReach = config.maxWidth() * (1.0 + config.bankWidth()) + 2.0;

        this.searchRadius = connectNearbyWater ? Math.max(maxReach, config.connectRadius()) : maxReach;
    }

    public StreamsConfig config() {
        return config;
    }

    /**
     * sampledHeight and groundHeight both return the sampler's height; exactHeight and
     * groundHeightExact both return its exact ground height.
     */
    public double sampledHeight(int x, int z) {
        return terrain.height(x, z);
    }

    public double exactHeight(int x, int z) {
        return terrain.groundHeightExact(x, z);
    }

    public PlateKey plateAt(int x, int z) {
        // Adds 0.5 so the block's column centre, not its corner, picks the plate.
        return lattice.plateAt(x + 0.5, z + 0.5);
    }

    public double groundHeight(int x, int z) {
        return terrain.height(x, z);
    }

    public double groundHeightExact(int x, int z) {
        return terrain.groundHeightExact(x, z);
    }

    /**
     * Returns NaN instead of building anything when the plate is not ready, has no relief, the
     * relief does not cover the point, or the relief height is at or below -999, which covers both
     * skip sentinels.
     */
    public double terrainHeight(int x, int z) {
        double cx = x + 0.5;
        double cz = z + 0.5;
        PlateKey k = lattice.plateAt(cx, cz);
        if (!isPlateReady(k)) {
            return Double.NaN;
        }
        Relief r = networkFor(k).relief();
        if (r == null || !r.covers(cx, cz)) {
            return Double.NaN;
        }
        double h = r.sampleHeight(cx, cz);
        return h <= -999.0 ? Double.NaN : h;
    }

    public PlateLattice lattice() {
        return lattice;
    }

    public void setBuildListener(BuildListener listener) {
        this.buildListener = listener;
    }

    public void setNetworkStore(NetworkStore store) {
        this.networkStore = store;

        // The base cache is told whether a store backs it; the connected cache is not.
        baseCache.setDiskBacked(store != null);
    }

    /**
     * With connection off this is baseFor. Otherwise a per-thread memo answers repeated lookups of
     * the same plate. PlateRiverCache.get receives two suppliers, and here both run the same
     * connectNetwork call, which itself fetches base networks through baseFor.
     */
    public RiverNetwork networkFor(PlateKey key) {
        if (!connectNearbyWater) {
            return baseFor(key);
        }
        Object[] memo = connectedMemo.get();
        if (key.equals(memo[0])) {
            return (RiverNetwork) memo[1];
        }
        RiverNetwork connected = connectedCache.get(
                key, () -> NetworkTracer.connectNetwork(
                key, this::baseFor, lattice, terrain, config, seed),
                () -> NetworkTracer.connectNetwork(
                        key, this::baseFor, lattice, terrain, config, seed));
        // The memo is updated only after the cache returns, so a throwing build leaves the
        // previous entry in place.
        memo[0] = key;
        memo[1] = connected;
        return connected;
    }

    public RiverNetwork baseFor(PlateKey key) {
        Object[] memo = baseMemo.get();
        if (key.equals(memo[0])) {
            return (RiverNetwork) memo[1];
        }
        // The per-thread memo spares repeated lookups of the same plate from going to the shared
        // cache.
        RiverNetwork network = cachedBaseNetwork(key);
        memo[0] = key;
        memo[1] = network;
        return network;
    }

    /**
     * The first supplier tries the NetworkStore, and on a miss builds the network and saves it.
     * The second supplier builds without touching the store.
     */
    private RiverNetwork cachedBaseNetwork(PlateKey key) {
        return baseCache.get(key, () -> {
            NetworkStore store = networkStore;
            if (store != null) {
                RiverNetwork restored = store.load(key);
                if (restored != null) {
                    return restored;
                }
            }
            RiverNetwork fresh = buildNetwork(key);
            if (store != null) {
                store.save(key, fresh);
            }
            return fresh;
        }, () -> buildNetwork(key));
    }

    public static boolean buildingNetworks() {

        // Stays true for 700 ms after the last build on any engine finishes, not only while one is
        // running.
        return activeBuilds.get() > 0 || System.nanoTime() - lastBuildNanos < 700_000_000L;
    }

    public static int activeBuildCount() {
        return activeBuilds.get();
    }

    public dev.pritavan.core.river.RiverNetwork networkAt(int x, int z) {
        return networkFor(plateAt(x, z));
    }

    private volatile boolean streamsEnabled = true;

    public void setStreamsEnabled(boolean enabled) {
        this.streamsEnabled = enabled;
    }

    /**
     * Counts planLean cache misses across all engines.
     */
    public static final java.util.concurrent.atomic.AtomicInteger LEAN_CALLS =
            new java.util.concurrent.atomic.AtomicInteger();
    /**
     * A power of two, so masking with PLAN_SLOTS - 1 takes the hash modulo the slot count.
     */
    private static final int PLAN_SLOTS = 8192;
    /**
     * Keys start at Long.MIN_VALUE; plan lookups also require a non-null entry before counting a
     * hit.
     */
    private final ThreadLocal<long[]> planLongKeys = ThreadLocal.withInitial(() -> {
        long[] keys = new long[PLAN_SLOTS];
        java.util.Arrays.fill(keys, Long.MIN_VALUE);
        return remember(keys);
    });
    private final ThreadLocal<ColumnPlan[]> planCache = ThreadLocal.withInitial(() -> remember(new ColumnPlan[PLAN_SLOTS]));
    private final ThreadLocal<long[]> leanLongKeys = ThreadLocal.withInitial(() -> {
        long[] keys = new long[PLAN_SLOTS];
        java.util.Arrays.fill(keys, Long.MIN_VALUE);
        return remember(keys);
    });
    private final ThreadLocal<ColumnPlan[]> leanPlanCache = ThreadLocal.withInitial(() -> remember(new ColumnPlan[PLAN_SLOTS]));
    /**
     * planNetworks and planSegIds run parallel to planCache and record which network and segment
     * computePlan's tiered sample chose, for reuse by computeAltPlan.
     */
    private final ThreadLocal<dev.pritavan.core.river.RiverNetwork[]> planNetworks = ThreadLocal.withInitial(() -> remember(new dev.pritavan.core.river.RiverNetwork[PLAN_SLOTS]));
    private final ThreadLocal<int[]> planSegIds = ThreadLocal.withInitial(() -> remember(new int[PLAN_SLOTS]));
    /**
     * One-slot out-parameters that sampleTieredAt fills on every call, null and -1 when no sample
     * is found.
     */
    private final ThreadLocal<dev.pritavan.core.river.RiverNetwork[]> sampledNetwork =
            ThreadLocal.withInitial(() -> new dev.pritavan.core.river.RiverNetwork[1]);
    private final ThreadLocal<int[]> sampledSegId = ThreadLocal.withInitial(() -> new int[]{-1});

    /**
     * Direct-mapped per-thread cache: a column maps to one slot and overwrites whatever was there.
     * For example, (3, 5) hashes to 3 * 31 + 5 = 98, and (-1, 0) hashes to -31, masked to
     * 2147483617, then to slot 8161.
     */
    public ColumnPlan plan(int x, int z) {
        if (!streamsEnabled) {
            return ColumnPlan.NONE;
        }
        long plongKey = (((long) x) << 32) ^ (z & PLAN_LOW_MASK);
        int slot = (int) ((((x * 31L + z) & 0x7FFFFFFFL)) & (PLAN_SLOTS - 1));
        long[] pkeys = planLongKeys.get();
        ColumnPlan[] pc = planCache.get();
        if (pkeys[slot] == plongKey && pc[slot] != null) {
            return pc[slot];
        }
        ColumnPlan computed = computePlan(x, z);
        pkeys[slot] = plongKey;
        pc[slot] = computed;
        // Must read the out-parameters right after computePlan, before any other tiered sample on
        // this thread replaces them. When no sample was found they hold null and -1.
        planNetworks.get()[slot] = sampledNetwork.get()[0];
        planSegIds.get()[slot] = sampledSegId.get()[0];
        return computed;
    }

    /**
     * Plans from one already-known plate and never builds: it returns NONE when that plate is not
     * ready. Passing the plate key keeps insetAtBank's lake lookups to that plate. Bank reflection
     * is off.
     */
    public ColumnPlan planWithin(PlateKey knownPlate, int x, int z) {
        if (!streamsEnabled || !isPlateReady(knownPlate)) {
            return ColumnPlan.NONE;
        }
        double px = x + 0.5;
        double pz = z + 0.5;
        RiverNetwork net = networkFor(knownPlate);
        RiverSample sample = net.sampleTiered(px, pz, searchRadius);
        if (sample == null) {
            return ColumnPlan.NONE;
        }
        return planSampleWithKeys(px, pz, sample, false, new PlateKey[]{knownPlate});
    }

    /**
     * Diagnostic text for a column. It uses the nearest plain sample, not the tiered one. "over"
     * is distance minus the corridor limit, so a positive value means the column lies outside the
     * corridor.
     */
    public String planDiag(int x, int z) {
        double px = x + 0.5;
        double pz = z + 0.5;
        dev.pritavan.core.river.RiverSample sample = sampleAt(px, pz, searchRadius);
        if (sample == null) {
            return String.format(java.util.Locale.ROOT, "NOSAMPLE radius=%.1f plates=%d segs=%d",
                    searchRadius, lattice.platesWithin(px, pz, searchRadius).length,
                    segmentsAround(px, pz, searchRadius));
        }
        double width = sample.width();
        double bank = Math.max(5.0, width * config.bankWidth());
        double limit = width + bank;
        return String.format(java.util.Locale.ROOT,
                "SAMPLED d=%.2f w=%.2f bank=%.2f limit=%.2f over=%+.2f grade=%.1f term=%s src=%s",
                sample.distance(), width, bank, limit, sample.distance() - limit, sample.gradeY(),
                sample.terminal(), sample.source());
    }

    private int segmentsAround(double px, double pz, double radius) {
        int total = 0;
        for (PlateKey k : lattice.platesWithin(px, pz, radius)) {
            total += networkFor(k).segmentCount();
        }
        return total;
    }

    /**
     * Samples at the column centre with the tiered rule and plans with bank reflection. Only
     * plan() calls this, which lets it rely on the sampledNetwork out-parameters.
     */
    private ColumnPlan computePlan(int x, int z) {
        double px = x + 0.5;
        double pz = z + 0.5;

        RiverSample sample = sampleTieredAt(px, pz, searchRadius);
        if (sample == null) {
            return ColumnPlan.NONE;
        }
        return planSample(px, pz, sample, true);
    }

    private ColumnPlan planSample(double px, double pz, RiverSample sample, boolean bankReflect) {
        return planSampleWithKeys(px, pz, sample, bankReflect, null);
    }

    /**
     * Turns one river sample into a column plan. Columns beyond channel width plus bank get NONE.
     * Otherwise it derives surface, bed, bank profile and flow direction. A null plateKeys lets
     * lake lookups range over all nearby plates.
     */
    private ColumnPlan planSampleWithKeys(double px, double pz, RiverSample sample,
                                          boolean bankReflect, PlateKey[] plateKeys) {
        double width = sample.width();
        double dist = sample.distance();
        // The bank is at least 5 blocks. For example, width 4 with bankWidth 0.5 gives bank 5 and
        // a limit of 9, so dist 10 returns NONE.
        double bank = Math.max(5.0, width * config.bankWidth());
        if (dist > width + bank) {
            return ColumnPlan.NONE;
        }

        double gradeY = sample.gradeY();
        double inset = insetAtBank(width, px, pz, sample.dirX(), sample.dirZ(), gradeY, plateKeys);
        // The surface sits below the floored grade by the inset, but never below seaLevel - 1. For
        // example, grade 72.7 and inset 2 give 70, and with sea level 63 that stays 70.
        int surfaceY = Math.max(config.seaLevel() - 1, (int) Math.floor(gradeY) - (int) inset);
        // Depth is at least one block. For example, width 4 and streamDepth 0.25 give round(2.0) =
        // 2, so the bed is at 68.
        double depthBlocks = Math.max(1, (int) Math.round(2.0 * width * config.streamDepth()));
        int bedY = surfaceY - (int) depthBlocks;
        boolean inChannel = dist <= width;
        // t is 0 inside the channel and rises linearly to 1 at the bank's outer edge. For example,
        // dist 6.5, width 4, bank 5 give t = 0.5, and aRiver 2 gives hump 0.25.
        double t = Math.max(0.0, Math.min(1.0, (dist - width) / bank));
        double hump = Math.pow(t, config.aRiver());

        double dirX = sample.dirX();
        double dirZ = sample.dirZ();
        double curvature = 0.0;
        double wallSide = 0.0;
        if (bankReflect) {
            // Curvature and wall side are kept only when bed shaping or a bank style needs the
            // bend; otherwise only the bent direction is used.
            boolean wantTangent = config.hydraulics() != null && config.hydraulics().shapesBed()
                    || dev.pritavan.worldgen.bank.BankStyle.anyStyleUsesBend();
            double[] d = bendDirections(px, pz, dist, width, sample.dirX(), sample.dirZ(),
                    inChannel, wantTangent, searchRadius, bendScratch.get());
            dirX = d[0];
            dirZ = d[1];
            if (wantTangent) {
                curvature = d[2];
                wallSide = d[3];
            }
        }
        // The plan carries both the raw sample direction and the bent direction. Flow speed is
        // scaled from the sample speed and the water depth surfaceY - bedY.
        return new ColumnPlan(inChannel, true, surfaceY, bedY, hump, dist, width, gradeY,
                sample.slope(), sample.dirX(), sample.dirZ(), sample.terminal(),
                sample.source(), sample.upstreamSlope(),
                dirX, dirZ,
                sample.distToOutlet(), curvature, wallSide, sample.distToJunction(), sample.flatRun(),
                dev.pritavan.core.river.FlowSpeed.at(
                        sample.speed(), surfaceY - bedY));
    }

    /**
     * Alt-plan caches store NONE for columns with no alternative, so a miss result is also cached;
     * altPlan turns NONE back into null.
     */
    private final ThreadLocal<long[]> altLongKeys = ThreadLocal.withInitial(() -> {
        long[] keys = new long[PLAN_SLOTS];
        java.util.Arrays.fill(keys, Long.MIN_VALUE);
        return remember(keys);
    });
    private final ThreadLocal<ColumnPlan[]> altPlanCache = ThreadLocal.withInitial(() -> remember(new ColumnPlan[PLAN_SLOTS]));

    public ColumnPlan altPlan(int x, int z) {
        long plongKey = (((long) x) << 32) ^ (z & PLAN_LOW_MASK);
        int slot = (int) ((((x * 31L + z) & 0x7FFFFFFFL)) & (PLAN_SLOTS - 1));
        long[] pkeys = altLongKeys.get();
        ColumnPlan[] pc = altPlanCache.get();
        if (pkeys[slot] == plongKey && pc[slot] != null) {
            ColumnPlan hit = pc[slot];
            return hit == ColumnPlan.NONE ? null : hit;
        }
        ColumnPlan computed = computeAltPlan(x, z);
        pkeys[slot] = plongKey;
        pc[slot] = computed != null ? computed : ColumnPlan.NONE;
        return computed;
    }

    /**
     * Looks for a second water body covering a column that is already in some corridor. The
     * primary network and segment come from the plan cache when this column's plan is cached
     * there, and from a fresh tiered sample otherwise. That segment is excluded only on its own
     * network, and the nearest remaining covering sample is planned without bank reflection.
     */
    private ColumnPlan computeAltPlan(int x, int z) {
        double px = x + 0.5;
        double pz = z + 0.5;
        long plongKey = (((long) x) << 32) ^ (z & PLAN_LOW_MASK);
        int slot = (int) ((((x * 31L + z) & 0x7FFFFFFFL)) & (PLAN_SLOTS - 1));
        RiverNetwork bestNet = null;
        int bestSegExclude = -1;
        if (planLongKeys.get()[slot] == plongKey && planCache.get()[slot] != null) {
            // A cached plan outside the corridor means there is nothing to pair with, so there is
            // no alternative.
            if (!planCache.get()[slot].inCorridor()) {
                return null;
            }
            bestNet = planNetworks.get()[slot];
            bestSegExclude = planSegIds.get()[slot];
        }
        // Also covers a cached plan whose recorded network is null.
        if (bestNet == null) {
            RiverSample sample = sampleTieredAt(px, pz, searchRadius);
            if (sample == null || !inBank(sample)) {
                return null;
            }
            bestNet = sampledNetwork.get()[0];
            bestSegExclude = sample.segId();
        }
        RiverSample foreign = null;
        for (PlateKey pk : lattice.platesWithin(px, pz, searchRadius)) {
            RiverNetwork net = networkFor(pk);
            RiverSample candidate = net.sampleCoveringForeign(px, pz, searchRadius,
                    net == bestNet ? bestSegExclude : -1);
            if (candidate != null
                    && (foreign == null || candidate.distance() < foreign.distance())) {
                foreign = candidate;
            }
        }
        return foreign == null ? null : planSample(px, pz, foreign, false);
    }

    private int insetAtBank(double width, double px, double pz, double dirX, double dirZ,
                            double gradeY, PlateKey[] plateKeys) {
        // The cap is the width-scaled inset from insetFor. Zero, a zero direction, or a column
        // inside a lake keep the cap unchanged.
        int ceiling = insetFor(width, config);
        double dl = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (ceiling <= 0 || dl < 1.0E-6) {
            return ceiling;
        }
        Lake lakeHere = lakeAtOrAmong((int) Math.floor(px), (int) Math.floor(pz), plateKeys);
        if (lakeHere != null) {
            return ceiling;
        }
        // Probes up to six blocks outward against the sample direction for a lake. Finding one at
        // step s returns the larger of round(cap * s / 7) and min(cap, floor(gradeY) - lake
        // level). For example, cap 4, lake at step 2, grade 70.3, level 69 give max(1, 1) = 1.
        double nx = -dirX / dl;
        double nz = -dirZ / dl;
        final int probeCap = 6;
        for (int step = 1; step <= probeCap; step++) {
            int ox = (int) Math.floor(px + nx * step);
            int oz = (int) Math.floor(pz + nz * step);
            Lake outer = lakeAtOrAmong(ox, oz, plateKeys);
            if (outer != null) {

                return Math.max(
                        (int) Math.round(ceiling * (step / (double) (probeCap + 1))),
                        Math.min(ceiling, (int) Math.floor(gradeY) - outer.level()));
            }
        }
        return ceiling;
    }

    /**
     * Cheaper plan with its own cache. It uses the nearest plain sample instead of the tiered one
     * and no bend, and each miss is counted in LEAN_CALLS.
     */
    public ColumnPlan planLean(int x, int z) {
        if (!streamsEnabled) {
            return ColumnPlan.NONE;
        }
        long plongKey = (((long) x) << 32) ^ (z & PLAN_LOW_MASK);
        int slot = (int) ((((x * 31L + z) & 0x7FFFFFFFL)) & (PLAN_SLOTS - 1));
        long[] pkeys = leanLongKeys.get();
        ColumnPlan[] pc = leanPlanCache.get();
        if (pkeys[slot] == plongKey && pc[slot] != null) {
            return pc[slot];
        }
        LEAN_CALLS.incrementAndGet();
        dev.pritavan.core.river.RiverSample sample = sampleAt(x + 0.5, z + 0.5, searchRadius);
        ColumnPlan computed = sample == null
                ? ColumnPlan.NONE
                : planSample(x + 0.5, z + 0.5, sample, false);
        pkeys[slot] = plongKey;
        pc[slot] = computed;
        return computed;
    }

    /**
     * Nearest sample over every plate within the radius, building networks as needed; on equal
     * distance the earlier plate wins.
     */
    private dev.pritavan.core.river.RiverSample sampleAt(double px, double pz, double radius) {
        dev.pritavan.core.river.RiverSample best = null;
        for (PlateKey key : lattice.platesWithin(px, pz, radius)) {
            RiverSample candidate = networkFor(key).sample(px, pz, radius);
            if (candidate != null && (best == null || candidate.distance() < best.distance())) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Ranks candidates by tiers: in-channel beats out-of-channel, then in-corridor beats outside,
     * then smaller distance wins. An out-of-channel candidate never replaces an in-channel best.
     * Every call records the winner's network and segment in the per-thread out-parameters,
     * including null and -1 when none.
     */
    private dev.pritavan.core.river.RiverSample sampleTieredAt(double px, double pz, double radius) {
        dev.pritavan.core.river.RiverSample best = null;
        dev.pritavan.core.river.RiverNetwork bestNet = null;
        boolean bestInChannel = false;
        boolean bestInCorridor = false;
        for (PlateKey key : lattice.platesWithin(px, pz, radius)) {
            dev.pritavan.core.river.RiverNetwork net = networkFor(key);
            RiverSample candidate = net.sampleTiered(px, pz, radius);
            if (candidate == null) {
                continue;
            }
            boolean inChannel = candidate.distance() <= candidate.width();
            boolean inCorridor = inBank(candidate);
            boolean strongerTier = best == null || (inChannel && !bestInChannel);
            boolean sameBankTier = inChannel == bestInChannel;
            if (strongerTier
                    || (sameBankTier && ((inCorridor && !bestInCorridor)
                            || (inCorridor == bestInCorridor && candidate.distance() < best.distance())))) {
                best = candidate;
                bestNet = net;
                bestInChannel = inChannel;
                bestInCorridor = inCorridor;
            }
        }
        sampledNetwork.get()[0] = bestNet;
        sampledSegId.get()[0] = best == null ? -1 : best.segId();
        return best;
    }

    /**
     * True when any base-network lake's cell rectangle, from its min cell across cellsWide or
     * cellsHigh times spacing, overlaps the 16-block chunk square grown by margin. Plates within
     * grid spacing plus margin of the chunk centre are scanned.
     */
    public boolean lakeNearChunk(int x0, int z0, int margin) {
        for (PlateKey k : lattice.platesWithin(x0 + 8.0, z0 + 8.0, config.gridSpacing() + margin)) {
            for (dev.pritavan.core.river.Lake lake : baseFor(k).lakes()) {
                int lx = lake.cellMinX();
                if (lx + lake.cellsWide() * lake.spacing() < x0 - margin || lx > x0 + 16 + margin) {
                    continue;
                }
                int lz = lake.cellMinZ();
                if (lz + lake.cellsHigh() * lake.spacing() < z0 - margin || lz > z0 + 16 + margin) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    private boolean inBank(RiverSample sample) {
        double width = sample.width();
        return sample.distance() <= width + Math.max(5.0, width * config.bankWidth());
    }

    /**
     * Fills out with a direction, plus curvature and wall side when computed. Outside the channel
     * with no tangent wanted, for a zero direction, or for width under 0.5, the direction is
     * returned as given, unnormalized, with curvature and wall side 0.
     */
    private double[] bendDirections(double px, double pz, double dist, double width,
                                    double dirX, double dirZ, boolean inChannel,
                                    boolean wantTangent, double radius, double[] out) {
        double dl = Math.sqrt(dirX * dirX + dirZ * dirZ);
        out[2] = 0.0;
        out[3] = 0.0;
        if ((!inChannel && !wantTangent) || dl < 1.0E-6 || width < 0.5) {
            out[0] = dirX;
            out[1] = dirZ;
            return out;
        }
        double ux = dirX / dl;
        double uz = dirZ / dl;
        double leftX = -uz;
        double leftZ = ux;

        // Probes ahead by max(4, width) along the unit direction. Curvature is the 2D cross
        // product of the current and ahead unit directions, the sine of the turn with its sign
        // giving the side. For example, (1, 0) against (0, 1) gives 1.
        double tangent = Math.max(4.0, width);
        RiverSample ahead = sampleAt(px + ux * tangent, pz + uz * tangent, radius);
        double curvature = 0.0;
        if (ahead != null) {
            double al = Math.sqrt(ahead.dirX() * ahead.dirX() + ahead.dirZ() * ahead.dirZ());
            if (al > 1.0E-6) {
                double cross = ux * (ahead.dirZ() / al) - uz * (ahead.dirX() / al);
                curvature = cross;
            }
        }

        // A nearer sample 1.5 blocks to the left puts the column on the left side, so the offset
        // turns negative. Wall side is offset over width, clamped to [-1, 1].
        RiverSample onLeft = sampleAt(px + leftX * sideProbeOffset, pz + leftZ * sideProbeOffset, radius);
        double signedOffset = dist;
        if (onLeft != null && onLeft.distance() < dist) {
            signedOffset = -dist;
        }
        double wallSide = Math.max(-1.0, Math.min(1.0, signedOffset / width));
        out[2] = curvature;
        out[3] = wallSide;

        // Out-of-channel columns get the normalized direction without rotation.
        if (!inChannel) {
            out[0] = ux;
            out[1] = uz;
            return out;
        }
        // Rotation angle in radians: 1.5 * curvature * wallSide, plus the width-growth term
        // clamped to plus or minus 0.5. For example, curvature 0.2 and wallSide 1 give 0.3, and
        // growth 2 over tangent 4 gives 1, clamped to 0.5, for 0.8 in total.
        double reflect = 1.5 * curvature * wallSide;
        double grow = ahead != null ? ahead.width() - width : 0.0;
        double cap = 0.5;
        reflect += Math.max(-cap, Math.min(cap, 2.0 * (grow / tangent) * wallSide));
        double cos = Math.cos(reflect);
        double sin = Math.sin(reflect);
        out[0] = ux * cos - uz * sin;
        out[1] = ux * sin + uz * cos;
        return out;
    }

    public boolean inAnyChannel(int x, int z) {
        double px = x + 0.5;
        double pz = z + 0.5;
        // Uses maxReach rather than searchRadius, so connect radius does not widen this test.
        double radius = maxReach;
        for (PlateKey key : lattice.platesWithin(px, pz, radius)) {
            if (networkFor(key).inAnyChannel(px, pz, radius)) {
                return true;
            }
        }
        return false;
    }

    public boolean anyStreamsNear(double cx, double cz, double radius) {
        // The radius is padded by searchRadius, and networks are built as needed; any segment at
        // all in those plates counts.
        for (PlateKey k : lattice.platesWithin(cx, cz, radius + searchRadius)) {
            if (networkFor(k).segmentCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public PlateKey[] platesNear(double cx, double cz, double radius) {
        return lattice.platesWithin(cx, cz, radius + searchRadius);
    }

    /**
     * Single-entry per-thread memo, useful when the same column is asked about repeatedly in a
     * row.
     */
    public boolean inCorridor(int x, int z) {
        long plongKey = (((long) x) << 32) ^ (z & PLAN_LOW_MASK);
        long[] memo = corridorMemo.get();
        if (memo[0] == plongKey) {
            return memo[1] != 0L;
        }
        boolean inside = false;
        RiverSample sample = sampleAt(x + 0.5, z + 0.5, searchRadius);
        if (sample != null) {
            double bank = Math.max(5.0, sample.width() * config.bankWidth());
            inside = sample.distance() <= sample.width() + bank;
        }
        memo[0] = plongKey;
        memo[1] = inside ? 1L : 0L;
        return inside;
    }

    public boolean corridorNearChunk(int x0, int z0, int margin) {
        RiverSample sample = sampleAt(x0 + 8.0, z0 + 8.0, searchRadius + margin);
        if (sample == null) {
            return false;
        }
        double reach = sample.width() + Math.max(5.0, sample.width() * config.bankWidth());
        // Measured from the chunk centre, with the corridor reach plus margin plus a fixed 11.32
        // allowed.
        return sample.distance() <= 11.32 + margin + reach;
    }

    public boolean corridorTouchesChunk(int x0, int z0) {
        for (PlateKey k : lattice.platesWithin(x0 + 8.0, z0 + 8.0, searchRadius + 12.0)) {
            // The chunk box is 16 by 16 blocks, inclusive of x0 + 15 and z0 + 15.
            if (networkFor(k).corridorTouchesBox(x0, z0, x0 + 15, z0 + 15)) {
                return true;
            }
        }
        return false;
    }

    public boolean corridorTouchesBox(int minX, int minZ, int maxX, int maxZ) {
        double cx = (minX + maxX) * 0.5;
        double cz = (minZ + maxZ) * 0.5;
        // Plates are gathered around the box centre, padded by half the longer side, searchRadius
        // and 4 blocks.
        double halfSpan = Math.max(maxX - minX, maxZ - minZ) * 0.5;
        for (PlateKey k : lattice.platesWithin(cx, cz, searchRadius + halfSpan + 4.0)) {
            if (networkFor(k).corridorTouchesBox(minX, minZ, maxX, maxZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans only ready plates within radius + 4, never building, and keeps sinks whose squared
     * distance is within radius squared.
     */
    public java.util.List<Sink> sinksNear(double cx, double cz, double radius) {
        java.util.List<Sink> out = new java.util.ArrayList<>();
        double r2 = radius * radius;
        for (PlateKey k : lattice.platesWithin(cx, cz, radius + 4.0)) {
            if (!isPlateReady(k)) {
                continue;
            }
            for (Sink s : networkFor(k).sinks()) {
                double dx = s.x() - cx;
                double dz = s.z() - cz;
                if (dx * dx + dz * dz <= r2) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    public boolean sinkWithin(double cx, double cz, double radius) {
        double r2 = radius * radius;
        for (PlateKey k : lattice.platesWithin(cx, cz, radius + 4.0)) {
            if (!isPlateReady(k)) {
                continue;
            }
            for (Sink s : networkFor(k).sinks()) {
                double dx = s.x() - cx;
                double dz = s.z() - cz;
                if (dx * dx + dz * dz <= r2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Veto cache slots per thread; values are packed longs, so a key match alone counts as a hit.
     */
    private static final int VETO_SLOTS = 4096;
    private final ThreadLocal<long[]> vetoKeys = ThreadLocal.withInitial(() -> {
        long[] keys = new long[VETO_SLOTS];
        java.util.Arrays.fill(keys, Long.MIN_VALUE);
        return remember(keys);
    });
    private final ThreadLocal<long[]> vetoValues = ThreadLocal.withInitial(() -> remember(new long[VETO_SLOTS]));
    /**
     * Per-thread [chunk key, corridor flag, lake flag], so the chunk-level checks run once per
     * chunk on a thread instead of once per column.
     */
    private final ThreadLocal<long[]> vetoChunkMemo = ThreadLocal.withInitial(() -> new long[]{Long.MIN_VALUE, 0, 0});

    // Packs the lake surface (high 32 bits) and the channel water surface (low 32 bits);
    // Integer.MIN_VALUE marks an absent value.
    public long vetoProbeAt(int x, int z) {
        long plongKey = (((long) x) << 32) ^ (z & PLAN_LOW_MASK);
        int slot = (int) ((((x * 31L + z) & 0x7FFFFFFFL)) & (VETO_SLOTS - 1));
        long[] pkeys = vetoKeys.get();
        long[] pv = vetoValues.get();
        if (pkeys[slot] == plongKey) {
            return pv[slot];
        }
        // The arithmetic shift floors negatives, so x = -1 falls in chunk -1, whose origin is -16.
        long chunkKey = (((long) (x >> 4)) << 32) ^ ((z >> 4) & PLAN_LOW_MASK);
        long[] cm = vetoChunkMemo.get();
        if (cm[0] != chunkKey) {
            cm[1] = corridorTouchesChunk((x >> 4) << 4, (z >> 4) << 4) ? 1 : 0;
            cm[2] = lakeNearChunk((x >> 4) << 4, (z >> 4) << 4, 8) ? 1 : 0;
            cm[0] = chunkKey;
        }
        int floor = Integer.MIN_VALUE;
        if (cm[1] != 0) {
            RiverSample sample = sampleAt(x + 0.5, z + 0.5, searchRadius);
            if (sample != null && sample.distance() <= sample.width()) {
                // Same floor rule as planSampleWithKeys' surface, but with the plain insetFor cap
                // and not the lake-aware inset, and only for in-channel columns.
                floor = Math.max(config.seaLevel() - 1,
                        (int) Math.floor(sample.gradeY()) - insetFor(sample.width(), config));
            }
        }
        int surface = cm[2] != 0 ? lakeSurfaceAt(x, z) : Integer.MIN_VALUE;
        // The floor is masked so its sign does not spill into the high half. For example, surface
        // 64 and an absent floor pack to 0x0000004080000000. (int) (value >> 32) and (int) value
        // recover the parts.
        long value = ((long) surface << 32) | (floor & 0xFFFFFFFFL);
        pkeys[slot] = plongKey;
        pv[slot] = value;
        return value;
    }

    public int lakeSurfaceAt(int x, int z) {
        dev.pritavan.core.river.Lake lake = lakeAt(x, z);
        return lake == null ? Integer.MIN_VALUE : lake.level();
    }

    /**
     * Among lakes from base networks of plates within grid spacing, the one with the lowest level
     * wins.
     */
    public dev.pritavan.core.river.Lake lakeAt(int x, int z) {
        double px = x + 0.5;
        double pz = z + 0.5;
        dev.pritavan.core.river.Lake lowest = null;
        for (PlateKey key : lattice.platesWithin(px, pz, config.gridSpacing())) {
            dev.pritavan.core.river.Lake candidate = baseFor(key).lakeAt(x, z);
            if (candidate != null && (lowest == null || candidate.level() < lowest.level())) {
                lowest = candidate;
            }
        }
        return lowest;
    }

    private dev.pritavan.core.river.Lake lakeAtOrAmong(int x, int z, PlateKey[] plateKeys) {
        return plateKeys == null ? lakeAt(x, z) : lakeAtAmong(plateKeys, x, z);
    }

    /**
     * Arguments are chunk coordinates. The centre and four corner columns pick 1 to 5 distinct
     * plates, centre plate first.
     */
    public PlateKey[] platesOwningChunk(int x, int z) {
        int x0 = x << 4;
        int z0 = z << 4;

        LinkedHashSet<PlateKey> keys = new LinkedHashSet<>(4);
        keys.add(plateAt(x0 + 8, z0 + 8));
        keys.add(plateAt(x0, z0));
        keys.add(plateAt(x0 + 15, z0));
        keys.add(plateAt(x0, z0 + 15));
        keys.add(plateAt(x0 + 15, z0 + 15));
        return keys.toArray(new PlateKey[0]);
    }

    public PlateKey[] platesTouchingBox(int minX, int minZ, int maxX, int maxZ) {
        double pad = searchRadius;
        double minXf = minX - pad, minZf = minZ - pad;
        double maxXf = maxX + pad, maxZf = maxZ + pad;

        // Walks a grid over the padded box, clamping the last row and column to the max edge so
        // that edge is always sampled. For example, 0 to 40 with step 16 visits 0, 16, 32 and 40.
        double step = Math.max(16.0, lattice.scale() * 0.5);
        LinkedHashSet<PlateKey> keys = new LinkedHashSet<>(8);
        for (double x = minXf; ; x += step) {
            double px = Math.min(x, maxXf);
            for (double z = minZf; ; z += step) {
                double pz = Math.min(z, maxZf);
                keys.add(lattice.plateAt(px + 0.5, pz + 0.5));
                if (pz >= maxZf) {
                    break;
                }
            }
            if (px >= maxXf) {
                break;
            }
        }
        return keys.toArray(new PlateKey[0]);
    }

    public boolean platesReady(PlateKey[] plateKeys) {
        // An empty array counts as ready.
        for (PlateKey k : plateKeys) {
            if (!isPlateReady(k)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects a readiness future for each unready plate. Only when a requester is installed is
     * demand logged at the plate's seed point and the build requested. Without one, the futures
     * wait for something else to build the plates.
     */
    public java.util.concurrent.CompletableFuture<Void> whenPlatesReady(PlateKey[] plateKeys) {
        List<java.util.concurrent.CompletableFuture<?>> pending = new ArrayList<>(plateKeys.length);
        final BiConsumer<RiverEngine, PlateKey> requester = buildRequester;
        for (PlateKey k : plateKeys) {
            if (!isPlateReady(k)) {
                pending.add((connectNearbyWater ? connectedCache : baseCache).whenReady(k));
                if (requester != null) {
                    noteDemand(k, lattice.seedX(k.cx(), k.cz()),
                            lattice.seedZ(k.cx(), k.cz()), 0.0);
                    requester.accept(this, k);
                }
            }
        }
        return pending.isEmpty()
                ? java.util.concurrent.CompletableFuture.completedFuture(null)
                : java.util.concurrent.CompletableFuture.allOf(pending.toArray(new java.util.concurrent.CompletableFuture[0]));
    }

    /**
     * Skips unready plates, so it never triggers a build.
     */
    private dev.pritavan.core.river.RiverSample sampleAmong(PlateKey[] plateKeys, double px, double pz, double radius) {
        dev.pritavan.core.river.RiverSample best = null;
        for (PlateKey key : plateKeys) {
            if (!isPlateReady(key)) {
                continue;
            }
            RiverSample candidate = networkFor(key).sample(px, pz, radius);
            if (candidate != null && (best == null || candidate.distance() < best.distance())) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Same tier ranking as sampleTieredAt, restricted to ready plates and without writing the
     * out-parameters.
     */
    private dev.pritavan.core.river.RiverSample sampleTieredAmong(PlateKey[] plateKeys, double px, double pz, double radius) {
        dev.pritavan.core.river.RiverSample best = null;
        boolean bestInChannel = false;
        boolean bestInCorridor = false;
        for (PlateKey key : plateKeys) {
            if (!isPlateReady(key)) {
                continue;
            }
            RiverSample candidate = networkFor(key).sampleTiered(px, pz, radius);
            if (candidate == null) {
                continue;
            }
            boolean inChannel = candidate.distance() <= candidate.width();
            boolean inCorridor = inBank(candidate);
            boolean strongerTier = best == null || (inChannel && !bestInChannel);
            boolean sameBankTier = inChannel == bestInChannel;
            if (strongerTier
                    || (sameBankTier && ((inCorridor && !bestInCorridor)
                            || (inCorridor == bestInCorridor && candidate.distance() < best.distance())))) {
                best = candidate;
                bestInChannel = inChannel;
                bestInCorridor = inCorridor;
            }
        }
        return best;
    }

    public boolean inCorridorAmong(PlateKey[] plateKeys, int x, int z) {
        RiverSample sample = sampleAmong(plateKeys, x + 0.5, z + 0.5, searchRadius);
        if (sample == null) {
            return false;
        }
        double bank = Math.max(5.0, sample.width() * config.bankWidth());
        return sample.distance() <= sample.width() + bank;
    }

    public boolean corridorNearChunkAmong(PlateKey[] plateKeys, int x0, int z0, int margin) {
        dev.pritavan.core.river.RiverSample sample = sampleAmong(plateKeys, x0 + 8.0, z0 + 8.0, searchRadius + margin);
        if (sample == null) {
            return false;
        }
        double reach = sample.width() + Math.max(5.0, sample.width() * config.bankWidth());
        return sample.distance() <= 11.32 + margin + reach;
    }

    /**
     * Integer.MIN_VALUE means no sample or a column outside the corridor.
     */
    public int bedYAmong(PlateKey[] plateKeys, int x, int z) {
        double px = x + 0.5;
        double pz = z + 0.5;
        RiverSample sample = sampleTieredAmong(plateKeys, px, pz, searchRadius);
        if (sample == null) {
            return Integer.MIN_VALUE;
        }
        ColumnPlan plan = planSampleWithKeys(px, pz, sample, false, plateKeys);
        return plan == ColumnPlan.NONE ? Integer.MIN_VALUE : plan.bedY();
    }

    public dev.pritavan.core.river.Lake lakeAtAmong(PlateKey[] plateKeys, int x, int z) {
        dev.pritavan.core.river.Lake lowest = null;
        for (PlateKey key : plateKeys) {
            if (!isPlateReady(key)) {
                continue;
            }
            dev.pritavan.core.river.Lake candidate = baseFor(key).lakeAt(x, z);
            if (candidate != null && (lowest == null || candidate.level() < lowest.level())) {
                lowest = candidate;
            }
        }
        return lowest;
    }

    public dev.pritavan.core.river.Lake lakeWetting(int x, int z, int margin) {
        double px = x + 0.5;
        double pz = z + 0.5;
        dev.pritavan.core.river.Lake lowest = null;
        // The search radius scales with margin, for example grid spacing 16 and margin 2 give 48.
        for (PlateKey key : lattice.platesWithin(px, pz, config.gridSpacing() * (1.0 + margin))) {
            dev.pritavan.core.river.Lake candidate = baseFor(key).lakeWettingAt(x, z, margin);
            if (candidate != null && (lowest == null || candidate.level() < lowest.level())) {
                lowest = candidate;
            }
        }
        return lowest;
    }

    public dev.pritavan.core.river.Lake lakeNear(int x, int z, int margin) {
        double px = x + 0.5;
        double pz = z + 0.5;
        dev.pritavan.core.river.Lake lowest = null;
        for (PlateKey key : lattice.platesWithin(px, pz, config.gridSpacing() * (1.0 + margin))) {
            dev.pritavan.core.river.Lake candidate = baseFor(key).lakeNear(x, z, margin);
            if (candidate != null && (lowest == null || candidate.level() < lowest.level())) {
                lowest = candidate;
            }
        }
        return lowest;
    }

    public boolean isPlateCached(PlateKey key) {
        return (connectNearbyWater ? connectedCache : baseCache).contains(key);
    }

    public void markPlateWanted(PlateKey key) {
        // Marks the base cache always, and the connected cache too when connection is on, since a
        // connected network also needs its base.
        baseCache.markWanted(key);
        if (connectNearbyWater) {
            connectedCache.markWanted(key);
        }
    }

    public boolean isPlateReady(PlateKey key) {
        return (connectNearbyWater ? connectedCache : baseCache).isReady(key);
    }

    public int plateBuildFailures(PlateKey key) {
        return (connectNearbyWater ? connectedCache : baseCache).failures(key);
    }

    /**
     * Checks only and never requests builds.
     */
    public boolean platesReadyNear(double cx, double cz, double radius) {
        for (PlateKey k : platesNear(cx, cz, radius)) {
            if (!isPlateReady(k)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared by every engine; it receives the engine and plate to build.
     */
    private static volatile BiConsumer<RiverEngine, PlateKey> buildRequester;

    public static void setBuildRequester(BiConsumer<RiverEngine, PlateKey> requester) {
        buildRequester = requester;
    }

    /**
     * Optional label a caller sets on its thread so noteDemand can say who first asked for a
     * plate.
     */
    public static final ThreadLocal<String> DEMAND_REASON = new ThreadLocal<>();
    /**
     * Read once at class load, unlike samplerFor, which reads the property on each call.
     */
    private static final boolean caldiagEnabled = Boolean.getBoolean("pritavan.caldiag");

    /**
     * Keyed only by plate coordinates, so each plate is logged at most once per process across all
     * engines.
     */
    private static final java.util.Set<Long> demandLogged = ConcurrentHashMap.newKeySet();

    /**
     * Like whenPlatesReady, but over plates within radius plus searchRadius, and demand is logged
     * at the caller's point.
     */
    public java.util.concurrent.CompletableFuture<Void> whenPlatesReadyNear(double cx, double cz, double radius) {
        List<java.util.concurrent.CompletableFuture<?>> pending = new ArrayList<>(2);
        final BiConsumer<RiverEngine, PlateKey> requester = buildRequester;
        for (PlateKey k : platesNear(cx, cz, radius)) {
            if (!isPlateReady(k)) {
                pending.add((connectNearbyWater ? connectedCache : baseCache).whenReady(k));
                if (requester != null) {
                    noteDemand(k, cx, cz, radius + searchRadius);
                    requester.accept(this, k);
                }
            }
        }
        return pending.isEmpty()
                ? java.util.concurrent.CompletableFuture.completedFuture(null)
                : java.util.concurrent.CompletableFuture.allOf(pending.toArray(new java.util.concurrent.CompletableFuture[0]));
    }

    public static void noteDemand(PlateKey k, double x, double z, double radius) {
        if (caldiagEnabled && demandLogged.add((((long) k.cx()) << 32) ^ (k.cz() & PLAN_LOW_MASK))) {
            final String reason = DEMAND_REASON.get();
            Constants.LOG.info("[SR-DEMAND] plate ({},{}) first asked by {} at ({},{}) consult radius {} on {}",
                    k.cx(), k.cz(), reason == null ? "unlabelled" : reason,
                    (int) x, (int) z, (int) radius, Thread.currentThread().getName());
        }
    }

    public int cachedPlateCount() {
        // Counts base-cache entries only.
        return baseCache.size();
    }
}
