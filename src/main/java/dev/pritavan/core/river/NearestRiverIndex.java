/*
 * Builds a spatial index over river segments and answers nearest-channel queries against it. The
 * constructor assigns each segment to every grid cell its padded bounding box touches. It stores
 * those cells either as a dense offset grid or as a linear-probing hash table, and bucketRange
 * reads both as a packed start/end range into one shared segment array. It then joins segment
 * endpoints, quantized to 1/16 unit, to derive per-segment topology: downstream chain length,
 * headwater and terminal flags, slopes, flat-run lengths, unbranched components and distance to
 * confluences. The query methods gather segments from nearby buckets, prune them by bounding-box
 * gap, project the point onto each survivor and build a RiverSample from the precomputed arrays.
 */
package dev.pritavan.core.river;

import dev.pritavan.core.diag.MemBytes;
import dev.pritavan.core.math.Hashing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every field is assigned once in the constructor; the only state that changes afterwards is the
 * per-thread candidate caches shared by all instances.
 */
public final class NearestRiverIndex {
    /**
     * Side length of the square cells the per-thread candidate cache is keyed by; this is
     * independent of cellSize, which sizes the bucket grid.
     */
    private static final double cacheCell = 16.0D;
    /**
     * Minimum horizontal run that gradientAt accumulates, reaching upstream, before it divides
     * drop by length.
     */
    private static final double minSpan = 4.0D;
    private static final double corridorSpan = 6.0D;
    private static final double dryReach = 6.0D;
    private static final double walkLimit = 64.0D;

    /**
     * The arrays from startX to reachSq are parallel and indexed by segment index; they copy
     * segment geometry so the query loops read primitives instead of calling record accessors.
     */
    private final List<RiverSegment> segments;
    private final double[] startX;
    private final double[] startZ;
    /**
     * dirX and dirZ hold the unnormalized vector from start to end, so projecting with them and
     * dividing by lenSq yields the parameter t in segment units.
     */
    private final double[] dirX;
    private final double[] dirZ;
    private final double[] lenSq;
    private final double[] minX;
    private final double[] maxX;
    private final double[] minZ;
    private final double[] maxZ;
    private final double[] widthStart;
    private final double[] widthEnd;
    /**
     * Squared corridor radius, peakWidth plus max(5, peakWidth * widthSlope); for example width 4
     * and slope 1.5 give (4 + 6)² = 100.
     */
    private final double[] reachSq;
    private final double widthSlope;
    /**
     * True when a chain end lies within 6 units downstream, counting the segments walked before
     * it.
     */
    private final boolean[] terminal;
    /**
     * Distance walked downstream to the chain end, or Double.MAX_VALUE when none was found within
     * 64 units or 64 hops.
     */
    private final double[] chainLength;
    private final boolean[] headwater;
    /**
     * Largest gradient over this segment and the predecessors within about 16 units upstream.
     */
    private final double[] upstreamGrade;
    /**
     * Union-find root index of the unbranched chain containing the segment; the values are segment
     * indexes, so they are never negative.
     */
    private final int[] component;
    /**
     * Distance to the nearest confluence within 64 units, Double.MAX_VALUE if there is none, or -1
     * when the segment was marked as lying beside a fold of its own chain.
     */
    private final double[] junctionDist;
    private static final double chainLimit = 64.0D;
    private final double maxWidth;
    /**
     * Length of the contiguous flat stretch containing the segment, capped at maxRun; segments
     * steeper than minSlope keep 0.
     */
    private final double[] flatRun;
    /**
     * Gradients at or below this value count as flat when flatRun is built.
     */
    private static final double minSlope = 0.04D;
    private static final double maxRun = 256.0D;
    /**
     * Held at least 1 so that cellX and cellZ never divide by zero.
     */
    private final int cellSize;
    /**
     * Segment indices grouped by cell, with each cell's bucket a contiguous slice; a segment
     * appears once for every cell its padded box touches.
     */
    private final int[] bucketSegments;
    private final int originX;
    private final int originZ;
    private final int gridWidth;
    private final int gridHeight;
    /**
     * Prefix offsets of length width*height+1, ordered by x column and then z row, so bucket k is
     * the slice from offsets[k] to offsets[k+1].
     */
    private final int[] denseOffsets;
    private final long[] hashKeys;
    private final int[] hashStarts;
    /**
     * After construction each occupied slot holds the exclusive end offset of its bucket, not the
     * entry count; an empty slot holds 0.
     */
    private final int[] hashCounts;
    private final int hashMask;
    /**
     * Each thread keeps an eight-slot ring of cached sorted candidate lists, shared across all
     * index instances and told apart by the owner field.
     */
    private static final ThreadLocal<TieredCand[]> candPool = ThreadLocal.withInitial(() -> {
        TieredCand[] cands = new TieredCand[8];

        for (int i = 0; i < cands.length; i++) {
            cands[i] = new TieredCand();
        }

        return cands;
    });
    /**
     * Next ring slot to overwrite, kept in a one-element array so the lambda-initialised value can
     * be updated in place.
     */
    private static final ThreadLocal<int[]> candCursor = ThreadLocal.withInitial(() -> {
        return new int[1];
    });
    /**
     * Key of the most recent cache miss on this thread; a second miss with the same key is what
     * promotes a list into the ring.
     */
    private static final ThreadLocal<long[]> cacheKey = ThreadLocal.withInitial(() -> {
        return new long[1];
    });
    /**
     * Holder for the growable scratch candidate array; replacing element 0 keeps a grown buffer
     * for later calls on the same thread.
     */
    private static final ThreadLocal<int[][]> scratchBuffer = ThreadLocal.withInitial(() -> {
        return new int[][]{new int[512]};
    });

    /**
     * Uses no lakes and pruned per-segment reach.
     */
    public NearestRiverIndex(List<RiverSegment> segments, double reach, int cellSize, double widthSlope) {
        this(segments, reach, cellSize, widthSlope, List.of());
    }

    /**
     * Uses pruned per-segment reach, so every segment's bucket padding is capped by its own
     * corridor width.
     */
    public NearestRiverIndex(List<RiverSegment> segments, double reach, int cellSize, double widthSlope, List<Lake> lakes) {
        this(segments, reach, cellSize, widthSlope, lakes, false);
    }

    /**
     * With exactReach every segment is padded by the full reach and the hash layout is always
     * used; otherwise the padding shrinks to each segment's corridor and a dense grid becomes
     * possible.
     */
    public NearestRiverIndex(
        List<RiverSegment> segments, double reach, int cellSize,
        double widthSlope, List<Lake> lakes, boolean exactReach
    ) {
        this.segments = segments;
        this.cellSize = Math.max(1, cellSize);
        this.widthSlope = widthSlope;

        int count = segments.size();
        // Four ints per segment: first and last cell column, then first and last cell row, reused
        // by every fill pass below.
        int[] cellRanges = new int[count * 4];
        int minCellXValue = Integer.MAX_VALUE;
        int minCellZValue = Integer.MAX_VALUE;
        int maxCellXValue = Integer.MIN_VALUE;
        int maxCellZValue = Integer.MIN_VALUE;
        long bucketEntryCount = 0L;

        for (int i = 0; i < count; i++) {
            RiverSegment segment = segments.get(i);
            double segmentReach = reach;
            if (!exactReach) {
                // Without exact reach, a corridor only extends as far as its channel width plus margin.
                double segmentWidth = Math.max(segment.w1(), segment.w2());
                // Example with reach 20, widths 3 and 2 and widthSlope 1.5: 3 + max(5, 4.5) + 2 =
                // 10, so the box is padded by 10 rather than 20.
                segmentReach = Math.min(
                    reach,
                    segmentWidth + Math.max(5.0D, segmentWidth * widthSlope) + 2.0D
                );
            }

            int startCellX = cellX(segment.minX() - segmentReach);
            int endCellX = cellX(segment.maxX() + segmentReach);
            int startCellZ = cellZ(segment.minZ() - segmentReach);
            int endCellZ = cellZ(segment.maxZ() + segmentReach);

            cellRanges[i * 4] = startCellX;
            cellRanges[i * 4 + 1] = endCellX;
            cellRanges[i * 4 + 2] = startCellZ;
            cellRanges[i * 4 + 3] = endCellZ;
            minCellXValue = Math.min(minCellXValue, startCellX);
            maxCellXValue = Math.max(maxCellXValue, endCellX);
            minCellZValue = Math.min(minCellZValue, startCellZ);
            maxCellZValue = Math.max(maxCellZValue, endCellZ);
            // Summed as a long so that the overflow check below sees the true total before any int
            // array is allocated.
            bucketEntryCount += (long) (endCellX - startCellX + 1) * (endCellZ - startCellZ + 1);
        }

        // bucketSegments is a single int array, so the total entry count must fit below the array
        // size limit.
        if (bucketEntryCount > Integer.MAX_VALUE - 8) {
            throw new IllegalStateException("river index bucket table too large: " + bucketEntryCount + " entries");
        } else {
            // Cells in the rectangle spanning all segment ranges; for example columns -2..5 and
            // rows 0..9 give 8 * 10 = 80 cells, and 80 cells holding 20 entries pass the 8x
            // density test for a dense grid.
            long cellArea = count == 0 ? 0L : (long) (maxCellXValue - minCellXValue + 1) * (maxCellZValue - minCellZValue + 1);
            // A dense grid is used only for pruned indexes whose buckets fill it well enough; otherwise a hash table.
            boolean dense = !exactReach && count > 0 && cellArea <= 8000000L && cellArea <= 8L * bucketEntryCount;
            this.originX = count == 0 ? 0 : minCellXValue;
            this.originZ = count == 0 ? 0 : minCellZValue;
            // The cast is exact because the entry count was checked against Integer.MAX_VALUE
            // above.
            this.bucketSegments = new int[(int) bucketEntryCount];
            if (count == 0) {
                this.gridWidth = 0;
                this.gridHeight = 0;
                this.denseOffsets = null;
                this.hashKeys = null;
                this.hashStarts = null;
                this.hashCounts = null;
                this.hashMask = 0;
            } else if (dense) {
                int width = maxCellXValue - minCellXValue + 1;
                int height = maxCellZValue - minCellZValue + 1;
                // Counts are written one slot ahead so the running sum turns them straight into
                // start offsets; for example counts 2, 0, 3 become 0, 2, 2, 5.
                int[] offsets = new int[width * height + 1];

                int cursor;
                int cz;
                int row;
                for (cursor = 0; cursor < count; cursor++) {
                    for (int cx = cellRanges[cursor * 4]; cx <= cellRanges[cursor * 4 + 1]; cx++) {
                        row = (cx - minCellXValue) * height;

                        for (cz = cellRanges[cursor * 4 + 2]; cz <= cellRanges[cursor * 4 + 3]; cz++) {
                            offsets[row + (cz - minCellZValue) + 1]++;
                        }
                    }
                }

                for (cursor = 0; cursor < width * height; cursor++) {
                    offsets[cursor + 1] += offsets[cursor];
                }

                // A working copy of the start offsets that advances as each bucket is filled,
                // leaving denseOffsets untouched.
                int[] fill = Arrays.copyOf(offsets, width * height);

                // Segments are scattered in index order, so each bucket lists its segments in
                // ascending index order.
                for (int i = 0; i < count; i++) {
                    for (int cx = cellRanges[i * 4]; cx <= cellRanges[i * 4 + 1]; cx++) {
                        row = (cx - minCellXValue) * height;
                        for (cz = cellRanges[i * 4 + 2]; cz <= cellRanges[i * 4 + 3]; cz++) {
                            this.bucketSegments[fill[row + (cz - minCellZValue)]++] = i;
                        }
                    }
                }

                this.gridWidth = width;
                this.gridHeight = height;
                this.denseOffsets = offsets;
                this.hashKeys = null;
                this.hashStarts = null;
                this.hashCounts = null;
                this.hashMask = 0;
            } else {
                // At least twice the possible number of distinct keys, which keeps the load at or
                // below one half unless capped; for example 300 entries over 1000 cells give 600
                // and then a 1024-slot table.
                int capacity = Math.max(4, (int) Math.min(536870912L, Math.min(bucketEntryCount, cellArea) * 2L));
                // Rounds up to a power of two so that masking can replace a modulo; for example
                // capacity 600 gives highestOneBit(599) = 512, shifted to 1024, and capacity 4
                // stays 4.
                int tableSize = Integer.highestOneBit(capacity - 1) << 1;
                long[] bucketKeys = new long[tableSize];
                int[] bucketStarts = new int[tableSize];
                int[] bucketCounts = new int[tableSize];
                int mask = tableSize - 1;

                int i;
                // First pass: linear probing finds or claims the slot for each cell key and counts
                // its entries; a zero count marks a slot as empty, because key 0 is a valid cell.
                for (i = 0; i < count; i++) {
                    for (int cx = cellRanges[i * 4]; cx <= cellRanges[i * 4 + 1]; cx++) {
                        for (int cz = cellRanges[i * 4 + 2]; cz <= cellRanges[i * 4 + 3]; cz++) {
                            long key = cellKey(cx, cz);

                            int slot;
                            for (slot = (int) Hashing.mix(key) & mask; bucketCounts[slot] != 0 && bucketKeys[slot] != key;
                                 slot = slot + 1 & mask) {
                            }

                            bucketKeys[slot] = key;
                            bucketCounts[slot]++;
                        }
                    }
                }

                int[] fill = new int[tableSize];
                int offset = 0;

                // Converts counts to ranges in slot order; afterwards bucketCounts holds each
                // bucket's end, so counts 3 and 2 become starts 0 and 3 and ends 3 and 5, and
                // occupied slots stay nonzero.
                for (i = 0; i < tableSize; i++) {
                    if (bucketCounts[i] != 0) {
                        bucketStarts[i] = offset;
                        fill[i] = offset;
                        offset += bucketCounts[i];
                        bucketCounts[i] = offset;
                    }
                }

                for (i = 0; i < count; i++) {
                    for (int cx = cellRanges[i * 4]; cx <= cellRanges[i * 4 + 1]; cx++) {
                        for (int cz = cellRanges[i * 4 + 2]; cz <= cellRanges[i * 4 + 3]; cz++) {
                            long key = cellKey(cx, cz);

                            int slot;
                            // Skips empty slots and slots holding other keys; every key was
                            // inserted in the first pass, so the probe stops on its own slot.
                            for (slot = (int) Hashing.mix(key) & mask; bucketCounts[slot] == 0 || bucketKeys[slot] != key;
                                 slot = slot + 1 & mask) {
                            }

                            this.bucketSegments[fill[slot]++] = i;
                        }
                    }
                }

                this.gridWidth = 0;
                this.gridHeight = 0;
                this.denseOffsets = null;
                this.hashKeys = bucketKeys;
                this.hashStarts = bucketStarts;
                this.hashCounts = bucketCounts;
                this.hashMask = mask;
            }

            int segmentCount = segments.size();
            this.startX = new double[segmentCount];
            this.startZ = new double[segmentCount];
            this.dirX = new double[segmentCount];
            this.dirZ = new double[segmentCount];
            this.lenSq = new double[segmentCount];
            this.minX = new double[segmentCount];
            this.maxX = new double[segmentCount];
            this.minZ = new double[segmentCount];
            this.maxZ = new double[segmentCount];
            this.widthStart = new double[segmentCount];
            this.widthEnd = new double[segmentCount];
            this.reachSq = new double[segmentCount];
            // Widest channel in the index, later used to size the search radius of the fold check.
            double maxLocalWidth = 0.0D;

            double deltaX;
            double deltaZ;
            for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
                RiverSegment segment = segments.get(segmentIndex);
                this.widthStart[segmentIndex] = segment.w1();
                this.widthEnd[segmentIndex] = segment.w2();
                double peakWidth = Math.max(segment.w1(), segment.w2());
                maxLocalWidth = Math.max(maxLocalWidth, peakWidth);
                // This radius omits the +2 margin used for bucket padding, so every corridor lies
                // inside the cells it was bucketed into.
                double localReach = peakWidth + Math.max(5.0D, peakWidth * widthSlope);
                this.reachSq[segmentIndex] = localReach * localReach;
                deltaX = segment.x2() - segment.x1();
                deltaZ = segment.z2() - segment.z1();
                this.startX[segmentIndex] = segment.x1();
                this.startZ[segmentIndex] = segment.z1();
                this.dirX[segmentIndex] = deltaX;
                this.dirZ[segmentIndex] = deltaZ;
                this.lenSq[segmentIndex] = deltaX * deltaX + deltaZ * deltaZ;
                this.minX[segmentIndex] = Math.min(segment.x1(), segment.x2());
                this.maxX[segmentIndex] = Math.max(segment.x1(), segment.x2());
                this.minZ[segmentIndex] = Math.min(segment.z1(), segment.z2());
                this.maxZ[segmentIndex] = Math.max(segment.z1(), segment.z2());
            }

            this.maxWidth = maxLocalWidth;
            this.terminal = new boolean[segments.size()];
            this.headwater = new boolean[segments.size()];
            this.chainLength = new double[segments.size()];
            // MAX_VALUE stays for segments whose downstream walk never reaches a chain end within
            // the limits.
            Arrays.fill(this.chainLength, Double.MAX_VALUE);
            // Endpoints are matched through pointKey, so coordinates that round to the same 1/16
            // grid point count as one node.
            Set<Long> startPoints = new HashSet<>(segments.size() * 2);
            Map<Long, Integer> entersMap = new HashMap<>(segments.size() * 2);
            Map<Long, Integer> exitsMap = new HashMap<>(segments.size() * 2);

            for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
                RiverSegment segment = segments.get(segmentIndex);
                startPoints.add(pointKey(segment.x1(), segment.z1()));
                // When several segments start at one point, the highest index wins, so downstream
                // walks follow a single branch.
                exitsMap.put(pointKey(segment.x1(), segment.z1()), segmentIndex);
                long endPointKey = pointKey(segment.x2(), segment.z2());
                Integer incumbent = entersMap.get(endPointKey);
                // When several segments end at one point, the steepest is kept as the upstream
                // predecessor; the comparison is strict, so ties keep the earlier index.
                if (incumbent == null || slopeOf(segment) > slopeOf(segments.get(incumbent))) {
                    entersMap.put(endPointKey, segmentIndex);
                }
            }

            boolean[] chainEnd = new boolean[segments.size()];

            // A chain end is a segment whose end point is not the start of any segment.
            for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
                RiverSegment segment = segments.get(segmentIndex);
                chainEnd[segmentIndex] = !startPoints.contains(pointKey(segment.x2(), segment.z2()));
            }

            for (int startIndex = 0; startIndex < segments.size(); startIndex++) {
                int cursor = startIndex;
                double walked = 0.0D;

                for (int hop = 0; hop < 64; hop++) {
                    if (chainEnd[cursor]) {
                        // walked sums only the segments before the chain end, so a chain end
                        // itself gets 0; lengths 4 and then a chain end give 4, which is terminal.
                        this.terminal[startIndex] = walked <= 6.0D;
                        this.chainLength[startIndex] = walked;
                        break;
                    }

                    RiverSegment segment = segments.get(cursor);
                    Integer next = exitsMap.get(pointKey(segment.x2(), segment.z2()));
                    // A loop back to the same segment or a missing successor leaves the defaults
                    // in place.
                    if (next == null || next == cursor) {
                        break;
                    }

                    walked += Math.hypot(segment.x2() - segment.x1(), segment.z2() - segment.z1());
                    if (walked > 64.0D) {
                        break;
                    }

                    cursor = next;
                }
            }

            // Walks upstream along the steepest predecessors, allowing at most 6 units, to find
            // whether the segment sits just below a source.
            for (int startIndex = 0; startIndex < segments.size(); startIndex++) {
                int cursor = startIndex;
                double walked = 0.0D;

                for (int hop = 0; hop < 64; hop++) {
                    RiverSegment segment = segments.get(cursor);
                    Integer prev = entersMap.get(pointKey(segment.x1(), segment.z1()));
                    if (prev == null || prev == cursor) {
                        // walked includes the start segment and any between it and the source, but
                        // not the source itself; a source outside any lake reported by isWet makes
                        // headwater true.
                        this.headwater[startIndex] = walked <= 6.0D && !isWet(lakes, segment.x1(), segment.z1());
                        break;
                    }

                    walked += Math.hypot(segment.x2() - segment.x1(), segment.z2() - segment.z1());
                    if (walked > 6.0D) {
                        break;
                    }

                    cursor = prev;
                }
            }

            // Gradients are computed once, because both upstreamGrade and flatRun read them for
            // many segments.
            double[] grads = new double[segments.size()];

            for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
                grads[segmentIndex] = this.gradientAt(segmentIndex, entersMap);
            }

            this.upstreamGrade = new double[segments.size()];

            for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
                double worst = grads[segmentIndex];
                int cursor = segmentIndex;
                double climbed = 0.0D;

                // The walk stops once the predecessors covered add up to 16 units, after 64 hops,
                // or at a source.
                for (int hop = 0; hop < 64 && climbed < 16.0D; hop++) {
                    RiverSegment segment = segments.get(cursor);
                    Integer prev = entersMap.get(pointKey(segment.x1(), segment.z1()));
                    if (prev == null || prev == cursor) {
                        break;
                    }

                    worst = Math.max(worst, grads[prev]);
                    RiverSegment previous = segments.get(prev);
                    climbed += Math.hypot(previous.x2() - previous.x1(), previous.z2() - previous.z1());
                    cursor = prev;
                }

                this.upstreamGrade[segmentIndex] = worst;
            }

            this.flatRun = new double[segments.size()];

            for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
                // Only flat segments get a run; steeper ones keep the default 0.
                if (!(grads[segmentIndex] > minSlope)) {
                    RiverSegment segment = segments.get(segmentIndex);
                    double length = Math.hypot(segment.x2() - segment.x1(), segment.z2() - segment.z1());
                    int cursor = segmentIndex;

                    int hop;
                    // The run extends upstream first, so a long flat stretch above can use up the
                    // 256-unit budget before any downstream length is added.
                    for (hop = 0; hop < 400 && length < maxRun; hop++) {
                        RiverSegment currentSegment = segments.get(cursor);
                        Integer prev = entersMap.get(pointKey(currentSegment.x1(), currentSegment.z1()));
                        if (prev == null || prev == cursor || grads[prev] > minSlope) {
                            break;
                        }

                        RiverSegment previousSegment = segments.get(prev);
                        length += Math.hypot(previousSegment.x2() - previousSegment.x1(), previousSegment.z2() - previousSegment.z1());
                        cursor = prev;
                    }

                    cursor = segmentIndex;

                    for (hop = 0; hop < 400 && length < maxRun; hop++) {
                        RiverSegment currentSegment = segments.get(cursor);
                        Integer next = exitsMap.get(pointKey(currentSegment.x2(), currentSegment.z2()));
                        if (next == null || next == cursor || grads[next] > minSlope) {
                            break;
                        }

                        RiverSegment nextSegment = segments.get(next);
                        length += Math.hypot(nextSegment.x2() - nextSegment.x1(), nextSegment.z2() - nextSegment.z1());
                        cursor = next;
                    }

                    // Example: a flat 10-unit segment with 30 flat units upstream and 40
                    // downstream gets 80; a 300-unit stretch is capped at 256.
                    this.flatRun[segmentIndex] = Math.min(maxRun, length);
                }
            }

            // These maps count how many segments start and end at each point; the ToSegment maps
            // keep the last index seen for each point.
            Map<Long, Integer> startCounts = new HashMap<>(segments.size() * 2);
            Map<Long, Integer> endCounts = new HashMap<>(segments.size() * 2);
            Map<Long, Integer> startToSegment = new HashMap<>(segments.size() * 2);
            Map<Long, Integer> endToSegment = new HashMap<>(segments.size() * 2);

            for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
                RiverSegment segment = segments.get(segmentIndex);
                Long startKey = pointKey(segment.x1(), segment.z1());
                Long endKey = pointKey(segment.x2(), segment.z2());
                startCounts.merge(startKey, 1, Integer::sum);
                startToSegment.put(startKey, segmentIndex);
                endCounts.merge(endKey, 1, Integer::sum);
                endToSegment.put(endKey, segmentIndex);
            }

            int[] parent = new int[segments.size()];

            for (int segmentIndex = 0; segmentIndex < parent.length; segmentIndex++) {
                parent[segmentIndex] = segmentIndex;
            }

            // Segments joined at a point with exactly one inflow and one outflow share a component.
            for (Map.Entry<Long, Integer> entry : startToSegment.entrySet()) {
                long pointKey = entry.getKey();
                // Only simple continuation points join two segments; at a fork or confluence one
                // of the counts exceeds 1, so the branches stay in separate components.
                if (startCounts.getOrDefault(pointKey, 0) == 1 && endCounts.getOrDefault(pointKey, 0) == 1) {
                    union(parent, endToSegment.get(pointKey), entry.getValue());
                }
            }

            this.component = new int[segments.size()];

            for (int segmentIndex = 0; segmentIndex < this.component.length; segmentIndex++) {
                // findRoot compresses paths as it goes, so each component id is the root index of
                // its set.
                this.component[segmentIndex] = findRoot(parent, segmentIndex);
            }

            this.junctionDist = new double[segments.size()];

            for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
                double nearest = Double.MAX_VALUE;
                int cursor = segmentIndex;
                double walked = 0.0D;

                // The forward distance is measured from the segment's own end point: 0 if two or
                // more segments end there, otherwise the lengths of the following segments are
                // added.
                for (int hop = 0; hop < 256 && walked <= 64.0D; hop++) {
                    RiverSegment segment = segments.get(cursor);
                    Long pointKey = pointKey(segment.x2(), segment.z2());
                    if (endCounts.getOrDefault(pointKey, 0) >= 2) {
                        nearest = walked;
                        break;
                    }

                    Integer next = startToSegment.get(pointKey);
                    if (next == null || next == cursor) {
                        break;
                    }

                    RiverSegment nextSegment = segments.get(next);
                    walked += Math.hypot(nextSegment.x2() - nextSegment.x1(), nextSegment.z2() - nextSegment.z1());
                    cursor = next;
                }

                cursor = segmentIndex;
                double backWalked = 0.0D;

                // The backward walk starts at the segment's start point and stops once it reaches
                // the forward result, since it could no longer improve on it.
                for (int hop = 0; hop < 256 && backWalked <= 64.0D && backWalked < nearest; hop++) {
                    RiverSegment segment = segments.get(cursor);
                    Long pointKey = pointKey(segment.x1(), segment.z1());
                    if (endCounts.getOrDefault(pointKey, 0) >= 2) {
                        nearest = Math.min(nearest, backWalked);
                        break;
                    }

                    Integer prev = endToSegment.get(pointKey);
                    if (prev == null || prev == cursor) {
                        break;
                    }

                    RiverSegment previousSegment = segments.get(prev);
                    backWalked += Math.hypot(previousSegment.x2() - previousSegment.x1(), previousSegment.z2() - previousSegment.z1());
                    cursor = prev;
                }

                // Example: a confluence 20 units downstream and 30 units upstream gives 20; with
                // none inside 64 units the value is MAX_VALUE.
                this.junctionDist[segmentIndex] = nearest > 64.0D ? Double.MAX_VALUE : nearest;
            }

            // Arc-length station of each segment along its component, where -1 means not assigned.
            double[] offset = new double[segments.size()];
            Arrays.fill(offset, -1.0D);

            for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
                RiverSegment segment = segments.get(segmentIndex);
                Integer previous = endToSegment.get(pointKey(segment.x1(), segment.z1()));
                // A segment is a component head unless its start point is the end of exactly one
                // segment from the same component.
                if (!(previous != null && previous != segmentIndex && this.component[previous] == this.component[segmentIndex]
                    && endCounts.getOrDefault(pointKey(segment.x1(), segment.z1()), 0) == 1)) {
                    int cursor = segmentIndex;
                    double accumulated = 0.0D;

                    // Assigns stations downstream from each head until the component changes, the
                    // successor is missing, or a segment already has a station; segments reached
                    // from no head keep -1.
                    for (int steps = 0; steps < segments.size() && offset[cursor] < 0.0D; steps++) {
                        offset[cursor] = accumulated;
                        RiverSegment segmentRef = segments.get(cursor);
                        accumulated += Math.hypot(segmentRef.x2() - segmentRef.x1(), segmentRef.z2() - segmentRef.z1());
                        Integer next = startToSegment.get(pointKey(segmentRef.x2(), segmentRef.z2()));
                        if (next == null || next == cursor || this.component[next] != this.component[cursor]) {
                            break;
                        }

                        cursor = next;
                    }
                }
            }

            // Only flat segments that have a station are checked for another stretch of their own
            // chain running alongside them.
            for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
                if (!(this.flatRun[segmentIndex] <= 0.0D) && !(offset[segmentIndex] < 0.0D)) {
                    RiverSegment segment = segments.get(segmentIndex);
                    double lipHalf = Math.max(segment.w1(), segment.w2());
                    double midX = (segment.x1() + segment.x2()) * 0.5D;
                    double midZ = (segment.z1() + segment.z2()) * 0.5D;
                    // The radius spans this segment's width, the widest channel in the index and 2
                    // units, so any neighbour whose channel could touch the midpoint falls within
                    // the scanned cells.
                    double aroundReach = lipHalf + this.maxWidth + 2.0D;
                    boolean foreignNear = false;

                    for (int gridX = this.cellX(midX - aroundReach); gridX <= this.cellX(midX + aroundReach) && !foreignNear; gridX++) {
                        for (int gridZ = this.cellZ(midZ - aroundReach); gridZ <= this.cellZ(midZ + aroundReach) && !foreignNear; gridZ++) {
                            long range = this.bucketRange(gridX, gridZ);

                            for (int entry = (int) (range >>> 32); entry < (int) range && !foreignNear; entry++) {
                                int other = this.bucketSegments[entry];
                                if (other != segmentIndex && this.component[other] == this.component[segmentIndex] && !(offset[other] < 0.0D)) {
                                    RiverSegment otherSegment = segments.get(other);
                                    double otherWidth = Math.max(otherSegment.w1(), otherSegment.w2());
                                    double stationAlong = otherSegment.clampParam(midX, midZ);
                                    double gap = otherSegment.distanceAt(midX, midZ, stationAlong);
                                    // The gap is measured with RiverSegment's own distance, and
                                    // neighbours beyond both widths plus 1 are ignored.
                                    if (!(gap > lipHalf + otherWidth + 1.0D)) {
                                        double along = Math.abs(offset[other] - offset[segmentIndex]);
                                        // Example: a gap of 3 requires more than 2*3 + 8 = 14
                                        // units apart along the chain, meaning the same river
                                        // doubles back close beside itself.
                                        if (along > 2.0D * gap + 8.0D) {
                                            foreignNear = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (foreignNear) {
                        // -1 replaces the junction distance as a marker, and sampleAt passes it
                        // out unchanged.
                        this.junctionDist[segmentIndex] = -1.0D;
                    }
                }
            }
        }
    }

    /**
     * Path halving: each visited node is pointed at its grandparent, which shortens later lookups.
     */
    private static int findRoot(int[] parent, int element) {
        while (parent[element] != element) {
            parent[element] = parent[parent[element]];
            element = parent[element];
        }

        return element;
    }

    /**
     * The left root is attached under the right root, with no rank, so call order decides which
     * index becomes the component id.
     */
    private static void union(int[] parent, int left, int right) {
        int leftRoot = findRoot(parent, left);
        int rightRoot = findRoot(parent, right);
        if (leftRoot != rightRoot) {
            parent[leftRoot] = rightRoot;
        }
    }

    /**
     * Returns drop over horizontal length, adding predecessors through fedBy until the length
     * reaches minSpan or 64 hops; a segment of length 2 with drop 0.1 and a predecessor of length
     * 3 with drop 0.2 gives 0.3 / 5 = 0.06, negative drops give 0, and zero length gives 0.
     */
    private double gradientAt(int segmentIndex, Map<Long, Integer> fedBy) {
        RiverSegment start = segments.get(segmentIndex);
        double drop = start.y1() - start.y2();
        double length = Math.hypot(start.x2() - start.x1(), start.z2() - start.z1());
        int cursor = segmentIndex;

        // Extend upstream until the measured run is long enough for a stable slope.
        for (int hop = 0; hop < 64 && length < minSpan; hop++) {
            RiverSegment segment = segments.get(cursor);
            Integer previousIndex = fedBy.get(pointKey(segment.x1(), segment.z1()));
            if (previousIndex == null || previousIndex == cursor) {
                break;
            }

            RiverSegment previous = segments.get(previousIndex);
            drop += previous.y1() - previous.y2();
            length += Math.hypot(previous.x2() - previous.x1(), previous.z2() - previous.z1());
            cursor = previousIndex;
        }

        return length > 1.0E-6D ? Math.max(0.0D, drop) / length : 0.0D;
    }

    /**
     * Signed drop per horizontal unit of a single segment, used when choosing between segments
     * that end at the same point.
     */
    private static double slopeOf(RiverSegment segment) {
        double length = Math.hypot(segment.x2() - segment.x1(), segment.z2() - segment.z1());
        return length > 1.0E-6D ? (segment.y1() - segment.y2()) / length : 0.0D;
    }

    /**
     * Floors the point to block coordinates and asks each lake with radius argument 1, returning
     * true on the first lake that reports wet.
     */
    private static boolean isWet(List<Lake> lakes, double worldX, double worldZ) {
        if (lakes.isEmpty()) {
            return false;
        } else {
            int blockX = (int) Math.floor(worldX);
            int blockZ = (int) Math.floor(worldZ);

            for (Lake lake : lakes) {
                if (lake.wetWithin(blockX, blockZ, 1)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Sums MemBytes.array(length, element size) over the arrays; in the dense layout the hash
     * arrays are null and count zero, and hashCounts has the same length as hashStarts, hence the
     * factor 2.
     */
    public long approxBytes() {
        long bytes = 0L;

        for (double[] array : new double[][]{
            this.startX, this.startZ, this.dirX, this.dirZ, this.lenSq, this.minX, this.maxX, this.minZ, this.maxZ,
            this.widthStart, this.widthEnd, this.reachSq, this.chainLength, this.upstreamGrade, this.junctionDist, this.flatRun}) {
            bytes += array == null ? 0L : MemBytes.array(array.length, 8);
        }

        bytes += MemBytes.array(this.terminal.length, 1)
            + MemBytes.array(this.headwater.length, 1)
            + MemBytes.array(this.component.length, 4)
            + MemBytes.array(this.bucketSegments.length, 4)
            + (this.denseOffsets == null ? 0L : MemBytes.array(this.denseOffsets.length, 4))
            + (this.hashKeys == null ? 0L : MemBytes.array(this.hashKeys.length, 8) + 2L * MemBytes.array(this.hashStarts.length, 4));
        return bytes;
    }

    /**
     * Quantizes to 1/16 unit and packs x into the high 32 bits and z into the low 32 bits; for
     * example 2.49 gives round(39.84) = 40, the same as 2.5, so the two points match.
     */
    private static long pointKey(double x, double z) {
        int integerX = (int) Math.round(x * 16.0D);
        int integerZ = (int) Math.round(z * 16.0D);
        return (integerX & 4294967295L) << 32 | (integerZ & 4294967295L);
    }

    /**
     * Returns the segment closest by perpendicular projection within reach, breaking ties by the
     * lower index, or null when the index is empty or nothing lies within reach.
     */
    public RiverSample nearest(double x, double z, double reach) {
        if (this.segments.isEmpty()) {
            return null;
        } else {
            int[] candidates = this.candidates(x, z, reach);
            double bestDistance = Double.MAX_VALUE;
            int bestSegment = -1;
            double bestAlong = 0.0D;
            double exactLimit = reach;

            // The candidate list ends with -1, which the loop uses as its stop marker instead of a
            // length.
            for (int segmentIndex = 0; candidates[segmentIndex] >= 0; segmentIndex++) {
                int candidate = candidates[segmentIndex];
                double boxGapX = x < this.minX[candidate] ? this.minX[candidate] - x : (x > this.maxX[candidate] ? x - this.maxX[candidate] : 0.0D);
                double boxGapZ = z < this.minZ[candidate] ? this.minZ[candidate] - z : (z > this.maxZ[candidate] ? z - this.maxZ[candidate] : 0.0D);
                // The box gap never exceeds the true distance, so skipping boxes beyond the
                // current limit cannot drop a closer segment; the limit shrinks each time a better
                // candidate is found.
                if (!(boxGapX * boxGapX + boxGapZ * boxGapZ > inflatedSq(exactLimit))) {
                    double dx = this.dirX[candidate];
                    double dz = this.dirZ[candidate];
                    double lengthSq = this.lenSq[candidate];
                    double along;
                    // A zero-length segment is treated as its start point.
                    if (lengthSq <= 1.0E-9D) {
                        along = 0.0D;
                    } else {
                        // Example: start (0,0), direction (10,0) and query (4,3) give raw 0.4,
                        // closest point (4,0) and distance 3.
                        double raw = ((x - this.startX[candidate]) * dx + (z - this.startZ[candidate]) * dz) / lengthSq;
                        along = raw < 0.0D ? 0.0D : (raw > 1.0D ? 1.0D : raw);
                    }

                    double closestX = this.startX[candidate] + dx * along;
                    double closestZ = this.startZ[candidate] + dz * along;
                    double ddx = x - closestX;
                    double ddz = z - closestZ;
                    double distance = Math.sqrt(ddx * ddx + ddz * ddz);
                    // The lower-index tie rule makes the result independent of candidate order and
                    // of duplicate entries.
                    if (distance < bestDistance || distance == bestDistance && candidate < bestSegment) {
                        bestDistance = distance;
                        bestSegment = candidate;
                        exactLimit = distance < reach ? distance : reach;
                        bestAlong = along;
                    }
                }
            }

            // The final reach test is still needed because the first candidate is measured against
            // the full reach limit and may lie beyond it.
            return bestSegment >= 0 && !(bestDistance > reach) ? this.sampleAt(bestSegment, bestAlong, bestDistance) : null;
        }
    }

    /**
     * Like nearest, but prefers the closest segment whose channel width covers the point, then the
     * closest whose soft band covers it, and only then the plain nearest.
     */
    public RiverSample nearestTiered(double x, double z, double reach) {
        if (this.segments.isEmpty()) {
            return null;
        } else {
            int[] candidates = this.candidates(x, z, reach);
            double bestDistance = Double.MAX_VALUE;
            int bestSegment = -1;
            double bestAlong = 0.0D;
            double softDistance = Double.MAX_VALUE;
            int softSegment = -1;
            double softAlong = 0.0D;
            double tightDistance = Double.MAX_VALUE;
            int tightSegment = -1;
            double tightAlong = 0.0D;
            double exactLimit = reach;

            for (int segmentIndex = 0; candidates[segmentIndex] >= 0; segmentIndex++) {
                int candidate = candidates[segmentIndex];
                double boxGapX = x < this.minX[candidate] ? this.minX[candidate] - x : (x > this.maxX[candidate] ? x - this.maxX[candidate] : 0.0D);
                double boxGapZ = z < this.minZ[candidate] ? this.minZ[candidate] - z : (z > this.maxZ[candidate] ? z - this.maxZ[candidate] : 0.0D);
                double gapSq = boxGapX * boxGapX + boxGapZ * boxGapZ;
                // OR, not AND: a candidate farther than the current best is still measured if the
                // point is inside its own corridor box. A narrow stream 3 away with width 1 must
                // not hide a river 5 away with width 8.
                if (!(gapSq > inflatedSq(exactLimit)) || !(gapSq > this.reachSq[candidate])) {
                    double dx = this.dirX[candidate];
                    double dz = this.dirZ[candidate];
                    double lengthSq = this.lenSq[candidate];
                    double along;
                    if (lengthSq <= 1.0E-9D) {
                        along = 0.0D;
                    } else {
                        double raw = ((x - this.startX[candidate]) * dx + (z - this.startZ[candidate]) * dz) / lengthSq;
                        along = raw < 0.0D ? 0.0D : (raw > 1.0D ? 1.0D : raw);
                    }

                    double closestX = this.startX[candidate] + dx * along;
                    double closestZ = this.startZ[candidate] + dz * along;
                    double ddx = x - closestX;
                    double ddz = z - closestZ;
                    double distance = Math.sqrt(ddx * ddx + ddz * ddz);
                    if (distance < bestDistance || distance == bestDistance && candidate < bestSegment) {
                        bestDistance = distance;
                        bestSegment = candidate;
                        exactLimit = distance < reach ? distance : reach;
                        bestAlong = along;
                    }

                    if (distance <= reach) {
                        // The width is interpolated linearly between the segment's two end widths
                        // using the clamped t.
                        double localWidth = this.widthStart[candidate] + (this.widthEnd[candidate] - this.widthStart[candidate]) * along;
                        if (distance <= localWidth && (distance < tightDistance || distance == tightDistance && candidate < tightSegment)) {
                            tightDistance = distance;
                            tightSegment = candidate;
                            tightAlong = along;
                        }

                        // Soft band example: a local width of 4 with widthSlope 1.5 gives 4 +
                        // max(5, 6) = 10.
                        if (distance <= localWidth + Math.max(5.0D, localWidth * this.widthSlope)
                            && (distance < softDistance || distance == softDistance && candidate < softSegment)) {
                            softDistance = distance;
                            softSegment = candidate;
                            softAlong = along;
                        }
                    }
                }
            }

            // The tiers override the plain nearest in priority order, so the returned distance may
            // be larger than the smallest distance found.
            if (tightSegment >= 0) {
                bestSegment = tightSegment;
                bestDistance = tightDistance;
                bestAlong = tightAlong;
            } else if (softSegment >= 0) {
                bestSegment = softSegment;
                bestDistance = softDistance;
                bestAlong = softAlong;
            }

            return bestSegment >= 0 && !(bestDistance > reach) ? this.sampleAt(bestSegment, bestAlong, bestDistance) : null;
        }
    }

    /**
     * Returns a -1 terminated list of segment indices that may lie within reach of (x, z), from
     * the ring cache, the thread's scratch buffer or a newly cached list.
     */
    private int[] candidates(double x, double z, double reach) {
        int integerCellX = (int) Math.floor(x / cacheCell);
        int integerCellZ = (int) Math.floor(z / cacheCell);
        // Floor division keeps negative coordinates in negative cells; x = -3 falls in cache cell
        // -1, which covers -16 up to 0.
        long cellIdentity = ((long) integerCellX << 32) ^ (integerCellZ & 4294967295L);

        for (TieredCand candidate : candPool.get()) {
            // Reach is compared exactly, so queries with different reach values use separate ring
            // entries.
            if (candidate.owner == this && candidate.key == cellIdentity && candidate.query == reach) {
                return candidate.result;
            }
        }

        // The first query for a key fills a shared scratch list; a repeat builds and caches a sorted, unique list.
        long[] cachedKeys = cacheKey.get();
        // Mixes the cache cell, the bits of reach and this instance's identity hash into one key
        // for the repeat-miss check.
        long combined = cellIdentity * 31L + Double.doubleToLongBits(reach) + System.identityHashCode(this);
        if (cachedKeys[0] != combined) {
            cachedKeys[0] = combined;
            int[] scratch = scratchBuffer.get()[0];
            int written = 0;
            int firstColumn = this.cellX(x - reach);
            int lastColumn = this.cellX(x + reach);
            int firstRow = this.cellZ(z - reach);
            int lastRow = this.cellZ(z + reach);

            for (int gridX = firstColumn; gridX <= lastColumn; gridX++) {
                for (int gridZ = firstRow; gridZ <= lastRow; gridZ++) {
                    long span = this.bucketRange(gridX, gridZ);
                    int begin = (int) (span >>> 32);
                    int end = (int) span;
                    if (begin != end) {
                        // Grows the buffer to fit the new entries plus the -1 terminator, and
                        // stores it back in the holder so the larger buffer is reused.
                        if (written + end - begin + 1 > scratch.length) {
                            scratch = Arrays.copyOf(scratch, Math.max(scratch.length * 2, written + end - begin + 1));
                            scratchBuffer.get()[0] = scratch;
                        }

                        System.arraycopy(this.bucketSegments, begin, scratch, written, end - begin);
                        written += end - begin;
                    }
                }
            }

            if (written + 1 > scratch.length) {
                scratch = Arrays.copyOf(scratch, written + 1);
                scratchBuffer.get()[0] = scratch;
            }

            scratch[written] = -1;
            // The scratch list is unsorted and may repeat a segment once per cell; it is
            // overwritten by the next call on the same thread, so callers finish reading it first.
            return scratch;
        } else {
            // The box covers the whole 16-unit cache cell plus reach, so the cached list is valid
            // for every query point in that cell with the same reach.
            double cellMinX = integerCellX * cacheCell;
            double cellMinZ = integerCellZ * cacheCell;
            int firstColumn = this.cellX(cellMinX - reach);
            int lastColumn = this.cellX(cellMinX + cacheCell + reach);
            int firstRow = this.cellZ(cellMinZ - reach);
            int lastRow = this.cellZ(cellMinZ + cacheCell + reach);
            // A counting pass sizes the array exactly before the copy pass.
            int span = 0;

            int gridX;
            int gridZ;
            for (gridX = firstColumn; gridX <= lastColumn; gridX++) {
                for (gridZ = firstRow; gridZ <= lastRow; gridZ++) {
                    long range = this.bucketRange(gridX, gridZ);
                    int begin = (int) (range >>> 32);
                    int end = (int) range;
                    if (begin != end) {
                        span += end - begin;
                    }
                }
            }

            int[] entries = new int[span];
            int filled = 0;

            for (gridX = firstColumn; gridX <= lastColumn; gridX++) {
                for (gridZ = firstRow; gridZ <= lastRow; gridZ++) {
                    long range = this.bucketRange(gridX, gridZ);
                    int begin = (int) (range >>> 32);
                    int end = (int) range;
                    if (begin != end) {
                        System.arraycopy(this.bucketSegments, begin, entries, filled, end - begin);
                        filled += end - begin;
                    }
                }
            }

            // Sorting and then compacting adjacent equal values removes the duplicates caused by a
            // segment appearing in several cells.
            Arrays.sort(entries);
            int unique = 0;

            for (int index = 0; index < entries.length; index++) {
                if (index == 0 || entries[index] != entries[index - 1]) {
                    entries[unique++] = entries[index];
                }
            }

            // Copies the unique prefix with one extra slot for the -1 terminator.
            int[] result = Arrays.copyOf(entries, unique + 1);
            result[unique] = -1;
            int[] cursor = candCursor.get();
            TieredCand slot = candPool.get()[cursor[0]];
            // The cursor wraps with & 7, so the ninth cached list replaces the oldest of the
            // eight.
            cursor[0] = cursor[0] + 1 & 7;
            // The slot keeps a strong reference to this index until the slot is overwritten.
            slot.owner = this;
            slot.key = cellIdentity;
            slot.query = reach;
            slot.result = result;
            return result;
        }
    }

    /**
     * Reports whether any segment's corridor may reach the box; it scans only cells overlapping
     * the box, since the bucket padding already added reach at construction, and compares the gap
     * between the two bounding boxes with reachSq.
     */
    public boolean anyCorridorTouchesBox(double minX, double minZ, double maxX, double maxZ) {
        if (this.segments.isEmpty()) {
            return false;
        } else {
            int firstColumn = this.cellX(minX);
            int lastColumn = this.cellX(maxX);
            int firstRow = this.cellZ(minZ);
            int lastRow = this.cellZ(maxZ);

            for (int gridX = firstColumn; gridX <= lastColumn; gridX++) {
                for (int gridZ = firstRow; gridZ <= lastRow; gridZ++) {
                    long range = this.bucketRange(gridX, gridZ);
                    int begin = (int) (range >>> 32);
                    int end = (int) range;
                    if (begin != end) {
                        for (int entry = begin; entry < end; entry++) {
                            int segment = this.bucketSegments[entry];
                            double boxGapX = this.minX[segment] > maxX ? this.minX[segment] - maxX : (this.maxX[segment] < minX ? minX - this.maxX[segment] : 0.0D);
                            double boxGapZ = this.minZ[segment] > maxZ ? this.minZ[segment] - maxZ : (this.maxZ[segment] < minZ ? minZ - this.maxZ[segment] : 0.0D);
                            // Example: segment box x 0..10 and query box x 12..20, overlapping in
                            // z, give a gap of 2, so 4 is compared with reachSq.
                            if (boxGapX * boxGapX + boxGapZ * boxGapZ <= this.reachSq[segment]) {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Builds the result from a signed slope and a unit direction (both zero for degenerate
     * segments), the per-segment precomputed values, and the segment's gradeAt, widthAt and
     * speedAt at t.
     */
    private RiverSample sampleAt(int segmentIndex, double t, double distance) {
        RiverSegment segment = this.segments.get(segmentIndex);
        double deltaX = segment.x2() - segment.x1();
        double deltaZ = segment.z2() - segment.z1();
        double length = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        double slope = length > 1.0E-6D ? (segment.y1() - segment.y2()) / length : 0.0D;
        double dirX = length > 1.0E-6D ? (segment.x2() - segment.x1()) / length : 0.0D;
        double dirZ = length > 1.0E-6D ? (segment.z2() - segment.z1()) / length : 0.0D;
        return new RiverSample(
            distance, segment.gradeAt(t), segment.widthAt(t), slope, dirX, dirZ,
            this.terminal[segmentIndex], this.headwater[segmentIndex],
            this.upstreamGrade[segmentIndex], this.chainLength[segmentIndex],
            segmentIndex, this.junctionDist[segmentIndex], this.flatRun[segmentIndex],
            segment.speedAt(t));
    }

    /**
     * Finds the nearest segment from a different component whose soft band covers the point, or
     * null when there is none.
     */
    public RiverSample nearestCoveringForeign(double x, double z, double reach, int ownSegment) {
        if (this.segments.isEmpty()) {
            return null;
        } else {
            // Component ids are never negative, so with no own segment every segment counts as
            // foreign.
            int ownComponent = ownSegment >= 0 ? this.component[ownSegment] : Integer.MIN_VALUE;
            int firstColumn = this.cellX(x - reach);
            int lastColumn = this.cellX(x + reach);
            int firstRow = this.cellZ(z - reach);
            int lastRow = this.cellZ(z + reach);
            double bestDistance = Double.MAX_VALUE;
            int bestSegment = -1;
            double bestAlong = 0.0D;

            for (int gridX = firstColumn; gridX <= lastColumn; gridX++) {
                for (int gridZ = firstRow; gridZ <= lastRow; gridZ++) {
                    long range = this.bucketRange(gridX, gridZ);
                    int begin = (int) (range >>> 32);
                    int end = (int) range;
                    if (begin != end) {
                        // The limit is refreshed once per cell, so a better match found inside one
                        // bucket only tightens pruning from the next cell on.
                        double exactLimit = bestDistance < reach ? bestDistance : reach;

                        for (int entry = begin; entry < end; entry++) {
                            int candidate = this.bucketSegments[entry];
                            if (this.component[candidate] != ownComponent) {
                                double boxGapX = x < this.minX[candidate] ? this.minX[candidate] - x : (x > this.maxX[candidate] ? x - this.maxX[candidate] : 0.0D);
                                double boxGapZ = z < this.minZ[candidate] ? this.minZ[candidate] - z : (z > this.maxZ[candidate] ? z - this.maxZ[candidate] : 0.0D);
                                double gapSq = boxGapX * boxGapX + boxGapZ * boxGapZ;
                                // Unlike nearestTiered, both bounds must hold here, because only
                                // segments whose corridor could cover the point can qualify.
                                if (!(gapSq > inflatedSq(exactLimit)) && !(gapSq > this.reachSq[candidate])) {
                                    double dx = this.dirX[candidate];
                                    double dz = this.dirZ[candidate];
                                    double lengthSq = this.lenSq[candidate];
                                    double along;
                                    if (lengthSq <= 1.0E-9D) {
                                        along = 0.0D;
                                    } else {
                                        double raw = ((x - this.startX[candidate]) * dx + (z - this.startZ[candidate]) * dz) / lengthSq;
                                        along = raw < 0.0D ? 0.0D : (raw > 1.0D ? 1.0D : raw);
                                    }

                                    double closestX = this.startX[candidate] + dx * along;
                                    double closestZ = this.startZ[candidate] + dz * along;
                                    double ddx = x - closestX;
                                    double ddz = z - closestZ;
                                    double distance = Math.sqrt(ddx * ddx + ddz * ddz);
                                    // An equal distance replaces the best only when the candidate
                                    // has a lower index.
                                    if (!(distance > reach) && !(distance > bestDistance) && (distance != bestDistance || candidate < bestSegment)) {
                                        double localWidth = this.widthStart[candidate] + (this.widthEnd[candidate] - this.widthStart[candidate]) * along;
                                        // A candidate becomes best only if its soft band covers
                                        // the point, so nearer segments outside their band do not
                                        // block farther covering ones.
                                        if (distance <= localWidth + Math.max(5.0D, localWidth * this.widthSlope)) {
                                            bestDistance = distance;
                                            bestSegment = candidate;
                                            bestAlong = along;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return bestSegment < 0 ? null : this.sampleAt(bestSegment, bestAlong, bestDistance);
        }
    }

    /**
     * Among segments within reach that belong to neither the own segment nor its component,
     * returns the lowest gradeAt value below ownGrade - drop, or NaN when there is none; ownGrade
     * 60 with drop 2 gives threshold 58, and neighbours at 57.5 and 55 return 55.
     */
    public double lowerNeighborGrade(double x, double z, double reach, int ownSegment, double ownGrade, double drop) {
        if (this.segments.isEmpty()) {
            return Double.NaN;
        } else {
            // -1 matches no component id, so every segment is considered when no own segment is
            // given.
            int ownComponent = ownSegment >= 0 ? this.component[ownSegment] : -1;
            double threshold = ownGrade - drop;
            int firstColumn = this.cellX(x - reach);
            int lastColumn = this.cellX(x + reach);
            int firstRow = this.cellZ(z - reach);
            int lastRow = this.cellZ(z + reach);
            double bestGrade = Double.NaN;

            for (int gridX = firstColumn; gridX <= lastColumn; gridX++) {
                for (int gridZ = firstRow; gridZ <= lastRow; gridZ++) {
                    long range = this.bucketRange(gridX, gridZ);
                    int begin = (int) (range >>> 32);
                    int end = (int) range;
                    if (begin != end) {
                        for (int entry = begin; entry < end; entry++) {
                            int segment = this.bucketSegments[entry];
                            if (segment != ownSegment && this.component[segment] != ownComponent) {
                                RiverSegment carrier = this.segments.get(segment);
                                double stationAlong = carrier.clampParam(x, z);
                                double gap = carrier.distanceAt(x, z, stationAlong);
                                if (!(gap > reach)) {
                                    double grade = carrier.gradeAt(stationAlong);
                                    if (grade < threshold && (Double.isNaN(bestGrade) || grade < bestGrade)) {
                                        bestGrade = grade;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return bestGrade;
        }
    }

    /**
     * Returns true at the first segment, in the cells within reach, whose exact distance is within
     * its local width.
     */
    public boolean inAnyChannel(double x, double z, double reach) {
        if (this.segments.isEmpty()) {
            return false;
        } else {
            int firstColumn = this.cellX(x - reach);
            int lastColumn = this.cellX(x + reach);
            int firstRow = this.cellZ(z - reach);
            int lastRow = this.cellZ(z + reach);

            for (int gridX = firstColumn; gridX <= lastColumn; gridX++) {
                for (int gridZ = firstRow; gridZ <= lastRow; gridZ++) {
                    long range = this.bucketRange(gridX, gridZ);
                    int begin = (int) (range >>> 32);
                    int end = (int) range;
                    if (begin != end) {
                        for (int entry = begin; entry < end; entry++) {
                            int segment = this.bucketSegments[entry];
                            RiverSegment carrier = this.segments.get(segment);
                            double stationAlong = carrier.clampParam(x, z);
                            double gap = carrier.distanceAt(x, z, stationAlong);
                            if (gap <= carrier.widthAt(stationAlong)) {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Returns the bucket for a cell packed as start << 32 | end; a cell with no bucket returns 0,
     * which reads as the empty range 0..0.
     */
    private long bucketRange(int cellX, int cellZ) {
        if (this.gridWidth > 0) {
            int localX = cellX - this.originX;
            int localZ = cellZ - this.originZ;
            if (localX >= 0 && localZ >= 0 && localX < this.gridWidth && localZ < this.gridHeight) {
                int slot = localX * this.gridHeight + localZ;
                // Adjacent prefix offsets bound the slice, which is why denseOffsets has one more
                // entry than there are cells.
                return (long) this.denseOffsets[slot] << 32 | this.denseOffsets[slot + 1] & 4294967295L;
            } else {
                return 0L;
            }
        } else if (this.hashKeys == null) {
            return 0L;
        } else {
            long want = cellKey(cellX, cellZ);
            int slot = (int) Hashing.mix(want) & this.hashMask;

            while (true) {
                int count = this.hashCounts[slot];
                // Linear probing stops at the first empty slot, meaning the cell has no bucket.
                if (count == 0) {
                    return 0L;
                }

                if (this.hashKeys[slot] == want) {
                    // hashCounts holds the bucket's end offset, so this packs the same start/end
                    // pair as the dense branch.
                    return (long) this.hashStarts[slot] << 32 | count & 4294967295L;
                }

                slot = slot + 1 & this.hashMask;
            }
        }
    }

    /**
     * Enlarges the squared limit slightly so rounding cannot prune a box sitting exactly at the
     * limit; 10 gives 100.0000001 + 0.000001.
     */
    private static double inflatedSq(double value) {
        return value * value * 1.000000001D + 1.0E-6D;
    }

    /**
     * Floor division sends negative coordinates to negative cells; with cellSize 8, x = -0.5 falls
     * in cell -1.
     */
    private int cellX(double x) {
        return (int) Math.floor(x / this.cellSize);
    }

    private int cellZ(double z) {
        return (int) Math.floor(z / this.cellSize);
    }

    /**
     * Places x in the high 32 bits and the masked z in the low 32 bits; because the shifted x has
     * zero low bits, the XOR acts as an OR.
     */
    private static long cellKey(int cellX, int cellZ) {
        return ((long) cellX << 32) ^ (cellZ & 4294967295L);
    }

    /**
     * One ring-cache entry: the index that built it, its cache cell key, the reach queried and the
     * -1 terminated sorted candidate list.
     */
    private static final class TieredCand {
        NearestRiverIndex owner;
        long key;
        double query;
        int[] result;

    }
}
