package dev.pritavan.core.river;

import dev.pritavan.Constants;
import dev.pritavan.core.api.Sink;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.terrain.TerrainSampler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

public final class NetworkTracer {

    private static final int[] NEIGHBOR_DX = {1, 1, 0, -1, -1, -1, 0, 1};

    private static final double EPSILON = 0.001;

    private static final double UNIT = 1.0;

    private static final double MEANDER_LIMIT = 40;

    private static final double FLOOR_OFFSET = 2.0;

    private static final double SOURCE_WEIGHT = 1.0;

    /**
     * When non-null, turns on the [SR-SEGDUMP] logging; no keep or drop decision reads it.
     */
    private static final int[] DUMP_TABLE = segDumpRange();

    static final LongAdder sampleCount = new LongAdder();

    // Repeatedly removes chains whose tail reaches neither water, a lake, a sink nor a chain that leads to one.
    private static void pruneOrphanChains(List<RiverSegment> riverSegments, List<Integer> riverBiomes, List<Lake> lakes, boolean[] deleted, int generateY, StreamsConfig cfg, TerrainSampler terrainSampler, Collection<Sink> sinks) {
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
            Map<Integer, Integer> diagFirstCont = DUMP_TABLE != null ? new HashMap<>() : null;
            for (Map.Entry<Integer, Integer> e : tailOf.entrySet()) {
                RiverSegment tail = riverSegments.get(e.getValue());
                // A sea-grade tail is an outlet only when it touches real water; otherwise it
                // still faces the checks below.
                if (tail.y2() <= generateY + 1) {
                    if (touchesWater(terrainSampler, tail)) continue;
                    if (DUMP_TABLE != null && isNearDebugTarget(tail.x2(), tail.z2())) {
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
                    if (DUMP_TABLE != null && isNearDebugTarget(tail.x2(), tail.z2())) {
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
                RiverSegment tailSeg = DUMP_TABLE != null ? riverSegments.get(tailOf.get(c)) : null;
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
            // Stable in-place compaction; riverBiomes is indexed like riverSegments, so both must
            // be the same length and move together.
            int w = 0;
            for (int i = 0; i < n; i++) {
                if (dropped.contains(chains[i])) continue;
                riverSegments.set(w, riverSegments.get(i));
                riverBiomes.set(w, riverBiomes.get(i));
                w++;
            }
            while (riverSegments.size() > w) {
                riverSegments.remove(riverSegments.size() - 1);
                riverBiomes.remove(riverBiomes.size() - 1);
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
}
