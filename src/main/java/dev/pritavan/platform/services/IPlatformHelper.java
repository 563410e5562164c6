package dev.pritavan.platform.services;

import dev.pritavan.core.config.WatershedSize;

import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Helper for various platform-specific APIs.
 */
public interface IPlatformHelper {
    /**
     * The config directory for the current platform. This is where its config files
     * are by default.
     * 
     * @return Path to the config directory
     */
    default Path configDir() {
        // A relative path, so it resolves against the process working directory. Implementations
        // can override it with their own location.
        return Path.of("config");
    }

    /**
     * Gets the name of the current platform.
     *
     * @return The name of the current platform.
     */
    String getPlatformName();

    /**
     * Checks if a mod with the given id is loaded.
     *
     * @param modId The mod to check if it is loaded.
     *
     * @return True if the mod is loaded, false otherwise.
     */
    boolean isModLoaded(String modId);

    /**
     * Version of a loaded mod, or null when it cannot be determined.
     */
    default String modVersion(String modId) {
        // Null means the version is not known. Callers comparing versions must check for null
        // before parsing.
        return null;
    }

    /**
     * Check if the game is currently in a development environment.
     *
     * @return True if in a development environment, false otherwise.
     */
    boolean isDevelopmentEnvironment();

    /**
     * One-line preset name of the terrain-accuracy system.
     *
     * @return Preset name, "unknown" by default.
     */
    default String terrainAccuracyPreset() {
        return "unknown";
    }

    default boolean generateStreams() {
        return true;
    }

    default boolean generateLakes() {
        return true;
    }

    default boolean generateRivers() {
        // Derived from the two switches unless overridden itself. For example, streams off and
        // lakes on still gives true; it is false only when both are off.
        return generateStreams() || generateLakes();
    }

    /**
     * Water state for a stream cell, by flow direction. Default is plain still
     * water.
     */
    default BlockState streamWaterState(int flowDir8) {
        // The default ignores flowDir8, so every flow direction gets the same still-water state.
        return Blocks.WATER.defaultBlockState();
    }

    /**
     * Falling-water state for steep drops, or null when the platform has none
     * (the default).
     */
    default BlockState streamFallingState(int flowDir8) {
        // Callers must handle null here, since the default never returns a state.
        return null;
    }

    /**
     * Pour real water into vanilla rivers and connect them to new streams. Off by
     * default.
     */
    default boolean flowVanillaRivers() {
        return false;
    }

    /**
     * Match vanilla rivers to our slope and fall where both exist. Default true.
     */
    default boolean riverSeamAgreement() {
        return true;
    }

    /**
     * Extra bank features on top of the structural plants. Default 3.
     */
    default int bankFeatures() {
        return 3;
    }

    /**
     * Let vanilla own the water surface shape (no custom flow direction). Default
     * false.
     */
    default boolean vanillaWaterFlow() {
        return false;
    }

    /**
     * Vessel trip speed in blocks/sec. Default 30.
     */
    default double vesselDriftSpeed() {
        return 30.0;
    }

    /**
     * Fast chunk loading mode. Default on.
     */
    default boolean fastChunkLoading() {
        return true;
    }

    /**
     * GPU terrain acceleration. Experimental; default off.
     */
    default boolean gpuAcceleration() {
        return false;
    }

    /**
     * Per-biome water affinity in 0..1. Default neutral (1.0).
     */
    default double biomeWetness(Holder<Biome> biome) {
        // The default ignores the biome, so every biome gets the same neutral weight.
        return 1.0;
    }

    // ---- watershed fields -----

    default int gridSpacing() {
        return 16;
    }

    default double widthScale() {
        return 1.0;
    }

    default double wetnessMultiplier() {
        return 1.0;
    }

    default double wetnessDryFloor() {
        return 0.02;
    }

    default int minStreamLength() {
        return 50;
    }

    /**
     * Minimum watered-reach cells for a creek to exist. Default 2.
     */
    default int minLengthScope() {
        return 2;
    }

    /**
     * Drainage size for streams/rivers in cells. Default 1.
     */
    default int riverDrainageSize() {
        return 1;
    }

    /**
     * Plain-water lakes minimum and maximum area (blocks^2). Defaults: minimum
     * 1024 (32^2), maximum 0.
     */
    default double lakeMinArea() {
        return 1024.0;
    }

    default double lakeMaxArea() {
        return 0.0;
    }

    /**
     * Elevation-basin plate size in blocks. Default is {@link WatershedSize#DEFAULT}.
     */
    default int plateScale() {
        // Delegates to the enum so this default always matches WatershedSize.DEFAULT.
        return WatershedSize.DEFAULT.blocks();
    }

    /**
     * Terrain sample spacing. Default 32.
     */
    default int terrainSampleSpacing() {
        return 32;
    }

    /**
     * Valley snap radius in cells. Default 8.
     */
    default int valleySnapRadius() {
        return 8;
    }

    /**
     * Terrain fit band in cells. Default 4.
     */
    default int terrainFit() {
        return 4;
    }

    /**
     * Lake pass terrain sample spacing. Default 4.
     */
    default int lakeSampleSpacing() {
        return 4;
    }

    /**
     * Adaptive grid read for the lake pass. Default on.
     */
    default boolean adaptiveGridRead() {
        return true;
    }

    /**
     * Legacy on-load terrain corrections. Default off.
     */
    default boolean legacyShaping() {
        return false;
    }

    /**
     * Neighbor-chunk prefetch radius. Default 1.
     */
    default int prefetchRadius() {
        return 1;
    }

    /**
     * Connect lake sources to nearby water. Default false.
     */
    default boolean connectNearbyWater() {
        return false;
    }

    /**
     * Nearby-connection search range in blocks. Default 24.
     */
    default int connectRadius() {
        return 24;
    }

    /**
     * Root flood-sinks to our water. Default false.
     */
    default boolean sinkRooted() {
        return false;
    }

    /**
     * River grow density 0..1. Default 0.75.
     */
    default double growDensity() {
        return 0.75;
    }

    /**
     * Confine channels to banks. Default false.
     */
    default boolean confineToBanks() {
        return false;
    }

    /**
     * Berm containment. Default true.
     */
    default boolean containmentBerm() {
        return true;
    }

    /**
     * Stream meander strength. Default 1.2.
     */
    default double meanderStrength() {
        return 1.2;
    }

    /**
     * Base stream width. Default 0.4.
     */
    default double baseWidth() {
        return 0.4;
    }

    /**
     * Hard cap on channel width in blocks. Default 10.
     */
    default double maxWidth() {
        return 10.0;
    }

    /**
     * Placed-water depth in blocks. Default 0.24.
     */
    default double streamDepth() {
        return 0.24;
    }

    // --- shaping sliders -------------------------------------------

    /**
     * Stream width growth from local slope. Default 0.5.
     */
    default double widthFollowsSlope() {
        return 0.5;
    }

    /**
     * Climate width modulation. Default 0.5.
     */
    default double widthFollowsClimate() {
        return 0.5;
    }

    /**
     * Width noise. Default 0.5.
     */
    default double widthVariation() {
        return 0.5;
    }

    /**
     * Stream depth from terrain. Default 0.5.
     */
    default double depthFollowsTerrain() {
        return 0.5;
    }

    /**
     * Meander bend asymmetry. Default 0.5.
     */
    default double bendAsymmetry() {
        return 0.5;
    }

    /**
     * Channel bar richness. Default 0.5.
     */
    default double channelBars() {
        return 0.5;
    }

    /**
     * Delta mouth irregularity. Default 0.5.
     */
    default double deltaMouths() {
        return 0.5;
    }

    /**
     * Bank noise. Default 0.21.
     */
    default double bankNoise() {
        return 0.21;
    }

    /**
     * Berms yield to stream flow. Default true.
     */
    default boolean bermYieldToStreams() {
        return true;
    }

    /**
     * Custom bank shaping. Default true.
     */
    default boolean customBanks() {
        return true;
    }

    /**
     * Physics Mod water handling: 0 = off. Default 1.
     */
    default int physicsModWater() {
        return 1;
    }

    /**
     * Outlet-biome tags (comma-separated).
     */
    default String outletBiomes() {
        // Entries starting with '#' are biome tag references. The list is split on commas, so
        // entries carry no spaces.
        return "#minecraft:is_river,#minecraft:is_ocean,#c:is_swamp,#c:is_wet";
    }

    /**
     * ReTerraForged compatibility auto-tune. Default true.
     */
    default boolean reterraforgedCompat() {
        return true;
    }

    /**
     * Skip sources that land in the sea. Default true.
     */
    default boolean fastOceanSkip() {
        return true;
    }

    /**
     * Single-center settle-cap estimate. Default true.
     */
    default boolean fastTerrainEstimate() {
        return true;
    }

    /**
     * Settle-cap terrain-read density mode. Default 1.
     */
    default int terrainSamplingMode() {
        return 1;
    }

    /**
     * Accepted grade window in blocks above and below.
     */
    default double gradeWindowAbove() { return 2.0; }
    /**
     * The window is asymmetric: 2 blocks above, 6 below.
     */
    default double gradeWindowBelow() { return 6.0; }

    // ---- vegetation ------------

    /** Bank plants level. Default 1. */
    default int vegetation() { return 1; }

    /** All-water flora. Default 1. */
    default int allWaterFlora() { return 1; }

    /** All-water banks. Default 1. */
    default int allWaterBanks() { return 1; }

    /** Flora radius. Default 5. */
    default int floraRadius() { return 5; }

    /** Per-chunk bank-biome nudge percent. Default 4. */
    default int biomeBoostPercent() { return 4; }

    /** Exact biomes that can never be selected by biome nudges. Comma-separated. */
    default String biomeBoostBlacklist() { return ""; }

    /** Exact biomes where streams never grow. Comma-separated. */
    default String streamBiomeBlacklist() { return ""; }

    /** Exact biomes where submerged pond flora never grows. */
    default String underwaterFloraBiomeBlacklist() { return ""; }

    /** Grass percentage for banks. Default 40. */
    default int bankGrassPercent() { return 40; }

    // ---- underwater flora ----------------

    default int underwaterFlora() { return 3; }

    /** Underwater plant presence in percent. Default 35. */
    default int underwaterFloraPercent() { return 35; }

    /** Clear floating snow. Default true. */
    default boolean clearFloatingSnow() { return true; }

    /** Welcome message. Default true. */
    default boolean welcomeMessage() { return true; }

    /** Shorthand: is streams rebiome active at all. */
    default boolean rebiomeStreams() { return rebiomeStreamsMode() != 0; }

    /** Shorthand: is lakes rebiome active at all. */
    default boolean rebiomeLakes() { return rebiomeLakesMode() != 0; }

    /**
     * Streams rebiome mode: 0 = off. Default 1.
     */
    default int rebiomeStreamsMode() { return 1; }

    /** Lakes rebiome mode: 0 = off. Default 1. */
    default int rebiomeLakesMode() { return 1; }

    /**
     * Only ever one of these two values, taken from isDevelopmentEnvironment().
     */
    default String getEnvironmentName() {
        return isDevelopmentEnvironment() ? "development" : "production";
    }
}
