package dev.pritavan.core.river;

import dev.pritavan.core.ColumnCache;
import dev.pritavan.core.ColumnKey;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.config.HydraulicGeometry;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.math.Hashing;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public final class NetworkTracer {
    /**
     * The eight neighbour offsets are listed in order around the cell, starting at +x.
     */
    private static final int[] NEIGHBOR_DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] NEIGHBOR_DZ = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final double EPSILON = 1.0e-3;
    private static final double UNIT = 1.0;
    /**
     * Counts removed loops across all calls and threads.
     */
    private static final AtomicLong TOTAL_COUNTER = new AtomicLong();
    static final LongAdder sampleCount = new LongAdder();

    /**
     * y is the water level and acc is carried along and interpolated with position.
     */
    private record Pt(double x, double z, double y, double acc) {}

    private static List<Pt> smoothWaterProfile(List<Pt> centerline, TerrainSampler terrain,
                                               ColumnCache colCache, StreamsConfig config, List<Lake> lakes) {
        final int segmentCount = centerline.size();
        // With fewer than 3 points there is no interior to smooth, and the input list is returned.
        if (segmentCount < 3) {
            return centerline;
        }
        final double seaFloor = config.seaLevel() - 1;
        final double[] dryElevation = new double[segmentCount];
        final boolean[] hasLakeLevel = new boolean[segmentCount];
        final double[] along = new double[segmentCount];
        final double[] lakeBed = new double[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            dryElevation[i] = cachedGroundHeight(terrain, colCache, centerline.get(i).x(), centerline.get(i).z());
            lakeBed[i] = findLakeLevelAt(lakes, centerline.get(i).x(), centerline.get(i).z());
            along[i] = i == 0 ? 0.0 : along[i - 1] + Math.hypot(
                centerline.get(i).x() - centerline.get(i - 1).x(), centerline.get(i).z() - centerline.get(i - 1).z());
        }
        int bankStart = -1;
        int bankEnd = -1;
        for (int i = 0; i < segmentCount; i++) {
            if (!Double.isNaN(lakeBed[i])) {
                if (bankStart < 0) {
                    bankStart = i;
                }
                // Two lake hits at the same level and at most 24 units apart along the path are
                // bridged, so a short dry gap between them is filled at that level instead of
                // dipping.
                if (bankEnd >= 0 && lakeBed[bankEnd] == lakeBed[i] && along[i] - along[bankEnd] <= 24.0) {
                    for (int j = bankEnd + 1; j < i; j++) {
                        lakeBed[j] = lakeBed[i];
                    }
                }
                bankEnd = i;
            }
        }
        if (bankEnd >= 0) {
            final double bed = lakeBed[bankEnd];
            // Past the last lake hit the level carries on for at most 8 units, and only while the
            // ground stays no more than 1 below it.
            for (int i = bankEnd + 1; i < segmentCount && along[i] - along[bankEnd] <= 8.0
                && dryElevation[i] >= bed - 1.0; i++) {
                lakeBed[i] = bed;
            }
        }
        final double topBed = bankStart >= 0 ? lakeBed[bankStart] : Double.NaN;
        final double[] surface = new double[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            hasLakeLevel[i] = !Double.isNaN(lakeBed[i]);
            surface[i] = hasLakeLevel[i]
                ? lakeBed[i] + RiverEngine.insetFor(minWidthForInset(centerline.get(i).acc(), config), config)
                : Double.NaN;
            if (hasLakeLevel[i]) {
                // Lake points get at least the lake surface as their ground, so the cap in target
                // cannot push the water below it.
                dryElevation[i] = Math.max(dryElevation[i], surface[i]);
            }
        }
        final List<Pt> smoothed = new ArrayList<>(segmentCount);
        final Pt source = centerline.get(0);
        // With no lake anywhere, bankStart is -1 and the source keeps its own y; with the lake
        // starting later, the source is lifted to that lake's surface.
        final double mouthY = hasLakeLevel[0] ? Math.max(source.y(), surface[0])
            : bankStart > 0 ? Math.max(source.y(), topBed
            + RiverEngine.insetFor(minWidthForInset(source.acc(), config), config))
            : source.y();
        smoothed.add(new Pt(source.x(), source.z(), mouthY, source.acc()));
        double above = mouthY;
        // Each interior level is capped by the previous one through `above`, so the profile never
        // rises downstream unless the previous level is already below seaFloor.
        for (int i = 1; i < segmentCount - 1; i++) {
            final Pt prev = centerline.get(i - 1);
            final Pt point = centerline.get(i);
            final Pt next = centerline.get(i + 1);
            final double groundY = dryElevation[i];
            final double target;
            if (hasLakeLevel[i]) {
                target = Math.max(seaFloor, Math.min(above, groundY));
            } else {
                target = Math.max(seaFloor, Math.min(above, Math.min(point.y(), groundY)));
            }
            double surfaceY = Double.NaN;
            final double chordX = next.x() - prev.x();
            final double chordZ = next.z() - prev.z();
            final double chord = Math.hypot(chordX, chordZ);
            // A NaN surfaceY fails the `surfaceY > seaFloor` test below, so points on a lake or
            // with a degenerate chord skip banking.
            if (chord > 1.0e-6 && !hasLakeLevel[i]) {
                final double perpX = -chordZ / chord;
                final double perpZ = chordX / chord;
                final double farOffset = minWidthForInset(point.acc(), config) + 2.0;
                surfaceY = Math.min(
                    sampleSurfaceHeight(
                        terrain,
                        colCache,
                        lakes,
                        config,
                        point.acc(),
                        point.x() + perpX * farOffset,
                        point.z() + perpZ * farOffset
                    ),
                    sampleSurfaceHeight(
                        terrain,
                        colCache,
                        lakes,
                        config,
                        point.acc(),
                        point.x() - perpX * farOffset,
                        point.z() - perpZ * farOffset
                    )
                );
            }
            double banked = target;
            if (surfaceY > seaFloor) {
                // The level may sink at most 6 below local ground, unless the lower of the two
                // side samples sits higher than that.
                banked = Math.min(target, Math.max(surfaceY, groundY - 6.0));
            }
            // Points upstream of the first lake are raised to that lake's surface but never above
            // the previous level.
            if (bankStart >= 0 && i < bankStart) {
                double prefill = topBed + RiverEngine.insetFor(minWidthForInset(point.acc(), config), config);
                banked = Math.min(Math.max(banked, prefill), above);
            }
            above = banked;
            smoothed.add(new Pt(point.x(), point.z(), banked, point.acc()));
        }
        final Pt end = centerline.get(segmentCount - 1);
        final double confluenceY = hasLakeLevel[segmentCount - 1]
            ? Math.min(above, dryElevation[segmentCount - 1])
            : Math.min(above, end.y());
        smoothed.add(new Pt(end.x(), end.z(), confluenceY, end.acc()));
        return smoothed;
    }

    private static List<Pt> clampStartToTerrain(List<Pt> path, TerrainSampler terrain, ColumnCache colCache) {
        if (path.size() < 2) {
            return path;
        }
        final Pt start = path.get(0);
        final double groundY = cachedGroundHeight(terrain, colCache, start.x(), start.z());
        // Only a start above the ground is lowered; otherwise the same list comes back uncopied.
        final double clamped = Math.min(start.y(), groundY);
        if (clamped >= start.y()) {
            return path;
        }
        final List<Pt> clampedPath = new ArrayList<>(path);
        clampedPath.set(0, new Pt(start.x(), start.z(), clamped, start.acc()));
        return clampedPath;
    }

    private static List<Pt> relaxToLowerTerrain(List<Pt> centerline, TerrainSampler terrain,
                                                ColumnCache colCache, StreamsConfig config) {
        final int segmentCount = centerline.size();
        if (segmentCount < 3) {
            return centerline;
        }
        final double grid = config.gridSpacing();
        final double probeStep = Math.max(1.0, grid / 8.0);
        final List<Pt> relaxed = new ArrayList<>(segmentCount);
        relaxed.add(centerline.get(0));
        for (int i = 1; i < segmentCount - 1; i++) {
            final Pt prev = centerline.get(i - 1);
            final Pt point = centerline.get(i);
            final Pt next = centerline.get(i + 1);
            final double chordX = next.x() - prev.x();
            final double chordZ = next.z() - prev.z();
            final double chord = Math.hypot(chordX, chordZ);
            if (chord < 1.0e-6) {
                relaxed.add(point);
                continue;
            }
            final double perpX = -chordZ / chord;
            final double perpZ = chordX / chord;
            final double banksAt = minWidthForInset(point.acc(), config) + 3.0;
            final double bank = Math.min(
                cachedGroundHeight(terrain, colCache, point.x() - perpX * banksAt, point.z() - perpZ * banksAt),
                cachedGroundHeight(terrain, colCache, point.x() + perpX * banksAt, point.z() + perpZ * banksAt)
            );
            // Only points whose lower bank, at half-width plus 3 to either side, lies below the
            // water level are moved.
            if (bank >= point.y()) {
                relaxed.add(point);
                continue;
            }
            final boolean useEstimate = terrain.hasEstimate();
            double best = useEstimate
                ? cachedEstimate(terrain, colCache, point.x(), point.z())
                : cachedGroundHeight(terrain, colCache, point.x(), point.z());
            double bestShift = 0.0;
            // With grid 16 the step is 2, giving 17 probes from -16 to 16; the 1e-9 slack keeps
            // the last probe despite accumulated rounding.
            for (double shift = -grid; shift <= grid + 1.0e-9; shift += probeStep) {
                final double h = useEstimate
                    ? cachedEstimate(terrain, colCache, point.x() + perpX * shift, point.z() + perpZ * shift)
                    : cachedGroundHeight(terrain, colCache, point.x() + perpX * shift, point.z() + perpZ * shift);
                if (h < best) {
                    best = h;
                    bestShift = shift;
                }
            }
            // A shift is taken only strictly inside the probe range; a minimum at ±grid, at the
            // edge of the search, leaves the point in place.
            if (Math.abs(bestShift) > 1.0e-9 && Math.abs(bestShift) < grid - 1.0e-9) {
                relaxed.add(new Pt(point.x() + perpX * bestShift, point.z() + perpZ * bestShift,
                    point.y(), point.acc()));
            } else {
                relaxed.add(point);
            }
        }
        relaxed.add(centerline.get(segmentCount - 1));
        return relaxed;
    }

    private static double groundHeightAt(TerrainSampler terrain, double x, double z) {
        // Coordinates are rounded to the nearest integer column, like in the cached lookups.
        return terrain.groundHeight((int) Math.round(x), (int) Math.round(z));
    }

    private static double countedGroundHeight(TerrainSampler terrain, Map<Long, Double> colCache,
                                              double x, double z, LongAdder counter) {
        // The counter increments on every call, cache hits included.
        counter.increment();
        return mappedGroundHeight(terrain, colCache, x, z);
    }

    private static double cachedGroundHeight(TerrainSampler terrain, ColumnCache colCache, double x, double z) {
        final int ix = (int) Math.round(x);
        final int iz = (int) Math.round(z);
        final long key = ColumnKey.of(ix, iz);
        // NaN marks a miss, so a stored NaN height is looked up again from terrain on every call.
        final double cached = colCache.get(key, Double.NaN);
        if (!Double.isNaN(cached)) {
            return cached;
        }
        final double height = terrain.groundHeight(ix, iz);
        colCache.put(key, height);
        return height;
    }

    private static double mappedGroundHeight(TerrainSampler terrain, Map<Long, Double> colCache, double x, double z) {
        final int ix = (int) Math.round(x);
        final int iz = (int) Math.round(z);
        final long key = ColumnKey.of(ix, iz);
        final Double cached = colCache.get(key);
        if (cached != null) {
            return cached;
        }
        final double height = terrain.groundHeight(ix, iz);
        colCache.put(key, height);
        return height;
    }

    private static double cachedEstimate(TerrainSampler terrain, ColumnCache colCache, double x, double z) {
        final int ix = (int) Math.round(x);
        final int iz = (int) Math.round(z);
        // Estimates share colCache with ground heights, so their key comes from the packed column
        // with bit 62 flipped.
        final long key = ColumnKey.mix(ColumnKey.pack(ix, iz) ^ (1L << 62));
        final double cached = colCache.get(key, Double.NaN);
        if (!Double.isNaN(cached)) {
            return cached;
        }
        final double estimate = terrain.estimate(ix, iz);
        colCache.put(key, estimate);
        return estimate;
    }

    private static List<Pt> resampleByStep(List<Pt> polyline, double step) {
        // A step below 1 would flood the list with points, so the polyline is returned unchanged.
        if (polyline.size() < 2 || step < 1.0) {
            return polyline;
        }
        final List<Pt> resampled = new ArrayList<>();
        for (int i = 0; i < polyline.size() - 1; i++) {
            final Pt a = polyline.get(i);
            final Pt b = polyline.get(i + 1);
            resampled.add(a);
            final double segmentLength = Math.hypot(b.x() - a.x(), b.z() - a.z());
            // A segment of length 10 with step 4 gets 2 probes at t = 0.4 and 0.8; a zero-length
            // segment gets none.
            final int probes = (int) Math.floor(segmentLength / step);
            for (int k = 1; k <= probes; k++) {
                final double probeT = (k * step) / segmentLength;
                // A probe landing exactly on b is skipped, because b is added as the next
                // segment's start or as the final point.
                if (probeT < 1.0) {
                    resampled.add(interpolatePoint(a, b, probeT));
                }
            }
        }
        resampled.add(polyline.get(polyline.size() - 1));
        return resampled;
    }

    private static List<Pt> addMeanderTail(List<Pt> path, List<Pt> straightPath, long seed, int regionId, StreamsConfig config) {
        final int knee = straightPath.size();
        // The tail is bent only when path extends straightPath and shares the very same vertex
        // object at knee-1; otherwise path is returned as is.
        if (path == straightPath || knee < 1 || path.size() <= knee
            || path.get(knee - 1) != straightPath.get(knee - 1)) {
            return path;
        }
        // Resample the tail beyond the shared prefix more finely before bending it.
        final List<Pt> extended = new ArrayList<>(path.subList(knee - 1, path.size()));
        final List<Pt> fine = resampleByStep(extended, config.gridSpacing() * 0.4);
        final List<Pt> blended = new ArrayList<>(knee - 1 + fine.size());
        blended.addAll(path.subList(0, knee - 1));
        blended.addAll(fine);
        final int blendedKnee = knee - 1;
        final int vertexCount = blended.size();

        final double[] along = new double[vertexCount];
        for (int i = 1; i < vertexCount; i++) {
            along[i] = along[i - 1] + Math.hypot(blended.get(i).x() - blended.get(i - 1).x(),
                blended.get(i).z() - blended.get(i - 1).z());
        }
        final double totalLength = along[vertexCount - 1];
        // A path of no length has nothing to bend.
        if (totalLength <= 1.0e-6) {
            return path;
        }
        final double amplitude = config.gridSpacing() * config.meanderStrength();
        // The salts 11 to 13 match addMeander, so both produce the same weave for one seed and
        // region.
        final double phase0 = Hashing.unit(seed, regionId, 11L) * Math.PI * 2.0;
        final double phase1 = Hashing.unit(seed, regionId, 12L) * Math.PI * 2.0;
        final double phase2 = Hashing.unit(seed, regionId, 13L) * Math.PI * 2.0;

        final List<Pt> meandered = new ArrayList<>(vertexCount);
        for (int i = 0; i <= blendedKnee; i++) {
            meandered.add(blended.get(i));
        }
        for (int i = blendedKnee + 1; i < vertexCount - 1; i++) {
            final Pt prev = blended.get(i - 1);
            final Pt point = blended.get(i);
            final Pt next = blended.get(i + 1);
            final double chordX = next.x() - prev.x();
            final double chordZ = next.z() - prev.z();
            final double chord = Math.hypot(chordX, chordZ);
            if (chord < 1.0e-6) {
                meandered.add(point);
                continue;
            }
            final double perpX = -chordZ / chord;
            final double perpZ = chordX / chord;
            final double taper = Math.sin(Math.PI * along[i] / totalLength);
            // shelf ramps the offset from 0 at the knee up to full strength one grid spacing
            // later, so the shared prefix joins without a kink.
            final double shelf = Math.min(1.0, (along[i] - along[blendedKnee]) / Math.max(1.0, config.gridSpacing()));
            // flat falls to 0 once the height change across the chord reaches its length, so steep
            // stretches are not shifted sideways.
            final double flat = Math.max(0.0, 1.0 - Math.abs(prev.y() - next.y()) / chord / UNIT);
            // The weights 0.5, 0.3 and 0.2 sum to 1, so |weave| <= 1 and the offset never exceeds
            // amplitude.
            final double weave = 0.5 * Math.sin(along[i] * 0.03 + phase0)
                + 0.3 * Math.sin(along[i] * 0.07 + phase1)
                + 0.2 * Math.sin(along[i] * 0.017 + phase2);
            final double offset = amplitude * taper * shelf * flat * weave;
            meandered.add(new Pt(point.x() + perpX * offset, point.z() + perpZ * offset,
                point.y(), point.acc()));
        }
        meandered.add(blended.get(vertexCount - 1));
        return meandered;
    }

    private static List<Pt> addMeander(List<Pt> path, long seed, int regionId, StreamsConfig config) {
        final int vertexCount = path.size();
        if (vertexCount < 3) {
            return path;
        }
        final double amplitude = config.gridSpacing() * config.meanderStrength();
        final double phase0 = Hashing.unit(seed, regionId, 11L) * Math.PI * 2.0;
        final double phase1 = Hashing.unit(seed, regionId, 12L) * Math.PI * 2.0;
        final double phase2 = Hashing.unit(seed, regionId, 13L) * Math.PI * 2.0;
        final double[] along = new double[vertexCount];
        for (int i = 1; i < vertexCount; i++) {
            along[i] = along[i - 1]
                + Math.hypot(path.get(i).x() - path.get(i - 1).x(), path.get(i).z() - path.get(i - 1).z());
        }
        final List<Pt> meandered = new ArrayList<>(vertexCount);
        meandered.add(path.get(0));
        for (int i = 1; i < vertexCount - 1; i++) {
            final Pt prev = path.get(i - 1);
            final Pt point = path.get(i);
            final Pt next = path.get(i + 1);
            final double chordX = next.x() - prev.x();
            final double chordZ = next.z() - prev.z();
            final double chord = Math.hypot(chordX, chordZ);
            if (chord < 1.0e-6) {
                meandered.add(point);
                continue;
            }
            final double perpX = -chordZ / chord;
            final double perpZ = chordX / chord;
            // The envelope uses the vertex index, not distance, and is 0 at both ends, so the
            // endpoints stay fixed.
            final double envelope = Math.sin(Math.PI * i / (vertexCount - 1));
            final double flat = Math.max(0.0, 1.0 - Math.abs(prev.y() - next.y()) / chord / UNIT);
            final double weave = 0.5 * Math.sin(along[i] * 0.03 + phase0)
                + 0.3 * Math.sin(along[i] * 0.07 + phase1)
                + 0.2 * Math.sin(along[i] * 0.017 + phase2);
            final double offset = amplitude * envelope * flat * weave;
            meandered.add(new Pt(point.x() + perpX * offset, point.z() + perpZ * offset,
                point.y(), point.acc()));
        }
        meandered.add(path.get(vertexCount - 1));
        return meandered;
    }

    private static List<Pt> removeShortcuts(List<Pt> path, StreamsConfig config) {
        final int vertexCount = path.size();
        if (vertexCount < 4) {
            return path;
        }
        final double[] along = new double[vertexCount];
        final double[] halfWidth = new double[vertexCount];
        halfWidth[0] = minWidthForInset(path.get(0).acc(), config);
        for (int i = 1; i < vertexCount; i++) {
            along[i] = along[i - 1]
                + Math.hypot(path.get(i).x() - path.get(i - 1).x(), path.get(i).z() - path.get(i - 1).z());
            halfWidth[i] = minWidthForInset(path.get(i).acc(), config);
        }
        // The copy is made only on the first cut, so an unchanged path is returned as the same
        // list.
        List<Pt> cut = null;
        int i = 0;
        while (i < vertexCount) {
            final Pt anchor = path.get(i);
            int escape = -1;
            for (int j = i + 2; j < vertexCount; j++) {
                // A later vertex that is close in a straight line but far along the path closes a loop.
                final double reach = 2.0 * Math.max(halfWidth[i], halfWidth[j]) + 2.0;
                final double overlap = along[j] - along[i];
                // The search window is max(48, 12 * reach) along the path; for half-widths of 2,
                // reach is 6 and the window is 72.
                if (overlap > Math.max(48.0, 12.0 * reach)) {
                    break;
                }
                final Pt aimed = path.get(j);
                final double deltaX = aimed.x() - anchor.x();
                final double deltaZ = aimed.z() - anchor.z();
                final double chordSq = deltaX * deltaX + deltaZ * deltaZ;
                // A loop needs the straight gap under reach while the path between is longer than
                // that gap by more than reach.
                if (chordSq < reach * reach && overlap - Math.sqrt(chordSq) > reach) {
                    escape = j;
                }
            }
            // escape holds the farthest qualifying j, and it is always at least 2, so `> 0` means
            // a loop was found; the vertices strictly between i and escape are dropped.
            if (escape > 0) {
                if (cut == null) {
                    cut = new ArrayList<>(vertexCount);
                    cut.addAll(path.subList(0, i));
                }
                cut.add(anchor);
                TOTAL_COUNTER.incrementAndGet();
                i = escape;
                continue;
            }
            if (cut != null) {
                cut.add(anchor);
            }
            i++;
        }
        return cut == null ? path : cut;
    }

    private static List<Pt> chaikinSmooth(List<Pt> polyline, int passes) {
        List<Pt> current = polyline;
        // Each pass turns n points into 2(n - 1) + 2 and keeps both endpoints; the loop stops
        // early when fewer than 3 points remain.
        for (int iteration = 0; iteration < passes && current.size() >= 3; iteration++) {
            final List<Pt> next = new ArrayList<>(current.size() * 2);
            next.add(current.get(0));
            for (int i = 0; i < current.size() - 1; i++) {
                next.add(interpolatePoint(current.get(i), current.get(i + 1), 0.25));
                next.add(interpolatePoint(current.get(i), current.get(i + 1), 0.75));
            }
            next.add(current.get(current.size() - 1));
            current = next;
        }
        return current;
    }

    private static Pt interpolatePoint(Pt a, Pt b, double t) {
        return new Pt(
            a.x() + (b.x() - a.x()) * t,
            a.z() + (b.z() - a.z()) * t,
            a.y() + (b.y() - a.y()) * t,
            a.acc() + (b.acc() - a.acc()) * t
        );
    }

    private static List<Pt> dropCloseNeighbors(List<Pt> polyline) {
        if (polyline.size() < 3) {
            return polyline;
        }
        final List<Pt> compact = new ArrayList<>(polyline.size());
        compact.add(polyline.get(0));
        for (int i = 1; i < polyline.size(); i++) {
            final Pt candidate = polyline.get(i);
            final Pt previous = compact.get(compact.size() - 1);
            final boolean finalPoint = i == polyline.size() - 1;
            // Points within 0.25 horizontally of the last kept point are dropped, but the final
            // point is always kept.
            if (Math.hypot(candidate.x() - previous.x(), candidate.z() - previous.z()) < 0.25) {
                // The last kept point is replaced by the final one unless it is the first point,
                // which must stay.
                if (finalPoint && compact.size() >= 2) {
                    compact.set(compact.size() - 1, candidate);
                } else if (finalPoint) {
                    compact.add(candidate);
                }
            } else {
                compact.add(candidate);
            }
        }
        return compact;
    }

    private static void emitSegments(List<Pt> rawPath, StreamsConfig config, List<RiverSegment> out,
                                    boolean widenMouth, WetnessSampler wetness, long seed, int regionSeed, boolean mouthPads) {
        final List<Pt> path = dropCloseNeighbors(rawPath);
        final double mouthLength = widenMouth ? config.gridSpacing() * 1.5 : 0.0;
        final HydraulicGeometry geometry = config.hydraulics();
        // Widths are computed on the already thinned path, so index i and nodes + i line up with
        // its vertices.
        if (geometry != null && geometry.shapesNetwork()) {
            // The array holds a half-width per node, followed by a speed per node.
            final double[] widths = computeReachWidths(path, config, geometry, wetness, seed, regionSeed, mouthPads);
            final int nodes = path.size();
            double arc = 0.0;
            for (int i = 0; i < path.size() - 1; i++) {
                final Pt a = path.get(i);
                final Pt b = path.get(i + 1);
                final double dist = Math.hypot(b.x() - a.x(), b.z() - a.z());
                final double startHalf = widths[i] * ratioCapped(arc, mouthLength);
                final double endHalf = widths[i + 1] * ratioCapped(arc + dist, mouthLength);
                out.add(new RiverSegment(a.x(), a.z(), a.y(), startHalf, b.x(), b.z(), b.y(), endHalf,
                    widths[nodes + i], widths[nodes + i + 1]));
                arc += dist;
            }
            return;
        }
        double arc = 0.0;
        for (int i = 0; i < path.size() - 1; i++) {
            final Pt a = path.get(i);
            final Pt b = path.get(i + 1);
            final double dist = Math.hypot(b.x() - a.x(), b.z() - a.z());
            final double startHalf = minWidthForInset(a.acc(), config) * ratioCapped(arc, mouthLength);
            final double endHalf = minWidthForInset(b.acc(), config) * ratioCapped(arc + dist, mouthLength);
            // Without hydraulics both ends share one speed derived from the segment's slope.
            final double drop = dist > 1.0e-9 ? Math.abs(a.y() - b.y()) / dist : 0.0;
            final double handDrawnSpeed = FlowSpeed.forReach(drop, 1.0, 1.0);
            out.add(new RiverSegment(a.x(), a.z(), a.y(), startHalf, b.x(), b.z(), b.y(), endHalf,
                handDrawnSpeed, handDrawnSpeed));
            arc += dist;
        }
    }
}
