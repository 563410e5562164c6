package dev.pritavan.core.river;

import dev.pritavan.core.Relief;
import dev.pritavan.core.api.Sink;
import dev.pritavan.core.diag.MemBytes;
import dev.pritavan.core.plate.PlateKey;

import java.util.List;

/**
 * Hydrology of one plate: river segments with their spatial index, lakes, sinks and an
 * optional relief.
 */
public final class RiverNetwork {

    /** Value returned by {@link #lakeLevelAt} where there is no lake. */
    public static final int NO_LAKE = Integer.MIN_VALUE;

    private final PlateKey plateKey;
    private final List<RiverSegment> segmentList;
    private final NearestRiverIndex riverIndex;
    private final List<Lake> lakeList;
    private final List<Sink> sinkList;
    private final Relief terrain;

    /** Network without sinks and relief. */
    public RiverNetwork(PlateKey plateKey, List<RiverSegment> segments, NearestRiverIndex riverIndex,
            List<Lake> lakes) {
        this(plateKey, segments, riverIndex, lakes, List.of(), null);
    }

    /** Network with sinks but without relief. */
    public RiverNetwork(PlateKey plateKey, List<RiverSegment> segments, NearestRiverIndex riverIndex,
            List<Lake> lakes, List<Sink> sinks) {
        this(plateKey, segments, riverIndex, lakes, sinks, null);
    }

    /** Full constructor; {@code terrain} may be {@code null}. */
    public RiverNetwork(PlateKey plateKey, List<RiverSegment> segmentList, NearestRiverIndex riverIndex,
            List<Lake> lakeList, List<Sink> sinkList, Relief terrain) {
        this.plateKey = plateKey;
        this.segmentList = segmentList;
        this.riverIndex = riverIndex;
        this.lakeList = lakeList;
        this.sinkList = sinkList;
        this.terrain = terrain;
    }

    /** Spatial index over the river segments. */
    public NearestRiverIndex index() {
        return riverIndex;
    }

    /**
     * Approximate heap footprint: segments, index, relief, lake masks and sinks.
     */
    public long approxBytes() {
        int size = segmentList.size();
        // Fixed byte estimates per object; they must be kept in step with the counted types by
        // hand.
        long bytes = MemBytes.object(24)
                + size * MemBytes.object(80)
                + MemBytes.array(size, 4);
        // A null index or relief adds nothing.
        if (riverIndex != null) {
            bytes += riverIndex.approxBytes();
        }
        if (terrain != null) {
            bytes += terrain.approxBytes();
        }
        for (Lake lake : lakeList) {
            bytes += MemBytes.object(28) + MemBytes.array(lake.mask().length, 8);
        }
        return bytes + sinkList.size() * MemBytes.object(48);
    }

    /** Relief of the plate, or {@code null} if none was supplied. */
    public Relief relief() {
        return terrain;
    }

    /** Sinks of the plate. */
    public List<Sink> sinks() {
        return sinkList;
    }

    public PlateKey key() {
        return plateKey;
    }

    public List<RiverSegment> segments() {
        return segmentList;
    }

    public int segmentCount() {
        return segmentList.size();
    }

    public List<Lake> lakes() {
        return lakeList;
    }

    /** Nearest river sample within {@code reach}, from the index. */
    public RiverSample sample(double x, double z, double reach) {
        return riverIndex.nearest(x, z, reach);
    }

    /** Tiered nearest river sample within {@code reach}, from the index. */
    public RiverSample sampleTiered(double x, double z, double reach) {
        return riverIndex.nearestTiered(x, z, reach);
    }

    /** Nearest covering river sample for a foreign plate, from the index. */
    public RiverSample sampleCoveringForeign(double x, double z, double reach, int ownSegment) {
        return riverIndex.nearestCoveringForeign(x, z, reach, ownSegment);
    }

    /** Whether any river corridor touches the given box. */
    public boolean corridorTouchesBox(double minX, double minZ, double maxX, double maxZ) {
        return riverIndex.anyCorridorTouchesBox(minX, minZ, maxX, maxZ);
    }

    /** Whether the point lies in any river channel. */
    public boolean inAnyChannel(double x, double z, double reach) {
        return riverIndex.inAnyChannel(x, z, reach);
    }

    /** Grade of a lower neighbouring river, from the index. */
    public double lowerNeighborGrade(double x, double z, double reach, int ownSegment, double ownGrade, double drop) {
        return riverIndex.lowerNeighborGrade(x, z, reach, ownSegment, ownGrade, drop);
    }

    /** First lake in the list whose mask covers the point, or {@code null}. */
    public Lake lakeAt(int x, int z) {
        // With overlapping lakes the earliest in list order wins, unlike lakeNear, which picks the
        // lowest.
        for (Lake lake : lakeList) {
            if (lake.covers(x, z)) {
                return lake;
            }
        }
        return null;
    }

    /** Level of the lake at the point, or {@link #NO_LAKE}. */
    public int lakeLevelAt(int x, int z) {
        Lake lake = lakeAt(x, z);
        // MIN_VALUE compares below any real lake level.
        return lake == null ? NO_LAKE : lake.level();
    }

    /**
     * Lowest lake whose mask has a cell within {@code cellRadius} cells of the point, or
     * {@code null}.
     */
    public Lake lakeNear(int x, int z, int cellRadius) {
        Lake best = null;
        for (Lake lake : lakeList) {
            // Strict < keeps the earlier lake when levels tie.
            if (lake.coversWithin(x, z, cellRadius) && (best == null || lake.level() < best.level())) {
                best = lake;
            }
        }
        return best;
    }

    /**
     * Lowest undug lake ({@code digDepth == 0}) that is wet at the point according to
     * {@link Lake#wetAt}, or {@code null}.
     */
    public Lake lakeWettingAt(int x, int z, int cellRadius) {
        Lake best = null;
        for (Lake lake : lakeList) {
            if (lake.digDepth() != 0) {
                continue;
            }
            // Lakes that are not lower than the current best are skipped before the costlier wet
            // test.
            if (best == null || lake.level() < best.level()) {
                // The radius is at least reachCells, matching how far beyond its mask wetAt may
                // report water, so the cheap scan can run first.
                if (lake.coversWithin(x, z, Math.max(cellRadius, lake.reachCells())) && lake.wetAt(x, z)) {
                    best = lake;
                }
            }
        }
        return best;
    }
}
