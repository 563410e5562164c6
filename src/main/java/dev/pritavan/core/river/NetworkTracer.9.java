package dev.pritavan.core.river;

import dev.pritavan.Constants;
import dev.pritavan.core.ColumnCache;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.math.Hashing;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

public final class NetworkTracer {
    /**
     * Offsets for the eight neighbours, going round from (+1, 0); index k pairs NEIGHBOR_DX[k]
     * with NEIGHBOR_DZ[k].
     */
    private static final int[] NEIGHBOR_DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] NEIGHBOR_DZ = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final double EPSILON = 0.001;
    private static final double UNIT_STEP = 1.0;
    private static final int MIN_RADIUS = 2;
    private static final int[] DUMP_TABLE = loadDumpTable();
    static final LongAdder TRACE_COUNTER = new LongAdder();

    private record Pt(double x, double z, double y, double acc) {
    }

    /**
     * Nearest cell within a square ring of {@code radius} that is wet and lower than {@code cell},
     * or whose height is at or below {@code floor}; {@code -1} if there is none.
     */
    private static int nearestLowerCell(LowResGrid grid, int cell, double[] heights, boolean[] wet, int floor,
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
                boolean lowerWet = wet[idx] && heights[idx] < heights[cell];
                // A cell at or below the floor qualifies even if it is dry or higher than the
                // start cell.
                boolean belowFloor = heights[idx] <= floor;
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
                                                ColumnCache cache, StreamsConfig config, boolean floodplain,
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
            wetBed[i] = wet[i] ? lakeAtSample[i] + RiverEngine.insetFor(minWidthForInset(points.get(i).acc(), config), config) : Double.NaN;
            if (wet[i]) {
                // Wet ground is raised to the bed height so the downstream minimum below cannot
                // sink under it.
                g[i] = Math.max(g[i], wetBed[i]);
            }
        }

        List<Pt> points3 = new ArrayList<>(m);
        Pt start0 = points.get(0);
        double lakeHereS = lakeAwareSurfaceHeight(lakes, start0.x(), start0.z(), start0.acc(), config);
        double startY = floodplain
                ? sampleSurfaceHeight(sampler, cache, lakes, config, start0.acc(), start0.x(), start0.z())
                : (Double.isNaN(lakeHereS) ? start0.y() : Math.max(start0.y(), lakeHereS));
        if (wet[0]) {
            startY = Math.max(startY, wetBed[0]);
        } else if (firstWet > 0) {
            double reachHalfSurf = lakeSurfaceHeight + RiverEngine.insetFor(minWidthForInset(start0.acc(), config), config);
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
            double wide = minWidthForInset(b.acc(), config) + 2.0;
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
                double shift = validShift;
                if (shift != 0) {
                    px = p.x() + nx * shift;
                    pz = p.z() + nz * shift;
                    gk = sampleSurfaceHeight(sampler, cache, lakes, config, p.acc(), px, pz);
                }
                if (!estimate) {
                    // Bank heights are taken half a channel width either side of the shifted
                    // centre. They are read from the row when possible and sampled directly when
                    // the row gives NaN.
                    profL = interpolateSamples(row, hh, targetSpacing, shift + half);
                    profR = interpolateSamples(row, hh, targetSpacing, shift - half);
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
                double freeboard = lakeSurfaceHeight + RiverEngine.insetFor(minWidthForInset(p.acc(), config), config);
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
                                                 ColumnCache cache, StreamsConfig config, boolean floodplain,
                                                 List<Lake> lakes) {
        int m = base.size();
        if (m < 2) {
            return base;
        }
        int valleySnapRadius = config.valleySnapRadius();
        // Probe step is an eighth of the snap radius, at least 1 block. Example: radius 12 probes
        // every 1.5 blocks, 17 positions in all.
        double SAMPLE_BASELINE = valleySnapRadius / 8.0;
        if (SAMPLE_BASELINE < 1.0) {
            SAMPLE_BASELINE = 1.0;
        }
        double baseline = config.seaLevel() - 1;
        List<Pt> result = new ArrayList<>(m);

        Pt start = base.get(0);
        double lakeHereS = lakeAwareSurfaceHeight(lakes, start.x(), start.z(), start.acc(), config);
        double startY = floodplain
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
                    for (double off = -valleySnapRadius; off <= valleySnapRadius + 1.0e-9; off += SAMPLE_BASELINE) {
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
                    for (double off = -valleySnapRadius; off <= valleySnapRadius + 1.0e-9; off += SAMPLE_BASELINE) {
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
            if (DUMP_TABLE != null && isNearDebugTarget(cur.x(), cur.z())) {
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
        double inset = RiverEngine.insetFor(minWidthForInset(acc, config), config);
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
}
