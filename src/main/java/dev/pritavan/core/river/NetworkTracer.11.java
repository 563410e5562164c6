package dev.pritavan.core.river;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.config.HydraulicGeometry;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.math.Hashing;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.LongAdder;

public final class NetworkTracer {

    /**
     * These are the eight neighbours in rotational order starting at +x. This order decides ties
     * in the walks below.
     */
    private static final int[] NEIGHBOR_DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] NEIGHBOR_DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    private static final double EPSILON = 0.001;
    private static final double UNIT = 1.0;

    private static final int MIN_SOURCE_ORDER = 1;

    /**
     * Each thread keeps its own counter slots, so no locking is needed; they are only ever
     * incremented here and never reset. Slot 0 counts calls, 1 accepted ends, 2 and 3 non-empty
     * descent paths and their cells, 4 ends moved by bridge or walk, 5 dropped ends, 6 blocked
     * paths, and 7 to 9 outlet rejections by biome, ground and depth.
     */
    private static final ThreadLocal<int[]> SCRATCH_INTS = ThreadLocal.withInitial(() -> new int[10]);
    private static final boolean MOUTH_SINGLE_ENABLED = Boolean.getBoolean("pritavan.mouthsingle");
    /**
     * Dump logging runs only when this table is non-null.
     */
    private static final int[] DUMP_TABLE = segDumpRange();
    static final LongAdder TRACE_COUNTER = new LongAdder();
    private static final boolean LEGACY_SEA_END = Boolean.getBoolean("pritavan.legacyseaend");

    private record Pt(double x, double z, double y, double acc) {}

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
        double wetRun = 0.0;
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
            wetRun = (lrSlope <= 0.03) ? wetRun + step : 0.0;
            double cohExc = Math.max(0.0, Math.min(1.0, (0.6 - cohF[i]) / 0.6));

            double baseW = widthForAcc(pts.get(i).acc(), cfg);

            double braidBoost = 0.0;
            if (geom.widthSlope() > 0.0) {
                double flatness = Math.max(0.0, 1.0 - lrSlope / 0.04);
                double wetInter = Math.min(1.0, wetRun / 64.0);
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
                    double landerInterval = Math.min(1.0, wetRun / 32.0);
                    braidBoost = Math.max(braidBoost, geom.deltaMouths() * 2.0 * ramp * landerInterval * cohExc);
                }
            }
            m *= 1.0 + braidBoost;
            double width = baseW * m;
            double node = baseW;
            // If baseWidth exceeds maxWidth, baseWidth wins.
            double floor = Math.max(cfg.baseWidth(), Math.min(cfg.maxWidth(), width));
            out[i] = limitWidthToInset(floor, node, cfg);
            out[n + i] = FlowSpeed.forReach(lrSlope, out[i], node);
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

    private static double limitWidthToInset(double width, double node, StreamsConfig cfg) {
        int inset = RiverEngine.insetFor(node, cfg);
        // A width that keeps the node's inset is returned unchanged.
        if (RiverEngine.insetFor(width, cfg) == inset) {
            return width;
        }
        if (width < node) {
            return minWidthForInset(node, cfg);
        }
        // The bisection relies on insetFor never decreasing as width grows. Twenty-four halvings
        // find the widest width up to maxWidth that keeps the node's inset, to within span / 2^24.
        double lo = node;
        double hi = Math.max(node, cfg.maxWidth());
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
        int topInset = widthForAcc(last.acc(), cfg) < 1.0 ? 1 : 2;

        if (MOUTH_SINGLE_ENABLED) {
            List<Integer> tail = singleMouthPath(grid, tailCell, seaLevel + 1, seaLevel - 1, 1);
            if (tail == null || isPathBlocked(tail, grid, sampler, seaLevel)) return pts;
            var extended = new ArrayList<>(pts);
            for (int c : tail) extended.add(new Pt(grid.worldX(grid.gi(c)), grid.worldZ(grid.gj(c)), carryY, last.acc()));
            int lastCell = tail.isEmpty() ? tailCell : tail.get(tail.size() - 1);
            if (!hasFinalConnection(grid, sampler, lastCell, seaLevel)) return pts;
            // Ends at least 4 below sea level flatten over 8 blocks. Others flatten over max(32, 3
            // × width); for example, width 15 gives 45.
            return grid.height(lastCell) <= seaLevel - 4
                    ? flattenToSea(extended, carryY, 8.0, sampler)
                    : flattenToSea(extended, carryY, Math.max(32.0, 3.0 * widthForAcc(last.acc(), cfg)), sampler);
        }

        int[] d = SCRATCH_INTS.get();
        d[0]++;
        List<Integer> tail = findDescentPath(grid, sampler, cfg, tailCell, seaLevel, carryY, d);
        if (tail == null) {
            d[5]++;
            return pts;
        }
        if (isPathBlocked(tail, grid, sampler, seaLevel)) {
            d[6]++;
            return pts;
        }
        if (!tail.isEmpty()) {
            d[2]++;
            d[3] += tail.size();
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
                List<Integer> bridge = findUnderwaterBridge(grid, sampler, bm, seaLevel + 1, bestUnder - 1.0, topInset, seaLevel);
                if (bridge == null || bridge.isEmpty() || isPathBlocked(bridge, grid, sampler, seaLevel)) break;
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
                    && (LEGACY_SEA_END || isSeaConnected(grid, sampler, bm, seaLevel, new SeaEndReads()))) {
                d[4]++;
                d[1]++;
                return bestUnder <= seaLevel - 4
                        ? flattenToSea(extended, carryY, 8.0, sampler)
                        : flattenToSea(extended, carryY, Math.max(32.0, 3.0 * widthForAcc(last.acc(), cfg)), sampler);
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
                d[4]++;
            } else {
                while (walked-- > 0) extended.remove(extended.size() - 1);
                cur = mouth;
            }
        }

        // Unless the legacy rule is on, the end must reach the real sea, sliding further if needed;
        // the outcome and the ground reads are counted per grid.
        if (!LEGACY_SEA_END) {
            var hot = statsFor(grid);
            var reads = new SeaEndReads();
            boolean armed = isSeaConnected(grid, sampler, cur, seaLevel, reads);
            List<Integer> slide = null;
            if (!armed) slide = slideToSea(grid, sampler, cur, seaLevel, extended, reads);
            hot.addAndGet(CT_REAL_READS, reads.realReads);
            hot.addAndGet(CT_EXACT_READS, reads.exactReads);
            if (!armed) {
                if (slide == null) {
                    hot.incrementAndGet(CT_SEA_GAVE_UP);
                    d[5]++;
                    if (Boolean.getBoolean("pritavan.caldiag")) {
                        logSeaEndDiagnostics(grid, sampler, cur, seaLevel, reads);
                    }
                    if (DUMP_TABLE != null && isNearDebugTarget(grid.worldX(grid.gi(cur)), grid.worldZ(grid.gj(cur)))) {
                        Constants.LOG.info("[SR-SEGDUMP] sea end at ({},{}) ground {} never reached sea-{} in {} steps -> dropped",
                                grid.worldX(grid.gi(cur)), grid.worldZ(grid.gj(cur)), String.format(Locale.ROOT, "%.0f", reads.groundByIndex.get(cur)), 2, 3);
                    }
                    return pts;
                }
                // The slot is offset by the number of steps the end was moved.
                hot.incrementAndGet(CT_SEA_GRASS + slide.size());
                if (DUMP_TABLE != null && isNearDebugTarget(grid.worldX(grid.gi(cur)), grid.worldZ(grid.gj(cur)))) {
                    int end = slide.get(slide.size() - 1);
                    Constants.LOG.info("[SR-SEGDUMP] sea end at ({},{}) ground {} moved {} step(s) to ({},{}) ground {}",
                            grid.worldX(grid.gi(cur)), grid.worldZ(grid.gj(cur)), String.format(Locale.ROOT, "%.0f", reads.groundByIndex.get(cur)),
                            slide.size(), grid.worldX(grid.gi(end)), grid.worldZ(grid.gj(end)), String.format(Locale.ROOT, "%.0f", reads.groundByIndex.get(end)));
                }
                for (int c : slide) extended.add(new Pt(grid.worldX(grid.gi(c)), grid.worldZ(grid.gj(c)), carryY, last.acc()));
                int seaEnd = slide.get(slide.size() - 1);
                d[1]++;
                double endGround = reads.groundByIndex.get(seaEnd);
                // Reads made so far were already added above, so only the reads made by the
                // flatten step are added afterwards.
                int realBefore = reads.realReads, exactBefore = reads.exactReads;
                List<Pt> result = flattenToSeaChecked(extended, carryY,
                        endGround <= seaLevel - 4 ? 8.0 : Math.max(32.0, 3.0 * widthForAcc(last.acc(), cfg)),
                        sampler, seaLevel, reads);
                hot.addAndGet(CT_REAL_READS, reads.realReads - realBefore);
                hot.addAndGet(CT_EXACT_READS, reads.exactReads - exactBefore);
                return result;
            }
            hot.incrementAndGet(CT_SEA_GRASS);
        }
        d[1]++;
        return grid.height(cur) <= seaLevel - 4
                ? flattenToSea(extended, carryY, 8.0, sampler)
                : flattenToSea(extended, carryY, Math.max(32.0, 3.0 * widthForAcc(last.acc(), cfg)), sampler);
    }

    private static List<Integer> findDescentPath(LowResGrid grid, TerrainSampler sampler,
                                                 StreamsConfig cfg, int mouth, int seaLevel,
                                                 double carryY, int[] d) {
        // The search only enters cells at most one block above sea level and at most 4 steps from
        // the mouth (see below).
        double alvMatch = seaLevel + 1;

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
                if (grid.height(nidx) > alvMatch) continue;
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
            d[7]++;
            return false;
        }

        // The ground must lie at least one block below sea level, with at least 0.99 of water
        // above it.
        double groundAtOutlet = sampler.groundHeightExact(ox, oz);
        if (groundAtOutlet > seaLevel - 1) {
            d[8]++;
            return false;
        }

        if (sampler.surfaceHeight(ox, oz) - groundAtOutlet < 0.99) {
            d[9]++;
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
                widthForAcc(last.acc(), cfg), cfg));

        var extended = new ArrayList<>(pts);
        extended.add(new Pt(mx, mz, carryY, last.acc()));
        return generated
                ? flattenToRiver(extended, carryY, 8.0)
                : flattenToSea(extended, carryY, 8.0, sampler);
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

    private static final int CT_SEA_GRASS = 0;

    private static final int CT_SEA_GAVE_UP = 4;

    private static final int CT_REAL_READS = 5;

    private static final int CT_EXACT_READS = 6;

    /**
     * Weak keys let counters vanish once a grid is unreachable, and the synchronized wrapper also
     * guards computeIfAbsent.
     */
    private static final Map<LowResGrid, AtomicIntegerArray> GRID_COUNTERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static AtomicIntegerArray statsFor(LowResGrid grid) {
        // Slot 0 counts ends that reached the sea, 4 ends given up, 5 and 6 ground reads, and 1 to
        // 3 are used through the slide offset.
        return GRID_COUNTERS.computeIfAbsent(grid, g -> new AtomicIntegerArray(7));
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
}
