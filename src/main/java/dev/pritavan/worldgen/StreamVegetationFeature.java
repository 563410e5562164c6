/*
 * Decorates the land and water around generated streams, one chunk at a time. place() reads the
 * platform settings and runs three layers in order: bank features (placed features chosen by biome
 * and by the rings of bank styles), then seagrass on submerged floors, then ground cover of grass
 * and borrowed biome features on nearby land. Columns come from two sources. One is the stream
 * engine's per-column plans, read through ChunkPlanCache with engine.plan as the fallback; the
 * other is a heightmap scan for any water. Static volatile caches hold the merged bank-feature
 * lists and the parsed boost blacklist. bankMap reuses the same column walks with do-nothing
 * actions to log diagnostics.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.bank.BankFeature;
import dev.pritavan.worldgen.bank.BankFeatureLoader;
import dev.pritavan.worldgen.bank.BankRing;
import dev.pritavan.worldgen.bank.BankStyle;
import dev.pritavan.worldgen.bank.BankStyleLoader;
import dev.pritavan.worldgen.bank.BankTemplateFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * Takes no configuration of its own. Its settings come from Services.PLATFORM and the bank loaders
 * at placement time, so a changed setting only affects chunks decorated afterwards.
 */
public class StreamVegetationFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Part of the bank-grass chance removed at the far edge of the radius. The chance is scaled by
     * 1 - 0.75 * dist, so a column at dist 1.0 keeps 25% of it and one at dist 0 keeps all of it.
     */
    private static final double BANK_GRASS_SUPPRESSION = 0.75D;

    /**
     * Default states of the three bank-grass plants. Tall grass goes through
     * DoublePlantBlock.placeAt, which adds its upper half as well.
     */
    private static final BlockState SHORT_GRASS_STATE = Blocks.SHORT_GRASS.defaultBlockState();

    private static final BlockState TALL_GRASS_STATE = Blocks.TALL_GRASS.defaultBlockState();

    private static final BlockState FERN_STATE = Blocks.FERN.defaultBlockState();

    // biome-boost blacklist, re-parsed only when the config string changes
    private static volatile java.util.Set<ResourceLocation> cachedBlacklistIds;

    /**
     * Namespaces parsed from the same blacklist string as cachedBlacklistIds. boostBlacklistIds
     * writes it, and isBoostBlacklisted reads it only after calling that method.
     */
    private static volatile java.util.Set<String> cachedBlacklistNamespaces;

    /**
     * The raw string the cached sets were parsed from. A null setting is stored as the empty
     * string, so the equality test still works.
     */
    private static volatile String cachedBlacklistSource;

    /**
     * The registry access the bank caches were built for, compared by identity. Null forces the
     * next refresh to rebuild.
     */
    private static volatile Object cachedRegistryAccess;

    /**
     * Merged config and datapack bank entries, config first. Entries whose placed features did not
     * resolve are still kept here.
     */
    private static volatile List<BankFeature> bankFeatureList = List.of();

    /**
     * Merged entries by id string. A datapack id equal to a config id replaces the config entry in
     * this map, while both entries stay in the list.
     */
    private static volatile Map<String, BankFeature> bankFeaturesById = Map.of();

    /**
     * Resolved entries flagged standalone. This is the pool that LAND sites roll when no style
     * ring places anything.
     */
    private static volatile List<ResolvedBankFeature> standaloneBankFeatures = List.of();

    /**
     * Each id whose entry resolved at least one placed feature, mapped to that resolution. Ring
     * features look themselves up here, and an empty map turns off the styled path entirely.
     */
    private static volatile Map<String, ResolvedBankFeature> resolvedBankFeaturesById = Map.of();

    public StreamVegetationFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // With rivers disabled, nothing is placed and the engine is never fetched.
        if (!Services.PLATFORM.generateRivers()) {
            return false;
        }

        WorldGenLevel level = context.level();
        // The feature always works on the whole chunk that contains the origin, wherever in the
        // chunk the origin falls.
        ChunkPos chunkPos = new ChunkPos(context.origin());
        int chunkMinX = chunkPos.getMinBlockX();
        int chunkMinZ = chunkPos.getMinBlockZ();

        RiverEngine engine = StreamsWorldgen.engine(level);
        RandomSource random = context.random();

        ChunkGenerator generator = context.chunkGenerator();
        // The radius limits both the bank distance considered and the reach of the water search.
        // Clamping it to 1..16 keeps the occupancy map in applyToWaterColumnsNear at most 48 by
        // 48. It also keeps the divisions by radius away from zero.
        int radius = Mth.clamp(Services.PLATFORM.floraRadius(), 1, 16);
        // One mutable cursor is shared by every layer below. Each use sets it before reading, so
        // no position carries over from one layer to the next.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Bank features run first, so later layers see their blocks. For example,
        // placeBiomeGroundCover skips a column whose floor cell is no longer air.
        placed |= placeBankFeatures(level, engine, generator, random, chunkMinX, chunkMinZ, radius, cursor);

        int underwaterFlora = Services.PLATFORM.underwaterFlora();
        int underwaterPct = Services.PLATFORM.underwaterFloraPercent();
        // Underwater flora levels: 0 or below disables seagrass, 1 limits it to lake columns, and
        // 2 adds in-channel stream columns. Level 3 and up scans every column with water over the
        // floor, without asking the engine. A percent of 0 or below also disables seagrass.
        if (underwaterFlora <= 0 || underwaterPct <= 0) {
            // no seagrass
        } else if (underwaterFlora >= 3) {
            placed |= placeSeagrassInWater(level, random, chunkMinX, chunkMinZ, underwaterPct);
        } else {
            placed |= placeSeagrassInLakes(level, engine, random, chunkMinX, chunkMinZ, underwaterPct);
            if (underwaterFlora >= 2) {
                placed |= placeSeagrassInChannels(level, engine, random, chunkMinX, chunkMinZ, underwaterPct);
            }
        }

        int vegetation = Services.PLATFORM.vegetation();
        int allWater = Services.PLATFORM.allWaterFlora();
        // Ground cover needs at least one of the two settings. When allWater is positive it wins
        // over vegetation, and whichever value is chosen is passed on as the tier.
        if (vegetation <= 0 && allWater <= 0) {
            return placed;
        }

        // all-water scope: land within radius blocks of any water column;
        // otherwise only land along stream banks. The level passed on is the
        // tier that enables the biome-feature boost (2 and up)
        if (allWater > 0) {
            // The action reuses the cursor that the walk was given. This works because the walk
            // finishes its occupancy scan before calling any action and never reads the cursor
            // after that.
            placed |= applyToWaterColumnsNear(level, chunkMinX, chunkMinZ, radius, cursor,
                (x, z, dist, width) -> placeBiomeGroundCover(level, generator, random, cursor, x, z, dist, allWater));
        } else {
            // Stream-bank scope: corridor columns outside the channel whose bank distance is
            // within radius and whose biome is not blacklisted.
            placed |= applyToRiverColumns(level, engine, chunkMinX, chunkMinZ, radius,
                (x, z, dist, width) -> placeBiomeGroundCover(level, generator, random, cursor, x, z, dist, vegetation));
        }

        return placed;
    }

    /**
     * Dev diagnostic: around a block position, logs per-pass column statistics
     * for the bank features (matched columns, average chance, template fit and
     * the reasons columns were denied) and how much of the journaled bank
     * placements nearby is still standing.
     */
    public static void bankMap(ServerLevel level, int blockX, int blockZ) {
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) {
            Constants.LOG.info("[SR-BANKMAP] no engine (rivers off?)");
            return;
        }
        // A throwaway instance that gives access to the instance column walks. It is never
        // registered and never places anything.
        StreamVegetationFeature self = new StreamVegetationFeature(net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration.CODEC);
        // Without a placed-feature registry nothing can be resolved, so the diagnostic stops here
        // without logging anything further.
        var placedRegistry = level.registryAccess().registry(net.minecraft.core.registries.Registries.PLACED_FEATURE);
        if (placedRegistry.isEmpty()) {
            return;
        }
        var placedReg = placedRegistry.get();
        List<ResolvedBankFeature> resolved = new java.util.ArrayList<>();
        // Unlike the cached resolution, every merged entry is resolved here, standalone or not.
        // Unknown placed-feature ids are dropped without a warning.
        for (BankFeature entry : currentBankFeatures(level)) {
            List<ConfiguredFeature<?, ?>> features = new java.util.ArrayList<>();
            for (ResourceLocation id : entry.features()) {
                placedReg.getOptional(id).ifPresent(placed -> features.add(placed.feature().value()));
            }
            if (!features.isEmpty()) {
                resolved.add(new ResolvedBankFeature(entry, features));
            }
        }
        int scope = Services.PLATFORM.bankFeatures();
        int radius = Mth.clamp(Services.PLATFORM.floraRadius(), 1, 16);
        Constants.LOG.info("[SR-BANKMAP] around ({},{}), scope={}, radius={}, entries={}",
            blockX, blockZ, scope, radius, resolved.size());

        // One biome memo is shared by all nine chunks and both passes.
        QuartBiomeMemo biomes = new QuartBiomeMemo();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // 0=columns 1=matched 2=chanceSum 3=fitCovered 4=fitSampled 5=denied-occupied 6=denied-water 7=denied-floor
        double[] streamStats = new double[8];
        double[] allStats = new double[8];

        // Scans the 3 by 3 chunks centred on the chunk holding the position, and + binds before
        // <<. For blockX 37, (37 >> 4) + dx << 4 gives chunk minimums of 16, 32 and 48.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int chunkMinX = (blockX >> 4) + dx << 4;
                int chunkMinZ = (blockZ >> 4) + dz << 4;
                // stream pass: the real vegetation loops, minus the placement
                self.applyToRiverColumns(level, engine, chunkMinX, chunkMinZ, radius,
                    (wx, wz, dist, width) -> {
                        recordBankColumn(level, engine, resolved, biomes, cursor, wx, wz, width, streamStats);
                        return false;
                    });
                // all-water pass, mirroring the real pass at scope 2 and up
                if (scope >= 2) {
                    ColumnPlan[] plans = ChunkPlanCache.get(engine, chunkMinX, chunkMinZ);
                    self.applyToWaterColumnsNear(level, chunkMinX, chunkMinZ, radius, cursor,
                        (wx, wz, dist, width) -> {
                            ColumnPlan plan = plans != null ? plans[(wx - chunkMinX) * 16 + (wz - chunkMinZ)]
                                : engine.plan(wx, wz);
                            // Columns that pass the stream pass's corridor-and-radius test are
                            // skipped, so no column lands in both tallies.
                            if (plan != ColumnPlan.NONE && !plan.inChannel()
                                && plan.distance() - plan.width() <= radius) {
                                return false; // stream pass's columns
                            }
                            if (scope == 2 && engine.lakeNear(wx, wz, 1) == null) {
                                return false; // tier 2: lakes only
                            }
                            // A width of -1 marks a non-stream site, so a column with water at its
                            // floor here always counts as a submerged denial.
                            recordBankColumn(level, engine, resolved, biomes, cursor, wx, wz, -1.0D, allStats);
                            return false;
                        });
                }
            }
        }

        // avgChance is the summed chance of every matching entry, averaged over matched columns.
        // avgFit is the mean template fit as a percentage. Either prints "-" when nothing was
        // matched or sampled.
        for (int pass = 0; pass < 2; pass++) {
            double[] s = pass == 0 ? streamStats : allStats;
            Constants.LOG.info(
                "[SR-BANKMAP] {}: columns={} matched={} avgChance%={} avgFit%={} (fits sampled {}) | denials: occupied={} submerged={} unseated={}",
                pass == 0 ? "STREAM cols" : "ALL-WATER cols",
                (long) s[0], (long) s[1], s[1] > 0 ? String.format(java.util.Locale.ROOT, "%.2f", s[2] / s[1]) : "-",
                s[4] > 0 ? String.format(java.util.Locale.ROOT, "%.0f", 100.0D * s[3] / s[4]) : "-", (long) s[4],
                (long) s[5], (long) s[6], (long) s[7]);
        }

        // survival of journaled placements near the position: how many of
        // their cells still hold the block that was placed there
        int journaled = 0;
        int intact = 0;
        int total = 0;
        Map<String, Integer> usurpers = new HashMap<>();
        Map<String, Integer> branchCounts = new HashMap<>();
        Map<String, Integer> allSessionBranches = new HashMap<>();
        // The window is a square: a record counts when both its X and its Z offset from the
        // position are at most 48 blocks.
        final int JOURNAL_RADIUS = 48;
        // The whole journal is walked. Branch totals for the session are tallied before the window
        // test, and the near totals after it.
        for (BankTemplateFeature.PlacedRecord rec : BankTemplateFeature.JOURNAL) {
            allSessionBranches.merge(rec.branch(), 1, Integer::sum);
            if (Math.abs(rec.origin().getX() - blockX) > JOURNAL_RADIUS
                || Math.abs(rec.origin().getZ() - blockZ) > JOURNAL_RADIUS) {
                continue;
            }
            branchCounts.merge(rec.branch(), 1, Integer::sum);
            journaled++;
            int stillIntact = 0;
            for (int i = 0; i < rec.cells().size(); i++) {
                BlockState now = level.getBlockState(rec.cells().get(i));
                BlockState expected = rec.states().get(i);
                // A cell counts as intact when its block matches, even if its block-state
                // properties have changed since placement.
                if (now == expected || now.getBlock() == expected.getBlock()) {
                    stillIntact++;
                } else {
                    // Each cell that no longer holds its block is tallied under the registry id of
                    // whatever block stands there now.
                    usurpers.merge(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(now.getBlock()).toString(), 1, Integer::sum);
                }
            }
            intact += stillIntact;
            total += rec.cells().size();
            // Logs a placement when fewer than half of its cells remain. With 3 of 8 remaining, 6
            // < 8 and it is logged; with 4 of 8, 8 < 8 fails and it is not.
            if (stillIntact * 2 < rec.cells().size()) {
                Constants.LOG.info("[SR-BANKMAP]   destroyed placement at {}: {} of {} cells remain (cut {} at placement)",
                    rec.origin().toShortString(), stillIntact, rec.cells().size(), rec.cutCells());
            }
        }
        if (journaled == 0) {
            Constants.LOG.info("[SR-BANKMAP] survival: no journaled placements within " + JOURNAL_RADIUS
                + " blocks (placements are recorded per session -- generate fresh chunks first)");
        } else {
            Constants.LOG.info("[SR-BANKMAP] survival: {} placements within {} blocks, {}% of their blocks still standing; usurpers: {}",
                journaled, JOURNAL_RADIUS, total == 0 ? 0 : 100 * intact / total, usurpers);
            Constants.LOG.info("[SR-BANKMAP] MEASURED placements by branch: near={}  whole session={}",
                branchCounts, allSessionBranches);
        }
    }

    /**
     * Applies placeBankSite's LAND checks to one column and tallies the result into s, using the
     * index layout listed in bankMap. It counts the column, then rejects it for water, occupancy
     * or missing footing, in that order. Otherwise it sums the chance of each matching entry and
     * samples template fit where an entry's first feature is a BankTemplateFeature. A column
     * counts as matched once, however many entries match it.
     */
    private static void recordBankColumn(ServerLevel level, RiverEngine engine, List<ResolvedBankFeature> resolved,
                                         QuartBiomeMemo biomes, BlockPos.MutableBlockPos cursor,
                                         int wx, int wz, double width, double[] s) {
        s[0]++;
        int floorY = oceanFloorY(level, wx, wz);
        cursor.set(wx, floorY, wz);
        BlockState state = level.getBlockState(cursor);
        boolean atWater = !state.getFluidState().isEmpty();
        // Water at the floor cell is accepted only for stream sites at most 8 wide. A width of -1
        // from the all-water pass is always rejected.
        if (atWater && (width < 0.0D || width > 8.0D)) {
            s[6]++; // submerged column outside a narrow stream
            return;
        }
        if (!atWater && !state.isAir() && !state.canBeReplaced()) {
            s[5]++; // column occupied
            return;
        }
        BlockPos below = cursor.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, net.minecraft.core.Direction.UP)) {
            s[7]++; // no solid footing
            return;
        }
        net.minecraft.core.Holder<Biome> biome = biomes.get(level, wx, floorY, wz);
        ResourceKey<Biome> biomeKey = biome.unwrapKey().orElse(null);
        boolean matched = false;
        double chanceSum = 0.0D;
        BlockPos site = cursor.immutable();
        for (ResolvedBankFeature candidate : resolved) {
            if (!candidate.entry().matches(biome, biomeKey)) {
                continue;
            }
            matched = true;
            chanceSum += candidate.entry().chance();
            // Only the first resolved feature's config is tested for template fit.
            if (candidate.features().get(0).config() instanceof BankTemplateFeature.Config cfg) {
                s[3] += BankTemplateFeature.fitFractionAt(level, site, cfg);
                s[4]++;
            }
        }
        if (matched) {
            s[1]++;
            s[2] += chanceSum;
        }
    }

    private static int oceanFloorY(WorldGenLevel level, int x, int z) {
        // a server level reads the final heightmaps, a worldgen region the
        // _WG ("worldgen") variants
        return level instanceof ServerLevel
            ? level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, x, z)
            : level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR_WG, x, z);
    }

    private static int surfaceY(WorldGenLevel level, int x, int z) {
        // mirrors oceanFloorY for the WORLD_SURFACE heightmap
        return level instanceof ServerLevel
            ? level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z)
            : level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG, x, z);
    }

    /**
     * Runs the action on this chunk's stream-corridor columns outside the
     * channel whose bank distance is within {@code radius} blocks and whose
     * biome is not blacklisted. The action's distance argument is the bank
     * distance scaled to 0..1 over the radius; the last argument is the
     * plan's channel width.
     */
    private boolean applyToRiverColumns(WorldGenLevel level, RiverEngine engine, int chunkMinX, int chunkMinZ,
                                        int radius, ColumnAction action) {
        // The cached plan array is indexed dx * 16 + dz. When the cache returns no array, or a
        // slot is null, the engine computes the plan directly.
        ColumnPlan[] chunk = ChunkPlanCache.get(engine, chunkMinX, chunkMinZ);
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        boolean placed = false;
        QuartBiomeMemo biomes = new QuartBiomeMemo();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunkMinX + dx;
                int z = chunkMinZ + dz;
                ColumnPlan plan = chunk != null ? chunk[dx * 16 + dz] : null;
                if (plan == null) {
                    plan = engine.plan(x, z);
                }
                if (plan == ColumnPlan.NONE || plan.inChannel()) {
                    continue;
                }
                // The biome is sampled at the plan's water-surface height, not at the land
                // column's own height.
                if (StreamBiomeBlacklist.isBlocked(biomes.get(level, x, plan.waterSurfaceY(), z))) {
                    continue;
                }
                // Bank distance is measured from the channel edge. With distance 7 and width 3 it
                // is 4; at radius 8 that passes as 0.5, and at radius 3 the column is skipped.
                double dist = plan.distance() - plan.width();
                if (dist > radius) {
                    continue;
                }
                placed |= action.apply(x, z, Mth.clamp(dist / radius, 0.0D, 1.0D), plan.width());
            }
        }
        return placed;
    }

    /**
     * Runs the action on this chunk's non-water columns within {@code radius}
     * blocks (Euclidean) of a column whose ocean-floor block holds water. A
     * (16 + 2r)^2 occupancy map is scanned first so the neighbour searches
     * stay off the heightmap. The distance argument is scaled to 0..1 over
     * the radius; the width argument is 0.
     */
    private boolean applyToWaterColumnsNear(WorldGenLevel level, int chunkMinX, int chunkMinZ, int radius,
                                            BlockPos.MutableBlockPos cursor, ColumnAction action) {
        // For radius 4 the map is 24 by 24 and covers 4 columns beyond each chunk edge. Map cell
        // (dx, dz) sits at index (dx + radius) * stride + (dz + radius).
        int stride = 16 + 2 * radius;
        boolean[] water = new boolean[stride * stride]; // [(dx + radius) * stride + (dz + radius)]
        boolean anyWater = false;
        // The scan reaches up to radius columns into neighbouring chunks. With the radius capped
        // at 16, it never goes past the adjacent chunks.
        for (int dx = -radius; dx < 16 + radius; dx++) {
            for (int dz = -radius; dz < 16 + radius; dz++) {
                int wx = chunkMinX + dx;
                int wz = chunkMinZ + dz;
                cursor.set(wx, oceanFloorY(level, wx, wz), wz);
                // The OCEAN_FLOOR height is the cell above the topmost motion-blocking block, so
                // water found there lies over the floor.
                if (level.getBlockState(cursor).getFluidState().is(net.minecraft.tags.FluidTags.WATER)) {
                    water[(dx + radius) * stride + (dz + radius)] = true;
                    anyWater = true;
                }
            }
        }
        // With no water anywhere in reach, no column can qualify, so the per-column search is
        // skipped.
        if (!anyWater) {
            return false;
        }
        double radiusSq = (double) radius * radius;
        boolean placed = false;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                // Water columns themselves are never passed to the action.
                if (water[(dx + radius) * stride + (dz + radius)]) {
                    continue; // on water
                }
                double best = Double.MAX_VALUE;
                // A brute-force nearest-water search over the (2r + 1)^2 square that keeps the
                // smallest squared distance. Indices stay inside the map because dx + ox runs from
                // -radius to 15 + radius.
                for (int ox = -radius; ox <= radius; ox++) {
                    for (int oz = -radius; oz <= radius; oz++) {
                        if (water[(dx + ox + radius) * stride + (dz + oz + radius)]) {
                            double candidate = ox * ox + oz * oz;
                            if (candidate < best) {
                                best = candidate;
                            }
                        }
                    }
                }
                // The corners of the square lie beyond the radius and are cut here. At radius 4,
                // water at offset (3, 3) has squared distance 18, which is more than 16, so it
                // does not qualify.
                if (best > radiusSq) {
                    continue;
                }
                // At radius 4, the nearest water at offset (2, 0) gives sqrt(4) / 4 = 0.5.
                placed |= action.apply(chunkMinX + dx, chunkMinZ + dz, Mth.clamp(Math.sqrt(best) / radius, 0.0D, 1.0D), 0.0D);
            }
        }
        return placed;
    }

    /**
     * Drops the cached bank-feature resolution so the next world rebuilds it
     * from its own registries.
     */
    public static void releaseWorld() {
        bankFeatureList = List.of();
        bankFeaturesById = Map.of();
        standaloneBankFeatures = List.of();
        resolvedBankFeaturesById = Map.of();
        // Clearing the access forces refreshBankFeatureCache to rebuild on its next call, even if
        // the same access object comes back.
        cachedRegistryAccess = null;
    }

    /**
     * Rebuilds the bank-feature caches when the registry access changes:
     * merges the config entries with the datapack registry entries, resolves
     * their placed features, and collects the standalone list and the id map
     * the ring pass looks features up in.
     */
    private static void refreshBankFeatureCache(WorldGenLevel level) {
        RegistryAccess access = level.registryAccess();
        // Rebuilds only when a different access object appears. The same object returns the
        // existing caches untouched.
        if (cachedRegistryAccess == access) {
            return;
        }
        // datapack entries are appended; an id present in both resolves to
        // the datapack entry
        List<BankFeature> features = new ArrayList<>(BankFeatureLoader.configEntries());
        Map<String, BankFeature> byId = new HashMap<>(BankFeatureLoader.configEntriesById());
        // The iteration order of the registry's entry set decides where the datapack entries fall
        // in the merged list.
        level.registryAccess().registry(BankFeature.REGISTRY_KEY).ifPresent(registry ->
            registry.entrySet().forEach(entry -> {
                features.add(entry.getValue());
                byId.put(entry.getKey().location().toString(), entry.getValue());
            }));

        List<ResolvedBankFeature> standalone = new ArrayList<>();
        Map<String, ResolvedBankFeature> byResolvedId = new HashMap<>();
        // Without a placed-feature registry the resolved map and list stay empty while the raw
        // lists still update. That turns off both standalone placement and the styled ring path.
        var placedRegistry = level.registryAccess().registry(Registries.PLACED_FEATURE);
        if (placedRegistry.isPresent()) {
            var reg = placedRegistry.get();
            // resolve once per entry even when referenced by several ids
            Map<BankFeature, ResolvedBankFeature> resolvedEntries = new java.util.IdentityHashMap<>();
            for (BankFeature entry : features) {
                List<ConfiguredFeature<?, ?>> resolved = new ArrayList<>();
                for (ResourceLocation id : entry.features()) {
                    // Unknown placed-feature ids are logged and dropped. An entry left with no
                    // features gets no resolution at all.
                    reg.getOptional(id).ifPresentOrElse(
                        placed -> resolved.add(placed.feature().value()),
                        () -> Constants.LOG.warn("Custom bank feature references unknown placed feature {}", id));
                }
                if (!resolved.isEmpty()) {
                    ResolvedBankFeature candidate = new ResolvedBankFeature(entry, resolved);
                    resolvedEntries.put(entry, candidate);
                    if (entry.standalone()) {
                        standalone.add(candidate);
                    }
                }
            }
            // Each id whose entry resolved is mapped to the shared resolution. Ids whose entry did
            // not resolve are left out.
            for (var byIdEntry : byId.entrySet()) {
                ResolvedBankFeature resolvedEntry = resolvedEntries.get(byIdEntry.getValue());
                if (resolvedEntry != null) {
                    byResolvedId.put(byIdEntry.getKey(), resolvedEntry);
                }
            }
        }
        // Immutable copies are published one field at a time. cachedRegistryAccess is set last, so
        // if any step above throws, the next call rebuilds from scratch.
        bankFeatureList = List.copyOf(features);
        bankFeaturesById = Map.copyOf(byId);
        standaloneBankFeatures = List.copyOf(standalone);
        resolvedBankFeaturesById = Map.copyOf(byResolvedId);
        cachedRegistryAccess = access;
    }

    /**
     * Refreshes first, so callers always get the list built for this level's registries.
     */
    private static List<BankFeature> currentBankFeatures(WorldGenLevel level) {
        refreshBankFeatureCache(level);
        return bankFeatureList;
    }

    /**
     * Places bank features for this chunk: stream-bank sites first, then (scope
     * 2 and up) land sites near other water. When a style carries bed or
     * waterline rings, stream-channel sites and (scope 2 and up) other water
     * sites get bed and surface passes too. Scope 2 limits the non-stream
     * water to lakes.
     */
    private boolean placeBankFeatures(WorldGenLevel level, RiverEngine engine, ChunkGenerator generator,
                                      RandomSource random, int chunkMinX, int chunkMinZ, int radius,
                                      BlockPos.MutableBlockPos cursor) {
        refreshBankFeatureCache(level);
        // The volatile fields are read once into locals, so every pass in this chunk uses the same
        // lists even if a refresh replaces them meanwhile.
        List<ResolvedBankFeature> standalone = StreamVegetationFeature.standaloneBankFeatures;
        var byId = StreamVegetationFeature.resolvedBankFeaturesById;
        var styleConfig = BankStyleLoader.configStyles();
        var styleDatapack = RiverCarverFeature.registryBankStyles(level);
        // Rings only matter when some ring feature could resolve. With an empty id map, no style
        // ring can place anything.
        boolean ringsNow = !byId.isEmpty()
            && (hasBankRings(styleConfig) || hasBankRings(styleDatapack));
        if (standalone.isEmpty() && !ringsNow) {
            return false;
        }
        QuartBiomeMemo biomes = new QuartBiomeMemo();
        int scope = Services.PLATFORM.bankFeatures();
        // Bank-feature scope: 0 or below is off and 1 covers stream banks only. At 2, land near
        // lakes is added; at 3 and up, land near any water.
        if (scope <= 0) {
            return false;
        }
        ArrayList<BankSite> streamSites = new ArrayList<>();
        // Stream sites carry their plan and width, so ringForSite can choose a ring from height
        // and bank distance.
        forEachRiverPlan(level, engine, chunkMinX, chunkMinZ, radius,
            (x, z, plan) -> streamSites.add(new BankSite(x, z, plan.width(), plan)));
        // water-column sites for the bed and surface passes below
        ArrayList<BankSite> waterSites = new ArrayList<>();
        RingContext ringContext = new RingContext(level, engine, styleConfig, styleDatapack, byId, biomes);

        // The LAND stream pass draws on the standalone pool. The bed and surface passes below pass
        // an empty pool, so only style rings can place there.
        boolean placed = placeBankSites(level, generator, random, cursor, streamSites, standalone,
            ringContext, "stream", SiteAnchor.LAND);
        if (scope >= 2) {
            ColumnPlan[] chunkPlans = ChunkPlanCache.get(engine, chunkMinX, chunkMinZ);
            ArrayList<BankSite> allWaterSites = new ArrayList<>();
            applyToWaterColumnsNear(level, chunkMinX, chunkMinZ, radius, cursor,
                (wx, wz, dist, width) -> {
                    ColumnPlan plan = chunkPlans != null ? chunkPlans[(wx - chunkMinX) * 16 + (wz - chunkMinZ)]
                        : null;
                    if (plan == null) {
                        plan = engine.plan(wx, wz);
                    }
                    // Columns already covered by the stream pass's corridor-and-radius test are
                    // left to that pass, so a stream bank is not budgeted twice.
                    if (plan != ColumnPlan.NONE && !plan.inChannel()
                        && plan.distance() - plan.width() <= radius) {
                        return false; // the stream pass's columns
                    }
                    // At scope 2, a land column is kept only when engine.lakeNear finds a lake
                    // within a reach of 1.
                    if (scope == 2 && engine.lakeNear(wx, wz, 1) == null) {
                        return false; // tier 2: lakes only
                    }
                    // A width of -1 with no plan sends ringForSite to the style's bank ring. It
                    // also makes placeBankSite reject the site if its floor cell holds water.
                    allWaterSites.add(new BankSite(wx, wz, -1D, null));
                    return false;
                });
            placed |= placeBankSites(level, generator, random, cursor, allWaterSites, standalone, ringContext, "all-water", SiteAnchor.LAND);
        }

        // bed and waterline rings: stream-channel columns first
        if (!byId.isEmpty()
            && (hasBedOrWaterlineFeatures(styleConfig) || hasBedOrWaterlineFeatures(styleDatapack))) {
            ArrayList<BankSite> streamChannelSites = new ArrayList<>();
            forEachChannelPlan(level, engine, chunkMinX, chunkMinZ,
                (x, z, plan) -> streamChannelSites.add(new BankSite(x, z, plan.width(), plan)));
            // Both stream passes share streamChannelSites. BED anchors at the water floor and
            // SURFACE at the cell above the water's top, so one column can get a feature at each.
            placed |= placeBankSites(level, generator, random, cursor, streamChannelSites, List.of(), ringContext, "stream-bed", SiteAnchor.BED);
            // the surface pass reuses the bed sites
            placed |= placeBankSites(level, generator, random, cursor, streamChannelSites, List.of(), ringContext, "stream-surface", SiteAnchor.SURFACE);

            // other water outside stream channels
            if (scope >= 2) {
                ColumnPlan[] chunkPlans = ChunkPlanCache.get(engine, chunkMinX, chunkMinZ);
                // Unlike the land pass, this scans only the chunk's own water columns, with no
                // radius.
                applyToWaterColumns(level, chunkMinX, chunkMinZ, cursor,
                    (wx, wz, dist, width) -> {
                        ColumnPlan plan = chunkPlans != null ? chunkPlans[(wx - chunkMinX) * 16 + (wz - chunkMinZ)]
                            : null;
                        if (plan == null) {
                            plan = engine.plan(wx, wz);
                        }
                        // Only in-channel stream columns are left out. Any other water is
                        // eligible, including corridor columns outside the channel.
                        if (plan != ColumnPlan.NONE && plan.inChannel()) {
                            return false; // the stream passes above own these
                        }
                        // At scope 2, lakeAt must find a lake under the column itself, which is
                        // stricter than the lakeNear test used for land sites.
                        if (scope == 2 && engine.lakeAt(wx, wz) == null) {
                            return false; // tier 2: lakes only
                        }
                        waterSites.add(new BankSite(wx, wz, -1D, null));
                        return false;
                    });
                placed |= placeBankSites(level, generator, random, cursor, waterSites, List.of(), ringContext, "water-bed", SiteAnchor.BED);
                // the surface pass reuses the same water sites
                placed |= placeBankSites(level, generator, random, cursor, waterSites, List.of(), ringContext, "water-surface", SiteAnchor.SURFACE);
            }
        }
        return placed;
    }

    /**
     * True when any ring of any style lists at least one feature; an empty style list gives false.
     */
    private static boolean hasBankRings(List<BankStyle> styles) {
        for (BankStyle style : styles) {
            for (BankRing ring : style.rings()) {
                if (!ring.features().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks only at the bed and waterline rings; the bank rings returned by rings() do not count
     * here.
     */
    private static boolean hasBedOrWaterlineFeatures(List<BankStyle> styles) {
        for (BankStyle style : styles) {
            if (!style.bed().features().isEmpty() || !style.waterline().features().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the same columns as applyToRiverColumns: corridor, outside the channel, biome
     * allowed, bank distance within radius. It hands over the whole plan instead of a scaled
     * distance.
     */
    private static void forEachRiverPlan(WorldGenLevel level, RiverEngine engine, int chunkMinX,
                                         int chunkMinZ, int radius, PlanAction action) {
        ColumnPlan[] plans = ChunkPlanCache.get(engine, chunkMinX, chunkMinZ);
        QuartBiomeMemo biomes = new QuartBiomeMemo();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunkMinX + dx, z = chunkMinZ + dz;
                ColumnPlan plan = plans != null ? plans[dx * 16 + dz] : null;
                if (plan == null) {
                    plan = engine.plan(x, z);
                }
                if (plan == ColumnPlan.NONE || plan.inChannel()) {
                    continue;
                }
                if (StreamBiomeBlacklist.isBlocked(biomes.get(level, x, plan.waterSurfaceY(), z))) {
                    continue;
                }
                if (plan.distance() - plan.width() > radius) {
                    continue;
                }
                action.apply(x, z, plan);
            }
        }
    }

    /**
     * Walks this chunk's in-channel stream columns whose biome is not
     * blacklisted.
     */
    private static void forEachChannelPlan(WorldGenLevel level, RiverEngine engine, int chunkMinX,
                                           int chunkMinZ, PlanAction action) {
        ColumnPlan[] plans = ChunkPlanCache.get(engine, chunkMinX, chunkMinZ);
        QuartBiomeMemo biomes = new QuartBiomeMemo();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunkMinX + dx, z = chunkMinZ + dz;
                ColumnPlan plan = plans != null ? plans[dx * 16 + dz] : null;
                if (plan == null) {
                    plan = engine.plan(x, z);
                }
                if (plan == ColumnPlan.NONE || !plan.inChannel()) {
                    continue;
                }
                // The biome is sampled at the water-surface height, as in the other plan walks.
                // There is no radius limit here: every allowed in-channel column is visited.
                if (StreamBiomeBlacklist.isBlocked(biomes.get(level, x, plan.waterSurfaceY(), z))) {
                    continue;
                }
                action.apply(x, z, plan);
            }
        }
    }

    /**
     * Runs the action on every column of this chunk whose ocean-floor block
     * holds water; distance and width are passed as 0.
     */
    private boolean applyToWaterColumns(WorldGenLevel level, int chunkMinX, int chunkMinZ,
                                        BlockPos.MutableBlockPos cursor, ColumnAction action) {
        boolean placed = false;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunkMinX + dx, z = chunkMinZ + dz;
                // Uses the same floor-water test as the occupancy scan in applyToWaterColumnsNear,
                // limited to the chunk's 256 columns.
                cursor.set(x, oceanFloorY(level, x, z), z);
                if (level.getBlockState(cursor).getFluidState().is(net.minecraft.tags.FluidTags.WATER)) {
                    placed |= action.apply(x, z, 0.0D, 0.0D);
                }
            }
        }
        return placed;
    }

    /**
     * The budgeted site pass shared by the LAND, BED and SURFACE layers: tries
     * randomly picked sites, tagging the placements with the branch label.
     */
    private boolean placeBankSites(WorldGenLevel level, ChunkGenerator generator, RandomSource random,
                                   BlockPos.MutableBlockPos cursor, List<BankSite> sites,
                                   List<ResolvedBankFeature> pool, RingContext ctx,
                                   String branchLabel, SiteAnchor anchor) {
        if (sites.isEmpty()) {
            return false;
        }
        // budget: up to 1 + sites/40 usable sites (at most 4) from at most 12 tries
        BankTemplateFeature.PLACING_BRANCH.set(branchLabel);
        // Budget examples: 100 sites give min(4, 1 + 100 / 40) = 3 usable sites from min(100, 12)
        // = 12 tries. 5 sites give 1 usable site from 5 tries.
        int maxPlacements = Math.min(4, 1 + sites.size() / 40);
        int maxTries = Math.min(sites.size(), 12);
        boolean placed = false;
        int placements = 0;
        // Sites are drawn with replacement, so the same column can be tried more than once. A try
        // counts toward the placement limit only when its site is usable, and the loop stops at
        // whichever limit is reached first.
        for (int tries = 0; tries < maxTries && placements < maxPlacements; tries++) {
            int outcome = placeBankSite(level, generator, random, cursor,
                sites.get(random.nextInt(sites.size())), pool, ctx, anchor);
            if (outcome > 0) { // the site was usable
                placements++;
                placed |= outcome == 2;
            }
        }
        return placed;
    }

    /**
     * Tries one site: checks the anchor column, then rolls the features of the
     * style's ring and, on LAND only, the pool entries matching the biome.
     * Returns 0 for an unusable site, 2 when something was placed, 1 otherwise.
     */
    private int placeBankSite(WorldGenLevel level, ChunkGenerator generator, RandomSource random,
                              BlockPos.MutableBlockPos cursor, BankSite site,
                              List<ResolvedBankFeature> pool, RingContext ctx, SiteAnchor anchor) {
        int wx = site.wx(), wz = site.wz();
        double width = site.width();
        int anchorY;
        BlockPos floor;
        // SURFACE sites look down from the top of the column instead of up from the floor.
        if (anchor == SiteAnchor.SURFACE) {
            // the surface block must be free and sit directly on water
            anchorY = surfaceY(level, wx, wz);
            cursor.set(wx, anchorY, wz);
            BlockState atSurface = level.getBlockState(cursor);
            // && binds before ||, so the site is rejected when the surface cell is occupied or
            // when the block under it is not water.
            if (!atSurface.isAir() && !atSurface.canBeReplaced() || !level.getBlockState(cursor.below()).getFluidState().is(net.minecraft.tags.FluidTags.WATER)) {
                return 0;
            }
            // floor is the position features are placed at; for SURFACE it is the cell just above
            // the water.
            floor = cursor.immutable();
        } else {
            anchorY = oceanFloorY(level, wx, wz);
            cursor.set(wx, anchorY, wz);
            BlockState state = level.getBlockState(cursor);
            boolean atWater = !state.getFluidState().isEmpty();
            // BED sites accept only water at the floor cell; any other fluid there is rejected.
            if (anchor == SiteAnchor.BED) {
                // bed sites need actual water above the floor
                if (!atWater || !state.getFluidState().is(net.minecraft.tags.FluidTags.WATER)) {
                    return 0;
                }
            } else {
                // For LAND, water is accepted only at stream sites up to 8 wide, and all-water
                // sites (width -1) always reject it. A solid block that cannot be replaced means
                // the column is taken.
                if (atWater && (width < 0 || width > 8)) {
                    return 0;
                }
                if (!atWater && !state.isAir() && !state.canBeReplaced()) {
                    return 0;
                }
            }
            // the block below must offer solid footing
            BlockPos soil = cursor.below();
            // Only LAND and BED sites reach this footing test; SURFACE sites skip it because water
            // lies below them.
            if (!level.getBlockState(soil).isFaceSturdy(level, soil, net.minecraft.core.Direction.UP)) {
                return 0;
            }
            floor = cursor.immutable();
        }
        // The biome is sampled at the anchor height. BED and SURFACE sites in a biome on the
        // underwater flora blacklist are dropped before any roll.
        net.minecraft.core.Holder<Biome> biome = ctx.sourceBiomes().get(level, wx, anchorY, wz);
        ResourceKey<Biome> biomeKey = biome.unwrapKey().orElse(null);
        if (anchor != SiteAnchor.LAND && UnderwaterFloraBlacklist.isBlocked(biome)) {
            return 0;
        }

        // styled path: each ring feature rolls its own chance
        if (!ctx.byId().isEmpty()) {
            // pickStyle chooses from the config and datapack styles by biome. A null or disabled
            // style skips straight to the pool step.
            BankStyle style = RiverCarverFeature.pickStyle(ctx.styleConfig(), ctx.styleDatapack(), biome);
            if (style != null && style.enabled()) {
                BankRing ring = switch (anchor) {
                    case LAND -> ringForSite(level, ctx.engine(), style, site, anchorY);
                    case BED -> style.bed();
                    case SURFACE -> style.waterline();
                };
                for (BankRing.Feature ringFeature : ring.features()) {
                    // The chance is a percentage. A chance of 25 passes when nextDouble() * 100
                    // falls below 25, about one roll in four.
                    if (random.nextDouble() * 100.0D >= ringFeature.chance()) {
                        continue;
                    }
                    // A ring id that did not resolve is skipped without drawing a feature.
                    ResolvedBankFeature resolved = ctx.byId().get(ringFeature.id());
                    if (resolved == null) {
                        continue;
                    }
                    // With a single feature the index is 0 and no random value is drawn, so
                    // single-feature entries leave the random sequence unchanged.
                    ConfiguredFeature<?, ?> feature = resolved.features().get(
                        resolved.features().size() == 1 ? 0 : random.nextInt(resolved.features().size()));
                    try {
                        // The first feature that places ends the site with 2. Later ring features
                        // and the pool are not tried.
                        if (feature.place(level, generator, random, floor)) {
                            return 2;
                        }
                    } catch (RuntimeException ignored) {
                        // a failing feature must not abort the pass
                    }
                }
            }
        }
        if (anchor != SiteAnchor.LAND) {
            return 1; // LAND falls through to the pool list below
        }
        // pool list: every matching entry rolls independently
        for (ResolvedBankFeature bank : pool) {
            // Pool entries filter on their own biome match, independent of which style was chosen
            // above.
            if (!bank.entry().matches(biome, biomeKey)) {
                continue;
            }
            if (random.nextDouble() * 100.0D >= bank.entry().chance()) {
                continue;
            }
            ConfiguredFeature<?, ?> feature = bank.features().get(
                bank.features().size() == 1 ? 0 : random.nextInt(bank.features().size()));
            try {
                if (feature.place(level, generator, random, floor)) {
                    return 2;
                }
            } catch (RuntimeException ignored) {
                // a failing feature must not abort the pass
            }
        }
        return 1; // site existed, nothing placed
    }

    /**
     * Picks the bank ring for a land site from its stream plan: height above
     * the water surface, bank distance, channel width and a bank radius of at
     * least 5 blocks. Sites without a corridor plan use the style's bank ring.
     */
    private static BankRing ringForSite(WorldGenLevel level, RiverEngine engine, BankStyle style,
                                        BankSite site, int oceanFloorY) {
        // Only corridor plans are ranked. All-water sites carry no plan and get style.bank().
        ColumnPlan plan = site.plan();
        if (plan == null || plan == ColumnPlan.NONE || !plan.inCorridor()) {
            return style.bank();
        }
        double half = plan.width();
        double channelWidth = 2.0 * half;
        // Example: a half width of 3 and a bankWidth of 2 give growth max(5, 6) = 6 and a channel
        // width of 6. A plan distance of 8 then gives a bank distance of 5.
        double growth = Math.max(5.0, half * engine.config().bankWidth());
        double bankDistance = Math.max(0.0D, plan.distance() - half);
        long seed = level.getSeed();
        // The first argument is the floor's height above the water surface, negative when the
        // floor lies below it. The last two are seeded hashes of the column: one includes the
        // floor height, the other puts a fixed y of 23063 in its place.
        int ringIndex = style.ringIndexAt(oceanFloorY - plan.waterSurfaceY(), bankDistance,
            channelWidth, growth, false,
            BankRing.hash01(seed, site.wx(), oceanFloorY, site.wz()),
            BankRing.hash01(seed, site.wx(), 23063, site.wz()));
        // The index is used directly; its range is decided by ringIndexAt.
        return style.rings().get(ringIndex);
    }

    /**
     * Ground cover for one land column: at tier 2 and up a chance of a
     * feature from the column's biome, then a chance of bank grass. Both
     * chances fall off with the distance from the water.
     */
    private boolean placeBiomeGroundCover(WorldGenLevel level, ChunkGenerator generator, RandomSource random,
                                          BlockPos.MutableBlockPos cursor, int x, int z, double dist, int tier) {
        // Only an air cell at the ocean-floor height qualifies. Water columns, and cells filled by
        // earlier layers, fail here.
        cursor.set(x, oceanFloorY(level, x, z), z);
        if (!level.getBlockState(cursor).isAir()) {
            return false;
        }
        boolean placed = false;
        if (tier >= 2) {
            // Boost example: a 30% setting at dist 0.5 gives 0.3 * 0.5 = 0.15. At dist 1.0 the
            // boost never fires.
            double boostChance = Mth.clamp(Services.PLATFORM.biomeBoostPercent(), 0, 100) / 100.0D;
            if (random.nextFloat() < boostChance * (1.0D - dist)) {
                placed = placeBiomeFeature(level, generator, random, cursor);
            }
        }
        double grassChance = Mth.clamp(Services.PLATFORM.bankGrassPercent(), 0, 100) / 100.0D;
        // Grass example: a 40% setting at dist 0.5 gives 0.4 * (1 - 0.375) = 0.25. The cell is
        // checked again because a biome feature may have just filled it, and biomes tagged
        // NO_BANK_GRASS are skipped.
        if (random.nextFloat() < grassChance * (1.0D - BANK_GRASS_SUPPRESSION * dist) && level.getBlockState(cursor).isAir()
            && !level.getBiome(cursor).is(StreamsWorldgen.NO_BANK_GRASS)) {
            placed |= placeBankGrass(level, cursor, random);
        }
        return placed;
    }

    private boolean placeBankGrass(WorldGenLevel level, BlockPos pos, RandomSource random) {
        // The roll splits into short grass below 0.6, tall grass from 0.6 to 0.8, and fern from
        // 0.8 up, about 60/20/20. A failed pick does not retry with another plant.
        float roll = random.nextFloat();
        if (roll < 0.6F) {
            return placeIfSurvives(level, pos, SHORT_GRASS_STATE);
        }
        if (roll < 0.8F) {
            return placeTallGrass(level, pos);
        }
        return placeIfSurvives(level, pos, FERN_STATE);
    }

    private boolean placeIfSurvives(WorldGenLevel level, BlockPos pos, BlockState state) {
        if (state.canSurvive(level, pos)) {
            // Flag 2 sends the change to clients without neighbour block updates.
            level.setBlock(pos, state, 2);
            return true;
        }
        return false;
    }

    private boolean placeTallGrass(WorldGenLevel level, BlockPos pos) {
        // Tall grass also needs air above for its upper half; DoublePlantBlock.placeAt sets both
        // halves.
        if (TALL_GRASS_STATE.canSurvive(level, pos) && level.getBlockState(pos.above()).isAir()) {
            DoublePlantBlock.placeAt(level, TALL_GRASS_STATE, pos, 2);
            return true;
        }
        return false;
    }

    /**
     * Places one random vegetal or local-modification feature of the column's
     * biome, skipping blacklisted and unsuitable ones.
     */
    private boolean placeBiomeFeature(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        BlockPos below = pos.below();
        // Needs a sturdy top face under the cell, like the bank-site footing checks.
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            return false;
        }
        // The biome's feature list is indexed by decoration-step ordinal, and collectStep skips
        // steps beyond the end of the list.
        List<HolderSet<PlacedFeature>> steps = level.getBiome(pos).value().getGenerationSettings().features();
        List<Holder<PlacedFeature>> candidates = new ArrayList<>();
        collectStep(steps, GenerationStep.Decoration.VEGETAL_DECORATION, candidates);
        collectStep(steps, GenerationStep.Decoration.LOCAL_MODIFICATIONS, candidates);
        // The blacklist filter runs before the suitability filter; both only remove candidates.
        candidates.removeIf(StreamVegetationFeature::isBoostBlacklisted);
        candidates.removeIf(StreamVegetationFeature::isUnsuitableBoostFeature);
        if (candidates.isEmpty()) {
            return false;
        }
        // One candidate is picked uniformly. A feature listed in both steps appears twice, so it
        // is twice as likely to be picked.
        ConfiguredFeature<?, ?> feature = candidates.get(random.nextInt(candidates.size())).value().feature().value();
        try {
            // A feature that throws counts as not placed, so the rest of the chunk's decoration
            // goes on.
            boolean placed = feature.place(level, generator, random, pos.immutable());
            if (placed) {
                // leaves placed here would otherwise be free to decay
                persistNearbyLeaves(level, pos);
            }
            return placed;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Height-ranged placements, our own features, trees and random selectors are never boosted. */
    private static boolean isUnsuitableBoostFeature(Holder<PlacedFeature> holder) {
        PlacedFeature placed = holder.value();
        // Any HeightRangePlacement modifier rules the feature out, whatever its range.
        for (PlacementModifier modifier : placed.placement()) {
            if (modifier instanceof HeightRangePlacement) {
                return true;
            }
        }
        Feature<?> kind = placed.feature().value().feature();
        return kind == StreamsWorldgen.STREAM_VEGETATION || kind == StreamsWorldgen.RIVER_CARVER
            || kind == Feature.TREE || kind == Feature.RANDOM_SELECTOR
            || kind == Feature.SIMPLE_RANDOM_SELECTOR;
    }

    /**
     * Scans a 5 by 9 by 5 box: x and z within 2 of pos, y from 1 below to 7 above. Any leaves not
     * yet persistent are marked persistent; blocks without the property are left alone.
     */
    private static void persistNearbyLeaves(WorldGenLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dy = -1; dy <= 7; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    cursor.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    BlockState state = level.getBlockState(cursor);
                    if (state.hasProperty(LeavesBlock.PERSISTENT) && !state.getValue(LeavesBlock.PERSISTENT)) {
                        level.setBlock(cursor, state.setValue(LeavesBlock.PERSISTENT, true), 2);
                    }
                }
            }
        }
    }

    private static boolean isBoostBlacklisted(Holder<PlacedFeature> holder) {
        // The datapack tag check comes first and needs no parsing; the config blacklist follows.
        if (holder.is(StreamsWorldgen.BIOME_BOOST_EXCLUDED)) {
            return true;
        }
        // boostBlacklistIds must run before the namespaces field is read, because it is what
        // refreshes that field when the config string changes.
        Set<ResourceLocation> ids = boostBlacklistIds();
        Set<String> namespaces = StreamVegetationFeature.cachedBlacklistNamespaces;
        if (ids.isEmpty() && (namespaces == null || namespaces.isEmpty())) {
            return false;
        }
        // A holder with no registry key cannot match an id or a namespace, so it stays allowed.
        return holder.unwrapKey()
            .map(key -> ids.contains(key.location())
                || namespaces != null && namespaces.contains(key.location().getNamespace()))
            .orElse(false);
    }

    /**
     * Parses the comma-separated boost blacklist: "ns:*" or a bare namespace
     * blocks a namespace, anything else is a feature id.
     */
    private static Set<ResourceLocation> boostBlacklistIds() {
        String source = Services.PLATFORM.biomeBoostBlacklist();
        if (source == null) {
            source = "";
        }
        Set<ResourceLocation> cached = StreamVegetationFeature.cachedBlacklistIds;
        // A cache hit needs both a parsed id set and the same source string; otherwise the string
        // is parsed again.
        if (cached != null && source.equals(cachedBlacklistSource)) {
            return cached;
        }
        Set<ResourceLocation> ids = new HashSet<>();
        Set<String> namespaces = new HashSet<>();
        // Example: "foo:*, bar, minecraft:oak" gives the namespaces foo and bar and the id
        // minecraft:oak. Blank tokens, such as those from doubled commas, are skipped.
        for (String part : source.split(",")) {
            String token = part.trim();
            if (token.isEmpty()) {
                continue;
            }
            if (token.endsWith(":*")) {
                namespaces.add(token.substring(0, token.length() - 2));
            } else if (token.indexOf(':') < 0) {
                namespaces.add(token);
            } else {
                // A token that does not parse as an id is dropped without a message.
                ResourceLocation id = ResourceLocation.tryParse(token);
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        // The namespaces and the source are written before the ids, and the cache-hit check tests
        // the ids field for null.
        cachedBlacklistNamespaces = namespaces;
        cachedBlacklistSource = source;
        cachedBlacklistIds = ids;
        return ids;
    }

    private static void collectStep(List<HolderSet<PlacedFeature>> steps, GenerationStep.Decoration decoration,
                                    List<Holder<PlacedFeature>> out) {
        // The decoration ordinal is the index into the biome's per-step feature list.
        int ordinal = decoration.ordinal();
        if (ordinal < steps.size()) {
            steps.get(ordinal).forEach(out::add);
        }
    }

    /**
     * Seagrass on one floor block, with a chance scaled by the biome's
     * temperature and wetness; tall seagrass where two water blocks stack.
     */
    private boolean placeSeagrassAt(WorldGenLevel level, RandomSource random, BlockPos.MutableBlockPos cursor,
                                    int x, int floorY, int z, int percent) {
        cursor.set(x, floorY, z);
        // The floor block must be in the UNDERWATER_VEGETATION_FLOOR tag, and the biome must not
        // be on the underwater flora blacklist.
        if (!level.getBlockState(cursor).is(StreamsWorldgen.UNDERWATER_VEGETATION_FLOOR)) {
            return false;
        }
        Holder<Biome> biome = level.getBiome(cursor);
        if (UnderwaterFloraBlacklist.isBlocked(biome)) {
            return false;
        }
        // The chance scales percent by two factors in 0..1: temperature rising from 0.15 to 0.5,
        // and wetness from 0.1 to 0.4. Percent 50 with temperature 0.8 (factor 1) and wetness 0.25
        // (factor 0.5) gives 25. A temperature at or below 0.15 gives 0.
        int chance = (int) Math.round(percent
            * Mth.clamp((biome.value().getBaseTemperature() - 0.15D) / 0.35D, 0.0D, 1.0D)
            * Mth.clamp((Services.PLATFORM.biomeWetness(biome) - 0.1D) / 0.3D, 0.0D, 1.0D));
        // When chance is 0, no random value is drawn. nextInt(100) < 25 passes one time in four.
        if (chance > 0 && random.nextInt(100) < chance) {
            cursor.set(x, floorY + 1, z);
            // Only a plain water block above the floor takes seagrass; waterlogged blocks do not.
            if (!level.getBlockState(cursor).is(Blocks.WATER)) {
                return false;
            }
            // Tall seagrass needs a second water block above and a won coin flip; otherwise a
            // single seagrass is placed.
            if (level.getBlockState(cursor.above()).is(Blocks.WATER) && random.nextBoolean()) {
                DoublePlantBlock.placeAt(level, Blocks.TALL_SEAGRASS.defaultBlockState(), cursor, 2);
            } else {
                level.setBlock(cursor, Blocks.SEAGRASS.defaultBlockState(), 2);
            }
            return true;
        }
        return false;
    }

    private boolean placeSeagrassInLakes(WorldGenLevel level, RiverEngine engine, RandomSource random,
                                         int chunkMinX, int chunkMinZ, int percent) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunkMinX + dx;
                int z = chunkMinZ + dz;
                // Lake columns come from the engine, not from the blocks in the world.
                Lake lake = engine.lakeAt(x, z);
                if (lake != null) {
                    // OCEAN_FLOOR height minus 1 is the topmost motion-blocking block. Only floors
                    // below the lake's level are planted.
                    int floorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
                    if (floorY < lake.level()) {
                        placed |= placeSeagrassAt(level, random, cursor, x, floorY, z, percent);
                    }
                }
            }
        }
        return placed;
    }

    private boolean placeSeagrassInChannels(WorldGenLevel level, RiverEngine engine, RandomSource random,
                                            int chunkMinX, int chunkMinZ, int percent) {
        ColumnPlan[] plans = ChunkPlanCache.get(engine, chunkMinX, chunkMinZ);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean placed = false;
        QuartBiomeMemo biomes = new QuartBiomeMemo();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunkMinX + dx;
                int z = chunkMinZ + dz;
                ColumnPlan plan = plans != null ? plans[dx * 16 + dz] : null;
                if (plan == null) {
                    plan = engine.plan(x, z);
                }
                // Takes in-channel columns of allowed biomes whose floor lies below the planned
                // water surface.
                if (plan != ColumnPlan.NONE && plan.inChannel()
                    && !StreamBiomeBlacklist.isBlocked(biomes.get(level, x, plan.waterSurfaceY(), z))) {
                    int floorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
                    if (floorY < plan.waterSurfaceY()) {
                        placed |= placeSeagrassAt(level, random, cursor, x, floorY, z, percent);
                    }
                }
            }
        }
        return placed;
    }

    private boolean placeSeagrassInWater(WorldGenLevel level, RandomSource random, int chunkMinX, int chunkMinZ,
                                         int percent) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunkMinX + dx;
                int z = chunkMinZ + dz;
                // This walk ignores the engine: any column whose cell above the floor holds water
                // qualifies, oceans included.
                int height = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
                cursor.set(x, height, z);
                // The water check uses the cell above the floor; placeSeagrassAt then checks the
                // floor tag one block lower.
                if (level.getBlockState(cursor).is(Blocks.WATER)) {
                    placed |= placeSeagrassAt(level, random, cursor, x, height - 1, z, percent);
                }
            }
        }
        return placed;
    }

    /** A bank feature entry with its placed features resolved. */
    private record ResolvedBankFeature(BankFeature entry, List<ConfiguredFeature<?, ?>> features) {
    }

    /**
     * Callback for the plan walks. It returns nothing, so forEachRiverPlan and forEachChannelPlan
     * report no placement.
     */
    @FunctionalInterface
    private interface PlanAction {
        void apply(int x, int z, ColumnPlan plan);
    }

    /**
     * Callback for the column walks. dist is the scaled distance in 0..1, and width is the channel
     * width or 0 where the walk has none. The walks OR the results into their own return value.
     */
    @FunctionalInterface
    private interface ColumnAction {
        /** @return true if it placed something */
        boolean apply(int x, int z, double dist, double width);
    }

    /**
     * Where a site places: on land at the ocean-floor height, on a water bed,
     * or at the surface block right above water.
     */
    private enum SiteAnchor {
        LAND, BED, SURFACE
    }

    /**
     * One candidate column: (wx, wz), the stream width and plan for stream
     * sites, or a width of -1 and no plan for other water sites.
     */
    private record BankSite(int wx, int wz, double width, ColumnPlan plan) {
    }

    /**
     * Everything a ring pass needs, bundled once per chunk: the style lists
     * from config and datapack, the resolved features by id, and the
     * per-chunk biome memo.
     */
    private record RingContext(WorldGenLevel world, RiverEngine engine,
                               List<BankStyle> styleConfig, List<BankStyle> styleDatapack,
                               Map<String, ResolvedBankFeature> byId, QuartBiomeMemo sourceBiomes) {
    }

}
