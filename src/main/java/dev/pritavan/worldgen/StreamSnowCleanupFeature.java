/*
 * Edits terrain and biomes that are already generated so they fit the planned rivers and lakes,
 * and only for chunks the RiverEngine reports near a corridor or lake. place() takes the chunk's
 * column plans from ChunkPlanCache and computes a lean plan for any column missing one. It first
 * re-stamps 4×4×4 biome cells through rebiomeChunk, which uses pickRiverBiome, resolveCellBiome
 * and writeBiomeCell. Then, on corridor chunks with snow clearing enabled, it removes unsupported
 * snow, turns buried grass to dirt, drops floating blocks, and fells small trees standing in the
 * channel through collectConnectedLogs and clearDetachedLeaves. The shared static state is only
 * the one-shot logging flags and the tree-trace counters; tintMap is a separate diagnostic that
 * reads the stamped biomes back.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;
import dev.pritavan.platform.Services;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Cleanup feature run over stream and lake chunks while rivers are generated.
 * <p>
 * It can re-stamp the chunk's biomes over streams and lakes, and on corridor
 * chunks it clears floating snow, turns buried grass to dirt, removes lone
 * floating blocks and fells small trees standing in the water.
 */
public class StreamSnowCleanupFeature extends Feature<NoneFeatureConfiguration> {
    /** Blocks above the water surface that the snow pass scans at least. */
    private static final int SEARCH_MARGIN_TOP = 32;
    private static final int SEARCH_MARGIN_BELOW = 12;
    private static final int LAKE_SEARCH_RADIUS = 8;
    /** River biome by source-biome tag, tried in order when the per-biome table has no river. */
    private static final List<Map.Entry<TagKey<Biome>, ResourceKey<Biome>>> RIVER_TAG_FALLBACKS = List.of(
        Map.entry(biomeTagKey("c", "is_swamp"), biomeKey("nomansland", "blackwater_river")),
        Map.entry(biomeTagKey("c", "is_jungle"), biomeKey("nomansland", "lush_river")),
        Map.entry(biomeTagKey("c", "is_lush"), biomeKey("nomansland", "lush_river")),
        Map.entry(biomeTagKey("c", "is_desert"), biomeKey("nomansland", "desert_river")));
    /** One-shot flags so the first river pick and re-biome are logged even without caldiag. */
    private static final AtomicBoolean firstPickPending = new AtomicBoolean(true);
    /**
     * compareAndSet(true, false) succeeds for exactly one caller, even across threads, so the
     * unconditional log line is written once per run.
     */
    private static final AtomicBoolean firstRebiomePending = new AtomicBoolean(true);
    /** Climate {@code weirdness} values tried, in order, when probing the biome source for a river. */
    private static final float[] WEIRDNESS_PROBES = {0f, -0.05f, 0.05f, -0.12f, 0.12f, -0.2f, 0.2f, -0.3f, 0.3f};
    /**
     * Continentalness/erosion targets (float coords, quantized per probe;
     * NaN = keep the sampled value) tried when no weirdness probe at the
     * spot's own climate yields a water biome.
     */
    private static final float[][] VALLEY_PROBES = {{Float.NaN, 0f}, {0.3f, Float.NaN}, {0.3f, 0f}, {0.3f, -0.45f}};
    /**
     * Target river biomes for BIOME_TO_RIVER, each shared by several source biomes. A key whose
     * biome is not registered resolves to null in lookupBiome, and pickRiverBiome then falls
     * through to RIVER_TAG_FALLBACKS.
     */
    private static final ResourceKey<Biome> ARCTIC_RIVER = biomeKey("still_life", "arctic_river");
    private static final ResourceKey<Biome> TUNDRA_RIVER = biomeKey("still_life", "tundra_river");
    private static final ResourceKey<Biome> BOREAL_RIVER = biomeKey("still_life", "boreal_river");
    private static final ResourceKey<Biome> TEMPERATE_RIVER = biomeKey("still_life", "temperate_river");
    private static final ResourceKey<Biome> WARM_TEMPERATE_RIVER = biomeKey("still_life", "warm_temperate_river");
    private static final ResourceKey<Biome> STEPPE_RIVER = biomeKey("still_life", "steppe_river");
    private static final ResourceKey<Biome> MEDITERRANEAN_RIVER = biomeKey("still_life", "mediterranean_river");
    private static final ResourceKey<Biome> DESERT_RIVER = biomeKey("still_life", "desert_river");
    private static final ResourceKey<Biome> SAVANNA_RIVER = biomeKey("still_life", "savanna_river");
    private static final ResourceKey<Biome> TROPICAL_RIVER = biomeKey("still_life", "tropical_rainforest_river");
    /**
     * Still Life source biome → river biome, used when probing the biome
     * source finds no river.
     */
    private static final Map<ResourceKey<Biome>, ResourceKey<Biome>> BIOME_TO_RIVER = Map.ofEntries(
        Map.entry(biomeKey("still_life", "arctic_beach"), ARCTIC_RIVER),
        Map.entry(biomeKey("still_life", "arctic_desert"), ARCTIC_RIVER),
        Map.entry(biomeKey("still_life", "arctic_desert_basin"), ARCTIC_RIVER),
        Map.entry(biomeKey("still_life", "arctic_wetlands"), ARCTIC_RIVER),
        Map.entry(biomeKey("still_life", "barren_arctic_desert"), ARCTIC_RIVER),
        Map.entry(biomeKey("still_life", "boreal_alpine_tundra"), BOREAL_RIVER),
        Map.entry(biomeKey("still_life", "cold_taiga"), BOREAL_RIVER),
        Map.entry(biomeKey("still_life", "cold_taiga_clearings"), BOREAL_RIVER),
        Map.entry(biomeKey("still_life", "evergreen_taiga"), BOREAL_RIVER),
        Map.entry(biomeKey("still_life", "fen"), BOREAL_RIVER),
        Map.entry(biomeKey("still_life", "taiga_beach"), BOREAL_RIVER),
        Map.entry(biomeKey("still_life", "taiga_highlands"), BOREAL_RIVER),
        Map.entry(biomeKey("still_life", "arid_beach"), DESERT_RIVER),
        Map.entry(biomeKey("still_life", "arid_desert"), DESERT_RIVER),
        Map.entry(biomeKey("still_life", "arid_highlands"), DESERT_RIVER),
        Map.entry(biomeKey("still_life", "barren_peaks"), DESERT_RIVER),
        Map.entry(biomeKey("still_life", "desert_wetlands"), DESERT_RIVER),
        Map.entry(biomeKey("still_life", "semiarid_desert"), DESERT_RIVER),
        Map.entry(biomeKey("still_life", "wooded_semiarid_desert"), DESERT_RIVER),
        Map.entry(biomeKey("still_life", "xeric_shrubland"), DESERT_RIVER),
        Map.entry(biomeKey("still_life", "barren_mediterranean_highlands"), MEDITERRANEAN_RIVER),
        Map.entry(biomeKey("still_life", "mediterranean_beach"), MEDITERRANEAN_RIVER),
        Map.entry(biomeKey("still_life", "mediterranean_forest"), MEDITERRANEAN_RIVER),
        Map.entry(biomeKey("still_life", "mediterranean_highlands"), MEDITERRANEAN_RIVER),
        Map.entry(biomeKey("still_life", "mediterranean_marsh"), MEDITERRANEAN_RIVER),
        Map.entry(biomeKey("still_life", "mediterranean_shrubland"), MEDITERRANEAN_RIVER),
        Map.entry(biomeKey("still_life", "mediterranean_steppe"), MEDITERRANEAN_RIVER),
        Map.entry(biomeKey("still_life", "mediterranean_wooded_highlands"), MEDITERRANEAN_RIVER),
        Map.entry(biomeKey("still_life", "snowy_barren_peaks"), MEDITERRANEAN_RIVER),
        Map.entry(biomeKey("still_life", "wooded_mediterranean_steppe"), MEDITERRANEAN_RIVER),
        Map.entry(biomeKey("still_life", "dry_tropical_highlands"), SAVANNA_RIVER),
        Map.entry(biomeKey("still_life", "flooded_savanna"), SAVANNA_RIVER),
        Map.entry(biomeKey("still_life", "grassland_savanna"), SAVANNA_RIVER),
        Map.entry(biomeKey("still_life", "humid_savanna"), SAVANNA_RIVER),
        Map.entry(biomeKey("still_life", "savanna_beach"), SAVANNA_RIVER),
        Map.entry(biomeKey("still_life", "savanna_highlands"), SAVANNA_RIVER),
        Map.entry(biomeKey("still_life", "tropical_dry_forest"), SAVANNA_RIVER),
        Map.entry(biomeKey("still_life", "wooded_savanna"), SAVANNA_RIVER),
        Map.entry(biomeKey("still_life", "cold_barren_highlands"), STEPPE_RIVER),
        Map.entry(biomeKey("still_life", "cold_desert"), STEPPE_RIVER),
        Map.entry(biomeKey("still_life", "cold_semi_desert"), STEPPE_RIVER),
        Map.entry(biomeKey("still_life", "cold_steppe"), STEPPE_RIVER),
        Map.entry(biomeKey("still_life", "dry_cold_steppe"), STEPPE_RIVER),
        Map.entry(biomeKey("still_life", "flooded_grasslands"), STEPPE_RIVER),
        Map.entry(biomeKey("still_life", "shrub_steppe"), STEPPE_RIVER),
        Map.entry(biomeKey("still_life", "alpine_heathlands"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "alpine_plains"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "alpine_tundra"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "birch_forest"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "larch_woodlands"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "mire"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "mixed_forest_steppe"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "old_growth_temperate_forest"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "pine_woods"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "snowy_peaks"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "temperate_beach"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "temperate_forest"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "temperate_marsh"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "temperate_mixed_forest"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "temperate_swamp"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "wooded_highlands"), TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "mangrove_marsh"), TROPICAL_RIVER),
        Map.entry(biomeKey("still_life", "monsoon_forest"), TROPICAL_RIVER),
        Map.entry(biomeKey("still_life", "old_growth_tropical_rainforest"), TROPICAL_RIVER),
        Map.entry(biomeKey("still_life", "tropical_beach"), TROPICAL_RIVER),
        Map.entry(biomeKey("still_life", "tropical_highlands"), TROPICAL_RIVER),
        Map.entry(biomeKey("still_life", "tropical_rainforest"), TROPICAL_RIVER),
        Map.entry(biomeKey("still_life", "tropical_wetlands"), TROPICAL_RIVER),
        Map.entry(biomeKey("still_life", "barren_tundra"), TUNDRA_RIVER),
        Map.entry(biomeKey("still_life", "bog"), TUNDRA_RIVER),
        Map.entry(biomeKey("still_life", "cold_tundra_beach"), TUNDRA_RIVER),
        Map.entry(biomeKey("still_life", "lush_tundra"), TUNDRA_RIVER),
        Map.entry(biomeKey("still_life", "snowy_boreal_alpine_tundra"), TUNDRA_RIVER),
        Map.entry(biomeKey("still_life", "snowy_tundra"), TUNDRA_RIVER),
        Map.entry(biomeKey("still_life", "tundra_beach"), TUNDRA_RIVER),
        Map.entry(biomeKey("still_life", "wooded_tundra"), TUNDRA_RIVER),
        Map.entry(biomeKey("still_life", "mediterranean_swamp"), WARM_TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "warm_temperate_clearings"), WARM_TEMPERATE_RIVER),
        Map.entry(biomeKey("still_life", "warm_temperate_woodlands"), WARM_TEMPERATE_RIVER));

    /**
     * Serves as the reach for the corridor and lake nearness test in place(), and as the extra
     * columns fellTreesOverWater scans on each side: dx from -8 to 23 gives 32×32 = 1024 columns
     * per chunk.
     */
    private static final int CHUNK_SEARCH_RADIUS = 8;
    private static final int SPARE_SIX = 6;
    // Tree cull: a felled trunk is flood-filled for at most this many logs;
    // bigger candidates are declined and left intact.
    private static final int MAX_TRUNK_LOGS = 48;
    /** Horizontal reach of the trunk flood from its start column. */
    private static final int MAX_LOG_SPREAD_XZ = 6;
    /** Upward reach of the trunk flood from its start block. */
    private static final int MAX_LOG_SPREAD_UP = 30;

    /** Diagnostic: set {@code -Dstreamsreflowing.treetrace=true} to log every tree cull decision. */
    private static final boolean TREE_TRACE = Boolean.getBoolean("pritavan.treetrace");
    /**
     * The canopy-only cull looks for leaves from one block above the planned water surface up to
     * this many blocks above it.
     */
    private static final int CANOPY_SCAN_HEIGHT = 12;
    /**
     * Limit on canopy-only culls per fellTreesOverWater call, that is per chunk. Felled trunks do
     * not count against it.
     */
    private static final int MAX_CANOPY_CULLS = 4;
    /**
     * Trace counters written by clearDetachedLeaves and read by the tree-trace log lines right
     * after it. They are static and shared across all calls, so a line reports the most recent
     * call.
     */
    private static int leavesInBoxCount, leavesCulledCount;
    /** Half-size of the leaf cull box around a tree. */
    private static final int LEAF_CULL_MARGIN = 10;
    /**
     * Extra blocks scanned beyond the cull box on every side, so that logs just outside the box
     * can still anchor leaves inside it.
     */
    private static final int LEAF_SCAN_MARGIN = 6;
    /** Eight compass directions probed around a cell for a nearby lake. */
    private static final int[] CHANNEL_DX = {1, -1, 0, 0, 1, 1, -1, -1};
    /**
     * Paired index by index with CHANNEL_DX: the first four entries are the axis directions, the
     * last four the diagonals.
     */
    private static final int[] CHANNEL_DZ = {0, 0, 1, -1, 1, -1, 1, -1};
    /** The Stream biome stamped over rivers and lakes. */
    public static final ResourceKey<Biome> STREAM_BIOME = ResourceKey.create(
        Registries.BIOME, ResourceLocation.fromNamespaceAndPath("pritavan", "stream"));
    /**
     * Fallbacks in resolveCellBiome when the picked river's rain or snow does not match the source
     * biome: frozen river for a cold source, plain river for a warm one.
     */
    private static final ResourceKey<Biome> VANILLA_RIVER = biomeKey("minecraft", "river");
    private static final ResourceKey<Biome> VANILLA_FROZEN_RIVER = biomeKey("minecraft", "frozen_river");

    /**
     * Makes writeBiomeCell warn only the first time a biome write is rejected, not once per cell
     * or chunk.
     */
    private static final AtomicBoolean chunkFormatWarned = new AtomicBoolean();

    public StreamSnowCleanupFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Creating a key does not require the tag or biome to exist. Absence is detected later, when a
     * lookup or an is() test finds nothing.
     */
    private static TagKey<Biome> biomeTagKey(String namespace, String path) {
        return TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

    private static ResourceKey<Biome> biomeKey(String namespace, String path) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

    /**
     * Returns true only when the re-biome pass wrote a biome cell or the block pass changed a
     * block. It returns false at once when rivers are disabled, or when the chunk is within
     * CHUNK_SEARCH_RADIUS of neither a corridor nor a lake.
     */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!Services.PLATFORM.generateRivers()) {
            return false;
        }

        WorldGenLevel level = context.level();
        RiverEngine engine = StreamsWorldgen.engine(level);
        ChunkPos chunk = new ChunkPos(context.origin());
        int originX = chunk.getMinBlockX();
        int originZ = chunk.getMinBlockZ();

        // Cached plans form a 256-entry array indexed dx * 16 + dz; the array or any single entry
        // may be null, and each null entry means a lean plan must be computed instead.
        ColumnPlan[] cachedPlans = ChunkPlanCache.take(engine, originX, originZ);
        // Snapshot of the global lean-plan counter, so the caldiag line can report how many lean
        // plans this chunk needed (counter afterwards minus this value).
        int leanBase = RiverEngine.LEAN_CALLS.get();
        // Counted only for the caldiag log line at the end.
        int nullCols = 0;
        if (cachedPlans != null) {
            for (ColumnPlan plan : cachedPlans) {
                if (plan == null) {
                    nullCols++;
                }
            }
        }

        // A corridor chunk gets both passes. A chunk near only a lake gets the re-biome pass
        // alone, because the block pass below also requires corridorChunk.
        boolean corridorChunk = engine.corridorNearChunk(originX, originZ, CHUNK_SEARCH_RADIUS);
        if (!corridorChunk && !engine.lakeNearChunk(originX, originZ, CHUNK_SEARCH_RADIUS)) {
            return false;
        }

        boolean placed = false;

        // Re-biome runs first, before the block edits below.
        int streamsRebiome = Services.PLATFORM.rebiomeStreamsMode();
        int lakesRebiome = Services.PLATFORM.rebiomeLakesMode();
        if (streamsRebiome != 0 || lakesRebiome != 0) {
            placed |= rebiomeChunk(level, engine, cachedPlans, originX, originZ, streamsRebiome, lakesRebiome);
        }

        if (Services.PLATFORM.clearFloatingSnow() && corridorChunk) {
            // Two mutable positions are reused for the whole chunk: pos holds the scanned block
            // and neighbour every probe around it. isOpenAirAround also overwrites neighbour.
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
            boolean chunkChanged = false;
            for (int dx = 0; dx < 16; dx++) {
                for (int dz = 0; dz < 16; dz++) {
                    int worldX = originX + dx;
                    int worldZ = originZ + dz;
                    // Use the cached per-chunk plan, falling back to a lean plan.
                    ColumnPlan plan = cachedPlans != null ? cachedPlans[dx * 16 + dz] : null;
                    if (plan == null) {
                        plan = engine.planLean(worldX, worldZ);
                    }
                    // NONE marks a column with no river plan at all; such a column is neither
                    // scanned nor edited.
                    if (plan == ColumnPlan.NONE) {
                        continue;
                    }
                    boolean inCorridor = plan.inCorridor();
                    int waterSurfaceY = plan.waterSurfaceY();

                    // Top non-air block by either heightmap. Taking the larger makes the scan
                    // start at or above both.
                    int worldSurface = Math.max(level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, worldX, worldZ) - 1,
                        level.getHeight(Heightmap.Types.WORLD_SURFACE, worldX, worldZ) - 1);
                    // The scan covers at least 32 blocks above the water. Example: water surface
                    // 62 and top block 70 give searchTop = max(70, 94) = 94 and searchBottom = 60.
                    int searchTop = Math.max(worldSurface, waterSurfaceY + SEARCH_MARGIN_TOP);
                    int searchBottom = waterSurfaceY - 2;

                    // The scan runs top-down, so snow is reached before whatever lies under it.
                    for (int y = searchTop; y >= searchBottom; y--) {
                        pos.set(worldX, y, worldZ);
                        BlockState state = level.getBlockState(pos);
                        if (state.isAir()) {
                            continue;
                        }

                        if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW)) {
                            BlockState under = level.getBlockState(neighbour.set(worldX, y - 1, worldZ));
                            boolean iceUnder = under.is(Blocks.ICE) || under.is(Blocks.PACKED_ICE)
                                || under.is(Blocks.BLUE_ICE) || under.is(Blocks.FROSTED_ICE);
                            // Any snow with air directly below is removed. Over ice, only thin
                            // snow layers in corridor columns go; snow blocks and powder snow on
                            // ice stay.
                            if (under.isAir() || (iceUnder && inCorridor && state.is(Blocks.SNOW))) {
                                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                                chunkChanged = true;
                                // Clear the snow stacked directly above as well.
                                for (int yU = y + 1; yU <= searchTop; yU++) {
                                    BlockState upState = level.getBlockState(neighbour.set(worldX, yU, worldZ));
                                    if (upState.is(Blocks.SNOW) || upState.is(Blocks.SNOW_BLOCK) || upState.is(Blocks.POWDER_SNOW)) {
                                        level.setBlock(neighbour, Blocks.AIR.defaultBlockState(), 2);
                                    } else {
                                        break;
                                    }
                                }
                            }
                            // Snow that is kept never reaches the grass or floating-block tests.
                            continue;
                        }

                        // Grass buried under a full block turns to dirt.
                        if (state.is(Blocks.GRASS_BLOCK)) {
                            // Example: grass at y 64 with stone at y 65 becomes dirt. A slab or a
                            // snow layer above has no full-block collision shape and leaves the
                            // grass as it is.
                            if (level.getBlockState(neighbour.set(worldX, y + 1, worldZ)).isCollisionShapeFullBlock(level, neighbour)) {
                                level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 2);
                                chunkChanged = true;
                            }
                            continue;
                        }

                        // A non-fluid block with air on all six sides is floating: remove it.
                        if (!state.getFluidState().isEmpty()
                            || !isOpenAirAround(level, neighbour, worldX, y, worldZ)) {
                            continue;
                        }
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                        chunkChanged = true;
                    }
                }
            }
            // The tree pass runs only inside this branch, so only on corridor chunks with snow
            // clearing enabled.
            chunkChanged |= fellTreesOverWater(level, engine, cachedPlans, originX, originZ);
            if (chunkChanged) {
                placed = true;
            }
            // The system property is read anew for each chunk, so it can be toggled while the game
            // runs.
            if (Boolean.getBoolean("pritavan.caldiag")) {
                int leanDelta = RiverEngine.LEAN_CALLS.get() - leanBase;
                // Logged only when this chunk computed at least one lean plan, meaning the cache
                // did not cover it.
                if (leanDelta > 0) {
                    Constants.LOG.info("[SR-SNOWPASS] chunk ({},{}): cachedArray={} nullCols={} leanQueries={}",
                        chunk.x, chunk.z, cachedPlans != null, nullCols, leanDelta);
                }
            }
        }
        return placed;
    }

    // ---- Tree cull: felled trunks over open water ---------------------------

    /**
     * Scan the channel columns in and around the chunk for small trees standing
     * in the water and fell them whole (logs at or below the waterline become
     * water, the rest air), then cull the leaves they leave detached. Columns
     * with only a canopy over the water get the leaf cull alone, a few per chunk.
     */
    private boolean fellTreesOverWater(WorldGenLevel level, RiverEngine engine, ColumnPlan[] cachedPlans,
                                       int originX, int originZ) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean changed = false;
        // Counts canopy-only culls against MAX_CANOPY_CULLS; felled trunks are not limited.
        int canopyCulls = 0;

        // Limit handed to clearDetachedLeaves: this chunk plus 16 blocks on each side (48 wide,
        // originX-16 to originX+31). Leaf removal never goes beyond it.
        int boxMinX = originX - 16, boxMaxX = originX + 31;
        int boxMinZ = originZ - 16, boxMaxZ = originZ + 31;

        // Columns up to 8 blocks beyond the chunk are scanned as well, so a tree in a neighbour's
        // channel near the border can be felled from here.
        for (int dx = -CHUNK_SEARCH_RADIUS; dx < 16 + CHUNK_SEARCH_RADIUS; dx++) {
            for (int dz = -CHUNK_SEARCH_RADIUS; dz < 16 + CHUNK_SEARCH_RADIUS; dz++) {
                int worldX = originX + dx;
                int worldZ = originZ + dz;
                // MOTION_BLOCKING counts fluid blocks and OCEAN_FLOOR does not, so equal tops mean
                // the column has no water above its floor.
                int motionY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, worldX, worldZ) - 1;
                if (motionY <= level.getHeight(Heightmap.Types.OCEAN_FLOOR, worldX, worldZ) - 1) {
                    continue; // nothing stands above the floor here
                }
                // Cached plans cover only columns inside this chunk; columns beyond it always use
                // a lean plan.
                ColumnPlan plan = cachedPlans != null && dx >= 0 && dx < 16 && dz >= 0 && dz < 16
                    ? cachedPlans[dx * 16 + dz] : engine.planLean(worldX, worldZ);
                if (plan == null) {
                    plan = engine.planLean(worldX, worldZ);
                }
                // Requires the channel itself, which is stricter than the corridor test used by
                // the snow pass.
                if (plan == ColumnPlan.NONE || !plan.inChannel()) {
                    continue;
                }
                int surfaceY = plan.waterSurfaceY();
                // Must really be water at or just below the planned surface.
                if (level.getBlockState(pos.set(worldX, surfaceY, worldZ)).getFluidState().isEmpty()
                    && level.getBlockState(pos.set(worldX, surfaceY - 1, worldZ)).getFluidState().isEmpty()) {
                    continue;
                }
                // Lowest log from 6 below to 2 above the waterline.
                int trunkY = Integer.MIN_VALUE;
                for (int y = surfaceY - 6; y <= surfaceY + 2; y++) {
                    if (level.getBlockState(pos.set(worldX, y, worldZ)).is(BlockTags.LOGS)) {
                        trunkY = y;
                        break;
                    }
                }
                if (trunkY == Integer.MIN_VALUE) {
                    // No trunk: cull a canopy hanging over the water instead.
                    if (canopyCulls < MAX_CANOPY_CULLS) {
                        for (int y = surfaceY + 1; y <= surfaceY + CANOPY_SCAN_HEIGHT; y++) {
                            if (level.getBlockState(pos.set(worldX, y, worldZ)).is(BlockTags.LEAVES)) {
                                // The leaf cull is centred on the first leaf found above the water
                                // in this column.
                                if (clearDetachedLeaves(level, worldX, y, worldZ, boxMinX, boxMaxX, boxMinZ, boxMaxZ)) {
                                    changed = true;
                                }
                                if (TREE_TRACE) {
                                    Constants.LOG.info("[SR-TREEFELL] canopy over water at {},{},{} leavesInBox={} culled={}",
                                        worldX, y, worldZ, leavesInBoxCount, leavesCulledCount);
                                }
                                // The cull counts against the limit even when clearDetachedLeaves
                                // removed nothing.
                                canopyCulls++;
                                break;
                            }
                        }
                    }
                    continue;
                }

                // Returns null when the connected logs exceed MAX_TRUNK_LOGS.
                List<BlockPos> trunk = collectConnectedLogs(level, worldX, trunkY, worldZ);
                if (trunk == null) {
                    if (TREE_TRACE) {
                        Constants.LOG.info("[SR-TREEFELL] declined trunk at {},{},{} (past the flood bounds)", worldX, trunkY, worldZ);
                    }
                    continue; // too big: leave the tree alone
                }
                for (BlockPos log : trunk) {
                    // Logs at or below the waterline become water, the rest air.
                    level.setBlock(log, log.getY() <= surfaceY
                        ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                }
                // Centred four blocks above the trunk base. With the ±10 box, trunkY 60 culls
                // leaves from y 54 to 74. Its result is not needed, because the trunk edit has
                // already set changed.
                clearDetachedLeaves(level, worldX, trunkY + 4, worldZ, boxMinX, boxMaxX, boxMinZ, boxMaxZ);
                if (TREE_TRACE) {
                    Constants.LOG.info("[SR-TREEFELL] felled trunk at {},{},{} logs={} leavesInBox={} culled={}",
                        worldX, trunkY, worldZ, trunk.size(), leavesInBoxCount, leavesCulledCount);
                }
                changed = true;
            }
        }
        return changed;
    }

    /** Flood the trunk's connected logs (26-neighbourhood, clamped to a small bounding box); {@code null} if there are more than {@link #MAX_TRUNK_LOGS}. */
    private static List<BlockPos> collectConnectedLogs(WorldGenLevel level, int startX, int startY, int startZ) {
        // Breadth-first flood from the start block; seen holds every position queued so far,
        // whether or not it is a log.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        List<BlockPos> logs = new ArrayList<>();
        BlockPos start = new BlockPos(startX, startY, startZ);
        queue.add(start);
        // The start is marked seen before the loop so that no neighbour queues it again.
        seen.add(start);
        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            // Non-log positions are queued but dropped here, so the flood spreads only through
            // logs.
            if (!level.getBlockState(current).is(BlockTags.LOGS)) {
                continue;
            }
            logs.add(current);
            // The 49th log ends the flood and returns null, so the tree is left untouched rather
            // than felled in part.
            if (logs.size() > MAX_TRUNK_LOGS) {
                return null; // too big: leave the whole tree untouched
            }
            // All 26 neighbours, diagonals included, so branches touching only at an edge or
            // corner are followed.
            for (int oy = -1; oy <= 1; oy++) {
                for (int ox = -1; ox <= 1; ox++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        if (ox == 0 && oy == 0 && oz == 0) {
                            continue;
                        }
                        BlockPos next = current.offset(ox, oy, oz);
                        // Example: starting at (100, 60, 200), the flood may reach x and z within
                        // ±6 (94..106 and 194..206) and y from 58 to 90. Logs outside this range
                        // are neither collected nor counted.
                        boolean withinCap = Math.abs(next.getX() - startX) <= MAX_LOG_SPREAD_XZ
                            && Math.abs(next.getZ() - startZ) <= MAX_LOG_SPREAD_XZ
                            && next.getY() >= startY - 2 && next.getY() <= startY + MAX_LOG_SPREAD_UP;
                        // seen.add returns false for a position already queued, which keeps the
                        // flood from revisiting it.
                        if (withinCap && seen.add(next)) {
                            queue.add(next);
                        }
                    }
                }
            }
        }
        return logs;
    }

    /** Clear the leaves in a box of ±{@link #LEAF_CULL_MARGIN} around the given block that are
     *  not within 6 steps of a log. Leaves are scanned in the box widened by a margin (clamped to
     *  the given bounds); leaves in that margin only anchor nothing and are never removed, and
     *  persistent leaves are kept. Returns whether any leaves were removed. */
    private static boolean clearDetachedLeaves(WorldGenLevel level, int cx, int cy, int cz,
                                               int boundMinX, int boundMaxX, int boundMinZ, int boundMaxZ) {
        // Vertical offsets of the cull box from cy; the box spans ±LEAF_CULL_MARGIN in every axis.
        final int VMIN = -LEAF_CULL_MARGIN, VMAX = LEAF_CULL_MARGIN;
        final int cullMinX = cx - LEAF_CULL_MARGIN, cullMaxX = cx + LEAF_CULL_MARGIN;
        final int cullMinZ = cz - LEAF_CULL_MARGIN, cullMaxZ = cz + LEAF_CULL_MARGIN;
        final int cullMinY = cy + VMIN, cullMaxY = cy + VMAX;
        final int gap = LEAF_SCAN_MARGIN;                         // margin scanned around the box
        // Only the horizontal scan range is clamped to the bounds; the vertical range is not.
        // Example: cx = originX + 20 gives cullMaxX = originX + 30, and scanMaxX = min(originX +
        // 36, originX + 31) = originX + 31.
        final int scanMinX = Math.max(cullMinX - gap, boundMinX), scanMaxX = Math.min(cullMaxX + gap, boundMaxX);
        final int scanMinZ = Math.max(cullMinZ - gap, boundMinZ), scanMaxZ = Math.min(cullMaxZ + gap, boundMaxZ);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Positions are packed with BlockPos.asLong, so sets and queue entries hold plain longs.
        Set<Long> leaves = new HashSet<>();
        // Each queue entry is {packed position, step count}. Every log in the scanned volume is a
        // source at step 0.
        ArrayDeque<long[]> q = new ArrayDeque<>();
        // Leaves reached from some log within the step limit; any leaf not in this set counts as
        // detached.
        Set<Long> interior = new HashSet<>();
        // Scans from cy-16 to cy+16 vertically, 33 layers, and up to 33×33 columns, about 36,000
        // block reads per call.
        for (int y = cullMinY - gap; y <= cullMaxY + gap; y++) {
            for (int x = scanMinX; x <= scanMaxX; x++) {
                for (int z = scanMinZ; z <= scanMaxZ; z++) {
                    BlockState st = level.getBlockState(mp.set(x, y, z));
                    if (st.is(BlockTags.LEAVES)) {
                        leaves.add(BlockPos.asLong(x, y, z));
                    } else if (st.is(BlockTags.LOGS)) {
                        q.add(new long[]{BlockPos.asLong(x, y, z), 0L});
                    }
                }
            }
        }
        if (TREE_TRACE) { leavesInBoxCount = leaves.size(); leavesCulledCount = 0; }
        // No leaves in the volume means nothing to cull, so the flood is skipped.
        if (leaves.isEmpty()) {
            return false;
        }
        // Multi-source breadth-first flood over leaves through the six faces only, so leaves
        // touching only at an edge or corner are not joined.
        while (!q.isEmpty()) {
            long[] cur = q.poll();
            // Leaves reached at steps 1 to 6 are marked interior; one at step 6 is not expanded
            // further. Example: in a chain log, leaf, leaf, … the first six leaves are kept and
            // the seventh is culled.
            if (cur[1] >= 6L) {
                continue; // only leaves within 6 steps of a log count as attached
            }
            int bx = BlockPos.getX(cur[0]), by = BlockPos.getY(cur[0]), bz = BlockPos.getZ(cur[0]);
            for (int d = 0; d < 6; d++) {
                long n = BlockPos.asLong(bx + (d == 0 ? 1 : d == 1 ? -1 : 0),
                    by + (d == 2 ? 1 : d == 3 ? -1 : 0), bz + (d == 4 ? 1 : d == 5 ? -1 : 0));
                // The queue is FIFO and all sources start at step 0, so the first time a leaf is
                // reached is its shortest distance; interior.add blocks any later revisit.
                if (leaves.contains(n) && interior.add(n)) {
                    q.add(new long[]{n, cur[1] + 1L});
                }
            }
        }
        boolean changed = false;
        for (long l : leaves) {
            if (interior.contains(l)) {
                continue;
            }
            int lx = BlockPos.getX(l), ly = BlockPos.getY(l), lz = BlockPos.getZ(l);
            // Only leaves inside the ±10 box can be removed. Leaves in the vertical scan margin
            // fail this test and stay.
            if (lx < cullMinX || lx > cullMaxX || ly < cullMinY || ly > cullMaxY || lz < cullMinZ || lz > cullMaxZ) {
                continue;
            }
            // Keep the scanned margin untouched horizontally.
            if (lx < scanMinX + gap || lx > scanMaxX - gap
                || lz < scanMinZ + gap || lz > scanMaxZ - gap) {
                continue;
            }
            if (lx < boundMinX || lx > boundMaxX || lz < boundMinZ || lz > boundMaxZ) {
                continue;
            }
            // Never delete a persistent leaf block.
            mp.set(lx, ly, lz);
            BlockState cur = level.getBlockState(mp);
            // The hasProperty guard covers leaf-tagged blocks that have no PERSISTENT property.
            if (cur.hasProperty(LeavesBlock.PERSISTENT) && cur.getValue(LeavesBlock.PERSISTENT)) {
                continue;
            }
            // Flag 2 sends the change to clients without block updates to neighbours.
            level.setBlock(mp, Blocks.AIR.defaultBlockState(), 2);
            if (TREE_TRACE) leavesCulledCount++;
            changed = true;
        }
        return changed;
    }

    // ---- Re-biome: stamp river biomes over streams and lakes -----------------

    /**
     * Re-stamp the chunk's biome cells over its streams and lakes. Each 4×4
     * column cell takes the stream or lake stamp from its watered columns (or,
     * if it has none, from a channel or lake found in it); cells still without
     * one borrow from their wet neighbours. The stamp is then adjusted so its
     * precipitation matches the source biome, and written from 12 below the
     * cell's lowest water level to 8 above its highest. Returns whether any
     * biome cell was written.
     */
    private static boolean rebiomeChunk(WorldGenLevel level, RiverEngine engine, ColumnPlan[] cachedPlans,
                                        int originX, int originZ, int streamsValue, int lakesValue) {
        // A pass runs when its mode is non-zero; place() calls this method only when at least one
        // is.
        final boolean doStreams = streamsValue != 0;
        final boolean doLakes = lakesValue != 0;
        // Without a biome registry nothing can be looked up, so the chunk is left as it is.
        Registry<Biome> biomes = level.registryAccess().registry(Registries.BIOME).orElse(null);
        if (biomes == null) {
            return false;
        }

        // The vanilla river is both the last fallback of pickRiverBiome and the source of mob
        // settings below, so the pass stops if it is not registered.
        Holder<Biome> vanillaRiver = biomes.getHolder(ResourceKey.create(Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("minecraft", "river"))).orElse(null);
        if (vanillaRiver == null) {
            return false;
        }
        // River biome derived at the chunk centre, sampled at its surface (never below sea level).
        int levelRepresentativeY = Math.max(level.getSeaLevel(),
            level.getHeight(Heightmap.Types.MOTION_BLOCKING, originX + 8, originZ + 8) - 1);
        // The river is derived once per chunk at the chunk centre. Example: sea level 63 and top
        // block 58 make it sample at 63.
        Holder<Biome> derivedStream = pickRiverBiome(level, biomes,
            originX + 8, originZ + 8, levelRepresentativeY, vanillaRiver);
        // Null when the Stream biome is not registered; both stamps then fall back to the derived
        // river.
        Holder<Biome> streamHolder = lookupBiome(biomes, STREAM_BIOME);
        Holder<Biome> streamStamp = chooseStampBiome(streamsValue, streamHolder, derivedStream);
        Holder<Biome> lakeStamp = chooseStampBiome(lakesValue, streamHolder, derivedStream);
        // Logged for every chunk under caldiag, otherwise only for the first chunk re-biomed in
        // the run.
        if (Boolean.getBoolean("pritavan.caldiag")
            || firstRebiomePending.compareAndSet(true, false)) {
            Constants.LOG.info("[SR-REBIOME] chunk {},{} streamMode={} lakeMode={} | picked river={} | ours={} | streamStamp={} lakeStamp={}",
                originX, originZ, streamsValue, lakesValue,
                derivedStream.unwrapKey().map(Object::toString).orElse("?"),
                streamHolder == null ? "MISSING" : streamHolder.unwrapKey().map(Object::toString).orElse("?"),
                streamStamp.unwrapKey().map(Object::toString).orElse("?"),
                lakeStamp.unwrapKey().map(Object::toString).orElse("?"));
        }
        if (streamHolder != null) {
            // Hands the Stream biome and the vanilla river's mob settings to StreamBiomeBridge
            // before any cell is written.
            StreamBiomeBridge.set(streamHolder.value(), vanillaRiver.value().getMobSettings());
        }
        // Both chosen stamps are reported, even when they are the same holder.
        StreamBiomeBridge.noteStamp(streamStamp);
        StreamBiomeBridge.noteStamp(lakeStamp);

        // The block origin is shifted right by 4 to give chunk coordinates.
        ChunkAccess chunk = level.getChunk(originX >> 4, originZ >> 4);
        boolean changed = false;
        // Per 4×4 column cell, indexed cx * 4 + cz. A null biome means the cell found no water
        // level of its own.
        Holder<Biome>[] cellBiomes = new Holder[16];
        int[] cellLows = new int[16];
        int[] cellHighs = new int[16];
        // First pass: each cell collects the height range of its lake columns and of its stream
        // columns separately.
        for (int cx = 0; cx < 4; cx++) {
            for (int cz = 0; cz < 4; cz++) {
                // MAX_VALUE for low and MIN_VALUE for high mark "none seen"; the first column then
                // sets both.
                int streamLow = Integer.MAX_VALUE, streamHigh = Integer.MIN_VALUE;
                int lakeLow = Integer.MAX_VALUE, lakeHigh = Integer.MIN_VALUE;
                boolean anyWater = false;
                for (int dx = 0; dx < 4; dx++) {
                    for (int dz = 0; dz < 4; dz++) {
                        int sx = cx * 4 + dx;
                        int sz = cz * 4 + dz;
                        int wx = originX + sx;
                        int wz = originZ + sz;
                        int motionY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz) - 1;
                        if (motionY <= level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz) - 1) {
                            continue; // nothing above the floor: no water here
                        }
                        // Set by any column with something above its floor, even one that matches
                        // neither a lake nor a stream below.
                        anyWater = true;
                        if (doLakes) {
                            Lake lake = engine.lakeAt(wx, wz);
                            // A column whose top is within 2 of a lake's level belongs to the
                            // lake; continue stops it from counting as a stream column too.
                            if (lake != null && Math.abs(motionY - lake.level()) <= 2) {
                                lakeLow = Math.min(lakeLow, motionY);
                                lakeHigh = Math.max(lakeHigh, motionY);
                                continue;
                            }
                        }
                        if (doStreams) {
                            ColumnPlan plan = cachedPlans != null ? cachedPlans[sx * 16 + sz] : null;
                            if (plan == null) {
                                plan = engine.planLean(wx, wz);
                            }
                            // A stream column lies in the channel, or its top is within 2 of the
                            // planned water surface.
                            if (plan != ColumnPlan.NONE
                                && (plan.inChannel() || Math.abs(motionY - plan.waterSurfaceY()) <= 2)) {
                                streamLow = Math.min(streamLow, motionY);
                                streamHigh = Math.max(streamHigh, motionY);
                            }
                        }
                    }
                }
                // The loops stop at the first channel column found. Lakes are searched only until
                // then, and only while no lake level has been set.
                if (!anyWater) {
                    // Dry cell: take the first channel waterline or lake level found in it.
                    for (int dx = 0; dx < 4 && streamLow == Integer.MAX_VALUE; dx++) {
                        for (int dz = 0; dz < 4 && streamLow == Integer.MAX_VALUE; dz++) {
                            int sx = cx * 4 + dx;
                            int sz = cz * 4 + dz;
                            if (doStreams) {
                                ColumnPlan plan = cachedPlans != null ? cachedPlans[sx * 16 + sz] : null;
                                if (plan == null) {
                                    plan = engine.planLean(originX + sx, originZ + sz);
                                }
                                if (plan != ColumnPlan.NONE && plan.inChannel()) {
                                    streamLow = plan.waterSurfaceY();
                                    streamHigh = streamLow;
                                }
                            }
                            if (doLakes && lakeLow == Integer.MAX_VALUE) {
                                Lake lake = engine.lakeAt(originX + sx, originZ + sz);
                                if (lake != null) {
                                    lakeLow = lake.level();
                                    lakeHigh = lakeLow;
                                }
                            }
                        }
                    }
                }
                // When a cell has both stream and lake columns, the stream range and stamp win.
                Holder<Biome> cellBiome = streamStamp;
                int low;
                int high;
                if (streamLow != Integer.MAX_VALUE) {
                    low = streamLow;
                    high = streamHigh;
                } else if (lakeLow != Integer.MAX_VALUE) {
                    low = lakeLow;
                    high = lakeHigh;
                    cellBiome = lakeStamp;
                } else {
                    // MIN_VALUE in both marks a cell with no level; it takes no stamp of its own.
                    low = Integer.MIN_VALUE;
                    high = Integer.MIN_VALUE;
                }
                // findLakeLevel is given the cell's north-west corner column.
                if (low == Integer.MIN_VALUE && anyWater && doLakes) {
                    // Watered cell near a lake whose own columns missed it.
                    low = findLakeLevel(level, engine, originX + cx * 4, originZ + cz * 4);
                    high = low;
                    cellBiome = lakeStamp;
                }
                // Only cells with a level are recorded; the rest may borrow in the second pass.
                if (low != Integer.MIN_VALUE) {
                    cellBiomes[cx * 4 + cz] = cellBiome;
                    cellLows[cx * 4 + cz] = low;
                    cellHighs[cx * 4 + cz] = high;
                }
            }
        }
        // Shared by all 16 cells, so the precipitation-matched river is computed at most once per
        // chunk.
        Holder<Biome>[] scratchHolders = new Holder[2]; // [picked biome, computed marker], lazy (see resolveCellBiome)
        for (int cx = 0; cx < 4; cx++) {
            for (int cz = 0; cz < 4; cz++) {
                Holder<Biome> cellBiome = cellBiomes[cx * 4 + cz];
                int low;
                int high;
                if (cellBiome != null) {
                    low = cellLows[cx * 4 + cz];
                    high = cellHighs[cx * 4 + cz];
                } else {
                    // Borrow from the wet neighbours, spanning all their levels.
                    low = Integer.MAX_VALUE;
                    high = Integer.MIN_VALUE;
                    // Looks at the 3×3 block of cells around this one, clamped to the chunk's 4×4
                    // grid. The biome ends as the last wet neighbour in scan order, and the range
                    // spans all of them. Example: neighbours at 60..62 and 64..64 give low 60 and
                    // high 64.
                    for (int nx = Math.max(0, cx - 1); nx <= Math.min(3, cx + 1); nx++) {
                        for (int nz = Math.max(0, cz - 1); nz <= Math.min(3, cz + 1); nz++) {
                            Holder<Biome> nb = cellBiomes[nx * 4 + nz];
                            if (nb != null) {
                                cellBiome = nb;
                                low = Math.min(low, cellLows[nx * 4 + nz]);
                                high = Math.max(high, cellHighs[nx * 4 + nz]);
                            }
                        }
                    }
                    // Cells with no wet neighbour keep their biome.
                    if (cellBiome == null) {
                        continue;
                    }
                }
                // Resolved at the cell's centre column and at the top of its range.
                Holder<Biome> stamp = resolveCellBiome(level, biomes, cellBiome, streamHolder, vanillaRiver,
                    originX + cx * 4 + 2, high, originZ + cz * 4 + 2, scratchHolders);
                // Example: low = high = 62 gives 50..70. Aligned down to 48, the loop writes 48,
                // 52, …, 68, six cells covering y 48 to 71.
                int stampFrom = low - 12;
                int stampTo = high + 8;
                // & ~3 rounds down to a multiple of 4, negative values included: -13 becomes -16.
                for (int wy = stampFrom & ~3; wy <= stampTo; wy += 4) {
                    if (writeBiomeCell(chunk, cx, wy, cz, stamp)) {
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Diagnostic: log a 12×12 grid of 4-block cells over the 3×3 chunks around
     * the given block. 'S' marks a watered cell carrying a water biome, 'X' one
     * that should but doesn't ('v' when the Stream biome sits 4 blocks above or
     * below), 'o' one rightly left alone, '.' a dry cell.
     */
    public static void tintMap(ServerLevel level, int blockX, int blockZ) {
        // Null when the level has no river engine, in which case nothing is logged beyond a short
        // note.
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) {
            Constants.LOG.info("[SR-TINTMAP] no engine (rivers off?)");
            return;
        }
        // Used only to decide whether sample lines print biome names.
        Registry<Biome> biomes = level.registryAccess().registry(Registries.BIOME).orElse(null);
        // Starts one chunk west and north of the block's chunk. Example: blockX 37 lies in chunk
        // 2, so baseX = 16 and the grid spans x 16 to 63, 12 cells of 4.
        int baseX = ((blockX >> 4) - 1) << 4;
        int baseZ = ((blockZ >> 4) - 1) << 4;
        // planNone and corridorDeltaFail split correctlySkipped; verticalMiss is part of
        // shouldStampButLand.
        int planNone = 0;
        int corridorDeltaFail = 0;
        int verticalMiss = 0;
        int stampedOk = 0;
        int correctlySkipped = 0;
        int shouldStampButLand = 0;
        // Sample text grows until it passes 900 characters, then takes no further entries.
        StringBuilder samples = new StringBuilder();
        StringBuilder[] rows = new StringBuilder[12];
        for (int row = 0; row < 12; row++) {
            rows[row] = new StringBuilder();
        }
        // Rows run along z and columns along x, so smaller z (north) is printed first.
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 12; col++) {
                char mark = '.';
                // The first column in the cell with something above its floor sets the mark and
                // ends the cell's loops; cells with none stay '.'.
                for (int sx = 0; sx < 4 && mark == '.'; sx++) {
                    for (int sz = 0; sz < 4 && mark == '.'; sz++) {
                        int wx = baseX + col * 4 + sx;
                        int wz = baseZ + row * 4 + sz;
                        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz) - 1;
                        if (surfaceY <= level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz) - 1) {
                            continue;
                        }
                        BlockPos pos = new BlockPos(wx, surfaceY, wz);
                        Holder<Biome> biome = level.getBiome(pos);
                        // Counts as stamped if the column's biome is Stream or any water biome, so
                        // a river that was already there also counts.
                        boolean stamped = biome.is(STREAM_BIOME) || isWaterBiome(biome);
                        Lake lake = engine.lakeAt(wx, wz);
                        // These tests mirror rebiomeChunk: a lake column, then a channel or
                        // near-surface stream column.
                        boolean onLake = lake != null && Math.abs(surfaceY - lake.level()) <= 2;
                        ColumnPlan plan = engine.planLean(wx, wz);
                        boolean inChannel = plan != ColumnPlan.NONE && plan.inChannel();
                        int delta = plan != ColumnPlan.NONE ? Math.abs(surfaceY - plan.waterSurfaceY()) : -1;
                        boolean nearPlan = plan != ColumnPlan.NONE && (inChannel || delta <= 2);
                        // Same check as rebiomeChunk's third rule, run on the column's cell origin
                        // aligned to 4.
                        boolean rim = !onLake && !nearPlan
                            && findLakeLevel(level, engine, wx & ~3, wz & ~3) != Integer.MIN_VALUE;
                        boolean shouldStamp = onLake || nearPlan || rim;
                        if (stamped) {
                            stampedOk++;
                            mark = 'S';
                        } else if (shouldStamp) {
                            shouldStampButLand++;
                            mark = 'X';
                            // Checks one biome cell above and below the surface, which shows a
                            // stamp whose vertical range missed the surface.
                            if (level.getBiome(pos.above(4)).is(STREAM_BIOME)
                                || level.getBiome(pos.below(4)).is(STREAM_BIOME)) {
                                verticalMiss++;
                                mark = 'v';
                            }
                            if (samples.length() < 900) {
                                samples.append(String.format(" (%d,%d,%d %s plan=%s chan=%b d=%d lake=%b rim=%b)",
                                    wx, surfaceY, wz,
                                    biomes != null
                                        ? biome.unwrapKey().map(key -> key.location().getPath()).orElse("?") : "?",
                                    plan == ColumnPlan.NONE ? "NONE" : "yes", inChannel, delta, onLake, rim));
                            }
                        } else {
                            correctlySkipped++;
                            mark = 'o';
                            // A plan that exists but did not qualify means the column is outside
                            // the channel and its top is more than 2 from the planned surface.
                            if (plan == ColumnPlan.NONE) {
                                planNone++;
                            } else {
                                corridorDeltaFail++;
                            }
                        }
                    }
                }
                rows[row].append(mark);
            }
        }
        Constants.LOG.info("[SR-TINTMAP] 3x3 chunks at ({},{}) cellgrid (N=up, 4-block cells):", blockX, blockZ);
        for (int row = 0; row < 12; row++) {
            Constants.LOG.info("[SR-TINTMAP]   {}", rows[row]);
        }
        Constants.LOG.info("[SR-TINTMAP] watered cells: stampedOK={} SHOULD-STAMP-BUT-LAND={} (of which vertical-miss={}) correctly-skipped={} (planNONE={} corridorDeltaFail={})",
            stampedOk, shouldStampButLand, verticalMiss, correctlySkipped, planNone, corridorDeltaFail);
        if (samples.length() > 0) {
            Constants.LOG.info("[SR-TINTMAP] samples:{}", samples);
        }
    }

    /** Write one 4×4×4 biome cell; false if the chunk format rejects the swap. */
    private static boolean writeBiomeCell(ChunkAccess chunk, int cx, int blockY, int cz, Holder<Biome> biome) {
        // A Y outside the chunk's sections gives an index out of range, and the cell is skipped.
        int sectionIndex = chunk.getSectionIndex(blockY);
        if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length) {
            return false;
        }
        PalettedContainer<Holder<Biome>> container =
            (PalettedContainer<Holder<Biome>>) chunk.getSection(sectionIndex).getBiomes();
        // The catch covers any runtime failure from the container and reports the cell as not
        // written.
        try {
            // (blockY >> 2) & 3 is the cell's vertical index inside its 16-block section; for example,
            // block Y 52 lands in quart 13, which is index 1 in that section.
            container.getAndSet(cx, (blockY >> 2) & 3, cz, biome);
            return true;
        } catch (RuntimeException e) {
            // Only the first failure in a run is logged.
            if (chunkFormatWarned.compareAndSet(false, true)) {
                Constants.LOG.warn("Streams Reflowing: this world's chunk format doesn't accept biome relabeling; stream and lake areas keep their original biome names (cosmetic only). ({})",
                    e.toString());
            }
            return false;
        }
    }

    /**
     * Lake level for a 4×4 cell, or MIN_VALUE. The surface is the first of the
     * cell's four corners with anything above the floor; a lake one grid step
     * away in any of eight directions matches when its level is within 2 of it.
     */
    private static int findLakeLevel(WorldGenLevel level, RiverEngine engine, int x, int z) {
        // MIN_VALUE means none of the four corners has anything above its floor.
        int surfaceY = Integer.MIN_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 of corner picks the x offset and bit 1 the z offset: (0,0), (3,0), (0,3),
            // (3,3).
            int px = x + (corner & 1) * 3;
            int pz = z + ((corner >> 1) & 1) * 3;
            int py = level.getHeight(Heightmap.Types.MOTION_BLOCKING, px, pz) - 1;
            if (py > level.getHeight(Heightmap.Types.OCEAN_FLOOR, px, pz) - 1) {
                surfaceY = py;
                break;
            }
        }
        if (surfaceY == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE; // no anchor to search from
        }
        // Example: a grid spacing of 16 gives a step of 2 + 8 = 10 blocks.
        int cellStep = 2 + engine.config().gridSpacing() / 2;
        for (int dir = 0; dir < 8; dir++) {
            // Probes start from (x+1, z+1), near the cell centre. Example: x 100, z 200 and step
            // 10 probe (111, 201) first, then (91, 201). The start point itself is not probed.
            Lake lake = engine.lakeAt(x + 1 + CHANNEL_DX[dir] * cellStep, z + 1 + CHANNEL_DZ[dir] * cellStep);
            // The first direction in CHANNEL_DX order with a lake within 2 of the surface wins.
            if (lake != null && Math.abs(surfaceY - lake.level()) <= 2) {
                return lake.level();
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Which stamp a pass takes: the Stream biome at mode 2 when it is registered,
     *  otherwise the derived river biome. */
    private static Holder<Biome> chooseStampBiome(int mode, Holder<Biome> streamHolder,
                                                  Holder<Biome> modeBiome) {
        // Mode 2 with the Stream biome missing, and every other mode, give the derived river.
        return mode == 2 && streamHolder != null ? streamHolder : modeBiome;
    }

    /**
     * Final biome for one cell: a non-Stream stamp whose precipitation (rain or
     * snow) differs from the spot's source biome is swapped for a river biome
     * that matches it — the picked river, else vanilla river or frozen river —
     * computed once per chunk in {@code scratch}.
     */
    private static Holder<Biome> resolveCellBiome(WorldGenLevel level, Registry<Biome> biomes, Holder<Biome> cellBiome,
                                                  Holder<Biome> streamHolder, Holder<Biome> vanillaRiver,
                                                  int x, int y, int z, Holder<Biome>[] scratch) {
        // The Stream stamp, and a null stamp, are returned unchanged.
        if (cellBiome != null && cellBiome != streamHolder) {
            // Source biome sampled from noise at the quart position: block coordinates shifted
            // right by 2.
            Holder<Biome> source = level.getUncachedNoiseBiome(x >> 2, y >> 2, z >> 2);
            if (source != null && source != cellBiome) {
                BlockPos pos = new BlockPos(x, y, z);
                // sourceCold is true when the source biome cannot rain here.
                boolean sourceCold = !warmEnoughToRain(source, pos, level);
                // The condition holds when the stamp rains exactly where the source rains, so a
                // matching stamp is kept. Example: a snowy source (sourceCold true) and a snowy
                // stamp (warm false) differ as booleans, so the stamp stays.
                if (sourceCold != warmEnoughToRain(cellBiome, pos, level)) {
                    return cellBiome;
                }
                // scratch[1] only marks that the search has run; a failed search still marks it,
                // so it is never repeated in this chunk.
                if (scratch[1] == null) {
                    scratch[1] = cellBiome;
                    // The search uses the position of the first mismatched cell, and its result is
                    // reused for later cells.
                    Holder<Biome> picked = pickRiverBiome(level, biomes, x, z, y, vanillaRiver);
                    if (sourceCold != warmEnoughToRain(picked, pos, level)) {
                        scratch[0] = picked;
                    } else {
                        // Tried only when the picked river also mismatches: frozen river for a
                        // cold source, plain river otherwise.
                        Holder<Biome> vanilla = lookupBiome(biomes, sourceCold ? VANILLA_FROZEN_RIVER : VANILLA_RIVER);
                        if (vanilla != null && sourceCold != warmEnoughToRain(vanilla, pos, level)) {
                            scratch[0] = vanilla;
                        }
                    }
                }
                Holder<Biome> matched = scratch[0];
                // The stored river is checked again at this cell's position, because warmth
                // depends on the position.
                return matched != null && sourceCold != warmEnoughToRain(matched, pos, level) ? matched : cellBiome;
            }
            return cellBiome;
        }
        return cellBiome;
    }

    /**
     * Biome.warmEnoughToRain takes the position, so the same biome can rain low and snow high;
     * callers pass the cell's position.
     */
    private static boolean warmEnoughToRain(Holder<Biome> biome, BlockPos pos, WorldGenLevel level) {
        return biome.value().warmEnoughToRain(pos);
    }

    /**
     * River biome for a spot. First probe the multi-noise biome source at the
     * spot's climate across {@link #WEIRDNESS_PROBES}, accepting a water biome;
     * then retry at the {@link #VALLEY_PROBES} continentalness/erosion targets,
     * accepting only river-tagged biomes. Otherwise fall back to
     * {@link #BIOME_TO_RIVER}, then {@link #RIVER_TAG_FALLBACKS}, then the given
     * vanilla river. Probe results are logged under caldiag and once otherwise.
     */
    private static Holder<Biome> pickRiverBiome(WorldGenLevel level, Registry<Biome> biomes,
                                                int worldX, int worldZ, int surfaceY, Holder<Biome> vanillaRiver) {
        // Source biome at the spot, used only by the table fallbacks after probing.
        Holder<Biome> sourceBiome = level.getUncachedNoiseBiome(worldX >> 2, surfaceY >> 2, worldZ >> 2);
        // With caldiag on, the compareAndSet is never evaluated, so the one-shot flag stays
        // pending.
        boolean logProbe = Boolean.getBoolean("pritavan.caldiag")
            || firstPickPending.compareAndSet(true, false);
        // Any failure while probing ends up in the table fallbacks below.
        try {
            BiomeSource source = level.getLevel().getChunkSource().getGenerator().getBiomeSource();
            if (source instanceof MultiNoiseBiomeSource multiNoise) {
                Climate.Sampler sampler = level.getLevel().getChunkSource().randomState().sampler();
                // Base climate at the spot, in quart coordinates; its temperature and humidity are
                // kept for every probe.
                Climate.TargetPoint base = sampler.sample(worldX >> 2, surfaceY >> 2, worldZ >> 2);
                // Strict: each weirdness at this spot's own climate.
                for (float weirdness : WEIRDNESS_PROBES) {
                    // Depth is forced to 0 and weirdness replaced, so the probe asks which biome
                    // would sit here at the surface under each weirdness.
                    Holder<Biome> probed = multiNoise.getNoiseBiome(new Climate.TargetPoint(
                        base.temperature(), base.humidity(), base.continentalness(), base.erosion(),
                        Climate.quantizeCoord(0.0f), Climate.quantizeCoord(weirdness)));
                    if (logProbe) {
                        Constants.LOG.info("[SR-RIVERPICK] at {},{} weirdness={} -> {} (stream water={})",
                            worldX, worldZ, weirdness,
                            probed == null ? "null" : probed.unwrapKey().map(Object::toString).orElse("?"),
                            probed != null && isWaterBiome(probed));
                    }
                    // Accepts a river or a shallow ocean biome (see isWaterBiome).
                    if (probed != null && isWaterBiome(probed)) {
                        return probed;
                    }
                }
                // Relaxed: the valley continentalness/erosion targets, river-tagged biomes only.
                for (float[] band : VALLEY_PROBES) {
                    // Example: band {0.3, NaN} forces continentalness to 0.3 and keeps the sampled
                    // erosion.
                    long continentalness = Float.isNaN(band[0])
                        ? base.continentalness() : Climate.quantizeCoord(band[0]);
                    long erosion = Float.isNaN(band[1])
                        ? base.erosion() : Climate.quantizeCoord(band[1]);
                    for (float weirdness : WEIRDNESS_PROBES) {
                        Holder<Biome> probed = multiNoise.getNoiseBiome(new Climate.TargetPoint(
                            base.temperature(), base.humidity(), continentalness, erosion,
                            Climate.quantizeCoord(0.0f), Climate.quantizeCoord(weirdness)));
                        // The valley probes accept only river-tagged biomes, not oceans.
                        if (probed != null && probed.is(BiomeTags.IS_RIVER)) {
                            if (logProbe) {
                                Constants.LOG.info("[SR-RIVERPICK] at {},{} relaxed c={} e={} weirdness={} -> {}",
                                    worldX, worldZ, band[0], band[1], weirdness,
                                    probed.unwrapKey().map(Object::toString).orElse("?"));
                            }
                            return probed;
                        }
                    }
                }
                if (logProbe) {
                    Constants.LOG.info("[SR-RIVERPICK] at {},{}: no river-tagged biome from any valley probe (source={}) -> falling through to the tables",
                        worldX, worldZ, source.getClass().getName());
                }
            } else if (logProbe) {
                Constants.LOG.info("[SR-RIVERPICK] at {},{}: biome source is {} (not MultiNoise) -> tables",
                    worldX, worldZ, source.getClass().getName());
            }
        } catch (Throwable t) {
            if (logProbe) {
                Constants.LOG.info("[SR-RIVERPICK] at {},{}: probe failed ({})",
                    worldX, worldZ, t.toString());
            }
        }
        // Empty when the source biome has no key or is not in the table.
        ResourceKey<Biome> mapped = sourceBiome.unwrapKey().map(BIOME_TO_RIVER::get).orElse(null);
        if (mapped != null) {
            // The mapped river must be registered in this world, or the tag fallbacks are tried
            // next.
            Holder<Biome> nslOwn = lookupBiome(biomes, mapped);
            if (nslOwn != null) {
                return nslOwn;
            }
        }
        // Checked in list order, so a source with both the swamp and jungle tags takes the swamp
        // entry.
        for (Map.Entry<TagKey<Biome>, ResourceKey<Biome>> fallback : RIVER_TAG_FALLBACKS) {
            if (sourceBiome.is(fallback.getKey())) {
                Holder<Biome> nslTag = lookupBiome(biomes, fallback.getValue());
                if (nslTag != null) {
                    return nslTag;
                }
            }
        }
        return vanillaRiver;
    }

    /**
     * A river-tagged biome, or an ocean that is not a deep ocean.
     */
    private static boolean isWaterBiome(Holder<Biome> biome) {
        return biome.is(BiomeTags.IS_RIVER)
            || (biome.is(BiomeTags.IS_OCEAN) && !biome.is(BiomeTags.IS_DEEP_OCEAN));
    }

    /**
     * Null when the key is not registered in this world.
     */
    private static Holder<Biome> lookupBiome(Registry<Biome> biomes, ResourceKey<Biome> key) {
        return biomes.getHolder(key).orElse(null);
    }

    /** Whether all six neighbours of the block are air. */
    private static boolean isOpenAirAround(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        // Stops at the first non-air face. The caller's neighbour position is overwritten in the
        // process.
        return level.getBlockState(pos.set(x, y - 1, z)).isAir()
            && level.getBlockState(pos.set(x, y + 1, z)).isAir()
            && level.getBlockState(pos.set(x - 1, y, z)).isAir()
            && level.getBlockState(pos.set(x + 1, y, z)).isAir()
            && level.getBlockState(pos.set(x, y, z - 1)).isAir()
            && level.getBlockState(pos.set(x, y, z + 1)).isAir();
    }
}
