/*
 * Carves stream channels, lake basins, shore tapers and containment berms into one chunk at a
 * time, using the per-column plans and lakes supplied by a RiverEngine, and then smooths and
 * repaints the banks it exposed. place works in stages: it samples each column's surface and layer
 * blocks, runs the lake shore and berm passes, builds a halo of allowed bank heights and measured
 * channel caps, and handles each column in turn as a structure shield, lake fill, channel, berm or
 * bank cut. After that it relevels dips and outlier surfaces, then runs tree shaving, bank
 * smoothing, foreign-water sealing, bank painting and pocket filling, and stores the plans and
 * flow tiles. Static caches for column layer states, bank styles, biome cohesion and deferred
 * seams are shared across threads and reset by releaseWorld or when the level or registry changes.
 * Per-thread state holds the allowed area and a cache of resolved water surfaces, and the trace
 * helpers log per-column decisions when a trace target is armed.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;
import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.config.HydraulicGeometry;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.math.Hashing;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.flow.FlowTrace;
import dev.pritavan.flow.RawFlowTiles;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.bank.BankRing;
import dev.pritavan.worldgen.bank.BankStyle;
import dev.pritavan.worldgen.bank.BankStyleLoader;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluids;

/**
 * A feature with no configuration of its own. Its tuning comes from the engine's StreamsConfig,
 * from platform services and from system properties read into static fields when the class loads.
 */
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
    /**
     * Maps a packed chunk key to a 512-entry array. Entries 0 to 255 are the chunk's belowState
     * values and entries 256 to 511 its surfaceState values, each indexed localX * 16 + localZ.
     * skinAllWater and drainDeferredSeams read these entries back after the chunk's own carve has
     * finished.
     */
    private static final Map<Long, BlockState[]> columnCache = new ConcurrentHashMap<>();
    /**
     * Holds keys in the order they were first inserted. Eviction polls from the head, so the chunk
     * cached longest ago is dropped first.
     */
    private static final Queue<Long> cacheOrder = new ConcurrentLinkedQueue<>();
    /**
     * The ServerLevel that columnCache belongs to. cacheColumn wipes the cache when a different
     * level writes to it, and readers ignore the cache unless their level matches this one.
     */
    private static volatile Object cachedLevel;

    /**
     * The start time, per thread, of the main column pass in place. It is read back when that
     * stage's time goes to CarveCensus slot 2.
     */
    private static final ThreadLocal<long[]> stageStartNanos = ThreadLocal.withInitial(() -> new long[1]);
    private static final int SEARCH_SPAN = 24;
    /** Per-thread area as [minX, maxX, minZ, maxZ]; null means unbounded. */
    private static final ThreadLocal<int[]> threadBounds = new ThreadLocal<>();
    private static final int SMOOTH_PASSES = 8;
    private static final int NEIGHBOR_RADIUS = 3;
    private static final int DRAIN_STEPS = 4;
    private static final int BED_STEPS = 4;
    private static final int WIDEN_RADIUS = 3;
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
     * Marks a column with no lake in waterLevels. It equals Integer.MIN_VALUE.
     */
    private static final int NO_HEIGHT = -2147483648;
    /**
     * Marks a column whose lake level has not been looked up yet. It is one above NO_HEIGHT, so
     * the two sentinels never collide; paintBanks resolves it with findLake when it meets one.
     */
    private static final int PENDING_HEIGHT = -2147483647;
    private static final int TREE_SCAN_RADIUS = 6;
    private static final int TREE_SCAN_HEIGHT = 6;
    private static final int TREE_MAX_HEIGHT = 16;
    private static final int TREE_MIN_HEIGHT = 4;
    private static final int TREE_MAX_BLOCKS = 48;
    private static final int CANOPY_RADIUS = 3;
    private static final int TRUNK_RADIUS = 3;
    /**
     * The registry access that bankStyles was built from. registryBankStyles rebuilds the list
     * whenever it is handed a different access.
     */
    private static volatile Object cachedRegistryAccess;
    private static volatile List<BankStyle> bankStyles = List.of();
    /**
     * The registry access that biomeCohesion was filled under. A new access clears the per-biome
     * cohesion values.
     */
    private static volatile Object cachedCohesionAccess;
    private static final ConcurrentHashMap<Holder<Biome>, Double> biomeCohesion = new ConcurrentHashMap<>();
    /**
     * Parsed from the system property pritavan.cohesionOverride. The default, NaN, means no
     * override; any other value makes bankCohesion return it clamped to [0, 1] for every biome.
     */
    private static final double cohesionOverride = Double.parseDouble(System.getProperty("pritavan.cohesionOverride", "NaN"));
    private static final int MAX_TRACE_NODES = 2048;
    private static final int TRACE_LIMIT = 10;
    /**
     * Set by the system property pritavan.shavetrees. When false, shaveTreesAbove stops at the
     * first log or leaf block it meets instead of clearing through it.
     */
    private static final boolean SHAVE_TREES = Boolean.getBoolean("pritavan.shavetrees");
    private static final int SHAVE_MAX_HEIGHT = 15;
    private static final int SHAVE_RADIUS = 3;
    private static final int SHAVE_DEPTH = 4;
    private static final int SHAVE_MARGIN = 2;
    private static final int SEAL_RADIUS = 3;
    private static final int SEAL_DEPTH = 6;
    private static final int SEAL_MAX_HEIGHT = 24;
    private static final int SEAL_SPAN = 4;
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
    private static final int SEAM_RADIUS = 2;

    /**
     * Drops every static per-world cache so a new world starts from scratch. Deferred seams are
     * kept per dimension and are cleared on their own by forgetDeferredSeams.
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

    /**
     * Stores the chunk's layer arrays as a single 512-entry plan. A key counts as new only when
     * put finds no previous value, so rewriting a chunk keeps its old place in the eviction order.
     */
    private static void cacheColumn(WorldGenLevel level, int x, int z, BlockState[] blockStates, BlockState[] groundStates) {
        ServerLevel serverLevel = level.getLevel();
        if (cachedLevel != serverLevel) {
            columnCache.clear();
            cacheOrder.clear();
            cachedLevel = serverLevel;
        }
        // Block states and ground states read as one plan, side by side.
        BlockState[] plan = new BlockState[512];
        System.arraycopy(blockStates, 0, plan, 0, 256);
        System.arraycopy(groundStates, 0, plan, 256, 256);
        // Chunk X goes in the high 32 bits and chunk Z in the low 32. The mask keeps a negative Z
        // from setting the high bits.
        long columnKey = ((long) (x >> 4) << 32) ^ ((long) (z >> 4) & 0xFFFFFFFFL);
        if (columnCache.put(columnKey, plan) == null) {
            cacheOrder.add(columnKey);
            // Evicts the oldest keys until no more than MAX_CACHED_COLUMNS chunks remain. The null
            // check ends the loop if the order queue runs dry first.
            while (columnCache.size() > MAX_CACHED_COLUMNS) {
                Long evictKey = cacheOrder.poll();
                if (evictKey == null) break;
                columnCache.remove(evictKey);
            }
        }
    }

    /**
     * Finds the cached plan for the chunk holding (x, z) and returns the entry at base plus the
     * column's local index. base 0 reads the below layer and 256 the surface layer. The result is
     * null when the chunk is not cached, and it can also be null for a surface entry that was
     * stored as null.
     */
    private static BlockState getCachedState(int x, int z, int base) {
        long columnKey = ((long) (x >> 4) << 32) ^ ((long) (z >> 4) & 0xFFFFFFFFL);
        BlockState[] plan = columnCache.get(columnKey);
        if (plan == null) return null;
        int localX = x & 15;
        int localZ = z & 15;
        return plan[base + (localX * CHUNK_SIZE + localZ)];
    }

    /** Reads the first cached layer at (x, z), falling back to the level. */
    private static BlockState getState(int x, int z, WorldGenLevel level, int surfaceY, int floorY) {
        // The cache is only used for the level it was filled from. On another level, or on a miss,
        // the state is read from the world instead.
        BlockState cached = cachedLevel == level.getLevel() ? getCachedState(x, z, 0) : null;
        return cached != null ? cached : getStateAboveFloor(level, x, z, surfaceY, floorY);
    }

    /** Reads the second cached layer at (x, z), falling back to the level. */
    private static BlockState getSurfaceState(int x, int z, WorldGenLevel level, int surfaceY) {
        BlockState cached = cachedLevel == level.getLevel() ? getCachedState(x, z, 256) : null;
        return cached != null ? cached : getSolidState(level, x, z, surfaceY);
    }

    /** True when the tile lies inside this thread's bounds, or when no bounds are set. */
    private static boolean isWithinBounds(int x, int z) {
        int[] area = threadBounds.get();
        return area == null
            || (x >= area[0] && x <= area[1] && z >= area[2] && z <= area[3]);
    }

    public RiverCarverFeature(Codec<NoneFeatureConfiguration> configuration) {
        super(configuration);
    }

    private static final int[][] CARDINAL_DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    // Per-thread cache of resolved water surfaces, keyed by hashed column coordinates.
    private static final ThreadLocal<HashMap<Long, Integer>> WATER_CACHE = ThreadLocal.withInitial(HashMap::new);

    /**
     * The bank environment for one biome quart. cohesion in [0, 1] comes from the biome's bank
     * style, wetness from the platform service, and cold from the base temperature. FIRM is used
     * whenever the hydraulic geometry does not shape the bed.
     */
    record BankEnv(double cohesion, double wetness, double cold) {
        static final BankEnv FIRM = new BankEnv(1.0, 0.5, 0.0);
    }

    /**
     * Carves one chunk and returns whether any block changed. It returns false at once when river
     * generation is turned off. Nearly all writes here use flag 2, which updates clients without
     * neighbour updates, so water and sand are not set flowing or falling while the carve is still
     * in progress.
     */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!Services.PLATFORM.generateRivers()) {
            return false;
        }
        long chunkStartNanos = System.nanoTime();
        WorldGenLevel level = context.level();
        RiverEngine engine = StreamsWorldgen.engine(level);
        RandomSource random = context.random();
        // Counts every chunk that reaches the carve, whether or not it ends up changing anything.
        FlowTrace.carvedChunks.incrementAndGet();
        ChunkPos pos = new ChunkPos(context.origin());
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();
        // Allows reads and neighbour edits one chunk past each side of this chunk. With minX 0 the
        // allowed X range is -16 to 31. isWithinBounds and the bank and water scans check against
        // this range.
        threadBounds.set(new int[] {minX - 16, minX + 31, minZ - 16, minZ + 31});
        // Keeps one block inside the build limits, so carving never touches the lowest or highest
        // layer.
        int minY = level.getMinBuildHeight() + 1;
        int maxY = level.getMaxBuildHeight() - 1;
        int seaLevel = engine.config().seaLevel();
        boolean customBanks = Services.PLATFORM.customBanks();
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState shortGrass = Blocks.SHORT_GRASS.defaultBlockState();
        BlockState tallGrass = Blocks.TALL_GRASS.defaultBlockState();
        BlockState tallUpper = Blocks.TALL_GRASS.defaultBlockState().setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
        BlockPos.MutableBlockPos pos2 = new BlockPos.MutableBlockPos();
        boolean changed = false;
        // surfaceYCache follows the column top as the passes lower or raise it. baseSurfaceY keeps
        // the surface from before the carve, for passes that need to compare against the original
        // terrain.
        int[] surfaceYCache = new int[256];
        BlockState[] belowState = new BlockState[256];
        BlockState[] surfaceState = new BlockState[256];
        int[] baseSurfaceY = new int[256];
        boolean[] bankRebuilt = new boolean[256];
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                int cacheIdx = dx * 16 + dz;
                // OCEAN_FLOOR_WG gives the first Y above the top solid block, ignoring water, so
                // subtracting one gives the top solid block itself.
                int ms = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, minX + dx, minZ + dz) - 1;
                surfaceYCache[cacheIdx] = ms;
                baseSurfaceY[cacheIdx] = ms;
                // belowState is the block just under the top when that block is solid and dry,
                // otherwise the top block. surfaceState is the top block when it is solid, dry and
                // occluding, otherwise null. Later passes copy these layers when they rebuild a
                // bank face.
                belowState[cacheIdx] = getStateAboveFloor(level, minX + dx, minZ + dz, ms, minY);
                surfaceState[cacheIdx] = getSolidState(level, minX + dx, minZ + dz, ms);
            }
        }
        // Padded structure boxes packed five ints per box. An empty array means no structure
        // references this chunk, so shield checks can be skipped cheaply.
        int[] shieldTops = collectStructureBoxes(level, pos);
        // Blocks removed per column by the shore taper and the bank cut. smoothBanks and the
        // deferred seam treat columns cut at least four deep as deep cuts.
        int[] cutDepth = new int[256];
        // Clears this thread's cache of water surfaces, because its entries were measured against
        // another chunk's blocks.
        WATER_CACHE.get().clear();
        // For the level arrays below, MIN_VALUE means unset. carvedLowY starts at MAX_VALUE so
        // that extendRange can widen each range, and a column whose low value stays above its high
        // value was never carved.
        int[] channelWaterY = new int[256];
        Arrays.fill(channelWaterY, Integer.MIN_VALUE);
        int[] bermTop = new int[256];
        Arrays.fill(bermTop, Integer.MIN_VALUE);
        int[] containLevels = new int[256];
        Arrays.fill(containLevels, Integer.MIN_VALUE);
        int[] lakeWaterY = new int[256];
        Arrays.fill(lakeWaterY, Integer.MIN_VALUE);
        int[] carvedLowY = new int[256];
        Arrays.fill(carvedLowY, Integer.MAX_VALUE);
        int[] carvedHighY = new int[256];
        Arrays.fill(carvedHighY, Integer.MIN_VALUE);
        // Columns where a lake or channel carve ran while containment berms were on.
        // sealForeignWater only seals around columns flagged here.
        boolean[] bermWanted = new boolean[256];
        // The lake passes only run when the engine grows terrain out from water.
        if (engine.config().growFromWater()) {
            for (int dx = 0; dx < 16; ++dx) {
                for (int dz = 0; dz < 16; ++dz) {
                    // Records the clamped lake level for each column that engine.lakeWetting
                    // reports. These columns are filled with lake water later and are left out of
                    // the shore taper and berm passes.
                    Lake wetLake = engine.lakeWetting(minX + dx, minZ + dz, 2);
                    if (wetLake == null) continue;
                    int idx = dx * 16 + dz;
                    lakeWaterY[idx] = Mth.clamp(wetLake.level(), minY, maxY);
                }
            }
            // The shore taper only runs when the engine reports a lake within 24 blocks of the
            // chunk.
            if (engine.lakeNearChunk(minX, minZ, 24)) {
                // 44 is 16 plus a 14-block halo on each side, so every own column can look up to
                // 14 blocks out without leaving the grid.
                int grid = 44;
                int halo = 14;
                int[] levelGrid = new int[grid * grid];
                int[] groundGrid = new int[grid * grid];
                Arrays.fill(levelGrid, Integer.MIN_VALUE);
                Arrays.fill(groundGrid, Integer.MIN_VALUE);
                // levelGrid keeps every lake level found in the halo. groundGrid keeps a level
                // only where the ground already stands at or above that water, which marks the dry
                // shore cells the taper slopes toward.
                for (int ox = -halo; ox < 16 + halo; ++ox) {
                    for (int oz = -halo; oz < 16 + halo; ++oz) {
                        int cx = minX + ox;
                        int cz = minZ + oz;
                        Lake lk = engine.lakeWetting(cx, cz, 2);
                        if (lk == null) continue;
                        int li = Mth.clamp(lk.level(), minY, maxY);
                        int ii = (ox + halo) * grid + (oz + halo);
                        levelGrid[ii] = li;
                        if (sampleSurfaceY(level, minX, minZ, baseSurfaceY, cx, cz) >= li) {
                            groundGrid[ii] = li;
                        }
                    }
                }
                for (int dx = 0; dx < 16; ++dx) {
                    for (int dz = 0; dz < 16; ++dz) {
                        int idx = dx * 16 + dz;
                        // Columns already under lake water are not tapered.
                        if (lakeWaterY[idx] != Integer.MIN_VALUE) continue;
                        int cx = minX + dx;
                        int cz = minZ + dz;
                        int ground = baseSurfaceY[idx];
                        int bestD2 = Integer.MAX_VALUE;
                        int bestLevel = Integer.MIN_VALUE;
                        int nearby = Integer.MIN_VALUE;
                        // Looks across the whole 29×29 window for the nearest dry shore cell
                        // within radius 14 (d2 up to 196), preferring the higher level on a tie.
                        // nearby collects the highest lake level seen anywhere in the window, and
                        // it becomes the lower bound of the cut.
                        for (int ox = -halo; ox <= halo; ++ox) {
                            for (int oz = -halo; oz <= halo; ++oz) {
                                int ii = (dx + ox + halo) * grid + (dz + oz + halo);
                                if (levelGrid[ii] > nearby) {
                                    nearby = levelGrid[ii];
                                }
                                int groundAt = groundGrid[ii];
                                if (groundAt == Integer.MIN_VALUE) continue;
                                int d2 = ox * ox + oz * oz;
                                if (d2 <= 196 && (d2 < bestD2 || d2 == bestD2 && groundAt > bestLevel)) {
                                    bestD2 = d2;
                                    bestLevel = groundAt;
                                }
                            }
                        }
                        // The taper is skipped when no shore cell is in range, when the ground
                        // does not rise above every nearby lake level, or when the column lies in
                        // a stream corridor, which the main pass carves.
                        if (bestD2 == Integer.MAX_VALUE || ground <= nearby || engine.inCorridor(cx, cz))
                            continue;
                        if (shieldTops.length != 0 && coversColumn(shieldTops, cx, cz, ground))
                            continue;
                        double bestD = Math.sqrt(bestD2);
                        // The slope is capped at 2 blocks per block.
                        double effSlope = Math.min(2.0, engine.config().bankSlope());
                        // The reach is 16 times bankWidth, kept within [5, 14]. A bankWidth of 0.5
                        // gives 8.
                        double reach = Math.min(14.0, Math.max(5.0, 16.0 * engine.config().bankWidth()));
                        double slopeLine = smoothBlend(bestLevel, bestD, effSlope, 16.0, reach, ground);
                        // Eases from the lake level up to the ground over the reach, with aRiver
                        // as the exponent. Example: lake 62, ground 70, distance 7, reach 14 and
                        // aRiver 1 give 62 + 0.5 × 8 = 66.
                        double terrainLine = bestLevel + Math.pow(Math.min(1.0, bestD / reach), engine.config().aRiver()) * (ground - bestLevel);
                        double jitter = (hash2(cx, cz) - 0.5) * engine.config().bankNoise();
                        // The cut is the higher of the two lines plus hash jitter, floored and
                        // clamped between the highest nearby lake level and the ground.
                        int cutTop = Mth.clamp((int) Math.floor(Math.max(slopeLine, terrainLine) + jitter), nearby, ground);
                        if (cutTop < ground) {
                            // Clears from the ground down to one above cutTop, and never at or
                            // below minY.
                            for (int cy3 = ground; cy3 > cutTop && cy3 > minY; --cy3) {
                                pos2.set(cx, cy3, cz);
                                level.setBlock(pos2, air, 2);
                                extendRange(carvedLowY, carvedHighY, idx, cy3);
                            }
                            bermWanted[idx] = engine.config().containmentBerm();
                            // The taper adds to cutDepth, while the later bank cut sets it
                            // outright.
                            cutDepth[idx] += ground - cutTop;
                            surfaceYCache[idx] = cutTop;
                            // Re-skins the new top. The cached surface block goes on cutTop and up
                            // to three blocks under it take the below-state, so the exposed face
                            // keeps the look of the old terrain.
                            carveDownwardBank(level, pos2, cx, cutTop, cz, surfaceState[idx], belowState[idx], minY);
                            changed = true;
                            if (isWithinTrace(cx, cz)) {
                                logCarveTrace(cx, cz, String.format(Locale.ROOT,
                                        "LAKE-SHORE-TAPER ground=%d cutTo=%d d=%.2f lake=%d hold=%d slopeLine=%.2f terrainLine=%.2f reach=%.1f effSlope=%.2f",
                                        ground, cutTop, bestD, bestLevel, nearby, slopeLine, terrainLine, reach, effSlope));
                            }
                        }
                    }
                }
            }
            // Lake berms. Dry columns next to an undug lake whose water stands above the ground
            // get a raised rim so the lake cannot spill out.
            if (engine.config().containmentBerm()) {
                for (int dx = 0; dx < 16; ++dx) {
                    for (int dz = 0; dz < 16; ++dz) {
                        int idx = dx * 16 + dz;
                        if (lakeWaterY[idx] != Integer.MIN_VALUE) continue;
                        int cx = minX + dx;
                        int cz = minZ + dz;
                        // Only a lake with digDepth 0 or less qualifies, and only when this column
                        // lies outside that lake's smoothed coverage.
                        Lake dryLake = engine.lakeNear(cx, cz, 4);
                        if (dryLake == null || dryLake.digDepth() > 0 || dryLake.coverageSmooth(cx, cz) > 0.5) continue;
                        // Searches square rings of Chebyshev radius 1 to 6 and stops at the first
                        // cell the lake covers. bestRing is then the ring distance to the water,
                        // and bestTx and bestTz point at that cell.
                        int bestRing = 0;
                        int bestTx = 0;
                        int bestTz = 0;
                        // nearest ring cell that the lake covers
                        coverage:
                        for (int ring = 1; ring <= 6; ++ring) {
                            for (int tx = -ring; tx <= ring; ++tx) {
                                for (int tz = -ring; tz <= ring; ++tz) {
                                    if (Math.max(Math.abs(tx), Math.abs(tz)) == ring
                                            && dryLake.coverageSmooth(cx + tx, cz + tz) > 0.5) {
                                        bestRing = ring;
                                        bestTx = tx;
                                        bestTz = tz;
                                        break coverage;
                                    }
                                }
                            }
                        }
                        // When no covered cell turns up, the first lake that engine.lakeWetting
                        // reports in the same rings stands in, together with its ring and offset.
                        if (bestRing == 0) {
                            wetting:
                            for (int r2 = 1; r2 <= 6; ++r2) {
                                for (int tx = -r2; tx <= r2; ++tx) {
                                    for (int tz = -r2; tz <= r2; ++tz) {
                                        if (Math.max(Math.abs(tx), Math.abs(tz)) == r2) {
                                            Lake any = engine.lakeWetting(cx + tx, cz + tz, 2);
                                            if (any != null) {
                                                dryLake = any;
                                                bestRing = r2;
                                                bestTx = tx;
                                                bestTz = tz;
                                                break wetting;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (bestRing == 0 || engine.inCorridor(cx, cz)) continue;
                        int containWaterY = Mth.clamp(dryLake.level(), minY, maxY);
                        int ground = surfaceYCache[idx];
                        // Ground already at or above the water needs no berm.
                        if (ground >= containWaterY) continue;
                        // the berm is only needed where no higher ground already stands between column and lake
                        boolean blocked = false;
                        int m = Math.max(Math.abs(bestTx), Math.abs(bestTz));
                        // Walks the straight line toward the found lake cell. Ground at or above
                        // the water anywhere before the lake already holds it back, so no berm is
                        // built. Inside the chunk the current (possibly tapered) height is used.
                        for (int step = 1; step < m; ++step) {
                            int sx = cx + (int) Math.round(bestTx * ((double) step / m));
                            int sz = cz + (int) Math.round(bestTz * ((double) step / m));
                            if (dryLake.coverageSmooth(sx, sz) > 0.5) {
                                break;
                            }
                            int lx = sx - minX;
                            int lz = sz - minZ;
                            int sY = lx >= 0 && lx < 16 && lz >= 0 && lz < 16
                                    ? surfaceYCache[lx * 16 + lz]
                                    : level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1;
                            if (sY >= containWaterY) {
                                blocked = true;
                                break;
                            }
                        }
                        if (blocked) continue;
                        // Within three rings the berm reaches the water level. Farther out it
                        // falls by a smoothstep toward the ground. Example: water 64, ground 60
                        // and ring 5 give u = 0.5, a smoothstep of 0.5 and a cap of 62.
                        int cap;
                        if (bestRing <= 3) {
                            cap = containWaterY;
                        } else {
                            double u = (bestRing - 3) / 4.0;
                            cap = (int) Math.round(containWaterY - u * u * (3.0 - 2.0 * u) * (containWaterY - ground));
                            if (cap <= ground) continue;
                        }
                        // The cover block used wherever the copied layer is air or fluid.
                        BlockState cover = getStateAboveFloor(level, cx, cz, ground, minY);
                        boolean placed = false;
                        for (int cy = ground + 1; cy <= cap; ++cy) {
                            pos2.set(cx, cy, cz);
                            // Only blocks that carveAirAt clears are replaced; other
                            // blocks stay.
                            if (!carveAirAt(level, pos2, level.getBlockState(pos2))) continue;
                            // Each block copies the column's own layer at ground minus (cap - cy).
                            // The berm's top matches the ground's top block and lower blocks match
                            // deeper layers.
                            placeCarvedBlock(level, pos2, cx, cy, cz, getStateBelowOrFallback(level, cx, cz, ground, cap - cy, cover, minY), minY);
                            placed = true;
                        }
                        if (placed) {
                            changed = true;
                            if (isWithinTrace(cx, cz)) {
                                logCarveTrace(cx, cz, "LAKE-BERM ground=" + ground + " top=" + cap);
                            }
                        }
                    }
                }
            }
        }
        ColumnPlan[] planGrid = new ColumnPlan[256];
        // A per-chunk memo of bank environments keyed by biome quart, shared by every bankEnvAt
        // call in place.
        HashMap bankEnvCache = new HashMap<>();
        QuartBiomeMemo biomeMemo = new QuartBiomeMemo();
        // Stage 0 time covers the chunk setup and the lake passes.
        CarveCensus.add(0, chunkStartNanos);
        long planLoopStartNanos = System.nanoTime();
        // MAX_VALUE marks a column with no channel. After computeChannelSurface, MIN_VALUE marks a
        // channel column where no water surface could be measured.
        int[] caps = new int[256];
        Arrays.fill(caps, Integer.MAX_VALUE);
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                planGrid[dx * 16 + dz] = engine.plan(minX + dx, minZ + dz);
            }
        }
        // 20 is the chunk plus two columns on each side.
        int haloSize = 20;
        int[] allowGrid = new int[haloSize * haloSize];
        double[] distGrid = new double[haloSize * haloSize];
        Arrays.fill(allowGrid, Integer.MIN_VALUE);
        for (int ox = -2; ox < 18; ++ox) {
            for (int oz = -2; oz < 18; ++oz) {
                int slot = (ox + 2) * haloSize + (oz + 2);
                int nx = minX + ox;
                int nz = minZ + oz;
                boolean own = ox >= 0 && ox < 16 && oz >= 0 && oz < 16;
                ColumnPlan hp = own ? planGrid[ox * 16 + oz] : engine.planLean(nx, nz);
                // Only bank columns, in a corridor but outside the channel, get an allowed surface
                // and a distance. Every other slot stays MIN_VALUE, so the bank tie and dimple
                // checks ignore it.
                if (hp != null && hp.inCorridor() && !hp.inChannel()) {
                    distGrid[slot] = hp.distance();
                    allowGrid[slot] = computeBankSurface(engine, level, hp, nx, nz, minY);
                }
            }
        }
        int[] waterLevels = new int[256];
        Arrays.fill(waterLevels, PENDING_HEIGHT);
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                int cx = minX + dx;
                int cz = minZ + dz;
                // Channel columns get a water surface measured from water already in the world.
                // These measurements later cap the column's surface through resolveWaterSurface.
                ColumnPlan plan = engine.plan(cx, cz);
                planGrid[dx * 16 + dz] = plan;
                if (plan == ColumnPlan.NONE || !plan.inChannel()) continue;
                caps[dx * 16 + dz] = computeChannelSurface(level, engine, pos2, cx, cz, plan, maxY);
            }
        }
        // Lip shaving. A corridor column whose planned surface stands 4 or more above the lowest
        // corridor neighbour in a 5×5 window is later lowered by 2 when that neighbour is
        // adjacent, or by 1 when it is two away, but never below one above the neighbour.
        int[] shaveAmount = new int[256];
        int[] shaveFloor = new int[256];
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                ColumnPlan plan = planGrid[dx * 16 + dz];
                if (plan == null) continue;
                if (!plan.inCorridor()) continue;
                int surf = plan.waterSurfaceY();
                int lowAdjacent = Integer.MAX_VALUE;
                int lowAny = Integer.MAX_VALUE;
                for (int ox = -2; ox <= 2; ++ox) {
                    for (int oz = -2; oz <= 2; ++oz) {
                        if (ox == 0 && oz == 0) continue;
                        int hpx = dx + ox;
                        int hpz = dz + oz;
                        boolean own = hpx >= 0 && hpx < 16 && hpz >= 0 && hpz < 16;
                        ColumnPlan np = own ? planGrid[hpx * 16 + hpz] : engine.planLean(minX + hpx, minZ + hpz);
                        if (np == null) continue;
                        if (!np.inCorridor()) continue;
                        int nsurf = np.waterSurfaceY();
                        if (Math.max(Math.abs(ox), Math.abs(oz)) <= 1) {
                            lowAdjacent = Math.min(lowAdjacent, nsurf);
                        }
                        lowAny = Math.min(lowAny, nsurf);
                    }
                }
                // Example: surface 70 with an adjacent neighbour at 65 gives a shave of 2 and a
                // floor of 66.
                if (lowAdjacent != Integer.MAX_VALUE && surf - lowAdjacent >= 4) {
                    shaveAmount[dx * 16 + dz] = 2;
                    shaveFloor[dx * 16 + dz] = lowAdjacent + 1;
                    continue;
                }
                if (lowAny == Integer.MAX_VALUE || surf - lowAny < 4) continue;
                shaveAmount[dx * 16 + dz] = 1;
                shaveFloor[dx * 16 + dz] = lowAny + 1;
            }
        }
        // The cap vote reads the original caps and writes into this copy, so no column's result is
        // affected by results already written in the same pass.
        int[] preMergeCaps = caps.clone();
        stageStartNanos.get()[0] = System.nanoTime();
        CarveCensus.add(1, planLoopStartNanos);
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                if (caps[dx * 16 + dz] == Integer.MAX_VALUE) continue;
                int agree = 0;
                int counted = 0;
                int lowest = Integer.MAX_VALUE;
                for (int ox = -4; ox <= 4; ++ox) {
                    for (int oz = -4; oz <= 4; ++oz) {
                        int cap;
                        int nx = dx + ox;
                        int nz = dz + oz;
                        // Columns outside the chunk, or with no channel, do not vote.
                        if (nx < 0 || nx > 15 || nz < 0 || nz > 15 || (cap = caps[nx * 16 + nz]) == Integer.MAX_VALUE)
                            continue;
                        ++counted;
                        if (cap == Integer.MIN_VALUE) continue;
                        ++agree;
                        lowest = Math.min(lowest, cap);
                    }
                }
                // More than half of the channel columns in the 9×9 window must hold a surface. If
                // so the lowest surface wins; otherwise the column is marked MIN_VALUE. Example:
                // 10 counted with 6 holding surfaces gives the lowest of those six.
                preMergeCaps[dx * 16 + dz] = agree * 2 > counted ? lowest : Integer.MIN_VALUE;
            }
        }
        System.arraycopy(preMergeCaps, 0, caps, 0, caps.length);
        // The main column pass. Each column is taken by the first stage that claims it with
        // continue: structure shield, lake snap, dug lake, lake cross, flush over existing fluid,
        // pool, channel, berm, and finally the bank cut.
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                int cx = minX + dx;
                int cz = minZ + dz;
                int idx = dx * 16 + dz;
                int ground = surfaceYCache[idx];
                pos2.set(cx, ground, cz);
                if (StreamBiomeBlacklist.isBlocked(biomeMemo.get(level, cx, ground, cz)))
                    continue;
                // The highest padded structure box over this column whose top reaches within 6
                // blocks of the ground, or MIN_VALUE when there is none.
                int shieldTop = shieldTops.length == 0 ? Integer.MIN_VALUE : highestBoxTop(shieldTops, cx, cz, ground);
                // A structure that tops out more than 6 blocks below the stream bed does not
                // shield the column. This does not apply to lake columns, which keep their shield.
                if (shieldTop != Integer.MIN_VALUE && lakeWaterY[idx] == Integer.MIN_VALUE && hasCorridorBelow(engine, cx, cz, shieldTop)) {
                    shieldTop = Integer.MIN_VALUE;
                    if (isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "STRUCTURE-SHIELD stands down: the structure here tops out below the stream bed, so it is under the water, not under the ground");
                    }
                }
                // A shielded column is not carved. Only lake water above its ground is sealed in,
                // and the column is reported to the overlap diagnostics.
                if (shieldTop != Integer.MIN_VALUE) {
                    int wl = lakeWaterY[idx];
                    if (wl != Integer.MIN_VALUE) {
                        for (int cy = wl; cy > ground && cy > minY; --cy) {
                            pos2.set(cx, cy, cz);
                            placeSealBlock(level, pos2, water);
                        }
                        replaceAdjacentSnow(level, pos2, cx, wl, cz, water);
                    }
                    if (isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "STRUCTURE-SHIELD: column inside a structure footprint -- carve yields" + (wl == Integer.MIN_VALUE ? "" : "; lake water still filled to " + wl + " over ground " + ground));
                    }
                    StructureOverlapDiag.shieldedColumn(engine, cx, cz, ground, shieldTop);
                    continue;
                }
                boolean lakeCovered = false;
                int wl = lakeWaterY[idx];
                // Lake snap. The column lies under a lake recorded in the first pass.
                if (wl != Integer.MIN_VALUE) {
                    waterLevels[idx] = wl;
                    ColumnPlan pl = engine.plan(cx, cz);
                    if (isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, String.format(Locale.ROOT, "LAKE-SNAP snapY=%d ground=%d corr=%s chan=%s dist=%.1f w=%.1f surf=%d%s", wl, ground, pl.inCorridor(), pl.inChannel(), pl.distance(), pl.width(), pl.waterSurfaceY(), pl.inCorridor() ? "" : " reject=[" + engine.planDiag(cx, cz) + "]"));
                    }
                    if (pl.inChannel()) {
                        // inset is 0 at the channel centre and 1 at its edge, and the dig follows
                        // 1 - inset², a parabolic bowl. Example: width 4 and streamDepth 0.5 give
                        // a depthMax of 4; at distance 2 the inset is 0.5 and the bowl is 3 deep.
                        double inset = pl.width() > 1.0E-6 ? Math.min(1.0, pl.distance() / pl.width()) : 1.0;
                        int depthMax = Math.max(1, (int) Math.round(2.0 * pl.width() * engine.config().streamDepth()));
                        // The bowl is measured from the lower of the lake level and the planned
                        // stream surface.
                        int lakeDigBowlRef = Math.min(wl, pl.waterSurfaceY());
                        int digTo2 = Math.max(minY, Math.min(ground, lakeDigBowlRef - (int) Math.round(depthMax * (1.0 - inset * inset))));
                        if (isWithinTrace(cx, cz)) {
                            logCarveTrace(cx, cz, "LAKE-SNAP-DIG ground=" + ground + " digTo=" + digTo2 + " bowlRef=" + lakeDigBowlRef);
                        }
                        // Water fills from the lower of the ground and the lake level down to one
                        // above the lower of the dig floor and one below the lake level.
                        int waterTo = Math.min(digTo2, wl - 1);
                        for (int wy = Math.min(ground, wl); wy > waterTo; --wy) {
                            pos2.set(cx, wy, cz);
                            level.setBlock(pos2, water, 2);
                        }
                        // Lines the floor under the dug water so it holds, using the column's
                        // below-state.
                        if (waterTo < ground) {
                            carveColumnWithLake(level, pos2, engine, cx, cz, wl, waterTo, ground, minY, belowState[idx]);
                        }
                    }
                    // Ground at or above the lake level, outside the channel, is excavated down to
                    // the lake level and filled with water to a bed two below it.
                    if (ground >= wl && !pl.inChannel()) {
                        int bedTop = Math.max(minY, wl - 2);
                        // A shelf from lakeWettingLevel that stands higher than the default bed
                        // replaces it, capped one below the water. Corridor columns never look for
                        // a shelf.
                        int shelf = pl.inCorridor() ? Integer.MIN_VALUE : lakeWettingLevel(engine, cx, cz, wl, bedTop);
                        if (shelf > bedTop) {
                            bedTop = Math.min(shelf, wl - 1);
                        }
                        for (int cy = ground; cy > wl && cy > minY; --cy) {
                            pos2.set(cx, cy, cz);
                            level.setBlock(pos2, air, 2);
                            extendRange(carvedLowY, carvedHighY, idx, cy);
                        }
                        bermWanted[idx] = engine.config().containmentBerm();
                        for (int wy = Math.min(wl, ground); wy > bedTop && wy > minY; --wy) {
                            pos2.set(cx, wy, cz);
                            level.setBlock(pos2, water, 2);
                        }
                        carveColumnWithLake(level, pos2, engine, cx, cz, wl, bedTop, ground, minY, belowState[idx]);
                        if (isWithinTrace(cx, cz)) {
                            logCarveTrace(cx, cz, "LAKE-EXCAVATE ground=" + ground + " level=" + wl + " bedTop=" + bedTop + " shelf=" + (shelf == Integer.MIN_VALUE ? "none" : String.valueOf(shelf)));
                        }
                    }
                    // Outside corridors, a column more than one block under the lake is built up
                    // to the shelf height, so the lake bottom slopes up toward dry land. Each
                    // block copies the column's layer at least one block below ground.
                    if (!pl.inCorridor() && ground < wl - 1) {
                        int shelf = lakeWettingLevel(engine, cx, cz, wl, ground);
                        if (shelf > ground) {
                            BlockState wet = belowState[idx];
                            for (int cy = ground + 1; cy <= shelf; ++cy) {
                                pos2.set(cx, cy, cz);
                                if (!carveAirAt(level, pos2, level.getBlockState(pos2))) continue;
                                placeCarvedBlock(level, pos2, cx, cy, cz, getStateBelowOrFallback(level, cx, cz, ground, Math.max(1, shelf - cy), wet, minY), minY);
                            }
                            if (isWithinTrace(cx, cz)) {
                                logCarveTrace(cx, cz, "LAKE-SHELF floor " + ground + " -> " + shelf + " (lake " + wl + ", depth " + (wl - shelf) + " over " + (wl - ground) + ")");
                            }
                            // Later stages in this iteration, and the later passes, see the raised
                            // floor as the ground.
                            ground = shelf;
                            surfaceYCache[idx] = shelf;
                        }
                    }
                    for (int cy = wl; cy > ground && cy > minY; --cy) {
                        pos2.set(cx, cy, cz);
                        placeSealBlock(level, pos2, water);
                    }
                    replaceAdjacentSnow(level, pos2, cx, wl, cz, water);
                    // Removes slabs, snow and blocks that can no longer survive, starting just
                    // above the water.
                    trimOverhang(level, pos2, cx, cz, Math.max(ground + 1, wl + 1), maxY);
                    changed = true;
                    planGrid[idx] = pl;
                    // Outside corridors the lake fill is final. In a corridor the column goes on
                    // to stream handling, with lakeCovered set so no berm or cup is built.
                    if (!pl.inCorridor()) continue;
                    lakeCovered = true;
                }
                // The highest level among lakes that engine.lakeWetting reports at the four
                // cardinal neighbours. Channel and bank surfaces are raised to it later so the
                // stream meets the lake flush.
                int floodClampY = Integer.MIN_VALUE;
                for (int[] d : CARDINAL_DIRS) {
                    Lake near = engine.lakeWetting(cx + d[0], cz + d[1], 2);
                    if (near == null) continue;
                    floodClampY = Math.max(floodClampY, Mth.clamp(near.level(), minY, maxY));
                }
                // A wetting lake wins; otherwise only a dug lake containing the column is
                // returned.
                Lake lake = findLake(engine, cx, cz);
                waterLevels[idx] = lake == null ? NO_HEIGHT : lake.level();
                if (!lakeCovered && lake != null) {
                    int wl2 = Mth.clamp(lake.level(), minY, maxY);
                    if (isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "LAKE level=" + wl2 + " dig=" + lake.digDepth() + " ground=" + ground + " fills=" + (lake.digDepth() > 0 || ground < wl2));
                    }
                    // A dug lake carves a basin. The floor is the lake level minus its dig depth,
                    // or the ground if that is lower, clamped to the lake level. A channel running
                    // through can deepen it to the stream's bowl.
                    if (lake.digDepth() > 0) {
                        int floor = Mth.clamp(Math.min(ground, lake.level() - lake.digDepth()), minY, wl2);
                        ColumnPlan plan = engine.plan(cx, cz);
                        planGrid[idx] = plan;
                        int lakeDigLimit = Integer.MAX_VALUE;
                        if (plan.inChannel()) {
                            double inset = plan.width() > 1.0E-6 ? Math.min(1.0, plan.distance() / plan.width()) : 1.0;
                            lakeDigLimit = wl2 - (int) Math.round(Math.max(1, (int) Math.round(2.0 * plan.width() * engine.config().streamDepth())) * (1.0 - inset * inset));
                            floor = Mth.clamp(Math.min(floor, lakeDigLimit), minY, wl2);
                        }
                        // Works from the higher of the ground and the lake level down to one above
                        // the floor: water at or below the lake level, air above it. Only the air
                        // part is recorded as carved.
                        for (int cy = Mth.clamp(Math.max(ground, lake.level()), minY, maxY); cy > floor; --cy) {
                            pos2.set(cx, cy, cz);
                            level.setBlock(pos2, cy <= wl2 ? water : air, 2);
                            if (cy > wl2) {
                                extendRange(carvedLowY, carvedHighY, idx, cy);
                            }
                        }
                        bermWanted[idx] = engine.config().containmentBerm();
                        // The floor is lined only when a channel bowl set the floor and it lies
                        // below the ground.
                        if (lakeDigLimit != Integer.MAX_VALUE && floor < ground) {
                            carveColumnWithLake(level, pos2, engine, cx, cz, wl2, floor, ground, minY, belowState[idx]);
                        }
                        trimOverhang(level, pos2, cx, cz, wl2 + 1, maxY);
                        changed = true;
                        continue;
                    }
                    // The ground lies below an undug lake, so the lake crosses the column.
                    if (ground < wl2) {
                        ColumnPlan plan = engine.plan(cx, cz);
                        planGrid[idx] = plan;
                        if (isWithinTrace(cx, cz)) {
                            logCarveTrace(cx, cz, String.format(Locale.ROOT, "LAKE-CROSS corr=%s chan=%s dist=%.1f w=%.1f surf=%d%s", plan.inCorridor(), plan.inChannel(), plan.distance(), plan.width(), plan.waterSurfaceY(), plan.inCorridor() ? "" : " reject=[" + engine.planDiag(cx, cz) + "]"));
                        }
                        if (plan.inChannel()) {
                            double inset = plan.width() > 1.0E-6 ? Math.min(1.0, plan.distance() / plan.width()) : 1.0;
                            int depthMax = Math.max(1, (int) Math.round(2.0 * plan.width() * engine.config().streamDepth()));
                            int bowlRef = Math.min(wl2, plan.waterSurfaceY());
                            int digTo = Math.max(minY, Math.min(ground, bowlRef - (int) Math.round(depthMax * (1.0 - inset * inset))));
                            if (isWithinTrace(cx, cz)) {
                                logCarveTrace(cx, cz, "LAKE-DIG ground=" + ground + " digTo=" + digTo + " bowlRef=" + bowlRef + " centerDepth=" + depthMax);
                            }
                            // A channel crossing the lake digs its bowl under the water and fills
                            // it straight away.
                            for (int wy = ground; wy > digTo; --wy) {
                                pos2.set(cx, wy, cz);
                                level.setBlock(pos2, water, 2);
                            }
                            if (digTo < ground) {
                                carveColumnWithLake(level, pos2, engine, cx, cz, wl2, digTo, ground, minY, belowState[idx]);
                            }
                        }
                        // Seals lake water from the lake level down to the ground. Waterloggable
                        // blocks are waterlogged, and full blocks are left alone.
                        for (int cy = wl2; cy > ground && cy > minY; --cy) {
                            pos2.set(cx, cy, cz);
                            placeSealBlock(level, pos2, water);
                        }
                        replaceAdjacentSnow(level, pos2, cx, wl2, cz, water);
                        trimOverhang(level, pos2, cx, cz, Math.max(ground + 1, wl2 + 1), maxY);
                        changed = true;
                        // Outside any corridor the lake fill is all the column gets.
                        if (!engine.plan(cx, cz).inCorridor()) {
                            if (isWithinTrace(cx, cz)) {
                                logCarveTrace(cx, cz, "LAKE-STOP not in any corridor -> lake fill only");
                            }
                            continue;
                        }
                        lakeCovered = true;
                    }
                    // When the block at the lake level is air, the column is sealed with water
                    // down to the first dry solid block found within 24 blocks below. A column
                    // sealed this way is done.
                    if (level.getBlockState(pos2.set(cx, wl2, cz)).isAir()) {
                        int dry = Integer.MIN_VALUE;
                        for (int cy = wl2 - 1; cy >= Math.max(minY, wl2 - 24); --cy) {
                            pos2.set(cx, cy, cz);
                            if (!level.getBlockState(pos2).isAir() && level.getBlockState(pos2).getFluidState().isEmpty()) {
                                dry = cy;
                                break;
                            }
                        }
                        if (dry != Integer.MIN_VALUE) {
                            for (int cy = wl2; cy > dry; --cy) {
                                pos2.set(cx, cy, cz);
                                placeSealBlock(level, pos2, water);
                            }
                            changed = true;
                            continue;
                        }
                    }
                }
                ColumnPlan plan = engine.plan(cx, cz);
                planGrid[idx] = plan;
                if (isWithinTrace(cx, cz)) {
                    logCarveTrace(cx, cz, String.format(Locale.ROOT, "plan corr=%s chan=%s dist=%.1f w=%.1f surf=%d term=%s src=%s ground=%d lake=%s samp=%.1f exact=%.1f%s", plan.inCorridor(), plan.inChannel(), plan.distance(), plan.width(), plan.waterSurfaceY(), plan.terminal(), plan.source(), ground, lake == null ? "-" : String.valueOf(lake.level()), engine.sampledHeight(cx, cz), engine.exactHeight(cx, cz), plan.inCorridor() ? "" : " reject=[" + engine.planDiag(cx, cz) + "]"));
                }
                // Columns outside every corridor are left as they are.
                if (!plan.inCorridor()) {
                    if (isTracedColumn(cx, cz)) {
                        logStack(cx, cz, "EXIT: not in any corridor -- the carve never touches this column");
                    }
                    continue;
                }
                if (isTracedColumn(cx, cz)) {
                    logStack(cx, cz, "=== STACK for (" + cx + "," + cz + ") ===");
                    logStack(cx, cz, "  plan: chan=" + plan.inChannel() + " dist=" + String.format(Locale.ROOT, "%.2f", plan.distance()) + " width=" + String.format(Locale.ROOT, "%.2f", plan.width()) + " grade=" + plan.waterSurfaceY() + " ground=" + ground + " terminal=" + plan.terminal() + " source=" + plan.source());
                }
                // Fluid just above the ground means the column is already under water, for example
                // in an ocean or an existing river.
                pos2.set(cx, ground + 1, cz);
                if (!lakeCovered && !level.getBlockState(pos2).getFluidState().isEmpty()) {
                    int fluidTop;
                    // Climbs to the top of the fluid above the ground. The loop body is empty
                    // because the condition does the climbing.
                    for (fluidTop = ground + 1; fluidTop + 1 <= maxY
                            && !level.getBlockState(pos2.set(cx, fluidTop + 1, cz)).getFluidState().isEmpty(); ++fluidTop) {
                    }
                    // margin and fullWidth only feed the trace message.
                    int margin = 6;
                    boolean fullWidth = scanBankSurface(level, pos2, cx, cz, plan, maxY) != Integer.MIN_VALUE;
                    if (isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "FLUSH check fluidTop=" + fluidTop + " margin=" + margin + " fullWidth=" + fullWidth + " chan=" + plan.inChannel() + " skip=" + (plan.terminal() || plan.inChannel() && fullWidth && plan.waterSurfaceY() <= fluidTop + margin));
                    }
                    // True for a channel column when resolveWaterSurface finds a measured surface
                    // for this reach, from a cap or a world scan.
                    boolean reachDropped = plan.inChannel() && resolveWaterSurface(level, engine, pos2, cx, cz, plan, maxY, dx, dz, caps) != Integer.MIN_VALUE;
                    if (isTracedColumn(cx, cz)) {
                        logStack(cx, cz, "== FLUSH stage ==");
                        logStack(cx, cz, "  fluidTop=" + fluidTop + " grade=" + plan.waterSurfaceY() + " terminal=" + plan.terminal() + " reachDropped=" + reachDropped + " -> " + (!plan.terminal() && !reachDropped ? "carve on" : "SKIP (nothing built)"));
                    }
                    if (isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "FLUSH check fluidTop=" + fluidTop + " chan=" + plan.inChannel() + " reachDropped=" + reachDropped + " skip=" + (plan.terminal() || reachDropped));
                    }
                    // Terminal columns, and reaches with a known surface, keep their existing
                    // water. Only the channel bed under it is shaped.
                    if (plan.terminal() || reachDropped) {
                        if (plan.inChannel() && carveChannelBed(level, pos2, cx, cz, plan, engine, ground, fluidTop, minY, maxY, water,
                                bankEnvAt(level, cx, cz, fluidTop, bankEnvCache, engine.config()), braidOverlap(engine, cx, cz),
                                level.getSeed(), ground)) {
                            changed = true;
                        }
                        continue;
                    }
                }
                pos2.set(cx, ground, cz);
                boolean grassTop = level.getBlockState(pos2).is(Blocks.GRASS_BLOCK);
                // A sink lies within 16 + width × (1 + bankWidth) + 3 of the column centre.
                // Example: width 3 and bankWidth 1 give a radius of 25.
                boolean pastOutlet = plan.terminal() && plan.inCorridor() && engine.sinkWithin(cx + 0.5, cz + 0.5, 16.0 + plan.width() * (1.0 + engine.config().bankWidth()) + 3.0);
                // A terminal column is open when its surface is no more than 2 above sea level,
                // when a lake stands within 3 of its surface, or when it lies past an outlet. Open
                // terminals get no berm or cup.
                boolean terminalOpen = plan.terminal() && (plan.waterSurfaceY() <= seaLevel - 1 + 3 || lake != null && lake.level() >= plan.waterSurfaceY() - 3 || pastOutlet);
                // Berms are wanted for closed, non-source columns at or above sea level, or for
                // those more than 24 blocks from the outlet.
                bermWanted[idx] = engine.config().containmentBerm() && (plan.waterSurfaceY() >= seaLevel || plan.distToOutlet() > 24.0) && !terminalOpen && !plan.source();
                int gradeY = plan.waterSurfaceY();
                // A shallow dip within 4 below the grade, inside the channel width, with ground
                // rising to the grade on both sides and a solid patch around it, is filled to the
                // grade as a still pool instead of being carved.
                if (lake == null && !lakeCovered && engine.config().containmentBerm() && !terminalOpen && !plan.source() && ground < gradeY && ground >= gradeY - 4 && plan.distance() <= plan.width() && hasRaisedBanks(level, cx, cz, plan, gradeY) && isLandPatchClear(level, cx, cz, ground, gradeY, minY)) {
                    int poolY = Math.min(maxY, gradeY);
                    if (isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "POOL surface=" + poolY + " ground=" + ground);
                    }
                    for (int cy = poolY; cy > ground && cy > minY; --cy) {
                        pos2.set(cx, cy, cz);
                        placeSealBlock(level, pos2, water);
                    }
                    trimOverhang(level, pos2, cx, cz, Math.max(ground + 1, poolY + 1), maxY);
                    changed = true;
                    continue;
                }
                if (plan.inChannel()) {
                    // Containment applies when berms are on, the terminal is closed and no lake
                    // covers the column.
                    boolean contain = engine.config().containmentBerm() && !terminalOpen && !lakeCovered;
                    int baseWater = plan.waterSurfaceY();
                    int cap = Integer.MAX_VALUE;
                    // With containment the plan's grade holds; source columns are capped by the
                    // ground beside them. Without it the water stands no higher than the ground.
                    int waterSurfaceY = Mth.clamp(contain ? clampWaterSurface(level, cx, cz, plan, ground, minY, maxY) : Math.min(Math.min(baseWater, ground), cap), minY, maxY);
                    if (isTracedColumn(cx, cz)) {
                        logStack(cx, cz, "== CHANNEL surface derivation ==");
                        logStack(cx, cz, "  plan grade=" + baseWater + " ground=" + ground + " dist=" + String.format(Locale.ROOT, "%.2f", plan.distance()) + " width=" + String.format(Locale.ROOT, "%.2f", plan.width()) + " contain=" + contain + " slopeCap=" + cap + " terminalOpen=" + terminalOpen + " throughLake=" + lakeCovered);
                        logStack(cx, cz, "  base (containedWaterLevel): " + waterSurfaceY);
                    }
                    // Sources sit at least one block below their ground.
                    if (plan.source() && ground - 1 > minY) {
                        waterSurfaceY = traceValue(cx, cz, "source recess", waterSurfaceY, Math.min(waterSurfaceY, ground - 1));
                    }
                    int nearbyLakeY = nearbyLakeLevel(engine, cx, cz, minY, maxY);
                    // Near an outlet, the water may rise toward a nearby undug lake's level,
                    // limited by the shore and by 4 above the grade.
                    int levelOutY = waterSurfaceAbove(engine, level, plan, cx, cz, ground, nearbyLakeY, seaLevel, minY, maxY);
                    if (levelOutY != Integer.MIN_VALUE) {
                        waterSurfaceY = traceValue(cx, cz, "lake level-out (" + levelOutY + ")", waterSurfaceY, Mth.clamp(Math.max(waterSurfaceY, levelOutY), minY, maxY));
                    }
                    if (contain && nearbyLakeY != Integer.MIN_VALUE) {
                        Lake seaFloor = engine.lakeNear(cx, cz, 1);
                        // The surface is raised to the level of an undug lake right beside the
                        // column when that level does not exceed the plan's grade.
                        if (seaFloor != null && seaFloor.digDepth() <= 0 && seaFloor.level() <= baseWater && waterSurfaceY < seaFloor.level()) {
                            waterSurfaceY = traceValue(cx, cz, "shore floor (" + seaFloor.level() + ")", waterSurfaceY, Mth.clamp(seaFloor.level(), minY, maxY));
                        }
                    }
                    if (lake != null && ground < lake.level()) {
                        if (isWithinTrace(cx, cz)) {
                            logCarveTrace(cx, cz, "LAKE-FLUSH surface " + waterSurfaceY + " -> " + lake.level());
                        }
                        waterSurfaceY = traceValue(cx, cz, "submerged in lake " + lake.level(), waterSurfaceY, Mth.clamp(lake.level(), minY, maxY));
                    }
                    if (floodClampY != Integer.MIN_VALUE) {
                        waterSurfaceY = traceValue(cx, cz, "flood level (" + floodClampY + ")", waterSurfaceY, Mth.clamp(Math.max(waterSurfaceY, floodClampY), minY, maxY));
                    }
                    // Samples 2, 4 and 6 blocks to each side across the flow. A channel there
                    // whose surface is 1 to 4 below pulls this surface down to its level, so
                    // side-by-side channels meet at one level. Each later sample compares against
                    // the value already lowered.
                    double plen = Math.hypot(plan.flowDirX(), plan.flowDirZ());
                    if (plen > 1.0E-6) {
                        double perpX = -plan.flowDirZ() / plen;
                        double perpZ = plan.flowDirX() / plen;
                        for (int sign = -1; sign <= 1; sign += 2) {
                            for (int r = 2; r <= 6; r += 2) {
                                ColumnPlan np = engine.plan(cx + (int) Math.round(perpX * r * sign), cz + (int) Math.round(perpZ * r * sign));
                                if (np.inCorridor() && np.inChannel() && np.waterSurfaceY() < waterSurfaceY && waterSurfaceY - np.waterSurfaceY() <= 4) {
                                    if (isWithinTrace(cx, cz)) {
                                        logCarveTrace(cx, cz, "JUNCTION-POOL surface " + waterSurfaceY + " -> " + np.waterSurfaceY() + " (channel at r=" + r + " side=" + sign + ")");
                                    }
                                    waterSurfaceY = traceValue(cx, cz, "junction pool (neighbour at r=" + r + " side=" + sign + ")", waterSurfaceY, np.waterSurfaceY());
                                }
                            }
                        }
                    }
                    int clampY = resolveWaterSurface(level, engine, pos2, cx, cz, plan, maxY, dx, dz, caps);
                    // A measured surface only ever lowers the water, never raises it.
                    int fallbackY = clampY == Integer.MIN_VALUE ? waterSurfaceY : Math.min(waterSurfaceY, clampY);
                    if (fallbackY != waterSurfaceY && isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "GRADE-CLAMP " + waterSurfaceY + " -> " + fallbackY + " (fell into water upstream)");
                    }
                    waterSurfaceY = traceValue(cx, cz, "drop clamp (inherited=" + clampY + ")", waterSurfaceY, fallbackY);
                    // Applies the lip shave found earlier, never below its floor.
                    if (shaveAmount[idx] > 0) {
                        int shaved = Math.max(shaveFloor[idx], waterSurfaceY - shaveAmount[idx]);
                        if (shaved < waterSurfaceY) {
                            if (isWithinTrace(cx, cz)) {
                                logCarveTrace(cx, cz, "LIP-SHAVE surface " + waterSurfaceY + " -> " + shaved + " floor=" + shaveFloor[idx] + " shave=" + shaveAmount[idx]);
                            }
                            waterSurfaceY = traceValue(cx, cz, "lip shave", waterSurfaceY, shaved);
                        }
                    }
                    BankEnv channelEnv = bankEnvAt(level, cx, cz, waterSurfaceY, bankEnvCache, engine.config());
                    double channelCohesion = effectiveCohesion(level, channelEnv, pos2, cx, ground, cz);
                    // Braid overlap only counts for contained, non-source columns that no lake
                    // floods.
                    double braidOverlap = contain && !plan.source() && floodClampY == Integer.MIN_VALUE ? braidOverlap(engine, cx, cz) : 0.0;
                    // bedDepth is measured from the final water surface. It combines the cohesion
                    // of the block at the ground with the biome's wetness and cold.
                    int depth = ChannelBed.bedDepth(plan, engine.config(), channelCohesion, channelEnv.wetness(), channelEnv.cold(), level.getSeed(), cx, cz, waterSurfaceY, ground, braidOverlap);
                    // A depth of zero or less marks a raised bar: bedTop is 1 - depth and the bed
                    // sits at or above the water. Example: a depth of -2 gives a bedTop of 3 and a
                    // bed at the surface + 2.
                    int bedTop = depth <= 0 ? 1 - depth : 0;
                    // Without a bar the bed stays at least one block below the water surface, and
                    // never below minY.
                    int bedY = bedTop > 0 ? Math.min(maxY, waterSurfaceY - depth) : Mth.clamp(waterSurfaceY - depth, minY, waterSurfaceY - 1);
                    if (isWithinTrace(cx, cz) || isTracedColumn(cx, cz)) {
                        String braid = ChannelBed.braidDiag(plan, engine.config(), channelCohesion, channelEnv.wetness(), channelEnv.cold(), waterSurfaceY, ground, braidOverlap) + " | contain=" + contain + " flood=" + (floodClampY != Integer.MIN_VALUE) + " altChannel=" + (engine.altPlan(cx, cz) != null && engine.altPlan(cx, cz).inChannel()) + " depth=" + depth;
                        if (isWithinTrace(cx, cz)) {
                            logCarveTrace(cx, cz, braid);
                        }
                        if (isTracedColumn(cx, cz)) {
                            logStack(cx, cz, "  " + braid);
                        }
                    }
                    if (bedTop > 0 && isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "BAR level=" + bedTop + " bed=" + bedY + " surface=" + waterSurfaceY + " lat=" + String.format(Locale.ROOT, "%.2f", plan.lateral()) + " coh=" + String.format(Locale.ROOT, "%.2f", channelCohesion));
                    }
                    // Work starts at the higher of the ground and the water surface.
                    int stepTop = Math.min(maxY, Math.max(ground, waterSurfaceY));
                    pos2.set(cx, bedY, cz);
                    BlockState floorBlock = level.getBlockState(pos2);
                    // The bed holds water when the block at bedY is solid and dry.
                    boolean watertight = !floorBlock.isAir() && floorBlock.getFluidState().isEmpty();
                    channelWaterY[idx] = waterSurfaceY;
                    if (isTracedColumn(cx, cz)) {
                        logStack(cx, cz, "  FINAL channel surface=" + waterSurfaceY + " bed=" + bedY + " supported=" + watertight);
                    }
                    if (isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "CHANNEL surface=" + waterSurfaceY + " bed=" + bedY + " top=" + Math.min(maxY, Math.max(ground, waterSurfaceY)) + " supported=" + watertight + " contain=" + contain);
                    }
                    // When the bed sits 4 or more above the ground, the banks are scanned for
                    // water below. A waterfall onto water releases the cup, unless higher water
                    // lies downstream, and it always releases within 24 blocks of the outlet.
                    int downstreamTop = bedY - ground >= 4 ? scanBankSurface(level, pos2, cx, cz, plan, maxY) : Integer.MIN_VALUE;
                    boolean fallClaim = downstreamTop != Integer.MIN_VALUE && (bedY - ground >= 4 && !hasHigherWaterAhead(level, engine, cx, cz, plan, downstreamTop) || plan.distToOutlet() <= 24.0);
                    if (fallClaim && isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "CUP released: waterfall over water (ground=" + ground + " waterTop=" + downstreamTop + " bed=" + bedY + ")");
                    }
                    // Builds the cup from the bank height up to the bed out of the ground's own
                    // block. That makes the column watertight, so it is filled with water.
                    if (contain && !plan.source() && !fallClaim) {
                        carveColumnDefault(level, pos2, cx, cz, computeBankHeight(cx, cz, waterSurfaceY, plan, engine.config().bankWidth()), bedY, ground, minY);
                        watertight = true;
                    }
                    // The stream water state faces the surface's flow direction, or uses index 8
                    // when the flow is nearly still.
                    BlockState fill = Services.PLATFORM.streamWaterState(flowDirectionIndex(plan));
                    for (int cy = stepTop; cy > bedY; --cy) {
                        pos2.set(cx, cy, cz);
                        // Above the water surface, blocks are cleared, except air and leaves. Logs
                        // also strip the rest of their tree. Fluids stay unless the column is
                        // watertight.
                        if (cy > waterSurfaceY) {
                            BlockState vacated = level.getBlockState(pos2);
                            if (vacated.isAir() || vacated.is(BlockTags.LEAVES)) {
                                continue;
                            }
                            if (vacated.is(BlockTags.LOGS)) {
                                level.setBlock(pos2, air, 2);
                                extendRange(carvedLowY, carvedHighY, idx, cy);
                                stripTreeColumn(level, pos2, cx, cz, cy + 1, maxY);
                                continue;
                            }
                            if (!watertight && !vacated.getFluidState().isEmpty()) {
                                continue;
                            }
                            level.setBlock(pos2, air, 2);
                            extendRange(carvedLowY, carvedHighY, idx, cy);
                            continue;
                        }
                        // A watertight column gets stream water at every level from the surface
                        // down to one above the bed.
                        if (watertight) {
                            level.setBlock(pos2, fill, 2);
                            continue;
                        }
                        // An unsupported column gets no water. Only dry solids are cleared, and
                        // any fluid already there is kept.
                        BlockState below = level.getBlockState(pos2);
                        if (below.isAir()) continue;
                        if (!below.getFluidState().isEmpty()) continue;
                        level.setBlock(pos2, air, 2);
                        extendRange(carvedLowY, carvedHighY, idx, cy);
                    }
                    // Water next to a lower neighbour, or next to one outside the channel, gets a
                    // fluid tick after 5 to 24 ticks, seeded by position, so it settles once the
                    // chunk is live.
                    if (watertight && hasExposedNeighbor(engine, cx, cz, waterSurfaceY)) {
                        int delay = 5 + Math.floorMod(Mth.getSeed(cx, 0, cz), 20);
                        level.scheduleTick(new BlockPos(cx, waterSurfaceY, cz), fill.getFluidState().getType(), delay);
                    }
                    trimOverhang(level, pos2, cx, cz, ground + 1, maxY);
                    // Water beside a column lowered below its ground is ticked so it can flow into
                    // the cut.
                    if (waterSurfaceY < ground) {
                        scheduleWaterTicks(level, pos2, cx, cz, waterSurfaceY + 1, ground + 1, seaLevel);
                    }
                    changed = true;
                    continue;
                }
                // Berm derivation for bank columns. The containment level starts at the plan's
                // grade and can only be raised here, until the drop clamp lowers it.
                int containWaterY2 = plan.waterSurfaceY();
                if (isTracedColumn(cx, cz)) {
                    logStack(cx, cz, "== BERM derivation ==");
                    logStack(cx, cz, "  base waterLevel=" + containWaterY2 + " ground=" + ground);
                }
                int levelOutY = waterSurfaceAbove(engine, level, plan, cx, cz, ground, nearbyLakeLevel(engine, cx, cz, minY, maxY), seaLevel, minY, maxY);
                if (levelOutY != Integer.MIN_VALUE) {
                    containWaterY2 = traceValue(cx, cz, "berm lake level-out (" + levelOutY + ")", containWaterY2, Math.max(containWaterY2, levelOutY));
                }
                // A lake containing the column raises the level to the lake.
                if (lake != null && lake.level() >= containWaterY2) {
                    containWaterY2 = lake.level();
                }
                Lake anyLake = null;
                // Any wetting lake at a cardinal neighbour that stands higher raises the level
                // too.
                for (int i = 0; i < 4; ++i) {
                    int nx = cx + (i == 0 ? 1 : (i == 1 ? -1 : 0));
                    int nz = cz + (i == 2 ? 1 : (i == 3 ? -1 : 0));
                    Lake nl = engine.lakeWetting(nx, nz, 2);
                    if (nl == null) continue;
                    if (nl.level() <= containWaterY2) continue;
                    containWaterY2 = traceValue(cx, cz, "adjacent lake fill (" + nl.level() + ")", containWaterY2, nl.level());
                    anyLake = nl;
                }
                ColumnPlan altB = engine.altPlan(cx, cz);
                if (altB != null && altB.waterSurfaceY() > containWaterY2) {
                    containWaterY2 = traceValue(cx, cz, "alt stream water (" + altB.waterSurfaceY() + ")", containWaterY2, altB.waterSurfaceY());
                }
                containLevels[idx] = containWaterY2;
                // A measured water surface for the reach caps the level, and it also marks the
                // column as dropped.
                int dropY = resolveWaterSurface(level, engine, pos2, cx, cz, plan, maxY, dx, dz, caps);
                boolean dropped = dropY != Integer.MIN_VALUE;
                if (dropped) {
                    containWaterY2 = traceValue(cx, cz, "berm drop clamp (" + dropY + ")", containWaterY2, Math.min(containWaterY2, dropY));
                }
                containLevels[idx] = containWaterY2;
                // Looks one block upstream. When that column's surface is no more than 2 above the
                // current level, the level is raised to it, so the berm does not dip below the
                // water just upstream.
                double lfl = Math.hypot(plan.flowDirX(), plan.flowDirZ());
                if (lfl > 1.0E-6) {
                    ColumnPlan upb = engine.plan(cx - (int) Math.round(plan.flowDirX() / lfl), cz - (int) Math.round(plan.flowDirZ() / lfl));
                    if (upb != ColumnPlan.NONE && upb.waterSurfaceY() - containWaterY2 <= 2) {
                        containWaterY2 = traceValue(cx, cz, "upstream push (" + upb.waterSurfaceY() + ")", containWaterY2, Math.max(containWaterY2, upb.waterSurfaceY()));
                    }
                }
                // A steep reach (upstream slope 0.15 or more) whose flow four blocks upstream
                // turns by more than about 25 degrees (a cosine below 0.906) is a bend and gets
                // one block of freeboard.
                double upstreamSlope = plan.upstreamSlope();
                boolean bend = false;
                if (upstreamSlope >= 0.15) {
                    double ufl = Math.hypot(plan.flowDirX(), plan.flowDirZ());
                    if (ufl > 1.0E-6) {
                        ColumnPlan far = engine.plan(cx - (int) Math.round(4.0 * plan.flowDirX() / ufl), cz - (int) Math.round(4.0 * plan.flowDirZ() / ufl));
                        if (far != null && far != ColumnPlan.NONE) {
                            double fl = Math.hypot(far.flowDirX(), far.flowDirZ());
                            if (fl > 1.0E-6) {
                                double dot = (plan.flowDirX() * far.flowDirX() + plan.flowDirZ() * far.flowDirZ()) / (ufl * fl);
                                bend = dot < 0.906;
                            }
                        }
                    }
                }
                int freeboard = bend && upstreamSlope >= 0.15 ? 1 : 0;
                // Below sea level the freeboard is dropped.
                if (plan.waterSurfaceY() < seaLevel) {
                    freeboard = Math.max(0, freeboard - 1);
                }
                int containWaterYLine = containWaterY2 + freeboard;
                pos2.set(cx, containWaterY2, cz);
                // A dropped reach that is already level with the ground, or already has water
                // standing on it, needs no berm.
                boolean submergedPass = dropped && (ground >= containWaterY2 || findWaterColumnTop(level, pos2, cx, cz, ground, maxY) != Integer.MIN_VALUE);
                // Builds the berm only when berms are on, near sea level or far from the outlet,
                // below the freeboard line, closed, not a source, not lake-filled and not
                // submerged.
                if (engine.config().containmentBerm() && (plan.waterSurfaceY() >= seaLevel || plan.distToOutlet() > 24.0) && ground < containWaterYLine && !terminalOpen && !plan.source() && lakeWaterY[idx] == Integer.MIN_VALUE && !submergedPass) {
                    // With freeboard the berm is set back two blocks from the channel edge.
                    int setback = freeboard > 0 ? 2 : 0;
                    double unclampedRise = plan.distance() - plan.width();
                    double pastSetback = unclampedRise - setback;
                    double slope = Math.min(2.0, Math.min(2.0, engine.config().bankSlope() + engine.config().bankSteepFactor() * Math.pow(plan.slope(), 0.8)) * ChannelBed.bankSlopeFactor(plan, engine.config(), effectiveCohesion(level, bankEnvAt(level, cx, cz, containWaterY2, bankEnvCache, engine.config()), pos2, cx, ground, cz)));
                    // mirrored reflects the ground about the water level. Reflecting the higher of
                    // the ramp and the blend back below the water gives a crest that falls from
                    // the water level toward the ground with distance. Example: water 64, ground
                    // 60, 4 past the setback, slope 1 and blend 0 give a ramp of 66 and a crest of
                    // 62.
                    double mirrored = 2.0 * containWaterY2 - ground;
                    double rampLine = containWaterY2 + Math.max(0.0, pastSetback) * slope / 2.0;
                    double loopBlend = containWaterY2 + plan.bankBlend() * (mirrored - containWaterY2);
                    double jitter = 0.0;
                    int targetWater = 2 * containWaterY2 - Mth.clamp((int) Math.floor(Math.max(rampLine, loopBlend) + jitter), containWaterY2, (int) Math.max(containWaterY2, mirrored)) + freeboard;
                    // Inside the setback the crest is exactly the water level.
                    if (unclampedRise < setback) {
                        targetWater = Math.min(maxY, containWaterY2);
                    } else {
                        // Close to the channel, within twice a third of its width and at least 2,
                        // the crest keeps at least the freeboard line.
                        if (pastSetback <= Math.max(1.0, plan.width() / 3.0) * 2.0) {
                            targetWater = Math.min(maxY, Math.max(targetWater, containWaterYLine + (int) Math.round(Math.max(0.0, jitter))));
                        }
                        // Over three blocks per block of freeboard, the crest eases down from the
                        // freeboard line.
                        int rampRun = freeboard * 3;
                        if (rampRun > 0 && pastSetback <= rampRun) {
                            targetWater = Math.min(maxY, Math.max(targetWater, containWaterYLine - (int) Math.round(pastSetback / rampRun * freeboard)));
                        }
                    }
                    if (freeboard >= 2 && unclampedRise >= setback) {
                        targetWater = Math.min(targetWater, containWaterY2 + 1 + (int) Math.floor(unclampedRise - setback));
                    }
                    // A wetting lake at a neighbour that stands above the crest raises it to the
                    // lake level, while the ground is still below that lake.
                    Lake basin = null;
                    for (int[] d : CARDINAL_DIRS) {
                        Lake near = engine.lakeWetting(cx + d[0], cz + d[1], 1);
                        if (near != null && (basin == null || near.level() > basin.level())) {
                            basin = near;
                        }
                    }
                    if (basin != null && basin.level() > targetWater && ground < basin.level()) {
                        targetWater = Math.min(maxY, basin.level());
                    }
                    BlockState cover = getStateAboveFloor(level, cx, cz, ground, minY);
                    boolean placed = false;
                    if (isWithinTrace(cx, cz)) {
                        int wtb = findWaterColumnTop(level, pos2, cx, cz, ground, maxY);
                        if (isTracedColumn(cx, cz)) {
                            logStack(cx, cz, "  BERM BUILT water=" + containWaterY2 + " freeboard=" + freeboard + " top=" + targetWater);
                        }
                        logCarveTrace(cx, cz, "BERM water=" + containWaterY2 + " freeboard=" + freeboard + " dropVerdict=" + (dropY == Integer.MIN_VALUE ? "none" : String.valueOf(dropY)) + " top=" + targetWater + " ground=" + ground + " dto=" + (plan.distToOutlet() > 999.0 ? "999" : String.valueOf((int) plan.distToOutlet())) + " wtb=" + (wtb == Integer.MIN_VALUE ? "dry" : String.valueOf(wtb)));
                    }
                    // A column already under water up to the containment level is skipped.
                    int finishWtb = findWaterColumnTop(level, pos2, cx, cz, ground, maxY);
                    if (finishWtb != Integer.MIN_VALUE && finishWtb >= containWaterY2) {
                        if (isWithinTrace(cx, cz)) {
                            logCarveTrace(cx, cz, "BERM skipped: submerged to " + finishWtb + " >= containment water " + containWaterY2 + " (crest would be " + targetWater + ")");
                        }
                        continue;
                    }
                    // bermTop records the crest for the dip-fill pass.
                    bermTop[idx] = Math.max(bermTop[idx], targetWater);
                    // Fills from the bank ramp height, with a limit of 4, up to the crest, using
                    // the column's own layers in inverted order.
                    for (int cy = Math.max(minY, computeBankHeightWithLimit(cx, cz, containWaterY2, plan, engine.config().bankWidth(), 4)); cy <= targetWater && cy <= maxY; ++cy) {
                        pos2.set(cx, cy, cz);
                        if (!carveAirAt(level, pos2, level.getBlockState(pos2))) continue;
                        placeCarvedBlock(level, pos2, cx, cy, cz, getStateBelowOrFallback(level, cx, cz, ground, targetWater - cy, cover, minY), minY);
                        placed = true;
                    }
                    // A placed berm ends the column. When nothing could be placed, the column goes
                    // on to the bank cut.
                    if (placed) {
                        changed = true;
                        continue;
                    }
                } else if (isWithinTrace(cx, cz) && engine.config().containmentBerm() && ground < containWaterYLine && !terminalOpen && !plan.source()) {
                    if (isTracedColumn(cx, cz)) {
                        logStack(cx, cz, "  BERM SKIPPED (gates below)");
                    }
                    logCarveTrace(cx, cz, "BERM skipped: waterLevel=" + containWaterY2 + " dropped=" + dropped + " mouthGate=" + (plan.waterSurfaceY() < seaLevel && !(plan.distToOutlet() > 24.0)) + " lakeFill=" + (lakeWaterY[idx] != Integer.MIN_VALUE) + " terminalOpen=" + terminalOpen + " src=" + plan.source());
                }
                // Bank cut. The reference level is the lower of the grade and the ground, raised
                // to any level-out, lake or flood level.
                int waterY = Math.min(Math.min(plan.waterSurfaceY(), ground), Integer.MAX_VALUE);
                int nearbyLakeY = nearbyLakeLevel(engine, cx, cz, minY, maxY);
                int realOutY = waterSurfaceAbove(engine, level, plan, cx, cz, ground, nearbyLakeY, seaLevel, minY, maxY);
                if (realOutY != Integer.MIN_VALUE) {
                    waterY = Math.max(waterY, realOutY);
                }
                if (lake != null && lake.level() >= waterY && ground < lake.level()) {
                    if (isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "BANK-LAKE-FLUSH surface " + waterY + " -> " + lake.level());
                    }
                    waterY = lake.level();
                }
                if (floodClampY != Integer.MIN_VALUE) {
                    waterY = Math.max(waterY, floodClampY);
                }
                double dFromChannel = plan.distance() - plan.width();
                // The bank slope is the config slope plus steepening by the plan's slope to the
                // power 0.8, scaled by the cohesion factor, and at most 2.
                double slopeMultiplier = Math.min(2.0, Math.min(2.0, engine.config().bankSlope() + engine.config().bankSteepFactor() * Math.pow(plan.slope(), 0.8)) * ChannelBed.bankSlopeFactor(plan, engine.config(), effectiveCohesion(level, bankEnvAt(level, cx, cz, waterY, bankEnvCache, engine.config()), pos2, cx, ground, cz)));
                // The slope line rises from the water with distance past the channel edge. Past
                // its knee it bends toward the ground, as worked through in smoothBlend.
                double slopeLine = smoothBlend(waterY, dFromChannel, slopeMultiplier, plan.width(), Math.max(5.0, plan.width() * engine.config().bankWidth()), ground);
                // The terrain line blends from the water to the ground by the plan's bank blend.
                double terrainLine = waterY + plan.bankBlend() * (ground - waterY);
                double jitter = (hash2(cx, cz) - 0.5) * engine.config().bankNoise();
                // The cut is the higher line plus jitter, floored and clamped between the water
                // and the ground.
                int cutTop = Mth.clamp((int) Math.floor(Math.max(slopeLine, terrainLine) + jitter), waterY, Math.max(waterY, ground));
                // Where an alternate stream's plan covers the column, its own ramp can lower the
                // cut, down to no lower than junctionSurfaceY.
                ColumnPlan alt = engine.altPlan(cx, cz);
                if (alt != null) {
                    int altY = bankRampY(engine, alt, ground, jitter);
                    if (altY != Integer.MAX_VALUE) {
                        int floor = junctionSurfaceY(plan, alt);
                        int globalCut = Math.max(altY, floor);
                        // The alternate plan can only lower the cut, and never below junctionSurfaceY.
                        if (globalCut < cutTop) {
                            if (isWithinTrace(cx, cz)) {
                                logCarveTrace(cx, cz, "ALT-MERGE was=" + cutTop + " now=" + globalCut + " altCut=" + altY + " floor=" + floor + " altW=" + String.format(Locale.ROOT, "%.1f", alt.width()) + " altD=" + String.format(Locale.ROOT, "%.1f", alt.distance()) + " altSurf=" + alt.waterSurfaceY());
                            }
                            cutTop = globalCut;
                        }
                    }
                }
                // Runs only when no cut was planned. Bank neighbours 1 or 2 blocks away along an
                // axis, at nearly the same distance (within 2), limit this column to their allowed
                // surface plus (rr - 1).
                int neighborCap = Integer.MAX_VALUE;
                if (cutTop >= ground) {
                    for (int rr = 1; rr <= 2; ++rr) {
                        for (int i = 0; i < 4; ++i) {
                            int nx = cx + (i == 0 ? rr : (i == 1 ? -rr : 0));
                            int nz = cz + (i == 2 ? rr : (i == 3 ? -rr : 0));
                            int nix = nx - minX + 2;
                            int niz = nz - minZ + 2;
                            if (nix < 0 || nix >= 20 || niz < 0 || niz >= 20) continue;
                            int ni = nix * 20 + niz;
                            if (allowGrid[ni] == Integer.MIN_VALUE) continue;
                            if (Math.abs(distGrid[ni] - plan.distance()) > 2.0) continue;
                            neighborCap = Math.min(neighborCap, allowGrid[ni] + 1 * (rr - 1));
                        }
                    }
                }
                // When the cut stands more than 2 above that limit, it is tied to the limit + 1,
                // so a cut ledge does not stand next to an uncut wall.
                if (neighborCap != Integer.MAX_VALUE && cutTop > neighborCap + 1 + 1) {
                    int tied = Mth.clamp(neighborCap + 1, waterY, Math.max(waterY, ground));
                    if (isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "BANK-TIE was=" + cutTop + " now=" + tied + " neighbourAllow=" + neighborCap + " surf=" + waterY + " ground=" + ground);
                    }
                    cutTop = tied;
                }
                // Dimple fill. A cut lower than the lowest allowed surface of two or more cardinal
                // bank neighbours is raised by up to 2, never above that neighbour or the ground.
                if (cutTop < ground) {
                    int wmin = Integer.MAX_VALUE;
                    int wcnt = 0;
                    for (int i = 0; i < 4; ++i) {
                        int nx = cx + (i == 0 ? 1 : (i == 1 ? -1 : 0));
                        int nz = cz + (i == 2 ? 1 : (i == 3 ? -1 : 0));
                        int nix = nx - minX + 2;
                        int niz = nz - minZ + 2;
                        if (nix < 0 || nix >= 20 || niz < 0 || niz >= 20) continue;
                        int allow = allowGrid[nix * 20 + niz];
                        if (allow == Integer.MIN_VALUE) continue;
                        ++wcnt;
                        wmin = Math.min(wmin, allow);
                    }
                    if (wcnt >= 2 && cutTop < wmin) {
                        int raised = Math.min(Math.min(wmin, ground), cutTop + 2);
                        if (raised > cutTop) {
                            if (isWithinTrace(cx, cz)) {
                                logCarveTrace(cx, cz, "BANK-DIMPLE was=" + cutTop + " now=" + raised + " lowestBeside=" + wmin + " beside=" + wcnt + " ground=" + ground);
                            }
                            cutTop = raised;
                        }
                    }
                }
                // Rim hold. Near an undug lake but outside it, and far from the outlet, a cut that
                // would open a path below a lake ring within 4 blocks is held one block above that
                // lake's level.
                if (nearbyLakeY != Integer.MIN_VALUE && lake == null && cutTop < ground && plan.distToOutlet() > 24.0) {
                    int rimLevel = adjacentCoveringLakeLevel(engine, cx, cz);
                    if (rimLevel != Integer.MIN_VALUE && ground > rimLevel && cutTop <= rimLevel && plan.waterSurfaceY() < rimLevel) {
                        int held = Mth.clamp(rimLevel + 1, cutTop, ground);
                        if (isWithinTrace(cx, cz)) {
                            logCarveTrace(cx, cz, "LAKE-RIM-HOLD was=" + cutTop + " now=" + held + " rim=" + rimLevel + " streamSurf=" + plan.waterSurfaceY() + " ground=" + ground + " distToOutlet=" + String.format(Locale.ROOT, "%.1f", plan.distToOutlet()));
                        }
                        cutTop = held;
                    }
                }
                // Uncut columns within 8 blocks of the channel edge are graded down at a rate of
                // at least 0.6 per block. Surface 64 at distance 3 with rate 1 gives 67. Setting
                // the pritavan.noedgegrade system property turns this off.
                if (!Boolean.getBoolean("pritavan.noedgegrade") && nearbyLakeY == Integer.MIN_VALUE && cutTop >= ground && ground > waterY && dFromChannel <= 8.0) {
                    double gradeRate = Math.max(0.6, slopeMultiplier);
                    int graded = waterY + (int) Math.round(Math.max(0.0, dFromChannel) * gradeRate);
                    int was = cutTop;
                    cutTop = Mth.clamp(graded, waterY, ground);
                    if (cutTop != was && isWithinTrace(cx, cz)) {
                        logCarveTrace(cx, cz, "EDGE-GRADE was=" + was + " now=" + cutTop + " graded=" + graded + " ground=" + ground + " surf=" + waterY + String.format(Locale.ROOT, " d=%.1f gradeSlope=%.2f", dFromChannel, gradeRate));
                    }
                }
                // The lip shave also lowers bank cuts, but never below the water or the shave
                // floor.
                if (shaveAmount[idx] > 0 && cutTop > waterY) {
                    int shaved = Math.max(Math.max(waterY, shaveFloor[idx]), cutTop - shaveAmount[idx]);
                    if (shaved < cutTop) {
                        if (isWithinTrace(cx, cz)) {
                            logCarveTrace(cx, cz, "LIP-SHAVE cutTop " + cutTop + " -> " + shaved + " floor=" + shaveFloor[idx] + " shave=" + shaveAmount[idx]);
                        }
                        cutTop = shaved;
                    }
                }
                // bermTop keeps the final top of bank columns too, for the dip fill.
                bermTop[idx] = Math.max(bermTop[idx], Math.max(cutTop, ground));
                if (isWithinTrace(cx, cz)) {
                    logCarveTrace(cx, cz, "BANK ref=" + waterY + " cutTop=" + cutTop + " ground=" + ground + " d=" + String.format(Locale.ROOT, "%.1f", dFromChannel) + " cut=" + (ground > cutTop) + String.format(Locale.ROOT, " slope=%.3f effSlope=%.2f slopeLine=%.2f terrainLine=%.2f blend=%.3f jitter=%+.2f", plan.slope(), slopeMultiplier, slopeLine, terrainLine, plan.bankBlend(), jitter));
                }
                int carvedTop = ground;
                // Cuts from the ground down to one above cutTop, skipping air and leaves. Logs are
                // removed together with the tree above them.
                if (ground > cutTop) {
                    for (int cy = ground; cy > cutTop; --cy) {
                        pos2.set(cx, cy, cz);
                        BlockState nuke = level.getBlockState(pos2);
                        if (nuke.isAir() || nuke.is(BlockTags.LEAVES)) continue;
                        if (nuke.is(BlockTags.LOGS)) {
                            level.setBlock(pos2, air, 2);
                            extendRange(carvedLowY, carvedHighY, idx, cy);
                            stripTreeColumn(level, pos2, cx, cz, cy + 1, maxY);
                            changed = true;
                            continue;
                        }
                        level.setBlock(pos2, air, 2);
                        extendRange(carvedLowY, carvedHighY, idx, cy);
                        changed = true;
                    }
                    carvedTop = cutTop;
                    cutDepth[idx] = ground - cutTop;
                }
                // Runs even when nothing was cut, because the column above the ground may still
                // hold loose blocks.
                if (trimOverhang(level, pos2, cx, cz, ground + 1, maxY)) {
                    changed = true;
                }
                // Blocks in the four neighbour columns over the cut face that lost their support
                // are removed.
                if (carvedTop < ground && trimFloatingBlocks(level, pos2, cx, cz, carvedTop + 1, ground)) {
                    changed = true;
                }
                // Water beside the cut face is ticked so it can flow in.
                if (carvedTop < ground) {
                    scheduleWaterTicks(level, pos2, cx, cz, carvedTop + 1, ground + 1, seaLevel);
                }
                // Regrassing only happens where the column was grass before and the new top is
                // inside the build range.
                if (!grassTop || carvedTop < minY || carvedTop >= maxY) continue;
                BlockPos topPos = new BlockPos(cx, carvedTop, cz);
                BlockState below = level.getBlockState(topPos);
                if (!below.is(Blocks.DIRT) && !below.is(Blocks.COARSE_DIRT) && !below.is(Blocks.GRASS_BLOCK))
                    continue;
                level.setBlock(topPos, grass, 2);
                BlockPos plant = topPos.above();
                if (level.getBlockState(plant).isAir()) {
                    // A roll below 0.2 gives tall grass when both halves fit. Any other roll below
                    // 0.55 gives short grass, and the rest leave the top bare.
                    float roll = random.nextFloat();
                    if (roll < 0.2f && plant.getY() + 1 < maxY && level.getBlockState(plant.above()).isAir()) {
                        level.setBlock(plant, tallGrass, 2);
                        level.setBlock(plant.above(), tallUpper, 2);
                    } else if (roll < 0.55f) {
                        level.setBlock(plant, shortGrass, 2);
                    }
                }
                changed = true;
            }
        }
        // Stage 2 time covers the main column pass.
        CarveCensus.add(2, stageStartNanos.get()[0]);
        long relevelStartNanos = System.nanoTime();
        // Dip fill. A column whose berm or bank top sits at or below its containment level, and 2
        // or more below the median of the tops within 2 blocks (at least four samples), is built
        // up.
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                int idx = dx * 16 + dz;
                int ceil = bermTop[idx];
                int floor = containLevels[idx];
                if (ceil == Integer.MIN_VALUE || floor == Integer.MIN_VALUE || ceil > floor) continue;
                int[] samples = new int[24];
                int n = 0;
                for (int ox = -2; ox <= 2; ++ox) {
                    for (int oz = -2; oz <= 2; ++oz) {
                        if (ox == 0 && oz == 0) continue;
                        if (dx + ox < 0 || dx + ox > 15 || dz + oz < 0 || dz + oz > 15)
                            continue;
                        int nv = bermTop[(dx + ox) * 16 + (dz + oz)];
                        if (nv == Integer.MIN_VALUE) continue;
                        samples[n++] = nv;
                    }
                }
                if (n < 4) continue;
                Arrays.sort(samples, 0, n);
                int median = samples[n / 2];
                // The fill reaches the median but stops one above the containment level. Example:
                // top 62, level 64 and median 66 fill 63 to 65.
                int top = Math.min(median, floor + 1);
                if (top - ceil < 2) continue;
                int cx = minX + dx;
                int cz = minZ + dz;
                int ground = surfaceYCache[idx];
                // The fill copies the column's layers below the ground, falling back to the block
                // above the floor.
                BlockState s = getStateAboveFloor(level, cx, cz, ground, minY);
                boolean filled = false;
                for (int cy = ceil + 1; cy <= top && cy <= maxY; ++cy) {
                    pos2.set(cx, cy, cz);
                    if (!carveAirAt(level, pos2, level.getBlockState(pos2))) continue;
                    // Filling stops at the first block with no solid support below.
                    if (!hasSolidBelow(level, pos2, cx, cy, cz, minY)) break;
                    placeCarvedBlock(level, pos2, cx, cy, cz, getStateBelowOrFallback(level, cx, cz, ground, Math.max(1, top - cy), s, minY), minY);
                    filled = true;
                }
                if (!filled) continue;
                changed = true;
                if (isWithinTrace(cx, cz)) {
                    logCarveTrace(cx, cz, "DIP FILL contain " + ceil + " -> " + top + " (median " + median + ", holds " + floor + ")");
                }
                if (isTracedColumn(cx, cz)) {
                    logStack(cx, cz, "  DIP FILL PASS contain " + ceil + " -> " + top);
                }
            }
        }
        // Outlier pass. A channel surface 2 or more above the median of the channel surfaces
        // within 2 blocks (at least four samples) is lowered to that median.
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                int idx = dx * 16 + dz;
                int ceil = channelWaterY[idx];
                if (ceil == Integer.MIN_VALUE) continue;
                int[] samples = new int[24];
                int n = 0;
                for (int ox = -2; ox <= 2; ++ox) {
                    for (int oz = -2; oz <= 2; ++oz) {
                        if (ox == 0 && oz == 0) continue;
                        if (dx + ox < 0 || dx + ox > 15 || dz + oz < 0 || dz + oz > 15)
                            continue;
                        int nv = channelWaterY[(dx + ox) * 16 + (dz + oz)];
                        if (nv == Integer.MIN_VALUE) continue;
                        samples[n++] = nv;
                    }
                }
                if (n < 4) continue;
                Arrays.sort(samples, 0, n);
                int median = samples[n / 2];
                if (ceil - median < 2) continue;
                int cx = minX + dx;
                int cz = minZ + dz;
                if (isWithinTrace(cx, cz)) {
                    logCarveTrace(cx, cz, "OUTLIER surface " + ceil + " vs median " + median + " -> re-levelled");
                }
                if (isTracedColumn(cx, cz)) {
                    logStack(cx, cz, "  OUTLIER PASS re-levelled " + ceil + " -> " + median);
                }
                for (int cy = ceil; cy > median; --cy) {
                    pos2.set(cx, cy, cz);
                    BlockState cur = level.getBlockState(pos2);
                    if (cur.isAir()) continue;
                    // A dry solid at the median + 1 stays as a lip. Fluids and other blocks above
                    // the median are cleared.
                    if (cur.getFluidState().isEmpty() && cy <= median + 1) continue;
                    level.setBlock(pos2, air, 2);
                    extendRange(carvedLowY, carvedHighY, idx, cy);
                }
                // Water is placed at the median only when that block is air and has solid support
                // within 6 below.
                pos2.set(cx, median, cz);
                if (level.getBlockState(pos2).isAir() && hasSolidBelow(level, pos2, cx, median, cz, minY)) {
                    level.setBlock(pos2, water, 2);
                }
                changed = true;
            }
        }
        CarveCensus.add(3, relevelStartNanos);
        // The finishing passes only run when this chunk changed something.
        if (changed) {
            CarveCensus.touched();
            long passStartNanos = System.nanoTime();
            shaveTreesAbove(level, engine, minX, minZ, surfaceYCache, planGrid, maxY);
            CarveCensus.add(4, passStartNanos);
            passStartNanos = System.nanoTime();
            // smoothBanks writes the new surfaces into surfaceYCache and marks the columns it
            // rebuilt in bankRebuilt, and paintBanks reads both.
            smoothBanks(level, engine, minX, minZ, surfaceYCache, bankRebuilt, belowState, surfaceState, cutDepth, planGrid, minY, maxY);
            CarveCensus.add(5, passStartNanos);
            // Uses channelWaterY and lakeWaterY as the levels below which foreign water is kept.
            sealForeignWater(level, engine, pos2, minX, minZ, carvedLowY, carvedHighY, bermWanted, channelWaterY, lakeWaterY, baseSurfaceY, belowState, biomeMemo, minY, maxY);
            recordDeferredSeam(level, minX, minZ, cutDepth);
            // The layer states are cached after smoothing so that skinAllWater and
            // drainDeferredSeams can read them.
            cacheColumn(level, minX, minZ, belowState, surfaceState);
            if (customBanks) {
                passStartNanos = System.nanoTime();
                paintBanks(level, engine, minX, minZ, surfaceYCache, baseSurfaceY, bankRebuilt, belowState, surfaceState, planGrid, waterLevels, minY, maxY);
                CarveCensus.add(6, passStartNanos);
            }
        }
        long floodFillStartNanos = System.nanoTime();
        // Runs even when nothing changed, because lake columns can still leave air pockets beside
        // them.
        fillPockets(level, pos2, lakeWaterY, minX, minZ, minY, water);
        CarveCensus.add(7, floodFillStartNanos);
        if (changed && !Boolean.getBoolean("pritavan.nobakeflow")) {
            try {
                // Submits a flow-grid build for this chunk. It is skipped when the system property
                // pritavan.nobakeflow is set.
                ServerLevel server = level.getLevel();
                // minX >> 4 and minZ >> 4 are the chunk coordinates. The system property
                // pritavan.nobakeflow turns the bake off.
                StreamPrefetcher.submitGridBuild(server, engine, RiverFlowFields.classifierFor(server), RiverFlowFields.orientationFor(server), Services.PLATFORM.flowVanillaRivers(), minX >> 4, minZ >> 4, false, null);
            } catch (RuntimeException runtimeException) {
                // flow baking is skipped when the prefetcher fails
            }
        }
        long cachePutStartNanos = System.nanoTime();
        // planGrid now holds the plan each column was carved with. It goes to the plan cache and,
        // as flow vectors, to the raw flow tiles.
        ChunkPlanCache.put(engine, minX, minZ, planGrid);
        storeFlowTiles(minX, minZ, planGrid);
        CarveCensus.add(8, cachePutStartNanos);
        CarveCensus.chunkDone();
        return changed;
    }

    /**
     * Persist the tile's column flow field (direction scaled by speed, water
     * surface and bed heights) to {@link RawFlowTiles}.
     *
     * <p>Best-effort: any runtime failure is swallowed so it never aborts
     * terrain generation.
     */
    private static void storeFlowTiles(int originX, int originZ, ColumnPlan[] p) {
        try {
            byte[] dxs = new byte[256], dzs = new byte[256];
            short[] ys = new short[256], bed = new short[256];
            // Short.MIN_VALUE in ys and bed means the column carries no flow.
            Arrays.fill(ys, Short.MIN_VALUE); // unflowed
            Arrays.fill(bed, Short.MIN_VALUE);
            for (int i = 0; i < p.length && i < dxs.length; i++) {
                ColumnPlan c = p[i];
                // Null plans and plans that StreamFlowGrid does not count as carrying flow stay
                // unflowed.
                if (c == null || !StreamFlowGrid.carriesFlow(c)) continue;
                // The column stores a direction; scale it to the int8
                // [-127,127] range carrying the speed (speed in [0,2]).
                double dx = c.fluidFlowDirX(), dz = c.fluidFlowDirZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len < 0.5) continue; // too short a vector — treated as unflowed
                // Speed 2 maps to 127. Example: a unit direction at speed 1 gives 63.5, which
                // rounds to 64.
                double mag = 127.0 * (c.speed() / 2.0) / len;
                dxs[i] = (byte) Math.round(dx * mag);
                dzs[i] = (byte) Math.round(dz * mag);
                int waterSurfaceY = c.waterSurfaceY();
                // A surface outside the short range is stored as unflowed rather than wrapped.
                ys[i] = waterSurfaceY >= Short.MIN_VALUE && waterSurfaceY <= Short.MAX_VALUE
                        ? (short) waterSurfaceY : Short.MIN_VALUE;
                // The bed is clamped to ±32767, so it never collides with the unflowed marker.
                bed[i] = (short) Math.max(-32767, Math.min(32767, c.bedY()));
            }
            RawFlowTiles.put(originX >> 4, originZ >> 4,
                    new RawFlowTiles.Tile(dxs, dzs, ys, bed));
            FlowTrace.tilesFromCarve.incrementAndGet();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns true if, along any row or column of the chunk (including the
     * border to the neighbouring chunk), at least three consecutive adjacent
     * cell pairs touching water differ in terrain surface height by 3 or more.
     */
    private static boolean hasRiverEdge(WorldGenLevel level, int originX, int originZ, int[] cutDepths) {
        int gridSize = CHUNK_SIZE + 2;
        int[] surf = new int[gridSize * gridSize];
        for (int dx = -1; dx <= CHUNK_SIZE; dx++) {
            for (int dz = -1; dz <= CHUNK_SIZE; dz++) {
                int wx = originX + dx;
                int wz = originZ + dz;
                surf[(dx + 1) * gridSize + (dz + 1)] = terrainSurfaceY(level, wx, wz);
            }
        }
        int slopeThreshold = 3;
        int minRun = 3;
        for (int horizontal = 0; horizontal < 2; horizontal++) {
            // line starts at -1, so the pair made of row -1 (in the neighbouring chunk) and row 0
            // is checked too. A pair counts when either cell is cut, and any quiet pair resets the
            // run.
            for (int line = -1; line <= CHUNK_SIZE - 1; line++) {
                int run = 0;
                for (int along = 0; along < CHUNK_SIZE; along++) {
                    int ax = horizontal == 0 ? along : line;
                    int az = horizontal == 0 ? line : along;
                    int bx = horizontal == 0 ? along : line + 1;
                    int bz = horizontal == 0 ? line + 1 : along;
                    // Only cells inside the chunk can be cut, so border pairs count through their
                    // inside cell.
                    boolean aCut = isCutCell(cutDepths, ax, az);
                    boolean bCut = isCutCell(cutDepths, bx, bz);
                    if (!aCut && !bCut) {
                        run = 0;
                        continue;
                    }
                    int aSurf = surf[(ax + 1) * gridSize + (az + 1)];
                    int bSurf = surf[(bx + 1) * gridSize + (bz + 1)];
                    if (Math.abs(aSurf - bSurf) >= slopeThreshold) {
                        run++;
                        if (run >= minRun) return true;
                    } else {
                        run = 0;
                    }
                }
            }
        }
        return false;
    }

    /** True if the chunk-local cell lies inside the chunk and has water. */
    private static boolean isCutCell(int[] cutDepths, int x, int z) {
        if (x < 0 || x >= CHUNK_SIZE || z < 0 || z >= CHUNK_SIZE) return false;
        return cutDepths[x * CHUNK_SIZE + z] > 0;
    }

    private static final int APRON_WIDTH = 4;

    /**
     * Smooths the terrain beside the chunk's channels and lakes.
     *
     * <p>Works on a 20×20 grid: the 16×16 own columns plus a 2-wide margin. Near-corridor land is filled up
     * toward its neighbours (never above a water neighbour + 1 or its starting height), columns squeezed
     * between higher ones are raised, isolated pillars are cut down, and small raised patches that the
     * surrounding land does not match are cut back to their starting height. Only own columns are written.
     */
    private static void smoothBanks(
            WorldGenLevel level, RiverEngine engine, int baseX, int baseZ,
            int[] outY, boolean[] outSet, BlockState[] belowStates, BlockState[] surfaceStates,
            int[] depths, ColumnPlan[] plans, int minY, int maxY
    ) {
        // -Dpritavan.nobanksmooth=true turns the bank smoothing off.
        if (Boolean.getBoolean("pritavan.nobanksmooth")) return;
        // Run only where there is a wall to cut, unless forced on.
        boolean runAtAll = Boolean.getBoolean("pritavan.alwaysbanksmooth")
                || hasRiverEdge(level, baseX, baseZ, depths);
        if (!runAtAll) {
            if (isWithinTrace(baseX, baseZ)) {
                logCarveTrace(baseX, baseZ, "SEAM-SKIP no wall at a border, a carve boundary or a stream drop -> blend not run");
            }
            return;
        }

        // The base step below a neighbour's height used by the relax fill. The system property
        // pritavan.banksmoothstep sets it, with a minimum of 1.
        final int STEP = Math.max(1, Integer.getInteger("pritavan.banksmoothstep", 2));
        // Own columns cut shallower than this are not filled.
        final int MIN_CUT_TO_SMOOTH = Math.max(0, Integer.getInteger("pritavan.banksmoothmincut", 4));
        // G is 20: the 16 own columns plus a two-column margin on each side.
        final int GRID = CHUNK_SIZE, PAD = 2, G = GRID + 2 * PAD;
        // surf[] is absolute Y; minY marks an unknown column.
        final int[] surf = new int[G * G];
        final boolean[] pinned = new boolean[G * G]; // column is left as it is
        final boolean[] inW = new boolean[G * G];    // this column holds river/lake water
        final boolean[] nearCor = new boolean[G * G];// column lies within 6 blocks of a corridor column
        final boolean[] writable = new boolean[G * G];// the own-column area
        final boolean[] soilTopped = new boolean[G * G];
        Arrays.fill(surf, minY);

        // Mark every grid column within 6 blocks of a corridor column.
        for (int x = -PAD - 4; x < GRID + PAD + 4; x++) {
            // Corridor seeds are searched 4 past the margin, each marking a 6-block radius, so a
            // corridor up to 6 blocks outside the grid still marks its edge.
            for (int zz = -PAD - 4; zz < GRID + PAD + 4; zz++) {
                boolean activeCorridor;
                if (x >= 0 && x < GRID && zz >= 0 && zz < GRID) {
                    ColumnPlan seedPlan = plans[x * GRID + zz];
                    activeCorridor = seedPlan != null && seedPlan != ColumnPlan.NONE && seedPlan.inCorridor();
                } else {
                    // Seeds outside the chunk ask the engine directly, since planGrid only covers
                    // own columns.
                    activeCorridor = engine.inCorridor(baseX + x, baseZ + zz);
                }
                if (activeCorridor) {
                    for (int ox = -6; ox <= 6; ox++) for (int oz = -6; oz <= 6; oz++) {
                        if (x + ox >= -PAD && x + ox < GRID + PAD && zz + oz >= -PAD && zz + oz < GRID + PAD)
                            nearCor[(x + ox + PAD) * G + (zz + oz + PAD)] = true;
                    }
                }
            }
        }

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        // Initialise each own column: planned water surface, lake level, or the measured ground.
        for (int x = 0; x < GRID; x++) {
            for (int z = 0; z < GRID; z++) {
                int i = (x + PAD) * G + (z + PAD);
                writable[i] = true;
                ColumnPlan plan = plans[x * GRID + z];
                Lake lake = findLake(engine, baseX + x, baseZ + z);
                // Channel and lake columns are pinned at their water level and flagged as water,
                // so nothing fills them and they cap their neighbours.
                if (plan != null && plan != ColumnPlan.NONE && plan.inChannel()) {
                    surf[i] = plan.waterSurfaceY();
                    pinned[i] = true; inW[i] = true;
                } else if (lake != null) {
                    surf[i] = lake.level();
                    pinned[i] = true; inW[i] = true;
                } else {
                    // The lower of the two heightmaps, so water and leaves are not counted as
                    // ground.
                    surf[i] = Math.min(level.getHeight(Heightmap.Types.OCEAN_FLOOR, baseX + x, baseZ + z),
                            level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, baseX + x, baseZ + z)) - 1;
                    BlockState sbs = level.getBlockState(mp.set(baseX + x, surf[i], baseZ + z));
                    if (sbs.is(BlockTags.LOGS) || sbs.is(BlockTags.LEAVES)) {
                        // Anchor at the trunk's ground: walk down, at most 48 blocks, to the first non-wood block.
                        int y = surf[i];
                        int floor = Math.max(minY, surf[i] - 48);
                        while (y > floor) {
                            BlockState bs = level.getBlockState(mp.set(baseX + x, y, baseZ + z));
                            if (!bs.is(BlockTags.LOGS) && !bs.is(BlockTags.LEAVES)) break;
                            y--;
                        }
                        surf[i] = y; pinned[i] = true;
                    }
                }
            }
        }

        // Fill the seam margin on each side whose edge row lies near a corridor.
        boolean nearNorth = false, nearSouth = false, nearWest = false, nearEast = false;
        // Checks the edge row on each side for corridor proximity, so the margin is only resolved
        // on sides that need it.
        for (int x = 0; x < GRID; x++) {
            nearNorth |= nearCor[PAD * G + x + PAD];
            nearSouth |= nearCor[(GRID - 1 + PAD) * G + x + PAD];
            nearWest |= nearCor[(x + PAD) * G + PAD];
            nearEast |= nearCor[(x + PAD) * G + GRID - 1 + PAD];
        }
        // Margin columns are resolved once each by fillColumnWater. Corners can be reached from
        // two sides, but a resolved column returns at once.
        for (int x = -PAD; x < GRID + PAD; x++) {
            for (int s = -PAD; s <= -1; s++) {
                if (nearNorth) fillColumnWater(level, engine, baseX, baseZ, s, x, G, surf, inW, writable, soilTopped, minY);
                if (nearWest) fillColumnWater(level, engine, baseX, baseZ, x, s, G, surf, inW, writable, soilTopped, minY);
            }
            for (int s = GRID; s <= GRID + 1; s++) {
                if (nearSouth) fillColumnWater(level, engine, baseX, baseZ, s, x, G, surf, inW, writable, soilTopped, minY);
                if (nearEast) fillColumnWater(level, engine, baseX, baseZ, x, s, G, surf, inW, writable, soilTopped, minY);
            }
        }
        // preSmoothSurf caps every later fill, and bump removal cuts back to it.
        final int[] preSmoothSurf = surf.clone();  // surface after the margin fill, before any smoothing
        BlockPos.MutableBlockPos placePos = new BlockPos.MutableBlockPos();

        // 4-neighbour min followed by 4-neighbour max over the known columns (an opening of the surface).
        final int[] min1 = new int[G * G], max1 = new int[G * G];
        // The opening replaces each height with the largest of the local minima around it. A lone
        // spike drops to its surroundings, so it cannot pull fill toward itself.
        for (int x = 0; x < G; x++) for (int z = 0; z < G; z++) {
            int i = x * G + z;
            if (surf[i] == minY) { min1[i] = minY; continue; }
            int m = surf[i];
            if (x > 0 && surf[i - G] != minY) m = Math.min(m, surf[i - G]);
            if (x < G - 1 && surf[i + G] != minY) m = Math.min(m, surf[i + G]);
            if (z > 0 && surf[i - 1] != minY) m = Math.min(m, surf[i - 1]);
            if (z < G - 1 && surf[i + 1] != minY) m = Math.min(m, surf[i + 1]);
            min1[i] = m;
        }
        for (int x = 0; x < G; x++) for (int z = 0; z < G; z++) {
            int i = x * G + z;
            if (surf[i] == minY) { max1[i] = minY; continue; }
            int M = min1[i];
            if (x > 0 && min1[i - G] != minY) M = Math.max(M, min1[i - G]);
            if (x < G - 1 && min1[i + G] != minY) M = Math.max(M, min1[i + G]);
            if (z > 0 && min1[i - 1] != minY) M = Math.max(M, min1[i - 1]);
            if (z < G - 1 && min1[i + 1] != minY) M = Math.max(M, min1[i + 1]);
            max1[i] = M;
        }

        // Counts margin columns near a corridor, and how many of them were not marked writable,
        // for the trace only.
        int apronNearCorridor = 0, untrustedApron = 0;
        for (int i = 0; i < G * G; i++) {
            int sx = i / G - PAD, sz = i % G - PAD;
            if (sx < 0 || sx >= GRID || sz < 0 || sz >= GRID) {
                if (nearCor[i]) { apronNearCorridor++; if (!writable[i]) untrustedApron++; }
            }
        }
        if (isWithinTrace(baseX + HALF_CHUNK_WIDTH, baseZ + HALF_CHUNK_WIDTH)) {
            logCarveTrace(baseX + HALF_CHUNK_WIDTH, baseZ + HALF_CHUNK_WIDTH, "SEAM-TRUST apronZoned=" + apronNearCorridor + " untrusted=" + untrustedApron + " (untrusted apron = a seam this side cannot close)");
        }
        // Near-corridor columns whose surface block is a log or leaves; they are not used as fill sources.
        final boolean[] standingTree = new boolean[G * G];
        BlockPos.MutableBlockPos chk = new BlockPos.MutableBlockPos();
        for (int i = 0; i < standingTree.length; i++) {
            if (!nearCor[i] || surf[i] == minY) continue;
            int cx = baseX + i / G - PAD, cz = baseZ + i % G - PAD;
            BlockState cbs = level.getBlockState(chk.set(cx, surf[i], cz));
            standingTree[i] = cbs.is(BlockTags.LOGS) || cbs.is(BlockTags.LEAVES);
        }

        // Relax: fill each deep-cut own column toward its highest opened neighbour, one (staggered) step below
        // it, capped at a water neighbour + 1 and at its starting height. Repeats until nothing changes.
        final int[] base = surf.clone();
        // Runs up to 32 sweeps and stops at the first sweep that changes nothing.
        for (int iter = 0; iter < 32; iter++) {
            boolean changed = false;
            for (int x = -PAD; x < GRID + PAD; x++) for (int z = -PAD; z < GRID + PAD; z++) {
                int i = (x + PAD) * G + (z + PAD);
                // Only own columns near a corridor, not pinned, known, and cut at least
                // MIN_CUT_TO_SMOOTH deep are filled.
                if (!nearCor[i] || pinned[i] || !writable[i] || surf[i] == minY) continue;
                boolean inOwn = x >= 0 && x < GRID && z >= 0 && z < GRID;
                if (!inOwn) continue;
                int mw = depths[x * GRID + z];
                if (mw < MIN_CUT_TO_SMOOTH) continue;

                int px = x + PAD, pz = z + PAD, wx = baseX + x, wz = baseZ + z;
                // Staggers the step per column. A seeded value of 0 lowers it by one, 5 raises it
                // by one, and it grows by one each sweep up to 6. With STEP 2, sweep 0 gives a
                // step of 1, 2 or 3.
                long j = Math.floorMod(Mth.getSeed(wx, 0, wz), 6L);
                int stepEff = Math.max(1, Math.min(6, STEP + iter) + (j == 0L ? -1 : j == 5L ? 1 : 0));
                int old = surf[i], best = Integer.MIN_VALUE;
                // The pull is the highest opened neighbour height, skipping neighbours whose
                // surface block is part of a tree.
                if (px > 0 && !standingTree[i - G]) best = Math.max(best, max1[i - G]);
                if (px < G - 1 && !standingTree[i + G]) best = Math.max(best, max1[i + G]);
                if (pz > 0 && !standingTree[i - 1]) best = Math.max(best, max1[i - 1]);
                if (pz < G - 1 && !standingTree[i + 1]) best = Math.max(best, max1[i + 1]);
                // Skip columns pulled by a neighbour more than 16 blocks higher.
                if (best != Integer.MIN_VALUE && best - surf[i] > 16) continue;
                int tgt = best - stepEff;
                // A water neighbour caps the target one above its surface.
                if (px > 0 && inW[i - G]) tgt = Math.min(tgt, surf[i - G] + 1);
                if (px < G - 1 && inW[i + G]) tgt = Math.min(tgt, surf[i + G] + 1);
                if (pz > 0 && inW[i - 1]) tgt = Math.min(tgt, surf[i - 1] + 1);
                if (pz < G - 1 && inW[i + 1]) tgt = Math.min(tgt, surf[i + 1] + 1);
                tgt = Math.min(tgt, preSmoothSurf[i]);
                // Nothing is built into a column that holds logs or leaves in the filled range.
                if (surf[i] < tgt && !hasTreeColumn(level, placePos, wx, wz, surf[i] + 1, tgt)) {
                    int yTop = surf[i]; BlockState top = getStateAboveFloor(level, wx, wz, preSmoothSurf[i], minY);
                    BlockState rim = inOwn ? null : getSolidState(level, wx, wz, surf[i]);
                    int ti = inOwn ? x * GRID + z : -1;
                    BlockState prevBelow = ti >= 0 ? belowStates[ti] : null;
                    BlockState prevSurface = ti >= 0 ? surfaceStates[ti] : null;
                    for (int y = surf[i] + 1; y <= tgt; y++) {
                        // Filling stops and pins the column at fluid, at a block with air on all
                        // four sides, or at a block with no support below or beside it.
                        placePos.set(wx, y, wz); if (!level.getBlockState(placePos).getFluidState().isEmpty()) { pinned[i] = true; break; }
                        if (isOpenAir(level, placePos, wx, y, wz)) { pinned[i] = true; break; }
                        placePos.set(wx, y, wz);
                        if (!hasSupportNearby(level, placePos, wx, y, wz, minY)) {
                            pinned[i] = true; break;
                        }
                        // The block at tgt takes the column's surfaceStates entry and the blocks
                        // under it take its belowStates entry. Without entries, the states come from
                        // the helpers, with the depth below tgt passed to getStateBelowOrFallback.
                        placeCarvedBlock(level, placePos, wx, y, wz,
                                y == tgt ? (prevSurface != null ? prevSurface
                                        : rim != null ? rim
                                        : findBankBlock(level, wx, wz, tgt, minY,
                                                getStateBelowOrFallback(level, wx, wz, preSmoothSurf[i], 0, top, minY)))
                                : prevBelow != null ? prevBelow
                                : getStateBelowOrFallback(level, wx, wz, preSmoothSurf[i], tgt - y, top, minY), minY);
                        // Grass-like soil left under a new block becomes the below layer, so no
                        // grass ends up buried.
                        replaceSoilBlock(level, placePos, wx, y - 1, wz, prevBelow != null ? prevBelow : top, minY);
                        yTop = y;
                    }
                    if (yTop > surf[i]) {
                        if (isWithinTrace(wx, wz)) {
                            logCarveTrace(wx, wz, "FILL iter=" + iter + " from=" + old + " to=" + yTop + " target=" + tgt + " pulledBy=" + best + " step=" + stepEff + " orig=" + preSmoothSurf[i]);
                        }
                        surf[i] = yTop;
                        // Raising max1 lets the new height pull its neighbours in the next sweep.
                        max1[i] = Math.max(max1[i], yTop);
                        if (inOwn) {
                            outY[x * GRID + z] = Mth.clamp(yTop, minY, maxY);
                            outSet[x * GRID + z] = true;
                        }
                        changed = true;
                    }
                }
            }
            if (!changed) break;
        }
        // Buttress pass: an own column near a deep cut or a raised column, lying between two columns at least
        // BP_MIN_GROW higher within BP_KEEP blocks along one axis, is raised to the lower of the two.
        final int BP_KEEP = 3, BP_MIN_GROW = 2;
        for (int p = 0; p < 2; p++) {
            boolean grew = false;
            for (int x = -PAD; x < GRID + PAD; x++) for (int z = -PAD; z < GRID + PAD; z++) {
                int i = (x + PAD) * G + (z + PAD);
                // The buttress pass uses the same eligibility as the relax fill, but it also takes
                // columns next to a raised or deep-cut column.
                if (!nearCor[i] || pinned[i] || !writable[i] || surf[i] == minY) continue;
                int px = x + PAD, pz = z + PAD;
                boolean inOwnCol = x >= 0 && x < GRID && z >= 0 && z < GRID;
                if (!inOwnCol) continue;
                // A column qualifies when it is cut deep itself, or when a column within 3 along
                // either axis was raised above its pre-relax height.
                boolean lifted = depths[x * GRID + z] >= MIN_CUT_TO_SMOOTH;
                if (!lifted) for (int d = -BP_KEEP; d <= BP_KEEP && !lifted; d++) {
                    if (d == 0) continue;
                    if (x + d >= -PAD && x + d < GRID + PAD) {
                        int n4 = (x + d + PAD) * G + (z + PAD);
                        lifted = surf[n4] != minY && surf[n4] > base[n4];
                    }
                    if (!lifted && z + d >= -PAD && z + d < GRID + PAD) {
                        int n4 = (x + PAD) * G + (z + d + PAD);
                        lifted = surf[n4] != minY && surf[n4] > base[n4];
                    }
                }
                if (!lifted) continue;
                int tgt = Integer.MIN_VALUE;
                for (int dir = 0; dir < 2; dir++) {
                    int fw = Integer.MIN_VALUE, bw = Integer.MIN_VALUE;
                    for (int d = 1; d <= BP_KEEP; d++) {
                        int sx = dir == 0 ? x + d : x, sz = dir == 0 ? z : z + d;
                        // The scan may look into the margin up to index 17, one short of its outer
                        // edge.
                        if (sx > GRID + 1 || sz > GRID + 1) break;
                        int hh = surf[(sx + PAD) * G + (sz + PAD)];
                        if (hh != minY && hh >= surf[i] + BP_MIN_GROW) { fw = hh; break; }
                    }
                    if (fw == Integer.MIN_VALUE) continue;
                    for (int d = 1; d <= BP_KEEP; d++) {
                        int sx = dir == 0 ? x - d : x, sz = dir == 0 ? z : z - d;
                        if (sx < -PAD || sz < -PAD) break;
                        int hh = surf[(sx + PAD) * G + (sz + PAD)];
                        if (hh != minY && hh >= surf[i] + BP_MIN_GROW) { bw = hh; break; }
                    }
                    if (bw == Integer.MIN_VALUE) continue;
                    // Example: a column at 60 with 63 two blocks east and 62 one block west gets
                    // 62, before the water and preSmoothSurf caps below.
                    tgt = Math.max(tgt, Math.min(fw, bw));
                }
                if (tgt == Integer.MIN_VALUE) continue;
                // The same water and preSmoothSurf caps as the relax fill.
                if (px > 0 && inW[i - G]) tgt = Math.min(tgt, surf[i - G] + 1);
                if (px < G - 1 && inW[i + G]) tgt = Math.min(tgt, surf[i + G] + 1);
                if (pz > 0 && inW[i - 1]) tgt = Math.min(tgt, surf[i - 1] + 1);
                if (pz < G - 1 && inW[i + 1]) tgt = Math.min(tgt, surf[i + 1] + 1);
                tgt = Math.min(tgt, preSmoothSurf[i]);
                int old = surf[i];
                if (old >= tgt) continue;
                int wx = baseX + x, wz = baseZ + z;
                // A tree in the range pins the column instead of building around the trunk.
                if (hasTreeColumn(level, placePos, wx, wz, old + 1, tgt)) { pinned[i] = true; continue; }
                int yTop = old; BlockState top = getStateAboveFloor(level, wx, wz, preSmoothSurf[i], minY);
                BlockState rim = inOwnCol ? null : getSolidState(level, wx, wz, old);
                int ti = inOwnCol ? x * GRID + z : -1;
                BlockState prevBelow = ti >= 0 ? belowStates[ti] : null;
                BlockState prevSurface = ti >= 0 ? surfaceStates[ti] : null;
                for (int y = old + 1; y <= tgt; y++) {
                    placePos.set(wx, y, wz); if (!level.getBlockState(placePos).getFluidState().isEmpty()) { pinned[i] = true; break; }
                    if (isOpenAir(level, placePos, wx, y, wz)) { pinned[i] = true; break; }
                    placePos.set(wx, y, wz);
                    if (!hasSupportNearby(level, placePos, wx, y, wz, minY)) {
                        pinned[i] = true; break;
                    }
                    placeCarvedBlock(level, placePos, wx, y, wz,
                            y == tgt ? (prevSurface != null ? prevSurface
                                    : rim != null ? rim
                                    : findBankBlock(level, wx, wz, tgt, minY,
                                            getStateBelowOrFallback(level, wx, wz, preSmoothSurf[i], 0, top, minY)))
                            : prevBelow != null ? prevBelow
                            : getStateBelowOrFallback(level, wx, wz, preSmoothSurf[i], tgt - y, top, minY), minY);
                    replaceSoilBlock(level, placePos, wx, y - 1, wz, prevBelow != null ? prevBelow : top, minY);
                    yTop = y;
                }
                if (yTop > old) {
                    surf[i] = yTop;
                    if (inOwnCol) {
                        outY[x * GRID + z] = Mth.clamp(yTop, minY, maxY);
                        outSet[x * GRID + z] = true;
                    }
                    grew = true;
                }
            }
            if (!grew) break;
        }
        // Pillar cull: a dry own column standing PC_MIN_DROP or more above columns on both sides of it along
        // one axis (within PC_REACH blocks) is cut down to one above the higher of those two.
        final int PC_MIN_DROP = 4, PC_REACH = 2;
        // Works from a snapshot, so one cut does not change the heights its neighbours compare
        // against.
        final int[] snapshot = surf.clone();
        for (int dx = 0; dx < GRID; dx++) {
            for (int dz = 0; dz < GRID; dz++) {
                int i = (dx + PAD) * G + (dz + PAD);
                // Water columns are never culled.
                if (!nearCor[i] || pinned[i] || !writable[i] || snapshot[i] == minY || inW[i]) continue;
                boolean lifted = depths[dx * GRID + dz] >= MIN_CUT_TO_SMOOTH;
                for (int d = -BP_KEEP; d <= BP_KEEP && !lifted; d++) {
                    if (d == 0) continue;
                    if (dx + d >= 0 && dx + d < GRID) {
                        lifted = depths[(dx + d) * GRID + dz] >= MIN_CUT_TO_SMOOTH;
                        if (!lifted) { int n4 = (dx + d + PAD) * G + (dz + PAD); lifted = snapshot[n4] != minY && snapshot[n4] > base[n4]; }
                    }
                    if (!lifted && dz + d >= 0 && dz + d < GRID) {
                        lifted = depths[dx * GRID + dz + d] >= MIN_CUT_TO_SMOOTH;
                        if (!lifted) { int n4 = (dx + PAD) * G + (dz + d + PAD); lifted = snapshot[n4] != minY && snapshot[n4] > base[n4]; }
                    }
                }
                if (!lifted) continue;
                int keep = Integer.MIN_VALUE;
                for (int dir = 0; dir < 2; dir++) {
                    int fw = Integer.MIN_VALUE, bw = Integer.MIN_VALUE;
                    for (int d = 1; d <= PC_REACH; d++) {
                        int sx = dir == 0 ? dx + d : dx, sz = dir == 0 ? dz : dz + d;
                        // The cull only compares against own columns.
                        if (sx > GRID - 1 || sz > GRID - 1) break;
                        int hh = snapshot[(sx + PAD) * G + (sz + PAD)];
                        if (hh != minY && hh <= snapshot[i] - PC_MIN_DROP) { fw = hh; break; }
                    }
                    if (fw == Integer.MIN_VALUE) continue;
                    for (int d = 1; d <= PC_REACH; d++) {
                        int sx = dir == 0 ? dx - d : dx, sz = dir == 0 ? dz : dz - d;
                        if (sx < 0 || sz < 0) break;
                        int hh = snapshot[(sx + PAD) * G + (sz + PAD)];
                        if (hh != minY && hh <= snapshot[i] - PC_MIN_DROP) { bw = hh; break; }
                    }
                    if (bw == Integer.MIN_VALUE) continue;
                    // The column is kept one above the higher of its two low sides. Example: 70
                    // with 64 to the east and 65 to the west is cut to 66.
                    keep = Math.max(keep, Math.max(fw, bw) + 1);
                }
                if (keep == Integer.MIN_VALUE || keep >= snapshot[i]) continue;
                int wx = baseX + dx, wz = baseZ + dz;
                // Trees two blocks above the pillar top or lower pin it instead.
                if (hasTreeColumn(level, placePos, wx, wz, keep + 1, snapshot[i] + 2)) { pinned[i] = true; continue; }
                int stripped = 0;
                // The cut stops at the first fluid, so it never drains water.
                for (int y = snapshot[i]; y > keep; y--) {
                    BlockState bs = level.getBlockState(placePos.set(wx, y, wz));
                    if (!bs.getFluidState().isEmpty()) break;
                    if (!bs.isAir()) {
                        level.setBlock(placePos, Blocks.AIR.defaultBlockState(), 2);
                        stripped = 1;
                    }
                }
                if (stripped != 0) {
                    if (isWithinTrace(wx, wz)) logCarveTrace(wx, wz, "PILLAR-CULL was=" + snapshot[i] + " now=" + keep);
                    trimFloatingBlocks(level, placePos, wx, wz, keep + 1, maxY);
                    surf[i] = keep;
                    outY[dx * GRID + dz] = Mth.clamp(keep, minY, maxY);
                    outSet[dx * GRID + dz] = true;
                }
            }
        }
        // Bump removal: connected patches (up to 24 columns) now standing above their pre-smoothing height by
        // more than STEP, whose surrounding land mostly does not come close to them, are cut back down.
        final boolean[] raised = new boolean[G * G];
        // Raised columns are those now standing above their height before smoothing.
        for (int i = 0; i < raised.length; i++) {
            raised[i] = nearCor[i] && writable[i] && !pinned[i] && surf[i] != minY && surf[i] > preSmoothSurf[i];
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        final boolean[] visited = new boolean[G * G];
        final int[] queue = new int[G * G];
        final int[] patch = new int[G * G];
        // Breadth-first search collects each 4-connected patch of raised columns.
        for (int start = 0; start < raised.length; start++) {
            if (!raised[start] || visited[start]) continue;
            int head = 0, tail = 0, size = 0;
            queue[tail++] = start;
            visited[start] = true;
            while (head < tail) {
                int cell = queue[head++];
                patch[size++] = cell;
                int cx = cell / G, cz = cell % G;
                if (cx > 0 && raised[cell - G] && !visited[cell - G]) { visited[cell - G] = true; queue[tail++] = cell - G; }
                if (cx < G - 1 && raised[cell + G] && !visited[cell + G]) { visited[cell + G] = true; queue[tail++] = cell + G; }
                if (cz > 0 && raised[cell - 1] && !visited[cell - 1]) { visited[cell - 1] = true; queue[tail++] = cell - 1; }
                if (cz < G - 1 && raised[cell + 1] && !visited[cell + 1]) { visited[cell + 1] = true; queue[tail++] = cell + 1; }
            }
            int maxRise = 0, edges = 0, matched = 0;
            for (int k = 0; k < size; k++) {
                int cell = patch[k];
                maxRise = Math.max(maxRise, surf[cell] - preSmoothSurf[cell]);
                int cx = cell / G, cz = cell % G;
                for (int dir = 0; dir < 4; dir++) {
                    int n;
                    switch (dir) {
                        case 0:
                            n = cx > 0 ? cell - G : -1;
                            break;
                        case 1:
                            n = cx < G - 1 ? cell + G : -1;
                            break;
                        case 2:
                            n = cz > 0 ? cell - 1 : -1;
                            break;
                        default:
                            n = cz < G - 1 ? cell + 1 : -1;
                            break;
                    }
                    // Edges are known neighbours outside the patch, and matched edges reach within
                    // STEP + 1 of the patch cell.
                    if (n >= 0 && !raised[n] && surf[n] != minY) {
                        edges++;
                        if (surf[n] >= surf[cell] - (STEP + 1)) matched++;
                    }
                }
            }
            // A patch of 24 columns or fewer that rose by more than STEP is cut back when fewer
            // than a quarter of its edges match, or when it has no edges at all. Example: 8 edges
            // with 1 matched are cut; 2 matched are kept.
            if (size <= 24 && maxRise > STEP && (edges == 0 || matched * 4 < edges)) {
                for (int k = 0; k < size; k++) {
                    int cell = patch[k];
                    int x = cell / G - PAD, z = cell % G - PAD;
                    boolean inOwnCol = x >= 0 && x < GRID && z >= 0 && z < GRID;
                    if (inOwnCol) {
                        int wx = baseX + x, wz = baseZ + z;
                        // Cutting stops at fluid, but surf and outY are still set to preSmoothSurf.
                        for (int y = surf[cell]; y > preSmoothSurf[cell]; y--) {
                            // Both checks on inOwnCol are true here, since the outer test already
                            // required it.
                            placePos.set(wx, y, wz);
                            BlockState bs = level.getBlockState(placePos);
                            if (!bs.getFluidState().isEmpty()) break;
                            if (!bs.isAir()) level.setBlock(placePos, air, 2);
                        }
                        surf[cell] = preSmoothSurf[cell];
                        if (inOwnCol) {
                            outY[x * GRID + z] = Mth.clamp(preSmoothSurf[cell], minY, maxY);
                            outSet[x * GRID + z] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * The current surface for own columns from the given array, otherwise the world's top solid
     * block ignoring water.
     */
    private static int sampleSurfaceY(
            WorldGenLevel level,
            int originX,
            int originZ,
            int[] surfaces,
            int x,
            int z) {
        int relX = x - originX;
        int relZ = z - originZ;
        if (relX >= 0 && relX < CHUNK_SIZE && relZ >= 0 && relZ < CHUNK_SIZE) {
            return surfaces[relX * CHUNK_SIZE + relZ];
        }
        return level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
    }

    /**
     * A lake that engine.lakeWetting reports for the column wins. Otherwise only a dug lake
     * (digDepth above 0) containing the column counts, so an undug lake that merely contains it
     * gives null.
     */
    private static Lake findLake(RiverEngine engine, int x, int z) {
        Lake flooded = engine.lakeWetting(x, z, 2);
        if (flooded != null) {
            return flooded;
        }
        Lake inside = engine.lakeAt(x, z);
        return (inside != null && inside.digDepth() > 0) ? inside : null;
    }

    /**
     * True when findLake finds a lake for the column.
     */
    public static boolean inLakeWater(RiverEngine engine, int x, int z) {
        return findLake(engine, x, z) != null;
    }

    /**
     * Resolves one margin column's surface into the smoothing grid, once. In order it tries the
     * channel water level, then the lake level, then the real ground when the neighbour chunk
     * already has features, then a computed bank surface in corridors, and finally the heightmap.
     * A runtime failure leaves the column unresolved at minBuildY.
     */
    private static void fillColumnWater(
            WorldGenLevel level,
            RiverEngine engine,
            int originX,
            int originZ,
            int dx,
            int dz,
            int fgSize,
            int[] surfaces,
            boolean[] inWater,
            boolean[] surfaceSet,
            boolean[] hasTrees,
            int minBuildY) {
        int idx = (dx + 2) * fgSize + (dz + 2);
        // Columns still holding minBuildY have not been resolved yet.
        if (surfaces[idx] != minBuildY) {
            return;
        }
        int x = originX + dx;
        int z = originZ + dz;
        try {
            ColumnPlan plan = engine.plan(x, z);

            if (plan != null && plan != ColumnPlan.NONE && plan.inChannel()) {
                inWater[idx] = true;
                surfaces[idx] = plan.waterSurfaceY();
                return;
            }

            Lake lake = findLake(engine, x, z);
            if (lake != null) {
                inWater[idx] = true;
                surfaces[idx] = lake.level();
                return;
            }

            // Chunks that already have features hold real terrain. Their ground is found by
            // skipping down through up to 48 blocks of logs, leaves and air.
            if (isFeaturesReached(level, x, z)) {
                surfaceSet[idx] = true;
                hasTrees[idx] = isFeaturesOnly(level, x, z);
                int surfaceY =
                        Math.min(
                                        level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z),
                                        level.getHeight(
                                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z))
                                - 1;
                BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
                for (int i = 0; i < 48 && surfaceY > minBuildY; i++, surfaceY--) {
                    scan.set(x, surfaceY, z);
                    BlockState state = level.getBlockState(scan);
                    if (!state.is(net.minecraft.tags.BlockTags.LOGS)
                            && !state.is(net.minecraft.tags.BlockTags.LEAVES)
                            && !state.isAir()) {
                        break;
                    }
                }
                surfaces[idx] = surfaceY;
                return;
            }

            // In a corridor without real terrain yet, the computed bank surface stands in. When
            // that surface is unknown the column stays unresolved.
            if (plan != null && plan != ColumnPlan.NONE && plan.inCorridor()) {
                int corridor = computeBankSurface(engine, level, plan, x, z, minBuildY);
                if (corridor != Integer.MIN_VALUE) {
                    surfaces[idx] = corridor;
                    surfaceSet[idx] = true;
                }
                return;
            }

            surfaces[idx] =
                    Math.min(
                                    level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z),
                                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z))
                            - 1;
            surfaceSet[idx] = true;
        } catch (RuntimeException ignored) {

        }
    }

    /**
     * True when any block from yMin to yMax, inclusive, is a log or leaves.
     */
    private static boolean hasTreeColumn(
            WorldGenLevel region, BlockPos.MutableBlockPos pos, int x, int z, int yMin, int yMax) {
        for (int y = yMin; y <= yMax; y++) {
            BlockState state = region.getBlockState(pos.set(x, y, z));
            if (state.is(net.minecraft.tags.BlockTags.LOGS)
                    || state.is(net.minecraft.tags.BlockTags.LEAVES)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The top block of the lower of two heightmaps, so neither water, which OCEAN_FLOOR ignores,
     * nor leaves, which MOTION_BLOCKING_NO_LEAVES ignores, counts as surface.
     */
    private static int terrainSurfaceY(WorldGenLevel level, int x, int z) {
        return Math.min(
                        level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z),
                        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z))
                - 1;
    }

    /**
     * Scales plan measurements to [0, 1] for ring picking: slope, width over maxWidth as the
     * stage, speed over 2 as the velocity, and curvature over 0.7. side is INNER when the lateral
     * offset and the curvature share a sign and OUTER otherwise, and it is set only when the
     * offset exceeds 0.3.
     */
    private static BankRing.Metrics buildBankMetrics(
            ColumnPlan plan, StreamsConfig config, boolean pointBar) {
        double width = plan.width();
        double reach = 2.0 * width;
        double slope = clamp01(plan.slope());
        double stage = clamp01(width / Math.max(1.0e-6, config.maxWidth()));
        double velocity = clamp01(plan.speed() / 2.0);
        double curvature = 0.0;
        BankRing.Side side = null;
        if (plan.hasLateral()) {
            curvature = clamp01(Math.abs(plan.curvature()) / 0.7);
            if (plan.curvature() != 0.0 && Math.abs(plan.lateral()) > 0.3) {
                side = plan.lateral() * plan.curvature() > 0.0
                        ? BankRing.Side.INNER
                        : BankRing.Side.OUTER;
            }
        }
        // Distances are normalised against 16 * max(1, 2 * width). With width 3 the threshold is
        // 96, so an outlet 48 blocks away gives toMouth = 0.5. Double.MAX_VALUE means there is no
        // outlet or junction, which reads as 1.0.
        double threshold = CHUNK_SIZE * Math.max(1.0, reach);
        double toMouth =
                plan.distToOutlet() >= Double.MAX_VALUE
                        ? 1.0
                        : clamp01(plan.distToOutlet() / threshold);
        double toJunction =
                plan.distToJunction() >= Double.MAX_VALUE
                        ? 1.0
                        : clamp01(plan.distToJunction() / threshold);
        double flatRun = clamp01(plan.flatRun() / 96.0);
        return new BankRing.Metrics(slope, stage, velocity, curvature, toMouth, toJunction, flatRun, side, pointBar);
    }

    /**
     * NaN and non-positive values give 0, and values of 1 or more give 1.
     */
    private static double clamp01(double value) {
        if (value <= 0.0 || Double.isNaN(value)) {
            return 0.0;
        }
        return value >= 1.0 ? 1.0 : value;
    }

    /**
     * For apron columns whose chunk has not reached features yet, the plan stands in for the
     * ground: the bed inside a channel, the bank surface in a corridor. Otherwise the result is
     * the top solid block from OCEAN_FLOOR.
     */
    private static int resolveSurfaceY(
            WorldGenLevel level, RiverEngine engine, int originX, int originZ, int x, int z, int minBuildY) {
        int relX = x - originX;
        int relZ = z - originZ;
        boolean inApron = relX < 0 || relX >= CHUNK_SIZE || relZ < 0 || relZ >= CHUNK_SIZE;

        if (inApron && engine != null && !isFeaturesReached(level, x, z)) {

            ColumnPlan plan = engine.planLean(x, z);
            if (plan != ColumnPlan.NONE && plan.inCorridor()) {
                if (plan.inChannel()) {
                    return plan.bedY();
                }
                int corridor = computeBankSurface(engine, level, plan, x, z, minBuildY);
                if (corridor != Integer.MIN_VALUE) {
                    return corridor;
                }
            }
        }
        return level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
    }

    /**
     * Asks for the chunk without generating it. A chunk that is not loaded counts as not reached.
     */
    private static boolean isFeaturesReached(WorldGenLevel level, int x, int z) {
        ChunkAccess chunk =
                level.getChunk(x >> 4, z >> 4, ChunkStatus.EMPTY, false);
        if (chunk == null) {
            return false;
        }
        return chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES);
    }

    /**
     * True only between FEATURES and LIGHT: features are placed, but light has not been computed
     * yet.
     */
    private static boolean isFeaturesOnly(WorldGenLevel level, int x, int z) {
        ChunkAccess chunk =
                level.getChunk(x >> 4, z >> 4, ChunkStatus.EMPTY, false);
        if (chunk == null) {
            return false;
        }

        ChunkStatus status = chunk.getPersistedStatus();
        return status.isOrAfter(ChunkStatus.FEATURES) && !status.isOrAfter(ChunkStatus.LIGHT);
    }

    /**
     * Rebuilds the list from the bank-style registry whenever the registry access changes, and
     * otherwise returns the list built last time. A missing registry gives an empty list.
     */
    static List<BankStyle> registryBankStyles(WorldGenLevel level) {
        RegistryAccess access = level.registryAccess();
        if (cachedRegistryAccess != access) {
            List<BankStyle> table = new java.util.ArrayList<>();
            level.registryAccess()
                    .registry(BankStyle.REGISTRY_KEY)
                    .ifPresent(registry -> registry.forEach(table::add));
            bankStyles = List.copyOf(table);
            cachedRegistryAccess = access;
        }
        return bankStyles;
    }

    /**
     * Cohesion comes from the bank style picked for the biome, or from BankStyle's default for the
     * biome when no style matches. It is capped by the mean shovel cohesion of the style's bed
     * blocks. Example: bed blocks at 0.2 and 0.6 cap it at 0.4.
     */
    public static double bankCohesion(WorldGenLevel level, Holder<Biome> biome) {
        if (!Double.isNaN(cohesionOverride)) {
            return Math.max(0.0, Math.min(1.0, cohesionOverride));
        }
        RegistryAccess access = level.registryAccess();
        if (cachedCohesionAccess != access) {
            biomeCohesion.clear();
            cachedCohesionAccess = access;
        }
        Double cached = biomeCohesion.get(biome);
        if (cached != null) {
            return cached;
        }
        BankStyle style = pickStyle(
                dev.pritavan.worldgen.bank.BankStyleLoader.configStyles(),
                registryBankStyles(level),
                biome);
        double cohesion = style != null ? style.cohesionOr(biome) : BankStyle.cohesionOf(biome);

        if (style != null && !style.bedBlocks().isEmpty()) {
            double floor = 0.0;
            for (BlockState state : style.bedBlocks()) {
                floor += blockStateCohesion(state);
            }
            cohesion = Math.min(cohesion, floor / style.bedBlocks().size());
        }
        biomeCohesion.put(biome, cohesion);
        return cohesion;
    }

    /**
     * Repaints the top of every own column near water with a bank style. It does nothing when
     * neither the config nor the registry holds any style.
     */
    private static void paintBanks(
            WorldGenLevel level,
            RiverEngine engine,
            int originX,
            int originZ,
            int[] surfaces,
            int[] preCarveSurfaceY,
            boolean[] rebuilt,
            BlockState[] channelBed,
            BlockState[] bankFloor,
            ColumnPlan[] plans,
            int[] lakeLevels,
            int minBuildY,
            int maxBuildY) {
        java.util.List<BankStyle> configTable =
                dev.pritavan.worldgen.bank.BankStyleLoader.configStyles();
        java.util.List<BankStyle> registryTable = registryBankStyles(level);
        if (configTable.isEmpty() && registryTable.isEmpty()) {
            return;
        }

        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        java.util.Map<Holder<Biome>, BankStyle> memo = new java.util.HashMap<>();
        QuartBiomeMemo quarts = new QuartBiomeMemo();
        java.util.Map<Long, BankEnv> envMemo = new java.util.HashMap<>();

        for (int lx = 0; lx < CHUNK_SIZE; lx++) {
            for (int lz = 0; lz < CHUNK_SIZE; lz++) {
                int x = originX + lx;
                int z = originZ + lz;
                int idx = lx * CHUNK_SIZE + lz;
                int topY = surfaces[idx];

                ColumnPlan plan = plans[idx];
                if (plan == null) {
                    plan = engine.plan(x, z);
                }
                boolean lakeMode;
                int band;
                // Corridor columns paint against the stream surface. Other columns paint against a
                // lake level, and columns with no lake are skipped.
                if (plan != ColumnPlan.NONE && plan.inCorridor()) {

                    band = plan.waterSurfaceY();
                    lakeMode = false;
                } else {
                    int level0 = lakeLevels[idx];
                    // Integer.MIN_VALUE + 1 marks a lake level that has not been looked up yet.
                    if (level0 == PENDING_HEIGHT) {
                        Lake lake = findLake(engine, x, z);
                        level0 = lake == null ? NO_HEIGHT : lake.level();
                    }
                    if (level0 == NO_HEIGHT) {
                        continue;
                    }
                    band = level0;
                    lakeMode = true;
                }

                BankEnv env = bankEnvAt(level, x, z, band, envMemo, engine.config());
                // A channel column whose bed depth is zero or less is a raised bar, and it is
                // painted as alluvium.
                boolean alluvium =
                        !lakeMode
                                && plan.inChannel()
                                && ChannelBed.bedDepth(
                                                plan,
                                                engine.config(),
                                                effectiveCohesion(level, env, scan, x, topY, z),
                                                env.wetness(),
                                                env.cold(),
                                                level.getSeed(),
                                                x,
                                                z,
                                                band,
                                                topY,
                                                braidOverlap(engine, x, z))
                                        <= 0;
                boolean onBar =
                        alluvium
                                || (!lakeMode
                                        && ChannelBed.onPointBar(
                                                plan, engine.config()));
                paintBankColumn(
                        level,
                        engine,
                        originX,
                        originZ,
                        scan,
                        x,
                        z,
                        topY,
                        preCarveSurfaceY[idx],
                        rebuilt[idx],
                        channelBed[idx],
                        bankFloor[idx],
                        band,
                        !lakeMode,
                        configTable,
                        registryTable,
                        memo,
                        quarts,
                        minBuildY,
                        maxBuildY,
                        "bank",
                        alluvium,
                        onBar,
                        plan);
            }
        }
    }

    /**
     * Paints one column's bank block and the layers under it. It finds the top solid block, skips
     * columns the carve left untouched, picks a ring of the biome's style from the height above
     * the water and the distance from the channel, then places the ring's block and tidies what
     * stands above it.
     */
    private static void paintBankColumn(
            WorldGenLevel level,
            RiverEngine engine,
            int originX,
            int originZ,
            BlockPos.MutableBlockPos scan,
            int x,
            int z,
            int highY,
            int preCarveSurfaceY,
            boolean rebuilt,
            BlockState channelBed,
            BlockState bankFloor,
            int waterSurfaceY,
            boolean riverMode,
            java.util.List<BankStyle> configTable,
            java.util.List<BankStyle> registryTable,
            java.util.Map<Holder<Biome>, BankStyle> memo,
            QuartBiomeMemo quarts,
            int minBuildY,
            int maxBuildY,
            String bankSource,
            boolean alluvium,
            boolean onBar,
            ColumnPlan plan) {
        int bankY = Integer.MIN_VALUE;
        int start = Math.min(maxBuildY, highY);
        // The scan reaches at most 24 below the lower of the water surface and the start, and
        // never below minBuildY + 1.
        int floor = Math.max(minBuildY + 1, Math.min(waterSurfaceY, start) - 24);
        for (int y = start; y >= floor; y--) {
            scan.set(x, y, z);
            BlockState state = level.getBlockState(scan);
            // Non-occluding blocks such as plants and slabs are skipped, so the paint lands on a
            // full block.
            if (state.isAir() || !state.getFluidState().isEmpty() || !state.canOcclude()) {
                continue;
            }
            bankY = y;
            break;
        }
        boolean emerged = false;
        // The top is emerged when it lies below the water, at or above its pre-carve surface, and
        // has fluid directly above it.
        if (riverMode && bankY != Integer.MIN_VALUE && bankY < waterSurfaceY && bankY < maxBuildY
                && bankY >= preCarveSurfaceY) {
            scan.set(x, bankY + 1, z);
            emerged = !level.getBlockState(scan).getFluidState().isEmpty();
        }
        // In river mode, a column is left as it is when it is dry, outside the channel, not
        // alluvium, and at or above preCarveSurfaceY.
        if (bankY == Integer.MIN_VALUE
                || (riverMode && !alluvium && !rebuilt && !emerged && bankY >= preCarveSurfaceY)) {
            if (isWithinTrace(x, z)) {
                logCarveTrace(x, z, "SKIN-SKIP pass=" + bankSource
                        + " why=" + (bankY == Integer.MIN_VALUE ? "nosurface" : "notlowered")
                        + " surfaceY=" + bankY
                        + " scanTop=" + highY
                        + " pre=" + preCarveSurfaceY
                        + " rebuilt=" + rebuilt
                        + " ws=" + waterSurfaceY);
            }
            return;
        }

        scan.set(x, bankY, z);
        BlockState current = level.getBlockState(scan);
        if (current.is(Blocks.BEDROCK)) {
            if (isWithinTrace(x, z)) {
                logCarveTrace(x, z, "SKIN-SKIP pass=" + bankSource
                        + " why=bedrock"
                        + " surfaceY=" + bankY
                        + " scanTop=" + highY);
            }
            return;
        }

        // Samples the biome up to 2 blocks off the column, so style borders come out ragged rather
        // than straight.
        int jx = (int) (hash3(x, 0, z) * 5.0) - 2;
        int jz = (int) (hash3(z, 1, x) * 5.0) - 2;
        Holder<Biome> biome = quarts.get(level, x + jx, bankY, z + jz);

        BankStyle style = memo.computeIfAbsent(
                biome, key -> pickStyle(configTable, registryTable, key));
        if (style == null || !style.enabled()) {
            if (isWithinTrace(x, z)) {
                logCarveTrace(x, z, "SKIN-SKIP pass=" + bankSource
                        + " why=" + (style == null ? "nostyle" : "styleoff")
                        + " surfaceY=" + bankY
                        + " scanTop=" + highY
                        + " biome=" + biome.unwrapKey().map(k -> k.location().toString()).orElse("?"));
            }
            return;
        }
        long seed = level.getSeed();

        // Outside corridors, and for non-river painting, the channel width is a fixed 16 and the
        // offset, width and metrics are undefined.
        boolean corridorGeometry = plan != null && plan != ColumnPlan.NONE && plan.inCorridor() && riverMode;
        double channel = corridorGeometry ? plan.width() : UNIT_SCALE * CHUNK_SIZE;
        double reach = 2.0 * channel;
        double width = corridorGeometry ? Math.max(5.0, channel * engine.config().bankWidth()) : Double.NaN;
        double offset = corridorGeometry ? Math.max(0.0, plan.distance() - channel) : Double.NaN;
        BankRing.Metrics metrics = corridorGeometry ? buildBankMetrics(plan, engine.config(), onBar) : BankRing.Metrics.NONE;
        // The ring is picked from the height above the water, the offset past the channel, the
        // geometry and two seeded hashes. The second hash uses a fixed Y, so it stays the same for
        // every height in the column.
        int bankIndex = style.ringIndexAt(
                bankY - waterSurfaceY, offset, reach, width,
                alluvium, BankRing.hash01(seed, x, bankY, z), BankRing.hash01(seed, x, 23063, z));
        BankRing ring = style.rings().get(bankIndex);
        // Rings from index 2 up count as riverside.
        boolean riverside = bankIndex >= 2;
        if (ring.unpainted()) {
            return;
        }
        BlockState bank = ring.pick(seed, x, bankY, z, reach, offset, metrics, bankIndex);

        int neighborEast = resolveSurfaceY(level, engine, originX, originZ, x + 1, z, minBuildY);
        int neighborWest = resolveSurfaceY(level, engine, originX, originZ, x - 1, z, minBuildY);
        int neighborSouth = resolveSurfaceY(level, engine, originX, originZ, x, z + 1, minBuildY);
        int neighborNorth = resolveSurfaceY(level, engine, originX, originZ, x, z - 1, minBuildY);
        // diggingDepth is the largest drop from this top to a neighbour. slopeDrop is the smallest
        // height difference to any neighbour.
        int diggingDepth = Math.max(
                Math.max(bankY - neighborEast, bankY - neighborWest),
                Math.max(bankY - neighborSouth, bankY - neighborNorth));
        double slopeDrop = Double.MAX_VALUE;
        for (int neighbor : new int[] { neighborEast, neighborWest, neighborSouth, neighborNorth }) {
            slopeDrop = Math.min(slopeDrop, Math.abs(bankY - neighbor));
        }

        BlockState surfaceOverride = null;
        boolean relativeAnchor = bankY >= preCarveSurfaceY - 1;

        // A chameleon ring takes the column's below-state. A riverside, non-alluvium column near
        // its old surface, or on flat ground, instead gets its surface-state on top, with the
        // below-state used for the layers under it.
        if (BankStyle.isChameleon(bank)) {
            bank = channelBed;
            if (bankFloor != null && !alluvium && riverside
                    && (relativeAnchor || slopeDrop <= 1.0)) {

                surfaceOverride = channelBed;
                bank = bankFloor;
            }
        }
        if (isWithinTrace(x, z)) {
            logCarveTrace(x, z, "SKIN pass=" + bankSource
                    + " surfaceY=" + bankY
                    + " ws=" + waterSurfaceY
                    + " ring=" + ring.kind()
                    + " exposure=" + diggingDepth
                    + " slope=" + String.format(Locale.ROOT, "%.2f", slopeDrop)
                    + " cur=" + current.getBlock()
                    + " skin=" + (bank == null ? "none" : bank.getBlock())
                    + " face=" + (surfaceOverride == null ? "same" : surfaceOverride.getBlock().toString())
                    + " turf=" + (surfaceOverride != null)
                    + " grazed=" + relativeAnchor
                    + " scanTop=" + highY
                    + " pre=" + preCarveSurfaceY
                    + " rebuilt=" + rebuilt
                    + " nb=" + neighborEast + "/" + neighborWest + "/" + neighborSouth + "/" + neighborNorth
                    + " biome=" + biome.unwrapKey().map(k -> k.location().toString()).orElse("?")
                    + " ring[" + ring.kind() + " " + ring.blocks()
                    + " pattern=" + ring.pattern()
                    + " lateral=" + (Double.isNaN(offset) ? "?" : String.format(Locale.ROOT, "%.1f", offset))
                    + " width=" + reach + "]");
        }
        if (bank == null || bank.isAir() || bank.equals(current)) {
            return;
        }

        placeCarvedBlock(level, scan, x, bankY, z, bank, minBuildY);

        // Between 2 and 8 blocks under the top are repainted, deeper where the column stands
        // higher above its neighbours.
        int depth = Mth.clamp(diggingDepth, 2, 8);
        BlockState interned = surfaceOverride != null ? surfaceOverride : bank;
        // Grass-like and snowy blocks under the top become dirt, so no grass is buried.
        if (isSoilBlock(interned)) {
            interned = Blocks.DIRT.defaultBlockState();
        }
        for (int i = 1; i <= depth; i++) {
            scan.set(x, bankY - i, z);
            BlockState below = level.getBlockState(scan);

            if (below.isAir() || !below.getFluidState().isEmpty()) {
                break;
            }

            if (!below.equals(interned)) {
                level.setBlock(scan, interned, Block.UPDATE_CLIENTS);
            }
        }

        // A block above the new top that cannot survive there is replaced by the plain water just
        // above it when there is some. Otherwise it is removed, along with up to two more blocks
        // above it that cannot survive.
        scan.set(x, bankY + 1, z);
        BlockState above = level.getBlockState(scan);
        if (!above.isAir()
                && above.getFluidState().isEmpty()
                && !above.canSurvive(level, scan)) {

            scan.set(x, bankY + 2, z);
            BlockState nextUp = level.getBlockState(scan);
            boolean nextIsWater =
                    !nextUp.getFluidState().isEmpty()
                            && !nextUp.hasProperty(
                                    net.minecraft.world.level.block.state.properties
                                            .BlockStateProperties.WATERLOGGED);
            scan.set(x, bankY + 1, z);
            if (nextIsWater) {
                level.setBlock(scan, nextUp, Block.UPDATE_CLIENTS);
                return;
            }
            level.setBlock(scan, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int y = bankY + 2; y <= bankY + 1 + 2; y++) {
                scan.set(x, y, z);
                BlockState lifted = level.getBlockState(scan);
                if (lifted.isAir() || !lifted.getFluidState().isEmpty() || lifted.canSurvive(level, scan)) {
                    return;
                }
                level.setBlock(scan, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

	/*
	 * Every method from here to lakeWettingLevel treats originX and originZ as the block coordinates of
	 * the chunk's minimum corner, because they are added directly to local offsets.
	 */
	private static final int HALF_CHUNK_WIDTH = 8;
	/**
	 * The star pass runs first and the plain pass second. pickStyle walks them in this order.
	 */
	private static final boolean[] PASSES = {true, false};
	/**
	 * Set by the system property pritavan.treetrace. It logs each tree that shaveTreesAbove keeps
	 * or shaves.
	 */
	private static final boolean TRACE_TREES = Boolean.getBoolean("pritavan.treetrace");
	/**
	 * The shared empty result. Callers test its length to skip shield checks.
	 */
	private static final int[] EMPTY_BOXES = new int[0];
	// ------------------------------------------------------------------ water skins

	/** Re-skins the banks around water found in and near a chunk. */
	public static void skinAllWater(WorldGenLevel level, int originX, int originZ, int allWaterBanks) {
	// Level 1 paints around lake, channel and non-ocean stray water, and level 2 and up also
	// paints around ocean water. The method does nothing when custom banks are off.
	if (allWaterBanks <= 0 || !Services.PLATFORM.customBanks()) {
		return;
	}
		List<BankStyle> configStyles = BankStyleLoader.configStyles();
		List<BankStyle> registryStyles = registryBankStyles(level);
		if (configStyles.isEmpty() && registryStyles.isEmpty()) {
			return;
		}
		int minBuildHeight = level.getMinBuildHeight();
		int maxBuildHeight = level.getMaxBuildHeight() - 1;
		int skinRadius = APRON_WIDTH;
		// The grid covers the chunk plus a 4-block apron on each side.
		int gridSize = CHUNK_SIZE + 2 * skinRadius;
		int[] waterLevels = new int[gridSize * gridSize];
		QuartBiomeMemo biomeMemo = new QuartBiomeMemo();
		Arrays.fill(waterLevels, Integer.MIN_VALUE);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		RiverEngine engine = StreamsWorldgen.engine(level);
		for (int lx = -skinRadius; lx < CHUNK_SIZE + skinRadius; lx++) {
			for (int lz = -skinRadius; lz < CHUNK_SIZE + skinRadius; lz++) {
				int worldX = originX + lx;
				int worldZ = originZ + lz;
				int waterSurface = Integer.MIN_VALUE;
				if (engine != null) {
					Lake basin = findLake(engine, worldX, worldZ);
					if (basin != null) {
						waterSurface = Mth.clamp(basin.level(), minBuildHeight, maxBuildHeight);
					} else {
						ColumnPlan plan = engine.planLean(worldX, worldZ);
						if (plan != ColumnPlan.NONE && plan.inChannel()) {
							waterSurface = Mth.clamp(plan.waterSurfaceY(), minBuildHeight, maxBuildHeight);
						}
					}
				}
				if (waterSurface != Integer.MIN_VALUE) {
					waterLevels[(lx + skinRadius) * gridSize + (lz + skinRadius)] = waterSurface;
					continue;
				}
				// Water outside any lake or channel is found at the world surface.
				int fluidY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, worldX, worldZ) - 1;
				cursor.set(worldX, fluidY, worldZ);
				if (!level.getBlockState(cursor).getFluidState().is(FluidTags.WATER)) {
					continue;
				}
				// Water outside any lake or channel; ocean water only counts from level 2 up.
				if (allWaterBanks < 2 && biomeMemo.get(level, worldX, fluidY, worldZ).is(BiomeTags.IS_OCEAN)) {
					continue;
				}
				waterLevels[(lx + skinRadius) * gridSize + (lz + skinRadius)] = fluidY;
			}
		}
		// Second pass: paint each column that has water within the radius, at the nearest water level.
		HashMap styleMemo = new HashMap<>();
		QuartBiomeMemo quartMemo = new QuartBiomeMemo();
		for (int lx = 0; lx < CHUNK_SIZE; lx++) {
			for (int lz = 0; lz < CHUNK_SIZE; lz++) {
				int nearestLevel = Integer.MIN_VALUE;
				int nearestRadius = Integer.MAX_VALUE;
				for (int nearbyLx = -skinRadius; nearbyLx <= skinRadius; nearbyLx++) {
					for (int nearbyLz = -skinRadius; nearbyLz <= skinRadius; nearbyLz++) {
						int sampledLevel = waterLevels[(lx + nearbyLx + skinRadius) * gridSize + (lz + nearbyLz + skinRadius)];
						if (sampledLevel == Integer.MIN_VALUE) {
							continue;
						}
						int distanceSq = nearbyLx * nearbyLx + nearbyLz * nearbyLz;
						if (distanceSq <= skinRadius * skinRadius && distanceSq < nearestRadius) {
							nearestRadius = distanceSq;
							nearestLevel = sampledLevel;
						}
					}
				}
				if (nearestLevel == Integer.MIN_VALUE) {
					continue;
				}
				int worldX = originX + lx;
				int worldZ = originZ + lz;
				// The top solid block serves as both the scan start and the pre-carve surface.
				// Since the column is not in river mode, the skip rule for untouched banks does
				// not apply.
				int basePillarY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, worldX, worldZ) - 1;
				paintBankColumn(level, engine, originX, originZ, cursor,
					worldX, worldZ, basePillarY, basePillarY, false,
					getState(worldX, worldZ, level, basePillarY, minBuildHeight),
					getSurfaceState(worldX, worldZ, level, basePillarY), nearestLevel, false,
					configStyles, registryStyles, styleMemo, quartMemo,
					minBuildHeight, maxBuildHeight, "water", false, false, null
				);
			}
		}
	}

	// --------------------------------------------------------------------- bank styles

	/// Picks the bank style for a biome from both lists; in each tier, styles with
	/// star set are tried before the others.
	static BankStyle pickStyle(List<BankStyle> configStyles, List<BankStyle> registryStyles, Holder<Biome> biome) {
		// A biome with no key can still match tags and wildcards. It just falls back to the first
		// match instead of a hashed one.
		ResourceKey<Biome> biomeKey = biome.unwrapKey().orElse(null);
		// Exact names beat tags, tags beat wildcards.
		for (boolean star : PASSES) {
			BankStyle exact = pickByHash(exactMatches(configStyles, biome, biomeKey, star), biomeKey);
			if (exact != null) return exact;
			exact = pickByHash(exactMatches(registryStyles, biome, biomeKey, star), biomeKey);
			if (exact != null) return exact;
		}
		// Tags: across both lists, the styles with the largest matching tag set win.
		for (boolean star : PASSES) {
			int maxTags = Math.max(largestTagCount(configStyles, biome, star),
				largestTagCount(registryStyles, biome, star));
			if (maxTags <= 0) {
				continue;
			}
			BankStyle tagged = pickByHash(sizedTagMatches(configStyles, biome, maxTags, star), biomeKey);
			if (tagged != null) return tagged;
			tagged = pickByHash(sizedTagMatches(registryStyles, biome, maxTags, star), biomeKey);
			if (tagged != null) return tagged;
		}
		// Wildcards (no biome or tag fields) match any biome not excluded.
		for (boolean star : PASSES) {
			BankStyle wildcard = pickByHash(untaggedMatches(configStyles, biome, star), biomeKey);
			if (wildcard != null) return wildcard;
			wildcard = pickByHash(untaggedMatches(registryStyles, biome, star), biomeKey);
			if (wildcard != null) return wildcard;
		}
		return null;
	}

	/// Styles naming this biome exactly and not excluding it.
	private static List<BankStyle> exactMatches(
			List<BankStyle> list, Holder<Biome> biome, ResourceKey<Biome> key, boolean star) {
		List<BankStyle> out = new ArrayList<>();
		for (BankStyle style : list) {
			if (style.star() == star && style.matchesExact(key) && !style.excluded(biome)) out.add(style);
		}
		return out;
	}

	/**
	 * The largest tag-set size among styles whose tags all match the biome in this pass, or 0 when
	 * none do.
	 */
	private static int largestTagCount(List<BankStyle> list, Holder<Biome> biome, boolean star) {
		int max = 0;
		for (BankStyle style : list) {
			if (style.star() != star) continue;
			if (style.matchesTags(biome) && !style.excluded(biome)) {
				max = Math.max(max, style.tags().size());
			}
		}
		return max;
	}

	private static List<BankStyle> sizedTagMatches(
			List<BankStyle> list, Holder<Biome> biome, int tagCount, boolean star) {
		List<BankStyle> out = new ArrayList<>();
		for (BankStyle style : list) {
			if (style.star() == star && style.matchesTags(biome) && style.tags().size() == tagCount && !style.excluded(biome)) {
				out.add(style);
			}
		}
		return out;
	}

	private static List<BankStyle> untaggedMatches(List<BankStyle> list, Holder<Biome> biome, boolean star) {
		List<BankStyle> out = new ArrayList<>();
		for (BankStyle style : list) {
			if (style.star() == star && style.biomes().isEmpty() && style.tags().isEmpty() && !style.excluded(biome)) {
				out.add(style);
			}
		}
		return out;
	}

	/**
	 * Hashing the biome's location picks the same style for that biome on every call, as long as
	 * the list stays the same.
	 */
	private static BankStyle pickByHash(List<BankStyle> matches, ResourceKey<Biome> biomeKey) {
		if (matches.isEmpty()) {
			return null;
		}
		if (matches.size() == 1 || biomeKey == null) {
			return matches.get(0);
		}
		// Several matches: choose one that stays the same for this biome.
		return matches.get(Math.floorMod(biomeKey.location().hashCode(), matches.size()));
	}

	// ------------------------------------------------------------------ tree stripping

	private static void stripTreeColumn(WorldGenLevel level, BlockPos.MutableBlockPos cursor,
			int worldX, int worldZ, int surfaceY, int canopyLimit) {
		// Walks up from surfaceY removing logs. Logs and leaves reset the air count and raise
		// trunkTopY; the walk ends after three air blocks in a row, at any other block, or at
		// canopyLimit.
		int gap = 0;
		int trunkTopY = surfaceY - 1;
		for (int y = surfaceY; y <= canopyLimit && gap <= 2; y++) {
			cursor.set(worldX, y, worldZ);
			BlockState state = level.getBlockState(cursor);
			if (state.is(BlockTags.LOGS)) {
				level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
				gap = 0;
				trunkTopY = y;
			} else if (state.is(BlockTags.LEAVES)) {
				gap = 0;
				trunkTopY = y;
			} else if (state.isAir()) {
				gap++;
			} else {
				break;
			}
		}
		// Then clear the leaves attached to the stripped trunk.
		removeLeafCluster(level, worldX, worldZ, surfaceY - 1, trunkTopY, canopyLimit);
	}

	/** Flood-fills the leaves around the stripped trunk and removes them. If the fill reaches a log
	 * or grows past 2048 blocks, all of them are kept. */
	private static void removeLeafCluster(WorldGenLevel level, int worldX, int worldZ,
			int trunkBottomY, int trunkTopY, int canopyLimit) {
		// Seeds the search with leaves in the trunk column and its four neighbours, from up to 10
		// blocks below the trunk top to one above it. Any log reached keeps the whole cluster,
		// since those leaves belong to another tree.
		if (trunkTopY < trunkBottomY) {
			return;
		}
		BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
		ArrayDeque<long[]> pending = new ArrayDeque<>();
		HashSet<Long> visited = new HashSet<>();
		ArrayList<long[]> found = new ArrayList<>();
		for (int y = Math.max(trunkBottomY, trunkTopY - 10); y <= Math.min(trunkTopY + 1, canopyLimit); y++) {
			for (int[] side : new int[][]{ {0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1} }) {
				int x = worldX + side[0], z = worldZ + side[1];
				if (level.getBlockState(neighbor.set(x, y, z)).is(BlockTags.LEAVES)
						&& visited.add((long) x << 40 ^ (long) y << 20 ^ (z & 0xFFFFFL))) {
					pending.add(new long[] {x, y, z});
				}
			}
		}
		while (!pending.isEmpty()) {
			long[] cell = pending.poll();
			int x = (int) cell[0], y = (int) cell[1], z = (int) cell[2];
			found.add(cell);
			if (found.size() > 2048) {
				return; // too large a cluster; leave it alone
			}
			for (int[] step : new int[][]{ {1,0,0}, {-1,0,0}, {0,1,0}, {0,-1,0}, {0,0,1}, {0,0,-1} }) {
				int nx=x+step[0], ny=y+step[1], nz=z+step[2];
				// Only leaves within 10 blocks of the trunk horizontally, and between 10 below its
				// base and canopyLimit, are followed.
				if (Math.abs(nx-worldX)>10 || Math.abs(nz-worldZ)>10 || ny<trunkBottomY-10 || ny>canopyLimit) continue;
				BlockState state = level.getBlockState(neighbor.set(nx,ny,nz));
				if (state.is(BlockTags.LOGS)) return; // leaves touching another trunk are kept
				if (state.is(BlockTags.LEAVES) && visited.add((long) nx << 40 ^ (long) ny << 20 ^ (nz & 0xFFFFFL))) {
					pending.add(new long[]{nx,ny,nz});
				}
			}
		}
		BlockState air = Blocks.AIR.defaultBlockState();
		for (long[] cell : found) level.setBlock(neighbor.set((int) cell[0], (int) cell[1], (int) cell[2]), air, Block.UPDATE_CLIENTS);
	}

	/**
	 * Clears loose blocks above a column's new surface. Up to four passes run, because removing
	 * one block can leave the block above without support. Each pass scans from surfaceY to 15
	 * above it, stops at three air blocks in a row, at fluid or at a full-collision block, and
	 * removes blocks that cannot survive as well as slabs and snow over air.
	 */
	private static boolean trimOverhang(WorldGenLevel level, BlockPos.MutableBlockPos cursor,
			int worldX, int worldZ, int surfaceY, int canopyLimit) {
		boolean changed = false;
		int highestY = Math.min(surfaceY + 15, canopyLimit);
		for (int pass = 0; pass < 4; pass++) {
			boolean passChanged = false;
			int airStreak = 0;
			for (int y = surfaceY; y <= highestY; y++) {
				cursor.set(worldX, y, worldZ);
				BlockState state = level.getBlockState(cursor);
				if (state.isAir()) {
					// Three air blocks in a row end the column.
					if (++airStreak >= 3) break;
					continue;
				}
				airStreak = 0;
				if (!state.getFluidState().isEmpty()) {
					break; // fluid is never disturbed
				}
				if (!state.canSurvive(level, cursor)) {
					level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
					passChanged = true;
					continue;
				}
				// Cantilever: a slab or snow with open air beneath it.
				cursor.set(worldX, y - 1, worldZ);
				boolean airBelow = level.getBlockState(cursor).isAir();
				cursor.set(worldX, y, worldZ);
				boolean cantilevered = (state.getBlock() instanceof SlabBlock)
						|| state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW);
				if (airBelow && cantilevered) {
					level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
					passChanged = true;
					continue;
				}
				if (state.isCollisionShapeFullBlock(level, cursor)) {
					break; // a real wall
				}
			}
			if (!passChanged) {
				break;
			}
			changed = true;
		}
		return changed;
	}

	/**
	 * Clears blocks standing above the floor of corridor columns whose floor block is air. Snow is
	 * always cleared, and so are occluding blocks except bedrock. The scan ends at air or fluid,
	 * and also at tree material unless shaving is turned on.
	 */
	private static void shaveTreesAbove(WorldGenLevel level, RiverEngine engine, int originX, int originZ,
			int[] floorYs, ColumnPlan[] plans, int canopyLimit) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int lx = 0; lx < CHUNK_SIZE; lx++) {
			for (int lz = 0; lz < CHUNK_SIZE; lz++) {
				int worldX = originX + lx, worldZ = originZ + lz;
				ColumnPlan plan = plans[lx * CHUNK_SIZE + lz];
				if (plan == null) {
					plan = engine.plan(worldX, worldZ);
				}
				if (plan == ColumnPlan.NONE || !plan.inCorridor()) {
					continue;
				}
				int standingY = floorYs[lx * CHUNK_SIZE + lz];
				cursor.set(worldX, standingY, worldZ);
				if (!level.getBlockState(cursor).isAir()) {
					continue;
				}
				for (int y = standingY + 1; y <= canopyLimit; y++) {
					cursor.set(worldX, y, worldZ);
					BlockState state = level.getBlockState(cursor);
					if (state.isAir() || !state.getFluidState().isEmpty()) {
						break;
					}
					if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
						if (!SHAVE_TREES) {
							if (TRACE_TREES) {
								Constants.LOG.info("[SR-TREESHAVE] kept tree at {},{},{} ({}) -- old rule would have shaved it",
									worldX, y, worldZ, state.getBlock());
							}
							break;
						}
						if (TRACE_TREES) {
							Constants.LOG.info("[SR-TREESHAVE] shaving tree material at {},{},{} ({})",
								worldX, y, worldZ, state.getBlock());
						}
					}
					// Snow is cleared whether or not it occludes.
					boolean isSnow = state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)
						|| state.is(Blocks.POWDER_SNOW);
					if (isSnow || (state.canOcclude() && !state.is(Blocks.BEDROCK))) {
						level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
					}
				}
			}
		}
	}

	/**
	 * Removes blocks that cannot survive in the four neighbour columns within the thread's bounds,
	 * scanning down from two above canopyLimit to surfaceY. Up to four passes run until one
	 * removes nothing.
	 */
	private static boolean trimFloatingBlocks(WorldGenLevel level, BlockPos.MutableBlockPos cursor,
			int worldX, int worldZ, int surfaceY, int canopyLimit) {
		boolean changed = false;
		for (int pass = 0; pass < 4; pass++) {
			boolean passChanged = false;
			for (int[] side : CARDINAL_DIRS) {
				int adjacentX = worldX + side[0], adjacentZ = worldZ + side[1];
				if (!isWithinBounds(adjacentX, adjacentZ)) {
					continue;
				}
				for (int y = canopyLimit + 2; y >= surfaceY; y--) {
					cursor.set(adjacentX, y, adjacentZ);
					BlockState state = level.getBlockState(cursor);
					if (state.isAir() || !state.getFluidState().isEmpty()) {
						continue;
					}
					if (!state.canSurvive(level, cursor)) {
						level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
						passChanged = true;
					}
				}
			}
			if (!passChanged) break;
			changed = true;
		}
		return changed;
	}

	// ------------------------------------------------------------------ structure boxes

	/**
	 * Returns the boxes of structure pieces near the chunk, padded by 3 blocks, as
	 * {@code minX,minZ,maxX,maxZ,topY} per box.
	 */
	private static int[] collectStructureBoxes(WorldGenLevel level, ChunkPos chunkPos) {
		// Reads structure references held by this chunk, loads each referenced start chunk only if
		// it is already at STRUCTURE_STARTS, and keeps the pieces whose boxes reach within 3
		// blocks of the chunk.
		int ownChunkX = chunkPos.getMinBlockX() >> 4;
		int ownChunkZ = chunkPos.getMinBlockZ() >> 4;
		ChunkAccess ownChunk = level.getChunk(ownChunkX, ownChunkZ);
		Map<Structure, LongSet> references = ownChunk.getAllReferences();
		if (references.isEmpty()) {
			return EMPTY_BOXES;
		}
		int searchMinX = chunkPos.getMinBlockX() - 3;
		int searchMaxX = chunkPos.getMaxBlockX() + 3;
		int searchMinZ = chunkPos.getMinBlockZ() - 3;
		int searchMaxZ = chunkPos.getMaxBlockZ() + 3;
		int worldTopY = level.getMaxBuildHeight() - 1;
		int[] out = EMPTY_BOXES;
		int filled = 0;
		for (Map.Entry<Structure, LongSet> entry : references.entrySet()) {
			for (long reference : entry.getValue()) {
				int referenceX = ChunkPos.getX(reference);
				int referenceZ = ChunkPos.getZ(reference);
				net.minecraft.world.level.chunk.ChunkAccess start = referenceX == ownChunkX && referenceZ == ownChunkZ
					? ownChunk
					: level.getChunk(referenceX, referenceZ, ChunkStatus.STRUCTURE_STARTS, false);
				if (start == null) {
					continue;
				}
				StructureStart structureStart = start.getStartForStructure(entry.getKey());
				if (structureStart == null || !structureStart.isValid()) {
					continue;
				}
				List<StructurePiece> pieces = structureStart.getPieces();
				if (pieces == null || pieces.isEmpty()) {
					continue;
				}
				for (StructurePiece piece : pieces) {
					BoundingBox box = piece.getBoundingBox();
					if (box.maxX() < searchMinX
							|| box.minX() > searchMaxX
							|| box.maxZ() < searchMinZ
							|| box.minZ() > searchMaxZ) {
						continue;
					}
					// Grows by doubling from 10 ints, and the result is trimmed to size at the
					// end.
					if (filled + 5 > out.length) {
						out = Arrays.copyOf(out, Math.max(10, out.length * 2));
					}
					out[filled] = box.minX() - 3;
					out[filled + 1] = box.minZ() - 3;
					out[filled + 2] = box.maxX() + 3;
					out[filled + 3] = box.maxZ() + 3;
					// The fifth int is the top Y that StreamsWorldgen reports the box claims.
					out[filled + 4] = StreamsWorldgen.claimedTopY(box, worldTopY);
					filled += 5;
				}
			}
		}
		return filled == out.length ? out : Arrays.copyOf(out, filled);
	}

	/**
	 * True when highestBoxTop finds a box over the column.
	 */
	private static boolean coversColumn(int[] boxes, int worldX, int worldZ, int groundY) {
		return highestBoxTop(boxes, worldX, worldZ, groundY) != Integer.MIN_VALUE;
	}

	private static int highestBoxTop(int[] boxes, int worldX, int worldZ, int groundY) {
		// Only boxes whose top is no more than 6 blocks below the given Y count.
		int highest = Integer.MIN_VALUE;
		// Returns the highest top among padded boxes that contain the column, or MIN_VALUE when
		// none does.
		for (int box = 0; box < boxes.length; box += 5) {
			if (worldX >= boxes[box]
					&& worldX <= boxes[box + 2]
					&& worldZ >= boxes[box + 1]
					&& worldZ <= boxes[box + 3]
					&& boxes[box + 4] >= groundY - 6
					&& boxes[box + 4] > highest) {
				highest = boxes[box + 4];
			}
		}
		return highest;
	}

	// ------------------------------------------------------------------ lake wetting

	/** Whether the column is in a corridor whose bed lies more than 6 blocks above the given Y. */
	private static boolean hasCorridorBelow(RiverEngine engine, int worldX, int worldZ, int structureTopY) {
		// A structure topping out more than 6 blocks below the corridor's bed lies under the
		// stream, so the carve does not need to yield to it.
		ColumnPlan plan = engine.plan(worldX, worldZ);
		return plan.inCorridor() && structureTopY < plan.bedY() - 6;
	}

	/** The smoothed bank Y of the first ring around the column that holds a column neither
	 * covered by the wetting lake nor in a corridor; MIN_VALUE if no lake wets the column
	 * or no ring applies. */
	private static int lakeWettingLevel(RiverEngine engine, int worldX, int worldZ, int lakeLevel,
			int floorY) {
		// Within one block of the lake level there is no room for a shelf.
		if (floorY >= lakeLevel - 1) {
			return Integer.MIN_VALUE;
		}
		int maxRings = 0;
		// maxRings is the farthest ring, up to 5, whose smoothed bank still stands above the
		// floor. The ring search below stops there.
		for (int ring = 5; ring >= 1; ring--) {
			if (smoothedBankY(ring, lakeLevel, floorY) > floorY) {
				maxRings = ring;
				break;
			}
		}
		if (maxRings == 0) {
			return Integer.MIN_VALUE;
		}
		Lake lake = engine.lakeWetting(worldX, worldZ, 2);
		if (lake == null) {
			return Integer.MIN_VALUE;
		}
		// Returns the smoothed level of the first ring cell that lies outside the lake's coverage
		// and outside every corridor, that is, the nearest dry bank.
		for (int ring = 1; ring <= maxRings; ring++) {
			for (int dx = -ring; dx <= ring; dx++) {
				for (int dz = -ring; dz <= ring; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
						continue;
					}
					int x = worldX + dx;
					int z = worldZ + dz;
					if (lake.coverageSmooth(x, z) > 0.5 || engine.inCorridor(x, z)) {
						continue;
					}
					return smoothedBankY(ring, lakeLevel, floorY);
				}
			}
		}
		return Integer.MIN_VALUE;
	}

    private static final int FLOW_MARGIN = 3;
    private static final int[][] NEIGHBOR_DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Read once when the class loads. Setting the system property pritavan.noforeignseal
     * to "true" turns sealForeignWater into a no-op for the whole run.
     */
    private static final boolean FOREIGN_SEAL_ENABLED = !Boolean.getBoolean("pritavan.noforeignseal");

    /** Smoothstep from {@code height} at distance 0 toward {@code origin} at distance 6, kept below {@code height}. */
    private static int smoothedBankY(int distance, int height, int origin) {
        // Example: distance 3, height 64 and origin 56 give t = 0.5, a smoothstep of 0.5 and 60.
        // Distance 1 gives 63.4, which rounds to 63 and is kept at height - 1 = 63.
        double t = distance / 6.0;
        double s = t * t * (3.0 - 2.0 * t);
        return Math.min((int) Math.round(height - s * (height - origin)), height - 1);
    }

    /** Radius (1 to 5) of the first square ring around the column holding a dry cell, or 6 if none does. */
    private static int distanceToDryLand(Lake lake, int x, int z) {
        // Rings are square, with Chebyshev radius, and use the lake's wetAt test.
        for (int radius = 1; radius <= 5; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == radius && !lake.wetAt(x + dx, z + dz)) {
                        return radius;
                    }
                }
            }
        }
        return 6;
    }

    private static int lakeBankLevel(Lake lake, int x, int z, int lakeLevel) {
        // The distance runs 1 to 6, so t runs 0 to 1. A column beside dry land sits 1 below
        // lakeLevel. One 6 or more blocks in sits 8 below. At distance 3, t = 0.4, the offset rounds
        // 3.8 up to 4, and the level is lakeLevel - 4.
        double t = Math.min(1.0, (distanceToDryLand(lake, x, z) - 1) / 5.0);
        int base = lakeLevel - (int) Math.round(8.0 - 7.0 * (1.0 - t));
        // valueNoise at cell size 5 shifts the level by up to 2 either way.
        double noise = (valueNoise(x, z, 5) - 0.5) * 2.0 * 2.0;
        return base + (int) Math.round(noise);
    }

    /**
     * Where the block under the column top is open and a lake covers the column, the column
     * starts from the lake's bank level instead of its top.
     */
    private static void carveColumnWithLake(WorldGenLevel level, BlockPos.MutableBlockPos mutable, RiverEngine engine, int x, int z, int lakeLevel, int bedY, int groundY, int minY, BlockState fillState) {
        // When the block under the bed is solid, only the bed itself is lined. When it is open and
        // a lake is found, lining starts from the lake's bank level.
        int target = bedY;
        if (bedY - 1 >= minY) {
            BlockState below = level.getBlockState(mutable.set(x, bedY - 1, z));
            if (below.isAir() || !below.getFluidState().isEmpty()) {
                Lake lake = findLake(engine, x, z);
                if (lake != null) {
                    target = lakeBankLevel(lake, x, z, lakeLevel);
                }
            }
        }
        carveColumn(level, mutable, x, z, target, bedY, groundY, minY, fillState);
    }

    /**
     * Clears a replaceable, fluid-free block and up to two blocks above it that can no
     * longer survive there.
     */
    private static boolean carveAirAt(WorldGenLevel level, BlockPos.MutableBlockPos mutable, BlockState base) {
        // Air counts as cleared without any change. Fluids and blocks that cannot be replaced are
        // refused, so callers leave them in place.
        if (base.isAir()) {
            return true;
        }
        if (!base.getFluidState().isEmpty() || !base.canBeReplaced()) {
            return false;
        }
        int x = mutable.getX();
        int y = mutable.getY();
        int z = mutable.getZ();
        level.setBlock(mutable, Blocks.AIR.defaultBlockState(), 2);
        // Blocks such as plants and snow on top of the cleared block lose their support, so up to
        // two of them are removed as well.
        for (int above = y + 1; above <= y + 2; above++) {
            mutable.set(x, above, z);
            BlockState state = level.getBlockState(mutable);
            if (state.isAir() || !state.getFluidState().isEmpty() || state.canSurvive(level, mutable)) {
                break;
            }
            level.setBlock(mutable, Blocks.AIR.defaultBlockState(), 2);
        }
        mutable.set(x, y, z);
        return true;
    }

    /** Seals a block: waterloggables get waterlogged, other dry blocks without a full collision shape get replaced. */
    private static void placeSealBlock(WorldGenLevel level, BlockPos pos, BlockState fillState) {
        // Already-waterlogged blocks and fluids are left as they are.
        BlockState existing = level.getBlockState(pos);
        if (existing.hasProperty(BlockStateProperties.WATERLOGGED)) {
            if (!existing.getValue(BlockStateProperties.WATERLOGGED)) {
                level.setBlock(pos, existing.setValue(BlockStateProperties.WATERLOGGED, true), 2);
            }
            return;
        }
        if (!existing.getFluidState().isEmpty() || existing.isCollisionShapeFullBlock(level, pos)) {
            return;
        }
        level.setBlock(pos, fillState, 2);
    }

    /**
     * Blends a cut from {@code v2} at the outlet toward {@code v1} further away, by a smoothstep
     * over {@code max(24, 3·width)} blocks. Returns {@code v1} when {@code v2} doesn't lie above it.
     */
    private static int blendTowardOutlet(ColumnPlan plan, int v1, int v2) {
        // At the outlet (t = 0) the cut is v2, and from max(24, 3 × width) blocks on it is v1.
        // Example: v1 58, v2 62, distance 12 and width 4 give t = 0.5, a smoothstep of 0.5 and 60.
        if (v2 <= v1) {
            return v1;
        }
        double t = Math.min(1.0, plan.distToOutlet() / Math.max(24.0, 3.0 * plan.width()));
        return (int) Math.round(v2 + (v1 - v2) * (t * t * (3.0 - 2.0 * t)));
    }

    /**
     * Shapes the bed under water already standing in the column. The bed depth is measured from
     * the fluid top, and cohesion is read at cohesionY.
     */
    private static boolean carveChannelBed(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int z, ColumnPlan plan, RiverEngine engine, int groundY, int waterTopY, int minY, int maxY, BlockState water, BankEnv env, double braidOverlap, long seed, int cohesionY) {
        int bedSurface = waterTopY;
        int depth = ChannelBed.bedDepth(plan, engine.config(), effectiveCohesion(level, env, mutable, x, cohesionY, z), env.wetness(), env.cold(), seed, x, z, bedSurface, cohesionY, braidOverlap);
        // A non-positive depth raises the bed instead of cutting. It copies the block at groundY
        // upward, at most 2 above bedSurface and never past maxY. With bedSurface 60, depth
        // -5 and maxY 70, it fills up to 62.
        if (depth <= 0) {
            mutable.set(x, groundY, z);
            BlockState asBed = level.getBlockState(mutable);
            int filledTo = Math.min(maxY, Math.min(bedSurface - depth, bedSurface + 2));
            if (filledTo <= groundY) {
                return false;
            }
            for (int y = groundY + 1; y <= filledTo; y++) {
                mutable.set(x, y, z);
                level.setBlock(mutable, asBed, 2);
            }
            return true;
        }

        // The outlet blend keeps the cut shallow close to the outlet.
        int cut = blendTowardOutlet(plan, bedSurface - depth, groundY);
        if (cut >= groundY) {
            return false;
        }
        // The cut never reaches minY, so lake water below it is left in place.
        for (int y = groundY; y > cut && y > minY; y--) {
            mutable.set(x, y, z);
            level.setBlock(mutable, water, 2);
        }
        return true;
    }

    /**
     * Raised water surface for a column within 24 blocks of the outlet: {@code targetY} capped by
     * the shore ceiling, {@code ceilingY} and four blocks above the plan's surface.
     * {@link Integer#MIN_VALUE} when there is no target or it wouldn't rise above the plan's surface.
     */
    private static int waterSurfaceAbove(RiverEngine engine, WorldGenLevel level, ColumnPlan plan, int x, int z, int ceilingY, int targetY, int floorY, int minY, int maxY) {
        // ceilingY is the ground and floorY is sea level at the call sites.
        boolean noTargetOrFar = targetY == Integer.MIN_VALUE || plan.distToOutlet() > 24.0;
        if (noTargetOrFar) {
            return Integer.MIN_VALUE;
        }
        int surface = Math.min(targetY, shoreCeilingLevel(engine, level, x, z, plan, floorY, minY, maxY));
        surface = Math.min(surface, ceilingY);
        surface = Math.min(surface, plan.waterSurfaceY() + 4);
        return surface > plan.waterSurfaceY() ? surface : Integer.MIN_VALUE;
    }

    /**
     * Highest level, clamped to [minY, maxY], of the undug lakes on the grid points around
     * (x, z); {@link Integer#MIN_VALUE} if there are none.
     */
    public static int nearbyLakeLevel(RiverEngine engine, int x, int z, int minY, int maxY) {
        // Samples a 5×5 grid of points spaced by the engine's grid spacing, at least 1, so lakes
        // up to two spacings away are found.
        int spacing = Math.max(1, engine.config().gridSpacing());
        int level = Integer.MIN_VALUE;
        int radius = 2;
        for (int dz = -(radius * spacing); dz <= radius * spacing; dz += spacing) {
            for (int dx = -(radius * spacing); dx <= radius * spacing; dx += spacing) {
                Lake lake = engine.lakeAt(x + dx, z + dz);
                if (lake != null && lake.digDepth() <= 0) {
                    level = Math.max(level, Mth.clamp(lake.level(), minY, maxY));
                }
            }
        }
        return level;
    }

    /**
     * The lowest ground (or undug lake level) sampled one and four blocks past each bank,
     * across the flow; never below {@code floorY - 1}. {@link Integer#MAX_VALUE} when the
     * flow has no direction or nothing could be sampled.
     */
    private static int shoreCeilingLevel(RiverEngine engine, WorldGenLevel level, int x, int z, ColumnPlan plan, int floorY, int minY, int maxY) {
        // Samples at width + 1 and width + 4 on each side across the flow. Undug wetting lakes
        // give their level; other in-bounds points give the top solid block.
        double fdx = plan.flowDirX();
        double fdz = plan.flowDirZ();
        double mag = Math.hypot(fdx, fdz);
        if (mag < 1e-6) {
            return Integer.MAX_VALUE;
        }
        double hx = -fdz / mag;
        double hz = fdx / mag;
        double spread = plan.width();

        int ceiling = Integer.MAX_VALUE;
        for (double perp = spread + 1.0; perp <= spread + 4.0; perp += 3.0) {
            for (int dir = -1; dir <= 1; dir += 2) {
                int sx = x + (int) Math.round(hx * perp * dir);
                int sz = z + (int) Math.round(hz * perp * dir);
                Lake shore = engine.lakeWetting(sx, sz, 2);
                if (shore != null && shore.digDepth() <= 0) {
                    ceiling = Math.min(ceiling, Mth.clamp(shore.level(), minY, maxY));
                } else if (isWithinBounds(sx, sz)) {
                    ceiling = Math.min(ceiling, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1);
                }
            }
        }
        if (ceiling == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return Math.max(ceiling, floorY - 1);
    }

    /** True if any cardinal neighbour lies outside the channel or holds its water below {@code surfaceY}. */
    private static boolean hasExposedNeighbor(RiverEngine engine, int x, int z, int surfaceY) {
        // Columns next to such a neighbour need their water ticked, because it can flow sideways.
        for (int[] dir : NEIGHBOR_DIRS) {
            ColumnPlan neighbor = engine.plan(x + dir[0], z + dir[1]);
            if (!neighbor.inCorridor() || !neighbor.inChannel() || neighbor.waterSurfaceY() < surfaceY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Widens the column's carved range to include y.
     */
    private static void extendRange(int[] minY, int[] maxY, int idx, int y) {
        if (y < minY[idx]) {
            minY[idx] = y;
        }
        if (y > maxY[idx]) {
            maxY[idx] = y;
        }
    }

    /**
     * Keeps water from outside the carve out of the cut. First (unless disabled) clears foreign
     * water standing right on top of each carved column, up to 24 blocks; then walls off foreign
     * water beside the carved air with solid blocks matching the neighbouring ground.
     */
    private static void sealForeignWater(WorldGenLevel level, RiverEngine engine, BlockPos.MutableBlockPos mutable, int originX, int originZ, int[] carvedMinY, int[] carvedMaxY, boolean[] carved, int[] waterLevels, int[] fillLevels, int[] surfaceHeights, BlockState[] surfaceStates, QuartBiomeMemo biomeMemo, int minY, int maxY) {
        // Keeps water from outside the carve out of the cut. Both passes run over columns flagged
        // in carved, which is bermWanted at the call.
        if (!FOREIGN_SEAL_ENABLED) {
            return;
        }
        RiverFlowField.BiomeClass biomes = RiverFlowFields.classifierFor(level.getLevel());
        BlockState flowingWater = Services.PLATFORM.streamWaterState(0);
        BlockState air = Blocks.AIR.defaultBlockState();
        boolean lift = !Boolean.getBoolean("pritavan.noforeignlift");
        int[] liftedTop = new int[256];
        for (int index = 0; index < 256; index++) {
            liftedTop[index] = carvedMaxY[index];
            // Lifting is skipped when it is turned off, for uncarved columns, and where the top of
            // the carved range is no longer air.
            if (!lift || !carved[index] || carvedMinY[index] > carvedMaxY[index]) {
                continue;
            }
            int x = originX + (index >> 4);
            int z = originZ + (index & 0xf);
            if (!level.getBlockState(mutable.set(x, carvedMaxY[index], z)).isAir()) {
                continue;
            }
            // Water at or below the column's own channel, lake fill or pond level belongs here and
            // stops the lift.
            int hunt = Math.max(waterLevels[index], fillLevels[index]);
            Lake pond = findLake(engine, x, z);
            if (pond != null) {
                hunt = Math.max(hunt, pond.level());
            }
            for (int y = carvedMaxY[index] + 1; y <= Math.min(maxY, carvedMaxY[index] + 24); y++) {
                BlockState there = level.getBlockState(mutable.set(x, y, z));
                if (!isReplaceableWater(there, flowingWater) || y <= hunt || isForeignBiome(level, biomes, biomeMemo, x, y, z)) {
                    break;
                }
                level.setBlock(mutable, air, 2);
                liftedTop[index] = y;
                if (isWithinTrace(x, z)) {
                    logCarveTrace(x, z, "FOREIGN-LIFT y=" + y + " was=" + there + " (standing over the cut)");
                }
            }
        }
        for (int index = 0; index < 256; index++) {
            // The seal runs from the lowest carved block up to the top of the lifted range.
            if (!carved[index] || carvedMinY[index] > liftedTop[index]) {
                continue;
            }
            int x = originX + (index >> 4);
            int z = originZ + (index & 0xf);
            for (int y = carvedMinY[index]; y <= liftedTop[index]; y++) {
                if (!level.getBlockState(mutable.set(x, y, z)).isAir()) {
                    continue;
                }
                for (int[] dir : NEIGHBOR_DIRS) {
                    int nx = x + dir[0];
                    int nz = z + dir[1];
                    BlockState there = level.getBlockState(mutable.set(nx, y, nz));
                    if (!isReplaceableWater(there, flowingWater)) {
                        continue;
                    }
                    // Water belonging to a channel, an alternate channel, a lake, or an ocean or
                    // river biome is left open.
                    ColumnPlan plan = engine.plan(nx, nz);
                    if (plan != ColumnPlan.NONE && plan.inCorridor() && plan.inChannel()) {
                        continue;
                    }
                    ColumnPlan alt = engine.altPlan(nx, nz);
                    if (alt != null && alt.inChannel()) {
                        continue;
                    }
                    if (findLake(engine, nx, nz) != null || isForeignBiome(level, biomes, biomeMemo, nx, y, nz)) {
                        continue;
                    }

                    int lx = nx - originX;
                    int lz = nz - originZ;
                    boolean inChunk = lx >= 0 && lx < 16 && lz >= 0 && lz < 16;
                    int topLin = inChunk ? surfaceHeights[lx * 16 + lz] : level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, nx, nz) - 1;
                    BlockState surface = inChunk
                            ? surfaceStates[lx * 16 + lz]
                            : getStateAboveFloor(level, nx, nz, topLin, minY);
                    // bedBase climbs through the neighbour's water column, up to 24 blocks. The
                    // seal copies the neighbour's layer that far below its surface, so deeper
                    // water gets deeper layers.
                    int bedBase = y;
                    while (bedBase + 1 <= maxY && bedBase - y < 24
                            && isReplaceableWater(level.getBlockState(mutable.set(nx, bedBase + 1, nz)), flowingWater)) {
                        bedBase++;
                    }
                    // The first candidate that is a full, occluding, dry block wins. The chain
                    // tries the neighbour's layer, the neighbour's surface, this column's surface
                    // state, and finally dirt.
                    BlockState seal = getStateBelowOrFallback(level, nx, nz, topLin, bedBase - y, surface, minY);
                    if (!isSolidSupport(level, mutable, nx, y, nz, seal)) {
                        seal = surface;
                    }
                    if (!isSolidSupport(level, mutable, nx, y, nz, seal)) {
                        seal = surfaceStates[index];
                    }
                    if (!isSolidSupport(level, mutable, nx, y, nz, seal)) {
                        seal = Blocks.DIRT.defaultBlockState();
                    }
                    placeCarvedBlock(level, mutable, nx, y, nz, seal, minY);
                    if (isWithinTrace(nx, nz)) {
                        logCarveTrace(nx, nz, "FOREIGN-SEAL y=" + y + " was=" + there + " -> " + seal
                                + " (edge of the cut at " + x + "," + z + ")");
                    }
                }
            }
        }
    }

    /** Water that isn't our own stream water block; any water counts when the stream uses vanilla water. */
    private static boolean isReplaceableWater(BlockState state, BlockState flowingWater) {
        // With vanilla water as the stream state, all water counts. Otherwise water made of the
        // stream's own block does not count.
        if (!state.getFluidState().is(FluidTags.WATER)) {
            return false;
        }
        return flowingWater.is(Blocks.WATER) || !state.is(flowingWater.getBlock());
    }

    /** True where the classifier flags the column, or the biome at this spot is an ocean or a river. */
    private static boolean isForeignBiome(WorldGenLevel level, RiverFlowField.BiomeClass biomes, QuartBiomeMemo biomeMemo, int x, int y, int z) {
        // A non-zero class from the flow-field classifier counts as foreign.
        if (biomes.classify(x, z) != 0) {
            return true;
        }
        Holder<Biome> biome = biomeMemo.get(level, x, y, z);
        return biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER);
    }

    /**
     * True for a non-null, non-air, dry, occluding block with a full collision shape at the given
     * spot.
     */
    private static boolean isSolidSupport(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int y, int z, BlockState state) {
        return state != null
                && !state.isAir()
                && state.getFluidState().isEmpty()
                && state.canOcclude()
                && state.isCollisionShapeFullBlock(level, mutable.set(x, y, z));
    }

    /**
     * Schedules fluid ticks for the water in the four columns beside (x, z), from
     * {@code fromY} (at least {@code floorY + 1}) up to {@code toY}.
     */
    private static void scheduleWaterTicks(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int z, int fromY, int toY, int floorY) {
        // The lower bound keeps ticks at or above floorY + 1; at the call sites floorY is sea
        // level.
        int lo = Math.max(fromY, floorY + 1);
        for (int[] dir : NEIGHBOR_DIRS) {
            int nx = x + dir[0];
            int nz = z + dir[1];
            for (int y = lo; y <= toY; y++) {
                mutable.set(nx, y, nz);
                if (level.getBlockState(mutable).getFluidState().is(FluidTags.WATER)) {
                    // Position-seeded delay of 5 to 24 ticks.
                    level.scheduleTick(new BlockPos(nx, y, nz), Fluids.WATER,
                            5 + Math.floorMod(Mth.getSeed(nx, y, nz), 20));
                }
            }
        }
    }

    /** The water surface's flow direction in 45° steps, 0 along +X around to 7, or 8 when nearly still. */
    private static int flowDirectionIndex(ColumnPlan plan) {
        // Example: a flow along +Z gives atan2 = π/2, which is index 2. The final expression maps
        // negative octants into 0 to 7.
        double vx = plan.fluidFlowDirX();
        double vz = plan.fluidFlowDirZ();
        if (Math.sqrt(vx * vx + vz * vz) < 0.5) {
            return 8;
        }
        int oct = (int) Math.round(Math.atan2(plan.fluidFlowDirZ(), plan.fluidFlowDirX()) / (Math.PI / 4.0));
        return ((oct % 8) + 8) % 8;
    }

    /**
     * True when all four horizontal neighbours are air, a block that nothing would hold against
     * from the side.
     */
    private static boolean isOpenAir(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int y, int z) {
        return level.getBlockState(mutable.set(x + 1, y, z)).isAir()
                && level.getBlockState(mutable.set(x - 1, y, z)).isAir()
                && level.getBlockState(mutable.set(x, y, z + 1)).isAir()
                && level.getBlockState(mutable.set(x, y, z - 1)).isAir();
    }

    /** True if a solid block sits directly below or beside, so the face isn't a sheer drop. */
    private static boolean hasSupportNearby(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int y, int z, int minY) {
        // Ground below minY is not counted as support.
        if (y - 1 >= minY) {
            BlockState below = level.getBlockState(mutable.set(x, y - 1, z));
            if (!below.isAir() && below.getFluidState().isEmpty()) {
                return true;
            }
        }
        return isSolidAt(level, mutable, x + 1, y, z)
                || isSolidAt(level, mutable, x - 1, y, z)
                || isSolidAt(level, mutable, x, y, z + 1)
                || isSolidAt(level, mutable, x, y, z - 1);
    }

    /**
     * Any non-air, dry block counts as solid, full or not.
     */
    private static boolean isSolidAt(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int y, int z) {
        BlockState state = level.getBlockState(mutable.set(x, y, z));
        return !state.isAir() && state.getFluidState().isEmpty();
    }

    /**
     * Falling blocks such as sand and gravel get stone placed under them when the block below is
     * air or fluid, so they stay put once the world runs.
     */
    private static void placeCarvedBlock(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int y, int z, BlockState state, int minY) {
        if (state.getBlock() instanceof FallingBlock) {
            int floorY = y - 1;
            if (floorY >= minY) {
                mutable.set(x, floorY, z);
                BlockState below = level.getBlockState(mutable);
                if (below.isAir() || !below.getFluidState().isEmpty()) {
                    // A falling block gets stone to rest on.
                    level.setBlock(mutable, Blocks.STONE.defaultBlockState(), 2);
                }
            }
        }
        mutable.set(x, y, z);
        level.setBlock(mutable, state, 2);
    }

    private static void carveColumnDefault(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int z, int fromY, int bedY, int surfaceY, int minY) {
        carveColumn(level, mutable, x, z, fromY, bedY, surfaceY, minY, null);
    }

    /**
     * Lines the column from the lower of fromY and bedY up to bedY, where carveAirAt clears the
     * block.
     */
    private static void carveColumn(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int z, int fromY, int bedY, int surfaceY, int minY, BlockState fillState) {
        // A solid, fluid-free fillState fills the column. Otherwise the fill comes from the
        // ground above the column's floor. carveColumnDefault always takes the second path.
        BlockState fill = fillState != null && !fillState.isAir() && fillState.getFluidState().isEmpty()
                ? fillState
                : getStateAboveFloor(level, x, z, surfaceY, minY);
        // bedY is the top of the lining, and the lining never goes below minY.
        int top = Math.max(minY, Math.min(fromY, bedY));
        if (isWithinTrace(x, z)) {
            mutable.set(x, Math.max(minY, top - 1), z);
            BlockState floor = level.getBlockState(mutable);
            if (floor.isAir() || !floor.getFluidState().isEmpty()) {
                logCarveTrace(x, z, "CUP void below floor: hanging funnel from " + top + " to bed " + bedY);
            }
        }
        for (int y = top; y <= bedY; y++) {
            mutable.set(x, y, z);
            BlockState cleared = level.getBlockState(mutable);
            if (carveAirAt(level, mutable, cleared)) {
                placeCarvedBlock(level, mutable, x, y, z, fill, minY);
            }
        }
    }

    private static BlockState findBankBlock(WorldGenLevel level, int x, int z, int surfaceY, int minY, BlockState fallback) {
        for (int[] dir : CARDINAL_DIRS2) {
            int nx = x + dir[0];
            int nz = z + dir[1];
            int neighborY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, nx, nz) - 1;
            // Takes the first cardinal neighbour whose top block is at or above both heights and
            // occludes. If none qualifies, it returns fallback.
            if (neighborY < surfaceY || neighborY < minY) {
                continue;
            }
            BlockState neighborState = level.getBlockState(new BlockPos(nx, neighborY, nz));
            if (!neighborState.isAir() && neighborState.getFluidState().isEmpty() && neighborState.canOcclude()) {
                return neighborState;
            }
        }
        return fallback;
    }

    /**
     * Re-skins a freshly exposed top. The given top block goes on y, or a matching neighbour block
     * when top is null, and up to three blocks below get fill, stopping at air, fluid or bedrock.
     */
    private static void carveDownwardBank(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int y, int z, BlockState top, BlockState fill, int minY) {
        if (y < minY || fill == null) {
            return;
        }
        mutable.set(x, y, z);
        BlockState exposed = level.getBlockState(mutable);
        if (exposed.isAir() || !exposed.getFluidState().isEmpty() || exposed.is(Blocks.BEDROCK)) {
            return;
        }
        BlockState shell = top != null ? top : findBankBlock(level, x, z, y, minY, fill);
        placeCarvedBlock(level, mutable, x, y, z, shell, minY);
        int lowest = y;
        for (int belowY = y - 1; belowY > y - 4 && belowY >= minY; belowY--) {
            mutable.set(x, belowY, z);
            BlockState below = level.getBlockState(mutable);
            if (below.isAir() || !below.getFluidState().isEmpty() || below.is(Blocks.BEDROCK)) {
                break;
            }
            placeCarvedBlock(level, mutable, x, belowY, z, fill, minY);
            lowest = belowY;
        }
        // Soil just under the lowest replaced block becomes fill.
        replaceSoilBlock(level, mutable, x, lowest - 1, z, fill, minY);
    }

    /**
     * Grass-like blocks that must not be buried under new blocks. Any state with a snowy property
     * counts too.
     */
    private static final Set<Block> SOIL_BLOCKS = Set.of(Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.MYCELIUM, Blocks.DIRT_PATH);

    /**
     * The block at y when it is solid, dry and occluding, otherwise null.
     */
    private static BlockState getSolidState(WorldGenLevel level, int x, int z, int y) {
        BlockState blockState = level.getBlockState(new BlockPos(x, y, z));
        return !blockState.isAir() && blockState.getFluidState().isEmpty() && blockState.canOcclude() ? blockState
                : null;
    }

    /**
     * The block under y when it is solid and dry, otherwise the block at y itself. At the floor,
     * the block at y is used.
     */
    private static BlockState getStateAboveFloor(WorldGenLevel level, int x, int z, int y, int floorY) {
        BlockState blockState = level.getBlockState(new BlockPos(x, y, z));
        BlockState state = y - 1 >= floorY ? level.getBlockState(new BlockPos(x, y - 1, z)) : blockState;
        return !state.isAir() && state.getFluidState().isEmpty() ? state : blockState;
    }

    /**
     * Returns the nearest cap within 8 blocks. When the chunk has caps but none is near, a column
     * within 8 blocks of the channel gets nothing; otherwise the world is scanned.
     */
    private static int resolveWaterSurface(WorldGenLevel level, RiverEngine engine, BlockPos.MutableBlockPos pos, int x, int z,
            ColumnPlan plan, int maxY, int localX, int localZ, int[] values) {
        int nearest = nearestChannelValue(localX, localZ, values);
        if (nearest != Integer.MIN_VALUE) return nearest;
        boolean hasValue = false;
        for (int idx = 0; idx < 256 && !hasValue; ++idx)
            hasValue = values[idx] != Integer.MAX_VALUE;
        if (hasValue && plan.distance() <= 8.0) return Integer.MIN_VALUE;
        return computeChannelSurface(level, engine, pos, x, z, plan, maxY);
    }

    /**
     * A nearest entry that holds MIN_VALUE reads the same as no entry.
     */
    private static int nearestChannelValue(int localX, int localZ, int[] values) {
        int best = Integer.MAX_VALUE;
        int bestDist = Integer.MAX_VALUE;
        for (int dx = -8; dx <= 8; ++dx) {
            for (int dz = -8; dz <= 8; ++dz) {
                int nx = localX + dx;
                int nz = localZ + dz;
                if (nx < 0 || nx > 15 || nz < 0 || nz > 15) continue;
                int v = values[nx * 16 + nz];
                if (v == Integer.MAX_VALUE) continue;
                int dist = dx * dx + dz * dz;
                if (dist < bestDist) { bestDist = dist; best = v; }
            }
        }
        return best == Integer.MAX_VALUE ? Integer.MIN_VALUE : best;
    }

    /**
     * Measures the water surface for a channel column from water already in the world. It returns
     * MIN_VALUE when the plan has no flow direction or its surface is not above the ground.
     */
    private static int computeChannelSurface(WorldGenLevel level, RiverEngine engine, BlockPos.MutableBlockPos pos, int x, int z,
            ColumnPlan plan, int maxY) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return Integer.MIN_VALUE;
        int oceanFloor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        if (plan.waterSurfaceY() <= oceanFloor) return Integer.MIN_VALUE;
        double dirX = plan.flowDirX() / hypot;
        double dirZ = plan.flowDirZ() / hypot;
        double perpX = -plan.flowDirZ() / hypot;
        double perpZ = plan.flowDirX() / hypot;
        int dist = (int) Math.round(plan.distance());
        int cx = x;
        int cz = z;
        // Steps the plan's distance across the flow to each side to find the channel centre. It
        // prefers the side in the channel, and otherwise the side with the smaller distance.
        if (dist > 0) {
            int ax = x + (int) Math.round(perpX * dist);
            int az = z + (int) Math.round(perpZ * dist);
            int bx = x - (int) Math.round(perpX * dist);
            int bz = z - (int) Math.round(perpZ * dist);
            ColumnPlan planA = engine.plan(ax, az);
            ColumnPlan planB = engine.plan(bx, bz);
            boolean aIn = planA != ColumnPlan.NONE && planA.inChannel();
            boolean bIn = planB != ColumnPlan.NONE && planB.inChannel();
            if (aIn != bIn) { cx = aIn ? ax : bx; cz = aIn ? az : bz; }
            else {
                double distA = planA == ColumnPlan.NONE ? Double.MAX_VALUE : planA.distance();
                double distB = planB == ColumnPlan.NONE ? Double.MAX_VALUE : planB.distance();
                cx = distA <= distB ? ax : bx; cz = distA <= distB ? az : bz;
            }
        }
        ColumnPlan centre = engine.plan(cx, cz);
        if (centre != ColumnPlan.NONE && centre.inChannel() && isWithinBounds(cx, cz)) {
            int oceanFloorC = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, cx, cz) - 1;
            int top = findWaterColumnTop(level, pos, cx, cz, oceanFloorC, maxY);
            // Existing water at the centre counts when its top reaches within one block of the
            // planned surface.
            if (top != Integer.MIN_VALUE && centre.waterSurfaceY() <= top + 1) return top;
        }
        int sampled = 0;
        int agreed = 0;
        int best = Integer.MAX_VALUE;
        // Otherwise samples 3 blocks upstream, at the centre and 3 downstream. A sample counts
        // when at least three corridor columns lie across it, and it agrees when all of them have
        // a cached surface. A majority of agreeing samples gives the lowest surface found.
        for (int offset = -3; offset <= 3; offset += 3) {
            int sx = cx + (int) Math.round(dirX * offset);
            int sz = cz + (int) Math.round(dirZ * offset);
            ColumnPlan sample = offset == 0 ? engine.plan(cx, cz) : engine.plan(sx, sz);
            if (sample == ColumnPlan.NONE || !sample.inChannel()) continue;
            int span = Math.max(1, (int) Math.round(sample.width()));
            int stepAcross = Math.max(1, span / 2);
            int corridorCount = 0; int validCount = 0; int minValid = Integer.MAX_VALUE;
            for (int across = -span; across <= span; across += stepAcross) {
                int px = sx + (int) Math.round(perpX * across);
                int pz = sz + (int) Math.round(perpZ * across);
                ColumnPlan plan3 = engine.plan(px, pz);
                if (plan3 == ColumnPlan.NONE || !plan3.inCorridor()) continue;
                ++corridorCount;
                int cached = cachedChannelSurface(level, engine, pos, px, pz, plan3, maxY);
                if (cached != Integer.MIN_VALUE) { ++validCount; minValid = Math.min(minValid, cached); }
            }
            if (corridorCount < 3) continue;
            ++sampled;
            if (validCount != corridorCount) continue;
            ++agreed;
            best = Math.min(best, minValid);
        }
        return sampled > 0 && agreed * 2 > sampled ? best : Integer.MIN_VALUE;
    }

    /**
     * Results, including MIN_VALUE, are cached per thread under a mix of the packed coordinates,
     * and the cache is cleared at the start of each chunk.
     */
    private static int cachedChannelSurface(WorldGenLevel level, RiverEngine engine, BlockPos.MutableBlockPos pos, int x, int z,
            ColumnPlan plan, int maxY) {
        long mix = Hashing.mix((long)x << 32 ^ (long)z & 0xFFFFFFFFL);
        HashMap<Long, Integer> map = WATER_CACHE.get();
        Integer integer = map.get(mix);
        if (integer != null) return integer;
        int waterSurfaceY = plan.waterSurfaceY();
        int upstream = scanUpstreamSurface(level, engine, pos, x, z, plan, waterSurfaceY, maxY);
        // An upstream bank surface below the planned surface wins. Otherwise water already
        // standing in the column counts when its top reaches within one block of the plan.
        int result = upstream < waterSurfaceY ? upstream : Integer.MIN_VALUE;
        if (result == Integer.MIN_VALUE && isWithinBounds(x, z)) {
            int oceanFloor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
            int top = findWaterColumnTop(level, pos, x, z, oceanFloor, maxY);
            if (top != Integer.MIN_VALUE && waterSurfaceY <= top + 1) result = top;
        }
        map.put(mix, result);
        return result;
    }

    /**
     * Starts from startY and lowers it to the bank water surface at this column and every 3 blocks
     * upstream, up to 48 blocks, stopping at the thread's bounds.
     */
    private static int scanUpstreamSurface(WorldGenLevel level, RiverEngine engine, BlockPos.MutableBlockPos pos, int x, int z,
            ColumnPlan plan, int startY, int maxY) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return startY;
        double dirX = plan.flowDirX() / hypot;
        double dirZ = plan.flowDirZ() / hypot;
        int best = startY;
        int bank = scanBankSurface(level, pos, x, z, plan, maxY);
        if (bank != Integer.MIN_VALUE && bank < best) best = bank;
        for (int step = 3; step <= 48; step += 3) {
            int px = x - (int) Math.round(dirX * step);
            int pz = z - (int) Math.round(dirZ * step);
            if (!isWithinBounds(px, pz)) break;
            ColumnPlan plan1 = engine.plan(px, pz);
            if (plan1 == ColumnPlan.NONE || !plan1.inChannel()) continue;
            int bank1 = scanBankSurface(level, pos, px, pz, plan1, maxY);
            if (bank1 != Integer.MIN_VALUE && bank1 < best) best = bank1;
        }
        return best;
    }

    /**
     * Checks each side at round(min(distance, width + 8)) across the flow, with three samples
     * spaced one width apart. A side is valid when it finds water and no dry ground stands above
     * the highest water top, and the first valid side gives that top.
     */
    private static int scanBankSurface(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int z, ColumnPlan plan, int maxY) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return Integer.MIN_VALUE;
        double perpX = -plan.flowDirZ() / hypot;
        double perpZ = plan.flowDirX() / hypot;
        int span = Math.max(1, (int) Math.round(plan.width()));
        int reach = (int) Math.round(Math.min(plan.distance(), plan.width() + 8.0));
        for (int side = -1; side <= 1; side += 2) {
            int sx = x + (int) Math.round(perpX * reach * side);
            int sz = z + (int) Math.round(perpZ * reach * side);
            int highest = Integer.MIN_VALUE;
            int lowest = Integer.MAX_VALUE;
            boolean valid = true;
            boolean escapedBounds = false;
            for (int offset = -span; offset <= span; offset += span == 0 ? 1 : span) {
                int tx = sx + (int) Math.round(perpX * offset);
                int tz = sz + (int) Math.round(perpZ * offset);
                if (!isWithinBounds(tx, tz)) { escapedBounds = true; break; }
                int groundY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, tx, tz) - 1;
                int top = findWaterColumnTop(level, pos, tx, tz, groundY, maxY);
                if (top == Integer.MIN_VALUE) { lowest = Math.min(lowest, groundY); continue; }
                highest = Math.max(highest, top);
            }
            // With reach 0 both sides are the same spot, so one failure ends the search.
            if (escapedBounds) { if (reach == 0) return Integer.MIN_VALUE; continue; }
            if (highest == Integer.MIN_VALUE) valid = false;
            if (lowest != Integer.MAX_VALUE && lowest > highest) valid = false;
            if (valid) return highest;
            if (reach == 0) return Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns MIN_VALUE when the block just above the ground holds no fluid. The climb is capped
     * at 24 blocks above that block.
     */
    private static int findWaterColumnTop(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int z, int groundY, int maxY) {
        int bottom = Math.min(maxY, groundY + 1);
        if (level.getBlockState(pos.set(x, bottom, z)).getFluidState().isEmpty()) return Integer.MIN_VALUE;
        int top = bottom;
        while (top + 1 <= maxY && top - bottom < 24 && !level.getBlockState(pos.set(x, top + 1, z)).getFluidState().isEmpty()) ++top;
        return top;
    }

    /**
     * Looks 3 to 12 blocks downstream for a channel whose surface is more than one above y and
     * whose ground reaches within 3 of that surface.
     */
    private static boolean hasHigherWaterAhead(WorldGenLevel level, RiverEngine engine, int x, int z, ColumnPlan plan, int y) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return false;
        double dirX = plan.flowDirX() / hypot;
        double dirZ = plan.flowDirZ() / hypot;
        for (int step = 3; step <= 12; step += 3) {
            int sx = x + (int) Math.round(dirX * step);
            int sz = z + (int) Math.round(dirZ * step);
            ColumnPlan plan1 = engine.plan(sx, sz);
            if (plan1 == ColumnPlan.NONE || !plan1.inChannel() || plan1.waterSurfaceY() <= y + 1) continue;
            int oceanFloor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1;
            if (oceanFloor >= plan1.waterSurfaceY() - 3) return true;
        }
        return false;
    }

    /**
     * The block depth below y when it is solid and dry, otherwise state. Going below floorY also
     * gives state.
     */
    private static BlockState getStateBelowOrFallback(WorldGenLevel level, int x, int z, int y, int depth, BlockState state, int floorY) {
        int checkY = y - depth;
        if (checkY < floorY) return state;
        BlockState blockState = level.getBlockState(new BlockPos(x, checkY, z));
        return !blockState.isAir() && blockState.getFluidState().isEmpty() ? blockState : state;
    }

    private static boolean isSoilBlock(BlockState state) {
        return SOIL_BLOCKS.contains(state.getBlock()) || state.hasProperty(BlockStateProperties.SNOWY);
    }

    /**
     * Only replaces soil blocks, and only when they differ from state.
     */
    private static void replaceSoilBlock(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z,
            BlockState state, int minY) {
        if (y < minY || state.isAir()) return;
        BlockState blockState = level.getBlockState(pos.set(x, y, z));
        if (isSoilBlock(blockState) && !blockState.equals(state)) level.setBlock(pos, state, 2);
    }

    /**
     * The lining limit here is 8 blocks.
     */
    private static int computeBankHeight(int x, int z, int y, ColumnPlan plan, double scale) {
        return computeBankHeightWithLimit(x, z, y, plan, scale, 8);
    }

    private static int computeBankHeightWithLimit(int x, int z, int y, ColumnPlan plan, double scale, int limit) {
        double span = Math.max(5.0, plan.width() * scale);
        // The ramp is five times the width, between min(5, limit) and limit. Example: width 2,
        // scale 1 and limit 8 give a span of 5 and a ramp of 8, so the height runs from y - 8 at
        // the channel edge to y - 1 five blocks out, plus noise of up to 2.
        int ramp = Mth.clamp((int) Math.round(plan.width() * 5.0), Math.min(5, limit), limit);
        double distanceFromBank = Math.max(0.0, plan.distance() - plan.width());
        double t = span > 1.0E-6 ? Math.min(1.0, distanceFromBank / span) : 1.0;
        int base = y - (int) Math.round(ramp - (ramp - 1) * t);
        return base + (int) Math.round((valueNoise(x, z, 5) - 0.5) * 2.0 * 2.0);
    }

    /**
     * Only source columns below their grade are capped, by the highest ground beside them.
     */
    private static int clampWaterSurface(WorldGenLevel level, int x, int z, ColumnPlan plan, int y, int minY, int maxY) {
        int waterSurfaceY = plan.waterSurfaceY();
        if (y >= waterSurfaceY) return waterSurfaceY;
        if (plan.source()) return Math.min(waterSurfaceY, clampSideGround(level, x, z, plan, minY, maxY));
        return waterSurfaceY;
    }

    /**
     * True when, on both sides across the flow, some ground within 16 blocks reaches y.
     */
    private static boolean hasRaisedBanks(WorldGenLevel level, int x, int z, ColumnPlan plan, int y) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return false;
        double perpX = -plan.flowDirZ() / hypot;
        double perpZ = plan.flowDirX() / hypot;
        for (int side = -1; side <= 1; side += 2) {
            boolean found = false;
            for (int step = 1; step <= 16; ++step) {
                int sx = x + (int) Math.round(perpX * step * side);
                int sz = z + (int) Math.round(perpZ * step * side);
                if (level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1 >= y) { found = true; break; }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * True when the column is solid and dry from y down 3 blocks (not below floor) and each
     * cardinal neighbour is solid and dry from y + 1 up to the lower of ceiling and its ground.
     */
    private static boolean isLandPatchClear(WorldGenLevel level, int x, int z, int y, int ceiling, int floor) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int cy = y; cy >= Math.max(floor, y - 3); --cy) {
            pos.set(x, cy, z);
            BlockState blockState = level.getBlockState(pos);
            if (blockState.isAir() || !blockState.getFluidState().isEmpty()) return false;
        }
        for (int dir = 0; dir < 4; ++dir) {
            int nx = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
            int nz = z + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
            int groundY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, nx, nz) - 1;
            for (int cy = y + 1; cy <= Math.min(ceiling, groundY); ++cy) {
                pos.set(nx, cy, nz);
                BlockState blockState = level.getBlockState(pos);
                if (blockState.isAir() || !blockState.getFluidState().isEmpty()) return false;
            }
        }
        return true;
    }

    /**
     * The highest ground at width + 2 on either side within the bounds, clamped to [low, high].
     * When nothing is sampled the result is high.
     */
    private static int clampSideGround(WorldGenLevel level, int x, int z, ColumnPlan plan, int low, int high) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return high;
        double perpX = -plan.flowDirZ() / hypot;
        double perpZ = plan.flowDirX() / hypot;
        double reach = plan.width() + 2.0;
        int highest = Integer.MIN_VALUE;
        for (int side = -1; side <= 1; side += 2) {
            int sx = x + (int) Math.round(perpX * reach * side);
            int sz = z + (int) Math.round(perpZ * reach * side);
            if (!isWithinBounds(sx, sz)) continue;
            highest = Math.max(highest, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1);
        }
        if (highest == Integer.MIN_VALUE) return high;
        return Mth.clamp(highest, low, high);
    }

    /**
     * The lowest ground at width + 1 and width + 4 on either side within the bounds, kept at least
     * y - 1. It is MAX_VALUE when nothing is sampled or there is no flow direction.
     */
    private static int minBankGround(WorldGenLevel level, int x, int z, ColumnPlan plan, int y) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return Integer.MAX_VALUE;
        double perpX = -plan.flowDirZ() / hypot;
        double perpZ = plan.flowDirX() / hypot;
        double width = plan.width();
        int lowest = Integer.MAX_VALUE;
        for (double offset = width + 1.0; offset <= width + 4.0; offset += 3.0) {
            for (int side = -1; side <= 1; side += 2) {
                int sx = x + (int) Math.round(perpX * offset * side);
                int sz = z + (int) Math.round(perpZ * offset * side);
                if (!isWithinBounds(sx, sz)) continue;
                lowest = Math.min(lowest, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1);
            }
        }
        if (lowest == Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return Math.max(lowest, y - 1);
    }

    /**
     * True when stepping 2 to 8 blocks across the flow finds a column within 2 of a channel on
     * both sides.
     */
    private static boolean isBetweenBanks(RiverEngine engine, int x, int z, ColumnPlan plan) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return false;
        double perpX = -plan.flowDirZ() / hypot;
        double perpZ = plan.flowDirX() / hypot;
        double cx = x + 0.5;
        double cz = z + 0.5;
        boolean left = false;
        boolean right = false;
        for (int step = 2; step <= 8 && (!left || !right); step += 2) {
            if (!left && isNearChannel(engine, cx + perpX * step, cz + perpZ * step)) left = true;
            if (!right && isNearChannel(engine, cx - perpX * step, cz - perpZ * step)) right = true;
        }
        return left && right;
    }

    private static boolean isNearChannel(RiverEngine engine, double x, double z) {
        ColumnPlan plan = engine.plan((int) Math.round(x), (int) Math.round(z));
        return plan.distance() <= 2.0;
    }

    // Linear profile that, past a knee, bends logarithmically toward the target height.
    private static double smoothBlend(double base, double rate, double span, double cap, double far, double target) {
        double linear = base + rate * span;
        double knee = 0.45 * cap;
        if (rate <= knee || far <= knee) return linear;
        double kneeValue = base + knee * span;
        if (target <= kneeValue) return linear;
        double boost = 16.0 * Math.min(1.0, (target - base) / 8.0);
        if (boost <= 1.0E-6) return linear;
        double ramp = Math.min(1.0, (rate - knee) / (far - knee));
        double curve = kneeValue + (target - kneeValue) * Math.log1p(boost * ramp) / Math.log1p(boost);
        double eased = Math.min(1.0, ramp / 0.35);
        eased *= eased * (3.0 - 2.0 * eased);
        return Math.max(linear, linear + (curve - linear) * eased);
    }

    // Trace target parsed from the system property: x, z, radius.
    private static final int[] propertyTrace = parseCarveTrace();
    // Trace target set at runtime; takes precedence over the property.
    private static volatile int[] traceOverride = null;

    /**
     * Eight neighbour directions, starting at +X and turning toward +Z.
     */
    private static final int[] RING_DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] RING_DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    /**
     * Set by the system property pritavan.deferseam. It queues cut chunks for a second smoothBanks
     * run once their neighbours exist.
     */
    private static final boolean deferSeam = Boolean.getBoolean("pritavan.deferseam");
    // Per dimension: packed chunk position -> seam caps waiting to be applied.
    private static final Map<ResourceKey<Level>, Map<Long, int[]>> deferredSeamsByLevel = new ConcurrentHashMap<>();

    /**
     * The format is x,z with an optional radius, which defaults to 24. Any parse error turns the
     * trace off.
     */
    private static int[] parseCarveTrace() {
        String property = System.getProperty("pritavan.carvetrace");
        if (property == null || property.isBlank()) {
            return null;
        }
        try {
            String[] parts = property.split(",");
            return new int[]{
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 24};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Logs a character map of the chunks around center. S marks wet channel, L lake, l a dip under
     * a nearby undug lake, c water near a channel, O water no plan or lake explains, m expected
     * water that is dry, and . dry land. Orphan levels are tallied in a histogram.
     */
    private static void logWaterMap(ServerLevel level, BlockPos center, int radiusChunks) {
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) {
            return;
        }
        // The subtraction binds before the shift, so this is the block X of the first chunk in the
        // map.
        int startX = (center.getX() >> 4) - radiusChunks << 4;
        int startZ = (center.getZ() >> 4) - radiusChunks << 4;
        int size = (radiusChunks * 2 + 1) * 16;

        TreeMap<Integer, Integer> histogram = new TreeMap<>();
        StringBuilder sampleOffsets = new StringBuilder();
        int orphans = 0;
        int expectedDry = 0;

        Constants.LOG.info("[SR-WATERMAP] ==== attribution around ({},{}) r={} chunks, plate {} ====",
                center.getX(), center.getZ(), radiusChunks, engine.plateAt(center.getX(), center.getZ()));

        for (int dz = 0; dz < size; dz++) {
            StringBuilder row = new StringBuilder();
            for (int dx = 0; dx < size; dx++) {
                if (dx > 0 && (dx & 15) == 0) {
                    row.append('|');
                }
                int x = startX + dx;
                int z = startZ + dz;
                int motion = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
                // A column is wet when something blocking motion, such as water, stands above its
                // ocean-floor surface.
                boolean wet = motion > floor;

                ColumnPlan plan = engine.planLean(x, z);
                boolean carved = plan != ColumnPlan.NONE && plan.inChannel();
                boolean nearChannel = plan != ColumnPlan.NONE && !carved && wet
                        && Math.abs(motion - plan.waterSurfaceY()) <= 2;
                Lake lake = engine.lakeAt(x, z);
                Lake nearby = engine.lakeNear(x, z, 2);
                boolean sneakHole = nearby != null && nearby.digDepth() == 0 && (floor + 1) < nearby.level();

                char glyph;
                if (wet) {
                    if (carved) {
                        glyph = 'S';
                    } else if (lake != null) {
                        glyph = 'L';
                    } else if (sneakHole) {
                        glyph = 'l';
                    } else if (nearChannel) {
                        glyph = 'c';
                    } else {
                        glyph = 'O';
                        orphans++;
                        histogram.merge(motion, 1, Integer::sum);
                        if (sampleOffsets.length() < 600) {
                            sampleOffsets.append(String.format(" (%d,%d,%d)", x, motion, z));
                        }
                    }
                } else if (carved || sneakHole) {
                    glyph = 'm';
                    expectedDry++;
                } else {
                    glyph = '.';
                }
                row.append(glyph);
            }
            Constants.LOG.info("[SR-WATERMAP] {}", row);
            if ((dz & 15) == 15 && dz < size - 1) {
                Constants.LOG.info("[SR-WATERMAP] {}", "-".repeat(size + radiusChunks * 2));
            }
        }
        Constants.LOG.info("[SR-WATERMAP] orphans={} (levels {}), expected-but-dry={}; orphan samples:{}",
                orphans, histogram, expectedDry, sampleOffsets);
    }

    /**
     * Overrides the property-based trace for later chunks. The third value is the radius that
     * isWithinTrace uses.
     */
    public static void armTraceOverride(int x, int z, int radiusChunks) {
        traceOverride = new int[]{x, z, radiusChunks};
    }

    public static void waterMap(ServerLevel level, BlockPos center, int radiusChunks) {
        logWaterMap(level, center, radiusChunks);
    }

    /**
     * Only the exact trace column logs the step-by-step stack.
     */
    private static boolean isTracedColumn(int x, int z) {
        int[] trace = traceOverride != null ? traceOverride : propertyTrace;
        return trace != null && x == trace[0] && z == trace[1];
    }

    private static void logStack(int x, int z, String message) {
        Constants.LOG.info("[SR-STACK] ({},{}) {}", x, z, message);
    }

    /**
     * Returns after unchanged, and logs the change for the traced column.
     */
    private static int traceValue(int x, int z, String name, int before, int after) {
        if (isTracedColumn(x, z) && before != after) {
            logStack(x, z, "  " + name + ": " + before + " -> " + after);
        }
        return after;
    }

    public static int[] activeCarveTrace() {
        return traceOverride != null ? traceOverride : propertyTrace;
    }

    /**
     * True within a square of the trace radius around the trace column.
     */
    private static boolean isWithinTrace(int x, int z) {
        int[] trace = traceOverride != null ? traceOverride : propertyTrace;
        return trace != null && Math.abs(x - trace[0]) <= trace[2] && Math.abs(z - trace[1]) <= trace[2];
    }

    private static void logCarveTrace(int x, int z, String message) {
        Constants.LOG.info("[SR-CARVETRACE] ({},{}) {}", x, z, message);
    }

    /**
     * The highest level among lakes found 2 and 4 blocks out in the eight directions, or MIN_VALUE
     * when there are none.
     */
    public static int adjacentCoveringLakeLevel(RiverEngine engine, int x, int z) {
        int highest = Integer.MIN_VALUE;
        for (int dir = 0; dir < 8; dir++) {
            for (int span = 2; span <= 4; span += 2) {
                Lake lake = engine.lakeAt(x + RING_DX[dir] * span, z + RING_DZ[dir] * span);
                if (lake != null && lake.level() > highest) {
                    highest = lake.level();
                }
            }
        }
        return highest;
    }

    // Mixes the coordinates into a uniform value in [0, 1).
    private static double hash2(int x, int z) {
        // Mixes the coordinates through multiply and xor-shift rounds, then keeps the top 53 bits
        // as a double in [0, 1).
        long h = x * -7046029254386353131L ^ z * -4417276706812531889L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= h >>> 31;
        return (h >>> 11) * (1.0D / (1L << 53));
    }

    // Smoothstep-interpolated value noise on a grid of the given cell size.
    private static double valueNoise(int x, int z, int scale) {
        int cx = Math.floorDiv(x, scale);
        int cz = Math.floorDiv(z, scale);
        double fx = (x - cx * scale) / (double) scale;
        double fz = (z - cz * scale) / (double) scale;
        fx = fx * fx * (3.0D - 2.0D * fx);
        fz = fz * fz * (3.0D - 2.0D * fz);
        double a = hash2(cx, cz);
        double b = hash2(cx + 1, cz);
        double c = hash2(cx, cz + 1);
        double d = hash2(cx + 1, cz + 1);
        return a + (b - a) * fx + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    static double braidOverlap(RiverEngine engine, int x, int z) {
        ColumnPlan plan = engine.altPlan(x, z);
        return ChannelBed.overlapFactor(plan);
    }

    public static double braidOverlapPublic(RiverEngine engine, int x, int z) {
        return braidOverlap(engine, x, z);
    }

    static double blockCohesion(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        BlockState state = level.getBlockState(pos.set(x, y, z));
        return blockStateCohesion(state);
    }

    /**
     * Blocks not mined with a shovel count as fully cohesive. Shovel blocks scale with hardness:
     * 0.5 or less gives 0, 0.8 gives 0.48, and 1.125 or more gives 1.
     */
    public static double blockStateCohesion(BlockState state) {
        if (!state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
            return 1.0D;
        }
        double hardness = state.getBlock().defaultDestroyTime();
        return Mth.clamp((hardness - 0.5D) * 1.6D, 0.0D, 1.0D);
    }

    /**
     * Uses whichever is weaker: the biome's cohesion or that of the block at the spot.
     */
    static double effectiveCohesion(WorldGenLevel level, BankEnv env, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        return Math.min(env.cohesion(), blockCohesion(level, pos, x, y, z));
    }

    public static double effectiveCohesionPublic(WorldGenLevel level, BankEnv env, int x, int y, int z) {
        return effectiveCohesion(level, env, new BlockPos.MutableBlockPos(), x, y, z);
    }

    static BankEnv bankEnvAt(WorldGenLevel level, int x, int z, int surfaceY, Map<Long, BankEnv> cache, StreamsConfig config) {
        HydraulicGeometry geometry = config.hydraulics();
        if (geometry == null || !geometry.shapesBed()) {
            return BankEnv.FIRM;
        }
        // Cached per biome quart (4x4 columns).
        long key = ((long) (x >> 2) << 32) ^ ((z >> 2) & 0xFFFFFFFFL);
        BankEnv cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        Holder<Biome> biome = level.getUncachedNoiseBiome(x >> 2, surfaceY >> 2, z >> 2);
        // A base temperature of 0 gives cold 1, 0.25 gives 0.5, and 0.5 or above gives 0.
        double cold = Mth.clamp((0.5D - biome.value().getBaseTemperature()) / 0.5D, 0.0D, 1.0D);
        BankEnv entry = new BankEnv(bankCohesion(level, biome), Services.PLATFORM.biomeWetness(biome), cold);
        cache.put(key, entry);
        return entry;
    }

    static double cohesionAt(WorldGenLevel level, int x, int z, int surfaceY, Map<Long, BankEnv> cache, StreamsConfig config) {
        return bankEnvAt(level, x, z, surfaceY, cache, config).cohesion();
    }

    /**
     * Like hash2 with a third coordinate mixed in, giving a double in [0, 1).
     */
    private static double hash3(int x, int y, int z) {
        long h = x * -7046029254386353131L ^ y * -4417276706812531889L ^ z * 1609587929392839161L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= h >>> 31;
        return (h >>> 11) * (1.0D / (1L << 53));
    }

    private static void replaceAdjacentSnow(WorldGenLevel level, BlockPos.MutableBlockPos pos,
                                             int x, int y, int z, BlockState water) {
        // Snow layers beside the water's top become water, so no floating snow edge is left at the
        // shore.
        for (int dir = 0; dir < 4; dir++) {
            BlockState neighbour = level.getBlockState(pos.set(x + (dir == 0 ? 1 : dir == 1 ? -1 : 0),
                    y, z + (dir == 2 ? 1 : dir == 3 ? -1 : 0)));
            if (neighbour.is(Blocks.SNOW) && !neighbour.isCollisionShapeFullBlock(level, pos)) {
                level.setBlock(pos, water, 2);
            }
        }
    }

    /**
     * For each lake column, fills enclosed air pockets next to it at the lake's level. Neighbours
     * that are lake columns themselves, or were already handled by an earlier fill, are skipped.
     */
    private static void fillPockets(WorldGenLevel level, BlockPos.MutableBlockPos pos, int[] sealCap,
                                     int baseX, int baseZ, int minY, BlockState water) {
        boolean anySeal = false;
        for (int cap : sealCap) {
            if (cap != Integer.MIN_VALUE) {
                anySeal = true;
                break;
            }
        }
        if (!anySeal) {
            return;
        }

        boolean[] handled = new boolean[256];
        for (int index = 0; index < 256; index++) {
            if (sealCap[index] == Integer.MIN_VALUE) {
                continue;
            }
            int surfaceY = sealCap[index];
            for (int dir = 0; dir < 4; dir++) {
                int neighbour = neighborIndex(index, dir);
                if (neighbour < 0 || handled[neighbour] || sealCap[neighbour] != Integer.MIN_VALUE) {
                    continue;
                }

                floodFillCarve(level, pos, neighbour, surfaceY, handled, baseX, baseZ, minY, water);
            }
        }
    }

    // Index of the 4-neighbour within the chunk, or -1 when it lies outside.
    private static int neighborIndex(int index, int dir) {
        // Index layout is x * 16 + z, with x in the high four bits.
        int x = index >> 4;
        int z = index & 15;
        int nx = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
        int nz = z + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
        return (nx < 0 || nx > 15 || nz < 0 || nz > 15) ? -1 : (nx << 4) | nz;
    }

    /**
     * Collects the air region at surfaceY reachable from start. It gives up when the region passes
     * 24 columns, when a cell has no solid within 6 below, or when it touches the chunk edge.
     * Every region cell is marked handled either way, and only an enclosed region is filled with
     * water down to the first non-air block.
     */
    private static void floodFillCarve(WorldGenLevel level, BlockPos.MutableBlockPos pos, int start, int surfaceY,
                                        boolean[] handled, int baseX, int baseZ, int minY, BlockState water) {
        List<Integer> region = new ArrayList<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        boolean[] visited = new boolean[256];
        queue.add(start);
        visited[start] = true;
        boolean enclosed = true;

        while (!queue.isEmpty() && enclosed) {
            int index = queue.poll();
            int x = baseX + (index >> 4);
            int z = baseZ + (index & 15);
            if (!level.getBlockState(pos.set(x, surfaceY, z)).isAir()) {
                continue;
            }
            region.add(index);
            if (region.size() > 24
                    || !hasSolidBelow(level, pos, x, surfaceY, z, minY)) {
                enclosed = false;
                break;
            }
            for (int dir = 0; dir < 4; dir++) {
                int neighbour = neighborIndex(index, dir);
                if (neighbour < 0) {
                    enclosed = false;
                    break;
                }
                if (!visited[neighbour]) {
                    visited[neighbour] = true;
                    queue.add(neighbour);
                }
            }
        }
        for (int cell : region) {
            handled[cell] = true;
        }
        if (!enclosed || region.isEmpty()) {
            return;
        }

        for (int cell : region) {
            int x = baseX + (cell >> 4);
            int z = baseZ + (cell & 15);

            for (int y = surfaceY; y > minY; y--) {
                pos.set(x, y, z);
                if (!level.getBlockState(pos).isAir()) {
                    break;
                }
                placeSealBlock(level, pos, water);
            }
        }
    }

    /**
     * Looks at most maxDepth (6) blocks down, and never below minY.
     */
    private static boolean hasSolidBelow(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z, int minY) {
        for (int cur = y - 1; cur >= Math.max(minY, y - maxDepth); cur--) {
            BlockState support = level.getBlockState(pos.set(x, cur, z));
            if (!support.isAir() && support.getFluidState().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns Integer.MIN_VALUE when the terrain reaches minY. Otherwise the result stays between
     * the water surface and the terrain surface. The bank slope is capped at EDGE_SPAN - 1 = 2,
     * and the bank width is at least 5.
     */
    private static int computeBankSurface(RiverEngine engine, WorldGenLevel level, ColumnPlan plan, int x, int z, int minY) {
        // A surface at minY means the column has no terrain to slope.
        int surface = terrainSurfaceY(level, x, z);
        if (surface == minY) {
            return Integer.MIN_VALUE;
        }
        int c = plan.waterSurfaceY();
        double horizontal = plan.distance() - plan.width();
        double slope = Math.min(EDGE_SPAN - 1.0D, engine.config().bankSlope()
                + engine.config().bankSteepFactor() * Math.pow(plan.slope(), 0.8D));
        double ramp = smoothBlend(c, horizontal, slope, plan.width(),
                Math.max(5.0D, plan.width() * engine.config().bankWidth()), surface);
        ramp = Math.max(ramp, c + plan.bankBlend() * (surface - c));
        return Mth.clamp((int) Math.floor(ramp), c, Math.max(c, surface));
    }

    /**
     * The higher stream's surface drops by two per block past channelMargin (3) beyond its edge,
     * but never below the lower surface. Example: surfaces 66 and 62 with the higher one 5 past
     * its edge give a rise of 4 and 63.
     */
    private static int junctionSurfaceY(ColumnPlan a, ColumnPlan b) {
        ColumnPlan high = a.waterSurfaceY() >= b.waterSurfaceY() ? a : b;
        int levelY = Math.min(a.waterSurfaceY(), b.waterSurfaceY());
        double overhang = Math.max(0.0D, high.distance() - high.width());
        int rise = (int) Math.floor(Math.max(0.0D, overhang - channelMargin) * 2.0D);
        return Math.max(levelY, high.waterSurfaceY() + 1 - rise);
    }

    /**
     * MAX_VALUE means the column lies inside the alternate channel, so no ramp applies.
     */
    private static int bankRampY(RiverEngine engine, ColumnPlan plan, int surfaceY, double jitter) {
        double margin = plan.distance() - plan.width();
        if (margin <= 0.0D) {
            return Integer.MAX_VALUE;
        }
        int c = Math.min(plan.waterSurfaceY(), surfaceY);
        double slope = Math.min(EDGE_SPAN - 1.0D, engine.config().bankSlope()
                + engine.config().bankSteepFactor() * Math.pow(plan.slope(), 0.8D));
        double ramp = smoothBlend(c, margin, slope, plan.width(),
                Math.max(5.0D, plan.width() * engine.config().bankWidth()), surfaceY);
        ramp = Math.max(ramp, c + plan.bankBlend() * (surfaceY - c));
        return Mth.clamp((int) Math.floor(ramp + jitter), c, Math.max(c, surfaceY));
    }

    /**
     * Records a copy of the chunk's cut depths per dimension. This happens only when deferral is
     * on and something was cut.
     */
    private static void recordDeferredSeam(WorldGenLevel level, int originX, int originZ, int[] cutDepths) {
        if (!deferSeam) {
            return;
        }
        boolean any = false;
        for (int cap : cutDepths) {
            if (cap > 0) {
                any = true;
                break;
            }
        }
        if (!any) {
            return;
        }
        Map<Long, int[]> pending = deferredSeamsByLevel.computeIfAbsent(
                level.getLevel().dimension(), dim -> new ConcurrentHashMap<>());
        // When the backlog reaches 2048 entries, one arbitrary entry is dropped before the new one
        // is added.
        if (pending.size() >= 2048) {
            // Drop one entry to keep the backlog bounded.
            Iterator<Long> iterator = pending.keySet().iterator();
            if (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
        pending.put(((long) (originX >> 4) << 32) ^ ((originZ >> 4) & 0xFFFFFFFFL), cutDepths.clone());
    }

    /**
     * Reruns smoothBanks for at most two queued chunks per call. It drops chunks that are no
     * longer loaded and waits until the chunk and all eight neighbours have reached features.
     * Surfaces and flags go into throwaway arrays, so only the block edits remain.
     */
    public static void drainDeferredSeams(ServerLevel level) {
        if (!deferSeam) {
            return;
        }
        Map<Long, int[]> pending = deferredSeamsByLevel.get(level.dimension());
        if (pending == null || pending.isEmpty()) {
            return;
        }
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) {
            return;
        }
        int seamBudget = 2;
        Iterator<Map.Entry<Long, int[]>> entries = pending.entrySet().iterator();
        while (entries.hasNext() && seamBudget > 0) {
            Map.Entry<Long, int[]> entry = entries.next();
            long packed = entry.getKey();
            int chunkX = (int) (packed >> 32);
            int chunkZ = (int) packed;
            int originX = chunkX << 4;
            int originZ = chunkZ << 4;
            if (!level.hasChunk(chunkX, chunkZ)) {
                entries.remove();
                continue;
            }

            // Wait until the chunk and all eight neighbours are ready.
            boolean ready = true;
            for (int dx = -1; dx <= 1 && ready; dx++) {
                for (int dz = -1; dz <= 1 && ready; dz++) {
                    ready = isFeaturesReached(level, originX + dx * 16, originZ + dz * 16);
                }
            }
            if (!ready) {
                continue;
            }
            entries.remove();
            int minY = level.getMinBuildHeight();
            int maxY = level.getMaxBuildHeight() - 1;
            int[] seamSurface = new int[256];
            ColumnPlan[] seamPlans = new ColumnPlan[256];
            BlockState[] seamBelow = new BlockState[256];
            BlockState[] seamAbove = new BlockState[256];
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int index = x * 16 + z;
                    seamSurface[index] = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, originX + x, originZ + z) - 1;
                    seamPlans[index] = engine.plan(originX + x, originZ + z);
                    // The cached layer states are used only when the cache belongs to this level,
                    // otherwise they stay null.
                    seamBelow[index] = cachedLevel == level ? getCachedState(originX + x, originZ + z, 0) : null;
                    seamAbove[index] = cachedLevel == level ? getCachedState(originX + x, originZ + z, 256) : null;
                }
            }
            smoothBanks(level, engine, originX, originZ, seamSurface, new boolean[256], seamBelow, seamAbove,
                    entry.getValue(), seamPlans, minY, maxY);
            seamBudget--;
        }
    }

    /**
     * Drops every pending seam for this dimension.
     */
    public static void forgetDeferredSeams(ServerLevel level) {
        deferredSeamsByLevel.remove(level.dimension());
    }
}
