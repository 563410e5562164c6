package dev.pritavan.core.river;

import dev.pritavan.Constants;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.terrain.TerrainSampler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

public final class NetworkTracer {

    /** 8-neighbour directions (x, z offsets). */
    private static final int[] NEIGHBOR_DX = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Pairs with NEIGHBOR_DX by index; the eight directions run in order around the cell, starting
     * at +x.
     */
    private static final int[] NEIGHBOR_DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    private static final double MIN_DEPTH = 0.001;
    private static final double SCALE_FACTOR = 2.0;

    /** Debug target as {x, z, radius}, or null when segment dumping is off. */
    private static final int[] DUMP_TABLE = loadDumpTable();

    /**
     * Sampling counters per thread: [0] samples, [1] groundHeightsBatch calls, [2] ns for the whole
     * batch, [3] ns inside groundHeightsBatch, [4] batches sampled without splitting, [5..8] samples
     * per chunk id.
     */
    private static final ThreadLocal<AtomicLongArray> SCRATCH_COUNTERS = ThreadLocal.withInitial(() -> new AtomicLongArray(9));
    /**
     * Shared across threads; LongAdder keeps concurrent increments cheap.
     */
    static final LongAdder sampleCount = new LongAdder();

    /** A traced polyline point. */
    private record Pt(double x, double z, double y, double acc) {}

    /**
     * Logs the last four points of a polyline, with the step length to each, when its last point
     * lies near the debug target.
     */
    private static void dumpTail(String tag, List<Pt> pl) {
        // At least two points are needed for a step length.
        if (DUMP_TABLE == null || pl == null || pl.size() < 2) return;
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
        if (DUMP_TABLE == null) return;
        int wx = grid.worldX(grid.gi(c)), wz = grid.worldZ(grid.gj(c));
        if (!isNearDebugTarget(wx, wz)) return;
        Constants.LOG.info("[SR-SEGDUMP] cell {}: ({},{}) filled={}", tag, wx, wz,
                String.format(Locale.ROOT, "%.1f", filled));
    }

    /** True when (x, z) lies within the debug radius of the debug target on both axes. */
    private static boolean isNearDebugTarget(double x, double z) {
        // A square test, not a circle: with radius 64 an offset of (64, 64) still matches.
        return DUMP_TABLE != null && Math.abs(x - DUMP_TABLE[0]) <= DUMP_TABLE[2]
                && Math.abs(z - DUMP_TABLE[1]) <= DUMP_TABLE[2];
    }

    public static void dumpLoadedSegments(PlateKey key, List<RiverSegment> segments, List<Lake> lakeList) {
        if (DUMP_TABLE == null) return;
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
                    || (DUMP_TABLE != null
                    && DUMP_TABLE[0] >= minX - DUMP_TABLE[2] && DUMP_TABLE[0] <= maxX + DUMP_TABLE[2]
                    && DUMP_TABLE[1] >= minZ - DUMP_TABLE[2] && DUMP_TABLE[1] <= maxZ + DUMP_TABLE[2]);
            if (!intersects) continue;
            // DUMP_TABLE is non-null here, since intersects is false whenever it is null.
            sb.append(String.format(Locale.ROOT,
                    "%n  lake level=%d dig=%d bbox=[%d..%d, %d..%d] covers-target=%s wets-target=%s",
                    lake.level(), lake.digDepth(), minX, maxX, minZ, maxZ,
                    lake.covers(DUMP_TABLE[0], DUMP_TABLE[1]), lake.wetAt(DUMP_TABLE[0], DUMP_TABLE[1])));
        }
        if (logged > 0 || sb.length() > 0) {
            // Reaching here needs at least one entry, which both loops only add when DUMP_TABLE is
            // non-null.
            Constants.LOG.info("[SR-SEGDUMP] {} segments/lakes within {} of ({},{}):{}",
                    tag, DUMP_TABLE[2], DUMP_TABLE[0], DUMP_TABLE[1], sb);
        }
    }

    /**
     * Prints every corridor cell within 96 blocks of the target, sorted by z then x, with terrain
     * height, filled level, accumulation, lake id, flags and downstream cell, followed by a summary.
     */
    private static void traceLakes(int targetCellX, int targetCellZ, List<Integer> corridor,
                                   LowResGrid grid, double[] filled, int[] flowDir,
                                   double[] accuracy, boolean[] carriesRiver, int[] lakeId,
                                   int seaLevel, PlateDomain domain) {
        // World-unit window; targetCellX and targetCellZ are compared against world coordinates.
        final int window = 96;
        List<Integer> slab = new ArrayList<>();
        for (int c : corridor) {
            if (Math.abs(grid.worldX(grid.gi(c)) - targetCellX) <= window
                    && Math.abs(grid.worldZ(grid.gj(c)) - targetCellZ) <= window) {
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
                domain.key(), targetCellX, targetCellZ, seaLevel, window, slab.size()));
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
                    wx, wz, h, f, f - h, accuracy[c], lakeId[c], flags.toString().trim(), " " + dn));
        }
        s.append(String.format("[SR-LAKETRACE] summary: %d cells in window, %d are lake cells, %d are RAISED+SUBSEA but NOT basin-eligible (the perch source: a sub-sea fill that isBasinCell rejects because filled<=sea, so it never becomes a contained lake)%n",
                slab.size(), nLakeCells, nPerchCells));
        s.append(String.format("[SR-LAKETRACE] legend: OUTLET=seeded as ocean (terrainH<=sea); RAISED=Priority-Flood lifted it above terrain; BASIN=isBasinCell true (lake-eligible); SUBSEA=filled<=sea; RIVER=carries a stream; LAKE=assigned to a lake%n"));
        // Written to standard output, and not gated on DUMP_TABLE.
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
        final double[] spilledExt = new double[n];
        // MAX_VALUE marks cells not yet reached; invalid cells keep it, as the fill never enters
        // them.
        Arrays.fill(spilledExt, Double.MAX_VALUE);
        PriorityQueue<double[]> pq = new PriorityQueue<>(
                (a, b) -> Double.compare(a[0], b[0])
        );
        for (int jl = 0; jl < h; jl++) {
            for (int il = 0; il < w; il++) {
                int qi = jl * w + il;
                if (!valid[qi]) continue;
                boolean isStaticSpillings = (il == 0 || jl == 0 || il == w - 1 || jl == h - 1);
                if (!isStaticSpillings) {
                    // Cells next to an invalid cell are edge cells too.
                    for (int d = 0; d < 8; d++) {
                        // A cell that is not on the border has all eight neighbours inside the
                        // local grid, so this index needs no bounds check.
                        int ri = il + NEIGHBOR_DX[d], rj = jl + NEIGHBOR_DZ[d];
                        if (!valid[(rj * w + ri)]) {
                            isStaticSpillings = true;
                            break;
                        }
                    }
                }
                if (!isStaticSpillings) continue;
                spilledExt[qi] = ground[qi];
                // Entries are {level, index}; an int index is stored exactly in a double.
                pq.add(new double[]{ground[qi], qi});
            }
        }
        while (!pq.isEmpty()) {
            double[] nx = pq.poll();
            int v = (int) nx[1];
            // Lazy deletion: a cell can be queued several times as its level drops, and entries
            // above the level it now holds are stale and skipped.
            if (nx[0] > spilledExt[v] + 1.0e-9) continue;
            int il = v % w, jl = v / w;
            for (int d = 0; d < 8; d++) {
                int ri = il + NEIGHBOR_DX[d], rj = jl + NEIGHBOR_DZ[d];
                if (ri >= 0 && ri < w && rj >= 0 && rj < h
                        && valid[(rj * w + ri)]) {
                    int u = (rj * w + ri);
                    // A cell's filled level is the higher of its own ground and the level of the
                    // cell it drains through, so pits rise to their spill height.
                    double alt = Math.max(ground[u], spilledExt[v]);
                    // The strict comparison means a cell is only re-queued when its level actually
                    // drops, which bounds the loop.
                    if (alt < spilledExt[u]) {
                        spilledExt[u] = alt;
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
        if (spilledExt[seed] - ground[seed] <= 1.0e-3) return null;
        double spill = spilledExt[seed];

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
        AtomicLongArray sc = SCRATCH_COUNTERS.get();
        sc.addAndGet(0, count);
        // chunkId must be 0..3 so the slot stays within 5..8; any other value is out of the
        // array's range.
        sc.addAndGet(5 + chunkId, count);
        long chunkStart = System.nanoTime();
        // Below 16 points one direct call is made and counted in slot 4 as an unsplit batch.
        if (count < 16) {
            sc.incrementAndGet(1);
            sc.incrementAndGet(4);
            long t0 = System.nanoTime();
            double[] buf = new double[count];
            sampler.groundHeightsBatch(bx, bz, buf, count);
            sc.addAndGet(3, System.nanoTime() - t0);
            sc.addAndGet(2, System.nanoTime() - chunkStart);
            return;
        }
        // Workers may run on other threads, but they capture the caller's counter array, so all
        // updates land in the calling thread's counters; the atomic array keeps those concurrent
        // adds from being lost. Each range is copied out because groundHeightsBatch reads from
        // index 0 up to the given count.
        LowResGrid.parallelRange(count, (s, e) -> {
            int len = e - s;
            sc.incrementAndGet(1);
            long t0 = System.nanoTime();
            double[] buf = new double[len];
            sampler.groundHeightsBatch(
                    Arrays.copyOfRange(bx, s, e),
                    Arrays.copyOfRange(bz, s, e),
                    buf, len);
            sc.addAndGet(3, System.nanoTime() - t0);
        });
        // Slot 2 is wall time measured after parallelRange returns, so it covers all ranges
        // together.
        sc.addAndGet(2, System.nanoTime() - chunkStart);

    }
}
