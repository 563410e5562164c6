package dev.pritavan.core.river;

import dev.pritavan.Constants;
import dev.pritavan.core.ColumnCache;
import dev.pritavan.core.Relief;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.api.DeadEndResolver;
import dev.pritavan.core.api.Sink;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

public final class NetworkTracer {

    // Steps to the eight neighbours, x and z.
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DZ = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final double EPSILON = 0.001;
    private static final double BASE_SCALE = 1.0;
    private static final double WIDE_SCALE = 2.0;
    private static final int MIN_RUN = 2;
    private static final double UNIT_SCALE = 1.0;
    /**
     * Read once at class load; `config.legacyShaping()` can also switch it on per call.
     */
    private static final boolean LEGACY_SHAPING = Boolean.getBoolean("pritavan.legacyshaping");
    // Chain dump target from pritavan.segdump=x,z[,radius] (radius defaults to 64).
    private static final int[] DUMP_TABLE = segDumpRange();
    private static final boolean DEAD_END_AUDIT_ENABLED = Boolean.getBoolean("pritavan.deadendaudit");
    /**
     * Three counters; only slots 0 and 1 are written in this class.
     */
    private static final AtomicLongArray DIAG_COUNTERS = new AtomicLongArray(3);
    static final LongAdder TRACE_COUNT = new LongAdder();

    private record Pt(double x, double z, double y, double acc) {}

    // Cross-checks every lookup of the plate's network against a reference network built over
    // the same segments, and logs how many answers differ.
    private static void checkIndexAgainstReference(PlateKey key, RiverNetwork rn, List<RiverSegment> network, List<Lake> lakes, List<Sink> sinks, Relief rivers, StreamsConfig config) {
        if (network.isEmpty()) return;
        // Padding reaches past the widest river plus its banks. For example, maxWidth 10 and
        // bankWidth 0.5 give 10 * 1.5 + 2 = 17.
        double garpad = config.maxWidth() * (1.0D + config.bankWidth()) + 2.0D;
        RiverNetwork garref = new RiverNetwork(key, network,
                new NearestRiverIndex(network, garpad, Math.max(16, config.gridSpacing()),
                        config.bankWidth(), lakes, true),
                lakes, sinks, rivers);
        // The bounding box of all segments, padded.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (RiverSegment s : network) {
            minX = Math.min(minX, Math.min(s.x1(), s.x2()) - garpad);
            maxX = Math.max(maxX, Math.max(s.x1(), s.x2()) + garpad);
            minZ = Math.min(minZ, Math.min(s.z1(), s.z2()) - garpad);
            maxZ = Math.max(maxZ, Math.max(s.z1(), s.z2()) + garpad);
        }
        // Seeded from the plate key, so each plate is probed at the same points on every run.
        java.util.SplittableRandom rnd =
                new java.util.SplittableRandom(key.cx() * -7046029254386353131L ^ key.cz());
        // Scan radii: the padding itself, past it, and well inside it.
        double[] radii = {garpad, garpad + 16.0D, 8.0D};
        int probes = 0;
        int misses = 0;
        String firstMiss = null;
        // 6000 probes with 7 comparisons each are counted as 42000 lookups.
        for (int i = 0; i < 6000; i++) {
            // Even probes sit next to a segment start, odd probes anywhere in the box.
            double px, pz;
            if ((i & 1) == 0) {
                RiverSegment s = network.get(rnd.nextInt(network.size()));
                px = s.x1() + (rnd.nextDouble() * 2.0D - 1.0D) * garpad;
                pz = s.z1() + (rnd.nextDouble() * 2.0D - 1.0D) * garpad;
            } else {
                px = minX + rnd.nextDouble() * (maxX - minX);
                pz = minZ + rnd.nextDouble() * (maxZ - minZ);
            }
            // Radius cycles with period 3 while the probe kind alternates with period 2, so every
            // kind meets every radius within each 6 probes.
            double radius = radii[i % radii.length];
            RiverSample sampleNew = rn.sample(px, pz, radius);
            RiverSample sampleOld = garref.sample(px, pz, radius);
            // The tiered lookup is asked twice; the second answer is compared as the union case.
            RiverSample ta = rn.sampleTiered(px, pz, radius);
            RiverSample ta2 = rn.sampleTiered(px, pz, radius);
            RiverSample tb = garref.sampleTiered(px, pz, radius);
            RiverSample tb2 = garref.sampleTiered(px, pz, radius);
            // -1 when the plain lookup finds nothing; the foreign and grade lookups below are then
            // asked with -1.
            int own = sampleNew == null ? -1 : sampleNew.segId();
            var coverNew = rn.sampleCoveringForeign(px, pz, radius, own);
            var coverOld = garref.sampleCoveringForeign(px, pz, radius, own);
            boolean nearNew = rn.inAnyChannel(px, pz, radius);
            boolean nearOld = garref.inAnyChannel(px, pz, radius);
            int relaxFrom = own;
            var relaxedA = rn.lowerNeighborGrade(px, pz, radius, relaxFrom, 400.0D, 1.0D);
            var relaxedB = garref.lowerNeighborGrade(px, pz, radius, relaxFrom, 400.0D, 1.0D);
            // The 16-square under the probe point.
            double bx0 = Math.floor(px / 16.0D) * 16.0D;
            double bz0 = Math.floor(pz / 16.0D) * 16.0D;
            boolean boxNew = rn.corridorTouchesBox(bx0, bz0, bx0 + 16.0D, bz0 + 16.0D);
            boolean boxOld = garref.corridorTouchesBox(bx0, bz0, bx0 + 16.0D, bz0 + 16.0D);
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
                garref.index().approxBytes() / 1024L,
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
                boolean inOpenPlace = false;
                for (Lake lk : lakes) {
                    if (lk.wetWithin((int) Math.floor(head.x1()),
                            (int) Math.floor(head.z1()), 1)) { inOpenPlace = true; break; }
                }
                if (!inOpenPlace) doomed.add(e.getKey());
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
    private static List<Sink> sinksAtChainTails(Collection<Sink> taps, List<RiverSegment> segs) {
        if (taps.isEmpty()) return List.of();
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
        for (Sink t : taps) {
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
                        isWetAt(sampler, bx, bz) ? "WET" : "dry",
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
    private static void auditStreamHeights(LowResGrid stations, TerrainSampler sampler, PlateDomain domain) {
        int n = stations.size();
        if (n == 0) return;
        // About 48 probes across the grid.
        int stride = Math.max(1, n / 48);
        double worstGap = 0.0D;
        int worstX = 0, worstZ = 0;
        double worstRaw = 0.0D, worstGround = 0.0D;
        int probed = 0, offScale = 0;
        for (int station = stride / 2; station < n; station += stride) {
            if (!stations.inDomain(station)) continue;
            double raw = stations.height(station);
            // Stations holding the heights -1000 or -1001 are skipped.
            if (raw == -1000.0D || raw == -1001.0D) continue;
            int bx = Math.round(stations.worldX(stations.gi(station)));
            int bz = Math.round(stations.worldZ(stations.gj(station)));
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
    private static boolean resolveDeadEnd(List<Pt> points, TerrainSampler sampler, StreamsConfig config, long seed, int chainId, boolean terrainFitOn, WetnessSampler wetness, List<RiverSegment> out, java.util.Queue<Sink> handoffs) {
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
        Sink sink = new Sink(end.x(), end.z(), end.y(), minWidthForInset(end.acc(), config),
                end.acc(), runLength);
        // Counter 0 counts ends offered to the resolver, counter 1 counts ends it kept.
        DIAG_COUNTERS.incrementAndGet(0);
        if (!resolver.keep(sink, sampler, seed)) return false;
        DIAG_COUNTERS.incrementAndGet(1);
        ColumnCache grips = new ColumnCache();
        boolean legacyShape = LEGACY_SHAPING || config.legacyShaping();
        // With terrain fit on and legacy shaping off, the points are used as they are. Otherwise
        // they are resampled at 0.4 of the grid spacing (6.4 blocks at spacing 16) and given a
        // meander.
        List<Pt> via = (!legacyShape && config.terrainFit() > 0)
                ? points
                : addMeander(resampleByStep(points, config.gridSpacing() * 0.4D), seed, chainId, config);
        if (config.confineToBanks()) via = relaxToLowerTerrain(via, sampler, grips, config);
        List<Pt> smooth = chaikinSmooth(via, config.smoothingPasses());
        if (!legacyShape) smooth = removeShortcuts(smooth, config);
        int mark = out.size();
        emitSegments(smooth, config, out, terrainFitOn, wetness, seed, chainId, false);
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
        if (DUMP_TABLE == null || pts == null || pts.isEmpty()) return;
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
}
