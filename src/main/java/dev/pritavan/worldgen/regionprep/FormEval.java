/*
 * Evaluates a density-field expression graph at integer block positions, mainly to find the
 * surface height of a column. The constructor flattens the graph into parallel arrays indexed by
 * node slot (children, compiled splines, cacheability), and evalCached and evalNode then recurse
 * through those slots for each point. Instance state carries over between calls: a stamp-validated
 * memo for subtrees that don't vary with Y, and a stamp-validated table of substituted values for
 * interp markers. The surface methods open and close these passes around their walks, so calls on
 * one instance must not overlap. The static sampling helpers implement octave gradient noise and
 * can round every intermediate step to float precision.
 */
package dev.pritavan.worldgen.regionprep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

/**
 * Evaluator over a {@link FieldForm}: the node graph is flattened once into indexed
 * arrays, then evaluated recursively per point. Subtrees that read neither externals
 * nor per-block Y are memoized per pass with generation stamps, and interp markers can
 * be substituted with values interpolated from precomputed cell corners.
 */
public final class FormEval {
    /** Input scale of a normal noise's second sampler. */
    private static final double secondNoiseScale = 1.0181268882175227;
    /** Period of the coordinate fold applied to Perlin octave inputs. */
    private static final double wrapPeriod = 3.3554432E07;

    /** Gradient vectors of the improved-noise sampler, indexed by the low four hash bits. */
    private static final int[][] GRADIENTS = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
            {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1},
            {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}
    };
    /**
     * The source form: its root is flattened here, and its noises list is read by index whenever a
     * noise node is sampled.
     */
    private final FieldForm fieldForm;
    /**
     * Maps each node, by identity, to its slot in nodes. Equal but distinct node objects get
     * separate slots, and an object shared by several parents gets one slot.
     */
    private final IdentityHashMap<FieldForm.Node, Integer> nodeIndices = new IdentityHashMap<>();
    /**
     * Flattened nodes in pre-order slot order, so slot 0 is the root.
     */
    private final FieldForm.Node[] nodes;
    /**
     * Child slot indices for each slot, in the order evalNode reads them. For example, a
     * RangeChoice holds {input, whenInRange, whenOutOfRange}, and an IntervalSelect holds its
     * input followed by its functions.
     */
    private final int[][] inputIndices;
    /**
     * Whether a slot's value depends only on X, Z and constants, so one computed value can serve
     * every Y of a column within a cache pass.
     */
    private final boolean[] cacheable;
    private final CSpline[] splines; // non-null only for SplineNode entries
    /**
     * Slot of the form's root; assignIndex numbers it first, so it is 0.
     */
    private final int rootIndex;

    /**
     * One shared empty child list, used by leaves and splines so those slots allocate nothing.
     */
    private static final int[] EMPTY_INDICES = new int[0];

    // Trace capture: when non-null, every node evaluation records its value, keyed by
    // node identity.
    private IdentityHashMap<FieldForm.Node, Double> traceValues;

    // Interp pass-through: while active, an interp node stamped in the current pass
    // returns its supplied value instead of evaluating its input. Bumping
    // markerStamp invalidates every prior mark without clearing.
    private boolean markerActive;
    /**
     * Substituted interp values, indexed by node slot. Only the slots of prepared markers are
     * written, and a value counts only while its stamp equals markerStamp.
     */
    private double[] markerValues;
    private int[] markerStamps;
    /**
     * Starts at 0, matching the zeroed stamp array, but beginMarkerPass raises it to at least 1
     * before any stamp is written, so no slot reads as marked before a pass.
     */
    private int markerStamp;
    // Reusable corner scratch for surfaceHeight, reallocated only when its shape changes.
    private double[][] cornerValues;
    // All interp markers of the tree, collected lazily.
    private List<FieldForm.Interp> treeMarkers;

    // Cacheable-subtree value cache: cachedValues[node] is valid iff
    // cachedStamps[node] == cacheStamp.
    private final double[] cachedValues;
    private final int[] cachedStamps;
    /**
     * Starts at 1 while cachedStamps starts all zero, so no slot reads as cached before a value
     * has been stored.
     */
    private int cacheStamp = 1;
    private boolean cacheActive;

    // True while a surface search runs; gates the FlatCache column quantization.
    private boolean surfaceCaching;

    /** Reciprocal-audit extremes. */
    static volatile double minReciprocalInput = Double.POSITIVE_INFINITY;
    /**
     * These fields are shared across instances and written only by RECIPROCAL evaluation:
     * minReciprocalInput only decreases, and the two maxima only increase.
     */
    static volatile double maxReciprocalResult = 0.0;
    static volatile double maxReciprocalError = 0.0;

    /** When false, FlatCache evaluates its input at the exact position. */
    boolean flatCacheEnabled = true;

    /** When false, surfaceHeight walks the column directly without markers. */
    boolean markersEnabled = true;

    /** Block evaluations done by direct column walks. */
    public static final LongAdder WALK_BLOCKS = new LongAdder();
    /** Columns finished by direct column walks. */
    public static final LongAdder WALK_COLUMNS = new LongAdder();
    /** Block evaluations done by marker-backed walks. */
    public static final LongAdder MARK_BLOCKS = new LongAdder();
    /** Columns finished by marker-backed walks. */
    public static final LongAdder MARK_COLUMNS = new LongAdder();

    // The marker list last prepared, compared by identity.
    private List<FieldForm.Interp> markerCache;
    /** The prepared markers as node indices (parallel to {@link #markerInputIndices}). */
    private int[] markerNodeIndices;
    /** Each prepared marker's input node index. */
    private int[] markerInputIndices;

    /** When true, intermediate results are rounded to float precision. */
    boolean floatMode;

    /**
     * Builds the flat form in three steps whose order matters. Slots are assigned first, so
     * indexOf can resolve every child. Child arrays and compiled splines come next, and
     * cacheability is computed last because it reads both. The memo and marker arrays are sized to
     * the node count, so any slot can be stamped.
     */
    public FormEval(FieldForm fieldForm) {
        this.fieldForm = fieldForm;
        List<FieldForm.Node> list = new ArrayList<>();
        // Pre-order numbering fills list and nodeIndices together; the list order becomes the slot
        // order of nodes.
        this.rootIndex = assignIndex(fieldForm.root, list);
        int nodeCount = list.size();
        this.nodes = list.toArray(new FieldForm.Node[0]);
        this.inputIndices = new int[nodeCount][];
        this.splines = new CSpline[nodeCount];
        // This map is shared across all spline nodes of this evaluator, so a Spline object reached
        // from two places compiles to a single CSpline.
        IdentityHashMap<FieldForm.Spline, CSpline> compiledSplines = new IdentityHashMap<>();
        for (int index = 0; index < nodeCount; index++) {
            inputIndices[index] = inputIndicesOf(nodes[index]);
            if (nodes[index] instanceof FieldForm.SplineNode splineNode) {
                splines[index] = buildSpline(splineNode.spline(), compiledSplines);
            }
        }
        cacheable = new boolean[nodeCount];
        // Scratch memo for isCacheable: 0 is unknown, 1 cacheable, 2 not cacheable. A slot already
        // settled by an earlier recursive call returns at once.
        byte[] computingStates = new byte[nodeCount];
        for (int index = 0; index < nodeCount; index++) {
            cacheable[index] = isCacheable(index, computingStates);
        }
        cachedValues = new double[nodeCount];
        cachedStamps = new int[nodeCount];
        // The marker arrays span every slot although only Interp slots are used, so a node slot
        // needs no translation.
        markerValues = new double[nodeCount];
        markerStamps = new int[nodeCount];
    }

    /**
     * Assigns every node reachable from {@code node} an index in pre-order; a node
     * reached again keeps its first index.
     */
    private int assignIndex(FieldForm.Node node, List<FieldForm.Node> list) {
        // The lookup comes before recursion and the put happens before any child is visited. A
        // node shared by several parents, or reached again through its own descendants, is
        // therefore numbered once and walked once. Example: Bin(A, A) gives the Bin slot 0 and A
        // slot 1.
        Integer existing = nodeIndices.get(node);
        if (existing != null) {
            return existing;
        }
        int index = list.size();
        list.add(node);
        nodeIndices.put(node, index);
        // Kinds not listed here (for example constants, noises, externals, gradients, Blended and
        // ZCoord) are leaves: they get a slot but contribute no children.
        if (node instanceof FieldForm.Bin bin) {
            assignIndex(bin.l(), list);
            assignIndex(bin.r(), list);
        } else if (node instanceof FieldForm.Map1 map1) {
            assignIndex(map1.in(), list);
        } else if (node instanceof FieldForm.Clamp clamp) {
            assignIndex(clamp.in(), list);
        } else if (node instanceof FieldForm.RangeChoice choice) {
            assignIndex(choice.input(), list);
            assignIndex(choice.whenInRange(), list);
            assignIndex(choice.whenOutOfRange(), list);
        } else if (node instanceof FieldForm.ShiftedNoise shifted) {
            assignIndex(shifted.shiftX(), list);
            assignIndex(shifted.shiftY(), list);
            assignIndex(shifted.shiftZ(), list);
        } else if (node instanceof FieldForm.WeirdScaled weird) {
            assignIndex(weird.input(), list);
        } else if (node instanceof FieldForm.IntervalSelect selector) {
            assignIndex(selector.input(), list);
            for (FieldForm.Node function : selector.functions()) {
                assignIndex(function, list);
            }
        } else if (node instanceof FieldForm.Cache2D cache) {
            assignIndex(cache.in(), list);
        } else if (node instanceof FieldForm.FlatCache flatCache) {
            assignIndex(flatCache.in(), list);
        } else if (node instanceof FieldForm.Interp interp) {
            assignIndex(interp.in(), list);
        } else if (node instanceof FieldForm.SplineNode splineNode) {
            // A spline's node inputs are its coordinate plus the coordinates of its nested splines
            // at any depth. All of them get slots, while the SplineNode itself keeps an empty
            // child array.
            assignSplineIndices(splineNode.spline(), list);
        }
        return index;
    }

    private void assignSplineIndices(FieldForm.Spline spline, List<FieldForm.Node> list) {
        assignIndex(spline.coordinate(), list);
        for (FieldForm.SplineValue value : spline.values()) {
            if (value instanceof FieldForm.SplineNested nested) {
                assignSplineIndices(nested.spline(), list);
            }
        }
    }

    /**
     * Translates a node's children into slot indices in a fixed order. evalNode and isCacheable
     * read the children by position, so this order and theirs must stay in step.
     */
    private int[] inputIndicesOf(FieldForm.Node node) {
        if (node instanceof FieldForm.Bin bin) {
            return new int[]{indexOf(bin.l()), indexOf(bin.r())};
        } else if (node instanceof FieldForm.Map1 map1) {
            return new int[]{indexOf(map1.in())};
        } else if (node instanceof FieldForm.Clamp clamp) {
            return new int[]{indexOf(clamp.in())};
        } else if (node instanceof FieldForm.RangeChoice choice) {
            return new int[]{indexOf(choice.input()), indexOf(choice.whenInRange()), indexOf(choice.whenOutOfRange())};
        } else if (node instanceof FieldForm.ShiftedNoise shifted) {
            return new int[]{indexOf(shifted.shiftX()), indexOf(shifted.shiftY()), indexOf(shifted.shiftZ())};
        } else if (node instanceof FieldForm.WeirdScaled weird) {
            return new int[]{indexOf(weird.input())};
        } else if (node instanceof FieldForm.IntervalSelect selector) {
            FieldForm.Node[] functions = selector.functions();
            int[] indices = new int[functions.length + 1];
            indices[0] = indexOf(selector.input());
            for (int index = 0; index < functions.length; index++) {
                indices[index + 1] = indexOf(functions[index]);
            }
            return indices;
        } else if (node instanceof FieldForm.Cache2D cache) {
            return new int[]{indexOf(cache.in())};
        } else if (node instanceof FieldForm.FlatCache flatCache) {
            return new int[]{indexOf(flatCache.in())};
        } else if (node instanceof FieldForm.Interp interp) {
            return new int[]{indexOf(interp.in())};
        }
        // Leaves and splines (whose inputs live in their CSpline) have no direct inputs
        return EMPTY_INDICES;
    }

    /**
     * A child missing here means this traversal and assignIndex's traversal disagree on some node
     * kind, and the constructor throws instead of producing a broken slot array.
     */
    private int indexOf(FieldForm.Node node) {
        Integer index = nodeIndices.get(node);
        if (index == null) {
            throw new IllegalStateException("node reached by evaluation but not by index assignment: " + node);
        }
        return index;
    }

    /**
     * Compiles a Spline into a CSpline whose coordinate is a slot index and whose point values are
     * split in two. For a SplineConst, constantValues[i] holds the value and nestedSplines[i]
     * stays null. For a nested spline, nestedSplines[i] holds the compiled spline and
     * constantValues[i] stays 0.
     */
    private CSpline buildSpline(FieldForm.Spline spline, IdentityHashMap<FieldForm.Spline, CSpline> compiledSplines) {
        CSpline existing = compiledSplines.get(spline);
        if (existing != null) {
            return existing;
        }
        FieldForm.SplineValue[] values = spline.values();
        float[] constantValues = new float[values.length];
        CSpline[] nestedSplines = new CSpline[values.length];
        CSpline compiled = new CSpline(indexOf(spline.coordinate()), spline.locations(), spline.derivatives(), constantValues, nestedSplines);
        // Registered before the point values are filled in. The CSpline holds the same arrays that
        // are filled below, so it sees their values, and a repeat of this Spline during recursion
        // reuses it.
        compiledSplines.put(spline, compiled);
        for (int index = 0; index < values.length; index++) {
            FieldForm.SplineValue value = values[index];
            if (value instanceof FieldForm.SplineConst constant) {
                constantValues[index] = constant.v();
            } else {
                // Any point value that isn't a SplineConst is treated as a SplineNested.
                nestedSplines[index] = buildSpline(((FieldForm.SplineNested) values[index]).spline(), compiledSplines);
            }
        }
        return compiled;
    }

    /**
     * Linear interpolation without rounding: frac 0 gives a and frac 1 gives b, e.g. lerp(0.25, 2,
     * 6) = 3.
     */
    private static double lerp(double frac, double a, double b) {
        return a + frac * (b - a);
    }

    /**
     * Evaluates the root field at a world position. Memoization arrays are shared
     * per instance, so concurrent evaluation is not supported.
     */
    public double compute(int x, int y, int z) {
        // cacheActive is false once the surface methods finish, so this evaluates the graph
        // without memo reuse, and a shared node is recomputed each time it is reached.
        return evalCached(rootIndex, x, y, z);
    }

    /** Number of interp markers in the tree. */
    public int interpMarkerCount() {
        return markers().size();
    }

    /**
     * The markers are found once by a separate identity-based walk of the form and kept for later
     * calls; the list is in the walk's depth-first order.
     */
    private List<FieldForm.Interp> markers() {
        if (treeMarkers == null) {
            List<FieldForm.Interp> found = new ArrayList<>();
            collectInterps(fieldForm.root, found, Collections.newSetFromMap(new IdentityHashMap<>()));
            treeMarkers = found;
        }
        return treeMarkers;
    }

    private static void collectInterps(FieldForm.Node node, List<FieldForm.Interp> found, Set<FieldForm.Node> visited) {
        // The visited set makes a shared node contribute at most one marker and stops the walk on
        // any node reached twice.
        if (node == null || !visited.add(node)) {
            return;
        }
        if (node instanceof FieldForm.Interp interp) {
            // The marker's own input is walked too, so markers nested inside another marker's
            // input are also collected.
            found.add(interp);
            collectInterps(interp.in(), found, visited);
        } else if (node instanceof FieldForm.Bin bin) {
            collectInterps(bin.l(), found, visited);
            collectInterps(bin.r(), found, visited);
        } else if (node instanceof FieldForm.IntervalSelect selector) {
            collectInterps(selector.input(), found, visited);
            for (FieldForm.Node function : selector.functions()) {
                collectInterps(function, found, visited);
            }
        } else if (node instanceof FieldForm.Cache2D cache) {
            collectInterps(cache.in(), found, visited);
        } else if (node instanceof FieldForm.FlatCache flatCache) {
            collectInterps(flatCache.in(), found, visited);
        } else if (node instanceof FieldForm.Map1 map1) {
            collectInterps(map1.in(), found, visited);
        } else if (node instanceof FieldForm.Clamp clamp) {
            collectInterps(clamp.in(), found, visited);
        } else if (node instanceof FieldForm.RangeChoice choice) {
            collectInterps(choice.input(), found, visited);
            collectInterps(choice.whenInRange(), found, visited);
            collectInterps(choice.whenOutOfRange(), found, visited);
        } else if (node instanceof FieldForm.ShiftedNoise shifted) {
            collectInterps(shifted.shiftX(), found, visited);
            collectInterps(shifted.shiftY(), found, visited);
            collectInterps(shifted.shiftZ(), found, visited);
        } else if (node instanceof FieldForm.WeirdScaled weird) {
            collectInterps(weird.input(), found, visited);
        } else if (node instanceof FieldForm.SplineNode splineNode) {
            collectSplineInterps(splineNode.spline(), found, visited);
        }
    }

    private static void collectSplineInterps(FieldForm.Spline spline, List<FieldForm.Interp> found, Set<FieldForm.Node> visited) {
        collectInterps(spline.coordinate(), found, visited);
        for (FieldForm.SplineValue value : spline.values()) {
            if (value instanceof FieldForm.SplineNested nested) {
                collectSplineInterps(nested.spline(), found, visited);
            }
        }
    }

    /**
     * Evaluates one point, capturing every evaluated node's value in a fresh
     * identity-keyed map.
     */
    public IdentityHashMap<FieldForm.Node, Double> traceCompute(int x, int y, int z) {
        // Cache hits return before the value is recorded, but the memo is normally off outside the
        // surface methods, so every evaluated node is recorded. A node evaluated several times
        // keeps its last value.
        traceValues = new IdentityHashMap<>();
        evalCached(rootIndex, x, y, z);
        IdentityHashMap<FieldForm.Node, Double> captured = traceValues;
        // Cleared afterwards so later evaluations skip the map writes.
        traceValues = null;
        return captured;
    }

    /**
     * A column's surface: one above the highest block whose density exceeds
     * {@code airThreshold}, scanning top-down, or {@code minY} if none does. With
     * markers enabled, interp markers are filled at the cell corners first and
     * interpolated during the walk.
     */
    public double surfaceHeight(int x, int z, int minY, int maxY, int cellHeight, int cellWidth,
                                double airThreshold, double[] scratch) {
        // One memo pass per column. Cacheable nodes depend only on X and Z, so a value computed at
        // one Y serves every other Y of this column.
        beginCachePass();
        cacheActive = true;
        // Turns on the FlatCache column quantization in evalNode for the duration of this search.
        surfaceCaching = true;
        try {
            // Example: minY -64, maxY 320 and cellHeight 8 give minCellY -8 and 48 cells. The walk
            // starts at (-8 + 47) * 8 + 7 = 319 and ends at -64, and a first block above the
            // threshold at 70 returns 71.
            int minCellY = Math.floorDiv(minY, cellHeight);
            int cellCount = Math.floorDiv(maxY - minY, cellHeight);
            // With markers disabled, the empty list forces the direct walk even when the tree has
            // markers.
            List<FieldForm.Interp> nodes = markersEnabled ? markers() : List.of();
            if (nodes.isEmpty()) { // no markers: direct column walk
                // Top-down, so the first block above the threshold is the highest one, and the
                // walk stops there.
                for (int cellIndex = cellCount - 1; cellIndex >= 0; --cellIndex) {
                    for (int offset = cellHeight - 1; offset >= 0; --offset) {
                        int y = (minCellY + cellIndex) * cellHeight + offset;
                        WALK_BLOCKS.increment();
                        double densityValue = evalCached(rootIndex, x, y, z);
                        if (densityValue > airThreshold) {
                            WALK_COLUMNS.increment();
                            return y + 1;
                        }
                    }
                }
                WALK_COLUMNS.increment();
                // No block exceeded the threshold, so minY is reported as the surface.
                return minY;
            }

            // Marker path: evaluate each marker input over the 4 corners of this
            // column's cell.
            int markerCount = nodes.size();
            // floorDiv keeps cells aligned for negative coordinates: x = -3 with cellWidth 4 gives
            // cellAx -4 and fx 0.25, not cellAx 0.
            int cellAx = Math.floorDiv(x, cellWidth) * cellWidth;
            int cellAz = Math.floorDiv(z, cellWidth) * cellWidth;
            double fx = (x - cellAx) / (double) cellWidth;
            double fz = (z - cellAz) / (double) cellWidth;
            // Corner order is (low X, low Z), (high X, low Z), (low X, high Z), (high X, high Z).
            // findSurfaceFromCorners relies on this order through its markerIndex * 4 + corner row
            // layout.
            int[] cornerX = {cellAx, cellAx + cellWidth, cellAx, cellAx + cellWidth};
            int[] cornerZ = {cellAz, cellAz, cellAz + cellWidth, cellAz + cellWidth};
            // Rows are marker-major, four per marker, and columns are the cellCount + 1 cell
            // boundaries in Y. The scratch is kept between calls and replaced only when either
            // dimension changes.
            if (cornerValues == null || cornerValues.length != markerCount * 4
                    || cornerValues[0].length != cellCount + 1) {
                cornerValues = new double[markerCount * 4][cellCount + 1];
            }
            prepareMarkers(nodes);
            // The marker pass is opened before filling, but filling writes no stamps, so interp
            // markers inside marker inputs evaluate their own input at the corners.
            beginMarkerPass();
            try {
                fillMarkerCorners(nodes, cornerValues, cornerX, cornerZ, minY, cellHeight, 0, cellCount);
                // Corner evaluation stored memo values computed at the corner columns; a fresh
                // pass keeps the walk at the real column from reading them.
                beginCachePass();
                return findSurfaceFromCorners(nodes, cornerValues, x, z, minY, cellHeight, cellCount, fx, fz, airThreshold, 0.0);
            } finally {
                endMarkerPass();
            }
        } finally {
            // These run even when an evaluation throws, so later compute calls run without the
            // memo and without quantization.
            cacheActive = false;
            surfaceCaching = false;
        }
    }

    /**
     * Finds a column's surface from already filled marker corners, adding
     * {@code contributionFactor} to each interpolated marker value.
     */
    public double surfaceHeightFromCorners(List<FieldForm.Interp> nodes, double[][] cornerValues,
                                           int x, int z, int minY, int maxY, int cellHeight, int cellWidth,
                                           double airThreshold, double contributionFactor) {
        // The caller supplies corners filled by markerCorners or refineCorners for the same nodes
        // list, the same X/Z cell and the same Y layout; only the walk happens here.
        beginCachePass();
        cacheActive = true;
        surfaceCaching = true;
        prepareMarkers(nodes);
        beginMarkerPass();
        try {
            // cellCount and the fractions fx and fz are derived as in surfaceHeight; for example z
            // = 9 with cellWidth 4 gives fz = 0.25.
            return findSurfaceFromCorners(nodes, cornerValues, x, z, minY, cellHeight,
                    Math.floorDiv(maxY - minY, cellHeight),
                    (x - Math.floorDiv(x, cellWidth) * cellWidth) / (double) cellWidth,
                    (z - Math.floorDiv(z, cellWidth) * cellWidth) / (double) cellWidth,
                    airThreshold, contributionFactor);
        } finally {
            endMarkerPass();
            cacheActive = false;
            surfaceCaching = false;
        }
    }

    /** Evaluates the marker inputs at the 4 cell corners for every cell boundary in Y. */
    public double[][] markerCorners(List<FieldForm.Interp> nodes, int x, int z, int minY,
                                    int maxY, int cellHeight, int cellWidth) {
        // No cache pass is started here; fillMarkerCorners starts one for each corner column.
        cacheActive = true;
        surfaceCaching = true;
        prepareMarkers(nodes);
        beginMarkerPass();
        try {
            int cellCount = Math.floorDiv(maxY - minY, cellHeight);
            int cellAx = Math.floorDiv(x, cellWidth) * cellWidth;
            int cellAz = Math.floorDiv(z, cellWidth) * cellWidth;
            int[] cornerX = {cellAx, cellAx + cellWidth, cellAx, cellAx + cellWidth};
            int[] cornerZ = {cellAz, cellAz, cellAz + cellWidth, cellAz + cellWidth};
            // A new array on each call, owned by the caller. Rows are markerIndex * 4 + corner,
            // and columns are the cellCount + 1 Y boundaries.
            double[][] corners = new double[nodes.size() * 4][cellCount + 1];
            fillMarkerCorners(nodes, corners, cornerX, cornerZ, minY, cellHeight, 0, cellCount);
            return corners;
        } finally {
            endMarkerPass();
            cacheActive = false;
            surfaceCaching = false;
        }
    }

    /** Re-fills the marker corners for the cell boundaries {@code lowCellIndex..highCellIndex}. */
    public void refineCorners(List<FieldForm.Interp> nodes, double[][] corners, int x, int z, int minY,
                              int cellHeight, int cellWidth, int lowCellIndex, int highCellIndex) {
        // Only columns lowCellIndex..highCellIndex, both inclusive, are overwritten; the other
        // columns of corners keep their earlier values.
        cacheActive = true;
        surfaceCaching = true;
        prepareMarkers(nodes);
        beginMarkerPass();
        try {
            int cellAx = Math.floorDiv(x, cellWidth) * cellWidth;
            int cellAz = Math.floorDiv(z, cellWidth) * cellWidth;
            fillMarkerCorners(nodes, corners, new int[]{cellAx, cellAx + cellWidth, cellAx, cellAx + cellWidth},
                    new int[]{cellAz, cellAz, cellAz + cellWidth, cellAz + cellWidth}, minY, cellHeight,
                    lowCellIndex, highCellIndex);
        } finally {
            endMarkerPass();
            cacheActive = false;
            surfaceCaching = false;
        }
    }

    /**
     * Evaluates each marker's input node, not the marker itself, at the boundary y = (minCellY +
     * j) * cellHeight for each j in the range. For example, minCellY -8, cellHeight 8 and j 0 give
     * y = -64.
     */
    private void fillMarkerCorners(List<FieldForm.Interp> nodes, double[][] cornerValues,
                                   int[] cornerX, int[] cornerZ, int minY, int cellHeight,
                                   int lowCellIndex, int highCellIndex) {
        int minCellY = Math.floorDiv(minY, cellHeight);
        int markerCount = nodes.size();
        // Requires prepareMarkers to have run for the same list, because the input slots come from
        // its arrays.
        int[] inputIndices = markerInputIndices;
        for (int corner = 0; corner < 4; ++corner) {
            // Each corner is a different X/Z column, so memo values from the previous corner must
            // not be reused.
            beginCachePass(); // fresh cache per corner column
            for (int j = lowCellIndex; j <= highCellIndex; ++j) {
                int cellY = (minCellY + j) * cellHeight;
                for (int markerIndex = 0; markerIndex < markerCount; ++markerIndex) {
                    cornerValues[markerIndex * 4 + corner][j] =
                            evalCached(inputIndices[markerIndex], cornerX[corner], cellY, cornerZ[corner]);
                }
            }
        }
    }

    /** Resolves the marker list into parallel node-index arrays, reusing the result
     * while the same list instance is passed. Throws for a marker outside this
     * evaluator's tree. */
    private void prepareMarkers(List<FieldForm.Interp> nodes) {
        // The comparison is by identity: an equal but distinct list is resolved again, and a list
        // reused by identity is taken as unchanged since it was prepared.
        if (nodes == markerCache) {
            return;
        }
        int markerCount = nodes.size();
        int[] nodeIdx = new int[markerCount];
        int[] inputIdx = new int[markerCount];
        for (int markerIndex = 0; markerIndex < markerCount; ++markerIndex) {
            FieldForm.Interp marker = nodes.get(markerIndex);
            Integer nodeIndex = nodeIndices.get(marker);
            Integer inputIndex = nodeIndices.get(marker.in());
            // Both the marker and its input must have slots; a marker from another form's tree has
            // none.
            if (nodeIndex == null || inputIndex == null) {
                throw new IllegalArgumentException("marker does not belong to this evaluator's tree");
            }
            nodeIdx[markerIndex] = nodeIndex;
            inputIdx[markerIndex] = inputIndex;
        }
        markerNodeIndices = nodeIdx;
        markerInputIndices = inputIdx;
        markerCache = nodes;
    }

    private void beginMarkerPass() {
        // At the int maximum the stamps are cleared and numbering restarts at 1, so a stamp
        // written long ago can never match the new current stamp.
        if (markerStamp == Integer.MAX_VALUE) {
            Arrays.fill(markerStamps, 0);
            markerStamp = 1;
        } else {
            markerStamp++;
        }
        markerActive = true;
    }

    private void endMarkerPass() {
        // Stamps are left in place; the next beginMarkerPass bumps markerStamp, which invalidates
        // all of them.
        markerActive = false;
    }

    /**
     * Walks the column top-down like the direct walk. Before each block it stamps every marker
     * with a value interpolated from the corners, so any Interp node reached by evalCached returns
     * that value instead of evaluating its input.
     */
    private double findSurfaceFromCorners(List<FieldForm.Interp> nodes, double[][] cornerValues, int x, int z,
                                          int minY, int cellHeight, int cellCount, double fx, double fz,
                                          double airThreshold, double contributionFactor) {
        int minCellY = Math.floorDiv(minY, cellHeight);
        int markerCount = nodes.size();
        int[] markerNodeIdx = markerNodeIndices;
        for (int cellIndex = cellCount - 1; cellIndex >= 0; --cellIndex) {
            for (int offset = cellHeight - 1; offset >= 0; --offset) {
                // Fraction of the way up the cell: offset 6 in an 8-high cell gives 0.75, three
                // quarters of the way from boundary cellIndex toward cellIndex + 1.
                double delta = offset / (double) cellHeight;
                // Stamp each marker with its trilinear interpolation from the cell corners.
                for (int markerIndex = 0; markerIndex < markerCount; ++markerIndex) {
                    double lowLow = lerp(delta, cornerValues[markerIndex * 4][cellIndex], cornerValues[markerIndex * 4][cellIndex + 1]);
                    double highLow = lerp(delta, cornerValues[markerIndex * 4 + 1][cellIndex], cornerValues[markerIndex * 4 + 1][cellIndex + 1]);
                    double lowHigh = lerp(delta, cornerValues[markerIndex * 4 + 2][cellIndex], cornerValues[markerIndex * 4 + 2][cellIndex + 1]);
                    double highHigh = lerp(delta, cornerValues[markerIndex * 4 + 3][cellIndex], cornerValues[markerIndex * 4 + 3][cellIndex + 1]);
                    int nodeIndex = markerNodeIdx[markerIndex];
                    // Bilinear in X and then Z over the four Y-interpolated corners. With fx 0.25,
                    // fz 0.5 and values 0, 4, 8, 12 for lowLow, highLow, lowHigh, highHigh, this
                    // gives lerp(0.5, 1, 9) = 5, plus contributionFactor.
                    markerValues[nodeIndex] = lerp(fz, lerp(fx, lowLow, highLow), lerp(fx, lowHigh, highHigh)) + contributionFactor;
                    // All stamps share the pass number while the values change with each block.
                    // isCacheable treats Interp as not cacheable, so each block reads the new
                    // value.
                    markerStamps[nodeIndex] = markerStamp;
                }
                int y = (minCellY + cellIndex) * cellHeight + offset;
                MARK_BLOCKS.increment();
                // The cache pass opened after corner filling is still active, so X/Z-only nodes
                // are reused across Y in this column.
                double densityValue = evalCached(rootIndex, x, y, z);
                if (densityValue > airThreshold) {
                    MARK_COLUMNS.increment();
                    return y + 1;
                }
            }
        }
        MARK_COLUMNS.increment();
        return minY;
    }

    /**
     * Per-node cacheability: a subtree is memoizable iff it reads no external and
     * no per-block Y. States: 0 unknown, 1 cacheable, 2 not cacheable.
     */
    private boolean isCacheable(int index, byte[] computingStates) {
        // Already settled, either by this loop or by a parent's recursion, so the stored verdict
        // is returned.
        int state = computingStates[index];
        if (state != 0) {
            return state == 1;
        }
        FieldForm.Node node = nodes[index];
        int[] inputs = inputIndices[index];
        boolean result;
        // An external can vary with any coordinate, so it and every node above it are recomputed
        // per point.
        if (node instanceof FieldForm.Extern) {
            result = false;
        } else if (node instanceof FieldForm.Cache2D) {
            // Cache2D and FlatCache take their input's verdict.
            result = isCacheable(inputs[0], computingStates);
        } else if (node instanceof FieldForm.IntervalSelect) {
            // IntervalSelect is treated as not cacheable, whatever its inputs are.
            result = false;
        } else if (node instanceof FieldForm.FlatCache) {
            result = isCacheable(inputs[0], computingStates);
        } else if (node instanceof FieldForm.NoiseNode noise) {
            // A noise with yScale 0 samples at Y 0 for every block, so it depends only on X and Z.
            result = noise.yScale() == 0.0;
        } else if (node instanceof FieldForm.ShiftNoise shift) {
            // SHIFT_A and SHIFT_B sample with no Y component; only SHIFT reads y.
            result = shift.kind() != FieldForm.ShiftKind.SHIFT;
        } else if (node instanceof FieldForm.ShiftedNoise shiftedNoise) {
            result = shiftedNoise.yScale() == 0.0
                    && isCacheable(inputs[0], computingStates)
                    && isCacheable(inputs[1], computingStates)
                    && isCacheable(inputs[2], computingStates);
        } else if (node instanceof FieldForm.Bin) {
            result = isCacheable(inputs[0], computingStates) && isCacheable(inputs[1], computingStates);
        } else if (node instanceof FieldForm.Map1) {
            result = isCacheable(inputs[0], computingStates);
        } else if (node instanceof FieldForm.Clamp) {
            result = isCacheable(inputs[0], computingStates);
        } else if (node instanceof FieldForm.RangeChoice) {
            result = isCacheable(inputs[0], computingStates)
                    && isCacheable(inputs[1], computingStates)
                    && isCacheable(inputs[2], computingStates);
        } else if (node instanceof FieldForm.SplineNode) {
            // A spline is cacheable only when its coordinate and every nested spline's coordinate
            // are cacheable.
            result = isSplineCacheable(splines[index], computingStates);
        } else if (node instanceof FieldForm.Const) {
            result = true;
        } else if (node instanceof FieldForm.ZCoord) {
            // ZCoord reads only z.
            result = true;
        } else {
            // Everything else, including YGradient, Blended and Interp, counts as varying per
            // block. Interp must stay uncached because its substituted value changes from block to
            // block.
            result = false;
        }
        // Written only after all children are settled.
        computingStates[index] = (byte) (result ? 1 : 2);
        return result;
    }

    private boolean isSplineCacheable(CSpline spline, byte[] computingStates) {
        if (!isCacheable(spline.coordinate, computingStates)) {
            return false;
        }
        for (CSpline nested : spline.nestedSplines) {
            if (nested != null && !isSplineCacheable(nested, computingStates)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Advancing the stamp invalidates every stored value at once. At the int maximum the stamps
     * are zeroed and counting restarts at 1.
     */
    private void beginCachePass() {
        if (cacheStamp == Integer.MAX_VALUE) {
            Arrays.fill(cachedStamps, 0);
            cacheStamp = 1;
        } else {
            cacheStamp++;
        }
    }

    /**
     * The memo is read and written only while a surface method has caching on and the slot is
     * cacheable; every other evaluation goes straight to evalNode.
     */
    private double evalCached(int index, int x, int y, int z) {
        double value;
        if (cacheActive && cacheable[index]) {
            if (cachedStamps[index] == cacheStamp) {
                double cached = cachedValues[index];
                return floatMode ? (float) cached : cached;
            }
            value = evalNode(index, x, y, z);
            cachedValues[index] = value; // store raw; readers round per floatMode
            cachedStamps[index] = cacheStamp;
        } else {
            value = evalNode(index, x, y, z);
        }
        if (traceValues != null) {
            traceValues.put(nodes[index], value);
        }
        // In floatMode every node result leaves here narrowed to float; for example, 0.1 becomes
        // 0.10000000149011612.
        return floatMode ? (float) value : value;
    }

    private double evalNode(int index, int x, int y, int z) {
        FieldForm.Node node = nodes[index];
        int[] inputs = inputIndices[index];
        if (node instanceof FieldForm.Extern external) {
            // Delegated to the external function with the raw block coordinates.
            return external.fn().at(x, y, z);
        } else if (node instanceof FieldForm.Const constNode) {
            return constNode.v();
        } else if (node instanceof FieldForm.YGradient gradient) {
            // Fraction of the way from fromY to toY, clamped to 0..1. fromY -64, toY 320 and y 128
            // give 192 / 384 = 0.5, a result midway between fromV and toV; a Y below fromY returns
            // fromV.
            double progress = clampValue(
                    ((double) y - gradient.fromY()) / ((double) gradient.toY() - gradient.fromY()), 0.0, 1.0);
            return gradient.fromV() + progress * (gradient.toV() - gradient.fromV());
        } else if (node instanceof FieldForm.Bin bin) {
            double leftValue = evalCached(inputs[0], x, y, z);
            double right = evalCached(inputs[1], x, y, z);
            return switch (bin.op()) {
                case ADD -> leftValue + right;
                case MUL -> leftValue * right;
                case MIN -> Math.min(leftValue, right);
                case MAX -> Math.max(leftValue, right);
                // Division by zero yields 0 instead of an infinity or NaN.
                case DIV -> right == 0.0 ? 0.0 : leftValue / right;
            };
        } else if (node instanceof FieldForm.Map1 map1) {
            double inputValue = evalCached(inputs[0], x, y, z);
            return switch (map1.op()) {
                case ABS -> Math.abs(inputValue);
                case SQUARE -> inputValue * inputValue;
                case CUBE -> inputValue * inputValue * inputValue;
                // Non-positive inputs are scaled down: -0.4 becomes -0.2 here and -0.1 under
                // QUARTER_NEGATIVE, while positive inputs pass through.
                case HALF_NEGATIVE -> inputValue > 0.0 ? inputValue : inputValue * 0.5;
                case QUARTER_NEGATIVE -> inputValue > 0.0 ? inputValue : inputValue * 0.25;
                case RECIPROCAL -> {
                    // These audit statistics are shared by every instance. maxReciprocalResult
                    // keeps the largest absolute result, not the largest input.
                    double absInput = Math.abs(inputValue);
                    if (absInput < minReciprocalInput) minReciprocalInput = absInput;
                    double result = 1.0 / inputValue;
                    double absResult = Math.abs(result);
                    if (absResult > maxReciprocalResult) maxReciprocalResult = absResult;
                    float refInput = (float) inputValue; // relative error of the float-narrowed reciprocal
                    // Relative error of 1/(float)input against the double result. An input that
                    // narrows to 0f counts as infinite error, and a zero result is divided by 1
                    // instead.
                    double error = refInput == 0f ? Double.POSITIVE_INFINITY
                            : Math.abs((1.0 / refInput - result) / (result == 0.0 ? 1.0 : result));
                    if (error > maxReciprocalError) maxReciprocalError = error;
                    yield result;
                }
                case SQUEEZE -> {
                    // After clamping to [-1, 1] the result is x/2 - x^3/24: 1 gives 0.5 -
                    // 0.0416667 = 0.4583333, and 0.5 gives 0.25 - 0.0052083 = 0.2447917.
                    double clamped = clampValue(inputValue, -1.0, 1.0);
                    yield clamped / 2.0 - clamped * clamped * clamped / 24.0;
                }
                case SIGNUM -> Math.signum(inputValue);
                case SIN -> Math.sin(inputValue);
            };
        } else if (node instanceof FieldForm.Clamp clamp) {
            return clampValue(evalCached(inputs[0], x, y, z), clamp.min(), clamp.max());
        } else if (node instanceof FieldForm.RangeChoice choice) {
            double inputValue = evalCached(inputs[0], x, y, z);
            // Half-open range: an input equal to minInclusive takes whenInRange, and one equal to
            // maxExclusive takes whenOutOfRange. Only the chosen branch is evaluated.
            return (inputValue >= choice.minInclusive() && inputValue < choice.maxExclusive())
                    ? evalCached(inputs[1], x, y, z)
                    : evalCached(inputs[2], x, y, z);
        }
        // Noise and spline kinds follow; a local copy of floatMode is passed to the static
        // samplers.
        boolean floatMode = this.floatMode;
        if (node instanceof FieldForm.NoiseNode noiseNode) {
            // Each coordinate is scaled, and narrowed in floatMode, before sampling; a yScale of 0
            // makes the Y input 0.
            return sampleNoiseScaled(fieldForm.noises.get(noiseNode.noiseIndex()), round(x * noiseNode.xzScale(), floatMode),
                    round(y * noiseNode.yScale(), floatMode), round(z * noiseNode.xzScale(), floatMode), floatMode);
        } else if (node instanceof FieldForm.ShiftNoise shiftNoise) {
            FieldForm.NoiseState noiseState = fieldForm.noises.get(shiftNoise.noiseIndex());
            return switch (shiftNoise.kind()) {
                // Shift noises sample at a quarter of the block coordinate and scale the result by
                // 4, so x 10 samples at 2.5. SHIFT_A uses (x, 0, z), SHIFT_B the order (z, x, 0),
                // and SHIFT all three coordinates.
                case SHIFT_A -> round(sampleNoiseScaled(noiseState, round(x * 0.25, floatMode), 0.0,
                        round(z * 0.25, floatMode), floatMode) * 4.0, floatMode);
                case SHIFT_B -> round(sampleNoiseScaled(noiseState, round(z * 0.25, floatMode),
                        round(x * 0.25, floatMode), 0.0, floatMode) * 4.0, floatMode);
                case SHIFT -> round(sampleNoiseScaled(noiseState, round(x * 0.25, floatMode), round(y * 0.25, floatMode),
                        round(z * 0.25, floatMode), floatMode) * 4.0, floatMode);
            };
        } else if (node instanceof FieldForm.ShiftedNoise shifted) {
            // Each shift input is added after scaling, so it acts in noise space, not in block
            // space.
            double shiftedX = round(round(x * shifted.xzScale(), floatMode) + evalCached(inputs[0], x, y, z), floatMode);
            double shiftedY = round(round(y * shifted.yScale(), floatMode) + evalCached(inputs[1], x, y, z), floatMode);
            double shiftedZ = round(round(z * shifted.xzScale(), floatMode) + evalCached(inputs[2], x, y, z), floatMode);
            return sampleNoiseScaled(fieldForm.noises.get(shifted.noiseIndex()), shiftedX, shiftedY, shiftedZ, floatMode);
        } else if (node instanceof FieldForm.WeirdScaled weirdScaled) {
            double inputValue = evalCached(inputs[0], x, y, z);
            // The rarity factor both stretches the sampled coordinates and scales the result.
            // TYPE1 with input 0.2 gives 1.5, so the noise is sampled at x / 1.5 and the result is
            // 1.5 times its absolute value.
            double rarity = weirdScaled.rarity() == FieldForm.RarityKind.TYPE1
                    ? rarityFactorType1(inputValue) : rarityFactorType2(inputValue);
            return round(rarity * Math.abs(
                    sampleNoiseScaled(fieldForm.noises.get(weirdScaled.noiseIndex()),
                            round(x / rarity, floatMode), round(y / rarity, floatMode), round(z / rarity, floatMode),
                            floatMode)), floatMode);
        } else if (node instanceof FieldForm.IntervalSelect selector) {
            double inputValue = evalCached(inputs[0], x, y, z);
            double[] bounds = selector.thresholds();
            // Picks the first threshold the input lies below. Thresholds {0, 0.5} with input 0.3
            // select inputs[2], the second function, and input 0.7 falls through to the last
            // child.
            for (int boundIndex = 0; boundIndex < bounds.length; ++boundIndex) {
                if (inputValue < bounds[boundIndex]) {
                    return evalCached(inputs[1 + boundIndex], x, y, z);
                }
            }
            return evalCached(inputs[inputs.length - 1], x, y, z);
        } else if (node instanceof FieldForm.Cache2D) {
            // Cache2D only passes its input through; its memoization comes from evalCached when
            // the slot is cacheable.
            return evalCached(inputs[0], x, y, z);
        } else if (node instanceof FieldForm.FlatCache) {
            // During surface searches the input is read at the 4-block-aligned column with Y = 0,
            // bypassing the per-pass memo so nodes shared with the exact column keep their values.
            if (surfaceCaching && flatCacheEnabled) {
                boolean wasActive = cacheActive;
                cacheActive = false;
                try {
                    // x & ~3 rounds down to a multiple of 4, including for negatives: 7 gives 4
                    // and -5 gives -8.
                    return evalCached(inputs[0], x & ~3, 0, z & ~3);
                } finally {
                    // Restored so that later evaluations in this pass use the memo again.
                    cacheActive = wasActive;
                }
            }
            // Outside surface searches, or with flatCacheEnabled off, the input is read at the
            // exact position.
            return evalCached(inputs[0], x, y, z);
        } else if (node instanceof FieldForm.Interp) {
            // A marker stamped in the current pass returns its interpolated value
            return (markerActive && markerStamps[index] == markerStamp)
                    ? markerValues[index]
                    : evalCached(inputs[0], x, y, z);
        } else if (node instanceof FieldForm.Blended blended) {
            return evalBlended(blended, x, y, z);
        } else if (node instanceof FieldForm.ZCoord) {
            // Z is clamped to ±3E07.
            return clampValue(z, -3E07, 3E07);
        }
        // Nodes of any kind not handled above are evaluated as splines through their compiled
        // CSpline.
        return evalSpline(splines[index], x, y, z);
    }

    /**
     * Blended noise: a main noise selects a blend factor between a min-limit and a
     * max-limit noise; limits that the factor fully excludes are not sampled.
     */
    private double evalBlended(FieldForm.Blended blended, int x, int y, int z) {
        // Only the first Perlin state of each of the three noises is used.
        FieldForm.PerlinState mainState = fieldForm.noises.get(blended.main()).first;
        FieldForm.PerlinState minLimit = fieldForm.noises.get(blended.minLimit()).first;
        FieldForm.PerlinState maxLimit = fieldForm.noises.get(blended.maxLimit()).first;
        boolean floatMode = this.floatMode;
        // The limit noises sample at the multiplied coordinates; the main noise divides those
        // further by xzFactor and yFactor.
        double scaledX = round(x * blended.xzMultiplier(), floatMode);
        double scaledY = round(y * blended.yMultiplier(), floatMode);
        double scaledZ = round(z * blended.xzMultiplier(), floatMode);
        double mainX = round(scaledX / blended.xzFactor(), floatMode);
        double mainY = round(scaledY / blended.yFactor(), floatMode);
        double mainZ = round(scaledZ / blended.xzFactor(), floatMode);
        // Smear scale for the Y smearing in sampleOctave, taken from yMultiplier; the main noise's
        // copy is further divided by yFactor.
        double smear = round(blended.yMultiplier() * blended.smearScaleMultiplier(), floatMode);
        double mainSmear = round(smear / blended.yFactor(), floatMode);
        double mainNoise = 0.0;
        double amp = 1.0;
        // Octaves run from the last index down, with amp starting at 1 and halving each step. The
        // last octave samples at full scale with weight 1, the one before at half scale with
        // weight 2, and so on.
        for (int octave = 0; octave < mainState.perm.length; ++octave) {
            int octaveIndex = mainState.perm.length - 1 - octave;
            if (mainState.perm[octaveIndex] != null) {
                mainNoise = round(mainNoise + round(sampleOctave(mainState, octaveIndex,
                        wrapPeriodChecked(round(mainX * amp, floatMode), floatMode),
                        wrapPeriodChecked(round(mainY * amp, floatMode), floatMode),
                        wrapPeriodChecked(round(mainZ * amp, floatMode), floatMode),
                        round(mainSmear * amp, floatMode), round(mainY * amp, floatMode), floatMode) / amp,
                        floatMode), floatMode);
            }
            amp /= 2.0;
        }

        // Maps the main noise to a blend weight of (main / 10 + 1) / 2: main -10 gives 0, 0 gives
        // 0.5, and 10 gives 1.
        double blend = round(round(round(mainNoise / 10.0, floatMode) + 1.0, floatMode) / 2.0, floatMode);
        // At a weight of 1 or more only the max noise contributes, and at 0 or less only the min
        // noise, so the excluded noise is not sampled.
        boolean minRetired = blend >= 1.0;
        boolean maxRetired = blend <= 0.0;
        double minNoise = 0.0;
        double maxNoise = 0.0;
        amp = 1.0;
        // The octave count comes from minLimit and is used for maxLimit as well, so maxLimit needs
        // at least as many octave slots.
        for (int level = 0; level < minLimit.perm.length; ++level) {
            int levelIndex = minLimit.perm.length - 1 - level;
            double limitX = wrapPeriodChecked(round(scaledX * amp, floatMode), floatMode);
            double limitY = wrapPeriodChecked(round(scaledY * amp, floatMode), floatMode);
            double limitZ = wrapPeriodChecked(round(scaledZ * amp, floatMode), floatMode);
            double limitSmear = round(smear * amp, floatMode);
            if (!minRetired && minLimit.perm[levelIndex] != null) {
                minNoise = round(minNoise + round(sampleOctave(minLimit, levelIndex, limitX, limitY, limitZ,
                        limitSmear, round(scaledY * amp, floatMode), floatMode) / amp, floatMode), floatMode);
            }
            if (!maxRetired && maxLimit.perm[levelIndex] != null) {
                maxNoise = round(maxNoise + round(sampleOctave(maxLimit, levelIndex, limitX, limitY, limitZ,
                        limitSmear, round(scaledY * amp, floatMode), floatMode) / amp, floatMode), floatMode);
            }
            amp /= 2.0;
        }
        double blendClamped = clampValue(blend, 0.0, 1.0);
        double minScaled = round(minNoise / 512.0, floatMode);
        // Interpolates between min/512 and max/512 by the clamped weight, then divides by 128. For
        // example, weight 0.25 with min 512 and max 1536 gives (1 + 0.25 * 2) / 128 = 1.5 / 128.
        return round(round(minScaled + round(blendClamped * round(round(maxNoise / 512.0, floatMode) - minScaled,
                floatMode), floatMode), floatMode) / 128.0, floatMode);
    }

    /**
     * Samples one octave with Y smearing: when {@code noiseYScale} is non-zero the
     * Y fraction is shifted down by a multiple of it, limited by {@code yLimit}.
     */
    private static double sampleOctave(FieldForm.PerlinState octaveState, int index,
                                       double x, double y, double z, double noiseYScale, double yLimit,
                                       boolean floatMode) {
        // Adds the octave's offsets, then splits each coordinate into an integer cell and a
        // fraction in [0, 1).
        double xValue = round(x + octaveState.xo[index], floatMode);
        double yValue = round(y + octaveState.yo[index], floatMode);
        double zValue = round(z + octaveState.zo[index], floatMode);
        int floorX = floorToInt(xValue);
        int floorY = floorToInt(yValue);
        int floorZ = floorToInt(zValue);
        xValue = round(xValue - floorX, floatMode);
        yValue = round(yValue - floorY, floatMode);
        zValue = round(zValue - floorZ, floatMode);
        double shiftY = 0.0;
        if (noiseYScale != 0.0) {
            // yLimit replaces the fraction only when yLimit is non-negative and smaller than it.
            double limitedY = yLimit >= 0.0 && yLimit < yValue ? yLimit : yValue;
            // Snaps the fraction down to a multiple of noiseYScale, with 1e-07 added before
            // flooring. Fraction 0.7, scale 0.25 and yLimit -1 give floor(2.8) = 2 and shiftY 0.5,
            // so the gradients see 0.2.
            shiftY = round((floatMode
                    ? Math.floor(round(round(limitedY / noiseYScale, floatMode) + 1e-07, floatMode))
                    : floorToLong(limitedY / noiseYScale + 1e-07)) * noiseYScale, floatMode);
        }
        // The gradient dots use the shifted Y, but the fade weight uses the unshifted yValue.
        return sampleOctaveGradient(octaveState.perm[index], floorX, floorY, floorZ,
                xValue, round(yValue - shiftY, floatMode), zValue, yValue, floatMode);
    }

    private static double sampleOctaveGradient(int[] perm, int floorX, int floorY, int floorZ,
                                               double xValue, double shiftedY, double zValue, double yValue,
                                               boolean floatMode) {
        // Hashes the cell corners through perm with each index masked to 0..255, X first, then Y,
        // then Z; perm therefore needs at least 256 entries.
        int h0 = perm[floorX & 0xff];
        int h1 = perm[floorX + 1 & 0xff];
        int h00 = perm[h0 + floorY & 0xff];
        int h01 = perm[h0 + floorY + 1 & 0xff];
        int h10 = perm[h1 + floorY & 0xff];
        int h11 = perm[h1 + floorY + 1 & 0xff];
        double v000 = gradientDot(perm[h00 + floorZ & 0xff], xValue, shiftedY, zValue, floatMode);
        double v100 = gradientDot(perm[h10 + floorZ & 0xff], round(xValue - 1.0, floatMode), shiftedY, zValue, floatMode);
        double v010 = gradientDot(perm[h01 + floorZ & 0xff], xValue, round(shiftedY - 1.0, floatMode), zValue, floatMode);
        double v110 = gradientDot(perm[h11 + floorZ & 0xff], round(xValue - 1.0, floatMode),
                round(shiftedY - 1.0, floatMode), zValue, floatMode);
        double v001 = gradientDot(perm[h00 + floorZ + 1 & 0xff], xValue, shiftedY, round(zValue - 1.0, floatMode), floatMode);
        double v101 = gradientDot(perm[h10 + floorZ + 1 & 0xff], round(xValue - 1.0, floatMode), shiftedY,
                round(zValue - 1.0, floatMode), floatMode);
        double v011 = gradientDot(perm[h01 + floorZ + 1 & 0xff], xValue, round(shiftedY - 1.0, floatMode),
                round(zValue - 1.0, floatMode), floatMode);
        double v111 = gradientDot(perm[h11 + floorZ + 1 & 0xff], round(xValue - 1.0, floatMode),
                round(shiftedY - 1.0, floatMode), round(zValue - 1.0, floatMode), floatMode);
        // The interpolation weights are the fade curve of the fractions, so the eight corner dot
        // products blend smoothly across the cell.
        double ux = fadeCurve(xValue, floatMode);
        double uy = fadeCurve(yValue, floatMode);
        double uz = fadeCurve(zValue, floatMode);
        return trilerp(ux, uy, uz, v000, v100, v010, v110, v001, v101, v011, v111, floatMode);
    }

    private double evalSpline(CSpline spline, int x, int y, int z) {
        // Spline math is done in float: the coordinate, locations, point values and derivatives
        // are all floats.
        float coordinate = (float) evalCached(spline.coordinate, x, y, z);
        float[] locations = spline.locations;
        int pointCount = locations.length;
        int segment = findSegment(locations, coordinate);
        // Before the first location the spline extends linearly with the first derivative.
        // Locations {-1, 0, 1} and coordinate -2 give value0 + derivative0 * -1.
        if (segment < 0) {
            return evalSplineValue(spline, 0, x, y, z) + spline.derivatives[0] * (coordinate - locations[0]);
        }
        // At or beyond the last location the spline extends linearly from the last point; exactly
        // at that location it returns the point's value.
        if (segment == pointCount - 1) {
            return evalSplineValue(spline, pointCount - 1, x, y, z) + spline.derivatives[pointCount - 1] * (coordinate - locations[pointCount - 1]);
        }
        float leftLocation = locations[segment];
        float rightLocation = locations[segment + 1];
        // Coordinate 0.5 between locations 0 and 1 gives segment 1 and delta 0.5.
        float delta = (coordinate - leftLocation) / (rightLocation - leftLocation);
        float leftValue = evalSplineValue(spline, segment, x, y, z);
        float rightValue = evalSplineValue(spline, segment + 1, x, y, z);
        float leftDerivative = spline.derivatives[segment];
        float rightDerivative = spline.derivatives[segment + 1];
        float span = rightLocation - leftLocation;
        // Cubic Hermite segment, computed in float
        return lerpFloat(delta, leftValue, rightValue) + delta * (1.0F - delta)
                * lerpFloat(delta, leftDerivative * span - (rightValue - leftValue),
                -rightDerivative * span + (rightValue - leftValue));
    }

    /**
     * Binary search for the rightmost location &lt;= {@code coordinate};
     * returns -1 when the coordinate precedes the first location.
     */
    static int findSegment(float[] locations, float coordinate) {
        // Example with {-1, 0, 1} and 0.5: middle 1 (0 <= 0.5) moves low to 2, then middle 2 (1 >
        // 0.5) ends the search, giving 1. A coordinate equal to a location returns that location's
        // index.
        int low = 0;
        int remaining = locations.length;
        while (remaining > 0) {
            int half = remaining / 2;
            int middle = low + half;
            if (coordinate < locations[middle]) {
                remaining = half;
            } else {
                low = middle + 1;
                remaining -= half + 1;
            }
        }
        return low - 1;
    }

    private float evalSplineValue(CSpline spline, int pointIndex, int x, int y, int z) {
        CSpline nested = spline.nestedSplines[pointIndex];
        // A nested spline is evaluated at the same block position, and its result is narrowed to
        // float.
        return nested == null ? spline.constantValues[pointIndex] : (float) evalSpline(nested, x, y, z);
    }

    private static float lerpFloat(float delta, float low, float high) {
        return low + delta * (high - low);
    }

    /** Samples a noise in double precision. */
    static double sampleNoise(FieldForm.NoiseState state, double x, double y, double z) {
        return sampleNoiseScaled(state, x, y, z, false);
    }

    static double sampleNoiseScaled(FieldForm.NoiseState state, double x, double y, double z,
                                    boolean floatPrecision) {
        // The first sampler alone is the result unless the noise is normal. A normal noise adds a
        // second sampler at coordinates multiplied by secondNoiseScale, then multiplies the sum by
        // valueFactor.
        double result = samplePerlin(state.first, round(x, floatPrecision), round(y, floatPrecision),
                round(z, floatPrecision), floatPrecision);
        if (!state.normal) {
            return result;
        }
        return round(round(result + samplePerlin(state.second, round(x * secondNoiseScale, floatPrecision),
                round(y * secondNoiseScale, floatPrecision), round(z * secondNoiseScale, floatPrecision),
                floatPrecision), floatPrecision) * state.valueFactor, floatPrecision);
    }

    /** Rounds to float precision iff {@code floatMode}. */
    private static double round(double v, boolean floatMode) {
        return floatMode ? (float) v : v;
    }

    private static double samplePerlin(FieldForm.PerlinState perlinState, double x, double y, double z, boolean floatMode) {
        double inputFactor = perlinState.lowestFreqInputFactor;
        double valueFactor = perlinState.lowestFreqValueFactor;
        double result = 0.0;
        // Octave i samples at lowestFreqInputFactor * 2^i and is weighted by amplitudes[i] *
        // lowestFreqValueFactor / 2^i. Octaves with a null perm are skipped, but the factors still
        // advance, so later octaves keep their frequencies.
        for (int i = 0; i < perlinState.amplitudes.length; ++i) {
            if (perlinState.perm[i] != null) {
                result = round(result + round(round(perlinState.amplitudes[i] * valueFactor, floatMode)
                        * sampleGradientCell(perlinState.perm[i], perlinState.xo[i], perlinState.yo[i], perlinState.zo[i],
                        wrapPeriodChecked(round(x * inputFactor, floatMode), floatMode),
                        wrapPeriodChecked(round(y * inputFactor, floatMode), floatMode),
                        wrapPeriodChecked(round(z * inputFactor, floatMode), floatMode), floatMode), floatMode), floatMode);
            }
            inputFactor *= 2.0;
            valueFactor /= 2.0;
        }
        return result;
    }

    /** Folds a coordinate into the wrap period in double precision. */
    static double wrapPeriod(double value) {
        return wrapPeriodChecked(value, false);
    }

    static double wrapPeriodChecked(double value, boolean floatMode) {
        // Subtracts the nearest multiple of the period, chosen by floor(v / period + 0.5). A value
        // of 1.5 periods becomes -0.5 periods, so results lie in [-period/2, period/2).
        return round(value - (floatMode
                ? Math.floor(round(round(value / wrapPeriod, floatMode) + 0.5, floatMode))
                : floorToLong(value / wrapPeriod + 0.5)) * wrapPeriod, floatMode);
    }

    private static long floorToLong(double v) {
        // The cast truncates toward zero, so a negative value with a fraction is lowered by one:
        // -2.5 truncates to -2 and becomes -3, while 2.5 stays 2.
        long truncated = (long) v;
        return v < truncated ? truncated - 1L : truncated;
    }

    /**
     * Same corner hashing and blending as sampleOctaveGradient, but without Y smearing: the
     * fractions are used unchanged for both the dot products and the fade.
     */
    private static double sampleGradientCell(int[] perm, double xo, double yo, double zo, double inputX, double inputY,
                                             double inputZ, boolean floatMode) {
        double xValue = round(inputX + xo, floatMode);
        double yValue = round(inputY + yo, floatMode);
        double zValue = round(inputZ + zo, floatMode);
        int floorX = floorToInt(xValue);
        int floorY = floorToInt(yValue);
        int floorZ = floorToInt(zValue);
        xValue = round(xValue - floorX, floatMode);
        yValue = round(yValue - floorY, floatMode);
        zValue = round(zValue - floorZ, floatMode);
        int h0 = perm[floorX & 0xff];
        int h1 = perm[floorX + 1 & 0xff];
        int h00 = perm[h0 + floorY & 0xff];
        int h01 = perm[h0 + floorY + 1 & 0xff];
        int h10 = perm[h1 + floorY & 0xff];
        int h11 = perm[h1 + floorY + 1 & 0xff];
        double v000 = gradientDot(perm[h00 + floorZ & 0xff], xValue, yValue, zValue, floatMode);
        double v100 = gradientDot(perm[h10 + floorZ & 0xff], round(xValue - 1.0, floatMode), yValue, zValue, floatMode);
        double v010 = gradientDot(perm[h01 + floorZ & 0xff], xValue, round(yValue - 1.0, floatMode), zValue, floatMode);
        double v110 = gradientDot(perm[h11 + floorZ & 0xff], round(xValue - 1.0, floatMode),
                round(yValue - 1.0, floatMode), zValue, floatMode);
        double v001 = gradientDot(perm[h00 + floorZ + 1 & 0xff], xValue, yValue, round(zValue - 1.0, floatMode), floatMode);
        double v101 = gradientDot(perm[h10 + floorZ + 1 & 0xff], round(xValue - 1.0, floatMode), yValue,
                round(zValue - 1.0, floatMode), floatMode);
        double v011 = gradientDot(perm[h01 + floorZ + 1 & 0xff], xValue, round(yValue - 1.0, floatMode),
                round(zValue - 1.0, floatMode), floatMode);
        double v111 = gradientDot(perm[h11 + floorZ + 1 & 0xff], round(xValue - 1.0, floatMode),
                round(yValue - 1.0, floatMode), round(zValue - 1.0, floatMode), floatMode);
        double ux = fadeCurve(xValue, floatMode);
        double uy = fadeCurve(yValue, floatMode);
        double uz = fadeCurve(zValue, floatMode);
        return trilerp(ux, uy, uz, v000, v100, v010, v110, v001, v101, v011, v111, floatMode);
    }

    private static int floorToInt(double v) {
        // Same floor rule as floorToLong, but for int: -0.25 gives -1, and 3.0 stays 3.
        int floored = (int) v;
        return v < floored ? floored - 1 : floored;
    }

    private static double gradientDot(int hash, double x, double y, double z, boolean floatMode) {
        // The low four hash bits choose one of the 16 gradient rows, and the result is that row's
        // dot product with the corner-relative offset, narrowed after each step in floatMode.
        int[] gradient = GRADIENTS[hash & 0xf];
        return round(round(round(gradient[0] * x, floatMode) + round(gradient[1] * y, floatMode), floatMode)
                + round(gradient[2] * z, floatMode), floatMode);
    }

    /** Perlin fade curve 6t^5 - 15t^4 + 10t^3. */
    private static double fadeCurve(double t, boolean floatMode) {
        // Computed as t^3 * (t * (6t - 15) + 10). The curve maps 0 to 0 and 1 to 1, and t 0.5
        // gives 0.125 * 4 = 0.5.
        return round(round(round(round(t * t, floatMode) * t, floatMode)
                * round(round(t * round(round(t * 6.0, floatMode) - 15.0, floatMode), floatMode) + 10.0, floatMode),
                floatMode), floatMode);
    }

    private static double lerpChecked(double delta, double start, double end, boolean floatMode) {
        // In floatMode the weighted form start*(1-d) + end*d is used, with each product narrowed;
        // double mode uses lerp's a + d(b - a) form. The two forms can differ in the last bits.
        return floatMode
                ? round(round(start * round(1.0 - delta, floatMode), floatMode) + round(end * delta, floatMode), floatMode)
                : lerp(delta, start, end);
    }

    private static double trilerp(double dx, double dy, double dz, double d000, double d100, double d010, double d110,
                                  double d001, double d101, double d011, double d111, boolean floatMode) {
        // Interpolates along X first for each Y/Z pair, then along Y, then along Z; the digits in
        // each d name give the corner's x, y and z bits.
        double x00 = lerpChecked(dx, d000, d100, floatMode);
        double x10 = lerpChecked(dx, d010, d110, floatMode);
        double x01 = lerpChecked(dx, d001, d101, floatMode);
        double x11 = lerpChecked(dx, d011, d111, floatMode);
        return lerpChecked(dz, lerpChecked(dy, x00, x10, floatMode), lerpChecked(dy, x01, x11, floatMode), floatMode);
    }

    private static double rarityFactorType1(double input) {
        // Four steps over ascending bounds: below -0.5 gives 0.75, below 0 gives 1, below 0.5
        // gives 1.5, and anything else gives 2. An input exactly on a bound takes the higher step.
        if (input < -0.5) {
            return 0.75;
        }
        if (input < 0.0) {
            return 1.0;
        }
        if (input < 0.5) {
            return 1.5;
        }
        return 2.0;
    }

    private static double rarityFactorType2(double input) {
        // Five steps: below -0.75 gives 0.5, below -0.5 gives 0.75, below 0.5 gives 1, below 0.75
        // gives 2, and anything else gives 3.
        if (input < -0.75) {
            return 0.5;
        }
        if (input < -0.5) {
            return 0.75;
        }
        if (input < 0.5) {
            return 1.0;
        }
        if (input < 0.75) {
            return 2.0;
        }
        return 3.0;
    }

    private static double clampValue(double value, double min, double max) {
        // Values below min give min, and Math.min caps the rest at max. NaN is not less than min
        // and Math.min returns NaN, so NaN passes through.
        return value < min ? min : Math.min(value, max);
    }

    /** Compiled spline: point values split into constants and nested splines. */
    private static final class CSpline {
        /**
         * Slot index of the coordinate node, read through evalCached, so a cacheable coordinate is
         * memoized.
         */
        final int coordinate;
        /**
         * Point locations searched by findSegment. evalSpline pairs each with the derivative and
         * value at the same index and expects the locations in ascending order.
         */
        final float[] locations;
        final float[] derivatives;
        final float[] constantValues;
        final CSpline[] nestedSplines; // null for constants

        CSpline(int coordinate, float[] locations, float[] derivatives, float[] constantValues, CSpline[] nestedSplines) {
            this.coordinate = coordinate;
            this.locations = locations;
            this.derivatives = derivatives;
            this.constantValues = constantValues;
            this.nestedSplines = nestedSplines;
        }
    }
}
