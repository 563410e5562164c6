package dev.pritavan.core.river;

import dev.pritavan.Constants;
import dev.pritavan.core.ColumnCache;
import dev.pritavan.core.Relief;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.api.Sink;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.diag.HeightCensus;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

/**
 * Traces river courses over the low-resolution grid, shapes them into segments, merges touching
 * lakes into shared bodies and assembles the {@link RiverNetwork}.
 */
public final class NetworkTracer {

    /** The 8-neighbourhood offsets, one entry per direction. */
    private static final int[] NEIGHBOR_DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] NEIGHBOR_DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    private static final double EPSILON = 0.001;
    private static final double UNIT = 1.0;
    private static final int MIN_SOURCE_ORDER = 1;

    /** {@code pritavan.legacyshaping}: forces the legacy shaping path. */
    private static final boolean LEGACY_SHAPING = Boolean.getBoolean("pritavan.legacyshaping");

    /** Debug dump range for [SR-SEGDUMP] logging; null when dumping is off. */
    private static final int[] DUMP_TABLE = segDumpRange();
    /** Nanoseconds spent per tracing stage. */
    private static final AtomicLongArray STAGE_COUNTERS = new AtomicLongArray(7);
    /** Opt-in ({@code -Dstreamsreflowing.indexcheck}): assemble() audits the built network. */
    private static final boolean INDEX_CHECK_ENABLED =
            System.getProperty("pritavan.indexcheck") != null;
    /** Shared counter, accumulated across the run. */
    static final LongAdder sampleCount = new LongAdder();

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
            final Lake spillGuard,
            final boolean[] trunkCapable,
            final int[] cellKind,
            final double[] surfaceH,
            final double[] trackAccuracy,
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
            points.add(new Pt(grid.worldX(grid.gi(start)), grid.worldZ(grid.gj(start)), surfaceH[start], trackAccuracy[start]));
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
                    // trunk-capable one ends it only when touchesLake agrees; otherwise the outlet
                    // and sea tests below still apply.
                    if (!trunkCapable[next] || touchesLake(nextJoin, minWidthForInset(trackAccuracy[cur], config))) {
                        intoLake = nextJoin;
                        points.add(new Pt(grid.worldX(grid.gi(next)), grid.worldZ(grid.gj(next)), intoLake.level(), trackAccuracy[cur]));
                        levelFloor = intoLake.level();
                        break;
                    }
                }
                if (grid.riverOutlet(next)) {
                    riverOutletJoin = next;
                    levelFloor = surfaceH[next];
                    // The end point is never higher than the cell the walk came from.
                    points.add(new Pt(grid.worldX(grid.gi(next)), grid.worldZ(grid.gj(next)), Math.min(surfaceH[cur], levelFloor), trackAccuracy[cur]));
                    break;
                }
                if (!trunkCapable[next]) {
                    seaStart = next;
                    levelFloor = seaLevel;
                    points.add(new Pt(grid.worldX(grid.gi(seaStart)), grid.worldZ(grid.gj(seaStart)), seaLevel, trackAccuracy[cur]));
                    break;
                }
                points.add(new Pt(grid.worldX(grid.gi(next)), grid.worldZ(grid.gj(next)), surfaceH[next], trackAccuracy[next]));
                // Only cells of kind 1 let the walk carry on.
                if (cellKind[next] == 1) {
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
            if (cellKind[start] == 0) {
                int srcGi = grid.gi(start);
                int srcGj = grid.gj(start);
                int seamLake = -1;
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
                            seamLake = grid.idx(gi, gj);
                        }
                    }
                }
                if (seamLake >= 0
                        && Math.abs(lakes.get(lakeOf[seamLake]).level() - (surfaceH[start] - config.ditchInset())) <= 4.0) {
                    rimming = true;
                    spawnX = grid.worldX(grid.gi(seamLake));
                    spawnZ = grid.worldZ(grid.gj(seamLake));
                    ditchLevel = lakes.get(lakeOf[seamLake]).level();
                    final int[] wetSeam = nearestWetCell(lakes.get(lakeOf[seamLake]), spawnX, spawnZ);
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
                    && cellKind[start] == 0 && !rimming
                    && points.size() - 1 < config.minSeaChainNodes()
                    && wetness.wetness((int) points.get(0).x(), (int) surfaceH[start], (int) points.get(0).z()) > config.wetnessDryCutoff()) {
                dumpChain("DROP short-stub (under minSeaChainNodes)", points);
                return segs;
            }
            // This is true for every non-rimming kind-0 start, whatever the walk ended in.
            final boolean terminatesAtSea = cellKind[start] == 0 && !rimming;

            dumpTail("walk", points);
            boolean shapingLegacy = LEGACY_SHAPING || config.legacyShaping();
            boolean valleySnap = shapingLegacy && config.valleySnapRadius() > 0;
            // terrainFit and valleySnap never both hold, since one needs legacy shaping and the
            // other needs it off.
            boolean terrainFit = !shapingLegacy && config.terrainFit() > 0;
            List<Pt> pointsNN = null;
            if (terrainFit) {
                long tFit0 = System.nanoTime();
                int r14FitFlags = HeightCensus.enter(16);
                List<Pt> draft = chaikinSmooth(addMeander(resampleByStep(points, config.gridSpacing() * 0.4), regionSeed, start, config), 1);
                dumpTail("draft", draft);
                pointsNN = fitProfileToTerrain(draft, terrain, trace, config,
                        terminatesAtSea, lakes);
                HeightCensus.restore(r14FitFlags);
                // Stage slots: 0 profile, 1 follow, 2 meander, 3 confine, 4 smooth and cutoff, 5
                // emit, 6 terrain fit.
                STAGE_COUNTERS.addAndGet(6, System.nanoTime() - tFit0);
                dumpTail("band", pointsNN);
                // Report sources whose fitted height sits well below the fine ground.
                if (terminatesAtSea && !pointsNN.isEmpty()) {
                    final Pt source = points.get(0);
                    final double natural = cachedGroundHeight(terrain, trace, source.x(), source.z());
                    final double y = pointsNN.get(0).y();
                    if (y < natural - 8.0) {
                        Constants.LOG.debug("[SR-SRCTRACE] dug source ({},{}) fineGround={}: "
                                + "coarse={} -> band={}",
                                (int) Math.round(source.x()), (int) Math.round(source.z()), (int) natural,
                                String.format("%.1f", source.y()), String.format("%.1f", y));
                    }
                }
            }
            long tProf0 = System.nanoTime();
            int r14ProfFlags = HeightCensus.enter(3);
            // Fitted points take priority, then valley snapping. Otherwise only a sea-bound chain
            // gets its start clamped to the terrain.
            List<Pt> profiled = terrainFit ? pointsNN
                    : valleySnap ? snapProfileToValleys(points, terrain, trace, config,
                    terminatesAtSea, lakes)
                    : terminatesAtSea ? clampStartToTerrain(points, terrain, trace) : points;
            HeightCensus.restore(r14ProfFlags);
            STAGE_COUNTERS.addAndGet(0, System.nanoTime() - tProf0);
            if (valleySnap && profiled.size() >= 2) {
                final Pt sourcePoint = points.get(0);
                final double preGround = cachedGroundHeight(terrain, trace,
                        sourcePoint.x(), sourcePoint.z());
                final double preY = profiled.get(0).y();
                long tFollow0 = System.nanoTime();
                int r14FollowFlags = HeightCensus.enter(4);
                dumpTail("snap", profiled);
                profiled = smoothWaterProfile(
                        resampleByStep(profiled, config.gridSpacing() * 0.4), terrain, trace, config, lakes);
                dumpTail("follow", profiled);
                HeightCensus.restore(r14FollowFlags);
                STAGE_COUNTERS.addAndGet(1, System.nanoTime() - tFollow0);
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
                prepend.add(new Pt(spawnX, spawnZ, ditchLevel + RiverEngine.insetFor(minWidthForInset(profiled.get(0).acc(), config), config), profiled.get(0).acc()));
                prepend.addAll(profiled);
                profiled = prepend;
            }
            // Without a lake at the end, spillGuard, which may be null, decides whether the
            // approach is clipped.
            final Lake bodyLake = intoLake != null ? intoLake : spillGuard;
            // With a lake attached, the approach is clipped at the lake.
            if (bodyLake != null && profiled.size() >= 2) {
                final int clipIn = profiled.size();
                profiled = clipLakeApproach(profiled, bodyLake, terrain, trace, config);
                // A shortened course is still offered to emitChain. Its result only picks the SINK
                // or DROP label of the dump.
                if (profiled.size() < clipIn || profiled.size() < 2) {
                    dumpChain((emitChain(profiled, terrain, config, regionSeed, start,
                            terminatesAtSea, wetness, segs, sinks) ? "SINK" : "DROP")
                            + " lake-approach-truncated", profiled);
                    return segs;
                }
            }
            // The course before any outlet extension is kept for addMeanderTail.
            final List<Pt> profiledPreCouple = profiled;
            if (profiled.size() >= 2) {
                if (seaStart >= 0) {
                    List<Pt> profiledNN = extendToSeaOutlet(profiled, grid, seaStart, seaLevel, terrain, config);
                    // No water found: the chain's end is capped and handed to emitChain instead.
                    if (profiledNN == profiled) {
                        Pt endPointNN = profiled.get(profiled.size() - 1);
                        // Example: a previous point at y 70, sea level 63 and surfaceH 60 give a
                        // floor of min(70, max(63, 60)) = 63.
                        double sewedFloor = Math.min(profiled.size() >= 2 ? profiled.get(profiled.size() - 2).y() : endPointNN.y(), Math.max(seaLevel, surfaceH[seaStart]));
                        List<Pt> capped = new ArrayList<>(profiled);
                        capped.set(capped.size() - 1, new Pt(endPointNN.x(), endPointNN.z(), sewedFloor, endPointNN.acc()));
                        dumpChain((emitChain(capped, terrain, config, regionSeed, start,
                                terminatesAtSea, wetness, segs, sinks) ? "SINK" : "DROP")
                                + " sea-walk-found-no-water", profiled);
                        return segs;
                    }
                    profiled = profiledNN;
                } else if (riverOutletJoin >= 0) {
                    final List<Pt> profiledNN = extendToRiverMouth(profiled, grid, riverOutletJoin, terrain, config);
                    if (profiledNN == profiled) {
                        dumpChain((emitChain(profiled, terrain, config, regionSeed, start,
                                terminatesAtSea, wetness, segs, sinks) ? "SINK" : "DROP")
                                + " river-walk-found-no-water", profiled);
                        return segs;
                    }
                    profiled = profiledNN;
                } else if (!Double.isNaN(levelFloor)) {
                    profiled = capToLevel(profiled, levelFloor, 8.0);
                } else if (noOutflow) {
                    // The extension starts from cur, the last cell the walk stood on.
                    List<Pt> profiledNN = extendToSeaOutlet(profiled, grid, cur, seaLevel, terrain, config);
                    if (profiledNN == profiled) {
                        dumpChain((emitChain(profiled, terrain, config, regionSeed, start,
                                terminatesAtSea, wetness, segs, sinks) ? "SINK" : "DROP")
                                + " dead-end-drainage-no-water", profiled);
                        return segs;
                    }
                    profiled = profiledNN;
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
                STAGE_COUNTERS.addAndGet(2, tM1 - tM0);
                STAGE_COUNTERS.addAndGet(3, tM2 - tM1);
                STAGE_COUNTERS.addAndGet(4, tM3 - tM2);
                STAGE_COUNTERS.addAndGet(5, System.nanoTime() - tM3);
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
                    if (DUMP_TABLE != null && isNearDebugTarget(point.x(), point.z())) {
                        Constants.LOG.info("[SR-SEGDUMP] modifier lakeApproach TRUNCATE at ({},{}) ground={} < lake {} - {}",
                                (int) point.x(), (int) point.z(), (int) ground, level, 4);
                    }
                    break;
                }
                final double envelopeFloor = level + RiverEngine.insetFor(minWidthForInset(point.acc(), config), config);
                if (point.y() < envelopeFloor) {
                    if (!shoreHintLogged && DUMP_TABLE != null && isNearDebugTarget(point.x(), point.z())) {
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
        final double tangent = level + RiverEngine.insetFor(minWidthForInset(tail.acc(), config), config);
        // The added point sits at the wet cell's centre. It is never higher than the tail it
        // extends.
        out.add(new Pt(wet[0] + 0.5, wet[1] + 0.5, Math.min(tail.y(), tangent), tail.acc()));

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
        final List<Lake> bodied = lakes;
        final NearestRiverIndex index = new NearestRiverIndex(
                built,
                config.maxWidth() * (1.0 + config.bankWidth()) + 2.0,
                Math.max(16, config.gridSpacing()),
                config.bankWidth(),
                bodied);
        RiverNetwork network = new RiverNetwork(key, built, index, bodied, sinks, relief);
        if (INDEX_CHECK_ENABLED) {
            checkIndex(key, network, built, bodied, sinks, relief, config);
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
}
