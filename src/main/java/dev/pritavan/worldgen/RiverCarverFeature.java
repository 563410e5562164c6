package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;
import dev.pritavan.worldgen.bank.BankStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class RiverCarverFeature extends Feature<NoneFeatureConfiguration> {

    private static final boolean DEBUG = false;

    private static final double BANK_BLEND = 0.15;
    private static final double UNIT_SCALE = 1.0;
    private static final int CHUNK_SIZE = 16;
    private static final int BANK_WIDTH = 4;
    private static final int MAX_SEARCH_DEPTH = 20;

    private static final double channelMargin = 3.0;

    private static final double depthScale = 2.0;

    private static final int EDGE_SPAN = 3;

    private static final int maxRadius = 3;

    private static final double searchRadius = 16.0;

    private static final int maxDepth = 6;

    private static final boolean carveWater = true;

    private static final int maxHeightOffset = 24;

    private static final double slopeLimit = 1.0;

    /** Cardinal neighbor offsets. */
    private static final int[][] CARDINAL_DIRS2 = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Column cache, keyed by chunk; the oldest entries are evicted first. */
    private static final int MAX_CACHED_COLUMNS = 192;
    private static final Map<Long, BlockState[]> columnCache = new ConcurrentHashMap<>();
    /**
     * Keys in first-insertion order, used as the eviction order.
     */
    private static final Queue<Long> cacheOrder = new ConcurrentLinkedQueue<>();
    /**
     * Holds the ServerLevel whose chunks are currently in columnCache.
     */
    private static volatile Object cachedLevel;

    private static final ThreadLocal<long[]> stageStartNanos = ThreadLocal.withInitial(() -> new long[1]);
    private static final int SEARCH_SPAN = 24;
    /** Per-thread area as [minX, maxX, minZ, maxZ]; null means unbounded. */
    private static final ThreadLocal<int[]> threadBounds = new ThreadLocal<>();
    private static final int SMOOTH_PASSES = 8;
    private static final int NEIGHBOR_RADIUS = 3;
    private static final int DRAIN_STEPS = 4;
    private static final int BED_STEPS = 4;
    private static final int WIDEN_RADIUS = 3;
    private static final ThreadLocal<HashMap<Long, Integer>> tileValues = ThreadLocal.withInitial(HashMap::new);
    private static final int FILL_RADIUS = 3;
    private static final int FILL_PASSES = 3;
    private static final int MAX_DROP = 6;
    private static final int MIN_RUN = 5;
    private static final double FALLOFF_DISTANCE = 16.0;
    private static final int RIM_HEIGHT = 14;
    private static final int MAX_RISE = 24;
    private static final int SHORE_WIDTH = 6;
    private static final int SHORE_DEPTH = 4;
    private static final double SHORE_SLOPE = 2.0;
    private static final int LIP_WIDTH = 3;
    private static final boolean CARVE_DRY = false;
    private static final double DRY_SLOPE = 2.0;
    private static final int POOL_RADIUS = 5;
    private static final int POOL_MIN_DEPTH = 1;
    private static final int POOL_MAX_SIZE = 8;
    private static final int OUTLET_SPAN = 4;
    private static final double OUTLET_SLOPE = 2.0;
    private static final double INLET_SLOPE = 3.0;
    private static final int INLET_SPAN = 4;
    /**
     * Integer.MIN_VALUE and the value just above it serve as markers that cannot clash with a real
     * block height.
     */
    private static final int NO_HEIGHT = -2147483648;
    private static final int PENDING_HEIGHT = -2147483647;
    private static final int[][] CARDINAL_OFFSETS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int TREE_SCAN_RADIUS = 6;
    private static final int TREE_SCAN_HEIGHT = 6;
    private static final int TREE_MAX_HEIGHT = 16;
    private static final int TREE_MIN_HEIGHT = 4;
    private static final int TREE_MAX_BLOCKS = 48;
    private static final int CANOPY_RADIUS = 3;
    private static final int TRUNK_RADIUS = 3;
    private static volatile Object cachedRegistryAccess;
    private static volatile List<BankStyle> bankStyles = List.of();
    private static volatile Object cachedCohesionAccess;
    private static final ConcurrentHashMap<Holder<Biome>, Double> biomeCohesion = new ConcurrentHashMap<>();
    /**
     * Stays NaN when the property is unset. A non-numeric value throws NumberFormatException while
     * the class loads.
     */
    private static final double cohesionOverride = Double.parseDouble(System.getProperty("pritavan.cohesionOverride", "NaN"));
    private static final boolean[] BOTH_FLAGS = {true, false};
    private static final int MAX_TRACE_NODES = 2048;
    private static final int TRACE_LIMIT = 10;
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case.
     */
    private static final boolean TREE_TRACE = Boolean.getBoolean("pritavan.treetrace");
    private static final boolean SHAVE_TREES = Boolean.getBoolean("pritavan.shavetrees");
    private static final int SHAVE_MAX_HEIGHT = 15;
    private static final int SHAVE_RADIUS = 3;
    private static final int SHAVE_DEPTH = 4;
    private static final int SHAVE_MARGIN = 2;
    private static final int[][] CARDINAL_STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int SEAL_RADIUS = 3;
    private static final int SEAL_DEPTH = 6;
    private static final int[] EMPTY_INTS = new int[0];
    /**
     * On by default, and turned off only by setting the noforeignseal property to true.
     */
    private static final boolean SEAL_FOREIGN = !Boolean.getBoolean("pritavan.noforeignseal");
    private static final int SEAL_MAX_HEIGHT = 24;
    private static final int SEAL_SPAN = 4;
    /** Surface blocks of soil kind. */
    private static final Set<Block> SOIL_SURFACES = Set.of(Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.MYCELIUM, Blocks.DIRT_PATH);
    private static final int SLOPE_SPAN = 4;
    private static final double SLOPE_SCALE = 2.0;
    private static final double SLOPE_UPPER = 0.45;
    private static final double SLOPE_LOWER = 0.35;
    private static final double NEAR_DISTANCE = 8.0;
    private static final double FAR_DISTANCE = 16.0;
    private static final int MIN_STEP = 1;
    private static final int STEP_INSET = 1;
    private static final int MAX_STEP = 2;
    private static final int STEP_OUTSET = 2;
    private static final double BLEND_SCALE = 2.0;
    private static final double BLEND_WEIGHT = 0.6;
    private static final int BLEND_RADIUS = 8;
    private static final int BLEND_DEPTH = 6;
    private static final double BLEND_DISTANCE = 8.0;
    private static final int BLEND_PASSES = 2;
    private static final int[] lookupTable = buildLookupTable();
    private static volatile int[] sharedTable = null;
    /** Eight-direction neighbor offsets, X then Z. */
    private static final int[] DIR8_X = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DIR8_Z = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final boolean DEFER_SEAM = Boolean.getBoolean("pritavan.deferseam");
    private static final Map<ResourceKey<Level>, Map<Long, int[]>> pendingSeams = new ConcurrentHashMap<>();
    private static final int MAX_PENDING_SEAMS = 2048;
    private static final int SEAM_RADIUS = 2;

    /**
     * Resets the shared static caches so the next world rebuilds them from its own level and
     * registries.
     */
    public static void releaseWorld() {
        columnCache.clear();
        cacheOrder.clear();
        cachedLevel = null;
        bankStyles = List.of();
        cachedRegistryAccess = null;
        biomeCohesion.clear();
        cachedCohesionAccess = null;
    }

    private static void cacheColumn(WorldGenLevel level, int x, int z, BlockState[] blockStates, BlockState[] groundStates) {
        ServerLevel serverLevel = level.getLevel();
        // Compared by identity. A different ServerLevel drops every cached chunk, so one world's
        // plans are never read in another.
        if (cachedLevel != serverLevel) {
            columnCache.clear();
            cacheOrder.clear();
            cachedLevel = serverLevel;
        }
        // Block states and ground states read as one plan, side by side.
        BlockState[] plan = new BlockState[512];
        // The plan holds the block layer at 0..255 and the ground layer at 256..511. Each input
        // must hold at least 256 entries, indexed localX * 16 + localZ.
        System.arraycopy(blockStates, 0, plan, 0, 256);
        System.arraycopy(groundStates, 0, plan, 256, 256);
        // Packs chunk X into the high 32 bits and chunk Z into the low 32. The shift leaves the
        // low bits zero, so the XOR acts as an OR. The arithmetic shift floors negatives: x = 35,
        // z = -20 gives chunk (2, -2), key (2 << 32) ^ 0xFFFFFFFE.
        long columnKey = ((long) (x >> 4) << 32) ^ ((long) (z >> 4) & 0xFFFFFFFFL);
        // Only a new key joins the order queue, so rewriting a cached chunk keeps its first slot.
        // Eviction goes by first insertion, not by last use.
        if (columnCache.put(columnKey, plan) == null) {
            cacheOrder.add(columnKey);
            while (columnCache.size() > MAX_CACHED_COLUMNS) {
                Long evictKey = cacheOrder.poll();
                // The queue can run empty while the map is still over the limit, for example after
                // a concurrent clear. Stopping here avoids polling forever.
                if (evictKey == null) break;
                columnCache.remove(evictKey);
            }
        }
    }

    private static BlockState getCachedState(int x, int z, int base) {
        // Must match the key built in cacheColumn, or cached chunks are never found.
        long columnKey = ((long) (x >> 4) << 32) ^ ((long) (z >> 4) & 0xFFFFFFFFL);
        BlockState[] plan = columnCache.get(columnKey);
        // A null means the chunk holds no cached plan, and callers then read the level.
        if (plan == null) return null;
        int localX = x & 15;
        // Masking keeps negatives in range: z = -20 gives localZ 12, and with x = 35 (localX 3)
        // the index is base + 60.
        int localZ = z & 15;
        return plan[base + (localX * CHUNK_SIZE + localZ)];
    }

    /** Reads the first cached layer at (x, z), falling back to the level. */
    private static BlockState getState(int x, int z, WorldGenLevel level, int seaLevel, int floorY) {
        BlockState cached = getCachedState(x, z, 0);
        return cached != null ? cached : getStateAboveFloor(level, x, z, seaLevel, floorY);
    }

    /** Reads the second cached layer at (x, z), falling back to the level. */
    private static BlockState getSurfaceState(int x, int z, WorldGenLevel level, int surfaceY) {
        BlockState cached = getCachedState(x, z, 256);
        return cached != null ? cached : getSolidState(level, x, z, surfaceY);
    }

    /** True when the tile lies inside this thread's bounds, or when no bounds are set. */
    private static boolean isWithinBounds(int x, int z) {
        int[] area = threadBounds.get();
        // The bounds are inclusive on both ends.
        return area == null
            || (x >= area[0] && x <= area[1] && z >= area[2] && z <= area[3]);
    }

    public RiverCarverFeature(Codec<NoneFeatureConfiguration> configuration) {
        super(configuration);
    }
}
