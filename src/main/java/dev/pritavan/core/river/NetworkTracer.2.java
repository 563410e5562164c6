package dev.pritavan.core.river;

import dev.pritavan.Constants;
import dev.pritavan.core.ColumnCache;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.build.BuildGate;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.diag.HeightCensus;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.terrain.BasinMemoSampler;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;
import dev.pritavan.worldgen.regionprep.PrepDiag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

public final class NetworkTracer {
    /**
     * The eight neighbours start at +x and turn through +z. Even j are axis steps and odd j are
     * diagonals, which the slope test at 338 relies on, so this alternation must be kept.
     */
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DZ = {0, 1, 1, 1, 0, -1, -1, -1};
    /**
     * The priority flood lifts each cell it reaches at least this far above the cell it came from.
     * Without it a flat would have no strictly lower neighbour, and the D8 pass, which skips dh <=
     * 0, would leave the whole flat with no receiver.
     */
    private static final double EPS = 1e-3;
    private static final double FLOOR_DIP = 2.0;
    /**
     * Ten per-thread outlet counters, replaced before the lake loop (449) and read by the outlet
     * log at 1601.
     */
    private static final ThreadLocal<int[]> SCRATCH_INTS = ThreadLocal.withInitial(() -> new int[10]);
    /**
     * Legacy shaping skips the area-scaled threshold (358) and the live-drainage pass (1335).
     */
    private static final boolean LEGACY_SHAPING = Boolean.getBoolean("pritavan.legacyshaping");

    /**
     * A null value turns the lake trace off. traceLakes receives entries [0] and [1].
     */
    private static final int[] LOOKUP_TABLE_ONE = lakeTraceRange();
    /**
     * A null value turns off every segment dump and the near-target logging.
     */
    private static final int[] DUMP_TABLE = segDumpRange();

    private static final boolean DEEP_DIAG_ENABLED = Boolean.getBoolean("pritavan.deepdiag");

    private static final AtomicLongArray STAGE_COUNTERS = new AtomicLongArray(7);
    private static final String[] STAGE_NAMES = {
            "snap", "followGround", "meander", "confine", "smooth", "emit", "band"};
    private static final AtomicLong TOTAL_COUNTER = new AtomicLong();
    /**
     * Per-thread lake timings, zeroed at 453: [2] probes, [3] redetect, [4] poolAt, [5] flood,
     * with [7] logged as warm.
     */
    private static final ThreadLocal<long[]> SCRATCH_LONGS = ThreadLocal.withInitial(() -> new long[8]);

    private static final double LAKE_MIN_AREA = Integer.getInteger(
            "pritavan.lakeminarea", 1024);
    private static final int LAKE_THIN_BAND = Integer.getInteger("pritavan.lakethinband", 8);
    /**
     * The property is read in tenths, so the default 20 gives 2.0.
     */
    private static final double LAKE_THIN_SOFTNESS = Integer.getInteger(
            "pritavan.lakethinsoft", 20).intValue() / 10.0;
    private static final boolean CALIBRATION_DIAG_ENABLED = Boolean.getBoolean(
            "pritavan.caldiag");

    /** Dead-end resolver sinks: [0] offered, [1] kept, [2] cut. */
    private static final AtomicLongArray DIAG_COUNTERS = new AtomicLongArray(3);
    private static final ThreadLocal<java.util.concurrent.atomic.AtomicLongArray> SCRATCH_COUNTERS =
            ThreadLocal.withInitial(() -> new java.util.concurrent.atomic.AtomicLongArray(9));

    private static final int DIAG_SLOT_D = 3;

    /** Counts ridge asks made by the capture rounds. */
    static final LongAdder sampleCount = new LongAdder();
    /**
     * Weak keys, and the entry is removed when the sea-end log reads it (1608).
     */
    private static final Map<LowResGrid, AtomicIntegerArray> GRID_COUNTERS =
            Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * outlet is the receiver cell of the lake's lowest cell. acc may only be lowered later (1349).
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
        java.util.Arrays.fill(cls, 0);
        // The parallel pass only reads heights and writes its own cls slots. The height overrides
        // happen serially afterwards.
        LowResGrid.parallelRange(total, (s, e) -> {
            for (int i = s; i < e; i++) {
                if (grid.inDomain(i) && grid.height(i) != -1000.0) {
                    cls[i] = sampler.waterBiomeClass(
                            (int) Math.round(grid.worldX(grid.gi(i))),
                            (int) Math.round(grid.worldZ(grid.gj(i))));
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
                    int x = px + DX[j], z = pz + DZ[j];
                    if (grid.valid(x, z) && grid.inDomain(grid.idx(x, z))
                            && grid.height(grid.idx(x, z)) > grid.height(i)) {
                        nVal++;
                    }
                }
                if (nVal >= 5) {
                    seeded[i] = true;
                    probeCount[0]++;
                    if (sampler.waterBiomeClassAt(
                            (int) Math.round(grid.worldX(px)),
                            (int) Math.round(grid.height(i)),
                            (int) Math.round(grid.worldZ(pz))) == 1) {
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
                    int x = px + DX[j], z = pz + DZ[j];
                    if (!grid.valid(x, z)) continue;
                    int n = grid.idx(x, z);
                    if (seeded[n] || !grid.inDomain(n) || grid.height(n) == -1000.0) continue;
                    seeded[n] = true;
                    probeCount[0]++;
                    if (sampler.waterBiomeClassAt(
                            (int) Math.round(grid.worldX(x)),
                            (int) Math.round(grid.height(n)),
                            (int) Math.round(grid.worldZ(z))) == 1) {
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
        long tSeedBank = tSeed0;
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
                int ni = px + DX[j], nj = pz + DZ[j];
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
                int bwx = (int) Math.round(grid.worldX(grid.gi(bi)));
                int bwz = (int) Math.round(grid.worldZ(grid.gj(bi)));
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
        tSeedBank = System.nanoTime();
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
        // gets max(its ground, popped + EPS). Each cell enters the queue once. Example: popped at
        // 62.0 and neighbour ground at 60 gives a neighbour surface of 62.001, so every filled
        // cell keeps a strictly lower path to a seed.
        while (!pq.isEmpty()) {
            int c = pq.poll();
            int px = grid.gi(c), pz = grid.gj(c);
            for (int j = 0; j < 8; j++) {
                int x = px + DX[j], z = pz + DZ[j];
                if (!grid.valid(x, z)) continue;
                int n = grid.idx(x, z);
                if (!grid.inDomain(n) || queued[n]) continue;
                surface[n] = Math.max(grid.height(n), surface[c] + EPS);
                queued[n] = true;
                pq.add(n);
            }
        }
        final long tSeedDone = tSeedBank;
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
                int x = cx + DX[j], z = cz + DZ[j];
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
                int x = px + DX[j], z = pz + DZ[j];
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
        // accumulates donors before receivers, and a backward pass, as at 961, 995 and 1098,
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
        if (!LEGACY_SHAPING && !config.legacyShaping() && config.gridSpacing() < 16) {
            double grainScale = 16.0 / config.gridSpacing();
            growThreshold *= grainScale * grainScale;
        }
        final boolean[] isRiver = new boolean[total];

        for (int i : order) {
            // Outlet cells are never channels here. The recompute at 384 does not exclude them.
            isRiver[i] = surface[i] > seaLevel && acc[i] >= growThreshold && !grid.riverOutlet(i);
        }
        // Snapshot taken before reconnection. The live-drainage pass at 1340 compares against it.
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
                int drain = findNearestDrain(grid, i, surface, isRiver, seaLevel, reRadiusCells);
                if (drain >= 0) { dsink[i] = drain; relinked = true; }
            }
            if (relinked) {
                for (int i : order) acc[i] = flat;
                for (int i : order) if (dsink[i] >= 0) acc[dsink[i]] += acc[i];
                for (int i : order) isRiver[i] = surface[i] > seaLevel && acc[i] >= growThreshold;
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
                if (!isTooDry(i, grid, wetnessSampler, cache,
                        wetCut, wetRef, wetFloor, seed)) {
                    kept[i] = true;
                }
            }
            // Donors come before receivers in order, so one pass carries kept status from each
            // kept head all the way to its mouth. River cells reached from no kept head are
            // dropped at 410.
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
        // default. An infinite gate skips the basin loop (456) and the flat-run lakes (895).
        // Otherwise the area in square blocks becomes a cell count of at least 4. Example: 1024 at
        // spacing 8 gives 16 cells.
        final double lmaGate = System.getProperty("pritavan.lakeminarea") != null
                ? LAKE_MIN_AREA
                : (config.lakeMinArea() > 0 ? config.lakeMinArea() : LAKE_MIN_AREA);
        boolean lakeAreaUnlimited = !Double.isFinite(lmaGate);
        final int minSize = lakeAreaUnlimited ? Integer.MAX_VALUE
                : (int) Math.min((long) Integer.MAX_VALUE, Math.max(4L,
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
        SCRATCH_COUNTERS.set(new java.util.concurrent.atomic.AtomicLongArray(9));
        SCRATCH_INTS.set(new int[10]);
        boolean lakeLoud = Boolean.getBoolean("pritavan.caldiag")
                || DEEP_DIAG_ENABLED || PrepDiag.loud();
        final long[] tLake = SCRATCH_LONGS.get();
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
                    int x = px + DX[j], z = pz + DZ[j];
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
            double trop = wetnessSampler.wetness(ax, level, az);
            // dryK is 0 in wet places and at most 1 - dryFloor in dry ones. A seeded hash scales
            // it into a dip of up to 8 blocks. Example: a ratio of 0.5 gives dryK 0.5, and a hash
            // of 0.5 gives a dip of round(2.0) = 2.
            double dryK = 1.0 - Math.max(config.wetnessDryFloor(),
                    Math.min(1.0, (trop - config.wetnessDryCutoff())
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
                // EPS above its ground.
                List<Integer> lakeCells = new ArrayList<>(bfsCells);
                boolean[] inLake = new boolean[total];
                  for (int c : bfsCells) inLake[c] = true;
                ArrayDeque<Integer> growQueue = new ArrayDeque<>(bfsCells);
                while (!growQueue.isEmpty()) {
                    int c = growQueue.poll();
                    int px = grid.gi(c), pz = grid.gj(c);
                    for (int j = 0; j < 8; j++) {
                        int x = px + DX[j], z = pz + DZ[j];
                        if (!grid.valid(x, z)) continue;
                        int n = grid.idx(x, z);
                        if (!grid.inDomain(n)) continue;
                        if (!(surface[n] - grid.height(n) > EPS) || inLake[n]) continue;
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
                            int x = px + DX[j], z = pz + DZ[j];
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
                            int x = px + DX[j], z = pz + DZ[j];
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
                    tLake[2] += System.nanoTime() - t0;
                }

                Lake built = null;
                BuildGate.yieldPoint();
                int hMarkLakeFill = HeightCensus.enter(6);
                double[] fineFillSum = new double[2];
                if (realSampler) {
                    long t = System.nanoTime();
                    LocalBasin basin = findBasin(grid, sampler, lakeCells, minGroundCell);
                    tLake[3] += System.nanoTime() - t;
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
                        tLake[4] += System.nanoTime() - tp;
                        if (pool == null) continue;
                        fineFillSum[0] = 0; fineFillSum[1] = 0;
                        long tf = System.nanoTime();
                        Lake grown = floodFillLake(pool, lv, lakeStride, memo, grid, domain,
                                config.borderMargin(), fineFillSum);
                        tLake[5] += System.nanoTime() - tf;
                        if (grown == null) continue;

                        boolean carved = false;
                        // Once a level floods, up to two lower levels are retried from the bottom
                        // up, and the lowest that floods wins. The fill sums are reset for those
                        // lower levels, so they describe the accepted fill.
                        for (int fineLevel = Math.max(riFloor + 1, lv - 2); fineLevel <= lv; fineLevel++) {
                            long tp2 = System.nanoTime();
                            List<Integer> trimmed = fineLevel == lv ? pool : basin.poolAt(fineLevel, grid);
                            tLake[4] += System.nanoTime() - tp2;
                            if (trimmed == null) continue;
                            if (fineLevel != lv) { fineFillSum[0] = 0; fineFillSum[1] = 0; }
                            long tf2 = System.nanoTime();
                            Lake g2 = (fineLevel == lv) ? grown
                                    : floodFillLake(trimmed, fineLevel, lakeStride, memo, grid, domain,
                                            config.borderMargin(), fineFillSum);
                            tLake[5] += System.nanoTime() - tf2;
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
                    tLake[5] += System.nanoTime() - tf;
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
            int ponFloor = dsink[minSurfCell];
            if (softFill && ponFloor >= 0 && lakeId[ponFloor] < 0
                    && hasOutletWithin(ponFloor, dsink, surface, seaLevel,
                    minSurf, 4.0, 48)) {
                pendingOutflows.add(new PendingOutflow(ponFloor, level, maxAcc));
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
            long attributed = tLake[2] + tLake[3] + tLake[4] + tLake[5];
            Constants.LOG.info("[SR-LAKESTEP] plate {}: probes {} ms, redetect {} ms, poolAt {} ms, flood {} ms (warm {} ms of it), other {} ms of {} ms total",
                    domain.key(),
                    tLake[2] / 1_000_000L, tLake[3] / 1_000_000L, tLake[4] / 1_000_000L,
                    tLake[5] / 1_000_000L, tLake[7] / 1_000_000L,
                    (tLakesEnd - tDry - attributed) / 1_000_000L,
                    (tLakesEnd - tDry) / 1_000_000L);
            AtomicLongArray sc = SCRATCH_COUNTERS.get();
            long columns = sc.get(0), reqs = sc.get(1);
            long wallMs = sc.get(2) / 1_000_000L, readMs = sc.get(3) / 1_000_000L;
            String shape = wallMs <= 0L ? "no time recorded"
                    : (readMs * 100L / Math.max(1L, wallMs) < 80L
                    ? "BARRIER-BOUND (most of the wall is not reading)"
                    : (readMs < wallMs * 2L
                    ? "SERIAL (no parallelism achieved -- pool starved or inline)"
                    : "READ-BOUND across " + readMs / Math.max(1L, wallMs) + " effective threads"));
            Constants.LOG.info("[SR-LAKEWARM] plate {}: {} columns in {} requests ({} inline), wall {} ms, read-thread {} ms -> {}; {} us per column of read time",
                    domain.key(), columns, reqs, sc.get(4), wallMs,
                    readMs, shape,
                    columns == 0L ? 0L : sc.get(3) / 1000L / columns);
            Constants.LOG.info("[SR-LAKEWARM] plate {}: by site -- interior {}, shoreline ring {}, flood frontier {}; the flood visited {} cells",
                    domain.key(), sc.get(5), sc.get(6), sc.get(7), sc.get(8));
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
                    int x = px + DX[j], z = pz + DZ[j];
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
            // The inset uses the same curve as the flood height at 541, clamped to 1..6.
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
                    // Slot 2 holds cuts. It is read and reset with slots 0 and 1 at 1710.
                    DIAG_COUNTERS.addAndGet(2, picked.size());
                    for (int at : picked) {
                        // A cut cell becomes a terminal with no receiver, and it is then treated
                        // as valid water at 1078.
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
        final long tSep0 = tEngage, tSep1 = tEngage, tSep2 = tEngage;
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
                if (DUMP_TABLE != null && isNearDebugTarget(grid.worldX(grid.gi(i)), grid.worldZ(grid.gj(i)))) {
                    for (int j = 0; j < 8; j++) {
                        int qx = grid.gi(i) + DX[j], qz = grid.gj(i) + DZ[j];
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
                int x = ix + DX[j], z = iz + DZ[j];
                if (!grid.valid(x, z)) continue;
                int n = grid.idx(x, z);
                if (!grid.inDomain(n) || !isRiver[n]) continue;
                int b = sid[n];
                if (b == a) continue;
                int db = dsink[n];
                if (db < 0 || lakeId[db] >= 0 || surface[db] <= seaLevel) {
                    if (DUMP_TABLE != null && isNearDebugTarget(grid.worldX(ix), grid.worldZ(iz))) {
                        Constants.LOG.info("[SR-SEGDUMP] 4b6 contact EXEMPT (neighbour is mouth): cell ({},{}) sys {} touches cell ({},{}) sys {}",
                                grid.worldX(ix), grid.worldZ(iz), a, grid.worldX(x), grid.worldZ(z), b);
                    }
                    continue;
                }
                int nb = systemSize.get(b);
                if (DUMP_TABLE != null && isNearDebugTarget(grid.worldX(ix), grid.worldZ(iz))) {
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
                int x = ix + DX[j], z = iz + DZ[j];
                if (!grid.valid(x, z)) continue;
                int m = grid.idx(x, z);
                if (!grid.inDomain(m) || !isRiver[m] || sys[m] != sys[i]) continue;
                if (surface[m] >= surface[i]) continue;
                if (m == dn) continue;
                int dm = dsink[m];
                if (dm < 0) continue;

                int dmx = grid.gi(m), dmz = grid.gj(m);
                if (dirx * (grid.gi(dm) - dmx) + dirz * (grid.gj(dm) - dmz) <= 0) continue;
                if (DX[j] * dirx + DZ[j] * dirz < 0) continue;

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
                int dw = dsink[w]; w = dw;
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
                boolean tropicalCluster = true;
                for (int[] h2 : heads) {
                    int hc = h2[0];
                    if (!(wetnessSampler.wetness(grid.worldX(grid.gi(hc)), (int) surface[hc],
                            grid.worldZ(grid.gj(hc))) > config.wetnessDryCutoff())) {
                        tropicalCluster = false; break;
                    }
                }
                if (!tropicalCluster) continue;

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
        if (!LEGACY_SHAPING && !config.legacyShaping()) {
            final double[] mrAcc = new double[total];
            for (int i : order) mrAcc[i] = flat;
            int cultivationDrop = 0;
            for (int i : order) {
                // River cells lost since the snapshot, other than lake cells, restart at flat
                // before passing on. Because donors come first, their inflow is dropped. Example:
                // a removed cell that had gathered 30 passes on only flat.
                if (isRiverPreReconnect[i] && !isRiver[i] && lakeId[i] < 0) {
                    mrAcc[i] = flat; cultivationDrop++;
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
            if (cultivationDrop > 0) {
                Constants.LOG.debug("[SR-MERGE] live drainage: {} removed channel cell(s) no longer pass their catchment on", cultivationDrop);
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
                (tSep3 - tSep0) / ms,
                (tSep4 - tSep3) / ms,
                (tFuse - tSep4) / ms,
                (tPostBuild - tFuse) / ms);
        Constants.LOG.info("[SR-ROUTE]   scale: {} grid cells ({} in domain), {} river cells, {} lakes",
                grid.size(), order.size(), isRiverCount, lakes.size());
        }

        // These counters are static, so they are zeroed before tracing starts.
        for (int k = 0; k < STAGE_COUNTERS.length(); k++) STAGE_COUNTERS.set(k, 0);
        TOTAL_COUNTER.set(0);
        final List<RiverSegment> segments = new ArrayList<>();


        final java.util.concurrent.ConcurrentLinkedQueue<int[]> pondSinks =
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
            // outlet 0 gives -2. Negative owners get no lake floor at 1513.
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
                if (Boolean.getBoolean("pritavan.caldiag") || DUMP_TABLE != null) {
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
        final int[] headCell = new int[segLake.length];
        java.util.Map<Integer, Integer> safeLevel = new java.util.HashMap<>();
        for (int k = 0; k < segLake.length; k++) {
            int s = segLake[k];
            if (s < 0) { headCell[k] = Integer.MIN_VALUE; continue; }
            Integer sl = safeLevel.get(s);
            if (sl == null) {

                int dn = dsink[s];
                sl = (dn >= 0 && lakeId[dn] >= 0 && !lakeDead[lakeId[dn]])
                        ? lakes.get(lakeId[dn]).level() : Integer.MIN_VALUE;
                safeLevel.put(s, sl);
            }
            // The floor is the live lake level plus the inset for the segment's mean width, and
            // MIN_VALUE means no floor. Line 1532 raises it to the propagated lake level.
            headCell[k] = sl == Integer.MIN_VALUE ? Integer.MIN_VALUE
                    : sl + RiverEngine.insetFor(
                    (segments.get(k).w1() + segments.get(k).w2()) * 0.5, config);
        }
        final double[] levelComp = new double[segments.size()];
        final int[] lkComp = new int[segments.size()];
        propagateLakeLevels(segments, lakes, lakeDead, levelComp, lkComp);
        for (int k = 0; k < segments.size(); k++) {
            if (lkComp[k] < 0) continue;

            headCell[k] = Math.max(headCell[k], (int) Math.round(levelComp[k])
                    + RiverEngine.insetFor(
                    (segments.get(k).w1() + segments.get(k).w2()) * 0.5, config));
        }
        final int[] chain2 = chainIds(segments);
        // Bins have a side of max(8, 2 * maxWidth). The key packs bx in the high 32 bits and bz in
        // the low 32 bits, and each segment is added to every bin its bounds touch.
        double bandM = Math.max(8.0, config.maxWidth() * 2.0);

        java.util.Map<Long, List<Integer>> spawnBins = new java.util.HashMap<>();
        for (int k = 0; k < segments.size(); k++) {
            RiverSegment s = segments.get(k);
            int bx0 = (int) Math.floor(s.minX() / bandM), bx1 = (int) Math.floor(s.maxX() / bandM);
            int bz0 = (int) Math.floor(s.minZ() / bandM), bz1 = (int) Math.floor(s.maxZ() / bandM);
            for (int bx = bx0; bx <= bx1; bx++) for (int bz = bz0; bz <= bz1; bz++) {
                spawnBins.computeIfAbsent(((long) bx << 32) ^ (bz & 0xffffffffL),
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
            boolean dropped = clampBankGrades(segments, segLake, headCell, config, sampler, chain2,
                    spawnBins, bandM);
            HeightCensus.restore(captureMark);
            if (Boolean.getBoolean("pritavan.caldiag") || PrepDiag.loud()) {
                Constants.LOG.info("[SR-CAPTURE] plate {} round {}: {} ridge asks, memo {} hits / {} misses, dropped={}",
                        domain.key(), captureRounds[0], sampleCount.sum(),
                        dev.pritavan.core.terrain.CachingTerrainSampler.HITS_ALL.sum() - hitsBefore,
                        dev.pritavan.core.terrain.CachingTerrainSampler.MISSES_ALL.sum() - missesBefore,
                        dropped);
            }
            for (int k = 0; k < segments.size(); k++) {
                int hc = headCell[k];
                if (hc == Integer.MIN_VALUE) continue;
                RiverSegment s = segments.get(k);
                if (!(s.y1() < hc || s.y2() < hc)) continue;
                if (DUMP_TABLE != null && isNearDebugTarget(
                        (s.x1() + s.x2()) * 0.5, (s.z1() + s.z2()) * 0.5)) {
                    Constants.LOG.info("[SR-SEGDUMP] modifier lakeFloor RAISE seg {} y {}..{} -> floor {}",
                            k, String.format(java.util.Locale.ROOT, "%.1f", s.y1()),
                            String.format(java.util.Locale.ROOT, "%.1f", s.y2()), hc);
                }
                segments.set(k, new RiverSegment(s.x1(), s.z1(), Math.max(s.y1(), hc),
                        s.w1(), s.x2(), s.z2(), Math.max(s.y2(), hc), s.w2(),
                        s.sp1(), s.sp2()));
            }
            propagateLevelsWithIndex(segments, headCell);
            if (!dropped) break;
        }

        if (DUMP_TABLE != null) {
            dumpPlate(domain, segments, segLake, lakes);
        }

        if (LOOKUP_TABLE_ONE != null) {
            traceLakes(LOOKUP_TABLE_ONE[0], LOOKUP_TABLE_ONE[1], order, grid, surface, dsink, acc, isRiver, lakeId, seaLevel, domain);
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
            int[] os = SCRATCH_INTS.get();
            if (os[0] > 0) {
                Constants.LOG.info("[SR-OUTLET] plate {}: {} sea mouths -> {} connected ({} had to walk, {} cells each; {} deepened), {} dropped ({} no real outlet in reach, {} high ground on the way); candidates rejected: {} not an outlet biome, {} not below sea, {} dry",
                        domain.key(), os[0], os[1], os[2],
                        os[2] == 0 ? 0 : os[3] / os[2], os[4], os[5] + os[6], os[5], os[6],
                        os[7], os[8], os[9]);
            }
            AtomicIntegerArray se = GRID_COUNTERS.remove(grid);
            if (se != null) {
                Constants.LOG.info("[SR-SEAEND] plate {}: sea ends {} at once, {} after 1 step, {} after 2, {} after 3, {} dropped; {} terrain reads under the ocean skip, {} land lookups",
                        domain.key(), se.get(0), se.get(1), se.get(2), se.get(3), se.get(4),
                        se.get(5), se.get(6));
            }
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < STAGE_NAMES.length; k++) {
                sb.append(' ').append(STAGE_NAMES[k]).append(' ')
                        .append(STAGE_COUNTERS.get(k) / 1_000_000L).append("ms");
            }
            sb.append(" | oxbow cutoffs ").append(TOTAL_COUNTER.get());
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
                    wetSeg = markLakeWetSegments(segments, drainCid, lake);
                }
                // A wet segment on the lake's own outflow keeps the lake, and the rest of that
                // chain is skipped.
                if (wetSeg[i]) {
                    if (Boolean.getBoolean("pritavan.caldiag") || DUMP_TABLE != null) {
                        Constants.LOG.info("[SR-LAKEREJ] plate {} at {},{}: level={} keeps its w={} outflow (y={} at {},{})",
                                domain.key(), lake.cellMinX(), lake.cellMinZ(), lake.level(),
                                String.format(java.util.Locale.ROOT, "%.1f", w),
                                String.format(java.util.Locale.ROOT, "%.1f", Math.min(s.y1(), s.y2())), gx, gz);
                    }
                    while (i + 1 < segments.size() && drainCid[i + 1] == drainCid[i]) i++;
                    continue;
                }
                if (Boolean.getBoolean("pritavan.caldiag") || DUMP_TABLE != null) {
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
            dropLawlessChains(segments, lakes);
            if (segments.size() == beforeOrphan) break;
            Constants.LOG.debug("[SR-MERGE] plate {}: final law check removed {} segment(s)",
                    domain.key(), beforeOrphan - segments.size());
        }
        List<int[]> finalPonds = ponds(pondSinks, segments);


        logDeadEnds(domain.key(), segments, lakes, finalPonds, seaLevel, sampler, config,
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










}
