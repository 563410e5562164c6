package dev.pritavan.core.river;

import dev.pritavan.Constants;
import dev.pritavan.core.ColumnCache;
import dev.pritavan.core.ColumnKey;
import dev.pritavan.core.Relief;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.api.DeadEndResolver;
import dev.pritavan.core.api.Sink;
import dev.pritavan.core.build.BuildGate;
import dev.pritavan.core.config.HydraulicGeometry;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.diag.HeightCensus;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.math.Hashing;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.plate.PlateLattice;
import dev.pritavan.core.terrain.BasinMemoSampler;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;
import dev.pritavan.worldgen.regionprep.PrepDiag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

/**
 * Traces river networks over the low-resolution grid and joins the ends of one plate's rivers to the rivers of
 * neighboring plates or to the sea. It traces river courses, shapes them into segments, reflows their levels,
 * widths and overlaps, merges touching lakes into shared bodies and assembles the {@link RiverNetwork}.
 * It also holds the tuning constants and shared counters. The private constructor keeps it from being
 * instantiated.
 */
public final class NetworkTracer {

    // Offsets of the eight neighbouring cells, walked counter-clockwise from +x.
    private static final int[] NEIGHBOR_DX = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Must stay the same length as NEIGHBOR_DX and paired by index. Index i and i + 4 are opposite
     * directions. Even indices are the four axis neighbours and odd indices the diagonals.
     */
    private static final int[] NEIGHBOR_DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    /**
     * The priority flood lifts each cell it reaches at least this far above the cell it came from.
     * Without it a flat would have no strictly lower neighbour, and the D8 pass, which skips dh <=
     * 0, would leave the whole flat with no receiver.
     */
    private static final double EPSILON = 0.001;
    private static final int CELL_SIZE = 64;
    private static final double BASE_WIDTH = 1.0;
    private static final double MAX_DEPTH_RATIO = 6.0;
    private static final double MIN_SEGMENT_LENGTH = 2.0;
    private static final double UNIT = 1.0;
    private static final double CONFINE_FACTOR = 2.0;
    private static final double SMOOTH_RADIUS = 5.0;
    /** Upper bound on the distance at which a neighbouring channel can capture a segment. */
    private static final double MEANDER_LIMIT = 40.0;
    private static final double SNAP_DISTANCE = 4.0;
    private static final double MAX_SLOPE = 6.0;
    private static final double MIN_SLOPE = 3.0;
    private static final double FOLLOW_RANGE = 4.0;
    private static final double EMIT_SPACING = 8.0;
    private static final double TAPER_FACTOR = 2.0;
    private static final double FLOOR_OFFSET = 2.0;

    private static final int PROBE_COUNT = 4;
    private static final int PROBE_STEPS = 4;

    private static final double SEARCH_RADIUS = 8.0;
    private static final double SEARCH_SPAN = 24.0;
    private static final int MIN_BRANCH_ORDER = 2;

    private static final int MIN_SOURCE_ORDER = 1;
    private static final double SOURCE_WEIGHT = 1.0;

    private static final int DRAINAGE_STEPS = 4;
    private static final int DRAINAGE_BATCH = 4;
    private static final int DRAINAGE_WINDOW = 24;
    private static final int DRAINAGE_ORDER = 1;
    private static final int DRAINAGE_MIN = 2;

    /**
     * Each thread gets its own ten-element array, indexed by OUTLET_MOUTHS to OUTLET_DRY. Any new slot
     * constant must stay below 10.
     */
    private static final ThreadLocal<int[]> OUTLET_STATS = ThreadLocal.withInitial(() -> new int[10]);
    private static final int OUTLET_MOUTHS = 0;
    private static final int OUTLET_CONNECTED = 1;
    private static final int OUTLET_WALKED = 2;
    private static final int OUTLET_WALK_CELLS = 3;
    private static final int OUTLET_DEEPENED = 4;
    private static final int OUTLET_NO_OUTLET = 5;
    private static final int OUTLET_HIGH_GROUND = 6;
    private static final int OUTLET_NOT_BIOME = 7;
    private static final int OUTLET_NOT_BELOW_SEA = 8;
    private static final int OUTLET_DRY = 9;

    /**
     * Boolean.getBoolean is true only for the value "true", in any case. It is read once at class
     * load, so setting the property later has no effect.
     */
    private static final boolean MOUTH_SINGLE_ENABLED = Boolean.getBoolean("pritavan.mouthsingle");

    /**
     * In build, legacy shaping skips the area-scaled threshold and the live-drainage pass.
     */
    private static final boolean LEGACY_SHAPING_ENABLED = Boolean.getBoolean("pritavan.legacyshaping");

    private static final double SHAPE_RATIO = 0.25;
    private static final int SHAPE_GRID = 16;

    private static final int SHAPE_SPAN = 24;
    private static final int SHAPE_WINDOW = 24;
    private static final double SHAPE_WIDTH = 8.0;
    private static final int SHAPE_STEPS = 8;
    private static final int SHAPE_PASSES = 5;
    private static final double SHAPE_LENGTH = 24.0;
    private static final double SHAPE_BIAS = 3.0;
    private static final int SHAPE_ORDER = 2;
    private static final double SHAPE_LIMIT = 32.0;
    /**
     * lakeTraceTarget() runs during static initialisation. Non-constant fields declared further
     * down, such as the counter arrays and maps, still hold null or zero while it runs.
     * Compile-time constants like TABLE_SIZE are already usable.
     */
    private static final int[] LAKE_TRACE_TARGET = lakeTraceTarget();

    private static final int TABLE_SIZE = 96;
    /**
     * A null value turns off every segment dump and the near-target logging.
     */
    private static final int[] SEGDUMP_TARGET = segDumpRange();
    private static final double HALF_WEIGHT = 0.5;
    private static final double HALF_BLEND = 0.5;
    private static final double BLEND_FACTOR = 1.5;

    private static final boolean DEEP_DIAG_ENABLED = Boolean.getBoolean("pritavan.deepdiag");
    /**
     * Seven slots, indexed by COUNTER_SNAP to COUNTER_BAND (0 to 6). STAGE_NAMES must keep the
     * same order and length.
     */
    private static final AtomicLongArray STAGE_COUNTERS = new AtomicLongArray(7);

    private static final int COUNTER_SNAP = 0;
    private static final int COUNTER_FOLLOW = 1;
    private static final int COUNTER_MEANDER = 2;
    private static final int COUNTER_CONFINE = 3;
    private static final int COUNTER_SMOOTH = 4;
    private static final int COUNTER_EMIT = 5;
    private static final int COUNTER_BAND = 6;

    private static final String[] STAGE_NAMES = {"snap", "followGround", "meander", "confine", "smooth", "emit", "band"};
    /**
     * Counts removed loops across all calls and threads.
     */
    private static final AtomicLong OXBOW_CUTOFFS = new AtomicLong();

    /**
     * Eight slots per thread, as many as there are FLOOD_* indices.
     */
    private static final ThreadLocal<long[]> LAKE_STEP_NANOS = ThreadLocal.withInitial(() -> new long[8]);

    private static final int FLOOD_BFS = 0;
    private static final int FLOOD_BORDER = 1;
    private static final int FLOOD_PROBES = 2;
    private static final int FLOOD_REDETECT = 3;
    private static final int FLOOD_POOL = 4;
    private static final int FLOOD_FILL = 5;
    private static final int FLOOD_EMIT = 6;
    private static final int FLOOD_WARM = 7;

    /**
     * Entry order must match the FLOOD_* indices 0 to 7.
     */
    private static final String[] FLOOD_STAGE_NAMES = {"bfs+qualify", "borderPre", "probes", "redetect", "poolAt", "flood", "emit", "floodWarm"};
    private static final double LAKE_RATIO_A = 6.0;
    private static final double LAKE_RATIO_B = 3.0;
    private static final double LAKE_RATIO_C = 2.0;
    private static final double LAKE_RATIO_D = 1.5;
    private static final double LAKE_RATIO_E = 2.0;
    /**
     * Falls back to 1024 when the property is missing or not an integer. The result is widened to
     * double.
     */
    private static final double LAKE_MIN_AREA = Integer.getInteger("pritavan.lakeminarea", 1024);
    private static final double LAKE_RATIO_F = 3.0;
    private static final double LAKE_RATIO_G = 4.0;
    private static final double LAKE_RATIO_H = 4.0;
    private static final int LAKE_SPAN = 48;
    private static final int LAKE_ORDER = 2;
    private static final double LAKE_RATIO_I = 4.0;
    private static final int LAKE_THIN_BAND = Integer.getInteger("pritavan.lakethinband", 8);
    /**
     * The property is given in tenths, so the default 20 gives 2.0. Dividing by 10.0 keeps the
     * fraction, where integer division would drop it.
     */
    private static final double LAKE_THIN_SOFTNESS = Integer.getInteger("pritavan.lakethinsoft", 20) / 10.0;
    private static final double LAKE_RATIO_J = 5.0;
    private static final int LAKE_STEPS = 8;
    private static final int HASH_PRIME = 107749;
    private static final int HASH_ORDER = 2;
    private static final double CALC_SCALE = 16.0;

    private static final double CALC_TOLERANCE = 0.03;
    private static final int CALC_PASSES = 3;
    private static final double CALC_WEIGHT = 0.3;
    private static final int CALC_ORDER = 6;
    private static final double CALC_UNIT = 1.0;
    private static final double CALC_HALF = 0.5;
    private static final double CALC_LIMIT = 3.5;
    private static final double CALC_BIAS = 3.0;
    private static final double CALC_BASE = 1.0;
    private static final double CALC_SPAN = 12.0;

    /**
     * Rollback switch for the sea-tail check in {@link #touchesWater}: when set,
     * every tip is treated as reaching water.
     */
    private static final boolean LEGACY_SEA_TAIL_ENABLED = Boolean.getBoolean("pritavan.legacyseatail");

    /**
     * Unlike the other switches, this is on whenever the property is present, even with the value
     * "false".
     */
    private static final boolean INDEX_CHECK_ENABLED = System.getProperty("pritavan.indexcheck") != null;

    private static final boolean DEAD_END_AUDIT_ENABLED = Boolean.getBoolean("pritavan.deadendaudit");
    private static final int AUDIT_LIMIT = 48;
    private static final double AUDIT_SCALE = 8.0;

    private static final boolean CALIBRATION_DIAG_ENABLED = Boolean.getBoolean("pritavan.caldiag");
    /** Dead-end resolver sinks: [0] offered, [1] kept, [2] cut. */
    private static final AtomicLongArray DIAG_COUNTERS = new AtomicLongArray(3);

    /**
     * Nine slots per thread, indexed by WARM_COLUMNS to WARM_VISITED (0 to 8).
     */
    private static final ThreadLocal<AtomicLongArray> LAKE_WARM_STATS = ThreadLocal.withInitial(() -> new AtomicLongArray(9));

    private static final int WARM_COLUMNS = 0;
    private static final int WARM_REQUESTS = 1;
    private static final int WARM_WALL_NANOS = 2;
    private static final int WARM_READ_NANOS = 3;
    private static final int WARM_INLINE = 4;
    private static final int WARM_INTERIOR = 5;
    private static final int WARM_RING = 6;
    private static final int WARM_FRONTIER = 7;
    private static final int WARM_VISITED = 8;

    private static final int DIAG_MASK = 16;

    private static final int NO_VALUE = -1;
    private static final double DIAG_SCALE = 4.0;

    /**
     * LongAdder keeps concurrent increments cheap. sum() read during updates is not an atomic
     * snapshot.
     */
    static final LongAdder sampleCount = new LongAdder();

    /**
     * Bit 62 is the highest bit below the sign bit, so a long with it set stays positive (1L << 62
     * = 4611686018427387904).
     */
    private static final long FLAG_BIT = 1L << 62;
    private static final double SEA_RATIO_A = 2.0;
    private static final double SEA_RATIO_B = 12.0;
    private static final double SEA_SPAN = 48.0;
    private static final double SEA_FRACTION = 0.25;

    private static final double SEA_WIDTH = 16.0;
    private static final double SEA_THRESHOLD = 0.12;
    private static final double SEA_WEIGHT = 0.30;
    private static final double SEA_BLEND = 0.15;
    private static final double SEA_TAPER = 0.25;
    private static final double SEA_FALLOFF = 0.18;
    private static final double SEA_LIMIT = 2.5;
    private static final double SEA_SCALE = 64.0;

    private static final double SEA_STEP = 0.04;

    private static final int SEA_SAMPLES = 32;

    private static final double SEA_EXTENT = 64.0;
    private static final double SEA_RANGE = 32.0;
    private static final double SEA_EPSILON = 0.03;
    private static final double SEA_DEPTH = 2.0;
    private static final int SEA_ORDER_A = 2;
    private static final int SEA_ORDER_B = 3;

    private static final boolean LEGACY_SEA_END = Boolean.getBoolean("pritavan.legacyseaend");

    private static final int SEA_END_REACHED = 0;

    private static final int SEA_END_DROPPED = 4;

    private static final int SEA_END_REAL_READS = 5;

    private static final int SEA_END_EXACT_READS = 6;

    /**
     * Weak keys let an entry vanish once its grid is no longer strongly referenced. The wrapper
     * locks single calls only. Check-then-put sequences and iteration must synchronize on the map
     * itself.
     */
    private static final Map<LowResGrid, AtomicIntegerArray> SEA_END_STATS = Collections.synchronizedMap(new WeakHashMap<>());

    private static final double GRID_SCALE = 4.0;

    private NetworkTracer() {
    }

    private static final double FLOOR_DIP = 2.0;

    /**
     * outlet is the receiver cell of the lake's lowest cell. acc may only be lowered later by the live-drainage pass in build.
     */
    private record PendingOutflow(int outlet, double startLevel, double acc) {}

    /**
     * Builds one plate's network. Seeded hashes make every random choice repeatable for the same
     * seed and inputs.
     */
    public static RiverNetwork build(PlateDomain domain, TerrainSampler sampler, WetnessSampler wetnessSampler,
                                     StreamsConfig config, long seed) {
        final long tStart = System.nanoTime();
        final LowResGrid grid = new LowResGrid(domain, sampler, config);
        final long tGrid = System.nanoTime();
        final int total = grid.size();
        final int seaLevel = config.seaLevel();

        if (CALIBRATION_DIAG_ENABLED) {
            auditStreamHeights(grid, sampler, domain);
        }
        // Enables the per-phase timing log of the priority flood.
        final boolean diagOn = Boolean.getBoolean("pritavan.caldiag")
                || DEEP_DIAG_ENABLED || PrepDiag.loud();
        final int hMarkPflood = HeightCensus.enter(9);
        final long tPfStart = System.nanoTime();
        int[] probeCount = {0};

        final boolean[] seeded = new boolean[total];
        final ArrayDeque<Integer> queue = new ArrayDeque<>();



        final int[] cls = new int[total];
        // The parallel pass only reads heights and writes its own cls slots. The height overrides
        // happen serially afterwards.
        LowResGrid.parallelRange(total, (s, e) -> {
            for (int i = s; i < e; i++) {
                if (grid.inDomain(i) && grid.height(i) != -1000.0) {
                    cls[i] = sampler.waterBiomeClass(
                            Math.round(grid.worldX(grid.gi(i))),
                            Math.round(grid.worldZ(grid.gj(i))));
                }
            }
        });
        // Class 1 cells become river outlets at -1001.0 and seed the spread. Class 2 cells are
        // pinned to -1000.0 and marked seeded, so no probe or spread reaches them.
        for (int i = 0; i < total; i++) {
            if (!grid.inDomain(i) || grid.height(i) == -1000.0) continue;
            int c = cls[i];
            if (c == 1) {
                grid.overrideHeight(i, -1001.0);
                grid.markRiverOutlet(i);
                seeded[i] = true;
                queue.add(i);
            } else if (c == 2) {
                grid.overrideHeight(i, -1000.0);
                seeded[i] = true;
            }
        }
        if (Boolean.getBoolean("pritavan.caldiag")) {
            int rnOut = 0;
            for (int k = 0; k < total; k++) if (grid.riverOutlet(k)) rnOut++;
            Constants.LOG.info("[SR-RTF] plate {}: {} river-outlet cells after tier 1",
                    domain.key(), rnOut);
        }
        final long tRnOut = System.nanoTime();

        // Tier 2: probe valley cells above sea level for river biomes and spread from them.
        if (!Boolean.getBoolean("pritavan.nohighrivers")) {
            for (int i = 0; i < total; i++) {
                // Only cells more than 8 above sea with at least 5 of 8 higher neighbours are
                // probed. They are marked seeded even when the probe fails, so each cell is probed
                // at most once.
                if (seeded[i] || !grid.inDomain(i) || grid.height(i) <= seaLevel + 8) continue;
                int nVal = 0;
                int px = grid.gi(i), pz = grid.gj(i);
                for (int j = 0; j < 8; j++) {
                    int x = px + NEIGHBOR_DX[j], z = pz + NEIGHBOR_DZ[j];
                    if (grid.valid(x, z) && grid.inDomain(grid.idx(x, z))
                            && grid.height(grid.idx(x, z)) > grid.height(i)) {
                        nVal++;
                    }
                }
                if (nVal >= 5) {
                    seeded[i] = true;
                    probeCount[0]++;
                    if (sampler.waterBiomeClassAt(
                            Math.round(grid.worldX(px)),
                            (int) Math.round(grid.height(i)),
                            Math.round(grid.worldZ(pz))) == 1) {
                        grid.overrideHeight(i, -1001.0);
                        grid.markRiverOutlet(i);
                        queue.add(i);
                    }
                }
            }
            int highRivOutlets = 0;
            // Spreads from every queued outlet, tier 1 included, probing each unseeded neighbour
            // once.
            while (!queue.isEmpty()) {
                int i = queue.poll();
                int px = grid.gi(i), pz = grid.gj(i);
                for (int j = 0; j < 8; j++) {
                    int x = px + NEIGHBOR_DX[j], z = pz + NEIGHBOR_DZ[j];
                    if (!grid.valid(x, z)) continue;
                    int n = grid.idx(x, z);
                    if (seeded[n] || !grid.inDomain(n) || grid.height(n) == -1000.0) continue;
                    seeded[n] = true;
                    probeCount[0]++;
                    if (sampler.waterBiomeClassAt(
                            Math.round(grid.worldX(x)),
                            (int) Math.round(grid.height(n)),
                            Math.round(grid.worldZ(z))) == 1) {
                        grid.overrideHeight(n, -1001.0);
                        grid.markRiverOutlet(n);
                        queue.add(n);
                        highRivOutlets++;
                    }
                }
            }
            if (highRivOutlets > 0) {
                Constants.LOG.debug("[SR-MERGE] high-river outlets: {} extra river cells found above the sea-level probe", highRivOutlets);
            }
        }
        final long tHiRiv = System.nanoTime();

        if (DEEP_DIAG_ENABLED) {
            // Samples about 64 cells with a stride of total/64.
            int step = Math.max(1, total / 64);
            int nDiff = 0;
            double sumAbs = 0, worst = 0;
            int worstX = 0, worstZ = 0, over2 = 0;
            for (int i = 0; i < total; i += step) {
                if (!grid.inDomain(i)) continue;
                int wx = grid.worldX(grid.gi(i)), wz = grid.worldZ(grid.gj(i));
                double h = grid.height(i);
                if (h == -1000.0 || h == -1001.0) continue;
                double exact = sampler.groundHeightExact(wx, wz);
                if (Double.isNaN(exact)) continue;
                double diff = h - exact;
                nDiff++;
                sumAbs += Math.abs(diff);
                if (Math.abs(diff) > 2.0) over2++;
                if (Math.abs(diff) > Math.abs(worst)) {
                    worst = diff; worstX = wx; worstZ = wz;
                }
            }
            if (nDiff > 0) {
                Constants.LOG.info("[SR-SAMPLEAUDIT] plate {}: sampled-vs-exact over {} cells -- meanAbs {}, >2 blocks {} ({}%), worst {} at ({},{}); sampler baked={} hasEstimate={}",
                        domain.key(), nDiff, String.format(java.util.Locale.ROOT, "%.2f", sumAbs / nDiff),
                        over2, String.format(java.util.Locale.ROOT, "%.0f", 100.0 * over2 / nDiff),
                        String.format(java.util.Locale.ROOT, "%+.1f", worst), worstX, worstZ,
                        sampler.bakedCalibration(), sampler.hasEstimate());
            }
        }

        final List<Integer> order = new ArrayList<>();
        for (int j = 0; j < grid.nz; j++) {
            for (int i = 0; i < grid.nx; i++) {
                int idx = grid.idx(i, j);
                if (grid.inDomain(idx)) order.add(idx);
            }
        }

        final long tAudit = System.nanoTime();
        final double[] surface = new double[total];
        final boolean[] queued = new boolean[total];
        final java.util.PriorityQueue<Integer> pq =
                new java.util.PriorityQueue<>((a, b) -> Double.compare(surface[a], surface[b]));

        final long tSeed0 = System.nanoTime();
        int bankCellsCount = 0;
        final boolean[] isBank = new boolean[total];
        final List<Integer> bankCells = new ArrayList<>();
        // Bank cells are outlet cells with an in-domain non-outlet neighbour. Their height becomes
        // the river surface, or the surface height when that is NaN.
        for (int i : order) {
            if (!grid.riverOutlet(i)) continue;
            int px = grid.gi(i), pz = grid.gj(i);
            boolean nearWater = false;
            for (int j = 0; j < 8; j++) {
                int ni = px + NEIGHBOR_DX[j], nj = pz + NEIGHBOR_DZ[j];
                if (!grid.valid(ni, nj)) continue;
                int nidx = grid.idx(ni, nj);
                if (!grid.inDomain(nidx) || grid.riverOutlet(nidx)) continue;
                nearWater = true;
                break;
            }
            if (nearWater) { isBank[i] = true; bankCells.add(i); }
        }
        if (!bankCells.isEmpty()) {
            double[] bankSurf = new double[bankCells.size()];
            // Sampled in parallel into slots by index, then applied serially.
            LowResGrid.parallelFor(bankCells.size(), k -> {
                int bi = bankCells.get(k);
                int bwx = Math.round(grid.worldX(grid.gi(bi)));
                int bwz = Math.round(grid.worldZ(grid.gj(bi)));
                double sBank = sampler.riverSurface(bwx, bwz);
                bankSurf[k] = Double.isNaN(sBank) ? sampler.surfaceHeight(bwx, bwz) : sBank;
            });
            for (int k = 0; k < bankCells.size(); k++) {
                grid.overrideHeight(bankCells.get(k), bankSurf[k]);
            }
            bankCellsCount = bankCells.size();
            if (Boolean.getBoolean("pritavan.caldiag")) {
                Constants.LOG.info("[SR-RTF] plate {}: {} river bank cells seeded",
                        domain.key(), bankCells.size());
            }
        }
        final long tSeedDone = System.nanoTime();
        for (int i : order) surface[i] = grid.height(i);

        // Every river-outlet cell is marked queued so the flood never enters it. Only bank outlets
        // go into the heap, so interior outlet cells keep their -1001.0 surface. Cells at or below
        // sea level and edge cells also seed the fill.
        for (int i : order) {
            if (grid.riverOutlet(i)) {
                queued[i] = true;
                if (isBank[i]) pq.add(i);   // only bank cells seed the fill
                continue;
            }
            if (grid.height(i) <= seaLevel || isEdgeCell(grid, i)) {
                queued[i] = true;
                pq.add(i);
            }
        }

        // Priority flood. The lowest queued surface is always popped first, and each neighbour
        // gets max(its ground, popped + EPSILON). Each cell enters the queue once. Example: popped at
        // 62.0 and neighbour ground at 60 gives a neighbour surface of 62.001, so every filled
        // cell keeps a strictly lower path to a seed.
        while (!pq.isEmpty()) {
            int c = pq.poll();
            int px = grid.gi(c), pz = grid.gj(c);
            for (int j = 0; j < 8; j++) {
                int x = px + NEIGHBOR_DX[j], z = pz + NEIGHBOR_DZ[j];
                if (!grid.valid(x, z)) continue;
                int n = grid.idx(x, z);
                if (!grid.inDomain(n) || queued[n]) continue;
                surface[n] = Math.max(grid.height(n), surface[c] + EPSILON);
                queued[n] = true;
                pq.add(n);
            }
        }
        final long tPfDone = System.nanoTime();
        HeightCensus.restore(hMarkPflood);
        final int hMarkD8 = HeightCensus.enter(10);

        if (diagOn) {
            long ms = 1_000_000L;
            Constants.LOG.info("[SR-PFLOOD] plate {} = {} ms: outlet-tier1 {} | high-rivers {} ({} probes) | audit {} | bank-seed {} ({} cells) | fill {}",
                    domain.key(),
                    (tPfDone - tPfStart) / ms,
                    (tRnOut - tPfStart) / ms,
                    (tHiRiv - tRnOut) / ms, probeCount[0],
                    (tAudit - tHiRiv) / ms,
                    (tSeedDone - tSeed0) / ms, bankCellsCount,
                    (tPfDone - tSeedDone) / ms);
        }

        // d is the 8-neighbour step distance from deep cells (surface <= sea - 4), capped. Cells
        // farther than 4 steps keep the fill value 5, and the BFS stops expanding past distance 4.
        final byte[] d = new byte[total];
        java.util.Arrays.fill(d, (byte) 5);
        final ArrayDeque<Integer> bq = new ArrayDeque<>();
        for (int i : order) {
            if (surface[i] <= seaLevel - 4) { d[i] = 0; bq.add(i); }
        }
        while (!bq.isEmpty()) {
            int c = bq.poll();
            int nd = d[c] + 1;
            if (nd > 4) continue;
            int cx = grid.gi(c), cz = grid.gj(c);
            for (int j = 0; j < 8; j++) {
                int x = cx + NEIGHBOR_DX[j], z = cz + NEIGHBOR_DZ[j];
                if (!grid.valid(x, z)) continue;
                int n = grid.idx(x, z);
                if (!grid.inDomain(n)) continue;
                if (d[n] > nd) { d[n] = (byte) nd; bq.add(n); }
            }
        }

        // D8 receiver. Each cell takes its steepest lower neighbour, and a river-outlet neighbour
        // wins at once without a slope test. In water at or below sea - 2, drops under 2 are
        // accepted only toward a cell nearer deep sea (d smaller and at most 4). The value stays
        // -1 when no neighbour qualifies.
        final int[] dsink = new int[total];
        for (int i : order) {
            dsink[i] = -1;
            int px = grid.gi(i), pz = grid.gj(i);
            double here = surface[i], bestSlope = 0;
            int best = -1;
            for (int j = 0; j < 8; j++) {
                int x = px + NEIGHBOR_DX[j], z = pz + NEIGHBOR_DZ[j];
                if (!grid.valid(x, z)) continue;
                int n = grid.idx(x, z);
                if (!grid.inDomain(n)) continue;
                if (grid.riverOutlet(n)) { best = n; break; }
                double dh = here - surface[n];
                if (dh <= 0) continue;
                if (here <= seaLevel - 2.0 && dh < 2.0
                        && !(d[n] < d[i] && d[n] <= 4)) continue;
                // Diagonal drops are divided by sqrt 2. Example: a 1.0 diagonal drop scores 0.707,
                // so a 0.8 axis drop beats it.
                double s = dh / ((j & 1) == 0 ? 1.0 : 1.4142135623730951);
                if (s > bestSlope) { bestSlope = s; best = n; }
            }
            dsink[i] = best;
        }
        final long tD8 = System.nanoTime();

        // Sorts by surface, highest first, with the index as tie-break. A receiver picked by slope
        // is strictly lower than its donor, so it comes later. A forward pass therefore
        // accumulates donors before receivers, and a backward pass (e.g. the channelLake, valid and system-id passes)
        // visits receivers before their donors.
        order.sort((a, b) -> {
            int c = Double.compare(surface[b], surface[a]);
            return c != 0 ? c : Integer.compare(a, b);
        });
        final double[] acc = new double[total];
        final double flat = Math.max(0.0, config.wetnessMultiplier());
        // Each cell adds flat, so acc is flat times the upstream cell count. Example: flat 1.0 and
        // 10 cells draining through a cell, itself included, gives acc 10.
        for (int i : order) acc[i] = flat;
        for (int i : order) if (dsink[i] >= 0) acc[dsink[i]] += acc[i];
        final long tAccum = System.nanoTime();

        final double threshold = config.minRiverAccumulation();
        double growThreshold = config.growFromWater()
                ? Math.max(1.0, threshold * config.growDensity()) : threshold;
        // With spacing below 16 each cell covers less area, so the threshold grows by
        // (16/spacing)^2 to keep the same catchment area. Example: spacing 8 multiplies it by 4.
        if (!LEGACY_SHAPING_ENABLED && !config.legacyShaping() && config.gridSpacing() < 16) {
            double grainScale = 16.0 / config.gridSpacing();
            growThreshold *= grainScale * grainScale;
        }
        final boolean[] isRiver = new boolean[total];

        for (int i : order) {
            // Outlet cells are never channels here. The recompute after reconnection excludes them too.
            isRiver[i] = surface[i] > seaLevel && acc[i] >= growThreshold && !grid.riverOutlet(i);
        }
        // Snapshot taken before reconnection. The live-drainage pass compares against it.
        final boolean[] isRiverPreReconnect = isRiver.clone();
        final long tRiver = System.nanoTime();

        int reRadiusCells = (int) Math.round(
                config.reconnectRadius() / Math.max(1, config.gridSpacing()));
        // Reconnection is skipped below one cell of radius and always when growing from water.
        if (reRadiusCells >= 1 && !config.growFromWater()) {
            boolean relinked = false;
            for (int i : order) {
                if (!isRiver[i]) continue;
                if (dsink[i] >= 0) continue;
                if (surface[i] <= seaLevel) continue;
                int drain = nearestLowerCell(grid, i, surface, isRiver, seaLevel, reRadiusCells);
                if (drain >= 0) { dsink[i] = drain; relinked = true; }
            }
            if (relinked) {
                for (int i : order) acc[i] = flat;
                for (int i : order) if (dsink[i] >= 0) acc[dsink[i]] += acc[i];
                for (int i : order) isRiver[i] = surface[i] > seaLevel && acc[i] >= growThreshold && !grid.riverOutlet(i);
            }
        }
        final long tRecon = System.nanoTime();

        double wetCut = config.wetnessDryCutoff();
        double wetRef = config.wetnessWetReference();
        double wetFloor = config.wetnessDryFloor();
        // Dryness thinning runs only when the wet reference is above the dry cutoff. Heads are
        // river cells with no river donor, and only heads are tested.
        if (wetRef > wetCut) {
            final boolean[] hasRiverParent = new boolean[total];
            for (int i : order) if (isRiver[i] && dsink[i] >= 0 && isRiver[dsink[i]]) {
                hasRiverParent[dsink[i]] = true;
            }
            // Heads that pass the dryness test are kept, together with everything downstream.
            final boolean[] kept = new boolean[total];
            final ColumnCache cache = new ColumnCache();
            for (int i : order) {
                if (!isRiver[i] || hasRiverParent[i]) continue;
                if (!isDroppedByWetness(i, grid, wetnessSampler, cache,
                        wetCut, wetRef, wetFloor, seed)) {
                    kept[i] = true;
                }
            }
            // Donors come before receivers in order, so one pass carries kept status from each
            // kept head all the way to its mouth. River cells reached from no kept head are
            // dropped just below.
            for (int i : order) {
                if (kept[i] && dsink[i] >= 0 && isRiver[dsink[i]]) kept[dsink[i]] = true;
            }
            for (int i : order) isRiver[i] = isRiver[i] && kept[i];
        }
        final long tDry = System.nanoTime();

        HeightCensus.restore(hMarkD8);
        final int hMarkLakes = HeightCensus.enter(6);

        final int[] lakeId = new int[total];
        java.util.Arrays.fill(lakeId, -1);
        final List<Lake> lakes = new ArrayList<>();
        final List<PendingOutflow> pendingOutflows = new ArrayList<>();
        // A system property overrides the config, and a config value <= 0 falls back to the
        // default. An infinite gate skips the basin search and the flat-run lakes.
        // Otherwise the area in square blocks becomes a cell count of at least 4. Example: 1024 at
        // spacing 8 gives 16 cells.
        final double lmaGate = System.getProperty("pritavan.lakeminarea") != null
                ? LAKE_MIN_AREA
                : (config.lakeMinArea() > 0 ? config.lakeMinArea() : LAKE_MIN_AREA);
        boolean lakeAreaUnlimited = !Double.isFinite(lmaGate);
        final int minSize = lakeAreaUnlimited ? Integer.MAX_VALUE
                : (int) Math.min(Integer.MAX_VALUE, Math.max(4L,
                Math.round(lmaGate / ((double) config.gridSpacing() * config.gridSpacing()))));

        final boolean[] vis = new boolean[total];
        final ArrayDeque<Integer> bfs = new ArrayDeque<>();
        final List<Integer> bfsCells = new ArrayList<>();

        // Lakes accepted per level band, for thinning.
        final java.util.Map<Integer, Integer> fillPerLevel = new java.util.HashMap<>();
        final boolean realSampler = sampler.hasEstimate()
                && !Boolean.getBoolean("pritavan.noestslack");
        final int lakeStride = Math.max(1, Math.min(
                config.gridSpacing(), config.lakeSampleSpacing()));
        final double depthGate = realSampler ? 0.25 : 0.5;
        final double gateSlack = realSampler ? 1.0 : 0.0;
        final double lakeDepthGate = realSampler
                ? Double.parseDouble(System.getProperty("pritavan.lakedepthgate", "0"))
                : 0.0;
        int nBasins = 0, nOversize = 0, nQualify = 0, nPlunge = 0, nThin = 0, nDepthGate = 0,
                nShaft = 0, fineAttempts = 0, fineRejected = 0, memoBasins = 0;
        long fineCellsTotal = 0L;
        BasinMemoSampler.resetCounters();
        LAKE_WARM_STATS.set(new java.util.concurrent.atomic.AtomicLongArray(9));
        OUTLET_STATS.set(new int[10]);
        boolean lakeLoud = Boolean.getBoolean("pritavan.caldiag")
                || DEEP_DIAG_ENABLED || PrepDiag.loud();
        final long[] tLake = LAKE_STEP_NANOS.get();
        java.util.Arrays.fill(tLake, 0L);

        // Basin search. Order runs highest first, and each connected set of basin cells is
        // flood-filled once (vis). The fill collects the lowest surface, the lowest ground and the
        // largest accumulation.
        for (int i : order) {
            if (lakeAreaUnlimited) break;
            if (vis[i] || !isBasinCellWithMargin(i, surface, grid, seaLevel, depthGate)) continue;
            bfsCells.clear();
            bfs.clear();
            vis[i] = true;
            bfs.add(i);
            double minSurf = Double.MAX_VALUE, minGround = Double.MAX_VALUE;
            double maxAcc = 0;
            int minSurfCell = i, minGroundCell = i;
            while (!bfs.isEmpty()) {
                int c = bfs.poll();
                bfsCells.add(c);
                if (surface[c] < minSurf) { minSurf = surface[c]; minSurfCell = c; }
                if (grid.height(c) < minGround) {
                    minGround = grid.height(c);
                    minGroundCell = c;
                }
                maxAcc = Math.max(maxAcc, acc[c]);
                int px = grid.gi(c), pz = grid.gj(c);
                for (int j = 0; j < 8; j++) {
                    int x = px + NEIGHBOR_DX[j], z = pz + NEIGHBOR_DZ[j];
                    if (!grid.valid(x, z)) continue;
                    int n = grid.idx(x, z);
                    if (vis[n] || !isBasinCellWithMargin(n, surface, grid, seaLevel, depthGate)) continue;
                    vis[n] = true;
                    bfs.add(n);
                }
            }

            nBasins++;
            // The cap is a quarter of the domain, tightened by the maximum lake area converted to
            // cells.
            int sizeCap = order.size() / 4;
            if (config.lakeMaxArea() > 0) {
                sizeCap = Math.min(sizeCap, (int) Math.round(config.lakeMaxArea()
                        / ((double) config.gridSpacing() * config.gridSpacing())));
            }
            if (bfsCells.size() > sizeCap) { nOversize++; continue; }
            // Depth of the fill above the lowest ground. Example: lowest surface 70.0 and lowest
            // ground 64.0 give 6.0.
            double effDepth = minSurf - minGround;
            // Basins carrying at least 1.5x the river threshold need 2 blocks of depth instead of
            // 3, less 1 more with an estimating sampler.
            boolean floodClass = maxAcc >= growThreshold * 1.5;
            double depthNeed = (floodClass ? 2.0 : 3.0) - gateSlack;
            boolean plunge = false;
            // Small basins holding a channel more than 6 blocks above ground are plunge pools.
            // They need only one cell, and they skip the dryness dip and the thinning.
            if (bfsCells.size() < minSize) {
                for (int c : bfsCells) {
                    if (isRiver[c] && surface[c] - grid.height(c) > 6.0) {
                        plunge = true;
                        break;
                    }
                }
            }
            if (plunge) {
                nPlunge++;
                if (lakeLoud) {
                    Constants.LOG.info("[SR-LAKE] plate {} at {},{}: plunge pool cells={} depth={} acc={}",
                            domain.key(),
                            grid.worldX(grid.gi(minSurfCell)),
                            grid.worldZ(grid.gj(minSurfCell)),
                            bfsCells.size(), String.format("%.1f", effDepth), String.format("%.0f", maxAcc));
                }
            }
            int effMinSize = plunge ? 1 : minSize;
            if (effDepth < depthNeed || bfsCells.size() < effMinSize || maxAcc < growThreshold) {
                if (lakeLoud && bfsCells.size() >= Math.max(4, minSize / 2)) {
                    Constants.LOG.info("[SR-LAKEREJ] plate {} at {},{}: qualify spillDepth={} minDepth={} cells={} minCells={} acc={} thr={}",
                            domain.key(), grid.worldX(grid.gi(minSurfCell)),
                            grid.worldZ(grid.gj(minSurfCell)), String.format("%.1f", effDepth),
                            String.format("%.1f", depthNeed), bfsCells.size(), effMinSize,
                            String.format("%.0f", maxAcc), String.format("%.0f", growThreshold));
                }
                continue;
            }
            if (!floodClass && effDepth < lakeDepthGate) { nDepthGate++; continue; }

            double rimWidth = Math.sqrt(bfsCells.size()) * config.gridSpacing();
            if (minGround < config.seaLevel() && effDepth > 0.5 * rimWidth) {
                nShaft++;
                if (lakeLoud) {
                    Constants.LOG.info("[SR-LAKEREJ] plate {} shaft-like: floor={} sea={} depth={} width={} cells={}",
                            domain.key(), String.format(java.util.Locale.ROOT, "%.1f", minGround),
                            config.seaLevel(),
                            String.format(java.util.Locale.ROOT, "%.1f", effDepth),
                            String.format(java.util.Locale.ROOT, "%.0f", rimWidth),
                            bfsCells.size());
                }
                continue;
            }
            nQualify++;
            // Fill height grows with the square root of catchment area in blocks. Example: maxAcc
            // 100 at spacing 16 gives 100*256/2500 = 10.24, so flood is 3 + 4*3.2 = 15.8.
            double flood = 3.0 + 4.0 * Math.sqrt(maxAcc * config.gridSpacing() * config.gridSpacing() / 2500.0);
            // The fill reaches the rim, so the lake may spill downstream.
            boolean softFill = flood >= effDepth - 1.0;
            int level;
            if (config.growFromWater()) {
                // The level starts one block below the lowest fill surface, or two with an
                // estimating sampler, and is capped at floor + flood. Plunge pools take the first
                // value uncapped.
                int cur = (int) Math.floor(minSurf) - (realSampler ? 2 : 1);
                level = Math.min(cur, (int) Math.floor(minGround + flood));
                if (plunge) level = (int) Math.floor(minSurf) - (realSampler ? 2 : 1);
                softFill = false;
            } else {
                // Example: floor 64, effDepth 6 and flood 15.8 give level 64 + min(5, 15.8) = 69.
                level = (int) Math.floor(minGround + Math.min(effDepth - 1.0, flood));
            }
            double shoreHeight = minShoreHeight(bfsCells, grid, sampler);
            if (config.growFromWater()) {
                // Basins with a measured shore height are skipped when growing from water.
                if (!Double.isNaN(shoreHeight)) continue;
            } else if (!Double.isNaN(shoreHeight)) {
                // Keeps the water at least one block under the lowest shore height. A capped level
                // never spills, so softFill is cleared.
                int shoreCap = (int) Math.floor(shoreHeight) - 1;
                if (shoreCap < level) { level = shoreCap; softFill = false; }
            }
            int ax = grid.worldX(grid.gi(minSurfCell));
            int az = grid.worldZ(grid.gj(minSurfCell));
            double wetness = wetnessSampler.wetness(ax, level, az);
            // dryK is 0 in wet places and at most 1 - dryFloor in dry ones. A seeded hash scales
            // it into a dip of up to 8 blocks. Example: a ratio of 0.5 gives dryK 0.5, and a hash
            // of 0.5 gives a dip of round(2.0) = 2.
            double dryK = 1.0 - Math.max(config.wetnessDryFloor(),
                    Math.min(1.0, (wetness - config.wetnessDryCutoff())
                            / Math.max(1e-6, config.wetnessWetReference() - config.wetnessDryCutoff())));
            int topDip = 0;
            if (dryK > 0.0 && !plunge) {
                topDip = (int) Math.round(8.0 * dryK * dev.pritavan.core.math.Hashing.unit(
                        seed, ax, az, 107749L));
                level -= topDip;
            }
            // Rejects a lake with no room above the floor. The estimating grow-from-water path is
            // exempt because the fine search below picks its own levels.
            if (level <= (int) Math.floor(minGround)
                    && !(realSampler && config.growFromWater())) {
                if (lakeLoud) {
                    Constants.LOG.info("[SR-LAKEREJ] plate {} at {},{}: no-room spill={} floor={} level={} cells={}",
                            domain.key(), grid.worldX(grid.gi(minSurfCell)),
                            grid.worldZ(grid.gj(minSurfCell)),
                            String.format("%.1f", minSurf), String.format("%.1f", minGround), level,
                            bfsCells.size());
                }
                continue;
            }
            // Lower the level by two blocks, keeping it above the floor.
            if (!realSampler || !config.growFromWater()) {
                // Example: floor 64 and level 69 give 67, while level 65 gives 65 (floor + 1).
                level = Math.max((int) Math.floor(minGround) + 1, level - 2);
            }

            // Thin shallow lakes that crowd the same level band.
            if (!floodClass && !plunge) {
                // Thinning per level band. This point is reached only with effDepth >= depthNeed,
                // so keep lies in 0..1. draw = keep + (1 - keep) * soft / (soft + occ). Example:
                // keep 0.2, soft 2 and occ 2 give 0.6. The first lake in a band gets draw 1.
                int band = Math.floorDiv(level, LAKE_THIN_BAND);
                int occ = fillPerLevel.getOrDefault(band, 0);
                double keep = Math.min(1.0, (effDepth - depthNeed) / 5.0);
                double draw = keep + (1.0 - keep) * (LAKE_THIN_SOFTNESS / (LAKE_THIN_SOFTNESS + occ));
                double u = dev.pritavan.core.math.Hashing.unit(seed,
                        grid.worldX(grid.gi(minSurfCell)), grid.worldZ(grid.gj(minSurfCell)), band);
                if (u >= draw) { nThin++; continue; }
                fillPerLevel.put(band, occ + 1);
            }
            // The id is taken before the add, so cells are labelled with it only if this lake is
            // actually appended.
            int id = lakes.size();

            if (config.growFromWater()) {
                // Grows the basin over every connected cell the priority flood lifted more than
                // EPSILON above its ground.
                List<Integer> lakeCells = new ArrayList<>(bfsCells);
                boolean[] inLake = new boolean[total];
                  for (int c : bfsCells) inLake[c] = true;
                ArrayDeque<Integer> growQueue = new ArrayDeque<>(bfsCells);
                while (!growQueue.isEmpty()) {
                    int c = growQueue.poll();
                    int px = grid.gi(c), pz = grid.gj(c);
                    for (int j = 0; j < 8; j++) {
                        int x = px + NEIGHBOR_DX[j], z = pz + NEIGHBOR_DZ[j];
                        if (!grid.valid(x, z)) continue;
                        int n = grid.idx(x, z);
                        if (!grid.inDomain(n)) continue;
                        if (!(surface[n] - grid.height(n) > EPSILON) || inLake[n]) continue;
                        inLake[n] = true;
                        lakeCells.add(n);
                        growQueue.add(n);
                    }
                }

                long t0 = System.nanoTime();
                // The finally block records probe time even when a rejection continues the loop.
                try {

                if (realSampler && !Boolean.getBoolean("pritavan.nolakeborderpre")) {
                    // Lakes of 64 or more cells use a reach of border margin + 3 grid spacings.
                    // Smaller ones use margin + half a spacing + 5 lake strides.
                    double borderNear = lakeCells.size() >= 64
                            ? config.borderMargin() + 3.0 * grid.spacing
                            : config.borderMargin() + (grid.spacing >> 1) + 5.0 * lakeStride;
                    boolean nearBorder = false;
                    for (int c : lakeCells) {
                        if (domain.borderDistance(grid.worldX(grid.gi(c)),
                                grid.worldZ(grid.gj(c))) < borderNear) {
                            nearBorder = true;
                            break;
                        }
                    }
                    if (nearBorder) {
                        fineRejected++;
                        if (lakeLoud) {
                            Constants.LOG.info("[SR-LAKEREJ] plate {} at {},{}: border-pre fillCells={} reach={}",
                                    domain.key(), grid.worldX(grid.gi(minSurfCell)),
                                    grid.worldZ(grid.gj(minSurfCell)),
                                    lakeCells.size(), String.format("%.0f", borderNear));
                        }
                        continue;
                    }
                }

                if (realSampler) {
                    int rimTotal = 0, rimLow = 0;
                    for (int c : lakeCells) {
                        int px = grid.gi(c), pz = grid.gj(c);
                        for (int j = 0; j < 8; j++) {
                            int x = px + NEIGHBOR_DX[j], z = pz + NEIGHBOR_DZ[j];
                            if (!grid.valid(x, z) || inLake[grid.idx(x, z)]) continue;
                            rimTotal++;
                            if (grid.height(grid.idx(x, z)) - level < 2.5) rimLow++;
                        }
                    }
                    // Rejects the lake when more than half the rim samples rise less than 2.5
                    // blocks above the level.
                    boolean marginLow = rimTotal > 0 && rimLow * 2 > rimTotal;
                    if (marginLow) {
                        fineRejected++;
                        if (lakeLoud) {
                            Constants.LOG.info("[SR-LAKEREJ] plate {} at {},{}: stage0 margLow={}/{} level={} fillCells={}",
                                    domain.key(), grid.worldX(grid.gi(minSurfCell)),
                                    grid.worldZ(grid.gj(minSurfCell)),
                                    rimLow, rimTotal, level, lakeCells.size());
                        }
                        continue;
                    }

                    // Exact-height rim probes. Example: 320 cells gives 20 probes, a stride of 16
                    // and 6 wet probes needed. Each probed cell checks only its first rim
                    // neighbour, and the scan stops early once enough probes read wet.
                    int probeTarget = Math.min(24, Math.max(8, lakeCells.size() / 16));
                    int wetNeed = Math.max(3, probeTarget / 3);
                    int wetProbes = 0, nProbed = 0;
                    int probeStride = Math.max(1, lakeCells.size() / probeTarget);
                    for (int k = 0; k < lakeCells.size() && nProbed < probeTarget
                            && wetProbes < wetNeed; k += probeStride) {
                        int c = lakeCells.get(k);
                        int px = grid.gi(c), pz = grid.gj(c);
                        for (int j = 0; j < 8; j++) {
                            int x = px + NEIGHBOR_DX[j], z = pz + NEIGHBOR_DZ[j];
                            if (!grid.valid(x, z) || inLake[grid.idx(x, z)]) continue;
                            nProbed++;
                            if (sampler.groundHeightExact(grid.worldX(x), grid.worldZ(z)) < level) {
                                wetProbes++;
                            }
                            break;
                        }
                    }
                    if (wetProbes >= wetNeed) {
                        fineRejected++;
                        if (lakeLoud) {
                            Constants.LOG.info("[SR-LAKEREJ] plate {} at {},{}: stage1 wetRim={}/{} probed={} level={} fillCells={}",
                                    domain.key(), grid.worldX(grid.gi(minSurfCell)),
                                    grid.worldZ(grid.gj(minSurfCell)),
                                    wetProbes, wetNeed, nProbed, level, lakeCells.size());
                        }
                        continue;
                    }

                }
                } finally {
                    tLake[FLOOD_PROBES] += System.nanoTime() - t0;
                }

                Lake built = null;
                BuildGate.yieldPoint();
                int hMarkLakeFill = HeightCensus.enter(6);
                double[] fineFillSum = new double[2];
                if (realSampler) {
                    long t = System.nanoTime();
                    LocalBasin basin = findBasin(grid, sampler, lakeCells, minGroundCell);
                    tLake[FLOOD_REDETECT] += System.nanoTime() - t;
                    if (basin == null) {
                        fineRejected++;
                        if (lakeLoud) {
                            Constants.LOG.info("[SR-LAKEREJ] plate {} at {},{}: real-redetect-null fillCells={}",
                                    domain.key(), grid.worldX(grid.gi(minSurfCell)),
                                    grid.worldZ(grid.gj(minSurfCell)), lakeCells.size());
                        }
                        continue;
                    }
                    // The fine search starts 2 blocks (plus the dip) below the spill and tries up
                    // to four levels downward, staying above the floor.
                    int riFloor = (int) Math.floor(basin.floor());
                    int riTop = (int) Math.floor(basin.spill()) - 2 - topDip;
                    fineAttempts++;
                    // One memo per candidate basin, shared by all levels tried for it.
                    BasinMemoSampler memo = new BasinMemoSampler(sampler);
                    memoBasins++;
                    for (int lv = riTop; lv > riFloor && lv > riTop - 4; lv--) {
                        long tp = System.nanoTime();
                        List<Integer> pool = basin.poolAt(lv, grid);
                        tLake[FLOOD_POOL] += System.nanoTime() - tp;
                        if (pool == null) continue;
                        fineFillSum[0] = 0; fineFillSum[1] = 0;
                        long tf = System.nanoTime();
                        Lake grown = floodFillLake(pool, lv, lakeStride, memo, grid, domain,
                                config.borderMargin(), fineFillSum);
                        tLake[FLOOD_FILL] += System.nanoTime() - tf;
                        if (grown == null) continue;

                        boolean carved = false;
                        // Once a level floods, up to two lower levels are retried from the bottom
                        // up, and the lowest that floods wins. The fill sums are reset for those
                        // lower levels, so they describe the accepted fill.
                        for (int fineLevel = Math.max(riFloor + 1, lv - 2); fineLevel <= lv; fineLevel++) {
                            long tp2 = System.nanoTime();
                            List<Integer> trimmed = fineLevel == lv ? pool : basin.poolAt(fineLevel, grid);
                            tLake[FLOOD_POOL] += System.nanoTime() - tp2;
                            if (trimmed == null) continue;
                            if (fineLevel != lv) { fineFillSum[0] = 0; fineFillSum[1] = 0; }
                            long tf2 = System.nanoTime();
                            Lake g2 = (fineLevel == lv) ? grown
                                    : floodFillLake(trimmed, fineLevel, lakeStride, memo, grid, domain,
                                            config.borderMargin(), fineFillSum);
                            tLake[FLOOD_FILL] += System.nanoTime() - tf2;
                            if (g2 != null) {
                                built = g2;
                                level = fineLevel;
                                lakeCells = trimmed;
                                fineCellsTotal += trimmed.size();
                                carved = true;
                                break;
                            }
                        }
                        if (carved) break;
                    }
                } else {
                    fineAttempts++;
                    fineCellsTotal += lakeCells.size();
                    long tf = System.nanoTime();
                    built = floodFillLake(lakeCells, level, lakeStride, sampler, grid, domain,
                            config.borderMargin(), fineFillSum);
                    tLake[FLOOD_FILL] += System.nanoTime() - tf;
                }
                HeightCensus.restore(hMarkLakeFill);
                if (built == null) {
                    fineRejected++;
                    if (lakeLoud) {
                        Constants.LOG.info("[SR-LAKEREJ] plate {} at {},{}: flood-null level={} fillCells={}",
                                domain.key(), grid.worldX(grid.gi(minSurfCell)),
                                grid.worldZ(grid.gj(minSurfCell)), level, lakeCells.size());
                    }
                    continue;
                }
                // The fill depth feeds the log only; thin lakes are built anyway.
                double fillDepthSum = fineFillSum[0];
                int fillCount = (int) fineFillSum[1];
                if (lakeLoud && fillCount > 0
                        && fillDepthSum / fillCount < 1.5) {
                    Constants.LOG.info("[SR-LAKEREJ] plate {} at {},{}: film level={} meanDepth={} over {} cells (gate OFF: building anyway)",
                            domain.key(), grid.worldX(grid.gi(minSurfCell)),
                            grid.worldZ(grid.gj(minSurfCell)), level,
                            String.format(java.util.Locale.ROOT, "%.2f", fillDepthSum / fillCount),
                            fillCount);
                }
                // Only a mask whose largest component holds 90% is kept. Cells are labelled only
                // if their ground is below the level and the built mask is wet there.
                if (hasLargeComponent(built, 0.9)) {
                    lakes.add(built);
                    for (int c : lakeCells) {
                        if (grid.height(c) < level
                                && built.wetAt(grid.worldX(grid.gi(c)), grid.worldZ(grid.gj(c)))) {
                            lakeId[c] = id;
                        }
                    }
                } else {
                    fineRejected++;
                    if (lakeLoud
                            || Boolean.getBoolean("pritavan.caldiag")) {
                        Constants.LOG.info("[SR-LAKEREJ] plate {} at {},{}: fragmented mask level={} (largest component < 90%)",
                                domain.key(), grid.worldX(grid.gi(minSurfCell)),
                                grid.worldZ(grid.gj(minSurfCell)), level);
                    }
                    continue;
                }
            } else {
                // On the coarse path every basin cell is labelled, not only those below the level.
                lakes.add(dilatedLake(bfsCells, level, 0, 1, grid));
                for (int c : bfsCells) lakeId[c] = id;
            }
            // An outflow is queued only when the fill reaches the rim, the lowest cell's receiver
            // lies outside every lake, and an outlet is within reach.
            int outlet = dsink[minSurfCell];
            if (softFill && outlet >= 0 && lakeId[outlet] < 0
                    && hasOutletWithin(outlet, dsink, surface, seaLevel,
                    minSurf, 4.0, 48)) {
                pendingOutflows.add(new PendingOutflow(outlet, level, maxAcc));
            }
        }


        {
            int phantom = 0;
            for (int i : order) {
                // Channels more than 6 blocks above ground that no lake took are dropped.
                if (isRiver[i] && lakeId[i] < 0
                        && surface[i] - grid.height(i) > 6.0) {
                    dumpCell("PHANTOM strip (channel on an unfilled basin)", grid, i, surface[i]);
                    isRiver[i] = false;
                    phantom++;
                }
            }
            if (phantom > 0 && lakeLoud) {
                Constants.LOG.info("[SR-LAKEREJ] plate {}: dropped {} channel cells standing >{} above ground on unfilled basins",
                        domain.key(), phantom, 6.0);
            }
        }
        if (DEEP_DIAG_ENABLED) {
            int nRiv = 0, nOnLake = 0, nDeep = 0;
            double worstFill = 0;
            int wX = 0, wZ = 0;
            for (int i : order) {
                if (!isRiver[i]) continue;
                nRiv++;
                if (lakeId[i] >= 0) { nOnLake++; continue; }
                double fill = surface[i] - grid.height(i);
                if (fill > 3.0) nDeep++;
                if (fill > worstFill) {
                    worstFill = fill;
                    wX = grid.worldX(grid.gi(i));
                    wZ = grid.worldZ(grid.gj(i));
                }
            }
            Constants.LOG.info("[SR-FILLSTATS] plate {}: {} river cells ({} on lakes); non-lake fill >3 blocks: {}; deepest {} at ({},{})",
                    domain.key(), nRiv, nOnLake, nDeep,
                    String.format(java.util.Locale.ROOT, "%.1f", worstFill), wX, wZ);
        }
        final long tLakesEnd = System.nanoTime();
        HeightCensus.restore(hMarkLakes);
        final int hMarkPL = HeightCensus.enter(11);

        if (lakeLoud && memoBasins > 0) {
            Constants.LOG.info("[SR-LAKEMEMO] plate {}: {} candidate basins, {} columns learned, {} re-reads saved by the candidate memo (each one a real getBaseHeight on an all-real world)",
                    domain.key(), memoBasins, BasinMemoSampler.LEARNED.sum(),
                    BasinMemoSampler.HITS.sum());
        }
        if (lakeLoud) {
            long attributed = tLake[FLOOD_PROBES] + tLake[FLOOD_REDETECT] + tLake[FLOOD_POOL] + tLake[FLOOD_FILL];
            Constants.LOG.info("[SR-LAKESTEP] plate {}: probes {} ms, redetect {} ms, poolAt {} ms, flood {} ms (warm {} ms of it), other {} ms of {} ms total",
                    domain.key(),
                    tLake[FLOOD_PROBES] / 1_000_000L, tLake[FLOOD_REDETECT] / 1_000_000L, tLake[FLOOD_POOL] / 1_000_000L,
                    tLake[FLOOD_FILL] / 1_000_000L, tLake[FLOOD_WARM] / 1_000_000L,
                    (tLakesEnd - tDry - attributed) / 1_000_000L,
                    (tLakesEnd - tDry) / 1_000_000L);
            AtomicLongArray sc = LAKE_WARM_STATS.get();
            long columns = sc.get(WARM_COLUMNS), reqs = sc.get(WARM_REQUESTS);
            long wallMs = sc.get(WARM_WALL_NANOS) / 1_000_000L, readMs = sc.get(WARM_READ_NANOS) / 1_000_000L;
            String shape = wallMs <= 0L ? "no time recorded"
                    : (readMs * 100L / Math.max(1L, wallMs) < 80L
                    ? "BARRIER-BOUND (most of the wall is not reading)"
                    : (readMs < wallMs * 2L
                    ? "SERIAL (no parallelism achieved -- pool starved or inline)"
                    : "READ-BOUND across " + readMs / Math.max(1L, wallMs) + " effective threads"));
            Constants.LOG.info("[SR-LAKEWARM] plate {}: {} columns in {} requests ({} inline), wall {} ms, read-thread {} ms -> {}; {} us per column of read time",
                    domain.key(), columns, reqs, sc.get(WARM_INLINE), wallMs,
                    readMs, shape,
                    columns == 0L ? 0L : sc.get(WARM_READ_NANOS) / 1000L / columns);
            Constants.LOG.info("[SR-LAKEWARM] plate {}: by site -- interior {}, shoreline ring {}, flood frontier {}; the flood visited {} cells",
                    domain.key(), sc.get(WARM_INTERIOR), sc.get(WARM_RING), sc.get(WARM_FRONTIER), sc.get(WARM_VISITED));
        }

        final double badRunThreshold = growThreshold * 16.0;
        final boolean[] badRun = new boolean[total];
        for (int i : order) {
            // Flat runs are wide off-lake channels carrying at least 16x the threshold with grade
            // <= 0.03. The negated test also keeps NaN accumulation. A cell with no receiver has
            // grade 0.
            if (!lakeAreaUnlimited && isRiver[i] && lakeId[i] < 0 && !(acc[i] < badRunThreshold)) {
                int dn = dsink[i];
                double gradeLeft = 0;
                if (dn >= 0) {
                    double dist = cellDistance(grid, i, dn);
                    gradeLeft = dist > 1e-9 ? Math.abs(surface[i] - surface[dn]) / dist : 0.0;
                }
                if (gradeLeft <= 0.03) badRun[i] = true;
            }
        }
        final boolean[] runSeen = new boolean[total];
        final ArrayDeque<Integer> runQueue = new ArrayDeque<>();
        final List<Integer> runCells = new ArrayList<>();
        for (int s : order) {
            if (!badRun[s] || runSeen[s]) continue;
            runCells.clear();
            runQueue.clear();
            runSeen[s] = true;
            runQueue.add(s);
            int minCx = Integer.MAX_VALUE, minCz = Integer.MAX_VALUE;
            int maxCx = Integer.MIN_VALUE, maxCz = Integer.MIN_VALUE;
            double rMinSurf = Double.MAX_VALUE, rMaxAcc = 0;
            while (!runQueue.isEmpty()) {
                int c = runQueue.poll();
                runCells.add(c);
                int px = grid.gi(c), pz = grid.gj(c);
                minCx = Math.min(minCx, px); maxCx = Math.max(maxCx, px);
                minCz = Math.min(minCz, pz); maxCz = Math.max(maxCz, pz);
                rMinSurf = Math.min(rMinSurf, surface[c]);
                rMaxAcc = Math.max(rMaxAcc, acc[c]);
                for (int j = 0; j < 8; j++) {
                    int x = px + NEIGHBOR_DX[j], z = pz + NEIGHBOR_DZ[j];
                    if (!grid.valid(x, z)) continue;
                    int n = grid.idx(x, z);
                    if (!badRun[n] || runSeen[n]) continue;
                    runSeen[n] = true;
                    runQueue.add(n);
                }
            }
            int rw = maxCx - minCx + 1, rh = maxCz - minCz + 1;
            // A run becomes a lake only with at least minSize cells, a bounding box at least 3 on
            // each side, and 30% of that box filled. Example: a 5x4 box needs 6 cells.
            if (runCells.size() < minSize || Math.min(rw, rh) < 3
                    || runCells.size() < 0.3 * rw * rh) continue;
            if (config.growFromWater()) continue;

            int rLevel = (int) Math.floor(rMinSurf) - 1;
            if (rLevel <= seaLevel) continue;
            // The inset uses the same curve as the basin flood height (`flood`), clamped to 1..6.
            int runInset = Math.max(1, Math.min(6,
                    (int) Math.round(3.0 + 4.0 * Math.sqrt(
                            rMaxAcc * config.gridSpacing() * config.gridSpacing() / 2500.0))));
            int rid = lakes.size();
            lakes.add(dilatedLake(runCells, rLevel, runInset, 0, grid));
            for (int c : runCells) lakeId[c] = rid;
        }

        for (int i : order) if (lakeId[i] >= 0) isRiver[i] = false;

        // Replaced entries are copied in place by index, so lakeId values stay valid. Only the
        // first lakes.size() entries of remap are read.
        List<Lake> remap = mergeLakeBodies(lakes, domain.key());
        if (remap != lakes) {
            for (int L = 0; L < lakes.size(); L++) lakes.set(L, remap.get(L));
        }

        // channelLake labels every river cell with the lake any downhill
        // route reaches first, or -1 when it never sinks.
        if (config.growFromWater()) {
            final int[] channelLake = new int[total];
            java.util.Arrays.fill(channelLake, -1);
            // Walks receivers first, so a cell copies the lake its receiver already resolved. A
            // route reaching sea level ends with -1.
            for (int k = order.size() - 1; k >= 0; k--) {
                int i = order.get(k);
                if (!isRiver[i]) continue;
                int dn = dsink[i];
                if (dn >= 0 && lakeId[dn] >= 0) channelLake[i] = lakeId[dn];
                else if (dn >= 0 && isRiver[dn] && surface[dn] > seaLevel) {
                    channelLake[i] = channelLake[dn];
                }
            }
            int cut = 0;
            for (int i : order) {
                double hg = grid.height(i);
                if (!isRiver[i] || channelLake[i] < 0 || lakeId[i] >= 0) continue;
                if (hg <= seaLevel) continue;
                // Cuts channel cells whose ground lies more than 6 blocks below the lake their
                // route feeds.
                if (hg < lakes.get(channelLake[i]).level() - 6.0) {
                    dumpCell("4b4.5 LAKE-DIP CUT (route below its lake)", grid, i, surface[i]);
                    isRiver[i] = false;
                    cut++;
                }
            }
            if (cut > 0) {
                Constants.LOG.debug("[SR-MERGE] lake-dip cut: {} cells on sub-lake routes removed (subtrees pruned below)", cut);
            }
        }
        final long tMerge = System.nanoTime();

        HeightCensus.restore(hMarkPL);
        final int hMarkEng = HeightCensus.enter(12);

        final boolean[] cut = new boolean[total];


        if (config.growFromWater()) {
            final boolean[] valid = new boolean[total];
            // A cell is valid when it is water (lake, sea or outlet) or its receiver is valid.
            // Receivers are visited first, so one backward pass settles every chain.
            for (int k = order.size() - 1; k >= 0; k--) {
                int i = order.get(k);
                valid[i] = (lakeId[i] >= 0 || surface[i] <= seaLevel || grid.riverOutlet(i))
                        || (dsink[i] >= 0 && valid[dsink[i]]);
            }
            // Rescued terminals are added as valid sources, and the backward pass spreads that to
            // their donors.
            if (sampler.hasEstimate() && !Boolean.getBoolean("pritavan.norescue")) {
                java.util.Set<Integer> sources = new java.util.HashSet<>();
                java.util.Set<Integer> lows = new java.util.HashSet<>();
                for (int i : order) {
                    if (!isRiver[i] || valid[i]) continue;
                    int o = i, g = total;
                    while (dsink[o] >= 0 && g-- > 0) o = dsink[o];
                    if (!sources.add(o)) continue;
                    // Rescue applies only to terminals within 3 blocks of sea level that have
                    // ground at least 2 below sea within two cells, that is, a 5x5 window.
                    if (surface[o] > seaLevel + 3.0) continue;
                    int ox = grid.gi(o), oz = grid.gj(o);
                    boolean wetExit = false;
                    scan:
                    for (int dz = -2; dz <= 2; dz++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            int tx = ox + dx, tz = oz + dz;
                            if (grid.valid(tx, tz)
                                    && grid.height(grid.idx(tx, tz)) <= seaLevel - 2) {
                                wetExit = true;
                                break scan;
                            }
                        }
                    }
                    if (wetExit) lows.add(o);
                }
                if (!lows.isEmpty()) {
                    for (int k = order.size() - 1; k >= 0; k--) {
                        int i = order.get(k);
                        valid[i] = valid[i] || lows.contains(i)
                                || (dsink[i] >= 0 && valid[dsink[i]]);
                    }
                }
            }
            if (RiverEngine.deadEndResolver() != null) {
                java.util.Set<Integer> sources = new java.util.HashSet<>();
                java.util.Set<Integer> picked = new java.util.HashSet<>();
                for (int i : order) {
                    if (!isRiver[i] || valid[i]) continue;
                    int o = i, g = total;
                    while (dsink[o] >= 0 && g-- > 0) o = dsink[o];
                    if (!sources.add(o)) continue;
                    java.util.List<Integer> path = new java.util.ArrayList<>();
                    // Walks upstream along the highest-accumulation river donor while it carries
                    // at least a quarter of the terminal's accumulation. The walk is capped at
                    // 4096 steps.
                    int c = o, guard = 4096;
                    while (guard-- > 0) {
                        path.add(c);
                        int cx = grid.gi(c), cz = grid.gj(c);
                        int up = -1; double best = -1;
                        for (int dz = -1; dz <= 1; dz++)
                            for (int dx = -1; dx <= 1; dx++) {
                                if ((dx | dz) == 0 || !grid.valid(cx + dx, cz + dz)) continue;
                                int n = grid.idx(cx + dx, cz + dz);
                                if (isRiver[n] && dsink[n] == c && acc[n] > best) {
                                    best = acc[n]; up = n;
                                }
                            }
                        if (up < 0 || acc[up] < acc[o] * 0.25) break;
                        c = up;
                    }
                    if (path.size() < 4) continue;
                    long h = seed ^ grid.worldX(grid.gi(o)) * 0x9E3779B97F4A7C15L
                            ^ Long.rotateLeft(grid.worldZ(grid.gj(o)), 23);
                    h = (h ^ (h >>> 29)) * 0xBF58476D1CE4E5B9L;
                    h ^= h >>> 32;
                    // Seeded cut position at 15% to 60% of the path, with 16 hash bits over 65536,
                    // clamped to [1, size - 2]. Example: a 10-cell path gives index 1 to 5.
                    double frac = 0.15 + 0.45 * ((h >>> 11) & 0xFFFFL) / 65536.0;
                    int idx = (int) (path.size() * frac);
                    idx = Math.max(1, Math.min(path.size() - 2, idx));
                    int at = path.get(idx);
                    if (surface[at] < seaLevel + 3) continue;
                    picked.add(at);
                }
                if (!picked.isEmpty()) {
                    // Slot 2 holds cuts. It is read and reset with slots 0 and 1 in the [SR-SINKS] log at the end of build.
                    DIAG_COUNTERS.addAndGet(2, picked.size());
                    for (int at : picked) {
                        // A cut cell becomes a terminal with no receiver, and it is then treated
                        // as valid water by the valid recompute below.
                        dsink[at] = -1;
                        cut[at] = true;
                        dumpCell("4b5 CUT (border drainage ends here for the resolver)", grid, at, surface[at]);
                    }
                    for (int k = order.size() - 1; k >= 0; k--) {
                        int i = order.get(k);
                        valid[i] = (lakeId[i] >= 0 || surface[i] <= seaLevel
                                || grid.riverOutlet(i) || (dsink[i] < 0
                                && picked.contains(i))) || (dsink[i] >= 0 && valid[dsink[i]]);
                    }
                }
            }
            for (int i : order) {
                if (isRiver[i] && !valid[i]) {
                    dumpCell("4b5 CULL (drainage reaches no water)", grid, i, surface[i]);
                    isRiver[i] = false;
                }
            }
        }
        final long tEngage = System.nanoTime();

        HeightCensus.restore(hMarkEng);
        final int hMarkCon = HeightCensus.enter(13);
        final int[] sid = new int[total];
        java.util.Arrays.fill(sid, -1);
        for (int k = order.size() - 1; k >= 0; k--) {
            int i = order.get(k);
            if (!isRiver[i]) continue;
            // The system id is the index of the terminal river cell. A resolver cut has no
            // receiver, so cut[sid] is true exactly for systems ending at a cut.
            sid[i] = (dsink[i] >= 0 && isRiver[dsink[i]]) ? sid[dsink[i]] : i;
        }
        final java.util.Map<Integer, Integer> systemSize = new java.util.HashMap<>();
        for (int i : order) if (isRiver[i]) systemSize.merge(sid[i], 1, Integer::sum);
        final boolean[] drop = new boolean[total];
        for (int i : order) {
            if (!isRiver[i]) continue;
            int dn = dsink[i];
            // A cell whose own receiver is a mouth (none, a lake or the sea) is never trimmed.
            if (dn < 0 || lakeId[dn] >= 0 || surface[dn] <= seaLevel) {
                if (SEGDUMP_TARGET != null && isNearDebugTarget(grid.worldX(grid.gi(i)), grid.worldZ(grid.gj(i)))) {
                    for (int j = 0; j < 8; j++) {
                        int qx = grid.gi(i) + NEIGHBOR_DX[j], qz = grid.gj(i) + NEIGHBOR_DZ[j];
                        if (grid.valid(qx, qz) && isRiver[grid.idx(qx, qz)] && sid[grid.idx(qx, qz)] != sid[i]) {
                            Constants.LOG.info("[SR-SEGDUMP] 4b6 contact EXEMPT (own cell is mouth): cell ({},{}) sys {} touches cell ({},{}) sys {}",
                                    grid.worldX(grid.gi(i)), grid.worldZ(grid.gj(i)), sid[i],
                                    grid.worldX(qx), grid.worldZ(qz), sid[grid.idx(qx, qz)]);
                        }
                    }
                }
                continue;
            }
            int a = sid[i], na = systemSize.get(a);
            int ix = grid.gi(i), iz = grid.gj(i);
            for (int j = 0; j < 8; j++) {
                int x = ix + NEIGHBOR_DX[j], z = iz + NEIGHBOR_DZ[j];
                if (!grid.valid(x, z)) continue;
                int n = grid.idx(x, z);
                if (!grid.inDomain(n) || !isRiver[n]) continue;
                int b = sid[n];
                if (b == a) continue;
                int db = dsink[n];
                if (db < 0 || lakeId[db] >= 0 || surface[db] <= seaLevel) {
                    if (SEGDUMP_TARGET != null && isNearDebugTarget(grid.worldX(ix), grid.worldZ(iz))) {
                        Constants.LOG.info("[SR-SEGDUMP] 4b6 contact EXEMPT (neighbour is mouth): cell ({},{}) sys {} touches cell ({},{}) sys {}",
                                grid.worldX(ix), grid.worldZ(iz), a, grid.worldX(x), grid.worldZ(z), b);
                    }
                    continue;
                }
                int nb = systemSize.get(b);
                if (SEGDUMP_TARGET != null && isNearDebugTarget(grid.worldX(ix), grid.worldZ(iz))) {
                    Constants.LOG.info("[SR-SEGDUMP] 4b6 contact: cell ({},{}) sys {} size {} vs cell ({},{}) sys {} size {} -> {}",
                            grid.worldX(ix), grid.worldZ(iz), a, na,
                            grid.worldX(x), grid.worldZ(z), b, nb,
                            (na > nb || (na == nb && a <= b)) ? "keep" : "DROP this cell");
                }

                // Systems ending at a cut are never trimmed. A cut-system cell beside a lower cell
                // of an uncut system is rerouted into it.
                if (cut[a] || cut[b]) {
                    if (cut[a] && !cut[b] && surface[n] < surface[i]) dsink[i] = n;
                    break;
                }
                // On contact the smaller system gives up the cell. On equal sizes the larger id
                // does, so exactly one side of each contact is trimmed.
                if (na < nb || (na == nb && a > b)) {
                    drop[i] = true;
                    dumpCell("4b6 TRIM (smaller system yields the contact)", grid, i, surface[i]);
                    break;
                }
            }
        }
        int splitCount = 0;
        for (int i : order) if (drop[i]) { isRiver[i] = false; splitCount++; }
        final long tSep3 = System.nanoTime();

        if (splitCount > 0) {

            final boolean[] survivor = new boolean[total];
            for (int k = order.size() - 1; k >= 0; k--) {
                int i = order.get(k);
                if (!isRiver[i]) continue;
                int dn = dsink[i];
                // Survivors still reach a lake, the sea or a resolver cut through river cells.
                // Everything the trim cut off is pruned.
                survivor[i] = (dn >= 0 && (lakeId[dn] >= 0 || surface[dn] <= seaLevel))
                        || cut[i] || (dn >= 0 && isRiver[dn] && survivor[dn]);
            }
            int re = 0;
            for (int i : order) {
                if (isRiver[i] && !survivor[i]) {
                    dumpCell("4b7 RE-PRUNE (orphaned by the separation trim)", grid, i, surface[i]);
                    isRiver[i] = false; re++;
                }
            }
            Constants.LOG.debug("[SR-MERGE] local separation: trimmed {} contact cells, pruned {} orphaned", splitCount, re);
        }
        final long tSep4 = System.nanoTime();

        final int[] sys = new int[total];
        java.util.Arrays.fill(sys, -1);
        for (int k = order.size() - 1; k >= 0; k--) {
            int i = order.get(k);
            if (!isRiver[i]) continue;
            sys[i] = (dsink[i] >= 0 && isRiver[dsink[i]]) ? sys[dsink[i]] : i;
        }
        final int[] indeg = new int[total];
        for (int i : order) if (isRiver[i] && dsink[i] >= 0) indeg[dsink[i]]++;
        int tfuse = 0, tcut = 0;
        for (int idx = 0; idx < order.size(); idx++) {
            int i = order.get(idx);
            if (!isRiver[i]) continue;
            int dn = dsink[i];
            if (dn < 0 || lakeId[dn] >= 0 || surface[dn] <= seaLevel) continue;

            int dirx = grid.gi(dn) - grid.gi(i), dirz = grid.gj(dn) - grid.gj(i);
            int ix = grid.gi(i), iz = grid.gj(i);
            // Branch fuse. The lowest same-system neighbour below i that is not dn is chosen. It
            // must flow with a positive component along i -> dn, sit no further back than sideways
            // from i, and not lie within 24 steps down dn's path.
            int bestM = -1; double bestMs = surface[i];
            for (int j = 0; j < 8; j++) {
                int x = ix + NEIGHBOR_DX[j], z = iz + NEIGHBOR_DZ[j];
                if (!grid.valid(x, z)) continue;
                int m = grid.idx(x, z);
                if (!grid.inDomain(m) || !isRiver[m] || sys[m] != sys[i]) continue;
                if (surface[m] >= surface[i]) continue;
                if (m == dn) continue;
                int dm = dsink[m];
                if (dm < 0) continue;

                int dmx = grid.gi(m), dmz = grid.gj(m);
                if (dirx * (grid.gi(dm) - dmx) + dirz * (grid.gj(dm) - dmz) <= 0) continue;
                if (NEIGHBOR_DX[j] * dirx + NEIGHBOR_DZ[j] * dirz < 0) continue;

                boolean onDnPath = false;
                int t = dn, g = 24;
                while (g-- > 0 && t >= 0) { if (t == m) { onDnPath = true; break; } t = dsink[t]; }
                if (onDnPath) continue;
                if (surface[m] < bestMs) { bestMs = surface[m]; bestM = m; }
            }
            if (bestM < 0) continue;

            dsink[i] = bestM;
            indeg[dn]--;
            indeg[bestM]++;
            tfuse++;

            // After rerouting, the old receiver chain is removed while its in-degree drops to
            // zero. Each removal releases one in-degree from the next cell.
            int w = dn;
            while (w >= 0 && isRiver[w] && indeg[w] == 0) {
                isRiver[w] = false; tcut++;
                w = dsink[w];
                if (w >= 0 && isRiver[w]) indeg[w]--;
            }
        }
        if (tfuse > 0) {
            Constants.LOG.debug("[SR-MERGE] branch fuse: {} parallel branches fused, {} redundant cells trimmed", tfuse, tcut);
        }
        final long tFuse = System.nanoTime();

        int[] finalIndeg = new int[total];
        for (int i : order) {
            if (isRiver[i] && dsink[i] >= 0) finalIndeg[dsink[i]]++;
        }
        if (config.minSeaChainNodes() > 0) {
            final java.util.Map<Integer, List<Integer>> childrenOf = new java.util.HashMap<>();
            for (int i : order) {
                if (isRiver[i] && dsink[i] >= 0) {
                    childrenOf.computeIfAbsent(dsink[i], k -> new ArrayList<>()).add(i);
                }
            }
            final int scope = config.minLengthScope();
            final boolean[] clusterCut = new boolean[total];
            int clusters = 0;
            for (int i : order) {
                // Candidate clusters are confluences with at least two river donors.
                if (!isRiver[i] || finalIndeg[i] < 2 || clusterCut[i]) continue;
                List<Integer> kids = childrenOf.get(i);
                if (kids == null || kids.size() < 2) continue;

                int seg = 0;
                boolean clippedScope = false, reachesOutletScope = false, lakeOutletScope = false;
                int cur = i;
                while (true) {
                    int dn = dsink[cur];
                    if (dn < 0) { seg = -1; break; }
                    if (lakeId[dn] >= 0) { lakeOutletScope = true; break; }
                    if (grid.riverOutlet(dn)) { reachesOutletScope = true; break; }
                    if (!isRiver[dn]) { seg++; clippedScope = true; break; }
                    if (finalIndeg[dn] != 1) { seg = -1; break; }
                    seg++;
                    cur = dn;
                }
                // Counts single-input cells below the confluence. Chains ending with no receiver
                // or at another confluence are skipped. Scope 1 culls only clipped chains, scope 2
                // adds those reaching an outlet, and scope 3 adds those reaching a lake.
                if (seg < 0 || seg >= config.minSeaChainNodes()) continue;
                if (!clippedScope
                        && !(scope >= 2 && reachesOutletScope)
                        && !(scope >= 3 && lakeOutletScope)) continue;

                List<int[]> heads = new ArrayList<>();
                boolean allShort = true;
                for (int k : kids) {
                    int c = k, len = 1; boolean terminal = false;
                    for (int g0 = 0; g0 < 100_000; g0++) {
                        if (finalIndeg[c] == 0) { terminal = true; break; }
                        if (finalIndeg[c] >= 2) break;
                        List<Integer> kc = childrenOf.get(c);
                        if (kc == null || kc.size() != 1) break;
                        c = kc.get(0); len++;
                    }
                    // Every branch must be an unbranched run to a source shorter than
                    // minSeaChainNodes. A branch that forks or runs longer keeps the whole
                    // cluster.
                    if (!terminal || len >= config.minSeaChainNodes()) { allShort = false; break; }
                    heads.add(new int[]{c, len});
                }
                if (!allShort) continue;

                // The cluster is culled only when every source head is wetter than the dry cutoff.
                boolean allHeadsWet = true;
                for (int[] h2 : heads) {
                    int hc = h2[0];
                    if (!(wetnessSampler.wetness(grid.worldX(grid.gi(hc)), (int) surface[hc],
                            grid.worldZ(grid.gj(hc))) > config.wetnessDryCutoff())) {
                        allHeadsWet = false; break;
                    }
                }
                if (!allHeadsWet) continue;

                for (int k : kids) {
                    int c = k, g0 = 0;
                    while (g0++ < 100_000) {
                        clusterCut[c] = true;
                        if (finalIndeg[c] == 0) break;
                        c = childrenOf.get(c).get(0);
                    }
                }

                int c = i;
                while (true) {
                    clusterCut[c] = true;
                    int dn = dsink[c];
                    if (dn < 0 || lakeId[dn] >= 0 || grid.riverOutlet(dn)) break;
                    if (!isRiver[dn] || finalIndeg[dn] != 1) break;
                    c = dn;
                }
                clusters++;
            }
            if (clusters > 0) {
                int n = 0;
                for (int i : order) if (clusterCut[i]) { isRiver[i] = false; n++; }
                Constants.LOG.debug("[SR-MERGE] minStreamLength confluence-cluster cull: {} cluster(s), {} cell(s) dropped",
                        clusters, n);
                java.util.Arrays.fill(finalIndeg, 0);
                for (int i : order) if (isRiver[i] && dsink[i] >= 0) finalIndeg[dsink[i]]++;
            }
        }

        // Recompute accumulation along the final drainage; removed channel
        // cells do not pass their catchment on.
        if (!LEGACY_SHAPING_ENABLED && !config.legacyShaping()) {
            final double[] mrAcc = new double[total];
            for (int i : order) mrAcc[i] = flat;
            int removedChannelCells = 0;
            for (int i : order) {
                // River cells lost since the snapshot, other than lake cells, restart at flat
                // before passing on. Because donors come first, their inflow is dropped. Example:
                // a removed cell that had gathered 30 passes on only flat.
                if (isRiverPreReconnect[i] && !isRiver[i] && lakeId[i] < 0) {
                    mrAcc[i] = flat; removedChannelCells++;
                }
                if (dsink[i] >= 0) mrAcc[dsink[i]] += mrAcc[i];
            }
            System.arraycopy(mrAcc, 0, acc, 0, total);
            for (int k = 0; k < pendingOutflows.size(); k++) {
                PendingOutflow po = pendingOutflows.get(k);
                double now = acc[po.outlet()];
                // Outflow accumulation is lowered to the live value, never raised.
                if (now < po.acc()) {
                    pendingOutflows.set(k, new PendingOutflow(po.outlet(), po.startLevel(), now));
                }
            }
            if (removedChannelCells > 0) {
                Constants.LOG.debug("[SR-MERGE] live drainage: {} removed channel cell(s) no longer pass their catchment on", removedChannelCells);
            }
        }

        int isRiverCount = 0;
        for (int i : order) if (isRiver[i]) isRiverCount++;
        final long tPostBuild = System.nanoTime();
        HeightCensus.restore(hMarkCon);
        if (Boolean.getBoolean("pritavan.caldiag") || PrepDiag.loud()) {
        long ms = 1_000_000L;
        Constants.LOG.info("[SR-ROUTE] plate {} = {} ms total: pflood {} | d8+thin {} | lakes {} | ponds {} | reach {} | trim {}",
                domain.key(),
                (tPostBuild - tGrid) / ms,
                (tPfDone - tGrid) / ms,
                (tDry - tPfDone) / ms,
                (tLakesEnd - tDry) / ms,
                (tMerge - tLakesEnd) / ms,
                (tEngage - tMerge) / ms,
                (tPostBuild - tEngage) / ms);
        Constants.LOG.info("[SR-ROUTE]   d8+thin {} ms = d8 {} | accumulation {} | river-cells {} | reconnect {} | dryness-thin {}",
                (tDry - tPfDone) / ms,
                (tD8 - tPfDone) / ms,
                (tAccum - tD8) / ms,
                (tRiver - tAccum) / ms,
                (tRecon - tRiver) / ms,
                (tDry - tRecon) / ms);
        Constants.LOG.info("[SR-ROUTE]   trim {} ms = separation {} | orphan-reprune {} | branch-fuse {} | confluences {}",
                (tPostBuild - tEngage) / ms,
                (tSep3 - tEngage) / ms,
                (tSep4 - tSep3) / ms,
                (tFuse - tSep4) / ms,
                (tPostBuild - tFuse) / ms);
        Constants.LOG.info("[SR-ROUTE]   scale: {} grid cells ({} in domain), {} river cells, {} lakes",
                grid.size(), order.size(), isRiverCount, lakes.size());
        }

        // These counters are static, so they are zeroed before tracing starts.
        for (int k = 0; k < STAGE_COUNTERS.length(); k++) STAGE_COUNTERS.set(k, 0);
        OXBOW_CUTOFFS.set(0);
        final List<RiverSegment> segments = new ArrayList<>();


        final java.util.concurrent.ConcurrentLinkedQueue<Sink> pondSinks =
                new java.util.concurrent.ConcurrentLinkedQueue<>();
        final List<Integer> heads = new ArrayList<>();
        for (int i : order) {
            // Heads are sources (in-degree 0) and confluences (2 or more). Each traced chain runs
            // from a head to the next head or a mouth.
            if (isRiver[i] && finalIndeg[i] != 1) heads.add(i);
        }
        final int[] chainSys = new int[total];
        java.util.Arrays.fill(chainSys, -1);
        for (int k = order.size() - 1; k >= 0; k--) {
            int i = order.get(k);
            if (!isRiver[i]) continue;
            chainSys[i] = (dsink[i] >= 0 && isRiver[dsink[i]]) ? chainSys[dsink[i]] : i;
        }
        final java.util.Map<Integer, Lake> systemLake = new java.util.HashMap<>();
        for (int h : heads) {
            int s = chainSys[h];
            if (s >= 0 && !systemLake.containsKey(s)) {
                int dn = dsink[s];
                // A system's lake is the live lake receiving its terminal cell, or null.
                systemLake.put(s, (dn >= 0 && lakeId[dn] >= 0) ? lakes.get(lakeId[dn]) : null);
            }
        }
        final List<Integer> chainLake = new ArrayList<>();
        if (config.growFromWater()) {
            List<RiverSegment>[] chainOut = new List[heads.size()];
            // Results are stored by head index and joined in head order, so the output matches the
            // serial branch.
            LowResGrid.parallelFor(heads.size(), t -> {
                chainOut[t] = traceRiver(heads.get(t), dsink, lakeId, lakes,
                        systemLake.get(chainSys[heads.get(t)]), isRiver, finalIndeg, surface, acc,
                        grid, sampler, wetnessSampler, config, seed, seaLevel, pondSinks);
            });
            for (int t = 0; t < chainOut.length; t++) {
                int owner = chainSys[heads.get(t)];
                for (int k = 0; k < chainOut[t].size(); k++) chainLake.add(owner);
                segments.addAll(chainOut[t]);
            }
        } else {
            for (int i : heads) {
                List<RiverSegment> chain = traceRiver(i, dsink, lakeId, lakes,
                        systemLake.get(chainSys[i]), isRiver, finalIndeg, surface, acc, grid,
                        sampler, wetnessSampler, config, seed, seaLevel, pondSinks);
                int owner = chainSys[i];
                for (int k = 0; k < chain.size(); k++) chainLake.add(owner);
                segments.addAll(chain);
            }
        }

        List<RiverSegment>[] pondResults = new List[pendingOutflows.size()];
        LowResGrid.parallelFor(pendingOutflows.size(), t -> {
            List<RiverSegment> outflow = new ArrayList<>();
            traceOutflow(pendingOutflows.get(t), grid, dsink, lakeId, lakes, surface, seaLevel,
                    sampler, wetnessSampler, config, seed, outflow, pondSinks);
            pondResults[t] = outflow;
        });
        for (int t = 0; t < pondResults.length; t++) {
            PendingOutflow po = pendingOutflows.get(t);
            // Outflows with no chain system get an owner of -(outlet + 2), always <= -2. Example:
            // outlet 0 gives -2. Negative owners get no lake floor when the segment floors are set up.
            int owner = (po.outlet() >= 0 && chainSys[po.outlet()] >= 0)
                    ? chainSys[po.outlet()] : -(po.outlet() + 2);
            List<RiverSegment> outflow = pondResults[t] == null ? List.of() : pondResults[t];
            for (RiverSegment seg : outflow) {
                segments.add(seg);
                chainLake.add(owner);
            }
        }
        final long tChains = System.nanoTime();
        final int hMarkPO = HeightCensus.enter(14);

        final boolean[] lakeDead = new boolean[lakes.size()];
        final int[] orphanPrunes = {0};
        final int[] captureRounds = {0};

        {
            int markPass = HeightCensus.enter(15);
            orphanPrunes[0]++;
            pruneOrphanChains(segments, chainLake, lakes, lakeDead,
                    seaLevel, config, sampler, pondSinks);
            HeightCensus.restore(markPass);
        }
        double[] levelBuf = new double[segments.size()];
        int[] lakeIdBuf = new int[segments.size()];
        // Each round either kills a lake or ends the loop, so it runs at most lakes.size() + 1
        // times. Buffers are reallocated because pruning shrinks the segment list.
        for (int batch = 0; batch <= lakes.size(); batch++) {
            if (segments.isEmpty()) break;
            propagateLakeLevels(segments, lakes, lakeDead, levelBuf, lakeIdBuf);
            int[] chain = chainIds(segments);
            java.util.Set<Long> startCoords = new java.util.HashSet<>();
            for (RiverSegment s : segments) startCoords.add(coordKey(s.x2(), s.z2()));
            boolean newlyDead = false;
            for (int i = 0, lc = Integer.MIN_VALUE; i < segments.size(); i++) {
                if (chain[i] == lc) continue;
                lc = chain[i];
                if (lakeIdBuf[i] < 0 || lakeDead[lakeIdBuf[i]]) continue;
                RiverSegment s = segments.get(i);
                // Only the first segment of each chain is tested, and only when no other segment
                // ends at its start, that is, at a true head.
                if (startCoords.contains(coordKey(s.x1(), s.z1()))) continue;
                double head = s.y1() - RiverEngine.insetFor(s.w1(), config);
                if (!(head < levelBuf[i] - 0.01)) continue;
                lakeDead[lakeIdBuf[i]] = true;
                newlyDead = true;
                Lake L = lakes.get(lakeIdBuf[i]);
                if (Boolean.getBoolean("pritavan.caldiag") || SEGDUMP_TARGET != null) {
                    Constants.LOG.info("[SR-LAKEKILL] plate {}: lake at {},{} level {} killed: a contacting stream's head surface {} is below it (cannot be grade-matched)",
                            domain.key(), L.cellMinX(), L.cellMinZ(), L.level(),
                            String.format(java.util.Locale.ROOT, "%.1f", head));
                }
            }
            if (!newlyDead) break;
            int marker = HeightCensus.enter(15);
            orphanPrunes[0]++;
            pruneOrphanChains(segments, chainLake, lakes, lakeDead,
                    seaLevel, config, sampler, pondSinks);
            HeightCensus.restore(marker);

            levelBuf = new double[segments.size()];
            lakeIdBuf = new int[segments.size()];
        }
        int[] segLake = new int[chainLake.size()];
        for (int k = 0; k < segLake.length; k++) segLake[k] = chainLake.get(k);
        final int[] segFloor = new int[segLake.length];
        java.util.Map<Integer, Integer> safeLevel = new java.util.HashMap<>();
        for (int k = 0; k < segLake.length; k++) {
            int s = segLake[k];
            if (s < 0) { segFloor[k] = Integer.MIN_VALUE; continue; }
            Integer sl = safeLevel.get(s);
            if (sl == null) {

                int dn = dsink[s];
                sl = (dn >= 0 && lakeId[dn] >= 0 && !lakeDead[lakeId[dn]])
                        ? lakes.get(lakeId[dn]).level() : Integer.MIN_VALUE;
                safeLevel.put(s, sl);
            }
            // The floor is the live lake level plus the inset for the segment's mean width, and
            // MIN_VALUE means no floor. The loop below raises it to the propagated lake level.
            segFloor[k] = sl == Integer.MIN_VALUE ? Integer.MIN_VALUE
                    : sl + RiverEngine.insetFor(
                    (segments.get(k).w1() + segments.get(k).w2()) * 0.5, config);
        }
        final double[] levelComp = new double[segments.size()];
        final int[] lkComp = new int[segments.size()];
        propagateLakeLevels(segments, lakes, lakeDead, levelComp, lkComp);
        for (int k = 0; k < segments.size(); k++) {
            if (lkComp[k] < 0) continue;

            segFloor[k] = Math.max(segFloor[k], (int) Math.round(levelComp[k])
                    + RiverEngine.insetFor(
                    (segments.get(k).w1() + segments.get(k).w2()) * 0.5, config));
        }
        final int[] chain2 = chainIds(segments);
        // Bins have a side of max(8, 2 * maxWidth). The key packs bx in the high 32 bits and bz in
        // the low 32 bits, and each segment is added to every bin its bounds touch.
        double binSize = Math.max(8.0, config.maxWidth() * 2.0);

        java.util.Map<Long, List<Integer>> segmentBins = new java.util.HashMap<>();
        for (int k = 0; k < segments.size(); k++) {
            RiverSegment s = segments.get(k);
            int bx0 = (int) Math.floor(s.minX() / binSize), bx1 = (int) Math.floor(s.maxX() / binSize);
            int bz0 = (int) Math.floor(s.minZ() / binSize), bz1 = (int) Math.floor(s.maxZ() / binSize);
            for (int bx = bx0; bx <= bx1; bx++) for (int bz = bz0; bz <= bz1; bz++) {
                segmentBins.computeIfAbsent(((long) bx << 32) ^ (bz & 0xffffffffL),
                        kk -> new ArrayList<>()).add(k);
            }
        }
        // Up to four capture rounds, each raising segments to their floor. The loop stops as soon
        // as a round drops nothing.
        for (int round = 0; round < 4; round++) {
            captureRounds[0]++;
            long hitsBefore = dev.pritavan.core.terrain.CachingTerrainSampler.HITS_ALL.sum();
            long missesBefore = dev.pritavan.core.terrain.CachingTerrainSampler.MISSES_ALL.sum();
            int captureMark = HeightCensus.enter(7);
            boolean dropped = clampBankGrades(segments, segLake, segFloor, config, sampler, chain2,
                    segmentBins, binSize);
            HeightCensus.restore(captureMark);
            if (Boolean.getBoolean("pritavan.caldiag") || PrepDiag.loud()) {
                Constants.LOG.info("[SR-CAPTURE] plate {} round {}: {} ridge asks, memo {} hits / {} misses, dropped={}",
                        domain.key(), captureRounds[0], sampleCount.sum(),
                        dev.pritavan.core.terrain.CachingTerrainSampler.HITS_ALL.sum() - hitsBefore,
                        dev.pritavan.core.terrain.CachingTerrainSampler.MISSES_ALL.sum() - missesBefore,
                        dropped);
            }
            for (int k = 0; k < segments.size(); k++) {
                int hc = segFloor[k];
                if (hc == Integer.MIN_VALUE) continue;
                RiverSegment s = segments.get(k);
                if (!(s.y1() < hc || s.y2() < hc)) continue;
                if (SEGDUMP_TARGET != null && isNearDebugTarget(
                        (s.x1() + s.x2()) * 0.5, (s.z1() + s.z2()) * 0.5)) {
                    Constants.LOG.info("[SR-SEGDUMP] modifier lakeFloor RAISE seg {} y {}..{} -> floor {}",
                            k, String.format(java.util.Locale.ROOT, "%.1f", s.y1()),
                            String.format(java.util.Locale.ROOT, "%.1f", s.y2()), hc);
                }
                segments.set(k, new RiverSegment(s.x1(), s.z1(), Math.max(s.y1(), hc),
                        s.w1(), s.x2(), s.z2(), Math.max(s.y2(), hc), s.w2(),
                        s.sp1(), s.sp2()));
            }
            enforceDownhillWithFloors(segments, segFloor);
            if (!dropped) break;
        }

        if (SEGDUMP_TARGET != null) {
            dumpSegments(domain, segments, segLake, lakes);
        }

        if (LAKE_TRACE_TARGET != null) {
            traceLakes(LAKE_TRACE_TARGET[0], LAKE_TRACE_TARGET[1], order, grid, surface, dsink, acc, isRiver, lakeId, seaLevel, domain);
        }
        HeightCensus.restore(hMarkPO);

        if (Boolean.getBoolean("pritavan.caldiag") || DEEP_DIAG_ENABLED || PrepDiag.loud()) {
            long tPost = System.nanoTime();
            Constants.LOG.info("[SR-PHASES] plate {}: fill {} ms, route {} ms, chains+lakes {} ms, post {} ms ({} segs, sampler {}/{})",
                    domain.key(), (tGrid - tStart) / 1_000_000L, (tPostBuild - tGrid) / 1_000_000L,
                    (tChains - tPostBuild) / 1_000_000L,
                    (tPost - tChains) / 1_000_000L, segments.size(),
                    LowResGrid.samplerWidth(), LowResGrid.samplerFullWidth());
            Constants.LOG.info("[SR-POST] plate {}: orphan-prune ran {}x, capture ran {}x",
                    domain.key(), orphanPrunes[0], captureRounds[0]);
            int[] os = OUTLET_STATS.get();
            if (os[OUTLET_MOUTHS] > 0) {
                Constants.LOG.info("[SR-OUTLET] plate {}: {} sea mouths -> {} connected ({} had to walk, {} cells each; {} deepened), {} dropped ({} no real outlet in reach, {} high ground on the way); candidates rejected: {} not an outlet biome, {} not below sea, {} dry",
                        domain.key(), os[OUTLET_MOUTHS], os[OUTLET_CONNECTED], os[OUTLET_WALKED],
                        os[OUTLET_WALKED] == 0 ? 0 : os[OUTLET_WALK_CELLS] / os[OUTLET_WALKED], os[OUTLET_DEEPENED], os[OUTLET_NO_OUTLET] + os[OUTLET_HIGH_GROUND], os[OUTLET_NO_OUTLET], os[OUTLET_HIGH_GROUND],
                        os[OUTLET_NOT_BIOME], os[OUTLET_NOT_BELOW_SEA], os[OUTLET_DRY]);
            }
            AtomicIntegerArray se = SEA_END_STATS.remove(grid);
            if (se != null) {
                Constants.LOG.info("[SR-SEAEND] plate {}: sea ends {} at once, {} after 1 step, {} after 2, {} after 3, {} dropped; {} terrain reads under the ocean skip, {} land lookups",
                        domain.key(), se.get(SEA_END_REACHED), se.get(SEA_END_REACHED + 1), se.get(SEA_END_REACHED + 2), se.get(SEA_END_REACHED + 3), se.get(SEA_END_DROPPED),
                        se.get(SEA_END_REAL_READS), se.get(SEA_END_EXACT_READS));
            }
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < STAGE_NAMES.length; k++) {
                sb.append(' ').append(STAGE_NAMES[k]).append(' ')
                        .append(STAGE_COUNTERS.get(k) / 1_000_000L).append("ms");
            }
            sb.append(" | oxbow cutoffs ").append(OXBOW_CUTOFFS.get());
            Constants.LOG.info("[SR-CHAINSTEP] plate {} (CPU across the parallel chain tasks, read as proportions):{}",
                    domain.key(), sb);
            String heights = HeightCensus.drainPlateReport();
            if (heights != null) {
                Constants.LOG.info("[SR-HEIGHTS] plate {}: {}", domain.key(), heights);
            }
            double len = 0, gsum = 0, wsum = 0;
            for (RiverSegment s : segments) {
                len += Math.hypot(s.x2() - s.x1(), s.z2() - s.z1());
                gsum += (s.y1() + s.y2()) * 0.5;
                wsum += (s.w1() + s.w2()) * 0.5;
            }
            int n = Math.max(1, segments.size());
            Constants.LOG.info("[SR-QUALITY] plate {}: segs {}, length {}, meanGrade {}, meanWidth {}, lakes {}",
                    domain.key(), segments.size(), String.format(java.util.Locale.ROOT, "%.1f", len),
                    String.format(java.util.Locale.ROOT, "%.3f", gsum / n),
                    String.format(java.util.Locale.ROOT, "%.3f", wsum / n), lakes.size());
            Constants.LOG.info("[SR-LAKES] plate {}: basins {} oversize {} depthGated {} qualified {} (plunge pools {}) thinned {} fineFloods {} ({} coarse cells, {} rejected) built {}",
                    domain.key(), nBasins, nOversize, nDepthGate, nQualify, nPlunge, nThin,
                    fineAttempts, fineCellsTotal, fineRejected, lakes.size());
        }
        int engulfTrimmed = dropOverlappingSegments(segments, config);
        if (engulfTrimmed > 0 && Boolean.getBoolean("pritavan.caldiag")) {
            Constants.LOG.info("[SR-MERGE] plate {}: absorbed {} thin engulfed crossing segment(s)",
                    domain.key(), engulfTrimmed);
        }
        int waistWidened = widenWaists(segments, config);
        if (waistWidened > 0 && Boolean.getBoolean("pritavan.caldiag")) {
            Constants.LOG.info("[SR-WIDTH] plate {}: relaxed {} waist segment(s) to half the upstream max",
                    domain.key(), waistWidened);
        }
        // Removes lakes backwards so the indices still to be removed stay valid.
        for (int k = lakes.size() - 1; k >= 0; k--) if (lakeDead[k]) lakes.remove(k);

        int[] drainCid = null;
        for (int k = lakes.size() - 1; k >= 0; k--) {
            Lake lake = lakes.get(k);

            if (lake.digDepth() > 0) continue;
            boolean drained = false;
            boolean[] wetSeg = null;
            for (int i = 0; i < segments.size(); i++) {
                RiverSegment s = segments.get(i);
                double w = (s.w1() + s.w2()) * 0.5;
                if (w <= 3.0) continue;
                // Only segments wider than 3 whose lower end sits more than 3 below the level and
                // inside the wet area are tested. A lake with dig depth is never drained here.
                if (Math.min(s.y1(), s.y2()) >= lake.level() - 3) continue;
                int gx = (int) Math.round((s.x1() + s.x2()) * 0.5);
                int gz = (int) Math.round((s.z1() + s.z2()) * 0.5);
                if (!lake.wetWithin(gx, gz, (int) Math.ceil(w / Math.max(1, lake.spacing())))) continue;
                if (wetSeg == null) {
                    // Chain ids are computed once. The segment list does not change inside this
                    // loop.
                    if (drainCid == null) drainCid = chainIds(segments);
                    wetSeg = markLakeFed(segments, drainCid, lake);
                }
                // A wet segment on the lake's own outflow keeps the lake, and the rest of that
                // chain is skipped.
                if (wetSeg[i]) {
                    if (Boolean.getBoolean("pritavan.caldiag") || SEGDUMP_TARGET != null) {
                        Constants.LOG.info("[SR-LAKEREJ] plate {} at {},{}: level={} keeps its w={} outflow (y={} at {},{})",
                                domain.key(), lake.cellMinX(), lake.cellMinZ(), lake.level(),
                                String.format(java.util.Locale.ROOT, "%.1f", w),
                                String.format(java.util.Locale.ROOT, "%.1f", Math.min(s.y1(), s.y2())), gx, gz);
                    }
                    while (i + 1 < segments.size() && drainCid[i + 1] == drainCid[i]) i++;
                    continue;
                }
                if (Boolean.getBoolean("pritavan.caldiag") || SEGDUMP_TARGET != null) {
                    Constants.LOG.info("[SR-LAKEREJ] plate {} at {},{}: drained-through level={} by w={} channel y={} at {},{}",
                            domain.key(), lake.cellMinX(), lake.cellMinZ(), lake.level(),
                            String.format(java.util.Locale.ROOT, "%.1f", w),
                            String.format(java.util.Locale.ROOT, "%.1f", Math.min(s.y1(), s.y2())), gx, gz);
                }
                drained = true;
                break;
            }
            if (drained) lakes.remove(k);
        }

        // Up to four passes, with fresh all -1 ownership and no dead lakes. The passes stop once
        // one removes nothing.
        for (int pass = 0; pass < 4; pass++) {
            int beforeOrphan = segments.size();
            pruneOrphanChains(segments, new ArrayList<>(java.util.Collections.nCopies(segments.size(), -1)), lakes,
                    new boolean[lakes.size()], seaLevel, config, sampler, pondSinks);
            dropWideOrphanChains(segments, lakes);
            if (segments.size() == beforeOrphan) break;
            Constants.LOG.debug("[SR-MERGE] plate {}: final law check removed {} segment(s)",
                    domain.key(), beforeOrphan - segments.size());
        }
        List<Sink> finalPonds = sinksAtChainTails(pondSinks, segments);


        auditDeadEnds(domain.key(), segments, lakes, finalPonds, seaLevel, sampler, config,
                grid, dsink, lakeId, isRiver, surface);

        if (RiverEngine.deadEndResolver() != null) {
            Constants.LOG.info("[SR-SINKS] plate {}: cuts={} offered={} kept={} live={} (segs={})",
                    domain.key(),
                    DIAG_COUNTERS.getAndSet(2, 0), DIAG_COUNTERS.getAndSet(0, 0),
                    DIAG_COUNTERS.getAndSet(1, 0),
                    finalPonds.size(), segments.size());
        }
        return assemble(domain.key(), segments, lakes, finalPonds, dev.pritavan.core.Relief.of(grid), config);
    }

    /**
     * Makes levels descend along the flow direction while never going below the
     * lake floor ({@code floors[i]}, or {@link Integer#MIN_VALUE} for none) of a
     * segment touching the node.
     */
    private static void enforceDownhillWithFloors(List<RiverSegment> segments, int[] floors) {
        int n = segments.size();
        // An empty list has no nodes, so there is nothing to order.
        if (n == 0) {
            return;
        }
        Map<Long, Integer> nodes = new HashMap<>();
        List<Double> nodeY = new ArrayList<>();
        int[] from = new int[n];
        int[] to = new int[n];
        for (int i = 0; i < n; i++) {
            RiverSegment s = segments.get(i);
            from[i] = nodeIndex(s.x1(), s.z1(), s.y1(), nodes, nodeY);
            to[i] = nodeIndex(s.x2(), s.z2(), s.y2(), nodes, nodeY);
        }
        int nodeCount = nodeY.size();
        double[] nodeFloor = new double[nodeCount];
        Arrays.fill(nodeFloor, Double.NEGATIVE_INFINITY);
        for (int i = 0; i < n; i++) {
            if (floors[i] == Integer.MIN_VALUE) {
                continue;
            }
            nodeFloor[from[i]] = Math.max(nodeFloor[from[i]], floors[i]);
            nodeFloor[to[i]] = Math.max(nodeFloor[to[i]], floors[i]);
        }
        int[] inDegree = new int[nodeCount];
        List<List<Integer>> outAdj = new ArrayList<>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            outAdj.add(new ArrayList<>());
        }
        for (int i = 0; i < n; i++) {
            if (from[i] == to[i]) {
                continue;
            }
            outAdj.get(from[i]).add(to[i]);
            inDegree[to[i]]++;
        }
        double[] level = new double[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            // A floor can raise a node above its own y before any lowering.
            level[i] = Math.max(nodeY.get(i), nodeFloor[i]);
        }
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < nodeCount; i++) {
            if (inDegree[i] == 0) {
                queue.add(i);
            }
        }
        // Kahn order: a node is lowered only after all its upstream nodes are final. A node is
        // lowered to the higher of its upstream level and its own floor, never below the floor.
        while (!queue.isEmpty()) {
            int node = queue.poll();
            for (int next : outAdj.get(node)) {
                if (level[node] < level[next]) {
                    level[next] = Math.max(level[node], nodeFloor[next]);
                }
                if (--inDegree[next] == 0) {
                    queue.add(next);
                }
            }
        }
        // Cycles are left out of the topological pass; relax them a bounded number of times.
        boolean changed = true;
        // Nodes on a cycle never reach in-degree zero, so the pass above never visits them. The
        // 64-pass cap ends the loop even if lowering keeps going around a cycle.
        for (int pass = 0; changed && pass < 64; pass++) {
            changed = false;
            for (int i = 0; i < n; i++) {
                if (from[i] != to[i] && level[from[i]] < level[to[i]]) {
                    double lowered = Math.max(level[from[i]], nodeFloor[to[i]]);
                    if (lowered < level[to[i]]) {
                        level[to[i]] = lowered;
                        changed = true;
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            RiverSegment s = segments.get(i);
            double y1 = level[from[i]];
            // The end is also capped by the start, so a floor holding the end node up never makes
            // a segment run uphill.
            double y2 = Math.min(y1, level[to[i]]);
            if (y1 != s.y1() || y2 != s.y2()) {
                segments.set(i, new RiverSegment(s.x1(), s.z1(), y1, s.w1(), s.x2(), s.z2(), y2, s.w2(), s.sp1(), s.sp2()));
            }
        }
    }

    /**
     * Walks upstream from each terminus and caps every node at the downstream
     * node's level plus the horizontal length of the segment between them.
     */
    private static void propagateSurfaceLevels(List<RiverSegment> segments) {
        int n = segments.size();
        if (n == 0) {
            return;
        }
        Map<Long, Integer> nodes = new HashMap<>();
        List<Double> nodeY = new ArrayList<>();
        int[] from = new int[n];
        int[] to = new int[n];
        for (int i = 0; i < n; i++) {
            RiverSegment s = segments.get(i);
            from[i] = nodeIndex(s.x1(), s.z1(), s.y1(), nodes, nodeY);
            to[i] = nodeIndex(s.x2(), s.z2(), s.y2(), nodes, nodeY);
        }
        int nodeCount = nodeY.size();
        List<List<Integer>> inflow = new ArrayList<>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            inflow.add(new ArrayList<>());
        }
        int[] outDegree = new int[nodeCount];
        for (int i = 0; i < n; i++) {
            if (from[i] == to[i]) {
                continue;
            }
            inflow.get(to[i]).add(i);
            outDegree[from[i]]++;
        }
        double[] allowed = new double[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            allowed[i] = nodeY.get(i);
        }
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < nodeCount; i++) {
            if (outDegree[i] == 0) {
                queue.add(i);
            }
        }
        // Walks upstream from sinks. Each node ends at the smallest downstream allowance plus the
        // segment length. For example, a terminus at 60 and a 10-block segment cap the upstream
        // node at 70. Nodes on or above a cycle are never queued and keep their own y.
        while (!queue.isEmpty()) {
            int node = queue.poll();
            for (int seg : inflow.get(node)) {
                int up = from[seg];
                RiverSegment s = segments.get(seg);
                double length = Math.hypot(s.x2() - s.x1(), s.z2() - s.z1());
                // UNIT caps the rise at one block per horizontal block.
                double bound = allowed[node] + UNIT * length;
                if (bound < allowed[up]) {
                    allowed[up] = bound;
                }
                if (--outDegree[up] == 0) {
                    queue.add(up);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            RiverSegment s = segments.get(i);
            double y1 = Math.min(s.y1(), allowed[from[i]]);
            double y2 = Math.min(y1, Math.min(s.y2(), allowed[to[i]]));
            if (y1 != s.y1() || y2 != s.y2()) {
                segments.set(i, new RiverSegment(s.x1(), s.z1(), y1, s.w1(), s.x2(), s.z2(), y2, s.w2(), s.sp1(), s.sp2()));
            }
        }
    }

    /**
     * Returns the index of the node at (x, z) on a 1/16-block grid, creating it
     * if needed; a node keeps the lowest y seen for it.
     */
    private static int nodeIndex(double x, double z, double yPost, Map<Long, Integer> nodes, List<Double> nodeY) {
        // Rounds x and z to sixteenths of a block and packs them into the high and low 32 bits, so
        // ends within about 1/32 block share a node. For example, x = 3.02 and x = 3.0 both give
        // 48. The mask stops a negative z from sign-extending into the x half.
        long key = (Math.round(x * 16D) & 0xFFFFFFFFL) << 32 | (Math.round(z * 16D) & 0xFFFFFFFFL);
        Integer idx = nodes.get(key);
        if (idx == null) {
            nodes.put(key, nodeY.size());
            nodeY.add(yPost);
            return nodeY.size() - 1;
        }
        // A node shared by several ends keeps the lowest y given for it, so segment order cannot
        // raise a node.
        if (yPost < nodeY.get(idx)) {
            nodeY.set(idx, yPost);
        }
        return idx;
    }

    /**
     * Lowers each segment's downstream end to the grade of a lower channel of
     * another chain running alongside it, unless ground between them stands
     * well above the segment. A lake floor ({@code floors}) holds the drop.
     */
    private static boolean clampBankGrades(List<RiverSegment> segments, int[] segSystems,
            int[] floors, StreamsConfig cfg, TerrainSampler sampler, int[] chains,
            Map<Long, List<Integer>> grid, double cell) {
        int n = segments.size();
        if (n < 2) {
            return false;
        }
        ConcurrentHashMap<Long, Double> groundCache = new ConcurrentHashMap<>();
        // The count covers only the current call.
        sampleCount.reset();
        // The search radius is never below MEANDER_LIMIT. For example, maxWidth 8 gives 18, so 40
        // is used.
        double near = Math.max(cfg.maxWidth() * 2D + 2D, MEANDER_LIMIT);
        final double[] wanted = new double[n];
        for (int i = 0; i < n; i++) {
            wanted[i] = segments.get(i).y2();
        }
        // Each task writes only wanted[i]. The cache is concurrent and the counter is a LongAdder,
        // so tasks running at the same time need no other locking.
        LowResGrid.parallelFor(n, i -> {
            RiverSegment seg = segments.get(i);
            double cx = (seg.x1() + seg.x2()) * 0.5;
            double cz = (seg.z1() + seg.z2()) * 0.5;
            double halfWidth = seg.widthAt(0.5);
            double want = Double.NaN;
            int gx0 = (int) Math.floor((cx - near) / cell);
            int gx1 = (int) Math.floor((cx + near) / cell);
            int gz0 = (int) Math.floor((cz - near) / cell);
            int gz1 = (int) Math.floor((cz + near) / cell);
            for (int gx = gx0; gx <= gx1; gx++) {
                for (int gz = gz0; gz <= gz1; gz++) {
                    // Same cell key as the buckets in dropOverlappingSegments. The grid must have
                    // been built with this same cell size.
                    List<Integer> bucket = grid.get((long) gx << 32 ^ (gz & 0xFFFFFFFFL));
                    if (bucket == null) {
                        continue;
                    }
                    for (int j : bucket) {
                        if (chains[j] == chains[i]) {
                            continue;
                        }
                        RiverSegment other = segments.get(j);
                        double op = other.clampParam(cx, cz);
                        double dist = other.distanceAt(cx, cz, op);
                        double otherHalf = other.widthAt(op);
                        // Channels that are apart must lie within the smaller of 40 and their
                        // combined bank reach. For example, halves 2 and 4 with bankWidth 1.5 give
                        // (2+5)+(4+6) = 17.
                        if (dist > halfWidth + otherHalf + 2D) {
                            double bankReach = halfWidth + Math.max(5D, halfWidth * cfg.bankWidth())
                                    + otherHalf + Math.max(5D, otherHalf * cfg.bankWidth());
                            if (dist > Math.min(MEANDER_LIMIT, bankReach)) {
                                continue;
                            }
                            double grade = other.gradeAt(op);
                            // A capture needs a grade at least one block lower than the current
                            // end, and lower than any grade already chosen. These cheap checks
                            // come before the ground samples.
                            if (grade >= seg.y2() - 1D
                                    || (!Double.isNaN(want) && grade >= want)) {
                                continue;
                            }
                            double mx = other.x1() + (other.x2() - other.x1()) * op;
                            double mz = other.z1() + (other.z2() - other.z1()) * op;
                            double ground = Double.NEGATIVE_INFINITY;
                            // Samples ground at 1/4, 1/2 and 3/4 of the way toward the other
                            // channel. A ridge 5 or more blocks above the end blocks the capture.
                            for (int k = 1; k <= 3; k++) {
                                double q = k / 4.0;
                                ground = Math.max(ground, countedGroundHeight(sampler, groundCache,
                                        cx + (mx - cx) * q, cz + (mz - cz) * q, sampleCount));
                            }
                            if (ground >= seg.y2() + 5D) {
                                continue;
                            }
                            want = grade;
                        } else {
                            double grade = other.gradeAt(op);
                            if (grade < seg.y2() - 1D
                                    && (Double.isNaN(want) || grade < want)) {
                                want = grade;
                            }
                        }
                    }
                }
            }
            if (!Double.isNaN(want)) {
                wanted[i] = Math.min(wanted[i], want);
            }
        });
        boolean changed = false;
        for (int i = 0; i < n; i++) {
            RiverSegment s = segments.get(i);
            // A lake floor can only hold the end higher, never pull it lower.
            double floor = floors[i] == Integer.MIN_VALUE ? wanted[i]
                    : Math.max(wanted[i], floors[i]);
            // The negated test also skips a NaN floor.
            if (!(floor < s.y2())) {
                continue;
            }
            changed = true;
            if (SEGDUMP_TARGET != null && isNearDebugTarget(
                    (s.x1() + s.x2()) * 0.5, (s.z1() + s.z2()) * 0.5)) {
                Constants.LOG.info("[SR-SEGDUMP] capture DROP: seg {} sys={} y2 {} -> {}{}",
                        i, segSystems[i],
                        String.format(Locale.ROOT, "%.2f", s.y2()),
                        String.format(Locale.ROOT, "%.2f", floor),
                        floors[i] != Integer.MIN_VALUE && wanted[i] < floors[i]
                                ? " (held at lake floor " + floors[i] + ")" : "");
            }
            segments.set(i, new RiverSegment(
                    s.x1(), s.z1(), Math.max(s.y1(), floor), s.w1(),
                    s.x2(), s.z2(), floor, s.w2(),
                    s.sp1(), s.sp2()));
        }
        return changed;
    }

    /**
     * Walks every chain from its head and keeps widths from narrowing into a
     * waist: each segment is held at least at half the width carried from
     * upstream, or at the smallest width with the same inset. Widths carried
     * into a junction feed the chains starting there. Returns the number of
     * widened segments.
     */
    private static int widenWaists(List<RiverSegment> segments, StreamsConfig cfg) {
        int n = segments.size();
        if (n == 0 || Boolean.getBoolean("pritavan.nowidthwaist")) {
            return 0;
        }
        int[] ids = chainIds(segments);
        Map<Integer, Map<Long, Integer>> startsByChain = new HashMap<>();
        Map<Integer, Set<Long>> endsByChain = new HashMap<>();
        for (int i = 0; i < n; i++) {
            RiverSegment s = segments.get(i);
            startsByChain.computeIfAbsent(ids[i], key -> new HashMap<>()).put(coordKey(s.x1(), s.z1()), i);
            endsByChain.computeIfAbsent(ids[i], key -> new HashSet<>()).add(coordKey(s.x2(), s.z2()));
        }
        // A chain's head is a start point that no segment of the same chain ends at.
        List<int[]> heads = new ArrayList<>();
        for (Map.Entry<Integer, Map<Long, Integer>> chain : startsByChain.entrySet()) {
            Set<Long> ends = endsByChain.get(chain.getKey());
            for (Map.Entry<Long, Integer> start : chain.getValue().entrySet()) {
                if (!ends.contains(start.getKey())) {
                    heads.add(new int[] {chain.getKey(), start.getValue()});
                    break;
                }
            }
        }
        Map<Long, Double> widthAtNode = new HashMap<>();
        int widened = 0;
        // Heads are taken in HashMap order, so a junction width may arrive after the chain it
        // feeds was walked. Passes repeat until no junction width grows, up to 64.
        for (int pass = 0; pass < 64; pass++) {
            boolean changed = false;
            for (int[] head : heads) {
                Map<Long, Integer> starts = startsByChain.get(head[0]);
                RiverSegment first = segments.get(head[1]);
                double carried = widthAtNode.getOrDefault(coordKey(first.x1(), first.z1()), 0.0);
                int idx = head[1];
                long endKey = 0L;
                // The cap of n steps stops a walk that loops back on itself.
                for (int steps = 0; steps < n && idx >= 0; steps++) {
                    RiverSegment s = segments.get(idx);
                    double width = Math.max(carried, s.w1());
                    // For example, a carried width of 6 holds this segment at no less than 3, or
                    // the inset threshold if that is larger.
                    double minWidth = Math.max(width * 0.5, insetThresholdWidth(width, cfg));
                    if (s.w1() < minWidth || s.w2() < minWidth) {
                        segments.set(idx, new RiverSegment(s.x1(), s.z1(), s.y1(), Math.max(s.w1(), minWidth),
                                s.x2(), s.z2(), s.y2(), Math.max(s.w2(), minWidth), s.sp1(), s.sp2()));
                        // Counts every widening in every pass, so a segment widened in two passes
                        // counts twice.
                        widened++;
                    }
                    carried = Math.max(width, s.w2());
                    endKey = coordKey(s.x2(), s.z2());
                    Integer next = starts.get(endKey);
                    idx = next == null ? -1 : next;
                }
                Double known = widthAtNode.get(endKey);
                // A junction width only grows, which is what lets the passes settle.
                if (known != null && !(carried > known)) {
                    continue;
                }
                widthAtNode.put(endKey, carried);
                changed = true;
            }
            if (!changed) {
                break;
            }
        }
        return widened;
    }

    /** Smallest width that still gets the same inset as {@code width}, found by bisection. */
    private static double insetThresholdWidth(double width, StreamsConfig cfg) {
        int inset = RiverEngine.insetFor(width, cfg);
        double lo = 0.0;
        double hi = width;
        // hi only moves to points whose inset is at least the target. The result therefore always
        // keeps that inset, within width / 2^24. A width of 0 returns 0.
        for (int i = 0; i < 24; i++) {
            double mid = (lo + hi) * 0.5;
            if (RiverEngine.insetFor(mid, cfg) >= inset) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return hi;
    }

    /**
     * Drops narrow segments whose midpoint lies inside a much wider channel of
     * an unrelated chain (one that shares no endpoint with it). Returns the
     * number of dropped segments.
     */
    private static int dropOverlappingSegments(List<RiverSegment> segments, StreamsConfig cfg) {
        int n = segments.size();
        if (n < 2 || Boolean.getBoolean("pritavan.nomergecrossings")) {
            return 0;
        }
        int[] ids = chainIds(segments);
        Map<Long, List<Integer>> endAt = new HashMap<>(n * 2);
        Map<Integer, Set<Integer>> inChain = new HashMap<>();
        for (int i = 0; i < n; i++) {
            RiverSegment s = segments.get(i);
            // Chains meeting at a shared endpoint are marked as related in both directions. Each
            // endpoint lists each chain once.
            for (long k : new long[] {coordKey(s.x1(), s.z1()), coordKey(s.x2(), s.z2())}) {
                List<Integer> list = endAt.computeIfAbsent(k, key -> new ArrayList<>(2));
                if (list.contains(ids[i])) {
                    continue;
                }
                for (int other : list) {
                    inChain.computeIfAbsent(ids[i], key -> new HashSet<>()).add(other);
                    inChain.computeIfAbsent(other, key -> new HashSet<>()).add(ids[i]);
                }
                list.add(ids[i]);
            }
        }
        double cell = Math.max(8D, cfg.maxWidth() * 2D);
        // Segments hashed by every cell their bounding box covers.
        Map<Long, List<Integer>> bucket = new HashMap<>();
        // A segment is filed under every cell its bounding box covers, so a search from any of
        // those cells finds it.
        for (int i = 0; i < n; i++) {
            RiverSegment s = segments.get(i);
            int x0 = (int) Math.floor(s.minX() / cell);
            int x1b = (int) Math.floor(s.maxX() / cell);
            int z0 = (int) Math.floor(s.minZ() / cell);
            int z1b = (int) Math.floor(s.maxZ() / cell);
            for (int x = x0; x <= x1b; x++) {
                for (int z = z0; z <= z1b; z++) {
                    bucket.computeIfAbsent((long) x << 32 ^ (z & 0xFFFFFFFFL),
                            key -> new ArrayList<>()).add(i);
                }
            }
        }
        double searchRadius = cfg.maxWidth() + 1D + 2D;
        // Decisions are made against the unchanged list, so a segment can be dropped because of
        // one that is itself dropped.
        boolean[] drop = new boolean[n];
        int count = 0;
        for (int i = 0; i < n; i++) {
            RiverSegment s = segments.get(i);
            if (s.widthAt(0.5) > 3.5) {
                continue;
            }
            double halfWidth = s.widthAt(0.5);
            double mx = (s.x1() + s.x2()) * 0.5;
            double mz = (s.z1() + s.z2()) * 0.5;
            Set<Integer> related = inChain.get(ids[i]);
            int gx0 = (int) Math.floor((mx - searchRadius) / cell);
            int gx1 = (int) Math.floor((mx + searchRadius) / cell);
            int gz0 = (int) Math.floor((mz - searchRadius) / cell);
            int gz1 = (int) Math.floor((mz + searchRadius) / cell);
            scan:
            for (int gx = gx0; gx <= gx1; gx++) {
                for (int gz = gz0; gz <= gz1; gz++) {
                    List<Integer> nearby = bucket.get((long) gx << 32 ^ (gz & 0xFFFFFFFFL));
                    if (nearby == null) {
                        continue;
                    }
                    for (int j : nearby) {
                        if (ids[j] == ids[i]
                                || (related != null && related.contains(ids[j]))) {
                            continue;
                        }
                        RiverSegment o = segments.get(j);
                        double op = o.clampParam(mx, mz);
                        double otherHalf = o.widthAt(op);
                        // Only channels at least three times this width can swallow it.
                        if (otherHalf < halfWidth * 3D) {
                            continue;
                        }
                        double dist = o.distanceAt(mx, mz, op);
                        if (dist <= otherHalf - 1D) {
                            drop[i] = true;
                            count++;
                            break scan;
                        }
                    }
                }
            }
        }
        if (count == 0) {
            return 0;
        }
        List<RiverSegment> kept = new ArrayList<>(n - count);
        for (int i = 0; i < n; i++) {
            if (!drop[i]) {
                kept.add(segments.get(i));
            }
        }
        // Rewrites the caller's list in place and keeps the order of the kept segments.
        segments.clear();
        segments.addAll(kept);
        return count;
    }

    /**
     * River surface at (x, z), or else at the first of the eight points around
     * it, spaced by a fraction of {@code rim}, that has one; NaN if none does.
     */
    private static double sampleRiverSurface(TerrainSampler sampler, int x, int z, int rim) {
        double center = sampler.riverSurface(x, z);
        if (!Double.isNaN(center)) {
            return center;
        }
        // For example, rim 8 gives step 3, and rim 4 gives round(1.5) = 2. The floor of 2 keeps
        // neighbours off the centre block.
        int step = Math.max(2, (int) Math.round(rim * 0.375));
        // Scans row by row from dz = -1. The first hit wins, not the nearest one.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                double rim2 = sampler.riverSurface(x + dx * step, z + dz * step);
                if (!Double.isNaN(rim2)) {
                    return rim2;
                }
            }
        }
        return Double.NaN;
    }

    /**
     * Does this segment's tip stand in water? Checks the tip itself and points
     * 4, 8 and 12 blocks back along the segment.
     */
    private static boolean touchesWater(TerrainSampler sampler, RiverSegment s) {
        if (LEGACY_SEA_TAIL_ENABLED) {
            return true;
        }
        if (isBankAt(sampler, s.x2(), s.z2())) {
            return true;
        }
        double dx = s.x2() - s.x1();
        double dz = s.z2() - s.z1();
        double len = Math.hypot(dx, dz);
        // A segment with no length has no direction to step back along, so only its tip counts.
        if (len < 1e-6) {
            return false;
        }
        // The slack keeps 12 inside the loop bound. The back points are not clamped to the
        // segment, so on a segment shorter than 12 they fall past its start.
        for (double back = 4D; back <= 12.000000001; back += 4D) {
            if (isBankAt(sampler, s.x2() - dx / len * back, s.z2() - dz / len * back)) {
                return true;
            }
        }
        return false;
    }

    /** True where the surface stands at least about one block above the ground. */
    private static boolean isBankAt(TerrainSampler sampler, double x, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Both heights are read at the block containing the point. 0.99 rather than 1 lets a
        // one-block depth through despite rounding.
        return sampler.surfaceHeight(bx, bz) - sampler.groundHeightExact(bx, bz) >= 0.99;
    }

    // Repeatedly removes chains whose tail reaches neither water, a lake, a sink nor a chain that leads to one.
    private static void pruneOrphanChains(List<RiverSegment> riverSegments, List<Integer> segOwners, List<Lake> lakes, boolean[] deleted, int seaLevel, StreamsConfig cfg, TerrainSampler terrainSampler, Collection<Sink> sinks) {
        if (!cfg.growFromWater() || riverSegments.isEmpty()) return;
        Set<Long> terminalKeys = new HashSet<>();
        // Sinks use the same 1/16 quantization as segment ends, so a tail on a sink matches
        // exactly.
        for (Sink sink : sinks) terminalKeys.add(coordKey(sink.x(), sink.z()));

        // Dropping a chain can strand the chains that fed it, so passes repeat until one drops
        // nothing; 64 caps the work.
        for (int prunePass = 0; prunePass < 64; prunePass++) {
            int n = riverSegments.size();
            // Recomputed each pass because removing segments changes vertex in/out counts and can
            // merge chains.
            int[] chains = chainIds(riverSegments);
            // Keyed on every segment start, not only chain heads; the own-chain check below keeps
            // a chain from continuing into itself.
            Map<Long, Set<Integer>> heads = new HashMap<>(n * 2);
            for (int i = 0; i < n; i++) {
                RiverSegment seg = riverSegments.get(i);
                heads.computeIfAbsent(coordKey(seg.x1(), seg.z1()), p -> new HashSet<>(2))
                        .add(chains[i]);
            }
            // The last index wins, so segments of a chain must be stored in flow order for this to
            // be its tail; maps chain id to that index.
            Map<Integer, Integer> tailOf = new HashMap<>();
            for (int i = 0; i < n; i++) tailOf.put(chains[i], i);

            Set<Integer> dropped = new HashSet<>();
            Map<Integer, List<Integer>> continuations = new HashMap<>();
            Map<Integer, Integer> diagFirstCont = SEGDUMP_TARGET != null ? new HashMap<>() : null;
            for (Map.Entry<Integer, Integer> e : tailOf.entrySet()) {
                RiverSegment tail = riverSegments.get(e.getValue());
                // A sea-grade tail is an outlet only when it touches real water; otherwise it
                // still faces the checks below.
                if (tail.y2() <= seaLevel + 1) {
                    if (touchesWater(terrainSampler, tail)) continue;
                    if (SEGDUMP_TARGET != null && isNearDebugTarget(tail.x2(), tail.z2())) {
                        int cx = (int) Math.floor(tail.x2()), cz = (int) Math.floor(tail.z2());
                        double bankDist = Double.NaN;
                        // Diagnostic only. It scans square rings of radius 4 to 32 in steps of 4;
                        // the break leaves just the inner loop, and the NaN tests stop the outer
                        // ones.
                        for (int r = 4; r <= 32 && Double.isNaN(bankDist); r += 4)
                            for (int ox = -r; ox <= r && Double.isNaN(bankDist); ox += 4)
                                for (int oz = -r; oz <= r; oz += 4)
                                    if (Math.max(Math.abs(ox), Math.abs(oz)) == r && isBankAt(terrainSampler, cx + ox, cz + oz)) {
                                        bankDist = Math.hypot(ox, oz);
                                        break;
                                    }
                        Constants.LOG.info("[SR-SEGDUMP] prune: sea-grade tail at ({},{}) y={} has NO real water (ground {}, nearest water {}) -> not a sea mouth",
                                cx, cz, String.format(Locale.ROOT, "%.2f", tail.y2()),
                                String.format(Locale.ROOT, "%.1f", terrainSampler.groundHeightReal(cx, cz)),
                                Double.isNaN(bankDist) ? ">32" : String.format(Locale.ROOT, "%.0f", bankDist));
                    }
                }
                boolean atLake = false;
                for (int li = 0; li < lakes.size(); li++)
                    if (!deleted[li] && lakes.get(li).wetWithin((int) Math.floor(tail.x2()), (int) Math.floor(tail.z2()), 1)) {
                        atLake = true;
                        break;
                    }
                if (atLake) continue;
                if (terminalKeys.contains(coordKey(tail.x2(), tail.z2()))) continue;
                List<Integer> conts = null;
                Set<Integer> atHead = heads.get(coordKey(tail.x2(), tail.z2()));
                if (atHead != null) for (int h : atHead) if (h != e.getKey()) {
                    if (conts == null) conts = new ArrayList<>(2);
                    conts.add(h);
                }
                if (conts != null) {
                    // Recorded before sorting, so the diagnostic follows whichever chain the set
                    // yielded first.
                    if (diagFirstCont != null) diagFirstCont.put(e.getKey(), conts.get(0));
                    // Sorted only so logged lists are stable; reachability ignores the order.
                    conts.sort(null);
                    continuations.put(e.getKey(), conts);
                    continue;
                }
                int txi = (int) Math.floor(tail.x2()), tzi = (int) Math.floor(tail.z2());
                // A tail is dropped only if no river surface is found and the water biome class is
                // not 1; a tail that passes this test and has no continuation stays as an outlet.
                if (Double.isNaN(sampleRiverSurface(terrainSampler, txi, tzi, cfg.gridSpacing()))
                        && terrainSampler.waterBiomeClassAt(txi, (int) Math.round(tail.y2()), tzi) != 1) {
                    dropped.add(e.getKey());
                    if (SEGDUMP_TARGET != null && isNearDebugTarget(tail.x2(), tail.z2())) {
                        String nearest = "no chain head within 3";
                        double nd = 3 * 3;
                        Set<Integer> doneHeads = new HashSet<>();
                        for (int i = 0; i < n; i++) {
                            if (!doneHeads.add(chains[i]) || chains[i] == e.getKey()) continue;
                            RiverSegment h = riverSegments.get(i);
                            double d = (h.x1() - tail.x2()) * (h.x1() - tail.x2()) + (h.z1() - tail.z2()) * (h.z1() - tail.z2());
                            if (d < nd) {
                                nd = d;
                                nearest = String.format(Locale.ROOT, "chain #%d head=(%.3f,%.3f) y=%.2f w1=%.2f fedKeyPresent=%b",
                                        chains[i], h.x1(), h.z1(), h.y1(), h.w1(), heads.containsKey(coordKey(h.x1(), h.z1())));
                            }
                        }
                        long tKey = coordKey(tail.x2(), tail.z2());
                        StringBuilder tailPath = new StringBuilder();
                        for (int i = Math.max(0, e.getValue() - 3); i <= e.getValue(); i++) {
                            RiverSegment sg = riverSegments.get(i);
                            tailPath.append(String.format(Locale.ROOT, " [%d (%.3f,%.3f)->(%.3f,%.3f) len %.3f w %.2f/%.2f]",
                                    i, sg.x1(), sg.z1(), sg.x2(), sg.z2(),
                                    Math.hypot(sg.x2() - sg.x1(), sg.z2() - sg.z1()), sg.w1(), sg.w2()));
                        }
                        Constants.LOG.info("[SR-SEGDUMP]   its last segments:{}", tailPath);
                        StringBuilder rest = new StringBuilder();
                        for (int i = 0; i < n; i++) {
                            RiverSegment seg = riverSegments.get(i);
                            if (coordKey(seg.x1(), seg.z1()) == tKey)
                                rest.append(" [seg ").append(i).append(" chain #").append(chains[i]).append(']');
                        }
                        Constants.LOG.info("[SR-SEGDUMP] prune DROP chain #{} (dry tail, no outlet, no continuation) tail=({},{}) y={} w2={} tailIdx={} pass {} | cont={} | segs starting at the tail vertex:{} | nearest head: {}",
                                e.getKey(), String.format(Locale.ROOT, "%.3f", tail.x2()),
                                String.format(Locale.ROOT, "%.3f", tail.z2()),
                                String.format(Locale.ROOT, "%.2f", tail.y2()),
                                String.format(Locale.ROOT, "%.2f", tail.w2()),
                                e.getValue(), prunePass, heads.get(tKey), rest, nearest);
                    }
                }
            }

            Map<Integer, List<Integer>> preds = new HashMap<>();
            for (Map.Entry<Integer, List<Integer>> e : continuations.entrySet())
                for (int s : e.getValue()) preds.computeIfAbsent(s, p -> new ArrayList<>(2)).add(e.getKey());
            Set<Integer> reaches = new HashSet<>();
            ArrayDeque<Integer> bfs = new ArrayDeque<>();
            // Seeds are chains that end at an outlet themselves, being neither continuing nor
            // dropped.
            for (int c : tailOf.keySet())
                if (!continuations.containsKey(c) && !dropped.contains(c)) {
                    reaches.add(c);
                    bfs.add(c);
                }
            // Walks upstream from the outlets; a chain is kept if any continuation reaches one.
            while (!bfs.isEmpty()) {
                List<Integer> cand = preds.get(bfs.poll());
                if (cand != null) for (int c : cand) if (reaches.add(c)) bfs.add(c);
            }
            // Chains that continue only into dropped chains, or only around a loop with no exit,
            // never enter reaches and are dropped.
            for (int c : continuations.keySet()) {
                RiverSegment tailSeg = SEGDUMP_TARGET != null ? riverSegments.get(tailOf.get(c)) : null;
                boolean diagC = tailSeg != null && isNearDebugTarget(tailSeg.x2(), tailSeg.z2());
                if (reaches.contains(c)) {
                    if (diagC) {
                        Set<Integer> branchSeen = new HashSet<>();
                        StringBuilder branch = new StringBuilder();
                        int cur = c;
                        boolean leads = false, was = true;
                        while (branchSeen.add(cur)) {
                            Integer nc = diagFirstCont.get(cur);
                            if (nc == null) {
                                leads = reaches.contains(cur);
                                was = false;
                                break;
                            }
                            RiverSegment ns = riverSegments.get(tailOf.get(nc));
                            branch.append(String.format(Locale.ROOT, " -> #%d (ends %.3f,%.3f)", nc, ns.x2(), ns.z2()));
                            cur = nc;
                        }
                        if (!leads)
                            Constants.LOG.info("[SR-SEGDUMP] prune KEEP chain #{} tail=({},{}) pass {}: the first chain listed on its tail vertex leads nowhere (#{}{}{}), another reaches an outlet | all: {}",
                                    c, String.format(Locale.ROOT, "%.3f", tailSeg.x2()),
                                    String.format(Locale.ROOT, "%.3f", tailSeg.z2()),
                                    prunePass, c, branch, was ? " -> round again" : "", continuations.get(c));
                    }
                    continue;
                }
                dropped.add(c);
                if (diagC) Constants.LOG.info("[SR-SEGDUMP] prune DROP chain #{} (no continuation reaches an outlet) tail=({},{}) pass {} | all: {}",
                        c, (int) tailSeg.x2(), (int) tailSeg.z2(), prunePass, continuations.get(c));
            }

            if (dropped.isEmpty()) return;
            // Stable in-place compaction; segOwners is indexed like riverSegments, so both must
            // be the same length and move together.
            int w = 0;
            for (int i = 0; i < n; i++) {
                if (dropped.contains(chains[i])) continue;
                riverSegments.set(w, riverSegments.get(i));
                segOwners.set(w, segOwners.get(i));
                w++;
            }
            while (riverSegments.size() > w) {
                riverSegments.remove(riverSegments.size() - 1);
                segOwners.remove(segOwners.size() - 1);
            }
            Constants.LOG.debug("[SR-MERGE] orphan prune pass {}: removed {} chains", prunePass, dropped.size());
        }
    }

    /**
     * Gives every segment the highest lake level on it or anywhere downstream, plus that lake's
     * index, or NaN and -1 if none. Both arrays need at least riverSegments.size() slots.
     */
    private static void propagateLakeLevels(List<RiverSegment> riverSegments, List<Lake> lakes,
                                               boolean[] deleted, double[] bestLevels, int[] bestLakeIds) {
        int n = riverSegments.size();
        Arrays.fill(bestLevels, Double.NaN);
        Arrays.fill(bestLakeIds, -1);
        if (n == 0) return;
        int[] chains = chainIds(riverSegments);

        double[] levelAt = new double[n];
        int[] ownerAt = new int[n];
        for (int i = 0; i < n; i++) {
            RiverSegment seg = riverSegments.get(i);
            levelAt[i] = Double.NaN;
            ownerAt[i] = -1;
            // Lakes are tested at the midpoint cell with a radius in lake cells; for example w1 3,
            // w2 5 and spacing 2 give ceil(4 / 2) = 2.
            int mcx = (int) Math.floor((seg.x1() + seg.x2()) * 0.5);
            int mcz = (int) Math.floor((seg.z1() + seg.z2()) * 0.5);
            double halfW = (seg.w1() + seg.w2()) * 0.5;
            for (int li = 0; li < lakes.size(); li++) {
                if (deleted[li]) continue;
                Lake lake = lakes.get(li);
                if (!lake.wetWithin(mcx, mcz, (int) Math.ceil(halfW / Math.max(1, lake.spacing())))) continue;
                if (Double.isNaN(levelAt[i]) || lake.level() > levelAt[i]) {
                    levelAt[i] = lake.level();
                    ownerAt[i] = li;
                }
            }
        }

        // Repeats until no level rises; levels only increase and come from the finite set of lake
        // levels, so the loop ends.
        boolean updated = true;
        while (updated) {
            updated = false;
            // For each vertex, the highest level already known on a segment starting there, which
            // is what flows in from below.
            Map<Long, double[]> downstream = new HashMap<>();
            for (int k = 0; k < n; k++) {
                if (Double.isNaN(bestLevels[k])) continue;
                RiverSegment seg = riverSegments.get(k);
                long key = coordKey(seg.x1(), seg.z1());
                double[] cur = downstream.get(key);
                // The lake index rides in a double and is cast back below; int values are exact in
                // a double.
                if (cur == null || bestLevels[k] > cur[0]) downstream.put(key, new double[]{bestLevels[k], bestLakeIds[k]});
            }
            int tailOf = Integer.MIN_VALUE;
            double carry = Double.NaN;
            int carryId = -1;
            // Walks backward so each chain is met tail first; this relies on each chain's segments
            // being contiguous and in flow order.
            for (int i = n - 1; i >= 0; i--) {
                if (chains[i] != tailOf) {
                    tailOf = chains[i];
                    RiverSegment chainTail = riverSegments.get(i);
                    double[] fed = downstream.get(coordKey(chainTail.x2(), chainTail.z2()));
                    carry = fed != null ? fed[0] : Double.NaN;
                    carryId = fed != null ? (int) fed[1] : -1;
                }
                // Running maximum, so a lake's level reaches every upstream segment of the chain.
                if (!Double.isNaN(levelAt[i]) && (Double.isNaN(carry) || levelAt[i] > carry)) {
                    carry = levelAt[i];
                    carryId = ownerAt[i];
                }
                // The 1e-9 margin keeps rounding noise from counting as an update.
                if (!Double.isNaN(carry) && (Double.isNaN(bestLevels[i]) || carry > bestLevels[i] + 1.0e-9)) {
                    bestLevels[i] = carry;
                    bestLakeIds[i] = carryId;
                    updated = true;
                }
            }
        }
    }

    // Joins segments into chains across vertices that have exactly one incoming and one outgoing segment.
    public static int[] chainIds(List<RiverSegment> segments) {
        int n = segments.size();
        Map<Long, Integer> startCount = new HashMap<>(n * 2);
        Map<Long, Integer> endCount = new HashMap<>(n * 2);
        Map<Long, Integer> startAt = new HashMap<>(n * 2);
        Map<Long, Integer> endAt = new HashMap<>(n * 2);
        for (int i = 0; i < n; i++) {
            RiverSegment seg = segments.get(i);
            long startKey = coordKey(seg.x1(), seg.z1());
            long endKey = coordKey(seg.x2(), seg.z2());
            startCount.merge(startKey, 1, Integer::sum);
            startAt.put(startKey, i);
            endCount.merge(endKey, 1, Integer::sum);
            endAt.put(endKey, i);
        }

        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        for (var entry : startAt.entrySet()) {
            long key = entry.getKey();
            // Confluences and splits break chains; only a pass-through vertex links its incoming
            // segment to its outgoing one.
            if (startCount.getOrDefault(key, 0) != 1 || endCount.getOrDefault(key, 0) != 1) continue;
            unite(parent, endAt.get(key), entry.getValue());
        }

        int[] ids = new int[n];
        // An id is the index of one segment in the chain, so ids are not dense and only equality
        // between them matters.
        for (int i = 0; i < n; i++) ids[i] = findRoot(parent, i);
        return ids;
    }

    // Packs both coordinates, quantized to 1/16 block, into one key.
    private static long coordKey(double x, double z) {
        // Points closer than 1/32 block share a key; x 1.03 gives round(16.48) = 16, the same as x
        // 1.0.
        long cx = Math.round(x * 16.0);
        long cz = Math.round(z * 16.0);
        // Masking keeps negatives from sign-extending into the other half; x -0.5 gives cx -8,
        // stored as 0xFFFFFFF8 in the high 32 bits.
        return ((cx & 0xFFFFFFFFL) << 32) | (cz & 0xFFFFFFFFL);
    }

    private static int findRoot(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving points each visited node at its grandparent, shortening later lookups.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void unite(int[] parent, int a, int b) {
        int ra = findRoot(parent, a), rb = findRoot(parent, b);
        if (ra != rb) parent[ra] = rb;
    }

    /** A vertex of a traced course. */
    private record Pt(double x, double z, double y, double acc) {}

    /**
     * Traces one chain downstream from {@code start}, shapes it and emits its segments into the
     * returned list. The list stays empty when the chain is dropped.
     */
    private static List<RiverSegment> traceRiver(
            final int start,
            final int[] flow,
            final int[] lakeOf,
            final List<Lake> lakes,
            final Lake systemLake,
            final boolean[] isRiver,
            final int[] inDegree,
            final double[] surfaceH,
            final double[] acc,
            final LowResGrid grid,
            final TerrainSampler terrain,
            final WetnessSampler wetness,
            final StreamsConfig config,
            final long regionSeed,
            final int seaLevel,
            final Queue<Sink> sinks) {
        final List<RiverSegment> segs = new ArrayList<>();

            ColumnCache trace = new ColumnCache();
            // The chain is gathered as an ordered list of grid points, then shaped and emitted.
            final List<Pt> points = new ArrayList<>();
            points.add(new Pt(grid.worldX(grid.gi(start)), grid.worldZ(grid.gj(start)), surfaceH[start], acc[start]));
            int cur = start;
            boolean noOutflow = false;
            // The cell where the walk left trunk-capable ground towards the sea.
            int seaStart = -1;
            // The river outlet cell the walk ended at.
            int riverOutletJoin = -1;
            double levelFloor = Double.NaN;
            // The lake the walk ran into.
            Lake intoLake = null;
            while (true) {
                final int next = flow[cur];
                if (next < 0) {
                    noOutflow = true;
                    break;
                }
                if (lakeOf[next] >= 0) {
                    final Lake nextJoin = lakes.get(lakeOf[next]);
                    // A lake cell that is not trunk-capable always ends the walk in the lake. A
                    // trunk-capable one ends it only when isLakeWideFor agrees; otherwise the outlet
                    // and sea tests below still apply.
                    if (!isRiver[next] || isLakeWideFor(nextJoin, widthForAccumulation(acc[cur], config))) {
                        intoLake = nextJoin;
                        points.add(new Pt(grid.worldX(grid.gi(next)), grid.worldZ(grid.gj(next)), intoLake.level(), acc[cur]));
                        levelFloor = intoLake.level();
                        break;
                    }
                }
                if (grid.riverOutlet(next)) {
                    riverOutletJoin = next;
                    levelFloor = surfaceH[next];
                    // The end point is never higher than the cell the walk came from.
                    points.add(new Pt(grid.worldX(grid.gi(next)), grid.worldZ(grid.gj(next)), Math.min(surfaceH[cur], levelFloor), acc[cur]));
                    break;
                }
                if (!isRiver[next]) {
                    seaStart = next;
                    levelFloor = seaLevel;
                    points.add(new Pt(grid.worldX(grid.gi(seaStart)), grid.worldZ(grid.gj(seaStart)), seaLevel, acc[cur]));
                    break;
                }
                points.add(new Pt(grid.worldX(grid.gi(next)), grid.worldZ(grid.gj(next)), surfaceH[next], acc[next]));
                // Only cells of kind 1 let the walk carry on.
                if (inDegree[next] == 1) {
                    cur = next;
                    continue;
                }
                // Any other kind ends the walk after adding next, with no terminus recorded.
                // levelFloor then stays NaN and noOutflow false, so no extension branch runs
                // later.
                break;
            }

            // A source with a lake cell within two grid cells, standing at about the source's
            // ditch level, is fed from that lake: its course starts at the lake's nearest wet cell.
            boolean rimming = false;
            double spawnX = 0.0;
            double spawnZ = 0.0;
            double ditchLevel = 0.0;
            if (inDegree[start] == 0) {
                int srcGi = grid.gi(start);
                int srcGj = grid.gj(start);
                int nearestLakeCell = -1;
                int seamDist = Integer.MAX_VALUE;
                for (int dj = -2; dj <= 2; dj++) {
                    for (int di = -2; di <= 2; di++) {
                        int gi = srcGi + di;
                        int gj = srcGj + dj;
                        if (!grid.valid(gi, gj) || lakeOf[grid.idx(gi, gj)] < 0) {
                            continue;
                        }
                        // Squared distance decides: di 2, dj 1 gives 5. On ties the cell scanned
                        // first keeps the lead.
                        final int distance = di * di + dj * dj;
                        if (distance < seamDist) {
                            seamDist = distance;
                            nearestLakeCell = grid.idx(gi, gj);
                        }
                    }
                }
                if (nearestLakeCell >= 0
                        && Math.abs(lakes.get(lakeOf[nearestLakeCell]).level() - (surfaceH[start] - config.ditchInset())) <= 4.0) {
                    rimming = true;
                    spawnX = grid.worldX(grid.gi(nearestLakeCell));
                    spawnZ = grid.worldZ(grid.gj(nearestLakeCell));
                    ditchLevel = lakes.get(lakeOf[nearestLakeCell]).level();
                    final int[] wetSeam = nearestWetCell(lakes.get(lakeOf[nearestLakeCell]), spawnX, spawnZ);
                    if (wetSeam != null) {
                        spawnX = wetSeam[0] + 0.5;
                        spawnZ = wetSeam[1] + 0.5;
                    }
                    // The chain ends in a lake at or above the feeding one: nothing to emit.
                    if (intoLake != null && intoLake.level() >= ditchLevel - 1.0) {
                        return segs;
                    }
                }
            }
            // Short source chains are dropped where the ground is wetter than the dry cutoff,
            // for the terminus kinds the configured scope covers.
            int minLengthScope = config.minLengthScope();
            // Sea ends are always in scope. River outlets count from scope 2 and lakes from scope
            // 3. points.size() - 1 counts steps past the start: with minSeaChainNodes 4, a
            // three-step walk is dropped.
            if ((seaStart >= 0 || (minLengthScope >= 2 && riverOutletJoin >= 0)
                    || (minLengthScope >= 3 && intoLake != null))
                    && inDegree[start] == 0 && !rimming
                    && points.size() - 1 < config.minSeaChainNodes()
                    && wetness.wetness((int) points.get(0).x(), (int) surfaceH[start], (int) points.get(0).z()) > config.wetnessDryCutoff()) {
                dumpChain("DROP short-stub (under minSeaChainNodes)", points);
                return segs;
            }
            // This is true for every non-rimming kind-0 start, whatever the walk ended in.
            final boolean terminatesAtSea = inDegree[start] == 0 && !rimming;

            dumpTail("walk", points);
            boolean shapingLegacy = LEGACY_SHAPING_ENABLED || config.legacyShaping();
            boolean valleySnap = shapingLegacy && config.valleySnapRadius() > 0;
            // terrainFit and valleySnap never both hold, since one needs legacy shaping and the
            // other needs it off.
            boolean terrainFit = !shapingLegacy && config.terrainFit() > 0;
            List<Pt> fitted = null;
            if (terrainFit) {
                long tFit0 = System.nanoTime();
                int fitMark = HeightCensus.enter(16);
                List<Pt> draft = chaikinSmooth(addMeander(resampleByStep(points, config.gridSpacing() * 0.4), regionSeed, start, config), 1);
                dumpTail("draft", draft);
                fitted = fitProfileToTerrain(draft, terrain, trace, config,
                        terminatesAtSea, lakes);
                HeightCensus.restore(fitMark);
                // Stage slots: 0 profile, 1 follow, 2 meander, 3 confine, 4 smooth and cutoff, 5
                // emit, 6 terrain fit.
                STAGE_COUNTERS.addAndGet(COUNTER_BAND, System.nanoTime() - tFit0);
                dumpTail("band", fitted);
                // Report sources whose fitted height sits well below the fine ground.
                if (terminatesAtSea && !fitted.isEmpty()) {
                    final Pt source = points.get(0);
                    final double natural = cachedGroundHeight(terrain, trace, source.x(), source.z());
                    final double y = fitted.get(0).y();
                    if (y < natural - 8.0) {
                        Constants.LOG.debug("[SR-SRCTRACE] dug source ({},{}) fineGround={}: "
                                + "coarse={} -> band={}",
                                (int) Math.round(source.x()), (int) Math.round(source.z()), (int) natural,
                                String.format("%.1f", source.y()), String.format("%.1f", y));
                    }
                }
            }
            long tProf0 = System.nanoTime();
            int profileMark = HeightCensus.enter(3);
            // Fitted points take priority, then valley snapping. Otherwise only a sea-bound chain
            // gets its start clamped to the terrain.
            List<Pt> profiled = terrainFit ? fitted
                    : valleySnap ? snapProfileToValleys(points, terrain, trace, config,
                    terminatesAtSea, lakes)
                    : terminatesAtSea ? clampStartToTerrain(points, terrain, trace) : points;
            HeightCensus.restore(profileMark);
            STAGE_COUNTERS.addAndGet(COUNTER_SNAP, System.nanoTime() - tProf0);
            if (valleySnap && profiled.size() >= 2) {
                final Pt sourcePoint = points.get(0);
                final double preGround = cachedGroundHeight(terrain, trace,
                        sourcePoint.x(), sourcePoint.z());
                final double preY = profiled.get(0).y();
                long tFollow0 = System.nanoTime();
                int followMark = HeightCensus.enter(4);
                dumpTail("snap", profiled);
                profiled = smoothWaterProfile(
                        resampleByStep(profiled, config.gridSpacing() * 0.4), terrain, trace, config, lakes);
                dumpTail("follow", profiled);
                HeightCensus.restore(followMark);
                STAGE_COUNTERS.addAndGet(COUNTER_FOLLOW, System.nanoTime() - tFollow0);
                if (terminatesAtSea && profiled.get(0).y() < preGround - 8.0) {
                    Constants.LOG.debug("[SR-SRCTRACE] dug source ({},{}) fineGround={}: "
                            + "coarse={} -> snapToValley={} -> followGround={}",
                            (int) Math.round(sourcePoint.x()),
                            (int) Math.round(sourcePoint.z()),
                            (int) preGround, String.format("%.1f", sourcePoint.y()),
                            String.format("%.1f", preY),
                            String.format("%.1f", profiled.get(0).y()));
                }
            }
            // A headwater starting below sea level + 2 is dropped.
            if (terminatesAtSea && !profiled.isEmpty()
                    && profiled.get(0).y() < seaLevel + 2) {
                dumpChain("DROP headwater-below-sea+2 (source y "
                        + String.format(Locale.ROOT, "%.1f", profiled.get(0).y())
                        + " < " + (seaLevel + 2) + ")", profiled);
                return segs;
            }
            // A lake-fed source starts at the lake's wet cell, raised by the source's inset.
            if (rimming && !profiled.isEmpty()) {
                List<Pt> prepend = new ArrayList<>(profiled.size() + 1);
                // The prepended point stands one inset above the feeding lake's level.
                prepend.add(new Pt(spawnX, spawnZ, ditchLevel + RiverEngine.insetFor(widthForAccumulation(profiled.get(0).acc(), config), config), profiled.get(0).acc()));
                prepend.addAll(profiled);
                profiled = prepend;
            }
            // Without a lake at the end, systemLake, which may be null, decides whether the
            // approach is clipped.
            final Lake bodyLake = intoLake != null ? intoLake : systemLake;
            // With a lake attached, the approach is clipped at the lake.
            if (bodyLake != null && profiled.size() >= 2) {
                final int clipIn = profiled.size();
                profiled = clipLakeApproach(profiled, bodyLake, terrain, trace, config);
                // A shortened course is still offered to resolveDeadEnd. Its result only picks the SINK
                // or DROP label of the dump.
                if (profiled.size() < clipIn || profiled.size() < 2) {
                    dumpChain((resolveDeadEnd(profiled, terrain, config, regionSeed, start,
                            terminatesAtSea, wetness, segs, sinks) ? "SINK" : "DROP")
                            + " lake-approach-truncated", profiled);
                    return segs;
                }
            }
            // The course before any outlet extension is kept for addMeanderTail.
            final List<Pt> profiledPreCouple = profiled;
            if (profiled.size() >= 2) {
                if (seaStart >= 0) {
                    List<Pt> extended = extendToSeaOutlet(profiled, grid, seaStart, seaLevel, terrain, config);
                    // No water found: the chain's end is capped and handed to resolveDeadEnd instead.
                    if (extended == profiled) {
                        Pt endPoint = profiled.get(profiled.size() - 1);
                        // Example: a previous point at y 70, sea level 63 and surfaceH 60 give a
                        // floor of min(70, max(63, 60)) = 63.
                        double sewedFloor = Math.min(profiled.size() >= 2 ? profiled.get(profiled.size() - 2).y() : endPoint.y(), Math.max(seaLevel, surfaceH[seaStart]));
                        List<Pt> capped = new ArrayList<>(profiled);
                        capped.set(capped.size() - 1, new Pt(endPoint.x(), endPoint.z(), sewedFloor, endPoint.acc()));
                        dumpChain((resolveDeadEnd(capped, terrain, config, regionSeed, start,
                                terminatesAtSea, wetness, segs, sinks) ? "SINK" : "DROP")
                                + " sea-walk-found-no-water", profiled);
                        return segs;
                    }
                    profiled = extended;
                } else if (riverOutletJoin >= 0) {
                    final List<Pt> extended = extendToRiverMouth(profiled, grid, riverOutletJoin, terrain, config);
                    if (extended == profiled) {
                        dumpChain((resolveDeadEnd(profiled, terrain, config, regionSeed, start,
                                terminatesAtSea, wetness, segs, sinks) ? "SINK" : "DROP")
                                + " river-walk-found-no-water", profiled);
                        return segs;
                    }
                    profiled = extended;
                } else if (!Double.isNaN(levelFloor)) {
                    profiled = extendPathEnd(profiled, levelFloor, 8.0);
                } else if (noOutflow) {
                    // The extension starts from cur, the last cell the walk stood on.
                    List<Pt> extended = extendToSeaOutlet(profiled, grid, cur, seaLevel, terrain, config);
                    if (extended == profiled) {
                        dumpChain((resolveDeadEnd(profiled, terrain, config, regionSeed, start,
                                terminatesAtSea, wetness, segs, sinks) ? "SINK" : "DROP")
                                + " dead-end-drainage-no-water", profiled);
                        return segs;
                    }
                    profiled = extended;
                }
                long tM0 = System.nanoTime();
                dumpTail("pre-shape", profiled);
                List<Pt> resampled = terrainFit
                        ? addMeanderTail(profiled, profiledPreCouple, regionSeed, start, config)
                        : addMeander(resampleByStep(profiled, config.gridSpacing() * 0.4), regionSeed, start, config);
                dumpTail("meander", resampled);
                long tM1 = System.nanoTime();
                if (config.confineToBanks()) {
                    resampled = relaxToLowerTerrain(resampled, terrain, trace, config);
                    dumpTail("confine", resampled);
                }
                long tM2 = System.nanoTime();
                resampled = chaikinSmooth(resampled, config.smoothingPasses());
                dumpTail("smooth", resampled);
                if (!shapingLegacy) {
                    resampled = removeShortcuts(resampled, config);
                    dumpTail("cutoff", resampled);
                }
                long tM3 = System.nanoTime();
                // The final flag is true when any terminus was found, or when the course ends
                // within 1.5 of sea level. resampled must not be empty here.
                emitSegments(resampled, config, segs,
                        terminatesAtSea, wetness, regionSeed, start,
                        seaStart >= 0 || riverOutletJoin >= 0 || intoLake != null || !Double.isNaN(levelFloor)
                                || resampled.get(resampled.size() - 1).y() <= seaLevel + 1.5);
                STAGE_COUNTERS.addAndGet(COUNTER_MEANDER, tM1 - tM0);
                STAGE_COUNTERS.addAndGet(COUNTER_CONFINE, tM2 - tM1);
                STAGE_COUNTERS.addAndGet(COUNTER_SMOOTH, tM3 - tM2);
                STAGE_COUNTERS.addAndGet(COUNTER_EMIT, System.nanoTime() - tM3);
            }
            return segs;
    }

    /**
     * Clips a course approaching {@code lake}: it is cut where dry ground drops more than 4 below
     * the lake level, and dry points below the lake's inset height are raised to it. An uncut course
     * that ends on dry ground gets one more point at the lake's nearest wet cell.
     */
    private static List<Pt> clipLakeApproach(final List<Pt> points, final Lake lake, final TerrainSampler terrain, final ColumnCache trace, final StreamsConfig config) {
        final int level = lake.level();
        List<Pt> out = new ArrayList<>(points.size());
        boolean shoreHintLogged = false;
        for (Pt point : points) {
            if (!lake.wetAt((int) Math.floor(point.x()), (int) Math.floor(point.z()))) {
                double ground = cachedGroundHeight(terrain, trace, point.x(), point.z());
                // The first dry point more than 4 below the lake level ends the course. Every
                // point after it is dropped.
                if (ground < level - 4.0) {
                    if (SEGDUMP_TARGET != null && isNearDebugTarget(point.x(), point.z())) {
                        Constants.LOG.info("[SR-SEGDUMP] modifier lakeApproach TRUNCATE at ({},{}) ground={} < lake {} - {}",
                                (int) point.x(), (int) point.z(), (int) ground, level, 4);
                    }
                    break;
                }
                final double envelopeFloor = level + RiverEngine.insetFor(widthForAccumulation(point.acc(), config), config);
                if (point.y() < envelopeFloor) {
                    if (!shoreHintLogged && SEGDUMP_TARGET != null && isNearDebugTarget(point.x(), point.z())) {
                        Constants.LOG.info("[SR-SEGDUMP] modifier lakeApproach HOLD from ({},{}) y {} -> {} (lake {} + inset)",
                                (int) point.x(), (int) point.z(),
                                String.format(Locale.ROOT, "%.1f", point.y()),
                                String.format(Locale.ROOT, "%.1f", envelopeFloor), level);
                        shoreHintLogged = true;
                    }
                    // Only the copy added to out is raised. Points over wet cells pass unchanged.
                    point = new Pt(point.x(), point.z(), envelopeFloor, point.acc());
                }
            }
            out.add(point);
        }
        // A cut or empty course is returned without the extra shore point. The caller treats any
        // shortening as truncation.
        if (out.size() < points.size() || out.isEmpty()) {
            return out;
        }
        final Pt tail = out.get(out.size() - 1);
        if (lake.wetAt((int) Math.floor(tail.x()), (int) Math.floor(tail.z()))) {
            return out;
        }
        final int[] wet = nearestWetCell(lake, tail.x(), tail.z());
        if (wet == null) {
            return out;
        }
        final double envelopeFloor = level + RiverEngine.insetFor(widthForAccumulation(tail.acc(), config), config);
        // The added point sits at the wet cell's centre. It is never higher than the tail it
        // extends.
        out.add(new Pt(wet[0] + 0.5, wet[1] + 0.5, Math.min(tail.y(), envelopeFloor), tail.acc()));

        return out;
    }

    /**
     * The nearest {@link Lake} wet cell to a world XZ, searched in growing Chebyshev rings up to
     * the lake's reach plus two cells. Null when none is found.
     */
    private static int[] nearestWetCell(final Lake lake, final double wx, final double wz) {
        // Floor, not a cast, so that -0.5 maps to -1 and not to 0.
        final int cx = (int) Math.floor(wx), cz = (int) Math.floor(wz);
        if (lake.wetAt(cx, cz)) {
            return new int[]{cx, cz};
        }
        // Example: reachCells 3 and spacing 4 give a radius of 20. The max(1, …) keeps the radius
        // positive when spacing is 0.
        final int radius = (lake.reachCells() + 2) * Math.max(1, lake.spacing());
        for (int r = 1; r <= radius; r++) {
            int bestDd = Integer.MAX_VALUE;
            int bestX = 0, bestZ = 0;
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    // Only the ring at Chebyshev distance r is scanned, because the inner rings
                    // were already searched. Within the ring the smallest squared distance wins.
                    // On ties the cell scanned first wins (lower dz, then lower dx).
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int dd = dx * dx + dz * dz;
                    if (dd < bestDd && lake.wetAt(cx + dx, cz + dz)) {
                        bestDd = dd;
                        bestX = cx + dx;
                        bestZ = cz + dz;
                    }
                }
            }
            // The search stops at the innermost ring holding water.
            if (bestDd != Integer.MAX_VALUE) {
                return new int[]{bestX, bestZ};
            }
        }
        return null;
    }

    /** Assembles a network without sinks or relief. */
    public static RiverNetwork assemble(final PlateKey key, final List<RiverSegment> built, final List<Lake> lakes, final StreamsConfig config) {
        return assemble(key, built, lakes, List.of(), config);
    }

    /** Assembles a network with sinks but without relief. */
    public static RiverNetwork assemble(final PlateKey key, final List<RiverSegment> built,
            final List<Lake> lakes, final List<Sink> sinks,
            final StreamsConfig config) {
        return assemble(key, built, lakes, sinks, null, config);
    }

    /** Builds the nearest-river index over the segments and lakes and wraps it in a network. */
    public static RiverNetwork assemble(final PlateKey key, final List<RiverSegment> built,
            final List<Lake> lakes, final List<Sink> sinks,
            final Relief relief, final StreamsConfig config) {
        final NearestRiverIndex index = new NearestRiverIndex(
                built,
                config.maxWidth() * (1.0 + config.bankWidth()) + 2.0,
                Math.max(16, config.gridSpacing()),
                config.bankWidth(),
                lakes);
        RiverNetwork network = new RiverNetwork(key, built, index, lakes, sinks, relief);
        if (INDEX_CHECK_ENABLED) {
            checkIndexAgainstReference(key, network, built, lakes, sinks, relief, config);
        }
        return network;
    }

    /**
     * Merges lakes whose wet cells reach into each other into one body at a shared level: the level
     * of a member that is wet at every other member's cells, else the lowest member level. Dug lakes
     * ({@code digDepth() != 0}) take no part. Returns the input list when nothing merges.
     */
    static List<Lake> mergeLakeBodies(final List<Lake> lakes, final PlateKey key) {
        final int n = lakes.size();
        if (n < 2) {
            return lakes;
        }
        // Each lake's wet cells, sampled at its cell spacing.
        final int[][] catchX = new int[n][];
        final int[][] catchZ = new int[n][];
        for (int i = 0; i < n; i++) {
            final Lake lk = lakes.get(i);
            if (lk.digDepth() != 0) {
                continue;
            }
            // At most 65536 cells are collected per lake.
            final int cap = Math.min(lk.cellsWide() * lk.cellsHigh(), 65_536);
            final int[] cx = new int[cap];
            final int[] cz = new int[cap];
            int t = 0;
            for (int mj = 0; mj < lk.cellsHigh() && t < cap; mj++) {
                for (int mi = 0; mi < lk.cellsWide() && t < cap; mi++) {
                    final int cellX = lk.cellMinX() + mi * lk.spacing();
                    final int cellZ = lk.cellMinZ() + mj * lk.spacing();
                    if (lk.covers(cellX, cellZ) && lk.wetAt(cellX, cellZ)) {
                        cx[t] = cellX;
                        cz[t] = cellZ;
                        t++;
                    }
                }
            }
            catchX[i] = Arrays.copyOf(cx, t);
            catchZ[i] = Arrays.copyOf(cz, t);
        }
        final int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        boolean merged = false;
        for (int i = 0; i < n; i++) {
            // Dug lakes and lakes with no wet cells have no list and are never joined.
            if (catchX[i] == null || catchX[i].length == 0) {
                continue;
            }
            for (int j = i + 1; j < n; j++) {
                if (catchX[j] == null || catchX[j].length == 0 || !lakeBoundsOverlap(lakes.get(i), lakes.get(j))) {
                    continue;
                }
                // Both directions are tested, because each lake answers wetAt only by its own
                // mask. Water can meet even though only one side reports it.
                if (countWetCells(catchX[i], catchZ[i], lakes.get(j)) > 0
                        || countWetCells(catchX[j], catchZ[j], lakes.get(i)) > 0) {
                    union(parent, i, j);
                    merged = true;
                }
            }
        }
        if (!merged) {
            return lakes;
        }

        // The merged list is a copy with the same indices, so lake indices held elsewhere still
        // point at the same member. The input list is never changed.
        List<Lake> lakesMerged = new ArrayList<>(lakes);
        for (int root = 0; root < n; root++) {
            if (find(parent, root) != root) {
                continue;
            }
            final List<Integer> group = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (find(parent, i) == root) {
                    group.add(i);
                }
            }
            if (group.size() < 2) {
                continue;
            }
            // The first member that is wet at all other members' cells sets the level.
            int keptMember = -1;
            for (Integer a : group) {
                boolean containsRest = true;
                for (Integer b : group) {
                    // Member a is rejected as soon as one cell of some other member b is dry in a.
                    // Every member of a group of two or more has a non-empty cell list, because
                    // only such lakes are ever joined.
                    if (b.intValue() != a.intValue() && countWetCells(catchX[b], catchZ[b], lakes.get(a)) < catchX[b].length) {
                        containsRest = false;
                        break;
                    }
                }
                if (containsRest) {
                    keptMember = a;
                    break;
                }
            }

            // Example: levels 70 and 66, with the level-70 lake wet at all of the other's cells,
            // share 70. If no member contains the rest, the group takes the lowest level, 66.
            int sharedLevel = keptMember >= 0 ? lakes.get(keptMember).level() : Integer.MAX_VALUE;
            if (keptMember < 0) {
                for (Integer i : group) {
                    sharedLevel = Math.min(sharedLevel, lakes.get(i).level());
                }
            }

            for (Integer i : group) {
                Lake lake = lakes.get(i);
                // Members already at the shared level keep their own Lake instance and are not
                // logged.
                if (!(lake.level() != sharedLevel)) {
                    continue;
                }
                // Only the level changes; every other property is the member's own.
                lakesMerged.set(i, new Lake(sharedLevel, lake.digDepth(), lake.spacing(), lake.cellMinX(), lake.cellMinZ(), lake.cellsWide(), lake.cellsHigh(), lake.mask(), lake.rounding()));
                Constants.LOG.debug("[SR-LAKEBODY] plate {}: lake at ({},{}) joins one body with the water around it, {} -> {}", key, lake.cellMinX(), lake.cellMinZ(), lake.level(), sharedLevel);
            }
        }

        return lakesMerged;
    }

    private static boolean lakeBoundsOverlap(Lake left, Lake right) {
        // One coarse cell of slack: bodies whose bounds nearly touch are the candidates;
        // the wet-cell tests then decide whether water actually meets.
        final int slack = Math.max(left.spacing(), right.spacing());
        // Exclusive far edge: cellMinX 100, cellsWide 4, spacing 8 gives 132.
        final int leftMaxX = left.cellMinX() + left.cellsWide() * left.spacing();
        final int leftMaxZ = left.cellMinZ() + left.cellsHigh() * left.spacing();
        final int rightMaxX = right.cellMinX() + right.cellsWide() * right.spacing();
        final int rightMaxZ = right.cellMinZ() + right.cellsHigh() * right.spacing();
        // Example: with spacing 8, a right lake starting at x 140 still counts as a candidate
        // against a left edge at 132.
        return left.cellMinX() - slack <= rightMaxX && right.cellMinX() - slack <= leftMaxX
                && left.cellMinZ() - slack <= rightMaxZ && right.cellMinZ() - slack <= leftMaxZ;
    }

    /** Counts the cells of {@code xs/zs} at which {@code other} is wet. */
    private static int countWetCells(final int[] xs, final int[] zs, final Lake other) {
        int n = 0;
        for (int k = 0; k < xs.length; k++) {
            if (other.wetAt(xs[k], zs[k])) {
                n++;
            }
        }
        return n;
    }

    private static int find(final int[] parent, int element) {
        while (parent[element] != element) {
            // Path halving: each visited element is pointed at its grandparent, so later finds on
            // the same chain take fewer steps. Roots never move.
            parent[element] = parent[parent[element]];
            element = parent[element];
        }
        return element;
    }

    /** Keeps the lower index as the root, so roots are the group's first member and stay stable. */
    private static void union(final int[] parent, final int a, final int b) {
        int rootA = find(parent, a);
        int rootB = find(parent, b);
        if (rootA != rootB) {
            parent[Math.max(rootA, rootB)] = Math.min(rootA, rootB);
        }
    }

    private static final double BASE_SCALE = 1.0;
    private static final double WIDE_SCALE = 2.0;
    private static final int MIN_RUN = 2;
    private static final double UNIT_SCALE = 1.0;
    static final LongAdder TRACE_COUNT = new LongAdder();

    // Cross-checks every lookup of the plate's network against a reference network built over
    // the same segments, and logs how many answers differ.
    private static void checkIndexAgainstReference(PlateKey key, RiverNetwork rn, List<RiverSegment> segments, List<Lake> lakes, List<Sink> sinks, Relief relief, StreamsConfig config) {
        if (segments.isEmpty()) return;
        // Padding reaches past the widest river plus its banks. For example, maxWidth 10 and
        // bankWidth 0.5 give 10 * 1.5 + 2 = 17.
        double padding = config.maxWidth() * (1.0D + config.bankWidth()) + 2.0D;
        RiverNetwork reference = new RiverNetwork(key, segments,
                new NearestRiverIndex(segments, padding, Math.max(16, config.gridSpacing()),
                        config.bankWidth(), lakes, true),
                lakes, sinks, relief);
        // The bounding box of all segments, padded.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (RiverSegment s : segments) {
            minX = Math.min(minX, Math.min(s.x1(), s.x2()) - padding);
            maxX = Math.max(maxX, Math.max(s.x1(), s.x2()) + padding);
            minZ = Math.min(minZ, Math.min(s.z1(), s.z2()) - padding);
            maxZ = Math.max(maxZ, Math.max(s.z1(), s.z2()) + padding);
        }
        // Seeded from the plate key, so each plate is probed at the same points on every run.
        java.util.SplittableRandom rnd =
                new java.util.SplittableRandom(key.cx() * -7046029254386353131L ^ key.cz());
        // Scan radii: the padding itself, past it, and well inside it.
        double[] radii = {padding, padding + 16.0D, 8.0D};
        int probes = 0;
        int misses = 0;
        String firstMiss = null;
        // 6000 probes with 7 comparisons each are counted as 42000 lookups.
        for (int i = 0; i < 6000; i++) {
            // Even probes sit next to a segment start, odd probes anywhere in the box.
            double px, pz;
            if ((i & 1) == 0) {
                RiverSegment s = segments.get(rnd.nextInt(segments.size()));
                px = s.x1() + (rnd.nextDouble() * 2.0D - 1.0D) * padding;
                pz = s.z1() + (rnd.nextDouble() * 2.0D - 1.0D) * padding;
            } else {
                px = minX + rnd.nextDouble() * (maxX - minX);
                pz = minZ + rnd.nextDouble() * (maxZ - minZ);
            }
            // Radius cycles with period 3 while the probe kind alternates with period 2, so every
            // kind meets every radius within each 6 probes.
            double radius = radii[i % radii.length];
            RiverSample sampleNew = rn.sample(px, pz, radius);
            RiverSample sampleOld = reference.sample(px, pz, radius);
            // The tiered lookup is asked twice; the second answer is compared as the union case.
            RiverSample ta = rn.sampleTiered(px, pz, radius);
            RiverSample ta2 = rn.sampleTiered(px, pz, radius);
            RiverSample tb = reference.sampleTiered(px, pz, radius);
            RiverSample tb2 = reference.sampleTiered(px, pz, radius);
            // -1 when the plain lookup finds nothing; the foreign and grade lookups below are then
            // asked with -1.
            int own = sampleNew == null ? -1 : sampleNew.segId();
            var coverNew = rn.sampleCoveringForeign(px, pz, radius, own);
            var coverOld = reference.sampleCoveringForeign(px, pz, radius, own);
            boolean nearNew = rn.inAnyChannel(px, pz, radius);
            boolean nearOld = reference.inAnyChannel(px, pz, radius);
            var relaxedA = rn.lowerNeighborGrade(px, pz, radius, own, 400.0D, 1.0D);
            var relaxedB = reference.lowerNeighborGrade(px, pz, radius, own, 400.0D, 1.0D);
            // The 16-square under the probe point.
            double bx0 = Math.floor(px / 16.0D) * 16.0D;
            double bz0 = Math.floor(pz / 16.0D) * 16.0D;
            boolean boxNew = rn.corridorTouchesBox(bx0, bz0, bx0 + 16.0D, bz0 + 16.0D);
            boolean boxOld = reference.corridorTouchesBox(bx0, bz0, bx0 + 16.0D, bz0 + 16.0D);
            Object[][] pairs = {
                    {"sample", sampleNew, sampleOld}, {"sampleTiered", ta, tb},
                    {"sampleTiered(union)", ta2, tb2},
                    {"sampleCoveringForeign", coverNew, coverOld}, {"inAnyChannel", nearNew, nearOld},
                    {"lowerNeighborGrade", relaxedA, relaxedB},
                    {"corridorTouchesBox", boxNew, boxOld}
            };
            for (Object[] pair : pairs) {
                probes++;
                // Uses `Objects.equals`, so two nulls agree. Everything else rests on the result
                // types' `equals`.
                if (!Objects.equals(pair[1], pair[2])) {
                    misses++;
                    if (firstMiss == null) {
                        firstMiss = pair[0] + " at (" + px + ", " + pz + ") r=" + radius
                                + ": new " + pair[1] + " old " + pair[2];
                    }
                }
            }
        }
        Constants.LOG.info("[SR-INDEXCHECK] plate {}: {} lookups against the old padding, {} disagreements; index {} KB, reference {} KB{}",
                key, probes, misses, rn.index().approxBytes() / 1024L,
                reference.index().approxBytes() / 1024L,
                firstMiss == null ? "" : " -- first: " + firstMiss);
    }

    // Drops chains whose head already has width but is neither fed by another chain's end nor
    // in a lake, repeating while dropping leaves new such heads.
    private static void dropWideOrphanChains(List<RiverSegment> segs, List<Lake> lakes) {
        int dropped = 0;
        // Fed ends and chain ids are rebuilt every pass, because dropping a chain can leave the
        // chains it fed with an unfed wide head. Stops after 64 passes, or sooner if the list
        // empties.
        for (int pass = 0; pass < 64 && !segs.isEmpty(); pass++) {
            java.util.Set<Long> fed = new java.util.HashSet<>();
            for (RiverSegment s : segs) fed.add(coordKey(s.x2(), s.z2()));
            int[] chainAt = chainIds(segs);
            java.util.Map<Integer, Integer> firstSeg = new java.util.HashMap<>();
            // `putIfAbsent` keeps the first listed segment of each chain, and that segment is
            // taken as the head.
            for (int i = 0; i < segs.size(); i++) firstSeg.putIfAbsent(chainAt[i], i);
            java.util.Set<Integer> doomed = new java.util.HashSet<>();
            for (java.util.Map.Entry<Integer, Integer> e : firstSeg.entrySet()) {
                RiverSegment head = segs.get(e.getValue());
                // Heads of width 0.01 or less count as springs and are never dropped.
                if (head.w1() <= 0.01D) continue;
                if (fed.contains(coordKey(head.x1(), head.z1()))) continue;
                boolean inLake = false;
                for (Lake lk : lakes) {
                    if (lk.wetWithin((int) Math.floor(head.x1()),
                            (int) Math.floor(head.z1()), 1)) { inLake = true; break; }
                }
                if (!inLake) doomed.add(e.getKey());
            }
            if (doomed.isEmpty()) break;
            int keep = 0;
            for (int i = 0; i < segs.size(); i++) {
                // Compacts in place and keeps the order. The survivors are moved forward, then the
                // leftover tail is cut off below.
                if (!doomed.contains(chainAt[i])) segs.set(keep++, segs.get(i));
            }
            while (segs.size() > keep) segs.remove(segs.size() - 1);
            // Counts chains, not segments.
            dropped += doomed.size();
        }
        if (dropped > 0) {
            Constants.LOG.debug("[SR-LAW] dropped {} chain(s) starting wide from nothing", dropped);
        }
    }

    // Marks the segments that lie in the lake's water, and everything downstream of them along
    // the chains, as lake-fed.
    private static boolean[] markLakeFed(List<RiverSegment> segs, int[] chainAt, Lake lake) {
        int n = segs.size();
        boolean[] wet = new boolean[n];
        int spacing = Math.max(1, lake.spacing());
        for (int i = 0; i < n; i++) {
            RiverSegment s = segs.get(i);
            // Segments whose lower end lies more than 3 below the lake level are never wet.
            if (Math.min(s.y1(), s.y2()) < lake.level() - 3) continue;
            // Half the summed end widths, in lake cells, rounded up. Widths 6 and 10 at spacing 4
            // give ceil(8 / 4) = 2.
            int radius = (int) Math.ceil((s.w1() + s.w2()) * 0.5 / spacing);
            int mx = (int) Math.round((s.x1() + s.x2()) * 0.5);
            int mz = (int) Math.round((s.z1() + s.z2()) * 0.5);
            // A box test against the lake's cell extent, widened by this reach, comes before the
            // finer `wetWithin` check.
            int reach = (radius + lake.reachCells() + 1) * spacing;
            if (mx >= lake.cellMinX() - reach && mx <= lake.cellMinX() + lake.cellsWide() * spacing + reach
                    && mz >= lake.cellMinZ() - reach && mz <= lake.cellMinZ() + lake.cellsHigh() * spacing + reach) {
                wet[i] = lake.wetWithin(mx, mz, radius);
            }
        }
        boolean[] fed = new boolean[n];
        java.util.Set<Long> fedEnds = new java.util.HashSet<>();
        boolean changed = true;
        // Repeats until a pass changes nothing, at most 16 times. A chain fed by the end of a
        // chain listed after it only turns fed on a later pass, because `fedEnds` is read at the
        // head before that later chain adds its end.
        for (int pass = 0; changed && pass < 16; pass++) {
            changed = false;
            int chain = Integer.MIN_VALUE;
            boolean flowing = false;
            for (int i = 0; i < n; i++) {
                RiverSegment s = segs.get(i);
                // Assumes each chain's segments are contiguous in the list. At each new chain,
                // `flowing` restarts from whether its head sits on an end that is already fed.
                if (chainAt[i] != chain) {
                    chain = chainAt[i];
                    flowing = fedEnds.contains(coordKey(s.x1(), s.z1()));
                }
                // Once a wet segment is met, every later segment of the same chain counts as fed,
                // even if it leaves the lake.
                if (wet[i]) flowing = true;
                if (flowing) {
                    if (!fed[i]) {
                        fed[i] = true;
                        changed = true;
                    }
                    // The end is recorded even if the segment was already fed; only a new end
                    // counts as a change.
                    if (fedEnds.add(coordKey(s.x2(), s.z2()))) changed = true;
                }
            }
        }
        return fed;
    }

    // The sinks that sit at a chain's tail, sorted by x, then z.
    private static List<Sink> sinksAtChainTails(Collection<Sink> sinks, List<RiverSegment> segs) {
        if (sinks.isEmpty()) return List.of();
        java.util.Set<Long> ends = new java.util.HashSet<>();
        int[] chainAt = chainIds(segs);
        java.util.Map<Integer, Integer> tailSeg = new java.util.HashMap<>();
        // `put` overwrites, so the last listed segment of each chain is kept as its tail.
        for (int i = 0; i < segs.size(); i++) tailSeg.put(chainAt[i], i);
        for (int i : tailSeg.values()) {
            RiverSegment t = segs.get(i);
            ends.add(coordKey(t.x2(), t.z2()));
        }
        List<Sink> rooted = new ArrayList<>();
        for (Sink t : sinks) {
            if (ends.contains(coordKey(t.x(), t.z()))) rooted.add(t);
        }
        // Sorted so the result order does not depend on the order of the given collection.
        rooted.sort(Comparator.comparingDouble(Sink::x).thenComparingDouble(Sink::z));
        return rooted;
    }

    // Logs every chain tail that reaches no sink, no other chain and no lake and stands dry.
    private static void auditDeadEnds(PlateKey key, List<RiverSegment> list, List<Lake> lakes, Collection<Sink> sinks, int seaLevel, TerrainSampler sampler, StreamsConfig config, LowResGrid grid, int[] route, int[] lakeAt, boolean[] riverCell, double[] cellHeight) {
        // Runs only when `pritavan.deadendaudit` is set at class load.
        if (!DEAD_END_AUDIT_ENABLED || list.isEmpty()) return;
        int n = list.size();
        int[] chainOf = chainIds(list);
        java.util.Map<Integer, Integer> tailByChain = new java.util.HashMap<>();
        for (int i = 0; i < n; i++) tailByChain.put(chainOf[i], i);
        java.util.Set<Long> sinkEnds = new java.util.HashSet<>();
        for (Sink sk : sinks) sinkEnds.add(coordKey(sk.x(), sk.z()));
        int reported = 0;
        for (java.util.Map.Entry<Integer, Integer> e : tailByChain.entrySet()) {
            RiverSegment tail = list.get(e.getValue());
            int tx = (int) Math.floor(tail.x2()), tz = (int) Math.floor(tail.z2());
            if (sinkEnds.contains(coordKey(tail.x2(), tail.z2()))) continue;
            boolean feedsAnother = false;
            // Scans every segment for each tail, so the cost grows with chains times segments.
            for (int i = 0; i < n && !feedsAnother; i++)
                feedsAnother = chainOf[i] != e.getKey()
                        && coordKey(list.get(i).x1(), list.get(i).z1()) == coordKey(tail.x2(), tail.z2());
            if (feedsAnother) continue;
            boolean segInLake = false;
            for (Lake lk : lakes) if (lk.wetWithin(tx, tz, 1)) { segInLake = true; break; }
            if (segInLake) continue;
            double columnGround = sampler.groundHeightReal(tx, tz);
            double columnSurface = sampler.surfaceHeightReal(tx, tz);
            // A tail standing in about a block of water or more ends wet.
            if (columnSurface - columnGround >= 0.99D) continue;
            reported++;
            // Nearest grid cell to the tail's column.
            int cgx = (int) Math.round((tx - grid.originX) / (double) grid.spacing);
            int cgz = (int) Math.round((tz - grid.originZ) / (double) grid.spacing);
            String cell = "off-grid";
            if (grid.valid(cgx, cgz)) {
                int ci = grid.idx(cgx, cgz);
                int rt = route[ci];
                // The downstream cell is classed in this order: lake, river outlet, sea (at or
                // below sea level), river, then land.
                cell = "cell h=" + String.format(Locale.ROOT, "%.1f", cellHeight[ci])
                        + " river=" + riverCell[ci] + " riverOutlet=" + grid.riverOutlet(ci)
                        + " down=" + (rt < 0 ? "none" : lakeAt[rt] >= 0 ? "lake" : grid.riverOutlet(rt)
                            ? "riverOutlet" : cellHeight[rt] <= seaLevel ? "sea" : riverCell[rt] ? "river" : "land");
            }
            Constants.LOG.info("[SR-DEADEND] plate {} chain #{} tail ({},{}) y={} w={} | game ground={} surface={} | seaBand={} seaTailIsWet={} samplerWet={} riverSurface={} biomeClass={} | {}",
                    key, e.getKey(), tx, tz, String.format(Locale.ROOT, "%.2f", tail.y2()),
                    String.format(Locale.ROOT, "%.1f", tail.w2()),
                    String.format(Locale.ROOT, "%.1f", columnGround),
                    String.format(Locale.ROOT, "%.1f", columnSurface),
                    tail.y2() <= seaLevel + 1,
                    touchesWater(sampler, tail),
                    isBankAt(sampler, tail.x2(), tail.z2()),
                    String.format(Locale.ROOT, "%.1f", sampleRiverSurface(sampler, tx, tz, config.gridSpacing())),
                    sampler.waterBiomeClassAt(tx, (int) Math.round(tail.y2()), tz), cell);
            // Sample the columns every 8 blocks back along the tail segment, up to 32 blocks.
            StringBuilder lookBack = new StringBuilder();
            double ux = tail.x2() - tail.x1(), uz = tail.z2() - tail.z1();
            double len = Math.hypot(ux, uz);
            // Samples 0, 8, 16, 24 and 32 back. The small epsilon keeps 32 in range, and the
            // length guard skips zero-length tails, which would divide by zero.
            for (double back = 0D; len > 1.0E-6D && back <= 32.0D + 1.0E-9D; back += 8.0D) {
                int bx = (int) Math.floor(tail.x2() - ux / len * back);
                int bz = (int) Math.floor(tail.z2() - uz / len * back);
                lookBack.append(String.format(Locale.ROOT,
                        " [%.0f back (%d,%d) samp surf=%.1f ground=%.1f -> %s | game surf=%.1f ground=%.1f | cls=%d]",
                        back, bx, bz, sampler.surfaceHeight(bx, bz), sampler.groundHeightExact(bx, bz),
                        isBankAt(sampler, bx, bz) ? "WET" : "dry",
                        sampler.surfaceHeightReal(bx, bz), sampler.groundHeightReal(bx, bz),
                        sampler.waterBiomeClass(bx, bz)));
            }
            Constants.LOG.info("[SR-DEADEND]   look-back:{}", lookBack);
        }
        Constants.LOG.info("[SR-DEADEND] plate {}: {} chain(s) end dry of {} ({} segments)",
                key, reported, tailByChain.size(), n);
    }

    /**
     * Compares the grid's heights with the game's real ground at evenly strided cells and warns
     * when they are 8 blocks or more apart.
     */
    private static void auditStreamHeights(LowResGrid grid, TerrainSampler sampler, PlateDomain domain) {
        int n = grid.size();
        if (n == 0) return;
        // About 48 probes across the grid.
        int stride = Math.max(1, n / 48);
        double worstGap = 0.0D;
        int worstX = 0, worstZ = 0;
        double worstRaw = 0.0D, worstGround = 0.0D;
        int probed = 0, offScale = 0;
        for (int cell = stride / 2; cell < n; cell += stride) {
            if (!grid.inDomain(cell)) continue;
            double raw = grid.height(cell);
            // Stations holding the heights -1000 or -1001 are skipped.
            if (raw == -1000.0D || raw == -1001.0D) continue;
            int bx = Math.round(grid.worldX(grid.gi(cell)));
            int bz = Math.round(grid.worldZ(grid.gj(cell)));
            double ground = sampler.groundHeightReal(bx, bz);
            // Ground at or below -999 is skipped.
            if (ground <= -999.0D) continue;
            probed++;
            double gap = Math.abs(raw - ground);
            if (gap >= 8.0D) offScale++;
            if (gap > worstGap) {
                worstGap = gap;
                worstX = bx;
                worstZ = bz;
                worstRaw = raw;
                worstGround = ground;
            }
        }
        // Warns only when the worst gap reaches 8; the count covers every probe at 8 or more.
        if (worstGap >= 8.0D) {
            Constants.LOG.warn("The stream heights for plate ({},{}) disagree with the game's own terrain: {} of {} checked columns are off by {} blocks or more, the worst at ({},{}) where the streams see {} and the game {}. Streams there may be routed wrongly.",
                    domain.key().cx(), domain.key().cz(), offScale, probed,
                    8,
                    worstX, worstZ,
                    String.format(Locale.ROOT, "%.1f", worstRaw), String.format(Locale.ROOT, "%.1f", worstGround));
        } else {
            Constants.LOG.debug("[SR-FILL-AUDIT] plate ({},{}): {} columns read back, worst {} at ({},{})",
                    domain.key().cx(), domain.key().cz(), probed,
                    String.format(Locale.ROOT, "%.1f", worstGap), worstX, worstZ);
        }
    }

    // Offers the chain's end to the installed dead-end resolver; if it is kept, the chain is
    // shaped and emitted and its last segment's end is queued as a new sink.
    private static boolean resolveDeadEnd(List<Pt> points, TerrainSampler sampler, StreamsConfig config, long seed, int chainId, boolean widenMouth, WetnessSampler wetness, List<RiverSegment> out, java.util.Queue<Sink> handoffs) {
        DeadEndResolver resolver = RiverEngine.deadEndResolver();
        // Needs at least two points. No resolver or no handoff queue means the end is never kept.
        if (resolver == null || handoffs == null || points.size() < 2) return false;
        Pt end = points.get(points.size() - 1);
        // Horizontal length only; height changes are not counted.
        double runLength = 0D;
        for (int i = 1; i < points.size(); i++) {
            runLength += Math.hypot(points.get(i).x() - points.get(i - 1).x(),
                    points.get(i).z() - points.get(i - 1).z());
        }
        Sink sink = new Sink(end.x(), end.z(), end.y(), widthForAccumulation(end.acc(), config),
                end.acc(), runLength);
        // Counter 0 counts ends offered to the resolver, counter 1 counts ends it kept.
        DIAG_COUNTERS.incrementAndGet(0);
        if (!resolver.keep(sink, sampler, seed)) return false;
        DIAG_COUNTERS.incrementAndGet(1);
        ColumnCache cache = new ColumnCache();
        boolean legacyShape = LEGACY_SHAPING_ENABLED || config.legacyShaping();
        // With terrain fit on and legacy shaping off, the points are used as they are. Otherwise
        // they are resampled at 0.4 of the grid spacing (6.4 blocks at spacing 16) and given a
        // meander.
        List<Pt> via = (!legacyShape && config.terrainFit() > 0)
                ? points
                : addMeander(resampleByStep(points, config.gridSpacing() * 0.4D), seed, chainId, config);
        if (config.confineToBanks()) via = relaxToLowerTerrain(via, sampler, cache, config);
        List<Pt> smooth = chaikinSmooth(via, config.smoothingPasses());
        if (!legacyShape) smooth = removeShortcuts(smooth, config);
        int mark = out.size();
        emitSegments(smooth, config, out, widenMouth, wetness, seed, chainId, false);
        // Nothing emitted means nothing to hand off, so the chain counts as not kept even though
        // the resolver said keep.
        if (out.size() <= mark) return false;
        RiverSegment last = out.get(out.size() - 1);
        // The handoff sink takes its position, height and width from the last emitted segment,
        // because smoothing can move the end. Its acc and run length come from the unshaped end.
        handoffs.add(new Sink(last.x2(), last.z2(), last.y2(), last.w2(), end.acc(),
                runLength));
        return true;
    }

    // Lake trace target from pritavan.laketrace=x,z.
    private static int[] lakeTraceTarget() {
        String v = System.getProperty("pritavan.laketrace");
        if (v == null || v.isBlank()) return null;
        try {
            String[] p = v.split(",");
            // A single value with no comma throws an index error, which is caught here like a
            // parse error.
            return new int[]{Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim())};
        } catch (RuntimeException e) {
            System.out.println("[SR-LAKETRACE] bad pritavan.laketrace value: " + v);
            return null;
        }
    }

    private static int[] segDumpRange() {
        String v = System.getProperty("pritavan.segdump");
        if (v == null || v.isBlank()) return null;
        try {
            String[] p = v.split(",");
            // The radius defaults to 64 when only x and z are given.
            int r = p.length >= 3 ? Integer.parseInt(p[2].trim()) : 64;
            return new int[]{Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), r};
        } catch (RuntimeException e) {
            System.out.println("[SR-SEGDUMP] bad pritavan.segdump value: " + v);
            return null;
        }
    }

    // Logs the chain's head and tail when any of its points lies near the segdump target.
    private static void dumpChain(String stage, List<Pt> pts) {
        if (SEGDUMP_TARGET == null || pts == null || pts.isEmpty()) return;
        boolean near = false;
        for (Pt p : pts) {
            if (isNearDebugTarget(p.x(), p.z())) { near = true; break; }
        }
        if (!near) return;
        Pt h = pts.get(0), t = pts.get(pts.size() - 1);
        // Coordinates are cast to int, which truncates toward zero.
        Constants.LOG.info("[SR-SEGDUMP] chain {}: head=({},{}) y={} acc={} -> tail=({},{}) y={} | {} pts",
                stage, (int) h.x(), (int) h.z(), String.format(Locale.ROOT, "%.1f", h.y()),
                String.format(Locale.ROOT, "%.1f", h.acc()), (int) t.x(), (int) t.z(),
                String.format(Locale.ROOT, "%.1f", t.y()), pts.size());
    }

    private static final double MIN_DEPTH = 0.001;
    private static final double SCALE_FACTOR = 2.0;

    /**
     * Logs the last four points of a polyline, with the step length to each, when its last point
     * lies near the debug target.
     */
    private static void dumpTail(String tag, List<Pt> pl) {
        // At least two points are needed for a step length.
        if (SEGDUMP_TARGET == null || pl == null || pl.size() < 2) return;
        Pt e = pl.get(pl.size() - 1);
        if (!isNearDebugTarget(e.x(), e.z())) return;
        StringBuilder sb = new StringBuilder();
        // At most the last four points; the first printed one still shows its step from the point
        // before it, unless it is the first point of the polyline.
        for (int i = Math.max(0, pl.size() - 4); i < pl.size(); i++) {
            Pt p = pl.get(i);
            double d = i > 0 ? Math.hypot(p.x() - pl.get(i - 1).x(), p.z() - pl.get(i - 1).z()) : 0.0;
            sb.append(String.format(Locale.ROOT, " (%.3f,%.3f y%.2f d%.3f)",
                    p.x(), p.z(), p.y(), d));
        }
        Constants.LOG.info("[SR-SEGDUMP] tail@{} n={}:{}", tag, pl.size(), sb);
    }

    /** Logs the world position and filled level of a grid cell near the debug target. */
    private static void dumpCell(String tag, LowResGrid grid, int c, double filled) {
        if (SEGDUMP_TARGET == null) return;
        int wx = grid.worldX(grid.gi(c)), wz = grid.worldZ(grid.gj(c));
        if (!isNearDebugTarget(wx, wz)) return;
        Constants.LOG.info("[SR-SEGDUMP] cell {}: ({},{}) filled={}", tag, wx, wz,
                String.format(Locale.ROOT, "%.1f", filled));
    }

    /** True when (x, z) lies within the debug radius of the debug target on both axes. */
    private static boolean isNearDebugTarget(double x, double z) {
        // A square test, not a circle: with radius 64 an offset of (64, 64) still matches.
        return SEGDUMP_TARGET != null && Math.abs(x - SEGDUMP_TARGET[0]) <= SEGDUMP_TARGET[2]
                && Math.abs(z - SEGDUMP_TARGET[1]) <= SEGDUMP_TARGET[2];
    }

    public static void dumpLoadedSegments(PlateKey key, List<RiverSegment> segments, List<Lake> lakeList) {
        if (SEGDUMP_TARGET == null) return;
        int[] sys = new int[segments.size()];
        // Segments loaded from the store carry no system id, so every entry is -1.
        Arrays.fill(sys, -1);
        dumpSegmentsTagged("plate " + key + " (LOADED from store)", segments, sys, lakeList);
    }

    private static void dumpSegments(PlateDomain domain, List<RiverSegment> segments, int[] sys, List<Lake> lakeList) {
        dumpSegmentsTagged("plate " + domain.key(), segments, sys, lakeList);
    }

    /** Logs every segment and lake near the debug target. */
    private static void dumpSegmentsTagged(String tag, List<RiverSegment> segments, int[] sys, List<Lake> lakeList) {
        int[] chain = chainIds(segments);
        StringBuilder sb = new StringBuilder();
        int logged = 0;
        for (int i = 0; i < segments.size(); i++) {
            RiverSegment s = segments.get(i);
            // Only a segment's midpoint is tested, so a long segment passing the target with a
            // distant midpoint is skipped.
            if (!isNearDebugTarget((s.x1() + s.x2()) * 0.5, (s.z1() + s.z2()) * 0.5)) continue;
            sb.append(String.format(Locale.ROOT,
                    "%n  seg %5d sys=%-10d chain=%-5d (%8.1f,%8.1f y=%7.2f w=%4.1f) -> (%8.1f,%8.1f y=%7.2f w=%4.1f)",
                    i, sys[i], chain[i], s.x1(), s.z1(), s.y1(), s.w1(),
                    s.x2(), s.z2(), s.y2(), s.w2()));
            logged++;
        }
        for (Lake lake : lakeList) {
            int minX = lake.cellMinX();
            int minZ = lake.cellMinZ();
            // The far edge lies cellsWide * spacing past the first cell, e.g. minX 100, 3 cells at
            // spacing 4 gives maxX 112.
            int maxX = minX + lake.cellsWide() * lake.spacing();
            int maxZ = minZ + lake.cellsHigh() * lake.spacing();
            // Match when the box centre is near the target, or when the target lies inside the box
            // grown by the radius on each side.
            boolean intersects = isNearDebugTarget((minX + maxX) * 0.5, (minZ + maxZ) * 0.5)
                    || (SEGDUMP_TARGET != null
                    && SEGDUMP_TARGET[0] >= minX - SEGDUMP_TARGET[2] && SEGDUMP_TARGET[0] <= maxX + SEGDUMP_TARGET[2]
                    && SEGDUMP_TARGET[1] >= minZ - SEGDUMP_TARGET[2] && SEGDUMP_TARGET[1] <= maxZ + SEGDUMP_TARGET[2]);
            if (!intersects) continue;
            // SEGDUMP_TARGET is non-null here, since intersects is false whenever it is null.
            sb.append(String.format(Locale.ROOT,
                    "%n  lake level=%d dig=%d bbox=[%d..%d, %d..%d] covers-target=%s wets-target=%s",
                    lake.level(), lake.digDepth(), minX, maxX, minZ, maxZ,
                    lake.covers(SEGDUMP_TARGET[0], SEGDUMP_TARGET[1]), lake.wetAt(SEGDUMP_TARGET[0], SEGDUMP_TARGET[1])));
        }
        if (logged > 0 || sb.length() > 0) {
            // Reaching here needs at least one entry, which both loops only add when SEGDUMP_TARGET is
            // non-null.
            Constants.LOG.info("[SR-SEGDUMP] {} segments/lakes within {} of ({},{}):{}",
                    tag, SEGDUMP_TARGET[2], SEGDUMP_TARGET[0], SEGDUMP_TARGET[1], sb);
        }
    }

    /**
     * Prints every corridor cell within 96 blocks of the target, sorted by z then x, with terrain
     * height, filled level, accumulation, lake id, flags and downstream cell, followed by a summary.
     */
    private static void traceLakes(int targetX, int targetZ, List<Integer> corridor,
                                   LowResGrid grid, double[] filled, int[] flowDir,
                                   double[] acc, boolean[] carriesRiver, int[] lakeId,
                                   int seaLevel, PlateDomain domain) {
        // World-unit window; targetX and targetZ are compared against world coordinates.
        final int window = 96;
        List<Integer> slab = new ArrayList<>();
        for (int c : corridor) {
            if (Math.abs(grid.worldX(grid.gi(c)) - targetX) <= window
                    && Math.abs(grid.worldZ(grid.gj(c)) - targetZ) <= window) {
                slab.add(c);
            }
        }
        if (slab.isEmpty()) return;
        // Rows by z, then x within a row, so the dump reads like the grid.
        slab.sort((a, b) -> {
            int za = grid.worldZ(grid.gj(a)), zb = grid.worldZ(grid.gj(b));
            return za != zb ? Integer.compare(za, zb)
                    : Integer.compare(grid.worldX(grid.gi(a)), grid.worldX(grid.gi(b)));
        });

        StringBuilder s = new StringBuilder();
        s.append(String.format("%n[SR-LAKETRACE] ===== plate=%s target=(%d,%d) sea=%d window=%d cells=%d =====%n",
                domain.key(), targetX, targetZ, seaLevel, window, slab.size()));
        s.append(String.format("[SR-LAKETRACE]   worldX  worldZ  terrainH  filled  f-h   acc    lakeId  flags%n"));

        int nLakeCells = 0, nPerchCells = 0;
        for (int c : slab) {
            int wx = grid.worldX(grid.gi(c)), wz = grid.worldZ(grid.gj(c));
            double h = grid.height(c), f = filled[c];
            boolean outlet = h <= seaLevel;
            boolean raised = (f - h) > 1.0e-3;
            boolean basinCell = isBasinCell(c, filled, grid, seaLevel);
            boolean subSea = f <= seaLevel;
            StringBuilder flags = new StringBuilder();
            if (outlet) flags.append("OUTLET ");
            if (raised) flags.append("RAISED ");
            if (basinCell) flags.append("BASIN ");
            if (subSea) flags.append("SUBSEA ");
            if (carriesRiver[c]) flags.append("RIVER ");
            if (lakeId[c] >= 0) flags.append("LAKE ");
            if (lakeId[c] >= 0) nLakeCells++;
            if (raised && subSea && !basinCell) nPerchCells++;
            int d = flowDir[c];
            // A negative flow direction marks a sink.
            String dn = d >= 0 ? "->(" + grid.worldX(grid.gi(d)) + "," + grid.worldZ(grid.gj(d)) + ")" : "sink";
            s.append(String.format("[SR-LAKETRACE]  %7d %7d %9.1f %7.1f %5.1f %6.1f %6d   %s%s%n",
                    wx, wz, h, f, f - h, acc[c], lakeId[c], flags.toString().trim(), " " + dn));
        }
        s.append(String.format("[SR-LAKETRACE] summary: %d cells in window, %d are lake cells, %d are RAISED+SUBSEA but NOT basin-eligible (the perch source: a sub-sea fill that isBasinCell rejects because filled<=sea, so it never becomes a contained lake)%n",
                slab.size(), nLakeCells, nPerchCells));
        s.append(String.format("[SR-LAKETRACE] legend: OUTLET=seeded as ocean (terrainH<=sea); RAISED=Priority-Flood lifted it above terrain; BASIN=isBasinCell true (lake-eligible); SUBSEA=filled<=sea; RIVER=carries a stream; LAKE=assigned to a lake%n"));
        // Written to standard output, and not gated on SEGDUMP_TARGET.
        System.out.print(s);
        System.out.flush();
    }

    /** True for an in-domain, non-outlet cell filled above sea level and more than 0.5 above its terrain. */
    private static boolean isBasinCell(int i, double[] filled, LowResGrid grid, int seaLevel) {
        return isBasinCellWithMargin(i, filled, grid, seaLevel, 0.5);
    }

    private static boolean isBasinCellWithMargin(int i, double[] filled, LowResGrid grid,
                                                 int seaLevel, double margin) {
        // The margin test is strict: a fill exactly margin above terrain does not count.
        return grid.inDomain(i) && !grid.riverOutlet(i)
                && filled[i] > seaLevel
                && filled[i] - grid.height(i) > margin;
    }

    /**
     * Walks downstream from start, start included, for at most maxHops cells. True on reaching a
     * cell filled at or below sea level, or one at least rim below spillLevel; false when the
     * chain ends at a sink (negative flowDir) or the hop limit is hit. maxHops of 0 always gives
     * false.
     */
    private static boolean hasOutletWithin(int start, int[] flowDir, double[] filled,
                                           int seaLevel, double spillLevel, double rim,
                                           int maxHops) {
        int cell = start;
        int hops = 0;
        while (cell >= 0 && hops < maxHops) {
            if (filled[cell] <= seaLevel) return true;
            if (spillLevel - filled[cell] >= rim) return true;
            cell = flowDir[cell];
            hops++;
        }
        return false;
    }

    // -------------------------------------------------------------------- lake basin fill

    /**
     * Fills a local grid around the lake cells and measures the basin holding the seed cell.
     * Returns null when the seed cell is outside the local grid or is not raised by the fill.
     */
    private static LocalBasin findBasin(LowResGrid grid, TerrainSampler sampler, List<Integer> lakeCells, int seedCell) {
        // 1) Bounding box of the lake cells in grid coordinates, padded on every side and
        //    cropped around its centre to at most LAKE_BASIN_MAX_DIM cells per axis.
        final int LAKE_BASIN_PAD_LOWRES = 8;
        // 32 cells: a lake up to 16 cells across fits with its full padding of 8 on each side.
        final int LAKE_BASIN_MAX_DIM    = 2 * LAKE_BASIN_PAD_LOWRES + 16;
        int minI = Integer.MAX_VALUE, minJ = Integer.MAX_VALUE;
        int maxI = Integer.MIN_VALUE, maxJ = Integer.MIN_VALUE;
        for (int idx : lakeCells) {
            int ci = grid.gi(idx), cj = grid.gj(idx);
            minI = Math.min(minI, ci);
            maxI = Math.max(maxI, ci);
            minJ = Math.min(minJ, cj);
            maxJ = Math.max(maxJ, cj);
        }
        minI -= LAKE_BASIN_PAD_LOWRES;
        maxI += LAKE_BASIN_PAD_LOWRES;
        minJ -= LAKE_BASIN_PAD_LOWRES;
        maxJ += LAKE_BASIN_PAD_LOWRES;
        // The crop keeps LAKE_BASIN_MAX_DIM cells centred on the padded box. For minI=0, maxI=39:
        // mid 19, so minI=3, maxI=34 (32 cells). Lake cells and the seed can fall outside the
        // crop, which step 4 turns into null.
        if (maxI - minI + 1 > LAKE_BASIN_MAX_DIM) {
            int cIMid = (minI + maxI) >> 1;
            minI = cIMid - (LAKE_BASIN_MAX_DIM / 2);
            maxI = minI + LAKE_BASIN_MAX_DIM - 1;
        }
        if (maxJ - minJ + 1 > LAKE_BASIN_MAX_DIM) {
            int cJMid = (minJ + maxJ) >> 1;
            minJ = cJMid - (LAKE_BASIN_MAX_DIM / 2);
            maxJ = minJ + LAKE_BASIN_MAX_DIM - 1;
        }
        final int w = maxI - minI + 1;
        final int h = maxJ - minJ + 1;
        final int n = w * h;

        // 2) Sample the exact ground height of every valid cell in parallel.
        final double[] ground = new double[n];
        final boolean[] valid = new boolean[n];
        for (int jl = 0; jl < h; jl++) {
            for (int il = 0; il < w; il++) {
                final int gi = minI + il;
                final int gj = minJ + jl;
                valid[jl * w + il] = (grid.valid(gi, gj));
            }
        }
        final int scMinI = minI, scMinJ = minJ;
        // Each index writes only its own ground slot, so no further synchronisation is needed;
        // invalid cells keep 0.0 and are never read.
        LowResGrid.parallelFor(n, qi -> {
            if (!valid[qi]) return;
            final int il = qi % w, jl = qi / w;
            ground[qi] = sampler.groundHeightExact(grid.worldX(scMinI + il), grid.worldZ(scMinJ + jl));
        });

        // 3) Priority-Flood fill seeded from the edge cells of the local grid.
        final double[] filled = new double[n];
        // MAX_VALUE marks cells not yet reached; invalid cells keep it, as the fill never enters
        // them.
        Arrays.fill(filled, Double.MAX_VALUE);
        PriorityQueue<double[]> pq = new PriorityQueue<>(
                (a, b) -> Double.compare(a[0], b[0])
        );
        for (int jl = 0; jl < h; jl++) {
            for (int il = 0; il < w; il++) {
                int qi = jl * w + il;
                if (!valid[qi]) continue;
                boolean isEdge = (il == 0 || jl == 0 || il == w - 1 || jl == h - 1);
                if (!isEdge) {
                    // Cells next to an invalid cell are edge cells too.
                    for (int d = 0; d < 8; d++) {
                        // A cell that is not on the border has all eight neighbours inside the
                        // local grid, so this index needs no bounds check.
                        int ri = il + NEIGHBOR_DX[d], rj = jl + NEIGHBOR_DZ[d];
                        if (!valid[(rj * w + ri)]) {
                            isEdge = true;
                            break;
                        }
                    }
                }
                if (!isEdge) continue;
                filled[qi] = ground[qi];
                // Entries are {level, index}; an int index is stored exactly in a double.
                pq.add(new double[]{ground[qi], qi});
            }
        }
        while (!pq.isEmpty()) {
            double[] nx = pq.poll();
            int v = (int) nx[1];
            // Lazy deletion: a cell can be queued several times as its level drops, and entries
            // above the level it now holds are stale and skipped.
            if (nx[0] > filled[v] + 1.0e-9) continue;
            int il = v % w, jl = v / w;
            for (int d = 0; d < 8; d++) {
                int ri = il + NEIGHBOR_DX[d], rj = jl + NEIGHBOR_DZ[d];
                if (ri >= 0 && ri < w && rj >= 0 && rj < h
                        && valid[(rj * w + ri)]) {
                    int u = (rj * w + ri);
                    // A cell's filled level is the higher of its own ground and the level of the
                    // cell it drains through, so pits rise to their spill height.
                    double alt = Math.max(ground[u], filled[v]);
                    // The strict comparison means a cell is only re-queued when its level actually
                    // drops, which bounds the loop.
                    if (alt < filled[u]) {
                        filled[u] = alt;
                        pq.add(new double[]{alt, u});
                    }
                }
            }
        }

        // 4) The seed cell must lie in the local grid and be raised by the fill; its filled level
        //    is the spill level.
        int seedI = grid.gi(seedCell) - minI;
        int seedJ = grid.gj(seedCell) - minJ;
        if (seedI < 0 || seedI >= w || seedJ < 0 || seedJ >= h || !valid[seedJ * w + seedI]) return null;
        int seed = seedJ * w + seedI;
        // A seed raised by no more than 1e-3 sits on a drainage path, not in a closed depression.
        if (filled[seed] - ground[seed] <= 1.0e-3) return null;
        double spill = filled[seed];

        // 5) Flood from the seed through cells below the spill level to find the deepest ground.
        double deepestGround = ground[seed];
        int deepIdx = seed;
        boolean[] visited = new boolean[n];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        visited[seed] = true;
        queue.add(seed);
        while (!queue.isEmpty()) {
            int v = queue.poll();
            if (ground[v] < deepestGround) {
                deepestGround = ground[v];
                deepIdx = v;
            }
            int il = v % w, jl = v / w;
            for (int d = 0; d < 8; d++) {
                int ri = il + NEIGHBOR_DX[d], rj = jl + NEIGHBOR_DZ[d];
                if (ri >= 0 && ri < w && rj >= 0 && rj < h) {
                    int u = (rj * w + ri);
                    // Cells at or above the spill level (within 1e-6) bound the basin; the seed is
                    // always included even if its own ground is not below it.
                    if (valid[u] && !visited[u] && !(ground[u] >= spill - 1.0e-6)) {
                        visited[u] = true;
                        queue.add(u);
                    }
                }
            }
        }
        // deepIdx keeps the first cell found at the lowest ground when there is a tie.
        return new LocalBasin(minI, minJ, w, h, ground, valid, deepIdx, spill, deepestGround);
    }

    /**
     * Lowest ground height on a small lattice around the mean of the edge midpoints between the
     * given cells and their neighbours outside the domain; NaN when there are no such edges.
     */
    private static double minShoreHeight(List<Integer> lakeCells, LowResGrid grid, TerrainSampler sampler) {
        double exSumX = 0, exSumZ = 0;
        int exCount = 0;
        for (int v : lakeCells) {
            int cx = grid.gi(v), cz = grid.gj(v);
            for (int k = 0; k < 8; k++) {
                int rx = cx + NEIGHBOR_DX[k], rz = cz + NEIGHBOR_DZ[k];
                // Only edges to neighbours outside the grid or outside the domain count toward the
                // midpoint centroid.
                if (grid.valid(rx, rz) && grid.inDomain(grid.idx(rx, rz))) continue;
                exSumX += (grid.worldX(cx) + grid.worldX(rx)) * 0.5;
                exSumZ += (grid.worldZ(cz) + grid.worldZ(rz)) * 0.5;
                exCount++;
            }
        }
        if (exCount == 0) return Double.NaN;
        double exX = exSumX / exCount, exZ = exSumZ / exCount;
        // 5x5 lattice at half-spacing steps around the midpoint centroid.
        double stride = grid.spacing;
        double lo = Double.MAX_VALUE;
        for (double dz = -stride; dz <= stride + 1.0e-9; dz += stride / 2.0) {
            for (double dx = -stride; dx <= stride + 1.0e-9; dx += stride / 2.0) {
                lo = Math.min(lo, groundHeightAt(sampler, exX + dx, exZ + dz));
            }
        }
        return lo;
    }

    /**
     * True when the cell is the seed cell, or every other cell within 2 grid steps is valid and
     * flagged in isLakeCell.
     */
    private static boolean isInterior(LowResGrid grid, boolean[] isLakeCell, int i, int seedCell, int otherCell) {
        if (i == seedCell) return true;
        int interCi = grid.gi(i), interCj = grid.gj(i);
        // The 24 cells of the 5x5 block around i; any cell within 2 steps of the grid edge
        // therefore fails, the seed excepted.
        for (int dj = -2; dj <= 2; dj++) for (int di = -2; di <= 2; di++) {
            if (di == 0 && dj == 0) continue;
            int cI = interCi + di, cJ = interCj + dj;
            if (!grid.valid(cI, cJ) || !isLakeCell[grid.idx(cI, cJ)]) return false;
        }
        return true;
    }

    /**
     * Samples ground heights for the given coordinates, in parallel chunks for 16 or more points,
     * and records counts and timings in the thread's counters. The sampled heights are discarded.
     */
    private static void sampleBatchTimed(TerrainSampler sampler,
                                         int[] bx, int[] bz, int count, int chunkId) {
        // Zero or negative counts return before any counter is touched.
        if (count <= 0) return;
        AtomicLongArray sc = LAKE_WARM_STATS.get();
        sc.addAndGet(WARM_COLUMNS, count);
        // chunkId must be 0..3 so the slot stays within 5..8; any other value is out of the
        // array's range.
        sc.addAndGet(WARM_INTERIOR + chunkId, count);
        long chunkStart = System.nanoTime();
        // Below 16 points one direct call is made and counted in slot 4 as an unsplit batch.
        if (count < 16) {
            sc.incrementAndGet(WARM_REQUESTS);
            sc.incrementAndGet(WARM_INLINE);
            long t0 = System.nanoTime();
            double[] buf = new double[count];
            sampler.groundHeightsBatch(bx, bz, buf, count);
            sc.addAndGet(WARM_READ_NANOS, System.nanoTime() - t0);
            sc.addAndGet(WARM_WALL_NANOS, System.nanoTime() - chunkStart);
            return;
        }
        // Workers may run on other threads, but they capture the caller's counter array, so all
        // updates land in the calling thread's counters; the atomic array keeps those concurrent
        // adds from being lost. Each range is copied out because groundHeightsBatch reads from
        // index 0 up to the given count.
        LowResGrid.parallelRange(count, (s, e) -> {
            int len = e - s;
            sc.incrementAndGet(WARM_REQUESTS);
            long t0 = System.nanoTime();
            double[] buf = new double[len];
            sampler.groundHeightsBatch(
                    Arrays.copyOfRange(bx, s, e),
                    Arrays.copyOfRange(bz, s, e),
                    buf, len);
            sc.addAndGet(WARM_READ_NANOS, System.nanoTime() - t0);
        });
        // Slot 2 is wall time measured after parallelRange returns, so it covers all ranges
        // together.
        sc.addAndGet(WARM_WALL_NANOS, System.nanoTime() - chunkStart);

    }

    /**
     * Floods the fine columns around a fill below the given level and returns a mask Lake with
     * depth 0. Returns null when the lowest cells are dry, when most of the interior is dry, when
     * the flood exceeds its budget, nears the plate border within borderMargin, or reaches the window edge.
     * fillSums, if given, gets the summed depth in [0] and the wet column count in [1].
     */
    private static Lake floodFillLake(List<Integer> cells, int level, int cellSize, TerrainSampler terrain,
                                      LowResGrid grid, PlateDomain domain, double borderMargin,
                                      double[] fillSums) {
        int clearance = 3 * grid.spacing;
        int offset = grid.spacing >> 1;
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        boolean[] inFill = new boolean[grid.size()];
        for (int i : cells) {
            inFill[i] = true;
        }
        for (int i : cells) {
            int x = grid.worldX(grid.gi(i));
            int z = grid.worldZ(grid.gj(i));
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
        // The window is the fill's cell footprint plus three grid spacings on each side. With
        // spacing 16, cellSize 4 and x running from 0 to 32, originX is -56 and columnsWide is
        // (32+8+48+56)/4+1 = 37.
        int originX = minX - offset - clearance;
        int originZ = minZ - offset - clearance;
        int columnsWide = (maxX + offset + clearance - originX) / cellSize + 1;
        int columnsDeep = (maxZ + offset + clearance - originZ) / cellSize + 1;

        // One bit per column, rounded up to whole longs.
        long[] levelMask = new long[(columnsWide * columnsDeep + 63) >>> 6];
        boolean[] visited = new boolean[columnsWide * columnsDeep];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        List<Integer> interior = new ArrayList<>(cells);
        // Only the lowest four cells are tried for a floor below the level. The first wet one
        // becomes the seedCell passed to isInterior.
        interior.sort((left, right) -> Double.compare(grid.height(left), grid.height(right)));
        int seedCell = -1;
        for (int k = 0; k < Math.min(4, interior.size()); k++) {
            int i = interior.get(k);
            int x = grid.worldX(grid.gi(i));
            int z = grid.worldZ(grid.gj(i));
            if (terrain.groundHeight(x, z) < level) {
                seedCell = i;
                break;
            }
        }
        if (seedCell < 0) {
            if (Boolean.getBoolean("pritavan.caldiag")) {
                Constants.LOG.info("[SR-FINEFLOOD] floor-dry level={} fill={}", level, cells.size());
            }
            return null;
        }
        // Prefetch the interior columns in one batch before reading them one by one.
        List<Integer> interiorCells = new ArrayList<>();
        for (int i : cells) {
            if (isInterior(grid, inFill, i, seedCell, level)) {
                interiorCells.add(i);
            }
        }
        long sampleStart = System.nanoTime();
        int interiorCount = interiorCells.size();
        int[] checkXs = new int[interiorCount];
        int[] checkZs = new int[interiorCount];
        for (int k = 0; k < interiorCount; k++) {
            int i = interiorCells.get(k);
            checkXs[k] = grid.worldX(grid.gi(i));
            checkZs[k] = grid.worldZ(grid.gj(i));
        }
        sampleBatchTimed(terrain, checkXs, checkZs, interiorCount, 0);
        // Slot 7 of the per-thread scratch sums the nanoseconds spent in batch sampling.
        LAKE_STEP_NANOS.get()[FLOOD_WARM] += System.nanoTime() - sampleStart;
        int dryCount = 0;
        for (int i : interiorCells) {
            int x = grid.worldX(grid.gi(i));
            int z = grid.worldZ(grid.gj(i));
            double g = terrain.groundHeight(x, z);
            if (g >= level) {
                dryCount++;
                continue;
            }
            if (fillSums != null) {
                fillSums[0] = fillSums[0] + (level - g);
                fillSums[1] = fillSums[1] + 1.0;
            }
            // Each wet interior cell seeds every fine column under its own footprint, clipped to
            // the window.
            int x0 = (x - offset - originX) / cellSize;
            int x1 = (x + offset - originX) / cellSize;
            int z0 = (z - offset - originZ) / cellSize;
            int z1 = (z + offset - originZ) / cellSize;
            for (int zz = z0; zz <= z1; zz++) {
                for (int xx = x0; xx <= x1; xx++) {
                    if (xx >= 0 && xx < columnsWide && zz >= 0 && zz < columnsDeep) {
                        int fi = zz * columnsWide + xx;
                        if (!visited[fi]) {
                            visited[fi] = true;
                            // Slot 8 counts fine columns claimed on this thread.
                            LAKE_WARM_STATS.get().incrementAndGet(WARM_VISITED);
                            levelMask[fi >>> 6] |= 1L << (fi & 63);
                            queue.add(fi);
                        }
                    }
                }
            }
        }
        // More than half of the interior is dry: no lake at this level.
        if (dryCount * 2 > interiorCells.size()) {
            if (Boolean.getBoolean("pritavan.caldiag")) {
                Constants.LOG.info("[SR-FINEFLOOD] interior-dry {}/{} level={} fill={}",
                        dryCount, interiorCells.size(), level, cells.size());
            }
            return null;
        }
        boolean[] baseQueued = new boolean[columnsWide * columnsDeep];

        // The ring prefetch only runs when the property is zero or more. Its reach is counted in
        // fine columns, starting from the non-interior fill cells.
        if (Integer.getInteger("pritavan.lakeringreach", -1) >= 0) {
            int reach = offset / cellSize + Integer.getInteger("pritavan.lakeringreach", -1);
            // ringQueued aliases baseQueued, so every ring column marked here is skipped later
            // when the flood builds its prefetch list, and it is never sampled twice.
            boolean[] ringQueued = baseQueued;
            ArrayDeque<int[]> ringQueue = new ArrayDeque<>();
            for (int i : cells) {
                if (isInterior(grid, inFill, i, seedCell, level)) {
                    continue;
                }
                int x = (grid.worldX(grid.gi(i)) - originX) / cellSize;
                int z = (grid.worldZ(grid.gj(i)) - originZ) / cellSize;
                if (x < 0 || x >= columnsWide || z < 0 || z >= columnsDeep) {
                    continue;
                }
                if (!ringQueued[z * columnsWide + x]) {
                    ringQueued[z * columnsWide + x] = true;
                    ringQueue.add(new int[]{x, z, 0});
                }
            }
            List<int[]> ring = new ArrayList<>();
            while (!ringQueue.isEmpty()) {
                int[] cell = ringQueue.poll();
                ring.add(cell);
                if (cell[2] >= reach) {
                    continue;
                }
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int x = cell[0] + dx;
                        int z = cell[1] + dz;
                        if ((dx != 0 || dz != 0) && x >= 0 && x < columnsWide && z >= 0 && z < columnsDeep
                                && !ringQueued[z * columnsWide + x]) {
                            ringQueued[z * columnsWide + x] = true;
                            ringQueue.add(new int[]{x, z, cell[2] + 1});
                        }
                    }
                }
            }
            long ringStart = System.nanoTime();
            int ringSize = ring.size();
            int[] ringXs = new int[ringSize];
            int[] ringZs = new int[ringSize];
            for (int k = 0; k < ringSize; k++) {
                int[] cell = ring.get(k);
                ringXs[k] = originX + cell[0] * cellSize;
                ringZs[k] = originZ + cell[1] * cellSize;
            }
            sampleBatchTimed(terrain, ringXs, ringZs, ringSize, 1);
            LAKE_STEP_NANOS.get()[FLOOD_WARM] += System.nanoTime() - ringStart;
        }

        // The budget counts admitted front columns across all fronts. With 10 cells, spacing 16
        // and cellSize 4 it is max(4096, 4*10*5*5) = 4096.
        int ringBudget = Math.max(4096, 4 * cells.size()
                * (grid.spacing / cellSize + 1) * (grid.spacing / cellSize + 1));
        int admitted = 0;
        // Grow the fine mask outward, one front at a time, through columns below the level.
        List<Integer> at = new ArrayList<>();
        // The flood runs front by front, so each front's columns can be prefetched together before
        // they are tested.
        while (!queue.isEmpty()) {
            at.add(queue.poll());
        }
        List<Integer> nextAt = new ArrayList<>();
        while (!at.isEmpty()) {
            BuildGate.yieldPoint();
            // Prefetch the front's unvisited neighbour columns and the steps leading to them in one batch.
            List<int[]> cellBlocks = new ArrayList<>();
            for (int cell : at) {
                int x = cell % columnsWide;
                int z = cell / columnsWide;
                for (int dir = 0; dir < 4; dir++) {
                    int nx = x + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
                    int nz = z + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
                    if (nx < 0 || nx >= columnsWide || nz < 0 || nz >= columnsDeep) {
                        continue;
                    }
                    int ni = nz * columnsWide + nx;
                    if (visited[ni]) {
                        continue;
                    }
                    int wx = originX + nx * cellSize;
                    int wz = originZ + nz * cellSize;
                    // Neighbour centres are deduplicated through baseQueued, but the step columns
                    // between centres are not.
                    if (!baseQueued[nz * columnsWide + nx]) {
                        baseQueued[nz * columnsWide + nx] = true;
                        cellBlocks.add(new int[]{wx, wz});
                    }
                    int prevWX = originX + x * cellSize;
                    int prevWZ = originZ + z * cellSize;
                    int stepX = Integer.signum(wx - prevWX);
                    int stepZ = Integer.signum(wz - prevWZ);
                    // These are the cellSize-1 columns strictly between the two centres, the same
                    // ones tested for a blocking step below.
                    for (int s = 1; s < cellSize; s++) {
                        cellBlocks.add(new int[]{prevWX + stepX * s, prevWZ + stepZ * s});
                    }
                }
            }
            if (!cellBlocks.isEmpty()) {
                long blockStart = System.nanoTime();
                int blocksN = cellBlocks.size();
                int[] blocksXs = new int[blocksN];
                int[] blocksZs = new int[blocksN];
                for (int k = 0; k < blocksN; k++) {
                    int[] cell = cellBlocks.get(k);
                    blocksXs[k] = cell[0];
                    blocksZs[k] = cell[1];
                }
                sampleBatchTimed(terrain, blocksXs, blocksZs, blocksN, 2);
                LAKE_STEP_NANOS.get()[FLOOD_WARM] += System.nanoTime() - blockStart;
            }
            for (int qi = 0; qi < at.size(); qi++) {
                if (++admitted > ringBudget) {
                    if (Boolean.getBoolean("pritavan.caldiag")) {
                        Constants.LOG.info("[SR-FINEFLOOD] budget level={} fill={} budget={}",
                                level, cells.size(), ringBudget);
                    }
                    return null;
                }
                int cell = at.get(qi);
                int x = cell % columnsWide;
                int z = cell / columnsWide;
                for (int dir = 0; dir < 4; dir++) {
                    int nx = x + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
                    int nz = z + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
                    if (nx < 0 || nx >= columnsWide || nz < 0 || nz >= columnsDeep) {
                        continue;
                    }
                    int ni = nz * columnsWide + nx;
                    if (visited[ni]) {
                        continue;
                    }
                    // A column is marked visited before its height test, so a column at or above
                    // the level is never tried again from another side. Only a column blocked by a
                    // step column is released, below.
                    visited[ni] = true;
                    LAKE_WARM_STATS.get().incrementAndGet(WARM_VISITED);
                    int wx = originX + nx * cellSize;
                    int wz = originZ + nz * cellSize;
                    if (terrain.groundHeight(wx, wz) >= level) {
                        continue;
                    }
                    // Any column at or above the level between the two centres blocks the step.
                    int prevWX = originX + x * cellSize;
                    int prevWZ = originZ + z * cellSize;
                    int stepX = Integer.signum(wx - prevWX);
                    int stepZ = Integer.signum(wz - prevWZ);
                    boolean pillar = false;
                    for (int s = 1; s < cellSize && !pillar; s++) {
                        pillar = terrain.groundHeight(prevWX + stepX * s, prevWZ + stepZ * s) >= level;
                    }
                    if (pillar) {
                        // Release the claim so the column can still be reached from another side.
                        visited[ni] = false;
                        continue;
                    }
                    // A lake that reaches the plate edge, or comes nearer to it than borderMargin, is
                    // rejected whole.
                    if (!domain.contains(wx, wz) || domain.borderDistance(wx, wz) < borderMargin) {
                        if (Boolean.getBoolean("pritavan.caldiag")) {
                            Constants.LOG.info("[SR-FINEFLOOD] border at {},{} level={} fill={}",
                                    wx, wz, level, cells.size());
                        }
                        return null;
                    }
                    // Reaching the window edge means the water would spread past the clearance, so
                    // the level is rejected.
                    if (nx == 0 || nx == columnsWide - 1 || nz == 0 || nz == columnsDeep - 1) {
                        if (Boolean.getBoolean("pritavan.caldiag")) {
                            Constants.LOG.info("[SR-FINEFLOOD] bound at {},{} level={} fill={}",
                                    wx, wz, level, cells.size());
                        }
                        return null;
                    }
                    if (fillSums != null) {
                        fillSums[0] = fillSums[0] + (level - terrain.groundHeight(wx, wz));
                        fillSums[1] = fillSums[1] + 1.0;
                    }
                    levelMask[ni >>> 6] |= 1L << (ni & 63);
                    nextAt.add(ni);
                }
            }
            // The two lists are swapped and reused, so no list is allocated per front.
            List<Integer> spare = at;
            at = nextAt;
            nextAt = spare;
            nextAt.clear();
        }
        return new Lake(level, 0, cellSize, originX, originZ,
                columnsWide, columnsDeep, levelMask, Lake.DEFAULT_ROUNDING);
    }

    /**
     * Checks whether one 4-connected part of the mask holds at least minRatio of all set columns.
     * It stops as soon as one does, and an empty mask gives false. With 100 columns and ratio 0.6,
     * one part needs 60.
     */
    private static boolean hasLargeComponent(Lake lake, double minRatio) {
        int W = lake.cellsWide();
        int H = lake.cellsHigh();
        long[] mask = lake.mask();
        int total = 0;
        for (long w : mask) {
            total += Long.bitCount(w);
        }
        if (total == 0) {
            return false;
        }
        boolean[] seen = new boolean[W * H];
        int largest = 0;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int s = 0; s < W * H; s++) {
            if (seen[s] || (mask[s >>> 6] & (1L << (s & 63))) == 0L) {
                continue;
            }
            int size = 0;
            seen[s] = true;
            q.add(s);
            while (!q.isEmpty()) {
                int c = q.poll();
                size++;
                int x = c % W;
                int z = c / W;
                for (int[] n : new int[][]{{x - 1, z}, {x + 1, z}, {x, z - 1}, {x, z + 1}}) {
                    if (n[0] < 0 || n[0] >= W || n[1] < 0 || n[1] >= H) {
                        continue;
                    }
                    int idx = n[1] * W + n[0];
                    if (seen[idx] || (mask[idx >>> 6] & (1L << (idx & 63))) == 0L) {
                        continue;
                    }
                    seen[idx] = true;
                    q.add(idx);
                }
            }
            largest = Math.max(largest, size);
            if (largest >= total * minRatio) {
                return true;
            }
        }
        return largest >= total * minRatio;
    }

    private static Lake dilatedLake(List<Integer> cells, int level, int digDepth, int pad, LowResGrid grid) {
        int x0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (int id : cells) {
            x0 = Math.min(x0, grid.gi(id));
            x1 = Math.max(x1, grid.gi(id));
            z0 = Math.min(z0, grid.gj(id));
            z1 = Math.max(z1, grid.gj(id));
        }
        // Padding is in grid-index units, added to gi and gj directly. Each cell marks a square of
        // side 2*pad+1.
        int originX = x0 - pad;
        int originZ = z0 - pad;
        // For cells with gi from 5 to 7 and pad 2, originX is 3 and w is 7+2-3+1 = 7.
        int w = x1 + pad - originX + 1;
        int h = z1 + pad - originZ + 1;
        long[] dilatedMask = new long[(w * h + 63) >>> 6];
        for (int id : cells) {
            int bx = grid.gi(id) - originX;
            int bz = grid.gj(id) - originZ;
            for (int dz = -pad; dz <= pad; dz++) {
                for (int dx = -pad; dx <= pad; dx++) {
                    int x = bx + dx;
                    int z = bz + dz;
                    if (x < 0 || x >= w || z < 0 || z >= h) {
                        continue;
                    }
                    int idx = z * w + x;
                    dilatedMask[idx >>> 6] |= (1L << (idx & 63));
                }
            }
        }
        return new Lake(level, digDepth, grid.spacing,
                grid.worldX(originX), grid.worldZ(originZ), w, h, dilatedMask);
    }

    /**
     * Straight-line distance between cell centres in world units. Cells (0,0) and (3,4) with
     * spacing 16 are 80 apart.
     */
    private static double cellDistance(LowResGrid grid, int a, int b) {
        return Math.hypot(grid.gi(a) - grid.gi(b), grid.gj(a) - grid.gj(b)) * grid.spacing;
    }

    private static void traceOutflow(PendingOutflow pending, LowResGrid grid, int[] downstream,
                                     int[] lakeOf, List<Lake> lakes, double[] filled,
                                     int seaLevel, TerrainSampler terrain, WetnessSampler wetness,
                                     StreamsConfig config, long seed, List<RiverSegment> out,
                                     Queue<Sink> sinks) {
        List<Pt> trace = new ArrayList<>();
        // The start height is raised by the inset for the width at this flow.
        double y = pending.startLevel() + RiverEngine.insetFor(widthForAccumulation(pending.acc(), config), config);
        trace.add(new Pt(grid.worldX(grid.gi(pending.outlet())), grid.worldZ(grid.gj(pending.outlet())), y, pending.acc()));
        int from = pending.outlet();
        // a chain that ends with no downstream cell is drained toward the sea below
        boolean drainToSea = false;
        double lakeSurface = Double.NaN;
        int toSea = -1;
        Lake terminal = null;
        // One step per grid cell at most, so a cycle in downstream cannot loop forever. If the
        // budget runs out, no flag is set and the trace is emitted without any extension or clamp.
        int budget = grid.size();
        while (budget-- > 0) {
            int cell = downstream[from];
            // A negative downstream index means the chain has no further cell.
            if (cell < 0) {
                drainToSea = true;
                break;
            }
            if (lakeOf[cell] >= 0) {
                Lake lake = lakes.get(lakeOf[cell]);
                // The drop has a margin of 1.0. With a start level of 64, a lake at 63 drops the
                // outflow, but one at 62.9 is entered.
                if (lake.level() >= pending.startLevel() - 1.0) {
                    // the outflow would run into a lake at or above its own start level
                    dumpChain("DROP outflow-curled-back-into-lake", trace);
                    return;
                }
                trace.add(new Pt(grid.worldX(grid.gi(cell)), grid.worldZ(grid.gj(cell)),
                        lake.level(), pending.acc()));
                lakeSurface = lake.level();
                terminal = lake;
                break;
            }
            double groundY = filled[cell];
            double surface = lakeAwareSurfaceHeight(lakes,
                    grid.worldX(grid.gi(cell)), grid.worldZ(grid.gj(cell)), pending.acc(), config);
            if (!Double.isNaN(surface)) {
                groundY = Math.max(groundY, surface);
            }
            // Each point's height is never above the previous point and never below the level.
            // With the previous point at 70 and level 62, ground 66 gives 66 and ground 75 gives
            // 70.
            double level2 = Math.min(trace.get(trace.size() - 1).y(), Math.max(seaLevel, groundY));
            trace.add(new Pt(grid.worldX(grid.gi(cell)), grid.worldZ(grid.gj(cell)), level2, pending.acc()));
            // This test uses the raw ground, not the lake-aware surface taken above.
            if (filled[cell] <= seaLevel) {
                lakeSurface = seaLevel;
                toSea = cell;
                break;
            }
            from = cell;
        }
        // The outlet index seeds the meander, so the same outlet always gets the same wander for a
        // given seed.
        int seedRng = pending.outlet() * 131 + 9;
        ColumnCache shapeGround = new ColumnCache();
        boolean legacy = LEGACY_SHAPING_ENABLED || config.legacyShaping();
        boolean valleySnap = legacy && config.valleySnapRadius() > 0;
        boolean terrainFit = !legacy && config.terrainFit() > 0;
        List<Pt> shaped;
        if (terrainFit) {
            // meander before fitting, so the wander follows the fitted profile
            int mark = HeightCensus.enter(16);
            shaped = fitProfileToTerrain(chaikinSmooth(addMeander(
                    resampleByStep(trace, config.gridSpacing() * 0.4), seed, seedRng, config), 1),
                    terrain, shapeGround, config, false, lakes);
            HeightCensus.restore(mark);
        } else {
            shaped = valleySnap ? snapProfileToValleys(trace, terrain, shapeGround, config, false, lakes) : trace;
        }
        // trim the approach into the terminal lake
        if (terminal != null && shaped.size() >= 2) {
            int before = shaped.size();
            shaped = clipLakeApproach(shaped, terminal, terrain, shapeGround, config);
            // Losing even one point to the clip drops the whole outflow, not just a run of fewer
            // than two points.
            if (shaped.size() < before || shaped.size() < 2) {
                dumpChain("DROP outflow-lake-approach-truncated", shaped);
                return;
            }
        }
        List<Pt> raw = shaped;
        if (shaped.size() >= 2) {
            // This branch must come before the lakeSurface test, because reaching sea level also
            // sets lakeSurface.
            if (toSea >= 0) {
                // the chain reached sea level: extend the trace on to open water
                List<Pt> extended = extendToSeaOutlet(shaped, grid, toSea, seaLevel, terrain, config);
                // The list is compared by reference. The same list back means no open water was
                // found, and the chain is then emitted as a sink if resolveDeadEnd accepts it, or
                // dropped.
                if (extended == shaped) {
                    dumpChain((resolveDeadEnd(shaped, terrain, config, seed, seedRng, false, wetness, out, sinks)
                            ? "SINK" : "DROP") + " outflow-sea-walk-found-no-water", shaped);
                    return;
                }
                shaped = extended;
            } else if (!Double.isNaN(lakeSurface)) {
                shaped = extendPathEnd(shaped, lakeSurface, 8.0);
            } else if (drainToSea) {
                // The extension starts from the last cell that still had a downstream link.
                List<Pt> extended = extendToSeaOutlet(shaped, grid, from, seaLevel, terrain, config);
                if (extended == shaped) {
                    dumpChain((resolveDeadEnd(shaped, terrain, config, seed, seedRng, false, wetness, out, sinks)
                            ? "SINK" : "DROP") + " outflow-dead-end-no-water", shaped);
                    return;
                }
                shaped = extended;
            }
            List<Pt> smooth;
            if (terrainFit) {
                // With terrainFit the meander was already added before fitting, so only the
                // extended tail beyond raw gets one here.
                smooth = addMeanderTail(shaped, raw, seed, seedRng, config);
            } else {
                smooth = addMeander(resampleByStep(shaped, config.gridSpacing() * 0.4), seed, seedRng, config);
            }
            if (config.confineToBanks()) {
                smooth = relaxToLowerTerrain(smooth, terrain, shapeGround, config);
            }
            smooth = chaikinSmooth(smooth, config.smoothingPasses());
            if (!legacy) {
                smooth = removeShortcuts(smooth, config);
            }
            emitSegments(smooth, config, out, false, wetness, seed, seedRng, true);
        }
    }

    private static final double UNIT_STEP = 1.0;
    private static final int MIN_RADIUS = 2;
    static final LongAdder TRACE_COUNTER = new LongAdder();

    /**
     * Nearest cell within a square ring of {@code radius} that is wet and lower than {@code cell},
     * or whose height is at or below {@code seaLevel}; {@code -1} if there is none.
     */
    private static int nearestLowerCell(LowResGrid grid, int cell, double[] heights, boolean[] isRiver, int seaLevel,
                                        int radius) {
        int gi = grid.gi(cell);
        int gj = grid.gj(cell);
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        // Distance is squared grid steps. Ties keep the first match in this scan, which runs by
        // row (dj) and then by column (di), so the lower dj and then the lower di wins.
        for (int dj = -radius; dj <= radius; dj++) {
            for (int di = -radius; di <= radius; di++) {
                if (di == 0 && dj == 0) {
                    continue;
                }
                int ni = gi + di;
                int nj = gj + dj;
                if (!grid.valid(ni, nj)) {
                    continue;
                }
                int idx = grid.idx(ni, nj);
                if (!grid.inDomain(idx)) {
                    continue;
                }
                boolean lowerWet = isRiver[idx] && heights[idx] < heights[cell];
                // A cell at or below seaLevel qualifies even if it is dry or higher than the
                // start cell.
                boolean belowFloor = heights[idx] <= seaLevel;
                if (lowerWet || belowFloor) {
                    int dist = di * di + dj * dj;
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = idx;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Hash-based thinning: true when the cell's draw misses its keep chance, which scales with
     * the local wetness between {@code dryWetness} and {@code fullWetness} and never drops below
     * {@code minChance}.
     */
    private static boolean isDroppedByWetness(int cell, LowResGrid grid, WetnessSampler sampler, ColumnCache cache,
                                              double dryWetness, double fullWetness, double minChance, long seed) {
        int worldX = grid.worldX(grid.gi(cell));
        int worldZ = grid.worldZ(grid.gj(cell));
        // Wetness is sampled once per 64-block tile and cached under the tile key.
        long key = ((long) Math.floorDiv(worldX, 64) << 32) ^ (Math.floorDiv(worldZ, 64) & 0xffffffffL);
        // The key puts the tile X in the upper 32 bits and the tile Z in the lower 32. Z is masked
        // so that a negative tile does not sign-extend into the X half: worldZ -1 gives tile -1,
        // stored as 0xffffffff. NaN marks a miss, so a tile whose sampled wetness is NaN is
        // sampled again on every call.
        double cached = cache.get(key, Double.NaN);
        double wetness;
        if (!Double.isNaN(cached)) {
            wetness = cached;
        } else {
            // The first cell that misses in a tile supplies the height used for the whole tile's
            // cached value.
            wetness = sampler.wetness(worldX, (int) grid.height(cell), worldZ);
            cache.put(key, wetness);
        }
        // Example: dry 0.2, full 0.6, wetness 0.4 gives a chance of 0.5. Wetness 0.1 gives a
        // negative ratio, which is lifted to minChance.
        double chance = Math.max(minChance, Math.min(1.0, (wetness - dryWetness) / (fullWetness - dryWetness)));
        return Hashing.unit(seed, cell, 71L) >= chance;
    }

    /**
     * True when any of the eight neighbours is off the grid or outside the domain.
     */
    private static boolean isEdgeCell(LowResGrid grid, int cell) {
        int gi = grid.gi(cell);
        int gj = grid.gj(cell);
        for (int k = 0; k < 8; k++) {
            int ni = gi + NEIGHBOR_DX[k];
            int nj = gj + NEIGHBOR_DZ[k];
            if (!grid.valid(ni, nj) || !grid.inDomain(grid.idx(ni, nj))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resamples the profile and settles each interior sample laterally onto the lowest ground
     * within a band across the flow; the offsets are smoothed along the arc by dynamic
     * programming. Heights are then finalised monotonically downstream, held at the lake
     * freeboard before the first wet sample. Returns {@code base} unchanged when it has fewer
     * than two points or terrain fitting is disabled.
     */
    private static List<Pt> fitProfileToTerrain(List<Pt> base, TerrainSampler sampler,
                                                ColumnCache cache, StreamsConfig config, boolean terminatesAtSea,
                                                List<Lake> lakes) {
        if (base.size() < 2 || config.terrainFit() <= 0) {
            return base;
        }
        // Example: grid spacing 16 and terrain fit 4 give samples every 4 blocks. A fit of 32
        // would give 0.5, which is raised to 1.
        double targetSpacing = Math.max(1.0, (double) config.gridSpacing() / config.terrainFit());
        List<Pt> points = resampleByStep(base, targetSpacing);
        int m = points.size();
        double baseline = config.seaLevel() - 1;
        int valleySnapRadius = config.valleySnapRadius();
        boolean estimate = sampler.hasEstimate();

        double[] g = new double[m];
        double[] lakeAtSample = new double[m];
        double[] arc = new double[m];
        for (int i = 0; i < m; i++) {
            Pt p = points.get(i);
            g[i] = cachedGroundHeight(sampler, cache, p.x(), p.z());
            lakeAtSample[i] = findLakeLevelAt(lakes, p.x(), p.z());
            // Cumulative horizontal distance along the resampled path, used below as a distance
            // limit.
            arc[i] = i == 0 ? 0 : arc[i - 1] + Math.hypot(p.x() - points.get(i - 1).x(),
                    p.z() - points.get(i - 1).z());
        }

        int firstWet = -1;
        int lastWet = -1;
        for (int i = 0; i < m; i++) {
            if (!Double.isNaN(lakeAtSample[i])) {
                if (firstWet < 0) {
                    firstWet = i;
                }
                // Two wet samples at the same lake level no more than 24 blocks apart mark every
                // sample between them as wet at that level.
                if (lastWet >= 0 && lakeAtSample[lastWet] == lakeAtSample[i] && arc[i] - arc[lastWet] <= 24.0) {
                    for (int j = lastWet + 1; j < i; j++) {
                        lakeAtSample[j] = lakeAtSample[i];
                    }
                }
                lastWet = i;
            }
        }
        if (lastWet >= 0) {
            double surf = lakeAtSample[lastWet];
            // After the last wet sample, the lake level carries on for up to 8 blocks, stopping
            // where the ground drops more than a block below the surface.
            for (int i = lastWet + 1; i < m && arc[i] - arc[lastWet] <= 8.0 && g[i] >= surf - 1.0; i++) {
                lakeAtSample[i] = surf;
            }
        }
        double lakeSurfaceHeight = firstWet >= 0 ? lakeAtSample[firstWet] : Double.NaN;

        boolean[] wet = new boolean[m];
        double[] wetBed = new double[m];
        for (int i = 0; i < m; i++) {
            wet[i] = !Double.isNaN(lakeAtSample[i]);
            wetBed[i] = wet[i] ? lakeAtSample[i] + RiverEngine.insetFor(widthForAccumulation(points.get(i).acc(), config), config) : Double.NaN;
            if (wet[i]) {
                // Wet ground is raised to the bed height so the downstream minimum below cannot
                // sink under it.
                g[i] = Math.max(g[i], wetBed[i]);
            }
        }

        List<Pt> points3 = new ArrayList<>(m);
        Pt start0 = points.get(0);
        double lakeHereS = lakeAwareSurfaceHeight(lakes, start0.x(), start0.z(), start0.acc(), config);
        double startY = terminatesAtSea
                ? sampleSurfaceHeight(sampler, cache, lakes, config, start0.acc(), start0.x(), start0.z())
                : (Double.isNaN(lakeHereS) ? start0.y() : Math.max(start0.y(), lakeHereS));
        if (wet[0]) {
            startY = Math.max(startY, wetBed[0]);
        } else if (firstWet > 0) {
            double reachHalfSurf = lakeSurfaceHeight + RiverEngine.insetFor(widthForAccumulation(start0.acc(), config), config);
            startY = Math.max(startY, reachHalfSurf);
        }
        points3.add(new Pt(start0.x(), start0.z(), startY, start0.acc()));
        double previousY = startY;

        double[][] off = new double[m][];
        int[] halfS = new int[m];
        double[] nxs = new double[m];
        double[] nzs = new double[m];
        double[] dirXs = new double[m];
        double[] dirZs = new double[m];
        double[] halfD = new double[m];
        int maxHalf = 0;
        for (int k = 1; k < m - 1; k++) {
            Pt a = points.get(k - 1);
            Pt b = points.get(k);
            Pt d = points.get(k + 1);
            double dx = d.x() - a.x();
            double dz = d.z() - a.z();
            double len = Math.hypot(dx, dz);
            // Degenerate and wet samples get no lateral row. The search below then pins them to
            // offset 0.
            if (len <= 1.0e-6 || wet[k]) {
                continue;
            }
            dirXs[k] = dx / len;
            dirZs[k] = dz / len;
            double nx = -dz / len;
            double nz = dx / len;
            nxs[k] = nx;
            nzs[k] = nz;
            double wide = widthForAccumulation(b.acc(), config) + 2.0;
            halfD[k] = wide;
            // Slot count on each side, never below 2. The 1e-9 stops an exact quotient rounding
            // up. Example: radius 6, width 5, spacing 2 gives 3 slots, so the row holds 7 values.
            int half = Math.max(2, (int) Math.ceil(Math.max(valleySnapRadius, wide) / targetSpacing - 1.0e-9));
            halfS[k] = half;
            maxHalf = Math.max(maxHalf, half);
            double[] row = new double[2 * half + 1];
            off[k] = row;
            for (int t = -half; t <= half; t++) {
                double tx = b.x() + nx * t * targetSpacing;
                double tz = b.z() + nz * t * targetSpacing;
                if (t == 0) {
                    row[half] = estimate ? cachedEstimate(sampler, cache, tx, tz) : g[k];
                } else if (estimate) {
                    // In estimate mode, lateral slots that fall inside a lake are NaN and can
                    // never be chosen.
                    row[t + half] = Double.isNaN(findLakeLevelAt(lakes, tx, tz)) ? cachedEstimate(sampler, cache, tx, tz) : Double.NaN;
                } else {
                    row[t + half] = sampleSurfaceHeight(sampler, cache, lakes, config, b.acc(), tx, tz);
                }
            }
        }
        // Dynamic programming over lateral offsets. cur holds the best cost per offset, and the
        // path starts at offset 0.
        int span = 2 * maxHalf + 1;
        final double CELL_PENALTY = 0.25;
        double[] cur = new double[span];
        double[] nxt = new double[span];
        int[][] back = new int[m][];
        Arrays.fill(cur, Double.POSITIVE_INFINITY);
        cur[maxHalf] = 0;
        for (int k = 1; k < m; k++) {
            Arrays.fill(nxt, Double.POSITIVE_INFINITY);
            int[] bk = new int[span];
            back[k] = bk;
            double[] row = off[k];
            int half = halfS[k];
            for (int u = -maxHalf; u <= maxHalf; u++) {
                double cost;
                if (row == null || k == m - 1) {
                    if (u != 0) {
                        continue;
                    }
                    cost = 0;
                } else if (Math.abs(u) >= half || Double.isNaN(row[u + half])) {
                    continue;
                } else {
                    cost = row[u + half];
                }
                double best = Double.POSITIVE_INFINITY;
                int bestPrev = 0;
                // Samples with no row, and the final sample, force offset 0 but can be reached
                // from any earlier offset. Elsewhere the offset moves by at most one slot per
                // sample.
                boolean unrestricted = row == null || k == m - 1;
                int lo = unrestricted ? -maxHalf : Math.max(-maxHalf, u - 1);
                int hi = unrestricted ? maxHalf : Math.min(maxHalf, u + 1);
                for (int prevOff = lo; prevOff <= hi; prevOff++) {
                    double c = cur[prevOff + maxHalf];
                    if (c == Double.POSITIVE_INFINITY) {
                        continue;
                    }
                    // Each slot of sideways movement adds a quarter of a block per block of
                    // spacing, which keeps the path from zig-zagging.
                    c += CELL_PENALTY * Math.abs(u - prevOff) * targetSpacing;
                    if (c < best) {
                        best = c;
                        bestPrev = prevOff;
                    }
                }
                if (best != Double.POSITIVE_INFINITY) {
                    nxt[u + maxHalf] = best + cost;
                    bk[u + maxHalf] = bestPrev;
                }
            }
            double[] tmp = cur;
            cur = nxt;
            nxt = tmp;
        }
        int[] bestOff = new int[m];
        int bestU = 0;
        // Backtrack from offset 0, which the last sample always takes.
        for (int k = m - 1; k >= 1; k--) {
            bestOff[k] = bestU;
            bestU = back[k][bestU + maxHalf];
        }
        final double SIGNAL_STEP = 0.25;
        double validShift = 0;
        for (int k = 1; k < m - 1; k++) {
            Pt p = points.get(k);
            double px = p.x();
            double pz = p.z();
            double gk = g[k];
            double profL = Double.NaN;
            double profR = Double.NaN;
            double[] row = off[k];
            if (row != null) {
                double nx = nxs[k];
                double nz = nzs[k];
                double half = halfD[k];
                int hh = halfS[k];
                int u = bestOff[k];
                double cand = 0;
                if (u != 0) {
                    double hm = row[u - 1 + hh];
                    double hc = row[u + hh];
                    double hp = row[u + 1 + hh];
                    double sub = 0;
                    if (!Double.isNaN(hm) && !Double.isNaN(hp)) {
                        // Parabola through three neighbouring slots. Its vertex is used only when
                        // the curve opens upward, and the shift is capped at half a slot. Example:
                        // hm 5, hc 3, hp 4 give a curvature of 3 and a shift of +0.17 slot, toward
                        // the lower side.
                        double curv = hm - 2 * hc + hp;
                        if (curv > 1.0e-9) {
                            sub = Math.max(-0.5, Math.min(0.5, 0.5 * (hm - hp) / curv));
                        }
                    }
                    cand = (u + sub) * targetSpacing;
                }
                // The shifted point must advance at least a quarter spacing along the local flow
                // past the last emitted point. Otherwise the previous shift is tried, then no
                // shift, so the path never stalls or steps back.
                if (cand != 0 || validShift != 0) {
                    Pt last = points3.get(points3.size() - 1);
                    double ux = dirXs[k];
                    double uz = dirZs[k];
                    double eps = SIGNAL_STEP * targetSpacing;
                    double s = cand;
                    double prog = (p.x() + nx * s - last.x()) * ux + (p.z() + nz * s - last.z()) * uz;
                    if (prog < eps) {
                        s = validShift;
                        prog = (p.x() + nx * s - last.x()) * ux + (p.z() + nz * s - last.z()) * uz;
                        if (prog < eps) {
                            s = 0;
                        }
                    }
                    cand = s;
                }
                validShift = cand;
                if (validShift != 0) {
                    px = p.x() + nx * validShift;
                    pz = p.z() + nz * validShift;
                    gk = sampleSurfaceHeight(sampler, cache, lakes, config, p.acc(), px, pz);
                }
                if (!estimate) {
                    // Bank heights are taken half a channel width either side of the shifted
                    // centre. They are read from the row when possible and sampled directly when
                    // the row gives NaN.
                    profL = interpolateSamples(row, hh, targetSpacing, validShift + half);
                    profR = interpolateSamples(row, hh, targetSpacing, validShift - half);
                }
                if (Double.isNaN(profL)) {
                    profL = sampleSurfaceHeight(sampler, cache, lakes, config, p.acc(), px + nx * half, pz + nz * half);
                }
                if (Double.isNaN(profR)) {
                    profR = sampleSurfaceHeight(sampler, cache, lakes, config, p.acc(), px - nx * half, pz - nz * half);
                }
            }
            // Heights never rise downstream and never drop below one block under sea level.
            double raw = Math.max(baseline, Math.min(previousY, gk));
            if (!wet[k] && !Double.isNaN(profL) && !Double.isNaN(profR)) {
                double bank = Math.min(profL, profR);
                // When the lower bank sits under the current height, the bed is cut down to it,
                // but by at most 6 blocks below the ground.
                if (bank > baseline && bank < raw) {
                    double carve = Math.max(bank, gk - 6.0);
                    raw = Math.min(raw, carve);
                }
            }
            // Upstream of the first lake, the bed is held at the lake's freeboard, still capped by
            // the previous height.
            if (firstWet >= 0 && k < firstWet) {
                double freeboard = lakeSurfaceHeight + RiverEngine.insetFor(widthForAccumulation(p.acc(), config), config);
                raw = Math.min(Math.max(raw, freeboard), previousY);
            }
            previousY = raw;
            points3.add(new Pt(px, pz, raw, p.acc()));
        }
        Pt end = points.get(m - 1);
        double endY = wet[m - 1] ? Math.min(previousY, g[m - 1]) : Math.min(previousY, end.y());
        points3.add(new Pt(end.x(), end.z(), endY, end.acc()));
        return points3;
    }

    /**
     * Linearly interpolates a lateral row at a block offset; {@code NaN} outside the row or if
     * either neighbouring slot is unknown.
     */
    private static double interpolateSamples(double[] row, int half, double targetSpacing, double slotF) {
        // slotF is in blocks. Example: spacing 2, slotF 5 gives 2.5, which blends slots 2 and 3
        // equally.
        double fractional = slotF / targetSpacing;
        if (fractional < -half || fractional > half) {
            return Double.NaN;
        }
        int a = Math.max(-half, (int) Math.floor(fractional));
        int b = Math.min(half, a + 1);
        double va = row[a + half];
        double vb = row[b + half];
        if (Double.isNaN(va) || Double.isNaN(vb)) {
            return Double.NaN;
        }
        return va + (vb - va) * (fractional - a);
    }

    private static List<Pt> snapProfileToValleys(List<Pt> base, TerrainSampler sampler,
                                                 ColumnCache cache, StreamsConfig config, boolean terminatesAtSea,
                                                 List<Lake> lakes) {
        int m = base.size();
        if (m < 2) {
            return base;
        }
        int valleySnapRadius = config.valleySnapRadius();
        // Probe step is an eighth of the snap radius, at least 1 block. Example: radius 12 probes
        // every 1.5 blocks, 17 positions in all.
        double probeStep = valleySnapRadius / 8.0;
        if (probeStep < 1.0) {
            probeStep = 1.0;
        }
        double baseline = config.seaLevel() - 1;
        List<Pt> result = new ArrayList<>(m);

        Pt start = base.get(0);
        double lakeHereS = lakeAwareSurfaceHeight(lakes, start.x(), start.z(), start.acc(), config);
        double startY = terminatesAtSea
                ? sampleSurfaceHeight(sampler, cache, lakes, config, start.acc(), start.x(), start.z())
                : (Double.isNaN(lakeHereS) ? start.y() : Math.max(start.y(), lakeHereS));
        result.add(new Pt(start.x(), start.z(), startY, start.acc()));
        double previousY = startY;

        for (int i = 1; i < m - 1; i++) {
            Pt prev = base.get(i - 1);
            Pt cur = base.get(i);
            Pt next = base.get(i + 1);
            double dx = next.x() - prev.x();
            double dz = next.z() - prev.z();
            double len = Math.hypot(dx, dz);

            double outX = cur.x();
            double outZ = cur.z();
            double aligned = sampleSurfaceHeight(sampler, cache, lakes, config, cur.acc(), cur.x(), cur.z());
            double bestShift = 0;
            // Points inside a lake, and points whose neighbours coincide, stay where they are.
            if (len > 1.0e-6 && Double.isNaN(findLakeLevelAt(lakes, cur.x(), cur.z()))) {
                double nx = -dz / len;
                double nz = dx / len;
                if (sampler.hasEstimate()) {
                    // Estimate mode: take the lowest estimated ground within the lateral band.
                    double bestH = cachedEstimate(sampler, cache, cur.x(), cur.z());
                    // The 1e-9 keeps +radius inside the loop despite floating-point drift in the
                    // step.
                    for (double off = -valleySnapRadius; off <= valleySnapRadius + 1.0e-9; off += probeStep) {
                        double sx = cur.x() + nx * off;
                        double sz = cur.z() + nz * off;
                        if (Math.abs(off) < 1.0e-9 || !Double.isNaN(findLakeLevelAt(lakes, sx, sz))) {
                            continue;
                        }
                        double h = cachedEstimate(sampler, cache, sx, sz);
                        if (h < bestH) {
                            bestH = h;
                            bestShift = off;
                        }
                    }
                    // A lowest point at the band edge is not taken, since the true low ground may
                    // lie beyond the band.
                    if (Math.abs(bestShift) > 1.0e-9 && Math.abs(bestShift) < valleySnapRadius - 1.0e-9) {
                        outX = cur.x() + nx * bestShift;
                        outZ = cur.z() + nz * bestShift;
                        aligned = sampleSurfaceHeight(sampler, cache, lakes, config, cur.acc(), outX, outZ);
                    }
                } else {
                    // Otherwise probe the surface height along the local normal.
                    for (double off = -valleySnapRadius; off <= valleySnapRadius + 1.0e-9; off += probeStep) {
                        if (Math.abs(off) < 1.0e-9) {
                            continue;
                        }
                        double sx = cur.x() + nx * off;
                        double sz = cur.z() + nz * off;
                        double h = sampleSurfaceHeight(sampler, cache, lakes, config, cur.acc(), sx, sz);
                        if (h < aligned) {
                            aligned = h;
                            bestShift = off;
                        }
                    }
                    // When the lowest point is at the band edge, the centre is kept and its own
                    // height restored.
                    if (Math.abs(bestShift) < valleySnapRadius - 1.0e-9) {
                        outX = cur.x() + nx * bestShift;
                        outZ = cur.z() + nz * bestShift;
                    } else {
                        aligned = sampleSurfaceHeight(sampler, cache, lakes, config, cur.acc(), cur.x(), cur.z());
                    }
                }
            }

            double y = Math.max(baseline, Math.min(previousY, aligned));
            if (SEGDUMP_TARGET != null && isNearDebugTarget(cur.x(), cur.z())) {
                // The extra surface sample here feeds only the log line.
                Constants.LOG.info("[SR-SEGDUMP] snap@({},{}) coarse={} centreGround={} bh={} "
                                + "at k={} -> ({},{}) prev={} grade={}",
                        String.format(Locale.ROOT, "%.1f", cur.x()),
                        String.format(Locale.ROOT, "%.1f", cur.z()),
                        String.format(Locale.ROOT, "%.2f", cur.y()),
                        String.format(Locale.ROOT, "%.2f",
                                sampleSurfaceHeight(sampler, cache, lakes, config, cur.acc(), cur.x(), cur.z())),
                        String.format(Locale.ROOT, "%.2f", aligned),
                        String.format(Locale.ROOT, "%.1f", bestShift),
                        String.format(Locale.ROOT, "%.1f", outX),
                        String.format(Locale.ROOT, "%.1f", outZ),
                        String.format(Locale.ROOT, "%.2f", previousY),
                        String.format(Locale.ROOT, "%.2f", y));
            }
            previousY = y;
            result.add(new Pt(outX, outZ, y, cur.acc()));
        }

        Pt end = base.get(m - 1);
        result.add(new Pt(end.x(), end.z(), Math.min(previousY, end.y()), end.acc()));
        return result;
    }

    /**
     * Returns the higher of the ground and any lake surface plus inset; ground alone when no lake
     * is near.
     */
    private static double sampleSurfaceHeight(TerrainSampler sampler, ColumnCache cache,
                                              List<Lake> lakes, StreamsConfig config, double acc, double x, double z) {
        double ground = cachedGroundHeight(sampler, cache, x, z);
        double lake = lakeAwareSurfaceHeight(lakes, x, z, acc, config);
        return Double.isNaN(lake) ? ground : Math.max(ground, lake);
    }

    private static double lakeAwareSurfaceHeight(List<Lake> lakes, double x, double z,
                                                 double acc, StreamsConfig config) {
        double lakeLevel = findLakeLevelAt(lakes, x, z);
        if (Double.isNaN(lakeLevel)) {
            // Falls back to any lake with a wet cell within 4 blocks.
            lakeLevel = findNearbyLakeLevel(lakes, x, z, 4.0);
            if (Double.isNaN(lakeLevel)) {
                return Double.NaN;
            }
        }
        double inset = RiverEngine.insetFor(widthForAccumulation(acc, config), config);
        return lakeLevel + inset;
    }

    /**
     * Returns the lowest level among lakes with a wet cell inside the maxDist circle, or NaN when
     * there is none or the list is empty.
     */
    private static double findNearbyLakeLevel(List<Lake> lakes, double x, double z, double maxDist) {
        int cx = (int) Math.floor(x);
        int cz = (int) Math.floor(z);

        int step = (int) Math.ceil(maxDist);
        double best = Double.NaN;

        for (Lake lake : lakes) {
            // Cheap prefilter in lake cells. Example: step 4 at spacing 4 allows 1 + reachCells +
            // 2.
            if (!lake.coversWithin(cx, cz, step / Math.max(1, lake.spacing()) + lake.reachCells() + 2)) {
                continue;
            }
            for (int dz = -step; dz <= step; dz++) {
                for (int dx = -step; dx <= step; dx++) {
                    if (dx * dx + dz * dz <= maxDist * maxDist
                            && lake.wetAt(cx + dx, cz + dz)) {
                        if (Double.isNaN(best) || lake.level() < best) {
                            best = lake.level();
                        }
                        // One wet cell settles this lake; move on to the next one.
                        dz = step;
                        // Together with dz = step, this exits both loops for this lake.
                        break;
                    }
                }
            }
        }

        return best;
    }

    private static double findLakeLevelAt(List<Lake> lakes, double x, double z) {
        // floor maps negative coordinates down, so -0.5 falls in block -1.
        int cx = (int) Math.floor(x);
        int cz = (int) Math.floor(z);

        // Where lakes overlap, the first in list order decides the level.
        for (Lake lake : lakes) {
            if (lake.wetAt(cx, cz)) {
                return lake.level();
            }
        }
        return Double.NaN;
    }

    private static List<Pt> smoothWaterProfile(List<Pt> centerline, TerrainSampler terrain,
                                               ColumnCache colCache, StreamsConfig config, List<Lake> lakes) {
        final int segmentCount = centerline.size();
        // With fewer than 3 points there is no interior to smooth, and the input list is returned.
        if (segmentCount < 3) {
            return centerline;
        }
        final double seaFloor = config.seaLevel() - 1;
        final double[] dryElevation = new double[segmentCount];
        final boolean[] hasLakeLevel = new boolean[segmentCount];
        final double[] along = new double[segmentCount];
        final double[] lakeLevel = new double[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            dryElevation[i] = cachedGroundHeight(terrain, colCache, centerline.get(i).x(), centerline.get(i).z());
            lakeLevel[i] = findLakeLevelAt(lakes, centerline.get(i).x(), centerline.get(i).z());
            along[i] = i == 0 ? 0.0 : along[i - 1] + Math.hypot(
                centerline.get(i).x() - centerline.get(i - 1).x(), centerline.get(i).z() - centerline.get(i - 1).z());
        }
        int firstWet = -1;
        int lastWet = -1;
        for (int i = 0; i < segmentCount; i++) {
            if (!Double.isNaN(lakeLevel[i])) {
                if (firstWet < 0) {
                    firstWet = i;
                }
                // Two lake hits at the same level and at most 24 units apart along the path are
                // bridged, so a short dry gap between them is filled at that level instead of
                // dipping.
                if (lastWet >= 0 && lakeLevel[lastWet] == lakeLevel[i] && along[i] - along[lastWet] <= 24.0) {
                    for (int j = lastWet + 1; j < i; j++) {
                        lakeLevel[j] = lakeLevel[i];
                    }
                }
                lastWet = i;
            }
        }
        if (lastWet >= 0) {
            final double bed = lakeLevel[lastWet];
            // Past the last lake hit the level carries on for at most 8 units, and only while the
            // ground stays no more than 1 below it.
            for (int i = lastWet + 1; i < segmentCount && along[i] - along[lastWet] <= 8.0
                && dryElevation[i] >= bed - 1.0; i++) {
                lakeLevel[i] = bed;
            }
        }
        final double firstLakeLevel = firstWet >= 0 ? lakeLevel[firstWet] : Double.NaN;
        final double[] surface = new double[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            hasLakeLevel[i] = !Double.isNaN(lakeLevel[i]);
            surface[i] = hasLakeLevel[i]
                ? lakeLevel[i] + RiverEngine.insetFor(widthForAccumulation(centerline.get(i).acc(), config), config)
                : Double.NaN;
            if (hasLakeLevel[i]) {
                // Lake points get at least the lake surface as their ground, so the cap in target
                // cannot push the water below it.
                dryElevation[i] = Math.max(dryElevation[i], surface[i]);
            }
        }
        final List<Pt> smoothed = new ArrayList<>(segmentCount);
        final Pt source = centerline.get(0);
        // With no lake anywhere, firstWet is -1 and the source keeps its own y; with the lake
        // starting later, the source is lifted to that lake's surface.
        final double sourceY = hasLakeLevel[0] ? Math.max(source.y(), surface[0])
            : firstWet > 0 ? Math.max(source.y(), firstLakeLevel
            + RiverEngine.insetFor(widthForAccumulation(source.acc(), config), config))
            : source.y();
        smoothed.add(new Pt(source.x(), source.z(), sourceY, source.acc()));
        double above = sourceY;
        // Each interior level is capped by the previous one through `above`, so the profile never
        // rises downstream unless the previous level is already below seaFloor.
        for (int i = 1; i < segmentCount - 1; i++) {
            final Pt prev = centerline.get(i - 1);
            final Pt point = centerline.get(i);
            final Pt next = centerline.get(i + 1);
            final double groundY = dryElevation[i];
            final double target;
            if (hasLakeLevel[i]) {
                target = Math.max(seaFloor, Math.min(above, groundY));
            } else {
                target = Math.max(seaFloor, Math.min(above, Math.min(point.y(), groundY)));
            }
            double surfaceY = Double.NaN;
            final double chordX = next.x() - prev.x();
            final double chordZ = next.z() - prev.z();
            final double chord = Math.hypot(chordX, chordZ);
            // A NaN surfaceY fails the `surfaceY > seaFloor` test below, so points on a lake or
            // with a degenerate chord skip banking.
            if (chord > 1.0e-6 && !hasLakeLevel[i]) {
                final double perpX = -chordZ / chord;
                final double perpZ = chordX / chord;
                final double farOffset = widthForAccumulation(point.acc(), config) + 2.0;
                surfaceY = Math.min(
                    sampleSurfaceHeight(
                        terrain,
                        colCache,
                        lakes,
                        config,
                        point.acc(),
                        point.x() + perpX * farOffset,
                        point.z() + perpZ * farOffset
                    ),
                    sampleSurfaceHeight(
                        terrain,
                        colCache,
                        lakes,
                        config,
                        point.acc(),
                        point.x() - perpX * farOffset,
                        point.z() - perpZ * farOffset
                    )
                );
            }
            double banked = target;
            if (surfaceY > seaFloor) {
                // The level may sink at most 6 below local ground, unless the lower of the two
                // side samples sits higher than that.
                banked = Math.min(target, Math.max(surfaceY, groundY - 6.0));
            }
            // Points upstream of the first lake are raised to that lake's surface but never above
            // the previous level.
            if (firstWet >= 0 && i < firstWet) {
                double prefill = firstLakeLevel + RiverEngine.insetFor(widthForAccumulation(point.acc(), config), config);
                banked = Math.min(Math.max(banked, prefill), above);
            }
            above = banked;
            smoothed.add(new Pt(point.x(), point.z(), banked, point.acc()));
        }
        final Pt end = centerline.get(segmentCount - 1);
        final double confluenceY = hasLakeLevel[segmentCount - 1]
            ? Math.min(above, dryElevation[segmentCount - 1])
            : Math.min(above, end.y());
        smoothed.add(new Pt(end.x(), end.z(), confluenceY, end.acc()));
        return smoothed;
    }

    private static List<Pt> clampStartToTerrain(List<Pt> path, TerrainSampler terrain, ColumnCache colCache) {
        if (path.size() < 2) {
            return path;
        }
        final Pt start = path.get(0);
        final double groundY = cachedGroundHeight(terrain, colCache, start.x(), start.z());
        // Only a start above the ground is lowered; otherwise the same list comes back uncopied.
        final double clamped = Math.min(start.y(), groundY);
        if (clamped >= start.y()) {
            return path;
        }
        final List<Pt> clampedPath = new ArrayList<>(path);
        clampedPath.set(0, new Pt(start.x(), start.z(), clamped, start.acc()));
        return clampedPath;
    }

    private static List<Pt> relaxToLowerTerrain(List<Pt> centerline, TerrainSampler terrain,
                                                ColumnCache colCache, StreamsConfig config) {
        final int segmentCount = centerline.size();
        if (segmentCount < 3) {
            return centerline;
        }
        final double grid = config.gridSpacing();
        final double probeStep = Math.max(1.0, grid / 8.0);
        final List<Pt> relaxed = new ArrayList<>(segmentCount);
        relaxed.add(centerline.get(0));
        for (int i = 1; i < segmentCount - 1; i++) {
            final Pt prev = centerline.get(i - 1);
            final Pt point = centerline.get(i);
            final Pt next = centerline.get(i + 1);
            final double chordX = next.x() - prev.x();
            final double chordZ = next.z() - prev.z();
            final double chord = Math.hypot(chordX, chordZ);
            if (chord < 1.0e-6) {
                relaxed.add(point);
                continue;
            }
            final double perpX = -chordZ / chord;
            final double perpZ = chordX / chord;
            final double banksAt = widthForAccumulation(point.acc(), config) + 3.0;
            final double bank = Math.min(
                cachedGroundHeight(terrain, colCache, point.x() - perpX * banksAt, point.z() - perpZ * banksAt),
                cachedGroundHeight(terrain, colCache, point.x() + perpX * banksAt, point.z() + perpZ * banksAt)
            );
            // Only points whose lower bank, at half-width plus 3 to either side, lies below the
            // water level are moved.
            if (bank >= point.y()) {
                relaxed.add(point);
                continue;
            }
            final boolean useEstimate = terrain.hasEstimate();
            double best = useEstimate
                ? cachedEstimate(terrain, colCache, point.x(), point.z())
                : cachedGroundHeight(terrain, colCache, point.x(), point.z());
            double bestShift = 0.0;
            // With grid 16 the step is 2, giving 17 probes from -16 to 16; the 1e-9 slack keeps
            // the last probe despite accumulated rounding.
            for (double shift = -grid; shift <= grid + 1.0e-9; shift += probeStep) {
                final double h = useEstimate
                    ? cachedEstimate(terrain, colCache, point.x() + perpX * shift, point.z() + perpZ * shift)
                    : cachedGroundHeight(terrain, colCache, point.x() + perpX * shift, point.z() + perpZ * shift);
                if (h < best) {
                    best = h;
                    bestShift = shift;
                }
            }
            // A shift is taken only strictly inside the probe range; a minimum at ±grid, at the
            // edge of the search, leaves the point in place.
            if (Math.abs(bestShift) > 1.0e-9 && Math.abs(bestShift) < grid - 1.0e-9) {
                relaxed.add(new Pt(point.x() + perpX * bestShift, point.z() + perpZ * bestShift,
                    point.y(), point.acc()));
            } else {
                relaxed.add(point);
            }
        }
        relaxed.add(centerline.get(segmentCount - 1));
        return relaxed;
    }

    private static double groundHeightAt(TerrainSampler terrain, double x, double z) {
        // Coordinates are rounded to the nearest integer column, like in the cached lookups.
        return terrain.groundHeight((int) Math.round(x), (int) Math.round(z));
    }

    private static double countedGroundHeight(TerrainSampler terrain, Map<Long, Double> colCache,
                                              double x, double z, LongAdder counter) {
        // The counter increments on every call, cache hits included.
        counter.increment();
        return mappedGroundHeight(terrain, colCache, x, z);
    }

    private static double cachedGroundHeight(TerrainSampler terrain, ColumnCache colCache, double x, double z) {
        final int ix = (int) Math.round(x);
        final int iz = (int) Math.round(z);
        final long key = ColumnKey.of(ix, iz);
        // NaN marks a miss, so a stored NaN height is looked up again from terrain on every call.
        final double cached = colCache.get(key, Double.NaN);
        if (!Double.isNaN(cached)) {
            return cached;
        }
        final double height = terrain.groundHeight(ix, iz);
        colCache.put(key, height);
        return height;
    }

    private static double mappedGroundHeight(TerrainSampler terrain, Map<Long, Double> colCache, double x, double z) {
        final int ix = (int) Math.round(x);
        final int iz = (int) Math.round(z);
        final long key = ColumnKey.of(ix, iz);
        final Double cached = colCache.get(key);
        if (cached != null) {
            return cached;
        }
        final double height = terrain.groundHeight(ix, iz);
        colCache.put(key, height);
        return height;
    }

    private static double cachedEstimate(TerrainSampler terrain, ColumnCache colCache, double x, double z) {
        final int ix = (int) Math.round(x);
        final int iz = (int) Math.round(z);
        // Estimates share colCache with ground heights, so their key comes from the packed column
        // with bit 62 flipped.
        final long key = ColumnKey.mix(ColumnKey.pack(ix, iz) ^ (1L << 62));
        final double cached = colCache.get(key, Double.NaN);
        if (!Double.isNaN(cached)) {
            return cached;
        }
        final double estimate = terrain.estimate(ix, iz);
        colCache.put(key, estimate);
        return estimate;
    }

    private static List<Pt> resampleByStep(List<Pt> polyline, double step) {
        // A step below 1 would flood the list with points, so the polyline is returned unchanged.
        if (polyline.size() < 2 || step < 1.0) {
            return polyline;
        }
        final List<Pt> resampled = new ArrayList<>();
        for (int i = 0; i < polyline.size() - 1; i++) {
            final Pt a = polyline.get(i);
            final Pt b = polyline.get(i + 1);
            resampled.add(a);
            final double segmentLength = Math.hypot(b.x() - a.x(), b.z() - a.z());
            // A segment of length 10 with step 4 gets 2 probes at t = 0.4 and 0.8; a zero-length
            // segment gets none.
            final int probes = (int) Math.floor(segmentLength / step);
            for (int k = 1; k <= probes; k++) {
                final double probeT = (k * step) / segmentLength;
                // A probe landing exactly on b is skipped, because b is added as the next
                // segment's start or as the final point.
                if (probeT < 1.0) {
                    resampled.add(interpolatePoint(a, b, probeT));
                }
            }
        }
        resampled.add(polyline.get(polyline.size() - 1));
        return resampled;
    }

    private static List<Pt> addMeanderTail(List<Pt> path, List<Pt> straightPath, long seed, int regionId, StreamsConfig config) {
        final int knee = straightPath.size();
        // The tail is bent only when path extends straightPath and shares the very same vertex
        // object at knee-1; otherwise path is returned as is.
        if (path == straightPath || knee < 1 || path.size() <= knee
            || path.get(knee - 1) != straightPath.get(knee - 1)) {
            return path;
        }
        // Resample the tail beyond the shared prefix more finely before bending it.
        final List<Pt> extended = new ArrayList<>(path.subList(knee - 1, path.size()));
        final List<Pt> fine = resampleByStep(extended, config.gridSpacing() * 0.4);
        final List<Pt> blended = new ArrayList<>(knee - 1 + fine.size());
        blended.addAll(path.subList(0, knee - 1));
        blended.addAll(fine);
        final int blendedKnee = knee - 1;
        final int vertexCount = blended.size();

        final double[] along = new double[vertexCount];
        for (int i = 1; i < vertexCount; i++) {
            along[i] = along[i - 1] + Math.hypot(blended.get(i).x() - blended.get(i - 1).x(),
                blended.get(i).z() - blended.get(i - 1).z());
        }
        final double totalLength = along[vertexCount - 1];
        // A path of no length has nothing to bend.
        if (totalLength <= 1.0e-6) {
            return path;
        }
        final double amplitude = config.gridSpacing() * config.meanderStrength();
        // The salts 11 to 13 match addMeander, so both produce the same weave for one seed and
        // region.
        final double phase0 = Hashing.unit(seed, regionId, 11L) * Math.PI * 2.0;
        final double phase1 = Hashing.unit(seed, regionId, 12L) * Math.PI * 2.0;
        final double phase2 = Hashing.unit(seed, regionId, 13L) * Math.PI * 2.0;

        final List<Pt> meandered = new ArrayList<>(vertexCount);
        for (int i = 0; i <= blendedKnee; i++) {
            meandered.add(blended.get(i));
        }
        for (int i = blendedKnee + 1; i < vertexCount - 1; i++) {
            final Pt prev = blended.get(i - 1);
            final Pt point = blended.get(i);
            final Pt next = blended.get(i + 1);
            final double chordX = next.x() - prev.x();
            final double chordZ = next.z() - prev.z();
            final double chord = Math.hypot(chordX, chordZ);
            if (chord < 1.0e-6) {
                meandered.add(point);
                continue;
            }
            final double perpX = -chordZ / chord;
            final double perpZ = chordX / chord;
            final double taper = Math.sin(Math.PI * along[i] / totalLength);
            // shelf ramps the offset from 0 at the knee up to full strength one grid spacing
            // later, so the shared prefix joins without a kink.
            final double shelf = Math.min(1.0, (along[i] - along[blendedKnee]) / Math.max(1.0, config.gridSpacing()));
            // flat falls to 0 once the height change across the chord reaches its length, so steep
            // stretches are not shifted sideways.
            final double flat = Math.max(0.0, 1.0 - Math.abs(prev.y() - next.y()) / chord / UNIT);
            // The weights 0.5, 0.3 and 0.2 sum to 1, so |weave| <= 1 and the offset never exceeds
            // amplitude.
            final double weave = 0.5 * Math.sin(along[i] * 0.03 + phase0)
                + 0.3 * Math.sin(along[i] * 0.07 + phase1)
                + 0.2 * Math.sin(along[i] * 0.017 + phase2);
            final double offset = amplitude * taper * shelf * flat * weave;
            meandered.add(new Pt(point.x() + perpX * offset, point.z() + perpZ * offset,
                point.y(), point.acc()));
        }
        meandered.add(blended.get(vertexCount - 1));
        return meandered;
    }

    private static List<Pt> addMeander(List<Pt> path, long seed, int regionId, StreamsConfig config) {
        final int vertexCount = path.size();
        if (vertexCount < 3) {
            return path;
        }
        final double amplitude = config.gridSpacing() * config.meanderStrength();
        final double phase0 = Hashing.unit(seed, regionId, 11L) * Math.PI * 2.0;
        final double phase1 = Hashing.unit(seed, regionId, 12L) * Math.PI * 2.0;
        final double phase2 = Hashing.unit(seed, regionId, 13L) * Math.PI * 2.0;
        final double[] along = new double[vertexCount];
        for (int i = 1; i < vertexCount; i++) {
            along[i] = along[i - 1]
                + Math.hypot(path.get(i).x() - path.get(i - 1).x(), path.get(i).z() - path.get(i - 1).z());
        }
        final List<Pt> meandered = new ArrayList<>(vertexCount);
        meandered.add(path.get(0));
        for (int i = 1; i < vertexCount - 1; i++) {
            final Pt prev = path.get(i - 1);
            final Pt point = path.get(i);
            final Pt next = path.get(i + 1);
            final double chordX = next.x() - prev.x();
            final double chordZ = next.z() - prev.z();
            final double chord = Math.hypot(chordX, chordZ);
            if (chord < 1.0e-6) {
                meandered.add(point);
                continue;
            }
            final double perpX = -chordZ / chord;
            final double perpZ = chordX / chord;
            // The envelope uses the vertex index, not distance, and is 0 at both ends, so the
            // endpoints stay fixed.
            final double envelope = Math.sin(Math.PI * i / (vertexCount - 1));
            final double flat = Math.max(0.0, 1.0 - Math.abs(prev.y() - next.y()) / chord / UNIT);
            final double weave = 0.5 * Math.sin(along[i] * 0.03 + phase0)
                + 0.3 * Math.sin(along[i] * 0.07 + phase1)
                + 0.2 * Math.sin(along[i] * 0.017 + phase2);
            final double offset = amplitude * envelope * flat * weave;
            meandered.add(new Pt(point.x() + perpX * offset, point.z() + perpZ * offset,
                point.y(), point.acc()));
        }
        meandered.add(path.get(vertexCount - 1));
        return meandered;
    }

    private static List<Pt> removeShortcuts(List<Pt> path, StreamsConfig config) {
        final int vertexCount = path.size();
        if (vertexCount < 4) {
            return path;
        }
        final double[] along = new double[vertexCount];
        final double[] halfWidth = new double[vertexCount];
        halfWidth[0] = widthForAccumulation(path.get(0).acc(), config);
        for (int i = 1; i < vertexCount; i++) {
            along[i] = along[i - 1]
                + Math.hypot(path.get(i).x() - path.get(i - 1).x(), path.get(i).z() - path.get(i - 1).z());
            halfWidth[i] = widthForAccumulation(path.get(i).acc(), config);
        }
        // The copy is made only on the first cut, so an unchanged path is returned as the same
        // list.
        List<Pt> cut = null;
        int i = 0;
        while (i < vertexCount) {
            final Pt anchor = path.get(i);
            int escape = -1;
            for (int j = i + 2; j < vertexCount; j++) {
                // A later vertex that is close in a straight line but far along the path closes a loop.
                final double reach = 2.0 * Math.max(halfWidth[i], halfWidth[j]) + 2.0;
                final double overlap = along[j] - along[i];
                // The search window is max(48, 12 * reach) along the path; for half-widths of 2,
                // reach is 6 and the window is 72.
                if (overlap > Math.max(48.0, 12.0 * reach)) {
                    break;
                }
                final Pt aimed = path.get(j);
                final double deltaX = aimed.x() - anchor.x();
                final double deltaZ = aimed.z() - anchor.z();
                final double chordSq = deltaX * deltaX + deltaZ * deltaZ;
                // A loop needs the straight gap under reach while the path between is longer than
                // that gap by more than reach.
                if (chordSq < reach * reach && overlap - Math.sqrt(chordSq) > reach) {
                    escape = j;
                }
            }
            // escape holds the farthest qualifying j, and it is always at least 2, so `> 0` means
            // a loop was found; the vertices strictly between i and escape are dropped.
            if (escape > 0) {
                if (cut == null) {
                    cut = new ArrayList<>(vertexCount);
                    cut.addAll(path.subList(0, i));
                }
                cut.add(anchor);
                OXBOW_CUTOFFS.incrementAndGet();
                i = escape;
                continue;
            }
            if (cut != null) {
                cut.add(anchor);
            }
            i++;
        }
        return cut == null ? path : cut;
    }

    private static List<Pt> chaikinSmooth(List<Pt> polyline, int passes) {
        List<Pt> current = polyline;
        // Each pass turns n points into 2(n - 1) + 2 and keeps both endpoints; the loop stops
        // early when fewer than 3 points remain.
        for (int iteration = 0; iteration < passes && current.size() >= 3; iteration++) {
            final List<Pt> next = new ArrayList<>(current.size() * 2);
            next.add(current.get(0));
            for (int i = 0; i < current.size() - 1; i++) {
                next.add(interpolatePoint(current.get(i), current.get(i + 1), 0.25));
                next.add(interpolatePoint(current.get(i), current.get(i + 1), 0.75));
            }
            next.add(current.get(current.size() - 1));
            current = next;
        }
        return current;
    }

    private static Pt interpolatePoint(Pt a, Pt b, double t) {
        return new Pt(
            a.x() + (b.x() - a.x()) * t,
            a.z() + (b.z() - a.z()) * t,
            a.y() + (b.y() - a.y()) * t,
            a.acc() + (b.acc() - a.acc()) * t
        );
    }

    private static List<Pt> dropCloseNeighbors(List<Pt> polyline) {
        if (polyline.size() < 3) {
            return polyline;
        }
        final List<Pt> compact = new ArrayList<>(polyline.size());
        compact.add(polyline.get(0));
        for (int i = 1; i < polyline.size(); i++) {
            final Pt candidate = polyline.get(i);
            final Pt previous = compact.get(compact.size() - 1);
            final boolean finalPoint = i == polyline.size() - 1;
            // Points within 0.25 horizontally of the last kept point are dropped, but the final
            // point is always kept.
            if (Math.hypot(candidate.x() - previous.x(), candidate.z() - previous.z()) < 0.25) {
                // The last kept point is replaced by the final one unless it is the first point,
                // which must stay.
                if (finalPoint && compact.size() >= 2) {
                    compact.set(compact.size() - 1, candidate);
                } else if (finalPoint) {
                    compact.add(candidate);
                }
            } else {
                compact.add(candidate);
            }
        }
        return compact;
    }

    private static void emitSegments(List<Pt> rawPath, StreamsConfig config, List<RiverSegment> out,
                                    boolean widenMouth, WetnessSampler wetness, long seed, int chainIndex, boolean endsAtSea) {
        final List<Pt> path = dropCloseNeighbors(rawPath);
        final double mouthLength = widenMouth ? config.gridSpacing() * 1.5 : 0.0;
        final HydraulicGeometry geometry = config.hydraulics();
        // Widths are computed on the already thinned path, so index i and nodes + i line up with
        // its vertices.
        if (geometry != null && geometry.shapesNetwork()) {
            // The array holds a half-width per node, followed by a speed per node.
            final double[] widths = computeReachWidths(path, config, geometry, wetness, seed, chainIndex, endsAtSea);
            final int nodes = path.size();
            double arc = 0.0;
            for (int i = 0; i < path.size() - 1; i++) {
                final Pt a = path.get(i);
                final Pt b = path.get(i + 1);
                final double dist = Math.hypot(b.x() - a.x(), b.z() - a.z());
                final double startHalf = widths[i] * ratioCapped(arc, mouthLength);
                final double endHalf = widths[i + 1] * ratioCapped(arc + dist, mouthLength);
                out.add(new RiverSegment(a.x(), a.z(), a.y(), startHalf, b.x(), b.z(), b.y(), endHalf,
                    widths[nodes + i], widths[nodes + i + 1]));
                arc += dist;
            }
            return;
        }
        double arc = 0.0;
        for (int i = 0; i < path.size() - 1; i++) {
            final Pt a = path.get(i);
            final Pt b = path.get(i + 1);
            final double dist = Math.hypot(b.x() - a.x(), b.z() - a.z());
            final double startHalf = widthForAccumulation(a.acc(), config) * ratioCapped(arc, mouthLength);
            final double endHalf = widthForAccumulation(b.acc(), config) * ratioCapped(arc + dist, mouthLength);
            // Without hydraulics both ends share one speed derived from the segment's slope.
            final double drop = dist > 1.0e-9 ? Math.abs(a.y() - b.y()) / dist : 0.0;
            final double handDrawnSpeed = FlowSpeed.forReach(drop, 1.0, 1.0);
            out.add(new RiverSegment(a.x(), a.z(), a.y(), startHalf, b.x(), b.z(), b.y(), endHalf,
                handDrawnSpeed, handDrawnSpeed));
            arc += dist;
        }
    }

    // Returns the reach widths in the first half of the array and the flow speeds in the second half.
    private static double[] computeReachWidths(List<Pt> pts, StreamsConfig cfg,
                                               HydraulicGeometry geom, WetnessSampler wetness,
                                               long seed, int chainIndex, boolean endsAtSea) {
        int n = pts.size();
        double[] cum = new double[n];
        for (int i = 1; i < n; i++) {
            cum[i] = cum[i - 1] + Math.hypot(pts.get(i).x() - pts.get(i - 1).x(),
                                            pts.get(i).z() - pts.get(i - 1).z());
        }
        double chainLen = cum[n - 1];
        // The phases come from the seed and chain index, so the same chain always gets the same
        // width pattern.
        double phaseA = Hashing.unit(seed, chainIndex, 21L) * Math.PI * 2.0;
        double phaseB = Hashing.unit(seed, chainIndex, 22L) * Math.PI * 2.0;

        double[] wetF = new double[n];
        double[] cohF = new double[n];
        sampleBankFactors(pts, cum, wetness, wetF, cohF, geom);

        // Precondition: pts is not empty, or cum[n - 1] above fails.
        double[] out = new double[2 * n];
        double flatRun = 0.0;
        int lo = 0, hi = 0;
        for (int i = 0; i < n; i++) {
            while (lo < i && cum[i] - cum[lo] > 8.0) lo++;
            while (hi < n - 1 && cum[hi + 1] - cum[i] <= 8.0) hi++;
            double run = cum[hi] - cum[lo];
            double lrSlope = run > 1e-6 ? Math.abs(pts.get(lo).y() - pts.get(hi).y()) / run : 0.0;

            // The slope saturates at 0.12, so this factor runs from 1 + 0.3·widthSlope when flat
            // down to 1 − 0.3·widthSlope when steep.
            double slopeLocal = Math.min(1.0, lrSlope / 0.12);
            double m = 1.0;
            if (geom.widthSlope() > 0.0) {
                m *= 1.0 + geom.widthSlope() * 0.30 * (1.0 - 2.0 * slopeLocal);
                m *= 1.0 + geom.widthSlope() * 0.15 * (1.0 - 2.0 * cohF[i]);
            }
            if (geom.widthClimate() > 0.0) {
                m *= 1.0 + geom.widthClimate() * 0.25 * (2.0 * wetF[i] - 1.0);
            }
            if (geom.widthVariation() > 0.0) {
                // The wavelengths are about 140 and 571 blocks. The phase stays within −1..1, so
                // the factor stays within 1 ± 0.18·widthVariation.
                double phase = 0.6 * Math.sin(cum[i] * 0.045 + phaseA) + 0.4 * Math.sin(cum[i] * 0.011 + phaseB);
                m *= 1.0 + geom.widthVariation() * 0.18 * phase;
            }

            double step = (i > 0) ? cum[i] - cum[i - 1] : 0.0;
            // This is the distance run over consecutive flat points (slope at most 0.03). One
            // steeper point resets it to zero.
            flatRun = (lrSlope <= 0.03) ? flatRun + step : 0.0;
            double cohExc = Math.max(0.0, Math.min(1.0, (0.6 - cohF[i]) / 0.6));

            double baseW = widthForAccumulation(pts.get(i).acc(), cfg);

            double braidBoost = 0.0;
            if (geom.widthSlope() > 0.0) {
                double flatness = Math.max(0.0, 1.0 - lrSlope / 0.04);
                double wetInter = Math.min(1.0, flatRun / 64.0);
                // Points within one block of sea level count as fully flat and wet.
                if (pts.get(i).y() <= cfg.seaLevel() + 1) {
                    flatness = 1.0;
                    wetInter = 1.0;
                }
                double intensity = cohExc * flatness * wetInter * Math.sqrt(geom.widthSlope());
                double w = Math.sqrt(intensity);
                double single = 2.0 * baseW * cfg.streamDepth();
                double braid = single * (1.0 - w) + HydraulicGeometry.braidFloor(single) * w;
                double continuity = 2.0 / 3.0 + (1.0 - 2.0 / 3.0) * w;
                if (braid > 1e-6) {
                    // The boost is clamped to 0..2.5. The 0.2 floor keeps the divisor away from
                    // zero when the bar share nears 1.
                    braidBoost = Math.max(0.0, Math.min(2.5, single * (2.0 / 3.0)
                            / (braid * continuity * Math.max(0.2, 1.0 - HydraulicGeometry.expectedBarShare(intensity))) - 1.0));
                }
            }
            if (geom.deltaMouths() > 0.0 && endsAtSea) {
                double toSea = chainLen - cum[i];
                if (toSea < 64.0) {
                    double ramp = 1.0 - toSea / 64.0;
                    // Smoothstep over the last 64 blocks. For example, 32 blocks from the sea
                    // gives ramp 0.5, which stays 0.5.
                    ramp = ramp * ramp * (3.0 - 2.0 * ramp);
                    double flatRunRamp = Math.min(1.0, flatRun / 32.0);
                    braidBoost = Math.max(braidBoost, geom.deltaMouths() * 2.0 * ramp * flatRunRamp * cohExc);
                }
            }
            m *= 1.0 + braidBoost;
            double width = baseW * m;
            // If baseWidth exceeds maxWidth, baseWidth wins.
            double floor = Math.max(cfg.baseWidth(), Math.min(cfg.maxWidth(), width));
            out[i] = limitWidthToInset(floor, baseW, cfg);
            out[n + i] = FlowSpeed.forReach(lrSlope, out[i], baseW);
        }
        return out;
    }

    private static void sampleBankFactors(List<Pt> pts, double[] cum, WetnessSampler wetness,
                                          double[] wetF, double[] cohF, HydraulicGeometry geom) {
        boolean needWet = geom.widthClimate() > 0.0;
        boolean needCoh = geom.widthSlope() > 0.0 || geom.deltaMouths() > 0.0;
        double lastWet = 0.5;
        double lastCoh = 1.0;
        double nextSampleAt = 0.0;
        for (int i = 0; i < pts.size(); i++) {
            // Samples are taken every 32 blocks of chain length, always at the first point, and
            // points in between reuse the last sample. A factor that is not needed stays at 0.5
            // for wetness or 1.0 for cohesion.
            if (cum[i] >= nextSampleAt) {
                var p = pts.get(i);
                int x = (int) Math.round(p.x());
                int z = (int) Math.round(p.z());
                int y = (int) Math.round(p.y());
                if (needWet) lastWet = Math.max(0.0, Math.min(1.0, wetness.wetness(x, y, z)));
                if (needCoh) lastCoh = Math.max(0.0, Math.min(1.0, wetness.cohesion(x, y, z)));
                nextSampleAt = cum[i] + 32.0;
            }
            wetF[i] = lastWet;
            cohF[i] = lastCoh;
        }
    }

    private static double limitWidthToInset(double width, double baseWidth, StreamsConfig cfg) {
        int inset = RiverEngine.insetFor(baseWidth, cfg);
        // A width that keeps the baseWidth's inset is returned unchanged.
        if (RiverEngine.insetFor(width, cfg) == inset) {
            return width;
        }
        if (width < baseWidth) {
            return insetThresholdWidth(baseWidth, cfg);
        }
        // The bisection relies on insetFor never decreasing as width grows. Twenty-four halvings
        // find the widest width up to maxWidth that keeps the baseWidth's inset, to within span / 2^24.
        double lo = baseWidth;
        double hi = Math.max(baseWidth, cfg.maxWidth());
        for (int i = 0; i < 24; i++) {
            double mid = (lo + hi) * 0.5;
            if (RiverEngine.insetFor(mid, cfg) <= inset) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private static double ratioCapped(double value, double cap) {
        return cap <= 0.0 ? 1.0 : Math.min(1.0, value / cap);
    }

    private static List<Pt> extendToSeaOutlet(List<Pt> pts, LowResGrid grid, int tailCell,
                                              int seaLevel, TerrainSampler sampler, StreamsConfig cfg) {
        // Every failure below also returns the input list unchanged, so the chain is left without
        // an extension.
        if (pts.size() < 2 || tailCell < 0) return pts;
        var last = pts.get(pts.size() - 1);
        // Extension points never sit above sea level.
        double carryY = Math.min(last.y(), seaLevel);
        int topInset = widthForAccumulation(last.acc(), cfg) < 1.0 ? 1 : 2;

        if (MOUTH_SINGLE_ENABLED) {
            List<Integer> tail = findGridDrainPath(grid, tailCell, seaLevel + 1, seaLevel - 1, 1);
            if (tail == null || pathHasHighGround(tail, grid, sampler, seaLevel)) return pts;
            var extended = new ArrayList<>(pts);
            for (int c : tail) extended.add(new Pt(grid.worldX(grid.gi(c)), grid.worldZ(grid.gj(c)), carryY, last.acc()));
            int lastCell = tail.isEmpty() ? tailCell : tail.get(tail.size() - 1);
            if (!hasFinalConnection(grid, sampler, lastCell, seaLevel)) return pts;
            // Ends at least 4 below sea level flatten over 8 blocks. Others flatten over max(32, 3
            // × width); for example, width 15 gives 45.
            return grid.height(lastCell) <= seaLevel - 4
                    ? extendWhileWet(extended, carryY, 8.0, sampler)
                    : extendWhileWet(extended, carryY, Math.max(32.0, 3.0 * widthForAccumulation(last.acc(), cfg)), sampler);
        }

        int[] d = OUTLET_STATS.get();
        d[OUTLET_MOUTHS]++;
        List<Integer> tail = findDescentPath(grid, sampler, cfg, tailCell, seaLevel, carryY, d);
        if (tail == null) {
            d[OUTLET_NO_OUTLET]++;
            return pts;
        }
        if (pathHasHighGround(tail, grid, sampler, seaLevel)) {
            d[OUTLET_HIGH_GROUND]++;
            return pts;
        }
        if (!tail.isEmpty()) {
            d[OUTLET_WALKED]++;
            d[OUTLET_WALK_CELLS] += tail.size();
        }
        var extended = new ArrayList<>(pts);
        for (int c : tail) extended.add(new Pt(grid.worldX(grid.gi(c)), grid.worldZ(grid.gj(c)), carryY, last.acc()));
        int mouth = tail.isEmpty() ? tailCell : tail.get(tail.size() - 1);

        if (sampler.hasEstimate()) {
            int bm = mouth;
            double bestUnder = effectiveHeight(grid, sampler, bm, seaLevel);
            int under = 0;
            // There are at most 24 bridges, and each must end below the current best minus one.
            // The search stops once the end is 24 below sea level, the same floor effectiveHeight
            // applies to estimates.
            for (int tries = 0; tries < 24 && bestUnder > seaLevel - 24; tries++) {
                List<Integer> bridge = findShallowPath(grid, sampler, bm, seaLevel + 1, bestUnder - 1.0, topInset, seaLevel);
                if (bridge == null || bridge.isEmpty() || pathHasHighGround(bridge, grid, sampler, seaLevel)) break;
                for (int c : bridge) {
                    extended.add(new Pt(grid.worldX(grid.gi(c)), grid.worldZ(grid.gj(c)), carryY, last.acc()));
                    under++;
                }
                bm = bridge.get(bridge.size() - 1);
                bestUnder = effectiveHeight(grid, sampler, bm, seaLevel);
            }
            // The bridged end is kept only if it moved, lies at least 0.5 below the mouth, holds
            // water and, unless the legacy rule is on, reaches the sea. Otherwise the bridge
            // points are removed again.
            if (bm != mouth && bestUnder < effectiveHeight(grid, sampler, mouth, seaLevel) - 0.5
                    && hasFinalConnection(grid, sampler, bm, seaLevel)
                    && (LEGACY_SEA_END || isOpenSeaEnd(grid, sampler, bm, seaLevel, new SeaEndReads()))) {
                d[OUTLET_DEEPENED]++;
                d[OUTLET_CONNECTED]++;
                return bestUnder <= seaLevel - 4
                        ? extendWhileWet(extended, carryY, 8.0, sampler)
                        : extendWhileWet(extended, carryY, Math.max(32.0, 3.0 * widthForAccumulation(last.acc(), cfg)), sampler);
            }
            while (under-- > 0) extended.remove(extended.size() - 1);
        }

        // Walk up to two cells to the lowest lower neighbour below sea level; keep the walk only
        // if it ends clearly lower than the mouth and still has a final connection.
        int cur = mouth;
        int walked = 0;
        var walkSeen = new HashSet<Integer>();
        walkSeen.add(cur);
        for (int step = 0; step < 2; step++) {
            int ci = grid.gi(cur), cj = grid.gj(cur);
            double ch = grid.height(cur);
            int best = -1;
            double bestH = Double.POSITIVE_INFINITY;
            for (int d2 = 0; d2 < 8; d2++) {
                int ni = ci + NEIGHBOR_DX[d2], nj = cj + NEIGHBOR_DZ[d2];
                if (!grid.valid(ni, nj)) continue;
                int nidx = grid.idx(ni, nj);
                // walkSeen stops the walk from stepping back onto a cell it already used.
                if (!grid.inDomain(nidx) || walkSeen.contains(nidx)) continue;
                double nh = grid.height(nidx);
                // A step may not climb and must land at least one block below sea level.
                if (nh > ch || nh > seaLevel - 1) continue;
                // Only a strictly lower height replaces the best, so ties keep the earliest
                // direction in NEIGHBOR_DX order.
                if (!(nh >= bestH)) { bestH = nh; best = nidx; }
            }
            if (best < 0) break;
            walkSeen.add(best);
            cur = best;
            walked++;
            extended.add(new Pt(grid.worldX(grid.gi(cur)), grid.worldZ(grid.gj(cur)), carryY, last.acc()));
        }
        if (walked > 0) {
            boolean descends = grid.height(cur) < grid.height(mouth) - 0.5;
            if (descends && hasFinalConnection(grid, sampler, cur, seaLevel)) {
                d[OUTLET_DEEPENED]++;
            } else {
                while (walked-- > 0) extended.remove(extended.size() - 1);
                cur = mouth;
            }
        }

        // Unless the legacy rule is on, the end must reach the real sea, sliding further if needed;
        // the outcome and the ground reads are counted per grid.
        if (!LEGACY_SEA_END) {
            var seaEndStats = statsFor(grid);
            var reads = new SeaEndReads();
            boolean inOpenSea = isOpenSeaEnd(grid, sampler, cur, seaLevel, reads);
            List<Integer> slide = null;
            if (!inOpenSea) slide = traceSeaApproach(grid, sampler, cur, seaLevel, extended, reads);
            seaEndStats.addAndGet(SEA_END_REAL_READS, reads.realReads);
            seaEndStats.addAndGet(SEA_END_EXACT_READS, reads.exactReads);
            if (!inOpenSea) {
                if (slide == null) {
                    seaEndStats.incrementAndGet(SEA_END_DROPPED);
                    d[OUTLET_NO_OUTLET]++;
                    if (Boolean.getBoolean("pritavan.caldiag")) {
                        logDroppedSeaEnd(grid, sampler, cur, seaLevel, reads);
                    }
                    if (SEGDUMP_TARGET != null && isNearDebugTarget(grid.worldX(grid.gi(cur)), grid.worldZ(grid.gj(cur)))) {
                        Constants.LOG.info("[SR-SEGDUMP] sea end at ({},{}) ground {} never reached sea-{} in {} steps -> dropped",
                                grid.worldX(grid.gi(cur)), grid.worldZ(grid.gj(cur)), String.format(Locale.ROOT, "%.0f", reads.groundByIndex.get(cur)), 2, 3);
                    }
                    return pts;
                }
                // The slot is offset by the number of steps the end was moved.
                seaEndStats.incrementAndGet(SEA_END_REACHED + slide.size());
                if (SEGDUMP_TARGET != null && isNearDebugTarget(grid.worldX(grid.gi(cur)), grid.worldZ(grid.gj(cur)))) {
                    int end = slide.get(slide.size() - 1);
                    Constants.LOG.info("[SR-SEGDUMP] sea end at ({},{}) ground {} moved {} step(s) to ({},{}) ground {}",
                            grid.worldX(grid.gi(cur)), grid.worldZ(grid.gj(cur)), String.format(Locale.ROOT, "%.0f", reads.groundByIndex.get(cur)),
                            slide.size(), grid.worldX(grid.gi(end)), grid.worldZ(grid.gj(end)), String.format(Locale.ROOT, "%.0f", reads.groundByIndex.get(end)));
                }
                for (int c : slide) extended.add(new Pt(grid.worldX(grid.gi(c)), grid.worldZ(grid.gj(c)), carryY, last.acc()));
                int seaEnd = slide.get(slide.size() - 1);
                d[OUTLET_CONNECTED]++;
                double endGround = reads.groundByIndex.get(seaEnd);
                // Reads made so far were already added above, so only the reads made by the
                // flatten step are added afterwards.
                int realBefore = reads.realReads, exactBefore = reads.exactReads;
                List<Pt> result = extendSeaPath(extended, carryY,
                        endGround <= seaLevel - 4 ? 8.0 : Math.max(32.0, 3.0 * widthForAccumulation(last.acc(), cfg)),
                        sampler, seaLevel, reads);
                seaEndStats.addAndGet(SEA_END_REAL_READS, reads.realReads - realBefore);
                seaEndStats.addAndGet(SEA_END_EXACT_READS, reads.exactReads - exactBefore);
                return result;
            }
            seaEndStats.incrementAndGet(SEA_END_REACHED);
        }
        d[OUTLET_CONNECTED]++;
        return grid.height(cur) <= seaLevel - 4
                ? extendWhileWet(extended, carryY, 8.0, sampler)
                : extendWhileWet(extended, carryY, Math.max(32.0, 3.0 * widthForAccumulation(last.acc(), cfg)), sampler);
    }

    private static List<Integer> findDescentPath(LowResGrid grid, TerrainSampler sampler,
                                                 StreamsConfig cfg, int mouth, int seaLevel,
                                                 double carryY, int[] d) {
        // The search only enters cells at most one block above sea level and at most 4 steps from
        // the mouth (see below).
        double maxHeight = seaLevel + 1;

        var parent = new HashMap<Integer, Integer>();
        var parentDepth = new HashMap<Integer, Integer>();
        var queue = new ArrayDeque<Integer>();
        parent.put(mouth, mouth);
        parentDepth.put(mouth, 0);
        queue.add(mouth);
        int basins = 0;
        while (!queue.isEmpty()) {
            int cur = queue.poll();
            // At most 24 sea-level cells are tested as outlets.
            if (grid.height(cur) <= seaLevel && basins < 24) {
                basins++;
                if (isValidOutlet(grid, sampler, cfg, cur, seaLevel, carryY, d)) {
                    var path = new LinkedList<Integer>();
                    int step = cur;
                    // The path runs outward from the mouth and excludes it, so it is empty when
                    // the mouth itself is a valid outlet.
                    while (step != mouth) { path.addFirst(step); step = parent.get(step); }
                    return path;
                }
            }
            int dd = parentDepth.get(cur);
            if (dd >= 4) continue;
            int ci = grid.gi(cur), cj = grid.gj(cur);
            for (int d2 = 0; d2 < 8; d2++) {
                int ni = ci + NEIGHBOR_DX[d2], nj = cj + NEIGHBOR_DZ[d2];
                if (!grid.valid(ni, nj)) continue;
                int nidx = grid.idx(ni, nj);
                if (parent.containsKey(nidx)) continue;
                if (grid.height(nidx) > maxHeight) continue;
                parent.put(nidx, cur);
                parentDepth.put(nidx, dd + 1);
                queue.add(nidx);
            }
        }
        return null;
    }

    /**
     * These checks run in order, and each rejection is counted in its own slot of d. The biome
     * check applies only when outletBiomes is set.
     */
    private static boolean isValidOutlet(LowResGrid grid, TerrainSampler sampler, StreamsConfig cfg,
                                         int basinCell, int seaLevel, double carryY, int[] d) {
        int ox = Math.round(grid.worldX(grid.gi(basinCell)));
        int oz = Math.round(grid.worldZ(grid.gj(basinCell)));

        String outletBiomes = cfg.outletBiomes();
        if (outletBiomes != null && !outletBiomes.isBlank()
                && !sampler.outletBiomeOk(ox, (int) Math.round(carryY), oz)) {
            d[OUTLET_NOT_BIOME]++;
            return false;
        }

        // The ground must lie at least one block below sea level, with at least 0.99 of water
        // above it.
        double groundAtOutlet = sampler.groundHeightExact(ox, oz);
        if (groundAtOutlet > seaLevel - 1) {
            d[OUTLET_NOT_BELOW_SEA]++;
            return false;
        }

        if (sampler.surfaceHeight(ox, oz) - groundAtOutlet < 0.99) {
            d[OUTLET_DRY]++;
            return false;
        }
        return true;
    }

    private static List<Pt> extendToRiverMouth(List<Pt> pts, LowResGrid grid, int mouth,
                                               TerrainSampler sampler, StreamsConfig cfg) {
        if (pts.size() < 2 || mouth < 0) return pts;
        var last = pts.get(pts.size() - 1);
        int mi = grid.gi(mouth), mj = grid.gj(mouth);
        int mx = Math.round(grid.worldX(mi)), mz = Math.round(grid.worldZ(mj));

        double surf = sampler.riverSurface(mx, mz);
        // NaN means there is no generated river surface there, so placed water at least 0.99 deep
        // is required instead.
        boolean generated = !Double.isNaN(surf);
        if (!generated) {
            surf = sampler.surfaceHeight(mx, mz);
            double ground = sampler.groundHeightExact(mx, mz);
            if (surf - ground < 0.99) {
                if (Boolean.getBoolean("pritavan.caldiag")) {
                    Constants.LOG.info("[SR-RTF] river mouth at {},{}: DRY (surf={} ground={}) -> chain dropped",
                            mx, mz, surf, sampler.groundHeightExact(mx, mz));
                }
                return pts;
            }
        }
        if (Boolean.getBoolean("pritavan.caldiag")) {
            Constants.LOG.info("[SR-RTF] river mouth at {},{}: surf={} ({}) -> accepted",
                    mx, mz, surf, generated ? "generator" : "placed water");
        }
        // The carried height never exceeds the receiving surface plus the inset for this river's
        // width.
        double carryY = Math.min(last.y(), surf + RiverEngine.insetFor(
                widthForAccumulation(last.acc(), cfg), cfg));

        var extended = new ArrayList<>(pts);
        extended.add(new Pt(mx, mz, carryY, last.acc()));
        return generated
                ? extendPathEnd(extended, carryY, 8.0)
                : extendWhileWet(extended, carryY, 8.0, sampler);
    }

    // Sentinel heights: -1001 reads the sampled surface, -1000 falls back to the estimate,
    // floored 24 below sea level.
    private static double effectiveHeight(LowResGrid grid, TerrainSampler sampler, int cell, int seaLevel) {
        double v = grid.height(cell);
        if (v == -1001.0) {
            return sampler.surfaceHeight(Math.round(grid.worldX(grid.gi(cell))), Math.round(grid.worldZ(grid.gj(cell))));
        }
        if (v == -1000.0) {
            return Math.max(sampler.estimate(Math.round(grid.worldX(grid.gi(cell))), Math.round(grid.worldZ(grid.gj(cell)))),
                    seaLevel - 24);
        }
        return v;
    }

    private static boolean hasFinalConnection(LowResGrid grid, TerrainSampler sampler, int cell, int seaLevel) {
        int mi = grid.gi(cell);
        int mj = grid.gj(cell);
        int mx = Math.round(grid.worldX(mi));
        int mz = Math.round(grid.worldZ(mj));
        // A cell counts as connected only when water stands at least 0.99 above the ground.
        boolean connected = sampler.surfaceHeight(mx, mz) - sampler.groundHeightExact(mx, mz) >= 0.99;
        if (!connected && Boolean.getBoolean("pritavan.caldiag")) {
            Constants.LOG.info("[SR-MOUTH] final connection check failed at {},{} -> chain dropped", mx, mz);
        }
        return connected;
    }

    private static AtomicIntegerArray statsFor(LowResGrid grid) {
        // Slot 0 counts ends that reached the sea, 4 ends given up, 5 and 6 ground reads, and 1 to
        // 3 are used through the slide offset.
        return SEA_END_STATS.computeIfAbsent(grid, g -> new AtomicIntegerArray(7));
    }

    private static double groundHeightCached(LowResGrid grid, TerrainSampler sampler, int cell, SeaEndReads reads) {
        var cached = reads.groundByIndex.get(cell);
        if (cached != null) return cached;
        int gx = grid.worldX(grid.gi(cell));
        int gz = grid.worldZ(grid.gj(cell));
        double ground = sampler.groundHeightExact(gx, gz);
        // The negated test also sends NaN to the real-ground read. Each cell is read at most once
        // per SeaEndReads.
        if (!(ground > -999)) {
            ground = sampler.groundHeightReal(gx, gz);
            reads.realReads++;
        } else {
            reads.exactReads++;
        }
        reads.groundByIndex.put(cell, ground);
        return ground;
    }

    /**
     * A fresh instance is made for each call, so its plain fields are never shared between
     * threads.
     */
    private static final class SeaEndReads {

        final Map<Integer, Double> groundByIndex = new HashMap<>();
        int realReads;
        int exactReads;
    }

    private static final double POCKET_EDGE = 40.0;

    private static void logDroppedSeaEnd(LowResGrid grid, TerrainSampler sampler,
                                         int cell, int seaLevel, SeaEndReads reads) {
        StringBuilder why = new StringBuilder();
        for (Map.Entry<Integer, Double> e : reads.groundByIndex.entrySet()) {
            int wx = grid.worldX(grid.gi(e.getKey()));
            int wz = grid.worldZ(grid.gj(e.getKey()));
            why.append(String.format(Locale.ROOT, " (%d,%d)=%.0f", wx, wz, e.getValue()));
        }
        int wx = grid.worldX(grid.gi(cell));
        int wz = grid.worldZ(grid.gj(cell));
        // This default text is kept when no ring up to 6 finds water, for example ">96" at spacing
        // 16.
        String water = ">" + 6 * grid.spacing;
        scan:
        for (int r = 1; r <= 6; r++)
            for (int dz = -r; dz <= r; dz++)
                for (int dx = -r; dx <= r; dx++) {
                    // Only the square ring at step distance r is scanned, so rings are tried
                    // nearest first. The reported distance is Euclidean, so a diagonal hit at r =
                    // 1 reads as about 1.41 spacings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = wx + dx * grid.spacing;
                    int z = wz + dz * grid.spacing;
                    // This is the same two-blocks-below-sea test that isOpenSeaEnd uses.
                    if (sampler.groundHeightReal(x, z) <= seaLevel - 2) {
                        water = String.format(Locale.ROOT, "%.0f at (%d,%d)", Math.hypot(dx, dz) * grid.spacing, x, z);
                        break scan;
                    }
                }
        Constants.LOG.info("[SR-SEAEND] dropped sea end at ({},{}): read{} | nearest sea-{} {}",
                wx, wz, why, 2, water);
    }

    /** True where the ground lies at least two blocks below sea level with at least 0.99 blocks of water above it. */
    private static boolean isOpenSeaEnd(LowResGrid grid, TerrainSampler sampler,
                                             int cell, int seaLevel, SeaEndReads reads) {
        double g = groundHeightCached(grid, sampler, cell, reads);
        // With sea level 63, the ground must be at 61 or lower.
        if (g > seaLevel - 2) return false;
        int sx = grid.worldX(grid.gi(cell)), sz = grid.worldZ(grid.gj(cell));
        return sampler.surfaceHeight(sx, sz) - g >= 0.99;
    }

    /**
     * Extends the path end in its travel direction, in 4-block steps up to {@code budgetBlocks}, for as long as the
     * ground stays at least two blocks below sea level under standing water. Exact ground reads are used where
     * available, real heightmap reads otherwise; both are counted in {@code reads}.
     */
    private static List<Pt> extendSeaPath(List<Pt> path, double targetY, double budgetBlocks,
                                          TerrainSampler sampler, int seaLevel, SeaEndReads reads) {
        int n = path.size();
        // The path needs at least two points here, unlike extendPathEnd, which tolerates shorter
        // paths.
        Pt last = path.get(n - 1);
        Pt prev = path.get(n - 2);
        double dx = last.x() - prev.x(), dz = last.z() - prev.z();
        double dd = Math.hypot(dx, dz);
        if (dd < 1e-6) return path;
        final double stepLen = 4.0;
        double traced = 0;
        // The 1e-9 lets a budget that is an exact multiple of 4 take its last step despite
        // rounding in t. Stepping stops at the first failing sample, so only the unbroken stretch
        // from the end counts.
        for (double t = stepLen; t <= budgetBlocks + 1e-9; t += stepLen) {
            int x = (int) Math.floor(last.x() + dx / dd * t);
            int z = (int) Math.floor(last.z() + dz / dd * t);
            double g;
            double eg = sampler.groundHeightExact(x, z);
            // Exact reads of -999 or less are treated as unavailable and replaced by a real
            // heightmap read.
            if (eg > -999) {
                g = eg;
                reads.exactReads++;
            } else {
                g = sampler.groundHeightReal(x, z);
                reads.realReads++;
            }
            if (g > seaLevel - 2) break;
            if (sampler.surfaceHeight(x, z) - g < 0.99) break;
            traced = t;
        }
        if (traced <= 0) return path;
        // Only one point is appended, at the farthest passing distance. The double targetY caps
        // that point's height, while seaLevel drives the ground test.
        return extendPathEnd(path, targetY, traced);
    }

    /**
     * Walks up to three grid steps from {@code bankIdx} to the lowest unvisited neighbor near sea level, preferring
     * the current travel direction on ties; returns the steps once open sea is reached, else null.
     */
    private static List<Integer> traceSeaApproach(LowResGrid grid, TerrainSampler sampler, int bankIdx,
                                                  int seaLevel, List<Pt> path, SeaEndReads reads) {
        final int maxSteps = 3;
        List<Integer> steps = new ArrayList<>(maxSteps);
        Set<Integer> visited = new HashSet<>();
        visited.add(bankIdx);
        // Seeding visited with the river's own cells, snapped to the nearest grid index, stops the
        // walk from turning back up the river.
        for (Pt p : path) {
            int i = (int) Math.round((p.x() - grid.originX) / grid.spacing);
            int j = (int) Math.round((p.z() - grid.originZ) / grid.spacing);
            if (grid.valid(i, j)) visited.add(grid.idx(i, j));
        }
        int cur = bankIdx;
        // The path needs at least two points, because they give the initial travel direction.
        Pt tail = path.get(path.size() - 2);
        Pt end = path.get(path.size() - 1);
        double dirX = end.x() - tail.x(), dirZ = end.z() - tail.z();
        double dirLen = Math.hypot(dirX, dirZ);
        dirX = dirLen > 1e-9 ? dirX / dirLen : 0;
        dirZ = dirLen > 1e-9 ? dirZ / dirLen : 0;
        for (int step = 0; step < maxSteps; step++) {
            int ci = grid.gi(cur), cj = grid.gj(cur);
            int best = -1;
            double bestGround = Double.POSITIVE_INFINITY;
            double bestAlign = Double.NEGATIVE_INFINITY;
            for (int k = 0; k < 8; k++) {
                int ni = ci + NEIGHBOR_DX[k], nj = cj + NEIGHBOR_DZ[k];
                if (!grid.valid(ni, nj)) continue;
                int n = grid.idx(ni, nj);
                if (visited.contains(n)) continue;
                double hn = grid.height(n);
                // Cells inside the domain are first screened by their grid height. Cells outside
                // it are judged by the ground read alone.
                if (grid.inDomain(n) && hn > seaLevel + 1) continue;
                double g = groundHeightCached(grid, sampler, n, reads);
                if (g > seaLevel + 1) continue;
                double align = (NEIGHBOR_DX[k] * dirX + NEIGHBOR_DZ[k] * dirZ)
                        / Math.hypot(NEIGHBOR_DX[k], NEIGHBOR_DZ[k]);
                // Lower ground always wins. Alignment, the cosine between step and travel
                // direction, only breaks exact ties, and on a full tie the earlier neighbor in
                // table order is kept.
                if (g < bestGround || (g == bestGround && align > bestAlign)) {
                    bestGround = g;
                    best = n;
                    bestAlign = align;
                }
            }
            if (best < 0) return null;
            // The step just taken becomes the new travel direction, so later ties favor going
            // straight on.
            double bdx = grid.gi(best) - ci, bdz = grid.gj(best) - cj;
            double bdLen = Math.hypot(bdx, bdz);
            dirX = bdx / bdLen;
            dirZ = bdz / bdLen;
            visited.add(best);
            steps.add(best);
            cur = best;
            // Done as soon as the walk stands in open sea.
            if (isOpenSeaEnd(grid, sampler, cur, seaLevel, reads)) return steps;
        }
        // Three steps without reaching open sea count as failure.
        return null;
    }

    /** BFS through terrain at or below {@code ceiling}, stopping at the first cell at or below {@code goalHeight}. */
    private static List<Integer> findShallowPath(LowResGrid grid, TerrainSampler sampler, int start,
                                                 double ceiling, double goalHeight, int maxSteps, int seaLevel) {
        Map<Integer, Integer> parent = new HashMap<>();
        Map<Integer, Integer> steps = new HashMap<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        parent.put(start, start);
        steps.put(start, 0);
        queue.add(start);
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            // The start never counts as the goal, so a found path holds at least one cell. The
            // returned list excludes the start and ends at the goal.
            if (cell != start && effectiveHeight(grid, sampler, cell, seaLevel) <= goalHeight) {
                LinkedList<Integer> path = new LinkedList<>();
                for (int c = cell; c != start; c = parent.get(c)) path.addFirst(c);
                return path;
            }
            int used = steps.get(cell);
            // Cells at maxSteps depth are still tested as goals but not expanded, so a path holds
            // at most maxSteps cells.
            if (used >= maxSteps) continue;
            int ci = grid.gi(cell), cj = grid.gj(cell);
            for (int k = 0; k < 8; k++) {
                int ni = ci + NEIGHBOR_DX[k], nj = cj + NEIGHBOR_DZ[k];
                if (!grid.valid(ni, nj)) continue;
                int n = grid.idx(ni, nj);
                // Cells are marked when queued, so each is queued once. BFS finds the route with
                // the fewest steps, not the lowest one.
                if (parent.containsKey(n)) continue;
                if (effectiveHeight(grid, sampler, n, seaLevel) > ceiling) continue;
                parent.put(n, cell);
                steps.put(n, used + 1);
                queue.add(n);
            }
        }
        return null;
    }

    /** True when any path cell's ground is more than 24 blocks above sea level. */
    private static boolean pathHasHighGround(List<Integer> path, LowResGrid grid, TerrainSampler sampler, int seaLevel) {
        double boreCeiling = seaLevel + 24.0;
        for (int c : path) {
            if (sampler.groundHeight(grid.worldX(grid.gi(c)), grid.worldZ(grid.gj(c))) > boreCeiling) return true;
        }
        return false;
    }

    /** BFS over grid cells at or below {@code ceiling} to the first cell at or below {@code goalHeight}. */
    private static List<Integer> findGridDrainPath(LowResGrid grid, int start, double ceiling,
                                                   double goalHeight, int maxSteps) {
        Map<Integer, Integer> parent = new HashMap<>();
        Map<Integer, Integer> steps = new HashMap<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        parent.put(start, start);
        steps.put(start, 0);
        queue.add(start);
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            // Unlike findShallowPath, the start itself may meet the goal, which returns an empty
            // list. Null means no drain was found within maxSteps.
            if (grid.height(cell) <= goalHeight) {
                LinkedList<Integer> path = new LinkedList<>();
                for (int c = cell; c != start; c = parent.get(c)) path.addFirst(c);
                return path;
            }
            int used = steps.get(cell);
            if (used >= maxSteps) continue;
            int ci = grid.gi(cell), cj = grid.gj(cell);
            for (int k = 0; k < 8; k++) {
                int ni = ci + NEIGHBOR_DX[k], nj = cj + NEIGHBOR_DZ[k];
                if (!grid.valid(ni, nj)) continue;
                int n = grid.idx(ni, nj);
                if (parent.containsKey(n)) continue;
                if (grid.height(n) > ceiling) continue;
                parent.put(n, cell);
                steps.put(n, used + 1);
                queue.add(n);
            }
        }
        return null;
    }

    /** Appends one point {@code extra} blocks past the end in the travel direction, no higher than {@code targetY}. */
    private static List<Pt> extendPathEnd(List<Pt> points, double targetY, double extra) {
        int n = points.size();
        // With no direction, the caller's own list is returned. Otherwise a new list is built and
        // the input is left untouched.
        if (n < 2) return points;
        Pt last = points.get(n - 1);
        Pt prev = points.get(n - 2);
        double dx = last.x() - prev.x(), dz = last.z() - prev.z();
        double dd = Math.hypot(dx, dz);
        if (dd < 1e-6) return points;
        // The appended point never lies above the last point, so the end keeps running level or
        // downhill.
        double y = Math.min(last.y(), targetY);
        List<Pt> out = new ArrayList<>(points);
        out.add(new Pt(last.x() + dx / dd * extra, last.z() + dz / dd * extra, y, last.acc()));
        return out;
    }

    /** Extends the path end in its travel direction, in 4-block steps up to {@code maxDist}, while the bank test holds. */
    private static List<Pt> extendWhileWet(List<Pt> points, double targetY, double maxDist,
                                           TerrainSampler sampler) {
        int n = points.size();
        if (n < 2) return points;
        Pt last = points.get(n - 1);
        Pt prev = points.get(n - 2);
        double dx = last.x() - prev.x(), dz = last.z() - prev.z();
        double dd = Math.hypot(dx, dz);
        if (dd < 1e-6) return points;
        double step = 4.0;
        double traced = 0;
        for (double t = step; t <= maxDist + 1e-9; t += step) {
            if (!isBankAt(sampler, last.x() + dx / dd * t, last.z() + dz / dd * t)) break;
            traced = t;
        }
        return traced <= 0 ? points : extendPathEnd(points, targetY, traced);
    }

    /**
     * Connects each stranded river end of the plate's network to a lower, downstream river of any plate within the
     * connect radius, or to the nearest sea. Connected ends are replaced by the connector's segments and the network
     * is reassembled; returns the plate's network unchanged when nothing was connected.
     */
    public static RiverNetwork connectNetwork(PlateKey key, Function<PlateKey, RiverNetwork> networks,
                                              PlateLattice lattice, TerrainSampler sampler, StreamsConfig config,
                                              long seed) {
        RiverNetwork network = networks.apply(key);
        double radius = config.connectRadius();
        int seaLevel = config.seaLevel();
        List<RiverSegment> added = new ArrayList<>();
        Set<RiverSegment> replaced = new HashSet<>();
        Map<PlateKey, RiverNetwork> loaded = new HashMap<>();
        loaded.put(key, network);
        for (RiverSegment segment : network.segments()) {
            if (!isStrandedEnd(segment, seaLevel)) continue;
            double x = segment.x1(), z = segment.z1(), y = segment.y1();
            PlateKey[] nearby = lattice.platesWithin(x, z, radius);
            // Each nearby plate's network is fetched once per call and shared by all ends. A null
            // result is not cached, and null networks are skipped later.
            for (PlateKey other : nearby) loaded.computeIfAbsent(other, networks);
            Connector connector = findConnector(x, z, y, nearby, loaded, sampler, config, seaLevel, radius);
            if (connector == null) continue;
            // A connector holds only its two end points, so it is resampled before meandering and
            // smoothing. A grid spacing of 16 asks for a point every 6.4 blocks.
            List<Pt> path = resampleByStep(connector.path(), config.gridSpacing() * 0.4);
            // The meander seed depends only on the world seed and the end's position, not on the
            // order in which ends or plates are visited.
            path = addMeander(path, seed, positionHash(x, z), config);
            path = chaikinSmooth(path, config.smoothingPasses());
            appendSegments(path, connector.wStart(), connector.wEnd(), added);
            replaced.add(segment);
        }
        // With nothing connected, the input network instance itself is returned.
        if (added.isEmpty()) return network;
        List<RiverSegment> merged = new ArrayList<>(network.segments().size() + added.size());
        for (RiverSegment segment : network.segments()) {
            if (!replaced.contains(segment)) merged.add(segment);
        }
        merged.addAll(added);
        // Sinks are filtered against the merged segments, because the replaced ends are gone.
        return assemble(key, merged, network.lakes(), sinksAtChainTails(network.sinks(), merged), network.relief(), config);
    }

    /** A zero-length segment more than one block above sea level: a river end with nowhere to go. */
    private static boolean isStrandedEnd(RiverSegment segment, int seaLevel) {
        // The zero-length end is found by exact coordinate equality. Ends at or within one block
        // of sea level are not stranded.
        return segment.x1() == segment.x2() && segment.z1() == segment.z2() && segment.y1() > seaLevel + 1;
    }

    /**
     * The closest join point from ({@code x},{@code z}): a point on another river no higher than {@code y}, at least
     * 3 and at most {@code radius} blocks away and downstream, or a sea point if that is closer. Null when there is
     * none or the ground between rises more than 4 blocks above {@code y}.
     */
    private static Connector findConnector(double x, double z, double y, PlateKey[] keys,
                                           Map<PlateKey, RiverNetwork> networks, TerrainSampler sampler,
                                           StreamsConfig config, int seaLevel, double radius) {
        double[] flowDir = nearestFlowDirection(x, z, keys, networks, seaLevel);
        double bestDist = Double.MAX_VALUE;
        double bestX = 0.0, bestZ = 0.0, bestY = 0.0, bestWidth = 0.0;
        for (PlateKey key : keys) {
            RiverNetwork network = networks.get(key);
            if (network == null) continue;
            for (RiverSegment segment : network.segments()) {
                if (isStrandedEnd(segment, seaLevel)) continue;
                double t = segment.clampParam(x, z);
                double px = segment.x1() + (segment.x2() - segment.x1()) * t;
                double pz = segment.z1() + (segment.z2() - segment.z1()) * t;
                double dist = Math.hypot(px - x, pz - z);
                // The 3-block minimum keeps the end from joining the segment that feeds it, since
                // that segment ends at this very point. The bestDist test rejects before the
                // height is interpolated.
                if (dist < 3.0 || dist > radius || dist >= bestDist) continue;
                double py = segment.y1() + (segment.y2() - segment.y1()) * t;
                // A connector never runs uphill. The join point may not lie above the stranded
                // end, nor behind its flow direction.
                if (py > y || !isDownstream(flowDir, px - x, pz - z)) continue;
                bestDist = dist;
                bestX = px;
                bestZ = pz;
                bestY = py;
                bestWidth = segment.widthAt(t);
            }
        }
        double[] sea = findNearestSea(x, z, flowDir, sampler, config, seaLevel, radius);
        // The sea wins only when strictly closer, so a river at the same distance is kept.
        if (sea != null && sea[3] < bestDist) {
            bestX = sea[0];
            bestZ = sea[1];
            bestY = seaLevel;
            bestWidth = 0.0;
            bestDist = sea[3];
        }
        if (bestDist == Double.MAX_VALUE) return null;
        // Only the single closest target is tested. When the ground between rises too high, the
        // end stays unconnected rather than trying the next candidate.
        if (maxRiseAlong(x, z, bestX, bestZ, y, sampler) > 4.0) return null;
        double startWidth = nearestEndWidth(x, z, keys, networks, seaLevel);
        // A sea target has width 0, so the connector keeps the start width all the way.
        double endWidth = bestWidth > 0.0 ? bestWidth : startWidth;
        List<Pt> path = new ArrayList<>(2);
        path.add(new Pt(x, z, y, 0.0));
        path.add(new Pt(bestX, bestZ, bestY, 0.0));
        return new Connector(path, startWidth, endWidth);
    }

    /** Unit direction of the segment ending closest to the point, or null when no segment ends within 3 blocks. */
    private static double[] nearestFlowDirection(double x, double z, PlateKey[] keys,
                                                 Map<PlateKey, RiverNetwork> networks, int seaLevel) {
        double bestDist = Double.MAX_VALUE;
        double dirX = 0.0;
        double dirZ = 0.0;
        for (PlateKey key : keys) {
            RiverNetwork network = networks.get(key);
            if (network == null) continue;
            for (RiverSegment segment : network.segments()) {
                if (isStrandedEnd(segment, seaLevel)) continue;
                double dist = Math.hypot(segment.x2() - x, segment.z2() - z);
                double len = Math.hypot(segment.x2() - segment.x1(), segment.z2() - segment.z1());
                if (dist < bestDist && len > 1e-6) {
                    bestDist = dist;
                    dirX = (segment.x2() - segment.x1()) / len;
                    dirZ = (segment.z2() - segment.z1()) / len;
                }
            }
        }
        // Beyond 3 blocks no direction is returned, and isDownstream then accepts every offset.
        return bestDist <= 3.0 ? new double[]{dirX, dirZ} : null;
    }

    /** End width of the segment ending closest to the point, 0.5 when there is none with a positive width. */
    private static double nearestEndWidth(double x, double z, PlateKey[] keys,
                                          Map<PlateKey, RiverNetwork> networks, int seaLevel) {
        double bestDist = Double.MAX_VALUE;
        double width = -1.0;
        for (PlateKey key : keys) {
            RiverNetwork network = networks.get(key);
            if (network == null) continue;
            for (RiverSegment segment : network.segments()) {
                if (isStrandedEnd(segment, seaLevel)) continue;
                double dist = Math.hypot(segment.x2() - x, segment.z2() - z);
                if (dist < bestDist) {
                    bestDist = dist;
                    width = segment.w2();
                }
            }
        }
        // Unlike the flow direction, no distance limit applies here. A nearest width of zero or
        // less falls back to 0.5.
        return width > 0.0 ? width : 0.5;
    }

    /** True when the offset does not point against {@code dir}; any offset passes without a direction. */
    private static boolean isDownstream(double[] dir, double dx, double dz) {
        if (dir == null) return true;
        // This is a half-plane test: an offset at right angles to the flow (dot product 0) still
        // counts as downstream.
        return dir[0] * dx + dir[1] * dz >= 0.0;
    }

    /**
     * Casts 16 rays from the point and returns {x, z, seaLevel, distance} of the closest sample at or below sea
     * level within {@code radius}, or null when no ray finds one.
     */
    private static double[] findNearestSea(double x, double z, double[] dir, TerrainSampler sampler,
                                           StreamsConfig config, int seaLevel, double radius) {
        // The ray step is half the grid spacing, but at least 4 blocks. Spacing 16 gives 8, and
        // spacing 6 gives 4.
        int step = Math.max(4, config.gridSpacing() / 2);
        double bestDist = Double.MAX_VALUE;
        double bestX = 0.0;
        double bestZ = 0.0;
        for (int k = 0; k < 16; k++) {
            // k * pi/8
            double angle = k * 0.39269908169872414;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            if (!isDownstream(dir, cos, sin)) continue;
            // Rays start at 3 blocks, matching the minimum join distance for rivers. Each ray
            // stops at its first sample at or below sea level, and the reported distance is that
            // ray length.
            for (double r = 3.0; r <= radius; r += step) {
                double px = x + cos * r;
                double pz = z + sin * r;
                if (groundHeightAt(sampler, px, pz) <= seaLevel) {
                    if (r < bestDist) {
                        bestDist = r;
                        bestX = px;
                        bestZ = pz;
                    }
                    break;
                }
            }
        }
        return bestDist == Double.MAX_VALUE ? null : new double[]{bestX, bestZ, seaLevel, bestDist};
    }

    /** Highest terrain rise above {@code baseY} sampled every ~4 blocks strictly between the two points. */
    private static double maxRiseAlong(double x0, double z0, double x1, double z1, double baseY,
                                       TerrainSampler sampler) {
        // The endpoints are not sampled. A 20-block span gives 5 steps, with samples at 4, 8, 12
        // and 16 blocks. Spans under 6 blocks sample nothing and report a rise of 0, and the
        // result is never negative.
        int steps = Math.max(1, (int) Math.round(Math.hypot(x1 - x0, z1 - z0) / 4.0));
        double rise = 0.0;
        for (int k = 1; k < steps; k++) {
            double t = (double) k / steps;
            rise = Math.max(rise, groundHeightAt(sampler, x0 + (x1 - x0) * t, z0 + (z1 - z0) * t) - baseY);
        }
        return rise;
    }

    /** Turns the path into segments whose widths run linearly from {@code wStart} to {@code wEnd} along its length. */
    private static void appendSegments(List<Pt> path, double wStart, double wEnd, List<RiverSegment> out) {
        // A path with fewer than two points adds no segment.
        double total = 0.0;
        for (int k = 0; k < path.size() - 1; k++) {
            total += Math.hypot(path.get(k + 1).x() - path.get(k).x(), path.get(k + 1).z() - path.get(k).z());
        }
        double along = 0.0;
        for (int k = 0; k < path.size() - 1; k++) {
            Pt a = path.get(k);
            Pt b = path.get(k + 1);
            double len = Math.hypot(b.x() - a.x(), b.z() - a.z());
            // Widths run linearly with distance. With wStart 2 and wEnd 4 over 10 blocks, a first
            // 5-block segment runs from 2 to 3. On a path of zero total length, every segment runs
            // from wStart to wEnd.
            double w1 = total > 1e-09 ? wStart + (wEnd - wStart) * (along / total) : wStart;
            double w2 = total > 1e-09 ? wStart + (wEnd - wStart) * ((along + len) / total) : wEnd;
            double speed = FlowSpeed.forReach(len > 1e-09 ? Math.abs(a.y() - b.y()) / len : 0.0, 1.0, 1.0);
            out.add(new RiverSegment(a.x(), a.z(), a.y(), w1, b.x(), b.z(), b.y(), w2, speed, speed));
            along += len;
        }
    }

    /** Spatial hash of the rounded position. */
    private static int positionHash(double x, double z) {
        // Multiplication binds tighter than XOR, so this is (rx * 73856093) ^ (rz * 19349663)
        // computed in long and cut to its low 32 bits. Positions that round to the same whole
        // block hash alike.
        return (int) (Math.round(x) * 73856093L ^ Math.round(z) * 19349663L);
    }

    /** True when the lake's area, as a square side, is at least four times {@code width}. */
    private static boolean isLakeWideFor(Lake lake, double width) {
        int cells = 0;
        long[] mask = lake.mask();
        for (long bits : mask) {
            cells += Long.bitCount(bits);
        }
        // This compares the side of a square with the lake's area against four widths. 16 cells at
        // spacing 8 give 1024 square blocks, a side of 32, which is wide enough for widths up to
        // 8.
        return Math.sqrt((double) cells * lake.spacing() * lake.spacing()) >= 2.0 * (2.0 * width);
    }

    /** River width for an accumulation in grid cells, capped at the configured maximum. */
    private static double widthForAccumulation(double acc, StreamsConfig config) {
        double area = acc * config.gridSpacing() * config.gridSpacing();
        // Width grows with the square root of the drained area in blocks. At spacing 10, 25 cells
        // give 2500, so the width is the base plus one widthScale. 100 cells give the base plus
        // four, until maxWidth caps it.
        return Math.min(config.maxWidth(), config.baseWidth() + config.widthScale() * Math.sqrt(area / 2500.0));
    }

    private record LocalBasin(int i0, int j0, int w, int h, double[] ground, boolean[] valid, int deepestCell, double spill,
                              double floor) {

        /** Cells flooded below {@code level}, or null when the lowest cell is not below it or the pool reaches the window edge. */
        List<Integer> poolAt(int level, LowResGrid grid) {
            // The seed cell only has to lie below the level. Other cells must lie below it by more
            // than 1e-6, so cells exactly at the level stay dry.
            if (ground[deepestCell] >= level) return null;
            List<Integer> pool = new ArrayList<>();
            boolean[] seen = new boolean[w * h];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            seen[deepestCell] = true;
            queue.add(deepestCell);
            while (!queue.isEmpty()) {
                int local = queue.poll();
                // Local indices are row-major: local = j * w + i.
                int i = local % w, j = local / w;
                // Reaching any window border, the seed cell included, means the pool may extend
                // past the window, so no pool is reported.
                if (i == 0 || j == 0 || i == w - 1 || j == h - 1) return null;
                pool.add(grid.idx(i0 + i, j0 + j));
                for (int k = 0; k < 8; k++) {
                    int ni = i + NEIGHBOR_DX[k], nj = j + NEIGHBOR_DZ[k];
                    if (ni < 0 || ni >= w || nj < 0 || nj >= h) continue;
                    int n = nj * w + ni;
                    // Cells with valid false act as walls. The seed cell itself is not checked
                    // against valid.
                    if (!valid[n] || seen[n]) continue;
                    if (ground[n] < level - 1e-6) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            return pool.isEmpty() ? null : pool;
        }
    }

    private record Connector(List<Pt> path, double wStart, double wEnd) {}
}
