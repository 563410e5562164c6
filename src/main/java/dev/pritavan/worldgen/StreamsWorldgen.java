package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.config.HydraulicGeometry;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.terrain.CachingTerrainSampler;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;
import dev.pritavan.flow.RawFlowTileStore;
import dev.pritavan.flow.RawFlowTiles;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.bank.BankFallenLogFeature;
import dev.pritavan.worldgen.bank.BankRockFeature;
import dev.pritavan.worldgen.bank.BankTemplateFeature;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The mod's worldgen features, keys and tags, plus one shared {@link RiverEngine} per server level.
 */
public final class StreamsWorldgen {

    /**
     * Id of the river carver feature. The configured and placed keys below share its namespace but
     * use the path "river", not "river_carver".
     */
    public static final ResourceLocation RIVER_CARVER_ID = ResourceLocation.fromNamespaceAndPath("pritavan", "river_carver");

    public static final Feature<NoneFeatureConfiguration> RIVER_CARVER = new RiverCarverFeature(NoneFeatureConfiguration.CODEC);

    public static final ResourceKey<ConfiguredFeature<?, ?>> RIVER_CONFIGURED = ResourceKey.create(Registries.CONFIGURED_FEATURE,
            ResourceLocation.fromNamespaceAndPath("pritavan", "river"));

    public static final ResourceKey<PlacedFeature> RIVER_PLACED = ResourceKey.create(Registries.PLACED_FEATURE,
            ResourceLocation.fromNamespaceAndPath("pritavan", "river"));

    public static final ResourceLocation STREAM_VEGETATION_ID =
            ResourceLocation.fromNamespaceAndPath("pritavan", "stream_vegetation");

    public static final Feature<NoneFeatureConfiguration> STREAM_VEGETATION =
            new StreamVegetationFeature(NoneFeatureConfiguration.CODEC);

    public static final ResourceKey<ConfiguredFeature<?, ?>> STREAM_VEGETATION_CONFIGURED = ResourceKey.create(Registries.CONFIGURED_FEATURE,
            ResourceLocation.fromNamespaceAndPath("pritavan", "stream_vegetation"));

    public static final ResourceKey<PlacedFeature> STREAM_VEGETATION_PLACED = ResourceKey.create(Registries.PLACED_FEATURE,
            ResourceLocation.fromNamespaceAndPath("pritavan", "stream_vegetation"));

    /** Placed features excluded from biome boosting. */
    public static final TagKey<PlacedFeature> BIOME_BOOST_EXCLUDED =
            TagKey.create(Registries.PLACED_FEATURE,
                    ResourceLocation.fromNamespaceAndPath("pritavan", "biome_boost_excluded"));

    /** Biomes whose banks get no grass. */
    public static final TagKey<Biome> NO_BANK_GRASS =
            TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("pritavan", "no_bank_grass"));

    public static final TagKey<Block> UNDERWATER_VEGETATION_FLOOR =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("pritavan", "underwater_vegetation_floor"));

    public static final ResourceLocation SNOW_CLEANUP_ID =
            ResourceLocation.fromNamespaceAndPath("pritavan", "snow_cleanup");

    public static final Feature<NoneFeatureConfiguration> SNOW_CLEANUP =
            new StreamSnowCleanupFeature(NoneFeatureConfiguration.CODEC);

    public static final ResourceKey<ConfiguredFeature<?, ?>> SNOW_CLEANUP_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    ResourceLocation.fromNamespaceAndPath("pritavan", "snow_cleanup"));

    public static final ResourceKey<PlacedFeature> SNOW_CLEANUP_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE,
                    ResourceLocation.fromNamespaceAndPath("pritavan", "snow_cleanup"));

    public static final ResourceLocation RIVER_FLOW_ID =
            ResourceLocation.fromNamespaceAndPath("pritavan", "river_flow");

    public static final Feature<NoneFeatureConfiguration> RIVER_FLOW =
            new StreamRiverFlowFeature(NoneFeatureConfiguration.CODEC);

    public static final ResourceKey<ConfiguredFeature<?, ?>> RIVER_FLOW_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    ResourceLocation.fromNamespaceAndPath("pritavan", "river_flow"));

    public static final ResourceKey<PlacedFeature> RIVER_FLOW_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE,
                    ResourceLocation.fromNamespaceAndPath("pritavan", "river_flow"));

    public static final Feature<NoneFeatureConfiguration> WATER_SKIN = new WaterSkinFeature(NoneFeatureConfiguration.CODEC);

    public static final Feature<BankRockFeature.Config> BANK_ROCK = new BankRockFeature(BankRockFeature.Config.CODEC);

    public static final Feature<BankFallenLogFeature.Config> FALLEN_LOG =
            new BankFallenLogFeature(BankFallenLogFeature.Config.CODEC);

    public static final Feature<BankTemplateFeature.Config> BANK_TEMPLATE =
            new BankTemplateFeature(BankTemplateFeature.Config.CODEC);

    /** Entity types that hold their place in a current. */
    public static final TagKey<EntityType<?>> IGNORES_CURRENT =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("pritavan", "ignores_current"));

    /** Entity types that the current carries along. */
    public static final TagKey<EntityType<?>> DRIFTS_IN_CURRENT =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("pritavan", "drifts_in_current"));

    /** Set while ChunkStepDefer runs a structure step as a trial: plates not built then throw, not build. */
    public static final ThreadLocal<Boolean> STRUCTURE_TRIAL = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Thrown in a structure trial when the plates a structure needs are not built yet. */
    public static final class StructurePlatesPending extends RuntimeException {
        public final PlateKey[] owners;

        public StructurePlatesPending(PlateKey[] owners) {
            super(null, null, false, false);
            this.owners = owners;
        }
    }

    /** Features whose footprint spreads around their origin; they are kept clear of channels. */
    private static final java.util.Set<Feature<?>> WIDE_FEATURES = java.util.Set.of(Feature.LAKE, Feature.ICEBERG,
            Feature.FOSSIL, Feature.GEODE, Feature.HUGE_BROWN_MUSHROOM, Feature.HUGE_RED_MUSHROOM);
    /** Half the footprint of a wide feature, in blocks. */
    private static final int WIDE_FEATURE_REACH = 8;

    /** One engine per server level, each fed by that level's own chunk generator. */
    private static final Map<ServerLevel, RiverEngine> ENGINES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The overworld's engine, for callers that aren't dimension-aware. Re-pointed whenever the overworld
     * engine is looked up or created. Volatile because it may be read from other threads.
     */
    private static volatile RiverEngine active;

    private StreamsWorldgen() {}

    /** Minimum river accumulation passed to the engine config. */
    private static final double STREAM_RATE_BASE = 6.0;
    /** Max cached height samples per dimension. */
    private static final int SAMPLE_CACHE_MAX = 65536;

    /**
     * Get-or-create the engine for this server level, fed by its own chunk generator and noise settings.
     */
    public static RiverEngine engine(WorldGenLevel level) {
        ServerLevel serverLevel = level.getLevel();
        // Lock on the synchronized map's own monitor so get-then-put is atomic and two threads
        // never build two engines for one level. Entries are weak, so an engine goes when its
        // ServerLevel is no longer reachable.
        synchronized (ENGINES) {
            RiverEngine existing = ENGINES.get(serverLevel);
            if (existing != null) {
                // Only the overworld engine is ever published as active; a lookup from another
                // dimension leaves it alone.
                if (serverLevel.dimension().equals(Level.OVERWORLD)) active = existing;
                return existing;
            }

            // Generator and noise state come from the server level, not the WorldGenLevel passed
            // in, so every region of one dimension shares them.
            ChunkGenerator generator = serverLevel.getChunkSource().getGenerator();
            RandomState randomState = serverLevel.getChunkSource().randomState();
            long seed = level.getSeed();
            BiomeSource biomeSource = generator.getBiomeSource();
            Climate.Sampler climateSampler = randomState.sampler();

            // Ocean-floor height and water surface straight from the chunk generator.
            TerrainSampler realHeight = new TerrainSampler() {
                @Override
                public double height(int x, int z) {
                    return generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, serverLevel, randomState);
                }

                @Override
                public double surfaceHeight(int x, int z) {
                    return generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, serverLevel, randomState);
                }
            };

            // Ocean fast-skip: columns whose noise biome at sea level is an ocean read as the
            // engine's ocean mark without querying the generator.
            int oceanProbeY = QuartPos.fromBlock(generator.getSeaLevel());
            // With the skip on, a column whose sea-level noise biome is tagged ocean reads as
            // OCEAN_SKIP_HEIGHT and the generator is never called. QuartPos.fromBlock shifts right
            // by 2, so a sea level of 63 probes quart Y 15.
            // Its water surface is the sea level.
            TerrainSampler sampler = !Services.PLATFORM.fastOceanSkip() ? realHeight : new TerrainSampler() {
                private boolean ocean(int x, int z) {
                    return biomeSource.getNoiseBiome(QuartPos.fromBlock(x), oceanProbeY,
                            QuartPos.fromBlock(z), climateSampler).is(BiomeTags.IS_OCEAN);
                }

                @Override
                public double height(int x, int z) {
                    return ocean(x, z) ? RiverEngine.OCEAN_SKIP_HEIGHT : realHeight.height(x, z);
                }

                @Override
                public double surfaceHeight(int x, int z) {
                    return ocean(x, z) ? generator.getSeaLevel() : realHeight.surfaceHeight(x, z);
                }
            };
            // The cache wraps the skipping sampler, so ocean-skipped columns are cached with the
            // mark too. It holds at most 65536 samples per engine.
            CachingTerrainSampler cachedSampler = new CachingTerrainSampler(sampler, SAMPLE_CACHE_MAX);

            // Wetness of the noise biome at the given block position.
            WetnessSampler wetness = (x, y, z) -> Services.PLATFORM.biomeWetness(
                    biomeSource.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y),
                            QuartPos.fromBlock(z), climateSampler));
            // Networks are stored per dimension under the world folder. If the folder can't be set
            // up, cacheDir stays null and networks are kept in memory only.
            Path cacheDir = null;
            try {
                // Turns the dimension id into one folder name, e.g. "minecraft:the_nether" becomes
                // "minecraft_the_nether".
                String dim = serverLevel.dimension().location().toString().replace(':', '_').replace('/', '_');
                cacheDir = serverLevel.getServer().getWorldPath(LevelResource.ROOT)
                        .resolve("pritavan").resolve(dim);
            } catch (RuntimeException e) {
                Constants.LOG.warn("River network cache unavailable; networks won't persist this session ({})", e.toString());
            }
            // A world keeps the watershed size pinned in its folder; the setting applies to new worlds.
            int plateScale = cacheDir == null ? Services.PLATFORM.plateScale()
                    : WatershedPin.resolveWatershedSize(cacheDir, seed, Services.PLATFORM.plateScale());
            // Kept in a local so the build log reports the spacing this engine was built with.
            int gridSpacing = Services.PLATFORM.gridSpacing();
            RiverEngine engine = new RiverEngine(seed,
                    StreamsConfig.defaults(gridSpacing, Services.PLATFORM.widthScale(),
                            plateScale, Services.PLATFORM.terrainSampleSpacing(),
                            Services.PLATFORM.valleySnapRadius(), Services.PLATFORM.terrainFit(),
                            Services.PLATFORM.lakeSampleSpacing(), Services.PLATFORM.legacyShaping())
                            .withSeaLevel(generator.getSeaLevel())
                            .withMinRiverAccumulation(STREAM_RATE_BASE)
                            .withMinSeaChainNodes(Services.PLATFORM.minStreamLength() / gridSpacing)
                            .withMinLengthScope(Services.PLATFORM.minLengthScope())
                            .withLakeArea(Services.PLATFORM.lakeMinArea(), Services.PLATFORM.lakeMaxArea())
                            .withOutletBiomes(Services.PLATFORM.outletBiomes())
                            .withAdaptiveGridRead(Services.PLATFORM.adaptiveGridRead())
                            .withHydraulics(new HydraulicGeometry(Services.PLATFORM.widthFollowsSlope(),
                                    Services.PLATFORM.widthFollowsClimate(), Services.PLATFORM.widthVariation(),
                                    Services.PLATFORM.depthFollowsTerrain(), Services.PLATFORM.bendAsymmetry(),
                                    Services.PLATFORM.channelBars(), Services.PLATFORM.deltaMouths()))
                            .withWetnessMultiplier(Services.PLATFORM.wetnessMultiplier())
                            .withWetnessDryFloor(Services.PLATFORM.wetnessDryFloor())
                            .withConnect(Services.PLATFORM.connectNearbyWater(), Services.PLATFORM.connectRadius())
                            .withSinkRooted(Services.PLATFORM.sinkRooted())
                            .withGrowDensity(Services.PLATFORM.growDensity())
                            .withConfineToBanks(Services.PLATFORM.confineToBanks())
                            .withContainmentBerm(Services.PLATFORM.containmentBerm())
                            .withAppearance(Services.PLATFORM.meanderStrength(),
                                    Services.PLATFORM.baseWidth(), Services.PLATFORM.maxWidth(),
                                    Services.PLATFORM.streamDepth())
                            .withBankNoise(Services.PLATFORM.bankNoise()),
                    cachedSampler, wetness);
            // Debug stats for each region build; this has no effect on generation.
            engine.setBuildListener((key, real, oceanSkipped, millis, segments) -> {
                int total = real + oceanSkipped;
                // The guard avoids dividing by zero when nothing was sampled. Integer division
                // truncates, e.g. 37 skipped of 120 gives 30%.
                int pct = total > 0 ? oceanSkipped * 100 / total : 0;
                Constants.LOG.debug("Built river region {} @ gridSpacing {}: {} samples ({} real, {} ocean-skipped = {}%), {} segments, {} ms, sample-cache {}% hits",
                        key, gridSpacing, total, real, oceanSkipped, pct, segments, String.format("%.1f", millis), cachedSampler.hitPercent());
            });
            if (cacheDir != null) {
                // The store is given this engine's seed and config.
                FileNetworkStore store = new FileNetworkStore(cacheDir, seed, engine.config());
                engine.setNetworkStore(store);
                // The flow tiles and river-flow fields are process-wide and overworld-only; they
                // are stored beside the overworld's networks, under the same settings fingerprint.
                if (serverLevel.dimension().equals(Level.OVERWORLD)) {
                    RawFlowTileStore.initStore(cacheDir, store.fingerprint());
                    RiverFlowFields.initStore(cacheDir, seed);
                }
            }
            // The fast-terrain cost verdict is kept per dimension: a stored one is applied (2 turns
            // fast terrain off), and a newly decided one is stored.
            Boolean defaultTerrain = TerrainModeStore.read(serverLevel, seed);
            if (defaultTerrain != null) engine.setEstCostVerdict(defaultTerrain ? 2 : 1);
            engine.setEstCostPersist(verdict -> TerrainModeStore.write(serverLevel, seed, verdict == 2));
            // Registered only once it is fully configured, and still under the lock, so no caller
            // sees a half-built engine.
            ENGINES.put(serverLevel, engine);
            if (serverLevel.dimension().equals(Level.OVERWORLD)) {
                active = engine;
                // Stamp biomes take rain and snow from the biome the overworld's source puts there.
                StreamBiomeBridge.landProbe = StreamBiomeBridge.memoised((x, y, z) -> biomeSource.getNoiseBiome(
                        QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), climateSampler));
            }
            return engine;
        }
    }

    /** This level's engine, or null when none was made yet; never makes one. */
    public static RiverEngine engineIfPresent(ServerLevel level) {
        return ENGINES.get(level);
    }

    /** The overworld engine, or null. */
    public static RiverEngine active() {
        return active;
    }

    /**
     * Drop a level's engine and its flow fields when that dimension unloads.
     */
    public static void unloadLevel(ServerLevel level) {
        RiverEngine removed;
        synchronized (ENGINES) {
            // Only the removal needs the lock; the active check below runs outside it.
            removed = ENGINES.remove(level);
        }
        // Identity check, so unloading a non-overworld level never clears the overworld engine.
        if (removed != null && removed == active) {
            active = null;
        }
        // Flow fields are dropped even when the level had no engine.
        RiverFlowFields.unloadLevel(level);
        RiverCarverFeature.forgetDeferredSeams(level);
    }

    /** Drop all engines and clear the pending prefetches and shared caches. */
    public static void clearActive() {
        // Cleared before the map, so active() never returns an engine that is about to be dropped.
        active = null;
        synchronized (ENGINES) {
            ENGINES.clear();
        }
        // The prefetches, flow fields, flow grid and chunk plans are cleared as well, not only the
        // engines.
        StreamPrefetcher.clearPending();
        RiverFlowFields.clear();
        StreamFlowGrid.clear();
        ChunkPlanCache.clear();
        // Pending flow tiles are written out and the store closed; the next world opens its own.
        RawFlowTileStore.close();
        RawFlowTiles.clear();
        RiverCarverFeature.releaseWorld();
        StreamVegetationFeature.releaseWorld();
    }

    /** The top Y a structure piece claims: its box top, no higher than the world's top. */
    public static int claimedTopY(BoundingBox box, int worldTopY) {
        return Math.min(box.maxY(), worldTopY);
    }

    /** Whether a wide feature placed at this column would reach into a stream corridor. */
    public static boolean wideFeatureBlocked(RiverEngine engine, Feature<?> feature, int x, int z) {
        return WIDE_FEATURES.contains(feature) && engine.corridorTouchesBox(x - WIDE_FEATURE_REACH,
                z - WIDE_FEATURE_REACH, x + WIDE_FEATURE_REACH, z + WIDE_FEATURE_REACH);
    }

    /**
     * Underground structures are never kept off streams: only surface structures can stand on one.
     */
    public static boolean structureAlwaysGenerates(Structure structure) {
        return structure.step() != GenerationStep.Decoration.SURFACE_STRUCTURES;
    }

    /** The structure's registry path (the id the promise ledger keeps), or null when unknown. */
    public static String structureId(Structure structure) {
        ServerLevel level = overworld();
        if (level == null) return null;
        ResourceLocation id = level.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(structure);
        return id == null ? null : id.getPath();
    }

    /** Whether the structure's box crosses a stream corridor of the overworld's network. */
    public static boolean structureFootprintOnStream(StructureStart start) {
        RiverEngine engine = active;
        if (engine == null) return false;
        BoundingBox box = start.getBoundingBox();
        requirePlatesInTrial(engine, engine.platesTouchingBox(box.minX(), box.minZ(), box.maxX(), box.maxZ()));
        return engine.corridorTouchesBox(box.minX(), box.minZ(), box.maxX(), box.maxZ());
    }

    /** Whether a structure of this id was promised at this chunk (a located point is kept). */
    public static boolean structurePromisedAt(String id, int chunkX, int chunkZ) {
        ServerLevel level = overworld();
        return level != null && StructurePromises.promised(level, id, chunkX, chunkZ);
    }

    /**
     * Whether a structure's generation point lies in a channel or under a lake's surface. A point off
     * the water looked up outside generation (promiseId set) is promised, so the structure later
     * generates there even if its footprint reaches a stream.
     */
    public static boolean generationPointOnWater(int x, int y, int z, String promiseId) {
        RiverEngine engine = active;
        if (engine == null) return false;
        requirePlatesInTrial(engine, engine.platesOwningChunk(x >> 4, z >> 4));
        boolean onWater = engine.inAnyChannel(x, z) || y <= engine.lakeSurfaceAt(x, z);
        ServerLevel level = overworld();
        if (!onWater && promiseId != null && level != null) {
            StructurePromises.promise(level, promiseId, x >> 4, z >> 4);
        }
        return onWater;
    }

    /** In a structure trial, plates that are not built yet stop the step instead of being built here. */
    private static void requirePlatesInTrial(RiverEngine engine, PlateKey[] owners) {
        if (STRUCTURE_TRIAL.get() && !engine.platesReady(owners)) {
            throw new StructurePlatesPending(owners);
        }
    }

    /** The overworld level whose engine is active, or null. */
    private static ServerLevel overworld() {
        synchronized (ENGINES) {
            for (Map.Entry<ServerLevel, RiverEngine> e : ENGINES.entrySet()) {
                if (e.getValue() == active) return e.getKey();
            }
        }
        return null;
    }
}
