package dev.pritavan.core.river;
import dev.pritavan.core.grid.LowResGrid;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

/**
 * Holder of tuning constants and shared counters. The private constructor keeps it from being
 * instantiated.
 */
public final class NetworkTracer {

    // Offsets of the eight neighbouring cells, walked counter-clockwise from +x.
    private static final int[] NEIGHBOR_DX = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Must stay the same length as NEIGHBOR_DX and paired by index. Index i and i + 4 are opposite
     * directions. Even indices are the four axis neighbours and odd indices the diagonals.
     */
    private static final int[] NEIGHBOR_DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    private static final double EPSILON = 0.001;
    private static final int CELL_SIZE = 64;
    private static final double BASE_WIDTH = 1.0;
    private static final double MAX_DEPTH_RATIO = 6.0;
    private static final double MIN_SEGMENT_LENGTH = 2.0;
    private static final double UNIT = 1.0;
    private static final double CONFINE_FACTOR = 2.0;
    private static final double SMOOTH_RADIUS = 5.0;
    private static final double MEANDER_LIMIT = 40.0;
    private static final double SNAP_DISTANCE = 4.0;
    private static final double MAX_SLOPE = 6.0;
    private static final double MIN_SLOPE = 3.0;
    private static final double FOLLOW_RANGE = 4.0;
    private static final double EMIT_SPACING = 8.0;
    private static final double TAPER_FACTOR = 2.0;
    private static final double FLOOR_OFFSET = 2.0;

    private static final int PROBE_COUNT = 4;
    private static final int PROBE_STEPS = 4;

    private static final double SEARCH_RADIUS = 8.0;
    private static final double SEARCH_SPAN = 24.0;
    private static final int MIN_BRANCH_ORDER = 2;

    private static final int MIN_SOURCE_ORDER = 1;
    private static final double SOURCE_WEIGHT = 1.0;

    private static final int DRAINAGE_STEPS = 4;
    private static final int DRAINAGE_BATCH = 4;
    private static final int DRAINAGE_WINDOW = 24;
    private static final int DRAINAGE_ORDER = 1;
    private static final int DRAINAGE_MIN = 2;

    /**
     * Each thread gets its own ten-element array, indexed by SLOT_0 to SLOT_9. Any new slot
     * constant must stay below 10.
     */
    private static final ThreadLocal<int[]> SCRATCH_INTS = ThreadLocal.withInitial(() -> new int[10]);
    private static final int SLOT_0 = 0;
    private static final int SLOT_1 = 1;
    private static final int SLOT_2 = 2;
    private static final int SLOT_3 = 3;
    private static final int SLOT_4 = 4;
    private static final int SLOT_5 = 5;
    private static final int SLOT_6 = 6;
    private static final int SLOT_7 = 7;
    private static final int SLOT_8 = 8;
    private static final int SLOT_9 = 9;

    /**
     * Boolean.getBoolean is true only for the value "true", in any case. It is read once at class
     * load, so setting the property later has no effect.
     */
    private static final boolean MOUTH_SINGLE_ENABLED = Boolean.getBoolean("pritavan.mouthsingle");

    private static final boolean LEGACY_SHAPING_ENABLED = Boolean.getBoolean("pritavan.legacyshaping");

    private static final double SHAPE_RATIO = 0.25;
    private static final int SHAPE_GRID = 16;

    private static final int SHAPE_SPAN = 24;
    private static final int SHAPE_WINDOW = 24;
    private static final double SHAPE_WIDTH = 8.0;
    private static final int SHAPE_STEPS = 8;
    private static final int SHAPE_PASSES = 5;
    private static final double SHAPE_LENGTH = 24.0;
    private static final double SHAPE_BIAS = 3.0;
    private static final int SHAPE_ORDER = 2;
    private static final double SHAPE_LIMIT = 32.0;
    /**
     * lakeTraceRange() runs during static initialisation. Non-constant fields declared further
     * down, such as the counter arrays and maps, still hold null or zero while it runs.
     * Compile-time constants like TABLE_SIZE are already usable.
     */
    private static final int[] LOOKUP_TABLE_ONE = lakeTraceRange();

    private static final int TABLE_SIZE = 96;
    private static final int[] DUMP_TABLE = segDumpRange();
    private static final double HALF_WEIGHT = 0.5;
    private static final double HALF_BLEND = 0.5;
    private static final double BLEND_FACTOR = 1.5;

    private static final boolean DEEP_DIAG_ENABLED = Boolean.getBoolean("pritavan.deepdiag");
    /**
     * Seven slots, indexed by COUNTER_SNAP to COUNTER_BAND (0 to 6). STAGE_NAMES must keep the
     * same order and length.
     */
    private static final AtomicLongArray STAGE_COUNTERS = new AtomicLongArray(7);

    private static final int COUNTER_SNAP = 0;
    private static final int COUNTER_FOLLOW = 1;
    private static final int COUNTER_MEANDER = 2;
    private static final int COUNTER_CONFINE = 3;
    private static final int COUNTER_SMOOTH = 4;
    private static final int COUNTER_EMIT = 5;
    private static final int COUNTER_BAND = 6;

    private static final String[] STAGE_NAMES = {"snap", "followGround", "meander", "confine", "smooth", "emit", "band"};
    private static final AtomicLong TOTAL_COUNTER = new AtomicLong();

    /**
     * Eight slots per thread, as many as there are FLOOD_* indices.
     */
    private static final ThreadLocal<long[]> SCRATCH_LONGS = ThreadLocal.withInitial(() -> new long[8]);

    private static final int FLOOD_BFS = 0;
    private static final int FLOOD_BORDER = 1;
    private static final int FLOOD_PROBES = 2;
    private static final int FLOOD_REDETECT = 3;
    private static final int FLOOD_POOL = 4;
    private static final int FLOOD_FILL = 5;
    private static final int FLOOD_EMIT = 6;
    private static final int FLOOD_WARM = 7;

    /**
     * Entry order must match the FLOOD_* indices 0 to 7.
     */
    private static final String[] FLOOD_STAGE_NAMES = {"bfs+qualify", "borderPre", "probes", "redetect", "poolAt", "flood", "emit", "floodWarm"};
    private static final double LAKE_RATIO_A = 6.0;
    private static final double LAKE_RATIO_B = 3.0;
    private static final double LAKE_RATIO_C = 2.0;
    private static final double LAKE_RATIO_D = 1.5;
    private static final double LAKE_RATIO_E = 2.0;
    /**
     * Falls back to 1024 when the property is missing or not an integer. The result is widened to
     * double.
     */
    private static final double LAKE_MIN_AREA = Integer.getInteger("pritavan.lakeminarea", 1024);
    private static final double LAKE_RATIO_F = 3.0;
    private static final double LAKE_RATIO_G = 4.0;
    private static final double LAKE_RATIO_H = 4.0;
    private static final int LAKE_SPAN = 48;
    private static final int LAKE_ORDER = 2;
    private static final double LAKE_RATIO_I = 4.0;
    private static final int LAKE_THIN_BAND = Integer.getInteger("pritavan.lakethinband", 8);
    /**
     * The property is given in tenths, so the default 20 gives 2.0. Dividing by 10.0 keeps the
     * fraction, where integer division would drop it.
     */
    private static final double LAKE_THIN_SOFTNESS = Integer.getInteger("pritavan.lakethinsoft", 20) / 10.0;
    private static final double LAKE_RATIO_J = 5.0;
    private static final int LAKE_STEPS = 8;
    private static final int HASH_PRIME = 107749;
    private static final int HASH_ORDER = 2;
    private static final double CALC_SCALE = 16.0;

    private static final double CALC_TOLERANCE = 0.03;
    private static final int CALC_PASSES = 3;
    private static final double CALC_WEIGHT = 0.3;
    private static final int CALC_ORDER = 6;
    private static final double CALC_UNIT = 1.0;
    private static final double CALC_HALF = 0.5;
    private static final double CALC_LIMIT = 3.5;
    private static final double CALC_BIAS = 3.0;
    private static final double CALC_BASE = 1.0;
    private static final double CALC_SPAN = 12.0;

    private static final boolean LEGACY_SEA_TAIL_ENABLED = Boolean.getBoolean("pritavan.legacyseatail");

    /**
     * Unlike the other switches, this is on whenever the property is present, even with the value
     * "false".
     */
    private static final boolean INDEX_CHECK_ENABLED = System.getProperty("pritavan.indexcheck") != null;

    private static final boolean DEAD_END_AUDIT_ENABLED = Boolean.getBoolean("pritavan.deadendaudit");
    private static final int AUDIT_LIMIT = 48;
    private static final double AUDIT_SCALE = 8.0;

    private static final boolean CALIBRATION_DIAG_ENABLED = Boolean.getBoolean("pritavan.caldiag");
    private static final AtomicLongArray DIAG_COUNTERS = new AtomicLongArray(3);

    /**
     * Nine slots per thread, indexed by DIAG_SLOT_A to DIAG_SLOT_I (0 to 8).
     */
    private static final ThreadLocal<AtomicLongArray> SCRATCH_COUNTERS = ThreadLocal.withInitial(() -> new AtomicLongArray(9));

    private static final int DIAG_SLOT_A = 0;
    private static final int DIAG_SLOT_B = 1;
    private static final int DIAG_SLOT_C = 2;
    private static final int DIAG_SLOT_D = 3;
    private static final int DIAG_SLOT_E = 4;
    private static final int DIAG_SLOT_F = 5;
    private static final int DIAG_SLOT_G = 6;
    private static final int DIAG_SLOT_H = 7;
    private static final int DIAG_SLOT_I = 8;

    private static final int DIAG_MASK = 16;

    private static final int NO_VALUE = -1;
    private static final double DIAG_SCALE = 4.0;

    /**
     * LongAdder keeps concurrent increments cheap. sum() read during updates is not an atomic
     * snapshot.
     */
    static final LongAdder sampleCount = new LongAdder();

    /**
     * Bit 62 is the highest bit below the sign bit, so a long with it set stays positive (1L << 62
     * = 4611686018427387904).
     */
    private static final long FLAG_BIT = 1L << 62;
    private static final double SEA_RATIO_A = 2.0;
    private static final double SEA_RATIO_B = 12.0;
    private static final double SEA_SPAN = 48.0;
    private static final double SEA_FRACTION = 0.25;

    private static final double SEA_WIDTH = 16.0;
    private static final double SEA_THRESHOLD = 0.12;
    private static final double SEA_WEIGHT = 0.30;
    private static final double SEA_BLEND = 0.15;
    private static final double SEA_TAPER = 0.25;
    private static final double SEA_FALLOFF = 0.18;
    private static final double SEA_LIMIT = 2.5;
    private static final double SEA_SCALE = 64.0;

    private static final double SEA_STEP = 0.04;

    private static final int SEA_SAMPLES = 32;

    private static final double SEA_EXTENT = 64.0;
    private static final double SEA_RANGE = 32.0;
    private static final double SEA_EPSILON = 0.03;
    private static final double SEA_DEPTH = 2.0;
    private static final int SEA_ORDER_A = 2;
    private static final int SEA_ORDER_B = 3;

    private static final boolean LEGACY_SEA_END = Boolean.getBoolean("pritavan.legacyseaend");

    private static final int END_SLOT_A = 0;

    private static final int END_SLOT_B = 4;

    private static final int END_SLOT_C = 5;

    private static final int END_SLOT_D = 6;

    /**
     * Weak keys let an entry vanish once its grid is no longer strongly referenced. The wrapper
     * locks single calls only. Check-then-put sequences and iteration must synchronize on the map
     * itself.
     */
    private static final Map<LowResGrid, AtomicIntegerArray> GRID_COUNTERS = Collections.synchronizedMap(new WeakHashMap<>());

    private static final double GRID_SCALE = 4.0;

    private NetworkTracer() {
    }
}
