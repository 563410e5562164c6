package dev.pritavan.core.river;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.terrain.TerrainSampler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Traces the river network and reflows its levels, widths and overlaps.
 */
public final class NetworkTracer {

    /** X offsets of the eight neighbour directions. */
    private static final int[] NEIGHBOR_DX = {1, 1, 0, -1, -1, -1, 0, 1};

    /** Routing/propagation iteration epsilon. */
    private static final double EPSILON = 1e-3;

    private static final double UNIT = 1.0;

    /** Upper bound on the distance at which a neighbouring channel can capture a segment. */
    private static final double MEANDER_LIMIT = 40.0;

    /** Debug area for segment dumps; {@code null} when dumping is off. */
    private static final int[] DUMP_TABLE = segDumpRange();

    /**
     * Rollback switch for the sea-tail check in {@link #touchesWater}: when set,
     * every tip is treated as reaching water.
     */
    private static final boolean LEGACY_SEA_TAIL_ENABLED = Boolean.getBoolean("pritavan.legacyseatail");

    /** Counts ground samples taken by the bank clamp. */
    static final LongAdder TOTAL_COUNTER = new LongAdder();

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
     * well above the segment. A lake floor ({@code relaxLevels}) holds the drop.
     */
    private static boolean clampBankGrades(List<RiverSegment> segments, int[] levels,
            int[] relaxLevels, StreamsConfig cfg, TerrainSampler sampler, int[] chains,
            Map<Long, List<Integer>> grid, double cell) {
        int n = segments.size();
        if (n < 2) {
            return false;
        }
        ConcurrentHashMap<Long, Double> groundCache = new ConcurrentHashMap<>();
        // The count covers only the current call.
        TOTAL_COUNTER.reset();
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
                                        cx + (mx - cx) * q, cz + (mz - cz) * q, TOTAL_COUNTER));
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
            double floor = relaxLevels[i] == Integer.MIN_VALUE ? wanted[i]
                    : Math.max(wanted[i], relaxLevels[i]);
            // The negated test also skips a NaN floor.
            if (!(floor < s.y2())) {
                continue;
            }
            changed = true;
            if (DUMP_TABLE != null && isNearDebugTarget(
                    (s.x1() + s.x2()) * 0.5, (s.z1() + s.z2()) * 0.5)) {
                Constants.LOG.info("[SR-SEGDUMP] capture DROP: seg {} sys={} y2 {} -> {}{}",
                        i, levels[i],
                        String.format(Locale.ROOT, "%.2f", s.y2()),
                        String.format(Locale.ROOT, "%.2f", floor),
                        relaxLevels[i] != Integer.MIN_VALUE && wanted[i] < relaxLevels[i]
                                ? " (held at lake floor " + relaxLevels[i] + ")" : "");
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
        double minScar = cfg.maxWidth() + 1D + 2D;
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
            int gx0 = (int) Math.floor((mx - minScar) / cell);
            int gx1 = (int) Math.floor((mx + minScar) / cell);
            int gz0 = (int) Math.floor((mz - minScar) / cell);
            int gz1 = (int) Math.floor((mz + minScar) / cell);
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
                        double canyon = o.widthAt(op);
                        // Only channels at least three times this width can swallow it.
                        if (canyon < halfWidth * 3D) {
                            continue;
                        }
                        double dist = o.distanceAt(mx, mz, op);
                        if (dist <= canyon - 1D) {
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
}
