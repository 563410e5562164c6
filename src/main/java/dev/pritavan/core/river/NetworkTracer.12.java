package dev.pritavan.core.river;

import dev.pritavan.Constants;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.plate.PlateLattice;
import dev.pritavan.core.terrain.TerrainSampler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

/**
 * Traces river networks over the low-resolution grid and joins the ends of one plate's rivers to the rivers of
 * neighboring plates or to the sea.
 */
public final class NetworkTracer {
    /**
     * Neighbors k and k + 4 are opposite. The order decides which neighbor wins a full tie in
     * traceSeaApproach, and the order in which the BFS searches enqueue cells.
     */
    private static final int[] NEIGHBOR_DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] NEIGHBOR_DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    private static final double EPSILON = 0.001;

    private static final double UNIT = 1.0;

    private static final double POCKET_EDGE = 40.0;

    static final LongAdder TRACE_COUNTER = new LongAdder();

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
                    // This is the same two-blocks-below-sea test that isDroppableSeaEnd uses.
                    if (sampler.groundHeightReal(x, z) <= seaLevel - 2) {
                        water = String.format(Locale.ROOT, "%.0f at (%d,%d)", Math.hypot(dx, dz) * grid.spacing, x, z);
                        break scan;
                    }
                }
        Constants.LOG.info("[SR-SEAEND] dropped sea end at ({},{}): read{} | nearest sea-{} {}",
                wx, wz, why, 2, water);
    }

    /** True where the ground lies at least two blocks below sea level with at least 0.99 blocks of water above it. */
    private static boolean isDroppableSeaEnd(LowResGrid grid, TerrainSampler sampler,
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
    private static List<Pt> extendSeaPath(List<Pt> path, double seaLevel, double budgetBlocks,
                                          TerrainSampler sampler, int seaLevel2, SeaEndReads reads) {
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
            if (g > seaLevel2 - 2) break;
            if (sampler.surfaceHeight(x, z) - g < 0.99) break;
            traced = t;
        }
        if (traced <= 0) return path;
        // Only one point is appended, at the farthest passing distance. The double seaLevel caps
        // that point's height, while seaLevel2 drives the ground test.
        return extendPathEnd(path, seaLevel, traced);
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
            if (isDroppableSeaEnd(grid, sampler, cur, seaLevel, reads)) return steps;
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
            List<Pt> path = resamplePath(connector.path(), config.gridSpacing() * 0.4);
            // The meander seed depends only on the world seed and the end's position, not on the
            // order in which ends or plates are visited.
            path = meanderPath(path, seed, positionHash(x, z), config);
            path = smoothPath(path, config.smoothingPasses());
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
        return assemble(key, merged, network.lakes(), filterSinks(network.sinks(), merged), network.relief(), config);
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
            for (double r = 3.0; r <= radius; r += (double) step) {
                double px = x + cos * r;
                double pz = z + sin * r;
                if (terrainHeightAt(sampler, px, pz) <= seaLevel) {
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
            rise = Math.max(rise, terrainHeightAt(sampler, x0 + (x1 - x0) * t, z0 + (z1 - z0) * t) - baseY);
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

    private static final class SeaEndReads {
        /** Ground heights read per grid index, listed when a sea end is dropped. */
        final Map<Integer, Double> groundByIndex = new HashMap<>();
        int realReads, exactReads;
    }

    /**
     * The field order is x, z, y: the height comes third.
     */
    private record Pt(double x, double z, double y, double acc) {}

    private record PendingOutflow(int outlet, double startLevel, double acc) {}

    private record LocalBasin(int i0, int j0, int w, int h, double[] hgt, boolean[] ok, int fb, double spill,
                              double floor) {

        /** Cells flooded below {@code level}, or null when the lowest cell is not below it or the pool reaches the window edge. */
        List<Integer> poolAt(int level, LowResGrid grid) {
            // The seed cell only has to lie below the level. Other cells must lie below it by more
            // than 1e-6, so cells exactly at the level stay dry.
            if (hgt[fb] >= level) return null;
            List<Integer> pool = new ArrayList<>();
            boolean[] seen = new boolean[w * h];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            seen[fb] = true;
            queue.add(fb);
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
                    // Cells with ok false act as walls. The seed cell itself is not checked
                    // against ok.
                    if (!ok[n] || seen[n]) continue;
                    if (hgt[n] < level - 1e-6) {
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
