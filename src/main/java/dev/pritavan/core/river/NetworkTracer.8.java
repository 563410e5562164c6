package dev.pritavan.core.river;

import dev.pritavan.Constants;
import dev.pritavan.core.ColumnCache;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.api.Sink;
import dev.pritavan.core.build.BuildGate;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.diag.HeightCensus;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

public final class NetworkTracer {
    /**
     * The eight neighbour offsets go around the compass, so adjacent entries are adjacent
     * directions.
     */
    private static final int[] NEIGHBOR_DX = new int[]{1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] NEIGHBOR_DZ = new int[]{0, 1, 1, 1, 0, -1, -1, -1};
    private static final double MEANDER_LIMIT = 40.0;
    // System property switch for the legacy river shaping.
    private static final boolean LEGACY_SHAPING = Boolean.getBoolean("pritavan.legacyshaping");
    private static final ThreadLocal<long[]> SCRATCH_LONGS = ThreadLocal.withInitial(() -> new long[8]);
    private static final ThreadLocal<AtomicLongArray> SCRATCH_COUNTERS = ThreadLocal.withInitial(() -> new AtomicLongArray(9));
    static final LongAdder TOTAL_COUNTER = new LongAdder();

    private record Pt(double x, double z, double y, double acc) {
    }

    private record PendingOutflow(int outlet, double startLevel, double acc) {
    }

    /**
     * Floods the fine columns around a fill below the given level and returns a mask Lake with
     * depth 0. Returns null when the lowest cells are dry, when most of the interior is dry, when
     * the flood exceeds its budget, nears the plate border within t, or reaches the window edge.
     * cellSineDepth, if given, gets the summed depth in [0] and the wet column count in [1].
     */
    private static Lake floodFillLake(List<Integer> cells, int level, int cellSize, TerrainSampler terrain,
                                      LowResGrid grid, PlateDomain domain, double t,
                                      double[] cellSineDepth) {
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
        // becomes the rim passed to isInterior.
        interior.sort((left, right) -> Double.compare(grid.height(left), grid.height(right)));
        int rim = -1;
        for (int k = 0; k < Math.min(4, interior.size()); k++) {
            int i = interior.get(k);
            int x = grid.worldX(grid.gi(i));
            int z = grid.worldZ(grid.gj(i));
            if (terrain.groundHeight(x, z) < level) {
                rim = i;
                break;
            }
        }
        if (rim < 0) {
            if (Boolean.getBoolean("pritavan.caldiag")) {
                Constants.LOG.info("[SR-FINEFLOOD] floor-dry level={} fill={}", level, cells.size());
            }
            return null;
        }
        // Prefetch the interior columns in one batch before reading them one by one.
        List<Integer> interiorCells = new ArrayList<>();
        for (int i : cells) {
            if (isInterior(grid, inFill, i, rim, level)) {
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
        SCRATCH_LONGS.get()[7] += System.nanoTime() - sampleStart;
        int dryCount = 0;
        for (int i : interiorCells) {
            int x = grid.worldX(grid.gi(i));
            int z = grid.worldZ(grid.gj(i));
            double g = terrain.groundHeight(x, z);
            if (g >= level) {
                dryCount++;
                continue;
            }
            if (cellSineDepth != null) {
                cellSineDepth[0] = cellSineDepth[0] + (level - g);
                cellSineDepth[1] = cellSineDepth[1] + 1.0;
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
                            SCRATCH_COUNTERS.get().incrementAndGet(8);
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
                if (isInterior(grid, inFill, i, rim, level)) {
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
            SCRATCH_LONGS.get()[7] += System.nanoTime() - ringStart;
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
                SCRATCH_LONGS.get()[7] += System.nanoTime() - blockStart;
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
                    SCRATCH_COUNTERS.get().incrementAndGet(8);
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
                    // A lake that reaches the plate edge, or comes nearer to it than t, is
                    // rejected whole.
                    if (!domain.contains(wx, wz) || domain.borderDistance(wx, wz) < t) {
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
                    if (cellSineDepth != null) {
                        cellSineDepth[0] = cellSineDepth[0] + (level - terrain.groundHeight(wx, wz));
                        cellSineDepth[1] = cellSineDepth[1] + 1.0;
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

    private static Lake dilatedLake(List<Integer> cells, int level, int maxDepth, int influenceBlocks, LowResGrid grid) {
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
        int pad = influenceBlocks;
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
        return new Lake(level, maxDepth, grid.spacing,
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
                                     int[] lakeOf, List<Lake> lakes, double[] ground,
                                     int level, TerrainSampler terrain, WetnessSampler wetness,
                                     StreamsConfig config, long seed, List<RiverSegment> out,
                                     Queue<Sink> sinkSink) {
        List<Pt> trace = new ArrayList<>();
        // The start height is raised by the inset for the width at this flow.
        double y = pending.startLevel() + RiverEngine.insetFor(widthForAccuracy(pending.acc(), config), config);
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
            double groundY = ground[cell];
            double surface = lakeAwareSurfaceHeight(lakes,
                    grid.worldX(grid.gi(cell)), grid.worldZ(grid.gj(cell)), pending.acc(), config);
            if (!Double.isNaN(surface)) {
                groundY = Math.max(groundY, surface);
            }
            // Each point's height is never above the previous point and never below the level.
            // With the previous point at 70 and level 62, ground 66 gives 66 and ground 75 gives
            // 70.
            double level2 = Math.min(trace.get(trace.size() - 1).y(), Math.max(level, groundY));
            trace.add(new Pt(grid.worldX(grid.gi(cell)), grid.worldZ(grid.gj(cell)), level2, pending.acc()));
            // This test uses the raw ground, not the lake-aware surface taken above.
            if (ground[cell] <= level) {
                lakeSurface = level;
                toSea = cell;
                break;
            }
            from = cell;
        }
        // The outlet index seeds the meander, so the same outlet always gets the same wander for a
        // given seed.
        int seedRng = pending.outlet() * 131 + 9;
        ColumnCache shapeGround = new ColumnCache();
        boolean legacy = LEGACY_SHAPING || config.legacyShaping();
        boolean carveTrace = legacy && config.valleySnapRadius() > 0;
        boolean riseTrace = !legacy && config.terrainFit() > 0;
        List<Pt> shaped;
        if (riseTrace) {
            // meander before fitting, so the wander follows the fitted profile
            int mark = HeightCensus.enter(16);
            shaped = fitProfileToTerrain(chaikinSmooth(addMeander(
                    resampleByStep(trace, config.gridSpacing() * 0.4), seed, seedRng, config), 1),
                    terrain, shapeGround, config, false, lakes);
            HeightCensus.restore(mark);
        } else {
            shaped = carveTrace ? snapProfileToValleys(trace, terrain, shapeGround, config, false, lakes) : trace;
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
                List<Pt> extended = extendToSeaOutlet(shaped, grid, toSea, level, terrain, config);
                // The list is compared by reference. The same list back means no open water was
                // found, and the chain is then emitted as a sink if emitChain accepts it, or
                // dropped.
                if (extended == shaped) {
                    dumpChain((emitChain(shaped, terrain, config, seed, seedRng, false, wetness, out, sinkSink)
                            ? "SINK" : "DROP") + " outflow-sea-walk-found-no-water", shaped);
                    return;
                }
                shaped = extended;
            } else if (!Double.isNaN(lakeSurface)) {
                shaped = clampToLevel(shaped, lakeSurface, 8.0);
            } else if (drainToSea) {
                // The extension starts from the last cell that still had a downstream link.
                List<Pt> extended = extendToSeaOutlet(shaped, grid, from, level, terrain, config);
                if (extended == shaped) {
                    dumpChain((emitChain(shaped, terrain, config, seed, seedRng, false, wetness, out, sinkSink)
                            ? "SINK" : "DROP") + " outflow-dead-end-no-water", shaped);
                    return;
                }
                shaped = extended;
            }
            List<Pt> smooth;
            if (riseTrace) {
                // With riseTrace the meander was already added before fitting, so only the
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
}
