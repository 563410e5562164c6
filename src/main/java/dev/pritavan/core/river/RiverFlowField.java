package dev.pritavan.core.river;

import dev.pritavan.core.diag.MemBytes;
import dev.pritavan.core.grid.LowResGrid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Precomputed coarse flow field for river channels.
 *
 * <p>A region is sampled into a coarse grid of LAND/RIVER/OCEAN cells. River
 * components may be extended by deep-channel flooding and bridged across short
 * gaps; a distance transform from each component's sink then gives every
 * reached river cell a quantized downstream direction (0..7). Components are
 * oriented against a neighbour field, their ocean outlet or an orientation
 * field. Runtime lookups blend the directions of nearby cells.
 */
public final class RiverFlowField {
    public static final int LAND = 0;
    public static final int RIVER = 1;
    public static final int OCEAN = 2;

    /**
     * Direction d lies at d * 45 degrees, measured with grid y growing as DY does. Even d are axis
     * steps and odd d are diagonals, and (d + 4) & 7 is the opposite direction.
     */
    private static final int[] DX = { 1, 1, 0, -1, -1, -1, 0, 1 };
    private static final int[] DY = { 0, 1, 1, 1, 0, -1, -1, -1 };
    private static final double SQRT2 = Math.sqrt(2.0);

    /** Smallest classification block size. */
    private static final int MIN_BLOCK_SIZE = 2;
    /** Window radius, in cells, searched by {@link #bridgedNear}. */
    private static final int PROBE_RADIUS = 3;

    private static final double[] DIR_COS = new double[8];
    private static final double[] DIR_SIN = new double[8];
    static {
        for (int d = 0; d < 8; d++) {
            DIR_COS[d] = Math.cos(d * (Math.PI / 4));
            DIR_SIN[d] = Math.sin(d * (Math.PI / 4));
        }
    }

    private final int originX, originY, spacing;
    private final int width, height;
    /** Per-cell quantized downstream direction (0..7), or -1 where there is no flow. */
    private final byte[] cells;
    /**
     * 1 bit per cell marking cells turned into river by deep-channel flooding
     * or bridging, in the same width x height packing as {@link #cells}. May
     * be null.
     */
    private final long[] bridgeBits;
    public final int oceanCells;
    public final int riverCells;
    public final int flowedCells;

    private RiverFlowField(int originX, int originY, int spacing, int width, int height,
                           byte[] cells, int oceanCells, int riverCells, int flowedCells,
                           long[] bridgeBits) {
        this.originX = originX;
        this.originY = originY;
        this.spacing = spacing;
        this.width = width;
        this.height = height;
        this.cells = cells;
        this.oceanCells = oceanCells;
        this.riverCells = riverCells;
        this.flowedCells = flowedCells;
        this.bridgeBits = bridgeBits;
    }

    /** Approximate heap footprint of this field. */
    public long approxBytes() {
        return MemBytes.object(40)
                + MemBytes.array(cells.length, 1)
                + (bridgeBits == null ? 0 : MemBytes.array(bridgeBits.length, Long.BYTES));
    }

    /**
     * True iff a flooded or bridged cell lies within the probe window around
     * the world point.
     */
    public boolean bridgedNear(int x, int y) {
        if (bridgeBits == null) return false;
        // floorDiv rounds negative offsets down. With spacing 4, an offset of -1 maps to cell -1,
        // not 0.
        int cx = Math.floorDiv(x - originX, spacing);
        int cy = Math.floorDiv(y - originY, spacing);
        for (int oy = -PROBE_RADIUS; oy <= PROBE_RADIUS; oy++) {
            for (int ox = -PROBE_RADIUS; ox <= PROBE_RADIUS; ox++) {
                int nx = cx + ox;
                int ny = cy + oy;
                if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
                int idx = ny * width + nx;
                // Bit idx & 63 of word idx >> 6, the same packing the flood and bridge steps
                // write.
                if ((bridgeBits[idx >> 6] & (1L << (idx & 63))) != 0L) return true;
            }
        }
        return false;
    }

    /** Serialize header + cell codes + bridge mask to a stream. */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(originX);
        out.writeInt(originY);
        out.writeInt(spacing);
        out.writeInt(width);
        out.writeInt(height);
        out.write(cells);
        out.writeInt(oceanCells);
        out.writeInt(riverCells);
        out.writeInt(flowedCells);
        if (bridgeBits == null) {
            // A word count of zero marks an absent mask. readFrom treats any count of zero or less
            // as no mask.
            out.writeInt(0);
        } else {
            out.writeInt(bridgeBits.length);
            for (long word : bridgeBits) out.writeLong(word);
        }
    }

    /** Inverse of {@link #writeTo}; null on corrupt/incompatible payloads. */
    public static RiverFlowField readFrom(DataInputStream in) throws IOException {
        int originX = in.readInt();
        int originY = in.readInt();
        int spacing = in.readInt();
        int width = in.readInt();
        int height = in.readInt();
        // The 4096 bounds keep width * height at most 16,777,216. That product cannot overflow an
        // int and bounds the allocation.
        if (spacing <= 0 || width <= 0 || height <= 0 || width > 4096 || height > 4096) return null;
        byte[] cells = new byte[width * height];
        // Field order must match writeTo exactly. readFully throws on a short stream instead of
        // returning a partial grid.
        in.readFully(cells);
        int oceanCells = in.readInt();
        int riverCells = in.readInt();
        int flowedCells = in.readInt();
        int words = in.readInt();
        long[] bridgeBits = null;
        if (words > 0) {
            // A mask whose length differs from ceil(cells / 64) is rejected as incompatible.
            if (words != ((width * height + 63) >> 6)) return null;
            bridgeBits = new long[words];
            for (int i = 0; i < words; i++) bridgeBits[i] = in.readLong();
        }
        return new RiverFlowField(originX, originY, spacing, width, height, cells,
                oceanCells, riverCells, flowedCells, bridgeBits);
    }

    /** Per-cell class (LAND/RIVER/OCEAN) at a world point. */
    public interface BiomeClass {
        int classify(int x, int y);
    }

    /** Whether a world point holds water; lets a bridge path cross unsampled cells. */
    public interface WaterProbe {
        boolean isWater(int x, int y);
    }

    /** Deep-channel test used to flood river cells into LAND. */
    public interface DeepChannelProbe {
        boolean channelAt(int x, int y);
        default int verdictAt(int x, int y) { return channelAt(x, y) ? 0 : 2; }
        /** Floor class at a world point: 0, 1 or 2 (2 never holds a channel). */
        default int floorClass(int x, int y) { return 2; }
        /** Signed density; negative means channel. Read by the deep-probe CSV log. */
        default double densityAt(int x, int y) { return channelAt(x, y) ? -1.0 : 1.0; }
    }

    /**
     * Neighbour flow lookup for reconciliation: the flow direction (0..7) at
     * the world point, or -1 when the neighbour offers no direction there.
     */
    public interface NeighbourFlow {
        int dirAt(int x, int y);
    }

    /** Scalar field sampled at world points; its gradient points uphill. */
    public interface OrientationField {
        double sample(int x, int y);
    }

    /** Classification block size when no hint is given. */
    private static final int DEFAULT_BLOCK_SIZE = 4;
    /** Largest classification block size. */
    private static final int MAX_BLOCK_SIZE = 8;

    /** Bridging needs at least this many river components. */
    private static final int MIN_COMPONENTS = 2;

    // Diagnostics from the most recent build.
    public static volatile int lastSampled;
    public static volatile double[] lastPhaseMs = new double[6];
    public static volatile int lastCells;
    public static volatile int lastReconciled;

    /** Number of neighbour directions. */
    private static final int NEIGHBOUR_COUNT = 8;
    /** Most non-river cells a bridge path may cross. */
    private static final int MAX_BRIDGE_GAPS = 4;
    /** Most end cells considered for bridging. */
    private static final int MAX_BRIDGE_CANDIDATES = 512;
    public static volatile int lastBridges;
    public static volatile int lastBridgedCells;
    public static volatile int lastBridgeRejected;
    public static volatile int lastBridgeSamples;

    /** Caps on deep-channel seed probes, flood steps and flooded cells. */
    private static final int MAX_PROBES = 4096;
    private static final int MAX_DEEP_STEPS = 4096;
    private static final int MAX_FLOOD_CELLS = 4096;
    public static volatile int lastSeamCells;
    public static volatile int lastDeepCells;
    public static volatile int lastDeepProbes;
    /** Opt-in (system property pritavan.deepprobecsv): log each class-0
     *  deep-channel test (world x, y, flood-tree flag, centre density and the
     *  densities at the four ±3 neighbours) to pritavan-deepprobe.csv. */
    private static final boolean deepCsvEnabled =
            System.getProperty("pritavan.deepprobecsv") != null;
    /** CSV buffer (deep-csv runs only): probes batch into one append per flush. */
    private static final ThreadLocal<StringBuilder> csvBuffer =
            ThreadLocal.withInitial(StringBuilder::new);
    /** Flood-tree flag of the cell being probed, for the CSV log. */
    private static final ThreadLocal<int[]> probeFlags =
            ThreadLocal.withInitial(() -> new int[1]);
    private static final Object csvLock = new Object();
    /** Queued flood cells probed per parallel batch. */
    private static final int SEED_BATCH = 256;
    /** Reach, in cells, of the class-1 axis probes. */
    private static final int PROBE_REACH = PROBE_RADIUS;
    /**
     * Returned by sampleFlow when no cell in the window has a direction. Callers compare the
     * packed bits exactly and never unpack this value.
     */
    private static final long NO_FLOW_BITS = 0x7FF8_0000_7FF8_0000L;

    public static RiverFlowField build(int minX, int minY, int sizeX, int sizeY,
                                       int apron, int spacing, int maxBlockSize,
                                       BiomeClass biomeClass, OrientationField orientation,
                                       WaterProbe water, DeepChannelProbe deepChannel,
                                       NeighbourFlow neighbourFlow) {
        int originX = minX - apron;
        int originY = minY - apron;
        // The grid includes both edges. For sizeX=256, apron=32 and spacing=4, width = 320 / 4 + 1
        // = 81 cells.
        int width = (sizeX + apron * 2) / spacing + 1;
        int height = (sizeY + apron * 2) / spacing + 1;
        byte[] cells = new byte[width * height];
        float[] dist = new float[width * height];
        Arrays.fill(dist, Float.POSITIVE_INFINITY);
        PriorityQueue<Long> heap = new PriorityQueue<>();

        long tT0 = System.nanoTime();
        classifyGrid(cells, width, height, originX, originY, spacing, maxBlockSize, biomeClass);
        long tT1 = System.nanoTime();
        // Flooding must run before bridging so flooded cells count as river ends and spans.
        // Bridging then adds its cells to the same mask.
        long[] bridgeBits = floodDeepChannels(cells, width, height, originX, originY, spacing,
                deepChannel, null);
        long tT2 = System.nanoTime();
        bridgeBits = bridgeRivers(cells, width, height, originX, originY, spacing, orientation,
                water, bridgeBits);
        long tT3 = System.nanoTime();

        int oceanCells = 0;
        int riverCells = 0;
        // These counts are taken after flooding and bridging, so converted cells count as RIVER.
        for (int i = 0; i < width * height; i++) {
            if (cells[i] == OCEAN) oceanCells++;
            else if (cells[i] == RIVER) riverCells++;
        }

        boolean[] sink = new boolean[width * height];
        boolean[] inComp = new boolean[width * height];
        // Per-component outlet cell next to the ocean (-1 = none); component
        // ids are numbered in row-major seed order.
        int[] compOf = new int[width * height];
        Arrays.fill(compOf, -1);
        int[] compOutlet = new int[width * height];
        Arrays.fill(compOutlet, -1);
        int compCount = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < width * height; i++) {
            if (cells[i] != RIVER || inComp[i]) continue;
            // BFS the 8-connected river component; it drains to the ocean iff
            // any member is 8-adjacent to an OCEAN cell. A draining component,
            // or any component when an orientation field is given, makes its
            // last dequeued member the distance sink.
            int comp = compCount++;
            inComp[i] = true;
            compOf[i] = comp;
            queue.add(i);
            int last = i;
            boolean drains = false;
            while (!queue.isEmpty()) {
                int cell = queue.poll();
                last = cell;
                int cx = cell % width, cy = cell / width;
                for (int d = 0; d < NEIGHBOUR_COUNT; d++) {
                    int nx = cx + DX[d], ny = cy + DY[d];
                    if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
                    int neighbour = ny * width + nx;
                    if (cells[neighbour] == RIVER) {
                        if (!inComp[neighbour]) { inComp[neighbour] = true; compOf[neighbour] = comp; queue.add(neighbour); }
                    } else if (cells[neighbour] == OCEAN) {
                        drains = true;
                        // Each hit overwrites the outlet, so it ends as the last dequeued member
                        // touching ocean.
                        compOutlet[comp] = cell;
                    }
                }
            }
            // The last dequeued cell is the member farthest in BFS hops from the seed. A component
            // with no sink keeps infinite distance, so its cells never get a direction.
            if (drains || orientation != null) sink[last] = true;
        }
        for (int i = 0; i < width * height; i++) {
            if (sink[i]) {
                dist[i] = 0f;
                heap.add(queueEntry(0f, i));
            }
        }
        while (!heap.isEmpty()) {
            long entry = heap.poll();
            int cell = (int) (entry & 0xFFFFFFFFL);
            float cellDist = Float.intBitsToFloat((int) (entry >>> 32));
            // This is lazy deletion. A cell can be queued more than once, and only the entry
            // matching its current best distance is expanded.
            if (cellDist > dist[cell]) continue;
            int cx = cell % width, cy = cell / width;
            for (int d = 0; d < NEIGHBOUR_COUNT; d++) {
                int nx = cx + DX[d], ny = cy + DY[d];
                if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
                int neighbour = ny * width + nx;
                if (cells[neighbour] != RIVER) continue;
                // Axis steps cost 1 and diagonal steps cost sqrt(2), so distances approximate
                // Euclidean path length.
                float nextDist = cellDist + (((d & 1) == 0) ? 1f : (float) SQRT2);
                if (nextDist < dist[neighbour]) {
                    dist[neighbour] = nextDist;
                    heap.add(queueEntry(nextDist, neighbour));
                }
            }
        }

        long tT4 = System.nanoTime();
        byte[] directions = new byte[width * height];
        Arrays.fill(directions, (byte) -1);
        int flowedCells = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = y * width + x;
                // Cells no sink reached keep direction -1 and are not counted in flowedCells.
                if (cells[cell] != RIVER || dist[cell] == Float.POSITIVE_INFINITY) continue;
                int dir = fitFlowDirection(dist, width, height, x, y);
                if (dir >= 0) { directions[cell] = (byte) dir; flowedCells++; }
            }
        }
        long tT5 = System.nanoTime();

        // Seam reconciliation: per component, the direction codes vote
        // against the neighbour field's direction; a negative total flips the
        // whole component by 180 degrees.
        double[] neighbourWeight = compCount > 0 ? new double[compCount] : null;
        int[] neighbourSum = compCount > 0 ? new int[compCount] : null;
        int seamCells = 0;
        if (neighbourFlow != null && compCount > 0) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int cell = y * width + x;
                    if (directions[cell] < 0 || compOf[cell] < 0) continue;
                    int nbDir = neighbourFlow.dirAt(
                            originX + x * spacing, originY + y * spacing);
                    if (nbDir < 0) continue;
                    // This is the cosine of the angle between the two directions. Each cell votes
                    // +1 when aligned, about 0.707 at 45 degrees, 0 when perpendicular and -1 when
                    // opposed.
                    neighbourWeight[compOf[cell]] += DIR_COS[directions[cell]] * DIR_COS[nbDir]
                            + DIR_SIN[directions[cell]] * DIR_SIN[nbDir];
                    neighbourSum[compOf[cell]]++;
                    seamCells++;
                }
            }
            for (int cell = 0; cell < width * height; cell++) {
                int comp = compOf[cell];
                if (directions[cell] < 0 || comp < 0 || neighbourSum[comp] <= 0) continue;
                // A total of exactly zero does not flip. Components with no neighbour samples keep
                // their directions.
                if (neighbourWeight[comp] < 0) directions[cell] = (byte) ((directions[cell] + 4) & 7);
            }
        }
        lastSeamCells = seamCells;
        // Outlet heuristic: components the seam vote did not settle are
        // checked at their ocean outlet cell.
        boolean[] outletSettled = compCount > 0 ? new boolean[compCount] : null;
        if (compCount > 0) {
            for (int comp = 0; comp < compCount; comp++) {
                // Seam-voted components never reach the heuristics below.
                if (neighbourWeight == null || neighbourSum[comp] <= 0) {
                    int outletCell = compOutlet[comp];
                    if (outletCell >= 0 && directions[outletCell] >= 0) {
                        int ox = outletCell % width, oy = outletCell / width;
                        boolean aligned = false, opposed = false;
                        for (int d = 0; d < NEIGHBOUR_COUNT; d++) {
                            int nx = ox + DX[d], ny = oy + DY[d];
                            if (nx < 0 || ny < 0 || nx >= width || ny >= height
                                    || cells[ny * width + nx] != OCEAN) continue;
                            // This is the circular distance between direction codes, from 0 to 4.
                            // For example, direction 7 against an ocean cell at d=0 gives min(7,
                            // 1) = 1, which counts as aligned.
                            int diff = Math.abs(directions[outletCell] - d);
                            diff = Math.min(diff, NEIGHBOUR_COUNT - diff);
                            // A diff of 2 (perpendicular) counts as neither aligned nor opposed.
                            // An outlet that is both aligned and opposed leaves the component
                            // unsettled.
                            if (diff <= 1) aligned = true;
                            else if (diff >= 3) opposed = true;
                        }
                        if (aligned && !opposed) {
                            outletSettled[comp] = true; // already flows into the ocean
                        } else if (opposed && !aligned) {
                            // Flows away from the ocean it touches: flip the
                            // whole component.
                            for (int cell = 0; cell < width * height; cell++) {
                                if (compOf[cell] == comp && directions[cell] >= 0)
                                    directions[cell] = (byte) ((directions[cell] + 4) & 7);
                            }
                            outletSettled[comp] = true;
                        }
                    }
                }
            }
        }
        // Components still unsettled are flipped when their directions on
        // balance run against the descent of the orientation field.
        if (orientation != null && compCount > 0) {
            // Orientation field sampled on a grid 8 cells coarser.
            int coarse = 8;
            // The extra coarse row and column make the cx + 1 and cy + 1 reads below exist. For
            // width 81, cW = 80 / 8 + 2 = 12, and the last column samples cell min(80, 88) = 80.
            int cW = (width - 1) / coarse + 2, cH = (height - 1) / coarse + 2;
            float[] coarseField = new float[cW * cH];
            for (int cy = 0; cy < cH; cy++) {
                for (int cx = 0; cx < cW; cx++) {
                    coarseField[cy * cW + cx] = (float) orientation.sample(
                            originX + Math.min(width - 1, cx * coarse) * spacing,
                            originY + Math.min(height - 1, cy * coarse) * spacing);
                }
            }
            double[] descent = new double[compCount];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int cell = y * width + x;
                    if (directions[cell] < 0 || compOf[cell] < 0) continue;
                    // Clamping to cW - 2 keeps the forward difference inside the coarse grid at
                    // the right and bottom edges.
                    int cx = Math.min(cW - 2, x / coarse), cy = Math.min(cH - 2, y / coarse);
                    // The negated forward difference points toward lower field values, so it is
                    // the descent direction over 8 cells.
                    double gdx = -(coarseField[cy * cW + cx + 1] - coarseField[cy * cW + cx]);
                    double gdy = -(coarseField[(cy + 1) * cW + cx] - coarseField[cy * cW + cx]);
                    descent[compOf[cell]] += DIR_COS[directions[cell]] * gdx + DIR_SIN[directions[cell]] * gdy;
                }
            }
            for (int cell = 0; cell < width * height; cell++) {
                int comp = compOf[cell];
                // Components settled by the seam vote or by the outlet check are left as they are.
                if (directions[cell] < 0 || comp < 0 || (neighbourWeight != null && neighbourSum[comp] > 0)
                        || (outletSettled != null && outletSettled[comp])) continue;
                // A negative descent total means the component on balance runs uphill, so every
                // one of its cells is reversed.
                if (descent[comp] < 0) directions[cell] = (byte) ((directions[cell] + 4) & 7);
            }
        }
        long tT6 = System.nanoTime();
        // A fresh array is published, so readers never see a mix of two builds' timings.
        lastPhaseMs = new double[] {
                (tT1 - tT0) / 1e6,   // classification
                (tT2 - tT1) / 1e6,   // deep-channel flood
                (tT3 - tT2) / 1e6,   // bridging
                (tT4 - tT3) / 1e6,   // distance transform
                (tT5 - tT4) / 1e6,   // direction fits
                (tT6 - tT5) / 1e6 }; // reconciliation
        return new RiverFlowField(originX, originY, spacing, width, height, directions,
                oceanCells, riverCells, flowedCells, bridgeBits);
    }

    /**
     * Returns a field copy in which every connected group of flowing cells
     * whose directions on balance oppose the neighbour's flow is flipped by
     * 180 degrees; returns this when the neighbour is null or nothing flips.
     */
    public RiverFlowField reconciledWith(NeighbourFlow neighbour) {
        if (neighbour == null) return this;
        int[] compOf = new int[width * height];
        Arrays.fill(compOf, -1);
        int compCount = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int cell = 0; cell < width * height; cell++) {
            // Components here group 8-connected cells that have a direction. They can differ from
            // the river components used in build.
            if (cells[cell] < 0 || compOf[cell] >= 0) continue;
            int comp = compCount++;
            compOf[cell] = comp;
            queue.add(cell);
            while (!queue.isEmpty()) {
                int current = queue.poll();
                int cx = current % width, cy = current / width;
                for (int d = 0; d < NEIGHBOUR_COUNT; d++) {
                    int nx = cx + DX[d], ny = cy + DY[d];
                    if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
                    int next = ny * width + nx;
                    if (cells[next] >= 0 && compOf[next] < 0) {
                        compOf[next] = comp;
                        queue.add(next);
                    }
                }
            }
        }
        if (compCount == 0) return this;
        double[] weight = new double[compCount];
        int[] samples = new int[compCount];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = y * width + x;
                if (cells[cell] < 0) continue;
                int nbDir = neighbour.dirAt(originX + x * spacing, originY + y * spacing);
                if (nbDir < 0) continue;
                weight[compOf[cell]] += DIR_COS[cells[cell]] * DIR_COS[nbDir]
                        + DIR_SIN[cells[cell]] * DIR_SIN[nbDir];
                samples[compOf[cell]]++;
            }
        }
        byte[] out = null;
        int flips = 0;
        for (int cell = 0; cell < width * height; cell++) {
            int comp = compOf[cell] >= 0 ? compOf[cell] : -1;
            if (cells[cell] < 0 || comp < 0 || samples[comp] == 0 || weight[comp] >= 0) continue;
            // The array is cloned only on the first flip, so this instance is never modified.
            if (out == null) out = cells.clone();
            out[cell] = (byte) ((cells[cell] + 4) & 7);
            flips++;
        }
        lastReconciled = flips;
        return out == null ? this : new RiverFlowField(originX, originY, spacing, width, height,
                out, oceanCells, riverCells, flowedCells, bridgeBits);
    }

    /**
     * Bridges separate river components: end cells (at most one river
     * neighbour) of different components lying 2..8 cells apart are paired,
     * shortest span first, and joined by a straight path when
     * {@link #tryBridge} accepts it. A union-find keeps already joined
     * components from being bridged again. Bridged cells are marked in the
     * returned bit mask.
     */
    private static long[] bridgeRivers(byte[] cells, int width, int height,
                                       int originX, int originY, int spacing,
                                       OrientationField orientation, WaterProbe water,
                                       long[] bridgeBits) {
        lastBridges = 0;
        lastBridgedCells = 0;
        lastBridgeRejected = 0;
        lastBridgeSamples = 0;
        long[] out = bridgeBits;
        int[] compOf = new int[width * height];
        Arrays.fill(compOf, -1);
        int compCount = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int cell = 0; cell < width * height; cell++) {
            if (cells[cell] != RIVER || compOf[cell] >= 0) continue;
            int comp = compCount++;
            compOf[cell] = comp;
            queue.add(cell);
            while (!queue.isEmpty()) {
                int current = queue.poll();
                int cx = current % width, cy = current / width;
                for (int d = 0; d < NEIGHBOUR_COUNT; d++) {
                    int nx = cx + DX[d], ny = cy + DY[d];
                    if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
                    int next = ny * width + nx;
                    if (cells[next] == RIVER && compOf[next] < 0) {
                        compOf[next] = comp;
                        queue.add(next);
                    }
                }
            }
        }
        // Fewer than two components leaves nothing to bridge, and the incoming mask is returned
        // unchanged.
        if (compCount < MIN_COMPONENTS) return out;
        // End cells: river cells with at most one river neighbour, away from the border.
        int[] terminals = new int[MAX_BRIDGE_CANDIDATES];
        int terminalCount = 0;
        // The 8-cell margin lets the degree count read neighbours without bounds checks. The scan
        // runs in row-major order and stops at 512 end cells, so later rows go unconsidered once
        // the cap is hit.
        for (int y = 8; y < height - 8 && terminalCount < MAX_BRIDGE_CANDIDATES; y++) {
            for (int x = 8; x < width - 8 && terminalCount < MAX_BRIDGE_CANDIDATES; x++) {
                int cell = y * width + x;
                if (cells[cell] != RIVER) continue;
                int degree = 0;
                for (int d = 0; d < NEIGHBOUR_COUNT; d++) {
                    if (cells[(y + DY[d]) * width + x + DX[d]] == RIVER) degree++;
                }
                if (degree <= 1) terminals[terminalCount++] = cell;
            }
        }
        if (terminalCount < 2) return out;
        // Cross-component pairs packed as (span, a, b), so sorting puts the
        // shortest spans first.
        long[] candidates = new long[64];
        int candidateCount = 0;
        for (int a = 0; a < terminalCount; a++) {
            for (int b = a + 1; b < terminalCount; b++) {
                if (compOf[terminals[a]] == compOf[terminals[b]]) continue;
                int span = Math.max(Math.abs(terminals[a] % width - terminals[b] % width),
                        Math.abs(terminals[a] / width - terminals[b] / width));
                // Span is the Chebyshev distance in cells, and only spans from 2 to 8 are paired.
                if (span < 2 || span > 8) continue;
                if (candidateCount == candidates.length) {
                    candidates = Arrays.copyOf(candidates, candidateCount * 2);
                }
                // With a and b below MAX_BRIDGE_CANDIDATES (512), 21 bits each are ample. Span
                // sits above them, so an ascending sort orders pairs by span, then a, then b.
                candidates[candidateCount++] = ((long) span << 42) | ((long) a << 21) | b;
            }
        }
        if (candidateCount == 0) return out;
        Arrays.sort(candidates, 0, candidateCount);
        int[] parent = new int[compCount];
        for (int i = 0; i < compCount; i++) parent[i] = i;
        for (int k = 0; k < candidateCount; k++) {
            int a = (int) ((candidates[k] >> 21) & 0x1FFFFF);
            int b = (int) (candidates[k] & 0x1FFFFF);
            int ra = findRoot(parent, compOf[terminals[a]]);
            int rb = findRoot(parent, compOf[terminals[b]]);
            // Components already joined, directly or through earlier bridges, are skipped. This
            // lets each accepted bridge merge two distinct groups.
            if (ra == rb) continue;
            long[] after = tryBridge(cells, width, originX, originY, spacing,
                    orientation, water, terminals[a], terminals[b], out);
            if (after != null) {
                out = after;
                parent[ra] = rb;
                lastBridges++;
            } else {
                lastBridgeRejected++;
            }
        }
        return out;
    }

    /**
     * Deep-channel flooding: LAND cells next to river cells are probed, and
     * those the probe accepts as channel are flooded into RIVER, spreading
     * breadth-first through further LAND cells. Next to river end cells
     * (at most one river neighbour) LAND is queued without a seed probe.
     * Flooded cells are marked in the returned bit mask.
     */
    private static long[] floodDeepChannels(byte[] cells, int width, int height,
                                            int originX, int originY, int spacing,
                                            DeepChannelProbe deepChannel, long[] bits) {
        lastDeepCells = 0;
        lastDeepProbes = 0;
        if (deepChannel == null) return bits;
        ArrayDeque<Long> queue = new ArrayDeque<>();
        boolean[] visited = new boolean[width * height];
        boolean[] onTree = deepCsvEnabled ? new boolean[width * height] : null;
        int probes = 0;
        // Probe the seed frontier in parallel up front to warm the probe's
        // caches. Disabled in deepCsv mode so the CSV keeps its serial order.
        if (!deepCsvEnabled) {
            probeFloorClasses(cells, width, height, originX, originY, spacing, deepChannel);
        }
        // The 2-cell margin lets the neighbour reads skip bounds checks. It also keeps seeds at
        // least one cell from the border, matching the flood margin below.
        for (int y = 2; y < height - 2; y++) {
            for (int x = 2; x < width - 2; x++) {
                if (cells[y * width + x] != RIVER) continue;
                int riverNeighbours = 0;
                for (int d = 0; d < NEIGHBOUR_COUNT; d++) {
                    if (cells[(y + DY[d]) * width + (x + DX[d])] == RIVER) riverNeighbours++;
                }
                boolean endCell = riverNeighbours <= 1;
                for (int d = 0; d < NEIGHBOUR_COUNT; d++) {
                    int nx = x + DX[d], ny = y + DY[d];
                    int neighbour = ny * width + nx;
                    if (cells[neighbour] != LAND || visited[neighbour]) continue;
                    // End-cell neighbours are queued without a seed probe, but they are still
                    // tested when dequeued. Only class-0 probes count toward MAX_PROBES.
                    boolean deep = endCell;
                    if (!deep && probes < MAX_PROBES) {
                        int wx = originX + nx * spacing, wy = originY + ny * spacing;
                        if (deepChannel.floorClass(wx, wy) == 0) {
                            probes++;
                            deep = deepChannel.channelAt(wx, wy);
                        }
                    }
                    if (deep) {
                        // Marking on enqueue means each cell enters the queue at most once.
                        visited[neighbour] = true;
                        queue.add(packCell(neighbour, 0, d));
                    }
                }
            }
        }
        int expansions = 0;
        int flooded = 0;
        // Outside deepCsv mode, queued cells are probed in parallel batches
        // before their serial dequeue to warm the probe's caches; deepCsv runs
        // keep the serial probe order of the CSV rows.
        boolean[] probed = deepCsvEnabled ? null : new boolean[width * height];
        // The flood stops after MAX_DEEP_STEPS dequeues or MAX_FLOOD_CELLS floods, whichever comes
        // first.
        while (!queue.isEmpty() && expansions < MAX_DEEP_STEPS && flooded < MAX_FLOOD_CELLS) {
            // A batch is started only when the head is unprobed. ArrayDeque iterates from the
            // head, so the head is always in that batch.
            if (probed != null && !probed[(int) (queue.peek() & 0xFFFFFFFFL)]) {
                probeQueuedCells(queue, probed, deepChannel, originX, originY, spacing, width, height);
            }
            long packed = queue.poll();
            int cell = (int) (packed & 0xFFFFFFFFL);
            int steps = (int) ((packed >>> 36) & 0xF);
            int dir = (int) ((packed >>> 32) & 7);
            int x = cell % width, y = cell / width;
            expansions++;
            if (onTree != null) probeFlags.get()[0] = onTree[cell] ? 1 : 0;
            // The serial test decides the flood outcome. The parallel warm-up results are
            // discarded.
            if (!isDeepChannel(deepChannel, originX, originY, spacing, width, height, x, y)) {
                if (steps > 0) {
                    int nx = x + DX[dir], ny = y + DY[dir];
                    if (nx >= 1 && ny >= 1 && nx < width - 1 && ny < height - 1) {
                        int next = ny * width + nx;
                        if (cells[next] == LAND && !visited[next]) {
                            visited[next] = true;
                            queue.add(packCell(next, steps - 1, dir));
                        }
                    }
                }
                continue;
            }
            cells[cell] = RIVER;
            // The mask may arrive null and is allocated on the first flood. For 81x81 = 6561 cells
            // it needs (6561 + 63) >> 6 = 103 words.
            if (bits == null) bits = new long[(cells.length + 63) >> 6];
            bits[cell >> 6] |= 1L << (cell & 63);
            flooded++;
            for (int d = 0; d < NEIGHBOUR_COUNT; d++) {
                int nx = x + DX[d], ny = y + DY[d];
                if (nx < 1 || ny < 1 || nx >= width - 1 || ny >= height - 1) continue;
                int next = ny * width + nx;
                if (cells[next] == LAND && !visited[next]) {
                    visited[next] = true;
                    if (onTree != null) onTree[next] = true;
                    queue.add(packCell(next, 0, d));
                }
            }
        }
        lastDeepCells = flooded;
        // Reports dequeued tests plus seed probes, not the warm-up calls.
        lastDeepProbes = expansions + probes;
        if (deepCsvEnabled) flushProbeLog();
        return bits;
    }

    /**
     * Cache warm-up for the flood's seed loop: collects the LAND neighbours of
     * river cells with more than one river neighbour, reads their floor class
     * in parallel, then probes {@link DeepChannelProbe#channelAt} in parallel
     * at up to {@link #MAX_PROBES} of those with class 0. Results are discarded.
     */
    private static void probeFloorClasses(byte[] cells, int width, int height,
                                          int originX, int originY, int spacing,
                                          DeepChannelProbe deepChannel) {
        int[] cand = new int[width * height];
        boolean[] queued = new boolean[width * height];
        int candN = 0;
        for (int y = 2; y < height - 2; y++) {
            for (int x = 2; x < width - 2; x++) {
                if (cells[y * width + x] != RIVER) continue;
                int riverNeighbours = 0;
                for (int d = 0; d < NEIGHBOUR_COUNT; d++) {
                    if (cells[(y + DY[d]) * width + (x + DX[d])] == RIVER) riverNeighbours++;
                }
                if (riverNeighbours <= 1) continue;
                for (int d = 0; d < NEIGHBOUR_COUNT; d++) {
                    int sidx = (y + DY[d]) * width + (x + DX[d]);
                    if (cells[sidx] == LAND && !queued[sidx]) { queued[sidx] = true; cand[candN++] = sidx; }
                }
            }
        }
        if (candN == 0) return;
        int[] floorClasses = new int[candN];
        LowResGrid.parallelFor(candN, j -> floorClasses[j] = deepChannel.floorClass(
                originX + (cand[j] % width) * spacing, originY + (cand[j] / width) * spacing));
        int[] slots = new int[Math.min(candN, MAX_PROBES)];
        int slotN = 0;
        // Only class-0 candidates are probed, capped at MAX_PROBES in scan order.
        for (int j = 0; j < candN && slotN < slots.length; j++) if (floorClasses[j] == 0) slots[slotN++] = cand[j];
        LowResGrid.parallelFor(slotN, j -> deepChannel.channelAt(
                originX + (slots[j] % width) * spacing, originY + (slots[j] / width) * spacing));
    }

    /**
     * Probes up to {@link #SEED_BATCH} queued, not yet probed cells in
     * parallel ({@link #probeAround}) and marks them probed, so their later
     * serial test reads warm caches.
     */
    private static void probeQueuedCells(ArrayDeque<Long> queue, boolean[] probed, DeepChannelProbe deepChannel,
                                         int originX, int originY, int spacing, int width, int height) {
        int[] batch = new int[SEED_BATCH];
        int batchN = 0;
        // Takes the first SEED_BATCH unprobed entries from the head. Marking happens here, so no
        // cell is batched twice.
        for (long packed : queue) {
            if (batchN == batch.length) break;
            int qc = (int) (packed & 0xFFFFFFFFL);
            if (!probed[qc]) { probed[qc] = true; batch[batchN++] = qc; }
        }
        LowResGrid.parallelFor(batchN, q ->
                probeAround(deepChannel, originX, originY, spacing, width, height,
                        batch[q] % width, batch[q] / width));
    }

    /** Issues the probe calls {@link #isDeepChannel} makes at a cell, discarding the results. */
    private static void probeAround(DeepChannelProbe deepChannel, int originX, int originY,
                                    int spacing, int width, int height, int x, int y) {
        int wx = originX + x * spacing, wy = originY + y * spacing;
        int floorClass = deepChannel.floorClass(wx, wy);
        if (floorClass == 0) {
            deepChannel.channelAt(wx, wy);
            for (int dirs = 0; dirs < 4; dirs++) {
                // This mirrors isDeepChannel's calls without its early returns, so every probe
                // that test could make is warmed.
                int nx = wx + (dirs == 0 ? 3 : dirs == 1 ? -3 : 0);
                int ny = wy + (dirs == 2 ? 3 : dirs == 3 ? -3 : 0);
                if (deepChannel.floorClass(nx, ny) == 0) deepChannel.channelAt(nx, ny);
            }
        } else if (floorClass == 1) {
            for (int dirs = 0; dirs < 2; dirs++) {
                for (int sign = -1; sign <= 1; sign += 2) {
                    for (int r = 1; r <= PROBE_REACH; r++) {
                        int cx = x + (dirs == 0 ? r * sign : 0), cy = y + (dirs == 1 ? r * sign : 0);
                        if (cx < 0 || cy < 0 || cx >= width || cy >= height) break;
                        deepChannel.floorClass(originX + cx * spacing, originY + cy * spacing);
                    }
                }
            }
        }
    }

    private static boolean logProbe(DeepChannelProbe deepChannel, int x, int y) {
        double centerDensity = deepChannel.densityAt(x, y);
        boolean channel = centerDensity < 0.0;
        StringBuilder sb = csvBuffer.get();
        sb.append(x).append(',').append(y).append(',').append(probeFlags.get()[0])
                .append(',').append(centerDensity);
        for (int nd = 0; nd < 4; nd++) {
            int nx = x + (nd == 0 ? 3 : nd == 1 ? -3 : 0);
            int ny = y + (nd == 2 ? 3 : nd == 3 ? -3 : 0);
            // Non-class-0 neighbours log NaN. Because NaN < 0.0 is false, they never mark a
            // channel.
            double nc = deepChannel.floorClass(nx, ny) == 0
                    ? deepChannel.densityAt(nx, ny) : Double.NaN;
            if (nc < 0.0) channel = true;
            sb.append(',').append(nc);
        }
        sb.append('\n');
        return channel;
    }

    /** Append buffered probe samples to the shared CSV (one open/append per flush). */
    private static void flushProbeLog() {
        StringBuilder sb = csvBuffer.get();
        if (sb.length() == 0) return;
        // The shared lock keeps flushes from different threads from interleaving in the file.
        synchronized (csvLock) {
            try {
                Files.writeString(
                        Path.of("pritavan-deepprobe.csv"), sb,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (IOException ignored) {
                // debug output only — a failed flush must never break a build
            }
        }
        // The buffer is cleared even after a failed write, so it does not grow across builds.
        sb.setLength(0);
    }

    /**
     * Deep-channel test of a grid cell. Floor class 0: channel at the cell or
     * at a class-0 point 3 blocks away on either axis (in deepCsv mode the
     * signed density decides and is logged). Class 2: never. Otherwise: a
     * channel when, along either axis, class-0 cells lie within
     * {@link #PROBE_REACH} cells on both sides.
     */
    private static boolean isDeepChannel(DeepChannelProbe deepChannel, int originX, int originY,
                                         int spacing, int width, int height, int x, int y) {
        int wx = originX + x * spacing, wy = originY + y * spacing;
        int floorClass = deepChannel.floorClass(wx, wy);
        // In CSV mode the signed densities replace channelAt, and each test writes one row.
        if (floorClass == 0 && deepCsvEnabled) return logProbe(deepChannel, wx, wy);
        if (floorClass == 0) {
            if (deepChannel.channelAt(wx, wy)) return true;
            for (int dirs = 0; dirs < 4; dirs++) {
                // These ±3 offsets are in world units, independent of spacing. PROBE_REACH below
                // counts grid cells instead.
                int nx = wx + (dirs == 0 ? 3 : dirs == 1 ? -3 : 0);
                int ny = wy + (dirs == 2 ? 3 : dirs == 3 ? -3 : 0);
                if (deepChannel.floorClass(nx, ny) == 0 && deepChannel.channelAt(nx, ny)) return true;
            }
            return false;
        }
        // With the default floorClass of 2, every test rejects and no seed is probed, so nothing
        // floods.
        if (floorClass == 2) return false;
        // Classes other than 0 and 2 take this axis test. A channel needs class-0 cells on both
        // sides along one axis, searched up to PROBE_REACH cells and stopping at the border.
        for (int dirs = 0; dirs < 2; dirs++) {
            boolean bothSides = true;
            for (int sign = -1; sign <= 1 && bothSides; sign += 2) {
                boolean found = false;
                for (int r = 1; r <= PROBE_REACH; r++) {
                    int cx = x + (dirs == 0 ? r * sign : 0), cy = y + (dirs == 1 ? r * sign : 0);
                    if (cx < 0 || cy < 0 || cx >= width || cy >= height) break;
                    if (deepChannel.floorClass(originX + cx * spacing, originY + cy * spacing) == 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) bothSides = false;
            }
            if (bothSides) return true;
        }
        return false;
    }

    /**
     * Layout is cell in bits 0..31, dir in bits 32..34 and steps in bits 36..39. Steps must stay
     * within 0..15, dir within 0..7, and the cell non-negative so it does not sign-extend over the
     * high fields.
     */
    private static long packCell(int cell, int steps, int dir) {
        return ((long) steps << 36) | ((long) dir << 32) | cell;
    }

    private static int findRoot(int[] parent, int node) {
        // Path halving points each visited node at its grandparent, which shortens later lookups.
        while (parent[node] != node) { parent[node] = parent[parent[node]]; node = parent[node]; }
        return node;
    }

    /** On success lays the path into the mask and returns the (allocated-on-demand) bits;
     *  null when the link is rejected. */
    private static long[] tryBridge(byte[] cells, int width, int originX, int originY,
                                    int spacing, OrientationField orientation,
                                    WaterProbe water,
                                    int a, int b, long[] bits) {
        int ax = a % width, ay = a / width, bx = b % width, by = b / width;
        int steps = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
        int[] path = new int[Math.max(0, steps - 1)];
        int pn = 0;
        int gaps = 0;
        for (int k = 1; k < steps; k++) {
            // Path cells are rounded points along the straight line, endpoints excluded. For
            // a=(10,10) and b=(13,11), steps=3, giving (11,10) and (12,11).
            int px = ax + Math.round((float) (bx - ax) * k / steps);
            int py = ay + Math.round((float) (by - ay) * k / steps);
            int idx = py * width + px;
            path[pn++] = idx;
            if (cells[idx] != RIVER && cells[idx] != OCEAN) {
                // Cells the water probe confirms are not counted as gaps.
                if (water != null) {
                    lastBridgeSamples++;
                    if (water.isWater(originX + px * spacing, originY + py * spacing)) continue;
                }
                // Cells confirmed as water by the probe are skipped here but stay LAND in cells.
                // More than MAX_BRIDGE_GAPS (4) remaining gaps rejects the link.
                if (++gaps > MAX_BRIDGE_GAPS) return null;
            }
        }
        // With an orientation field, a path whose midpoint lies above both
        // endpoints is refused. Without one, any non-river, non-ocean cell on
        // the path is refused when there were gaps or a water probe.
        if (orientation != null) {
            double elevA = orientation.sample(originX + ax * spacing, originY + ay * spacing);
            double elevB = orientation.sample(originX + bx * spacing, originY + by * spacing);
            double elevMid = orientation.sample(originX + ((ax + bx) / 2) * spacing,
                    originY + ((ay + by) / 2) * spacing);
            // The small tolerance keeps a midpoint level with the higher endpoint from being
            // rejected.
            if (elevMid > Math.max(elevA, elevB) + 1e-9) return null;
        } else if (gaps > 0 || water != null) {
            for (int i = 0; i < pn; i++) {
                if (cells[path[i]] != RIVER && cells[path[i]] != OCEAN) return null;
            }
        }
        for (int i = 0; i < pn; i++) {
            // Ocean cells on an accepted path also become RIVER and are marked. Later candidates
            // see every laid path as river.
            if (cells[path[i]] != RIVER) {
                cells[path[i]] = RIVER;
                if (bits == null) bits = new long[(cells.length + 63) >> 6];
                bits[path[i] >> 6] |= 1L << (path[i] & 63);
                lastBridgedCells++;
            }
        }
        // On success a non-null mask is returned even when every path cell was already river. A
        // null return is reserved for rejection.
        return bits == null ? new long[(cells.length + 63) >> 6] : bits;
    }

    /**
     * Block classification with refinement: block corners are sampled first;
     * around every block whose corner is river or differs from a neighbouring
     * corner, points within two block sizes are sampled at half the spacing,
     * down to single cells. Sampled river cells then grow outward through
     * unsampled neighbours, sampling each, until every cell has been sampled
     * or the river stops growing. Cells still unsampled copy their block's
     * corner class.
     */
    private static void classifyGrid(byte[] cells, int width, int height,
                                     int originX, int originY, int spacing, int maxBlockSize,
                                     BiomeClass biomeClass) {
        // The size is clamped to 2..8 and defaults to 4 when no positive hint is given. For
        // example, 16 gives 8, 0 gives 4 and 1 gives 2.
        int blockSize = Math.max(MIN_BLOCK_SIZE, Math.min(MAX_BLOCK_SIZE,
                maxBlockSize > 0 ? maxBlockSize : DEFAULT_BLOCK_SIZE));
        boolean[] known = new boolean[width * height];
        int sampledCells = 0;
        // Corners sit at multiples of blockSize, including the last partial block. For width 81
        // and block size 4 that is 21 corners per row.
        int blocksX = (width + blockSize - 1) / blockSize;
        int blocksY = (height + blockSize - 1) / blockSize;
        int seeds = blocksX * blocksY;
        // Each task writes a distinct index, so the parallel writes to cells and known do not
        // overlap.
        LowResGrid.parallelFor(seeds, s -> {
            int x = (s % blocksX) * blockSize;
            int y = (s / blocksX) * blockSize;
            int idx = y * width + x;
            cells[idx] = (byte) biomeClass.classify(
                    originX + x * spacing, originY + y * spacing);
            known[idx] = true;
        });
        sampledCells += seeds;
        for (int curSize = blockSize; curSize > 1; curSize >>= 1) {
            int halfSize = curSize >> 1;
            boolean[] flagged = new boolean[width * height];
            for (int by = 0; by < height; by += curSize) {
                for (int bx = 0; bx < width; bx += curSize) {
                    if (!isMixedBlock(cells, known, width, height, bx, by, curSize)) continue;
                    // Flagged points lie on the halfSize lattice within ±2 block sizes of a mixed
                    // corner. For curSize 4 that is offsets -8..8 in steps of 2.
                    int reach = 2 * curSize;
                    for (int ody = -reach; ody <= reach; ody += halfSize) {
                        for (int odx = -reach; odx <= reach; odx += halfSize) {
                            int nx = bx + odx, ny = by + ody;
                            if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
                            flagged[ny * width + nx] = true;
                        }
                    }
                }
            }
            int toSampleCount = 0;
            int[] toSample = new int[width * height];
            for (int y = 0; y < height; y += halfSize) {
                for (int x = 0; x < width; x += halfSize) {
                    int idx = y * width + x;
                    if (flagged[idx] && !known[idx]) toSample[toSampleCount++] = idx;
                }
            }
            LowResGrid.parallelFor(toSampleCount, n -> {
                int idx = toSample[n];
                cells[idx] = (byte) biomeClass.classify(
                        originX + (idx % width) * spacing, originY + (idx / width) * spacing);
                known[idx] = true;
            });
            sampledCells += toSampleCount;
        }
        // Grow sampled river cells through their unsampled neighbours.
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int idx = 0; idx < width * height; idx++) {
            if (known[idx] && cells[idx] == RIVER) queue.add(idx);
        }
        // Growth ends once every cell is sampled or no river cell has an unsampled neighbour.
        int remaining = width * height - sampledCells;
        while (!queue.isEmpty() && remaining > 0) {
            int cell = queue.poll();
            int cx = cell % width, cy = cell / width;
            for (int d = 0; d < NEIGHBOUR_COUNT && remaining > 0; d++) {
                int nx = cx + DX[d], ny = cy + DY[d];
                if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
                int idx = ny * width + nx;
                if (known[idx]) continue;
                cells[idx] = (byte) biomeClass.classify(originX + nx * spacing, originY + ny * spacing);
                known[idx] = true;
                sampledCells++;
                remaining--;
                if (cells[idx] == RIVER) queue.add(idx);
            }
        }
        // Unsampled cells copy their block's corner.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;
                if (!known[idx]) {
                    // Block corners were all sampled as seeds, so the copied value is always a
                    // real sample.
                    int cornerX = Math.min(x - x % blockSize, width - 1);
                    cells[idx] = cells[Math.min(y - y % blockSize, height - 1) * width + cornerX];
                }
            }
        }
        lastSampled = sampledCells; // diagnostic: biome samples taken by the build
        lastCells = width * height;  // diagnostic: grid resolution
    }

    /** True if the sampled cell at (bx,by) is river or differs from a sampled neighbour span cells away. */
    private static boolean isMixedBlock(byte[] cells, boolean[] known, int width, int height,
                                        int bx, int by, int span) {
        int cornerIndex = by * width + bx;
        // An unsampled corner never triggers refinement.
        if (!known[cornerIndex]) return false;
        // River corners refine even when their neighbours match, so channel edges get sampled at
        // finer spacing.
        if (cells[cornerIndex] == RIVER) return true; // channel-bearing blocks always refine
        for (int d = 0; d < 4; d++) {
            int nx = bx + (d == 0 ? span : d == 1 ? -span : 0);
            int ny = by + (d == 2 ? span : d == 3 ? -span : 0);
            if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
            int neighbour = ny * width + nx;
            if (known[neighbour] && cells[neighbour] != cells[cornerIndex]) return true;
        }
        return false;
    }

    private static long queueEntry(float distance, int cell) {
        // Sink distances are non-negative, so their float bits sort in the same order as their
        // values. As a Long, the priority queue therefore orders entries by distance first and by
        // cell index second.
        return ((long) Float.floatToIntBits(distance) << 32) | (cell & 0xFFFFFFFFL);
    }

    /**
     * Downstream direction at a river cell: a regularized least-squares plane
     * is fitted to the sink distances of all reached cells in the ±2 window,
     * and the flow points down its gradient. Returns -1 with fewer than two
     * samples, a degenerate fit or a flat gradient.
     */
    private static int fitFlowDirection(float[] dist, int width, int height,
            int x, int y) {
        double sw = 0, swx = 0, swy = 0, swd = 0;
        for (int sy = -2; sy <= 2; sy++) {
            for (int sx = -2; sx <= 2; sx++) {
                int cx = x + sx, cy = y + sy;
                if (cx < 0 || cy < 0 || cx >= width || cy >= height) continue;
                float d = dist[cy * width + cx];
                if (d == Float.POSITIVE_INFINITY) continue;
                sw++;
                swx += sx;
                swy += sy;
                swd += d;
            }
        }
        // The centre cell is always reached, so fewer than two samples means no reached cell in
        // the ±2 window besides it.
        if (sw < 2) return -1;
        double mx = swx / sw, my = swy / sw, md = swd / sw;
        double sxx = 0, sxy = 0, syy = 0, sxd = 0, syd = 0;
        for (int sy = -2; sy <= 2; sy++) {
            for (int sx = -2; sx <= 2; sx++) {
                int cx = x + sx, cy = y + sy;
                if (cx < 0 || cy < 0 || cx >= width || cy >= height) continue;
                float d = dist[cy * width + cx];
                if (d == Float.POSITIVE_INFINITY) continue;
                double dx = sx - mx, dy = sy - my, dd = d - md;
                sxx += dx * dx;
                sxy += dx * dy;
                syy += dy * dy;
                sxd += dx * dd;
                syd += dy * dd;
            }
        }
        // The small ridge term keeps collinear samples solvable. In a straight horizontal run with
        // dist 0..4 over sx=-2..2, sxx=10, syy=0, sxd=10 and lam≈0.010001. That gives det≈0.1001
        // and sdx≈0.999, so the flow is about (-1, 0) and quantizes to 4.
        double lam = 1e-3 * (sxx + syy) + 1e-6;
        double axx = sxx + lam, ayy = syy + lam;
        double det = axx * ayy - sxy * sxy;
        // The ridge keeps det positive for any real sample set. This guard returns -1 should it
        // fall to 1e-12 or below.
        if (det <= 1e-12) return -1;
        // Solve the 2x2 system for the distance gradient (distance per cell).
        double sdx = (ayy * sxd - sxy * syd) / det;
        double sdy = (axx * syd - sxy * sxd) / det;
        // Flow runs toward decreasing sink distance.
        double fx = -sdx, fz = -sdy;
        if (fx * fx + fz * fz < 1e-9) return -1;
        return quantizeAngle(fx, fz);
    }

    /** Quantize a 2-D vector to the nearest of the 8 ring directions (0..7). */
    private static int quantizeAngle(double fx, double fz) {
        double angle = Math.atan2(fz, fx);
        // Atan2 yields -pi..pi, so d ranges from -4 to 4. For example, -pi/2 gives -2 and maps to
        // 6, while pi and -pi both give 4.
        int d = (int) Math.round(angle / (Math.PI / 4));
        return ((d % 8) + 8) % 8;
    }

    public int spacing() { return spacing; }

    /** Quantized downstream direction at a world point (weighted blend of nearby cells), or -1. */
    public int dirAt(int worldX, int worldZ) {
        long field = sampleFlow(worldX, worldZ);
        if (field == NO_FLOW_BITS) return -1;
        double fx = unpackFlowX(field);
        double fz = unpackFlowY(field);
        return quantizeAngle(fx, fz);
    }

    /** Continuous downstream direction at a world point, or NaN where no nearby cell has a direction. */
    public double flowRadAt(int worldX, int worldZ) {
        long field = sampleFlow(worldX, worldZ);
        if (field == NO_FLOW_BITS) return Double.NaN;
        double x = unpackFlowX(field), z = unpackFlowY(field);
        return Math.atan2(z, x);
    }

    private long sampleFlow(int worldX, int worldZ) {
        // Grid y corresponds to the second world coordinate, here worldZ.
        double gx = (worldX - originX) / (double) spacing;
        double gz = (worldZ - originY) / (double) spacing;
        // Direction vectors of the cells in a ±3 window, weighted by
        // 1 / (1 + squared distance); the summed vector is packed as two floats.
        int baseX = (int) Math.floor(gx), baseZ = (int) Math.floor(gz);
        double sumFx = 0, sumFz = 0, sumW = 0;
        for (int dz = -3; dz <= 3; dz++) {
            for (int dx = -3; dx <= 3; dx++) {
                int cx = baseX + dx, cy = baseZ + dz;
                if (cx < 0 || cy < 0 || cx >= width || cy >= height) continue;
                int dir = cells[cy * width + cx];
                if (dir < 0) continue;
                double ddx = cx - gx, ddy = cy - gz;
                // The cell containing the point weighs up to 1, a direct neighbour 0.5 and a
                // diagonal neighbour 1/3.
                double ww = 1.0 / (1.0 + ddx * ddx + ddy * ddy);
                sumFx += DIR_COS[dir] * ww;
                sumFz += DIR_SIN[dir] * ww;
                sumW += ww;
            }
        }
        // Every weight is positive, so sumW is zero only when no cell in the window has a
        // direction.
        if (sumW <= 0) return NO_FLOW_BITS;
        // The low half must be masked. A negative y sum sets the float sign bit, and sign
        // extension would otherwise overwrite the x half in the high 32 bits.
        return ((long) Float.floatToRawIntBits((float) sumFx) << 32)
                | (Float.floatToRawIntBits((float) sumFz) & 0xFFFF_FFFFL);
    }

    private static double unpackFlowX(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    private static double unpackFlowY(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
