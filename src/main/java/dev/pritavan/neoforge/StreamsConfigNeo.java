/*
 * Declares the mod's NeoForge settings as two specs: a common one built from BUILDER into SPEC and
 * a client one built from CLIENT_BUILDER into CLIENT_SPEC. Both are filled once in the static
 * block and frozen by build(). Getters come in two kinds. Hot ones return a volatile copy that
 * refreshHotFlags() rewrites from SPEC, and cold ones read the spec on every call. Getters that
 * read a spec value guard it with isLoaded() and fall back to a built-in value (three instead test
 * their handle for null). A few getters also combine settings with mod detection, and one reads
 * the TOML file text directly.
 */
package dev.pritavan.neoforge;

import dev.pritavan.compat.PhysicsModCompat;
import dev.pritavan.core.config.QualityPreset;
import dev.pritavan.core.config.WatershedSize;
import dev.pritavan.flow.MobFlowOverrides;
import dev.pritavan.platform.PresetOverrides;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * NeoForge configuration: a common spec and a client spec. Options choose which streams and lakes are
 * placed and how.
 * <p>Hot values ({@link #refreshHotFlags}) are cached once per config reload.</p>
 */
public final class StreamsConfigNeo {

    /**
     * Collects the common options. Every define for SPEC has to run on this builder before build()
     * is called at the end of the common part of the static block.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Collects only the client options (sound, particles, loading notice). It is built separately
     * into CLIENT_SPEC, so the getters for these values check CLIENT_SPEC.isLoaded() rather than
     * SPEC.isLoaded().
     */
    private static final ModConfigSpec.Builder CLIENT_BUILDER = new ModConfigSpec.Builder();
    /**
     * Handles into the common spec. Each is assigned once in the static block, and get() returns
     * the value loaded from the file. The file key is the string passed to define, which does not
     * always match the field name.
     */
    public static final ModConfigSpec.BooleanValue GENERATE_STREAMS;
    public static final ModConfigSpec.BooleanValue GENERATE_LAKES;
    public static final ModConfigSpec.IntValue REBIOME_STREAMS;
    public static final ModConfigSpec.IntValue REBIOME_LAKES;
    public static final ModConfigSpec.BooleanValue WELCOME_MESSAGE;
    /**
     * Stored in the file under the key terrainAccuracyLevel. preset() returns MEDIUM while the
     * spec is not loaded.
     */
    public static final ModConfigSpec.EnumValue<QualityPreset> QUALITY_PRESET;
    /**
     * Read through plateScale(), which turns the chosen enum constant into a block count with
     * blocks().
     */
    public static final ModConfigSpec.EnumValue<WatershedSize> WATERSHED_SIZE;
    public static final ModConfigSpec.DoubleValue WETNESS_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue WETNESS_DRY_FLOOR;
    public static final ModConfigSpec.DoubleValue GROW_DENSITY;
    public static final ModConfigSpec.IntValue MIN_STREAM_LENGTH;
    /**
     * Chooses which outlets the minStreamLength rule applies to: 1 the ocean, 2 also rivers, 3
     * also lakes. Read through minLengthScope().
     */
    public static final ModConfigSpec.IntValue MIN_LENGTH_SCOPE;
    /**
     * Integer level 1 to 3, read through riverDrainageSize().
     */
    public static final ModConfigSpec.IntValue RIVER_DRAINAGE_SIZE;
    public static final ModConfigSpec.DoubleValue LAKE_MIN_AREA;
    public static final ModConfigSpec.DoubleValue LAKE_MAX_AREA;
    public static final ModConfigSpec.DoubleValue WIDTH_SCALE;
    public static final ModConfigSpec.DoubleValue BASE_WIDTH;
    public static final ModConfigSpec.DoubleValue MAX_WIDTH;
    public static final ModConfigSpec.DoubleValue MEANDER_STRENGTH;
    public static final ModConfigSpec.DoubleValue STREAM_DEPTH;
    public static final ModConfigSpec.DoubleValue WIDTH_FOLLOWS_SLOPE;
    public static final ModConfigSpec.DoubleValue WIDTH_FOLLOWS_CLIMATE;
    public static final ModConfigSpec.DoubleValue WIDTH_VARIATION;
    public static final ModConfigSpec.DoubleValue DEPTH_FOLLOWS_TERRAIN;
    public static final ModConfigSpec.DoubleValue BEND_ASYMMETRY;
    /**
     * -1 means use the preset's own level. Values 0 to 4 are snapped by fitLevel to 0, 2 or 4, so
     * 1 and 3 are legal but act as 2 and 4.
     */
    public static final ModConfigSpec.IntValue TERRAIN_FIT;
    public static final ModConfigSpec.BooleanValue LEGACY_STREAM_SHAPING;
    public static final ModConfigSpec.BooleanValue ADAPTIVE_GRID_READ;
    public static final ModConfigSpec.DoubleValue CHANNEL_BARS;
    public static final ModConfigSpec.DoubleValue DELTA_MOUTHS;
    public static final ModConfigSpec.DoubleValue BANK_NOISE;
    public static final ModConfigSpec.BooleanValue CONTAINMENT_BERM;
    public static final ModConfigSpec.IntValue VEGETATION;
    public static final ModConfigSpec.IntValue ALL_WATER_FLORA;
    public static final ModConfigSpec.IntValue ALL_WATER_BANKS;
    public static final ModConfigSpec.IntValue BANK_FEATURES;
    public static final ModConfigSpec.BooleanValue CUSTOM_BANKS;
    public static final ModConfigSpec.IntValue FLORA_RADIUS;
    public static final ModConfigSpec.IntValue BIOME_BOOST_PERCENT;
    /**
     * These strings are comma-separated lists, and empty means no entries. Their getters return
     * them as raw text; no parsing happens in this class.
     */
    public static final ModConfigSpec.ConfigValue<String> BIOME_BOOST_BLACKLIST;
    public static final ModConfigSpec.ConfigValue<String> STREAM_BIOME_BLACKLIST;
    /**
     * Both mob lists are passed as raw text to MobFlowOverrides.set on every refreshHotFlags(), so
     * an edited list takes effect at the next refresh.
     */
    public static final ModConfigSpec.ConfigValue<String> MOBS_HOLD_IN_CURRENT;
    public static final ModConfigSpec.ConfigValue<String> MOBS_DRIFT_IN_CURRENT;
    public static final ModConfigSpec.IntValue BANK_GRASS_PERCENT;
    public static final ModConfigSpec.IntValue UNDERWATER_FLORA;
    public static final ModConfigSpec.IntValue UNDERWATER_FLORA_PERCENT;
    public static final ModConfigSpec.ConfigValue<String> UNDERWATER_FLORA_BIOME_BLACKLIST;
    public static final ModConfigSpec.BooleanValue SPILL_OVER_WATER;
    /**
     * The file key is spillOnStreamsOnly. This value is not cached: spillOnStreamsOnly() reads the
     * spec on each call.
     */
    public static final ModConfigSpec.BooleanValue SPILL_STREAMS_ONLY;
    public static final ModConfigSpec.BooleanValue FAST_CHUNK_LOADING;
    public static final ModConfigSpec.BooleanValue BOATS_FLOAT_ON_FLOWING_WATER;
    public static final ModConfigSpec.BooleanValue WATER_MOBS_IGNORE_FLOW;
    public static final ModConfigSpec.DoubleValue ITEM_DRIFT_SPEED;
    public static final ModConfigSpec.DoubleValue VESSEL_DRIFT_SPEED;
    public static final ModConfigSpec.BooleanValue VANILLA_WATER_FLOW;
    public static final ModConfigSpec.BooleanValue FLOW_VANILLA_RIVERS;
    public static final ModConfigSpec.BooleanValue RIVER_SEAM_AGREEMENT;
    public static final ModConfigSpec.BooleanValue RETERRAFORGED_COMPAT;
    public static final ModConfigSpec.BooleanValue SERVER_STREAM_PARTICLES;
    public static final ModConfigSpec.ConfigValue<String> OUTLET_BIOMES;
    /**
     * Integer mode 0 to 3, read on each call by physicsModWater(). The setting text describes what
     * each mode does.
     */
    public static final ModConfigSpec.IntValue PHYSICS_MOD_WATER;
    public static final ModConfigSpec.BooleanValue BAKED_FLUID_WITH_FLOWING_FLUIDS;
    /**
     * Copied into cForceBakedFluid at refresh. When true, bakedStreamFluid() returns true whatever
     * mods are detected.
     */
    public static final ModConfigSpec.BooleanValue FORCE_BAKED_FLUID;
    /**
     * The handles from here through LOADING_NOTICE belong to CLIENT_SPEC, not SPEC. Their getters
     * check CLIENT_SPEC.isLoaded().
     */
    public static final ModConfigSpec.IntValue STREAM_BUBBLES;
    public static final ModConfigSpec.DoubleValue WATER_AMBIENCE;
    public static final ModConfigSpec.IntValue MAX_STREAM_PARTICLES;
    public static final ModConfigSpec.IntValue STREAM_PARTICLE_SCAN_RADIUS;
    public static final ModConfigSpec.BooleanValue PARTICLES_ON_VANILLA_WATER;
    public static final ModConfigSpec.BooleanValue STREAM_DEBRIS;
    public static final ModConfigSpec.DoubleValue PARTICLE_SIZE;
    /**
     * Stored in the client file under the key particleDensity.
     */
    public static final ModConfigSpec.DoubleValue PARTICLE_RATE;
    public static final ModConfigSpec.BooleanValue LOADING_NOTICE;
    /**
     * These two belong to the common spec again. They are defined inside the planning.where table.
     */
    public static final ModConfigSpec.BooleanValue CONNECT_NEARBY_WATER;
    public static final ModConfigSpec.IntValue CONNECT_RADIUS;

    /**
     * The frozen common spec. Its isLoaded() result decides, in every common getter and in
     * refreshHotFlags(), whether the file value or the built-in fallback is used.
     */
    public static final ModConfigSpec SPEC;
    /**
     * The frozen client spec. Only the particle, ambience and loading-notice getters consult it.
     */
    public static final ModConfigSpec CLIENT_SPEC;

    // Cached hot values, refreshed by refreshHotFlags().
    private static volatile boolean cGenerateStreams;
    /**
     * Every cache field is volatile, so a write from refreshHotFlags() on one thread is seen by
     * readers on other threads. Each field is written separately, so a reader during a refresh can
     * see some new values and some old ones.
     */
    private static volatile boolean cGenerateLakes;
    private static volatile boolean cSpillOverWater;
    private static volatile boolean cFastChunkLoading;
    private static volatile boolean cBoatsFloat;
    private static volatile boolean cWaterMobsIgnoreFlow;
    /**
     * Drift speeds in blocks per second, copied from ITEM_DRIFT_SPEED and VESSEL_DRIFT_SPEED at
     * refresh.
     */
    private static volatile double cItemDriftSpeed;
    private static volatile double cVesselDriftSpeed;
    private static volatile boolean cVanillaWaterFlow;
    private static volatile boolean cFlowVanillaRivers;
    private static volatile boolean cRiverSeamAgreement;
    /**
     * Bank-scenery tier 0 to 3, copied from BANK_FEATURES.
     */
    private static volatile int cBankFeatures;
    private static volatile boolean cReterraforgedCompat;
    private static volatile boolean cBakedFluidWithFlowingFluids;
    /**
     * Not seeded in the static block, so it starts at Java's default false. That matches the value
     * refreshHotFlags() gives it while the spec is unloaded.
     */
    private static volatile boolean cForceBakedFluid;

    static final int PLATE_SIZE_MIN = 256;

    static {
        // Each push opens a TOML table and each pop closes the innermost one. The comment given
        // just before a push becomes that table's heading. Key paths therefore follow the nesting:
        // for example, streamBiomeBlacklist below ends up at planning.where.streamBiomeBlacklist.
        BUILDER.comment(
                "Performance & stream planning",
                "Accuracy level sets how much work new land costs. Watershed size sets how long each pause is.",
                "Land is planned once and saved with the world, so the cost is paid one time per area."
        ).push("planning");
        // Read from the spec only at refresh, when refreshHotFlags() copies it into
        // cGenerateStreams. generateStreams() returns that copy.
        GENERATE_STREAMS = BUILDER
                .comment("Carve this mod's streams and rivers into new land.",
                        "false = no streams anywhere (lakes and currents still work).",
                        "Applies to newly generated land only.")
                .define("generateStreams", true);
        // Copied into cGenerateLakes at refresh. generateRivers() is true if either this flag or
        // generateStreams is on.
        GENERATE_LAKES = BUILDER
                .comment("Fill the basins this mod finds with lakes.",
                        "false = no lakes from this mod.",
                        "Applies to newly generated land only.")
                .define("generateLakes", true);
        // defineEnum stores the constant's name in the file. The MEDIUM default here is the same
        // constant preset() uses as its unloaded fallback.
        QUALITY_PRESET = BUILDER
                .comment(
                        "How finely the land is read to plan streams. Higher = closer to the terrain, more work per area.",
                        "EXTREME and MAX cost far more: pre-generate. How many streams there are is growDensity and wetness.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineEnum("terrainAccuracyLevel", QualityPreset.MEDIUM);
        // The default constant here is the one plateScale() falls back to while the spec is
        // unloaded, so the two stay in step.
        WATERSHED_SIZE = BUILDER
                .comment(
                        "Blocks across one stream system. Bigger = longer, wider streams and fewer seams.",
                        "Performance: same total work in bigger pieces. Double the size = pauses 4x longer, 4x rarer.",
                        "New worlds only: a world keeps the size it was started with.")
                .defineEnum("watershedSize", WatershedSize.DEFAULT);
        // Range 1 to 3 with default 1. riverDrainageSize() returns 1 when the handle is null.
        RIVER_DRAINAGE_SIZE = BUILDER
                .comment(
                        "How far a vanilla river's current is planned, as a multiple of the watershed.",
                        "1 = one watershed (default), 2 = twice, 3 = four times. Larger finds far outlets, costs more.",
                        "Applies to newly generated land only.")
                .defineInRange("riverDrainageSize", 1, 1, 3);
        // The default -1 makes terrainFit() defer to the preset's terrainFit field. An explicit 0
        // is kept and snaps to 0, because only negative values defer.
        TERRAIN_FIT = BUILDER
                .comment(
                        "How closely each stream hugs the land after its course is planned.",
                        "4 = closest, 2 = lighter, 0 = none, -1 = follow the accuracy level.",
                        "Applies to newly generated land only.")
                .defineInRange("terrainFit", -1, -1, 4);
        // adaptiveGridRead() treats an unloaded spec as true, the same as this default.
        ADAPTIVE_GRID_READ = BUILDER.comment(
                        "Read the land in full where it bends (valleys, ridges, peaks) instead of estimating it.",
                        "Streams follow rugged land more truly, at more work there. false = faster.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .define("adaptiveGridRead", true);
        // legacyShaping() returns false while the spec is unloaded, matching this default.
        LEGACY_STREAM_SHAPING = BUILDER.comment(
                        "Place streams the way versions before 2.14 did.",
                        "For comparing, or to keep new land in step with an older world.",
                        "Applies to newly generated land only.")
                .define("legacyStreamShaping", false);
        // Copied into cFastChunkLoading at refresh and returned by fastChunkLoading() without
        // touching the spec.
        FAST_CHUNK_LOADING = BUILDER.comment(
                        "Load chunks faster on packs that generate chunks in parallel.",
                        "No effect otherwise. Turn off only if chunk loading misbehaves.",
                        "Applies at once.")
                .define("fastChunkLoading", true);
        // Opened inside planning, so the two pops after CONNECT_RADIUS close this table first and
        // then planning.
        BUILDER.comment("Where streams may go").push("where");
        // The default lists three biomes by id. The value reaches callers unparsed through
        // streamBiomeBlacklist().
        STREAM_BIOME_BLACKLIST = BUILDER
                .comment("Biomes where no streams or lakes are carved.",
                        "Comma-separated ids, #tags, or modid:* wildcards.",
                        "Applies to newly generated land only.")
                .define("streamBiomeBlacklist",
                        "terralith:yellowstone,terrestria:caldera,biomeswevegone:crag_gardens");
        // outletBiomes() repeats this default string as its unloaded fallback, so a change to one
        // has to be copied to the other.
        OUTLET_BIOMES = BUILDER
                .comment("Biomes a stream may end in (its mouth).",
                        "Comma-separated biome #tags or ids.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .define("outletBiomes",
                        "#minecraft:is_river,#minecraft:is_ocean,#c:is_swamp,#c:is_wet");
        // Copied into cReterraforgedCompat at refresh. reterraforgedCompat() returns the cached
        // copy.
        RETERRAFORGED_COMPAT = BUILDER
                .comment("Follow ReTerraForged's terrain and rivers when that mod is installed.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .define("reterraforgedCompat", true);
        // connectNearbyWater() returns false while the spec is unloaded, matching this default.
        CONNECT_NEARBY_WATER = BUILDER
                .comment("Experimental: let a stream that peters out search for another stream to join.",
                        "Costs more planning at region borders.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .define("connectNearbyWater", false);
        // Range -1 to 96. connectRadius() replaces any value below 8 with 24, so 0 to 7 are
        // accepted here but behave like automatic.
        CONNECT_RADIUS = BUILDER
                .comment("How far (blocks) a dead end searches when connectNearbyWater is on.",
                        "-1 = automatic.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("connectRadius", -1, -1, 96);
        // These two pops close where and then planning. Without both, the appearance table opened
        // next would nest under the wrong parent.
        BUILDER.pop();
        BUILDER.pop();

        // appearance holds four sub-tables (network, channel, banks and biomes). Each is closed by
        // its own pop before the final outer pop.
        BUILDER.comment("Stream appearance").push("appearance");
        BUILDER.comment("Stream appearance: how many, how long, how they branch").push("network");
        // Range 0.05 to 20. wetnessMultiplier() falls back to 1.0, the same as this default.
        WETNESS_MULTIPLIER = BUILDER
                .comment("How much water the land carries. Above 1 = more streams, wider rivers, more planning work.",
                        "1.0 is the default. Below 1 = fewer headwaters and narrower rivers.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("wetnessMultiplier", 1.0, 0.05, 20.0);
        // A fraction from 0 to 1, so the default 0.02 is about 2 percent.
        WETNESS_DRY_FLOOR = BUILDER
                .comment("The share of streams that still form in the driest biomes.",
                        "0 = none, 0.02 = about 2% (default).",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("wetnessDryFloor", 0.02, 0.0, 1.0);
        // Range 0.1 to 2.0. Lower values mean denser branching.
        GROW_DENSITY = BUILDER
                .comment("How finely streams branch. Lower = more small tributaries, and more planning work.",
                        "0.75 is the default; 2.0 is the sparsest.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("growDensity", 0.75, 0.1, 2.0);
        // Range 0 to 2000 blocks, with default 50. minStreamLength() returns 50 if the handle is
        // null.
        MIN_STREAM_LENGTH = BUILDER
                .comment("The shortest stream, in blocks, allowed from its source to the water it reaches.",
                        "0 = keep every stream. Dry biomes are always exempt.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("minStreamLength", 50, 0, 2000);
        MIN_LENGTH_SCOPE = BUILDER
                .comment("Which water the shortest-stream rule applies to.",
                        "1 = the ocean, 2 = ocean and rivers, 3 = ocean, rivers and lakes.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("minLengthScope", 2, 1, 3);
        // A double in blocks of water surface, from 64 to 1,000,000. lakeMinArea() falls back to
        // 1024.
        LAKE_MIN_AREA = BUILDER
                .comment("The smallest basin (blocks of water surface) that becomes a lake.",
                        "A deep pit in the path of a stream fills as a plunge pool whatever its size.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("lakeMinArea", 1024.0, 64.0, 1_000_000.0);
        // 0 is both the default and the lower bound, and it stands for automatic. lakeMaxArea()
        // returns 0 while unloaded.
        LAKE_MAX_AREA = BUILDER
                .comment("The largest lake allowed (blocks of water surface). 0 = automatic.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("lakeMaxArea", 0.0, 0.0, 100_000_000.0);
        BUILDER.pop();

        BUILDER.comment("Stream appearance: width, depth and winding").push("channel");
        // Each width value here has a matching getter whose unloaded fallback equals its default:
        // 1.0, 0.4, 16.0 and 1.2.
        WIDTH_SCALE = BUILDER
                .comment("How wide rivers get for the land that drains into them.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("widthScale", 1.0, 0.0, 50.0);
        BASE_WIDTH = BUILDER
                .comment("How thin a stream starts at its source (half-width, blocks).",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("baseWidth", 0.4, 0.1, 4.0);
        // Half-width in blocks, range 1 to 32, so a full river can span about twice this value.
        MAX_WIDTH = BUILDER
                .comment("The widest a river can get (half-width, blocks).",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("maxWidth", 16.0, 1.0, 32.0);
        MEANDER_STRENGTH = BUILDER
                .comment("How much streams wind. Steep reaches straighten on their own.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("meanderStrength", 1.2, 0.0, 5.0);
        // A fraction of stream width. For example, with the default 0.24 a stream 10 blocks wide
        // gets a bed about 2.4 blocks below the water.
        STREAM_DEPTH = BUILDER
                .comment("How deep the stream bed sits below the water, as a fraction of stream width.",
                        "0.24 = about a quarter (default). Higher = deeper, steeper channels.",
                        "Applies to newly generated land only.")
                .defineInRange("streamDepth", 0.24, 0.0, 2.0);
        // The reach-shaping factors from here down to deltaMouths all use the range 0 to 1 with
        // default 0.5. Each getter falls back to 0.5.
        WIDTH_FOLLOWS_SLOPE = BUILDER
                .comment("Steep reaches run narrower, flat reaches spread wider.",
                        "0 = off, 1 = full effect.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("widthFollowsSlope", 0.5, 0.0, 1.0);
        WIDTH_FOLLOWS_CLIMATE = BUILDER
                .comment("Wet biomes carry wider streams, dry biomes narrower.",
                        "0 = off, 1 = full effect.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("widthFollowsClimate", 0.5, 0.0, 1.0);
        WIDTH_VARIATION = BUILDER
                .comment("Streams pinch and broaden along their course.",
                        "0 = off, 1 = full effect.",
                        "Takes effect in new worlds. Existing land keeps its streams.")
                .defineInRange("widthVariation", 0.5, 0.0, 1.0);
        DEPTH_FOLLOWS_TERRAIN = BUILDER
                .comment("Steep, firm-banked reaches cut deeper; flat sandy ones run shallow.",
                        "0 = off, 1 = full effect.",
                        "Applies to newly generated land only.")
                .defineInRange("depthFollowsTerrain", 0.5, 0.0, 1.0);
        BEND_ASYMMETRY = BUILDER
                .comment("Bends run deep on the outer bank with a gravel shelf on the inside.",
                        "0 = off, 1 = full effect.",
                        "Applies to newly generated land only.")
                .defineInRange("bendAsymmetry", 0.5, 0.0, 1.0);
        CHANNEL_BARS = BUILDER
                .comment("Flat, loose-banked reaches run shallow and braided around bars.",
                        "0 = off, 1 = full effect.",
                        "Applies to newly generated land only.")
                .defineInRange("channelBars", 0.5, 0.0, 1.0);
        DELTA_MOUTHS = BUILDER
                .comment("Flat, loose-banked streams fan out where they meet the sea or a lake.",
                        "0 = off, 1 = full effect.",
                        "Applies to newly generated land only.")
                .defineInRange("deltaMouths", 0.5, 0.0, 1.0);
        // Blocks of jitter from 0 to 3. bankNoise() falls back to 0.21.
        BANK_NOISE = BUILDER
                .comment("How ragged the bank edges are (blocks of jitter).",
                        "Applies to newly generated land only.")
                .defineInRange("bankNoise", 0.21, 0.0, 3.0);
        // containmentBerm() treats an unloaded spec as true, like this default.
        CONTAINMENT_BERM = BUILDER
                .comment("Keep stream water in its channel where it crosses a slope.",
                        "Applies to newly generated land only.")
                .define("containmentBerm", true);
        BUILDER.pop();

        BUILDER.comment("Stream appearance: banks, plants and scenery").push("banks");
        // customBanks() treats an unloaded spec as true.
        CUSTOM_BANKS = BUILDER
                .comment("Skin the channel with the bank styles in config/pritavan/bank_styles.",
                        "false = raw carved ground.",
                        "Applies to newly generated land only.")
                .define("customBanks", true);
        // Tiers 0 to 2. allWaterBanks() falls back to 1.
        ALL_WATER_BANKS = BUILDER
                .comment("Bank materials on other water too.",
                        "0 = this mod's water only, 1 = also rivers, lakes and ponds, 2 = also ocean shores.",
                        "Applies to newly generated land only.")
                .defineInRange("allWaterBanks", 1, 0, 2);
        // Copied into cBankFeatures at refresh. Both the cache seed and the unloaded fallback are
        // 3, the same as this default.
        BANK_FEATURES = BUILDER
                .comment("Where bank scenery (config/pritavan/bank_features) may appear.",
                        "0 = nowhere, 1 = this mod's streams, 2 = also its lakes, 3 = every water edge.",
                        "Applies to newly generated land only.")
                .defineInRange("bankFeatures", 3, 0, 3);
        // Tiers 0 to 2. vegetation() falls back to 1.
        VEGETATION = BUILDER
                .comment("Extra plants beside this mod's streams.",
                        "0 = none, 1 = grass and ferns, 2 = also the biome's own plants (biome-boost).",
                        "Applies to newly generated land only.")
                .defineInRange("vegetation", 1, 0, 2);
        ALL_WATER_FLORA = BUILDER
                .comment("Extra plants beside other water too (rivers, lakes, oceans).",
                        "0 = off, 1 = grass and ferns, 2 = also biome-boost.",
                        "Applies to newly generated land only.")
                .defineInRange("allWaterFlora", 1, 0, 2);
        FLORA_RADIUS = BUILDER
                .comment("How far (blocks) from the water the extra plants reach.",
                        "Applies to newly generated land only.")
                .defineInRange("floraRadius", 5, 1, 16);
        // The bank-grass and biome-boost percentages are read independently. Their fallbacks are
        // 20 and 4, the same as these defaults.
        BANK_GRASS_PERCENT = BUILDER
                .comment("How dense the bank grass is at the water's edge (percent).",
                        "Applies to newly generated land only.")
                .defineInRange("bankGrassPercent", 20, 0, 100);
        BIOME_BOOST_PERCENT = BUILDER
                .comment("How dense the biome-boost plants are at the water's edge (percent).",
                        "Applies to newly generated land only.")
                .defineInRange("biomeBoostPercent", 4, 0, 100);
        // An empty default means no features are excluded. biomeBoostBlacklist() also returns an
        // empty string while unloaded.
        BIOME_BOOST_BLACKLIST = BUILDER
                .comment("Placed features the biome-boost must never use.",
                        "Comma-separated feature ids.",
                        "Applies to newly generated land only.")
                .define("biomeBoostBlacklist", "");
        // Tiers 0 to 3, with default 3 (all water). underwaterFlora() falls back to 3.
        UNDERWATER_FLORA = BUILDER
                .comment("Seagrass and other water plants on submerged floors.",
                        "0 = off, 1 = this mod's lakes, 2 = also its streams, 3 = all water.",
                        "Applies to newly generated land only.")
                .defineInRange("underwaterFlora", 3, 0, 3);
        // Percent from 0 to 100. underwaterFloraPercent() falls back to 15.
        UNDERWATER_FLORA_PERCENT = BUILDER
                .comment("How dense the underwater plants are (percent).",
                        "Applies to newly generated land only.")
                .defineInRange("underwaterFloraPercent", 15, 0, 100);
        UNDERWATER_FLORA_BIOME_BLACKLIST = BUILDER
                .comment("Biomes that get no underwater plants.",
                        "Comma-separated biome ids or #tags.",
                        "Applies to newly generated land only.")
                .define("underwaterFloraBiomeBlacklist", "");
        BUILDER.pop();

        BUILDER.comment("Stream appearance: river biome marking").push("biomes");
        // Tiers 0 to 2 for streams. The lakes value below has its own key and getter but the same
        // range and default.
        REBIOME_STREAMS = BUILDER
                .comment(
                        "Mark carved streams as a river biome, for fish, spawns and water colour.",
                        "0 = off, 1 = the best matching river biome, 2 = a river biome tinted like the land around it.",
                        "Applies to newly generated land only.")
                .defineInRange("rebiomeStreams", 1, 0, 2);
        REBIOME_LAKES = BUILDER
                .comment(
                        "The same for this mod's lakes.",
                        "0 = off, 1 = the best matching river biome, 2 = a river biome tinted like the land around it.",
                        "Applies to newly generated land only.")
                .defineInRange("rebiomeLakes", 1, 0, 2);
        BUILDER.pop();
        BUILDER.pop();

        // Opens behavior. otherMods is nested inside it, so the two pops after FORCE_BAKED_FLUID
        // close otherMods and then behavior.
        BUILDER.comment(
                "Water behavior: currents, boats, mobs and items",
                "These affect all water in the world, not just this mod's streams."
        ).push("behavior");
        // Copied into cVanillaWaterFlow at refresh and read through vanillaWaterFlow().
        VANILLA_WATER_FLOW = BUILDER
                .comment("Give streams a downstream current while they stay ordinary water.",
                        "false = streams are still water.",
                        "Applies at once.")
                .define("vanillaWaterFlow", true);
        // Cached with isLoaded() && get(), so flowVanillaRivers() reports false while the spec is
        // unloaded, even though this default is true.
        FLOW_VANILLA_RIVERS = BUILDER
                .comment("Give vanilla and terrain-mod rivers one coherent current toward the sea.",
                        "Needs vanillaWaterFlow.",
                        "Applies to newly generated land only.")
                .define("flowVanillaRivers", true);
        // Copied into cRiverSeamAgreement. While the spec is unloaded it counts as true.
        RIVER_SEAM_AGREEMENT = BUILDER
                .comment("Keep a river flowing one way where it crosses between map areas.",
                        "Its direction can then depend on which side you explored first.",
                        "Applies to newly generated land only.")
                .define("riverSeamAgreement", true);
        // Copied into cSpillOverWater at refresh. It is separate from the stream-only limit below,
        // which is read live.
        SPILL_OVER_WATER = BUILDER
                .comment("Water spreads across pool surfaces so streams flow continuously over them.",
                        "false = fully vanilla spreading.",
                        "Applies at once.")
                .define("spillOverWater", true);
        // The key string spillOnStreamsOnly differs from the field name. Renaming either one does
        // not rename the other.
        SPILL_STREAMS_ONLY = BUILDER
                .comment("Limit that spreading to water this mod gives a current to.",
                        "false = every water block in the world spills over water.",
                        "Leave on: with it off, other mods' water channels and tanks can overflow.",
                        "Applies at once.")
                .define("spillOnStreamsOnly", true);
        // Copied into cBoatsFloat at refresh and returned by boatsFloatOnFlowingWater().
        BOATS_FLOAT_ON_FLOWING_WATER = BUILDER
                .comment("Boats float on flowing stream water instead of sinking.",
                        "Applies at once.")
                .define("boatsFloatOnFlowingWater", true);
        // Copied into cWaterMobsIgnoreFlow. The two mob lists below are passed alongside it to
        // MobFlowOverrides.
        WATER_MOBS_IGNORE_FLOW = BUILDER
                .comment("Fish, squid, dolphins and other water mobs hold against the current.",
                        "false = the current carries them too.",
                        "Applies at once.")
                .define("waterMobsIgnoreFlow", true);
        MOBS_HOLD_IN_CURRENT = BUILDER
                .comment("Mobs that always hold position in a current, whatever the automatic rules say.",
                        "Comma-separated entity ids.",
                        "Applies at once.")
                .define("mobsHoldInCurrent", "");
        MOBS_DRIFT_IN_CURRENT = BUILDER
                .comment("Mobs that always drift with a current, whatever the automatic rules say.",
                        "Comma-separated entity ids.",
                        "Applies at once.")
                .define("mobsDriftInCurrent", "");
        // Range 0.5 to 40 blocks per second. The value reaches itemDriftSpeed() only through the
        // cache written at refresh.
        ITEM_DRIFT_SPEED = BUILDER
                .comment("How fast a current carries dropped items (blocks per second).",
                        "Applies at once.")
                .defineInRange("itemDriftSpeed", 1.5, 0.5, 40.0);
        // Range 0 to 200, where 0 turns vessel drift off. It is cached like the item speed.
        VESSEL_DRIFT_SPEED = BUILDER
                .comment("How fast a current carries Sable physics vessels (blocks per second).",
                        "0 = off. Only matters with Sable installed.",
                        "Applies at once.")
                .defineInRange("vesselDriftSpeed", 30.0, 0.0, 200.0);

        BUILDER.comment("Water behavior: other mods' water").push("otherMods");
        // Default 1 matches physicsModWater()'s unloaded fallback. Mode 3 depends on
        // forceBakedFluid, which is defined below in this same table.
        PHYSICS_MOD_WATER = BUILDER
                .comment(
                        "How to share water with the Physics Mod.",
                        "1 = with that mod installed, stop drawing this mod's current on the water surface,",
                        "    so that mod draws water however it likes (the default).",
                        "2 = do that even without the Physics Mod: still water surfaces, but the current",
                        "    still carries boats and items and still makes the spray.",
                        "3 = keep this mod's moving water and keep that mod's ocean off it. NEEDS",
                        "    forceBakedFluid = true and newly generated land.",
                        "0 = always draw this mod's own flowing surface.",
                        "Applies at once, but loaded chunks need a rebuild (F3+A).")
                .defineInRange("physicsModWater", 1, 0, 3);
        // The file key is bakedFluidWhenFlowingFluids. The cached copy is combined with mod
        // detection in bakedStreamFluid().
        BAKED_FLUID_WITH_FLOWING_FLUIDS = BUILDER
                .comment("With Flowing Fluids installed, fill streams with this mod's own stream water,",
                        "so they cannot drain away. No effect without that mod.",
                        "Applies to newly generated land only.")
                .define("bakedFluidWhenFlowingFluids", true);
        // Cached into cForceBakedFluid. It takes priority over the detection-based rule in
        // bakedStreamFluid().
        FORCE_BAKED_FLUID = BUILDER
                .comment("Always fill streams with this mod's own stream water instead of plain water.",
                        "For setups where other mods drain or displace plain-water streams.",
                        "Applies to newly generated land only.")
                .define("forceBakedFluid", false);
        BUILDER.pop();
        BUILDER.pop();

        BUILDER.comment("Particles & sounds (server side)").push("effects");
        // serverStreamParticlesFromFile() searches the file text for this exact key. Renaming it
        // here would leave that reader finding nothing and returning true.
        SERVER_STREAM_PARTICLES = BUILDER
                .comment("Whether players on this server see stream spray and splashes.",
                        "true also turns away players who do not have this mod installed.",
                        "Applies the next time the server starts.")
                .define("serverStreamParticles", true);
        BUILDER.pop();

        BUILDER.comment("Other").push("misc");
        // welcomeMessage() treats an unloaded spec as true.
        WELCOME_MESSAGE = BUILDER
                .comment("Show the one-time Streams Reflowing notice in chat when a world is first opened.",
                        "Applies at once.")
                .define("welcomeMessage", true);
        BUILDER.pop();

        // build() freezes the common definitions. A define on BUILDER after this point would not
        // belong to SPEC.
        SPEC = BUILDER.build();

        // The client file gets its own top-level tables: sound, particles and misc. The misc table
        // here is separate from the common spec's misc table.
        CLIENT_BUILDER.comment("Sounds").push("sound");
        // A volume factor from 0 to 2. waterAmbience() falls back to 1.0.
        WATER_AMBIENCE = CLIENT_BUILDER
                .comment("How loud running water sounds. Streams murmur nearby; waterfalls carry.",
                        "0 = silent, 1 = normal, 2 = loud. Rides the Ambient volume slider.",
                        "Applies at once.")
                .defineInRange("waterAmbience", 1.0, 0.0, 2.0);
        CLIENT_BUILDER.pop();

        CLIENT_BUILDER.comment("Particles").push("particles");
        // Tiers 0 to 2, with default 2. streamBubbles() falls back to 2.
        STREAM_BUBBLES = CLIENT_BUILDER
                .comment(
                        "Bubbles riding the current, and splashes where water drops.",
                        "0 = off, 1 = bubbles that fade in place (cheapest), 2 = bubbles that flow downstream.",
                        "Applies at once.")
                .defineInRange("streamBubbles", 2, 0, 2);
        STREAM_DEBRIS = CLIENT_BUILDER
                .comment("Sticks and leaves drifting downstream on the surface.",
                        "Applies at once.")
                .define("streamDebris", true);
        PARTICLE_SIZE = CLIENT_BUILDER
                .comment("How big each droplet of spray is (multiplier).",
                        "Applies at once.")
                .defineInRange("particleSize", 1.0, 0.05, 8.0);
        // The file key is particleDensity, although the field and getter are named for rate.
        PARTICLE_RATE = CLIENT_BUILDER
                .comment("How much spray is thrown (multiplier).",
                        "Applies at once.")
                .defineInRange("particleDensity", 1.0, 0.0, 8.0);
        // Range 0 to 100000 per tick, so 0 allows no stream particles. The fallback is 1000.
        MAX_STREAM_PARTICLES = CLIENT_BUILDER
                .comment(
                        "Cap on stream particles spawned per tick. Lower it if streams cost frames.",
                        "Applies at once.")
                .defineInRange("maxStreamParticlesPerTick", 1000, 0, 100000);
        // Range 0 to 512 blocks. streamParticleScanRadius() falls back to 256.
        STREAM_PARTICLE_SCAN_RADIUS = CLIENT_BUILDER
                .comment("How far (blocks) waterfalls are looked for, to spray from a distance.",
                        "0 = only nearby falls spray.",
                        "Applies at once.")
                .defineInRange("streamParticleScanRadius", 256, 0, 512);
        PARTICLES_ON_VANILLA_WATER = CLIENT_BUILDER
                .comment("Spray on vanilla waterfalls too, not only this mod's streams.",
                        "Applies at once.")
                .define("particlesOnVanillaWater", true);
        CLIENT_BUILDER.pop();

        CLIENT_BUILDER.comment("Other").push("misc");
        // loadingNotice() treats an unloaded client spec as true.
        LOADING_NOTICE = CLIENT_BUILDER
                .comment("Show the Streams Reflowing progress line on the world-loading screen.",
                        "Applies at once.")
                .define("loadingNotice", true);
        CLIENT_BUILDER.pop();

        // Built only after every client define has run and its tables have been popped.
        CLIENT_SPEC = CLIENT_BUILDER.build();

        // Seeds the caches so hot getters return usable values before the first refreshHotFlags().
        // Each seed equals that method's unloaded fallback, for example 3.0 for item drift and
        // false for flowVanillaRivers.
        cGenerateStreams = true;
        cGenerateLakes = true;
        cSpillOverWater = true;
        cFastChunkLoading = true;
        cBoatsFloat = true;
        cWaterMobsIgnoreFlow = true;
        cItemDriftSpeed = 3.0;
        cVesselDriftSpeed = 30.0;
        cVanillaWaterFlow = true;
        cFlowVanillaRivers = false;
        cRiverSeamAgreement = true;
        cBankFeatures = 3;
        cReterraforgedCompat = true;
        cBakedFluidWithFlowingFluids = true;
    }

    /**
     * All state is static. The private constructor stops instances from being created.
     */
    private StreamsConfigNeo() {
    }

    /**
     * Reloads the preset overrides and re-caches the hot values from the spec.
     */
    public static void refreshHotFlags() {
        // Rereads override data from the config directory, with null as the second argument. The
        // cold preset getters, such as gridSpacing() and terrainSampleSpacing(), route their
        // values through PresetOverrides on every call.
        PresetOverrides.reload(FMLPaths.CONFIGDIR.get(), null);
        // The pattern !isLoaded() || get() short-circuits. With the spec unloaded the flag becomes
        // true and get() is never called. Once loaded, the flag is the file value.
        cGenerateStreams = !SPEC.isLoaded() || GENERATE_STREAMS.get();
        cGenerateLakes = !SPEC.isLoaded() || GENERATE_LAKES.get();
        cSpillOverWater = !SPEC.isLoaded() || SPILL_OVER_WATER.get();
        cFastChunkLoading = !SPEC.isLoaded() || FAST_CHUNK_LOADING.get();
        cBoatsFloat = !SPEC.isLoaded() || BOATS_FLOAT_ON_FLOWING_WATER.get();
        cWaterMobsIgnoreFlow = !SPEC.isLoaded() || WATER_MOBS_IGNORE_FLOW.get();
        // Numeric caches use a ternary instead. For example, an unloaded spec gives 3.0 for item
        // drift and 30.0 for vessel drift.
        cItemDriftSpeed = SPEC.isLoaded() ? ITEM_DRIFT_SPEED.get() : 3.0D;
        cVesselDriftSpeed = SPEC.isLoaded() ? VESSEL_DRIFT_SPEED.get() : 30.0D;
        cVanillaWaterFlow = !SPEC.isLoaded() || VANILLA_WATER_FLOW.get();
        // The pattern isLoaded() && get() makes this flag false until the file is loaded, unlike
        // most flags here.
        cFlowVanillaRivers = SPEC.isLoaded() && FLOW_VANILLA_RIVERS.get();
        cRiverSeamAgreement = !SPEC.isLoaded() || RIVER_SEAM_AGREEMENT.get();
        cBankFeatures = SPEC.isLoaded() ? BANK_FEATURES.get() : 3;
        cReterraforgedCompat = !SPEC.isLoaded() || RETERRAFORGED_COMPAT.get();
        cBakedFluidWithFlowingFluids = !SPEC.isLoaded() || BAKED_FLUID_WITH_FLOWING_FLUIDS.get();
        // Also false while the spec is unloaded, so before loading bakedStreamFluid() depends only
        // on detection.
        cForceBakedFluid = SPEC.isLoaded() && FORCE_BAKED_FLUID.get();
        // Hand the current mob lists to the flow overrides.
        MobFlowOverrides.set(mobsHoldInCurrent(), mobsDriftInCurrent());
    }

    /** Place streams? Hot (cached). */
    public static boolean generateStreams() {
        // A hot read: a single volatile load, with no spec access.
        return cGenerateStreams;
    }

    /** Place lakes? Hot (cached). */
    public static boolean generateLakes() {
        return cGenerateLakes;
    }

    /**
     * Whether streams or lakes are generated at all.
     */
    public static boolean generateRivers() {
        // True if either flag is on. For example, streams off and lakes on gives true; only both
        // off gives false.
        return cGenerateStreams || cGenerateLakes;
    }

    /**
     * The chosen quality preset. Cold.
     */
    public static QualityPreset preset() {
        // A cold read, so the preset is resolved from the spec on every call. Every preset-derived
        // getter below goes through it.
        return SPEC.isLoaded() ? QUALITY_PRESET.get() : QualityPreset.MEDIUM;
    }

    public static int gridSpacing() {
        // There is no config key for grid spacing. The preset's gridSpacing field is passed to
        // PresetOverrides, which returns the spacing actually used.
        return PresetOverrides.gridSpacing(preset().gridSpacing);
    }

    public static boolean legacyShaping() {
        // Returns false while the spec is unloaded.
        return SPEC.isLoaded() && LEGACY_STREAM_SHAPING.get();
    }

    /**
     * Whether bending land is read in full instead of estimated. On by default.
     */
    public static boolean adaptiveGridRead() {
        return !SPEC.isLoaded() || ADAPTIVE_GRID_READ.get();
    }

    /**
     * The resolved terrain-fit level: the terrainFit override if set, else the preset's own default.
     */
    public static int terrainFit() {
        // Worked cases: a file value of 3 becomes 4. A file value of -1 with a preset fit of 1
        // becomes 2. A file value of 0 stays 0, because only negative values defer to the preset.
        int override = SPEC.isLoaded() ? TERRAIN_FIT.get() : -1;
        return fitLevel(override < 0 ? preset().terrainFit : override);
    }

    /**
     * Snaps a level to 0, 2 or 4.
     */
    private static int fitLevel(int level) {
        // Any negative level becomes 0, 1 becomes 2, and every level of 3 or more becomes 4.
        return level <= 0 ? 0 : level <= 2 ? 2 : 4;
    }

    /**
     * The watershed size in blocks.
     */
    public static int plateScale() {
        // The enum constant supplies the block count through blocks(). While unloaded, the DEFAULT
        // constant's count is used.
        return SPEC.isLoaded() ? WATERSHED_SIZE.get().blocks() : WatershedSize.DEFAULT.blocks();
    }

    /**
     * The preset's terrain sample spacing, with any override applied. Cold.
     */
    public static int terrainSampleSpacing() {
        return PresetOverrides.terrainSampleSpacing(preset().terrainSampleSpacing);
    }

    /**
     * The preset's valley snap radius, with any override applied. Cold.
     */
    public static int valleySnapRadius() {
        return PresetOverrides.valleySnapRadius(preset().valleySnapRadius);
    }

    /**
     * The preset's lake sample spacing, with any override applied. Cold.
     */
    public static int lakeSampleSpacing() {
        return PresetOverrides.lakeSampleSpacing(preset().lakeSampleSpacing);
    }

    /**
     * The preset's prefetch radius, with any override applied. Cold.
     */
    public static int prefetchRadius() {
        return PresetOverrides.prefetchRadius(preset().prefetchRadius);
    }

    /**
     * Always on.
     */
    public static boolean clearFloatingSnow() {
        return true;
    }

    /**
     * The wetness multiplier. Cold, read during planning.
     */
    public static double wetnessMultiplier() {
        // Cold: read during planning, with 1.0 while the spec is unloaded.
        return SPEC.isLoaded() ? WETNESS_MULTIPLIER.get() : 1.0D;
    }

    /**
     * The dry-biome stream fraction. Cold. A LOWER percent means a DRIER map.
     */
    public static double wetnessDryFloor() {
        return SPEC.isLoaded() ? WETNESS_DRY_FLOOR.get() : 0.02D;
    }

    /**
     * The grow threshold, steering stream branching: high to low = sparse to dense. Cold.
     */
    public static double growDensity() {
        return SPEC.isLoaded() ? GROW_DENSITY.get() : 0.75D;
    }

    /**
     * The minStreamLength pruner threshold (blocks, 0 = keep every stream). Cold.
     */
    public static int minStreamLength() {
        // Unlike the isLoaded() getters, this one tests only the handle for null. The handle is
        // set during class initialisation, so after that the value always comes from get().
        return MIN_STREAM_LENGTH == null ? 50 : MIN_STREAM_LENGTH.get();
    }

    /**
     * The minLengthScope level (1 ocean, 2 rivers, 3 lakes). Cold.
     */
    public static int minLengthScope() {
        // Same null-handle pattern as minStreamLength(), with fallback 2.
        return MIN_LENGTH_SCOPE == null ? 2 : MIN_LENGTH_SCOPE.get();
    }

    /**
     * The riverDrainageSize level (1 to 3). Cold.
     */
    public static int riverDrainageSize() {
        // Same null-handle pattern, with fallback 1.
        return RIVER_DRAINAGE_SIZE == null ? 1 : RIVER_DRAINAGE_SIZE.get();
    }

    /**
     * The smallest lake area (blocks of water surface). Cold.
     */
    public static double lakeMinArea() {
        // A double area. While unloaded it returns 1024, the spec default.
        return SPEC.isLoaded() ? LAKE_MIN_AREA.get() : 1024.0D;
    }

    /**
     * The largest lake area (blocks of water surface, 0 = automatic). Cold.
     */
    public static double lakeMaxArea() {
        // 0 means automatic. That is also the unloaded fallback, so the meaning of 0 is decided by
        // the caller.
        return SPEC.isLoaded() ? LAKE_MAX_AREA.get() : 0.0D;
    }

    /**
     * Width-model knobs. Cold.
     */
    public static double widthScale() {
        return SPEC.isLoaded() ? WIDTH_SCALE.get() : 1.0D;
    }

    public static double baseWidth() {
        // Half-width in blocks at a source. The fallback 0.4 matches the spec default.
        return SPEC.isLoaded() ? BASE_WIDTH.get() : 0.4D;
    }

    public static double maxWidth() {
        // Half-width cap in blocks. The fallback 16.0 matches the spec default.
        return SPEC.isLoaded() ? MAX_WIDTH.get() : 16.0D;
    }

    public static double meanderStrength() {
        return SPEC.isLoaded() ? MEANDER_STRENGTH.get() : 1.2D;
    }

    /**
     * The bed depth as a fraction of stream width. Cold.
     */
    public static double streamDepth() {
        // A fraction of width. The fallback 0.24 matches the spec default.
        return SPEC.isLoaded() ? STREAM_DEPTH.get() : 0.24D;
    }

    /**
     * The reach shaping knobs (each 0..1, 0 = off). Cold.
     */
    public static double widthFollowsSlope() {
        return SPEC.isLoaded() ? WIDTH_FOLLOWS_SLOPE.get() : 0.5D;
    }

    public static double widthFollowsClimate() {
        return SPEC.isLoaded() ? WIDTH_FOLLOWS_CLIMATE.get() : 0.5D;
    }

    public static double widthVariation() {
        return SPEC.isLoaded() ? WIDTH_VARIATION.get() : 0.5D;
    }

    public static double depthFollowsTerrain() {
        return SPEC.isLoaded() ? DEPTH_FOLLOWS_TERRAIN.get() : 0.5D;
    }

    public static double bendAsymmetry() {
        return SPEC.isLoaded() ? BEND_ASYMMETRY.get() : 0.5D;
    }

    /**
     * The terrain-reading knobs. Cold.
     */
    public static double channelBars() {
        return SPEC.isLoaded() ? CHANNEL_BARS.get() : 0.5D;
    }

    public static double deltaMouths() {
        return SPEC.isLoaded() ? DELTA_MOUTHS.get() : 0.5D;
    }

    public static double bankNoise() {
        return SPEC.isLoaded() ? BANK_NOISE.get() : 0.21D;
    }

    public static boolean containmentBerm() {
        // Treats an unloaded spec as true.
        return !SPEC.isLoaded() || CONTAINMENT_BERM.get();
    }

    /**
     * Extra plants beside streams. 0 off, 1 grass and ferns, 2 also the biome's own plants via
     * biome-boost. Cold, planning time.
     */
    public static int vegetation() {
        return SPEC.isLoaded() ? VEGETATION.get() : 1;
    }

    /**
     * Bank materials beyond this mod's own water. 0 off, 1 also other rivers/lakes/ponds, 2 also
     * ocean shores. Cold, planning time.
     */
    public static int allWaterBanks() {
        return SPEC.isLoaded() ? ALL_WATER_BANKS.get() : 1;
    }

    /**
     * Extra plants beside other water besides this mod's streams. Planning time.
     */
    public static int allWaterFlora() {
        return SPEC.isLoaded() ? ALL_WATER_FLORA.get() : 1;
    }

    /**
     * Whether the bank-style file shapes the channel at all. Cold.
     */
    public static boolean customBanks() {
        // Treats an unloaded spec as true, so bank styles apply by default.
        return !SPEC.isLoaded() || CUSTOM_BANKS.get();
    }

    public static boolean reterraforgedCompat() {
        // Hot: returns the value cached at the last refresh. A changed setting is seen only after
        // refreshHotFlags().
        return cReterraforgedCompat;
    }

    /**
     * How this mod's water shares with the Physics Mod:
     * 3 = keep this mod's moving water and keep that mod's ocean off it (needs forceBakedFluid),
     * 2 = still water surfaces, current still carries boats/items and keeps its spray,
     * 1 = still water surfaces when the Physics Mod is installed,
     * 0 = always this mod's own flowing surface.
     */
    public static int physicsModWater() {
        // Cold, so a changed mode is returned on the very next call. The fallback is 1.
        return SPEC.isLoaded() ? PHYSICS_MOD_WATER.get() : 1;
    }

    /**
     * The comma-separated biome tags or ids a stream may end in (its mouth). Cold, planning time.
     */
    public static String outletBiomes() {
        // The fallback string repeats the spec default for outletBiomes exactly.
        return SPEC.isLoaded() ? OUTLET_BIOMES.get()
                : "#minecraft:is_river,#minecraft:is_ocean,#c:is_swamp,#c:is_wet";
    }

    /**
     * Always on.
     */
    public static boolean fastOceanSkip() {
        return true;
    }

    /**
     * Always on.
     */
    public static boolean fastTerrainEstimate() {
        return true;
    }

    /**
     * The preset-owned terrain sampling mode.
     */
    public static int terrainSamplingMode() {
        // There is no config key for this. The value comes from the preset returned by preset(),
        // so it changes with terrainAccuracyLevel.
        return preset().terrainSamplingMode;
    }

    public static int biomeBoostPercent() {
        // Percent from 0 to 100, with fallback 4.
        return SPEC.isLoaded() ? BIOME_BOOST_PERCENT.get() : 4;
    }

    /**
     * Placed feature ids the biome-boost must never use. Cold, planning time.
     */
    public static String biomeBoostBlacklist() {
        return SPEC.isLoaded() ? BIOME_BOOST_BLACKLIST.get() : "";
    }

    /** Mobs forced to hold against any current (entity ids, comma-separated). */
    public static String mobsHoldInCurrent() {
        // Also called by refreshHotFlags() to feed MobFlowOverrides. Returns an empty string while
        // unloaded.
        return SPEC.isLoaded() ? MOBS_HOLD_IN_CURRENT.get() : "";
    }

    /** Mobs forced to drift with any current (entity ids, comma-separated). */
    public static String mobsDriftInCurrent() {
        // The drift-side list, also fed to MobFlowOverrides at refresh. It is empty while
        // unloaded.
        return SPEC.isLoaded() ? MOBS_DRIFT_IN_CURRENT.get() : "";
    }

    /**
     * Biomes where no streams or lakes are carved. Cold, planning time.
     */
    public static String streamBiomeBlacklist() {
        // Cold: read from the spec each call, and empty while unloaded.
        return SPEC.isLoaded() ? STREAM_BIOME_BLACKLIST.get() : "";
    }

    /**
     * Bank-grass rim density. Independent of biome-boost.
     */
    public static int bankGrassPercent() {
        // Percent from 0 to 100, with fallback 20.
        return SPEC.isLoaded() ? BANK_GRASS_PERCENT.get() : 20;
    }

    /**
     * Underwater flora tier. 0 off, 1 this mod's lakes only, 2 also its streams, 3 all water.
     * Cold, planning time.
     */
    public static int underwaterFlora() {
        return SPEC.isLoaded() ? UNDERWATER_FLORA.get() : 3;
    }

    /**
     * Density of underwater plants (percent).
     */
    public static int underwaterFloraPercent() {
        // Percent from 0 to 100, with fallback 15.
        return SPEC.isLoaded() ? UNDERWATER_FLORA_PERCENT.get() : 15;
    }

    /**
     * Biomes where no underwater plants are planted. Cold, planning time.
     */
    public static String underwaterFloraBiomeBlacklist() {
        return SPEC.isLoaded() ? UNDERWATER_FLORA_BIOME_BLACKLIST.get() : "";
    }

    /**
     * How far from the water the extra plants reach, in blocks.
     */
    public static int floraRadius() {
        // Blocks from 1 to 16, with fallback 5.
        return SPEC.isLoaded() ? FLORA_RADIUS.get() : 5;
    }

    // Whether water spreads across pool surfaces so streams flow continuously over them. Hot (cached).
    public static boolean spillOverWater() {
        // A single volatile read of the value copied at the last refresh.
        return cSpillOverWater;
    }

    /**
     * Whether that spreading is limited to water this mod gives a current to. Read from the spec.
     */
    public static boolean spillOnStreamsOnly() {
        // Cold and read each call. While unloaded it returns false, so spreading is not limited to
        // streams then.
        return SPEC.isLoaded() && SPILL_STREAMS_ONLY.get();
    }

    /**
     * Faster chunk loading on parallel chunk generation. Hot (cached).
     */
    public static boolean fastChunkLoading() {
        // A volatile read of the value cached at refresh.
        return cFastChunkLoading;
    }

    // Vehicle/item transport flags. Read once per reload.
    public static boolean boatsFloatOnFlowingWater() {
        return cBoatsFloat;
    }

    /**
     * A cached copy. Before any load it is true, from the static seed.
     */
    public static boolean waterMobsIgnoreFlow() {
        return cWaterMobsIgnoreFlow;
    }

    public static double itemDriftSpeed() {
        // Blocks per second as cached at the last refresh. It is 3.0 before any load.
        return cItemDriftSpeed;
    }

    public static double vesselDriftSpeed() {
        // Blocks per second as cached. It is 30.0 before any load.
        return cVesselDriftSpeed;
    }

    /**
     * Whether streams get a downstream current while staying ordinary water. Hot (cached).
     */
    public static boolean vanillaWaterFlow() {
        // A cached copy. It is true before any load.
        return cVanillaWaterFlow;
    }

    // Detected once; any Throwable counts as absent.
    private static Boolean flowingFluidsLoaded;

    /**
     * Lazy detection. The first call asks the mod list and stores the answer, and later calls
     * reuse it. A null mod list or any Throwable during the check is stored as false.
     */
    private static boolean flowingFluidsLoaded() {
        // null means the check has not run yet.
        if (flowingFluidsLoaded == null) {
            try {
                // ModList.get() is called twice. The null test short-circuits so isLoaded is never
                // called on a null list.
                flowingFluidsLoaded = ModList.get() != null && ModList.get().isLoaded("flowing_fluids");
            } catch (Throwable t) {
                // Catching Throwable rather than Exception also covers errors raised while the mod
                // list is unavailable, and they are recorded as absent.
                flowingFluidsLoaded = false;
            }
        }
        // Unboxes the stored Boolean, which is non-null once the branch above has run.
        return flowingFluidsLoaded;
    }

    /**
     * Whether this mod's streams are filled with its own stream fluid instead of plain water.
     * True when forced, or when enabled and Flowing Fluids or the Physics Mod is installed.
     */
    public static boolean bakedStreamFluid() {
        // && binds tighter than ||, so this reads as force || (withFlowingFluids && (flowingFluids
        // || physicsMod)). Example: force off, option on, only the Physics Mod installed gives
        // true. The same case with the option off gives false.
        return cForceBakedFluid
                || cBakedFluidWithFlowingFluids && (flowingFluidsLoaded() || PhysicsModCompat.physicsModInstalled());
    }

    /**
     * The manual override for bakedStreamFluid.
     */
    public static boolean forceBakedFluid() {
        // A cached copy. It is false until a loaded spec says otherwise.
        return cForceBakedFluid;
    }

    /**
     * Whether stream spray particles are sent to players on this server, from this mod's own server
     * config. Cold.
     */
    public static boolean serverStreamParticles() {
        // Treats an unloaded spec as true.
        return !SPEC.isLoaded() || SERVER_STREAM_PARTICLES.get();
    }

    /**
     * The on-disk {@code serverStreamParticles} value, read straight from the TOML file, bypassing the
     * loaded spec. Defaults true.
     */
    public static boolean serverStreamParticlesFromFile() {
        // Any exception while locating or reading the file is caught, and the method returns true.
        try {
            // Reads the file only if the common spec is stored under this name in the config
            // directory.
            Path file = FMLPaths.CONFIGDIR.get().resolve("pritavan-common.toml");
            // A missing file, or a path that is not a regular file, gives true.
            if (!Files.isRegularFile(file)) return true;
            // Files.readAllLines decodes the file as UTF-8. Malformed input throws and lands in
            // the catch, which returns true.
            for (String line : Files.readAllLines(file)) {
                String trimmed = line.trim();
                // Whole-line comments are skipped, so a # line that mentions the key is never
                // taken as its value.
                if (trimmed.startsWith("#")) continue;
                // The key is matched at the start of a line in any table; the table heading is not
                // checked. Only a line with '=' after at least one character ends the scan.
                if (trimmed.startsWith("serverStreamParticles")) {
                    int eq = trimmed.indexOf('=');
                    // Anything except false, in any letter case, counts as true. For example,
                    // serverStreamParticles = false gives false, while = FALSE also gives false
                    // and = 0 gives true.
                    if (eq > 0) return !trimmed.substring(eq + 1).trim().equalsIgnoreCase("false");
                }
            }
            // No line with the key and an '=' gives true.
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Where bank scenery may appear (0 nowhere, 1 streams, 2 also lakes, 3 every water edge). Hot (cached).
     */
    public static int bankFeatures() {
        // A volatile read of the tier cached at refresh. It is 3 before any load.
        return cBankFeatures;
    }

    public static boolean riverSeamAgreement() {
        // A cached copy. It is true before any load.
        return cRiverSeamAgreement;
    }

    /**
     * Whether vanilla and terrain-mod rivers get a current toward the sea. Hot (cached).
     */
    public static boolean flowVanillaRivers() {
        // A cached copy. It stays false until refreshHotFlags() runs with a loaded spec.
        return cFlowVanillaRivers;
    }

    /**
     * Water-ambience volume (0 silent .. 1 normal .. 2 loud).
     */
    public static double waterAmbience() {
        // Reads the client spec, not the common one. The fallback is 1.0, normal volume.
        return CLIENT_SPEC.isLoaded() ? WATER_AMBIENCE.get() : 1.0D;
    }

    // Client particle-quality knobs.
    /**
     * Stream-bubble particle set. 0 off, 1 bubbles that fade in place, 2 bubbles that flow downstream.
     */
    public static int streamBubbles() {
        // Client spec. The fallback 2 is the flowing-bubble tier.
        return CLIENT_SPEC.isLoaded() ? STREAM_BUBBLES.get() : 2;
    }

    /**
     * Cap on stream particles spawned per tick.
     */
    public static int maxStreamParticles() {
        // Client spec. The fallback is 1000 per tick.
        return CLIENT_SPEC.isLoaded() ? MAX_STREAM_PARTICLES.get() : 1000;
    }

    /**
     * The waterfall-scan radius in blocks. 0 = only nearby falls spray.
     */
    public static int streamParticleScanRadius() {
        // Client spec. The fallback is 256 blocks.
        return CLIENT_SPEC.isLoaded() ? STREAM_PARTICLE_SCAN_RADIUS.get() : 256;
    }

    /**
     * Whether waterfall spray also runs on vanilla water.
     */
    public static boolean particlesOnVanillaWater() {
        // Client spec. Returns true while unloaded.
        return CLIENT_SPEC.isLoaded() ? PARTICLES_ON_VANILLA_WATER.get() : true;
    }

    /**
     * Whether floating debris (sticks + leaves) rides the moving-water surface.
     */
    public static boolean streamDebris() {
        // Client spec. Returns true while unloaded.
        return CLIENT_SPEC.isLoaded() ? STREAM_DEBRIS.get() : true;
    }

    /**
     * Multiplier on spray particle size. 1.0 = default.
     */
    public static double particleSize() {
        // Client spec multiplier. The fallback is 1.0.
        return CLIENT_SPEC.isLoaded() ? PARTICLE_SIZE.get() : 1.0D;
    }

    /**
     * Multiplier on spray amount. 1.0 = default.
     */
    public static double particleRate() {
        // Client spec multiplier. The fallback is 1.0, even though the file key is
        // particleDensity.
        return CLIENT_SPEC.isLoaded() ? PARTICLE_RATE.get() : 1.0D;
    }

    /**
     * Whether the world-loading progress line is drawn.
     */
    public static boolean loadingNotice() {
        // Client spec. Treats an unloaded spec as true.
        return !CLIENT_SPEC.isLoaded() || LOADING_NOTICE.get();
    }

    /**
     * Always off.
     */
    public static boolean confineToBanks() {
        return false;
    }

    /**
     * Whether a stream that peters out may search for another stream to join. Off by default.
     */
    public static boolean connectNearbyWater() {
        // Returns false while the spec is unloaded, matching the spec default.
        return SPEC.isLoaded() && CONNECT_NEARBY_WATER.get();
    }

    /**
     * Radius the search covers, in blocks. Values below 8 (including -1 = automatic) mean 24.
     */
    public static int connectRadius() {
        // Unloaded reads as -1, the automatic value.
        int override = SPEC.isLoaded() ? CONNECT_RADIUS.get() : -1;
        // Values of 8 or more pass through and anything lower becomes 24. For example, 96 gives
        // 96, 8 gives 8, 7 gives 24 and -1 gives 24.
        return override >= 8 ? override : 24;
    }

    /**
     * Always off.
     */
    public static boolean sinkRooted() {
        return false;
    }

    /**
     * Always on.
     */
    public static boolean bermYieldToStreams() {
        return true;
    }

    public static int rebiomeStreams() {
        // Tiers 0 to 2. The fallback is 1, the best-matching river biome.
        return SPEC.isLoaded() ? REBIOME_STREAMS.get() : 1;
    }

    public static int rebiomeLakes() {
        // Same tiers and fallback as rebiomeStreams(), but read from its own key.
        return SPEC.isLoaded() ? REBIOME_LAKES.get() : 1;
    }

    /**
     * First-join chat welcome.
     */
    public static boolean welcomeMessage() {
        // Treats an unloaded spec as true.
        return !SPEC.isLoaded() || WELCOME_MESSAGE.get();
    }
}
