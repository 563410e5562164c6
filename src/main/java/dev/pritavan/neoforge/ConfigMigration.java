/*
 * Rewrites the common and client TOML config files in place, moving each setting from an older
 * flat key layout to its key in the nested 2.14 layout. migrate hands each file and its own
 * old-to-new key table to move. move loads the file and relocates every old key that is present;
 * for the common file it then turns the retired quality preset and plate size into their
 * replacements and drops old top-level tables left empty. The file is saved only when at least one
 * value was written to a new key. An exception during loading, editing or saving is logged as a
 * warning rather than thrown.
 */
package dev.pritavan.neoforge;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.pritavan.Constants;
import dev.pritavan.core.config.WatershedSize;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Moves the settings of an older config file to the 2.14 layout, working on the raw files.
 */
public final class ConfigMigration {

    /** Old common key -> 2.14 key. */
    private static final String[][] COMMON = {
        // Planning
        {"generateStreams",                          "planning.generateStreams"},
        {"generateLakes",                            "planning.generateLakes"},
        {"performance.terrainAccuracyLevel",         "planning.terrainAccuracyLevel"},
        {"appearance.riverDrainageSize",             "planning.riverDrainageSize"},
        {"performance.terrainFit",                   "planning.terrainFit"},
        {"performance.legacyStreamShaping",          "planning.legacyStreamShaping"},
        {"performance.gpuAcceleration",              "planning.gpuAcceleration"},
        {"water.fastChunkLoading",                   "planning.fastChunkLoading"},
        {"appearance.streamBiomeBlacklist",          "planning.where.streamBiomeBlacklist"},
        {"water.outletBiomes",                       "planning.where.outletBiomes"},
        {"water.reterraforgedCompat",                "planning.where.reterraforgedCompat"},
        {"experimental.connectNearbyWater",          "planning.where.connectNearbyWater"},
        {"experimental.connectRadius",               "planning.where.connectRadius"},

        // Network and channel
        {"appearance.wetnessMultiplier",             "appearance.network.wetnessMultiplier"},
        {"appearance.wetnessDryFloor",               "appearance.network.wetnessDryFloor"},
        {"appearance.growDensity",                   "appearance.network.growDensity"},
        {"appearance.minStreamLength",               "appearance.network.minStreamLength"},
        {"appearance.minLengthScope",                "appearance.network.minLengthScope"},
        {"appearance.lakeMinArea",                   "appearance.network.lakeMinArea"},
        {"appearance.lakeMaxArea",                   "appearance.network.lakeMaxArea"},
        {"appearance.widthScale",                    "appearance.channel.widthScale"},
        {"appearance.baseWidth",                     "appearance.channel.baseWidth"},
        {"appearance.maxWidth",                      "appearance.channel.maxWidth"},
        {"appearance.meanderStrength",               "appearance.channel.meanderStrength"},
        {"appearance.streamDepth",                   "appearance.channel.streamDepth"},
        {"appearance.widthFollowsSlope",             "appearance.channel.widthFollowsSlope"},
        {"appearance.widthFollowsClimate",           "appearance.channel.widthFollowsClimate"},
        {"appearance.widthVariation",                "appearance.channel.widthVariation"},
        {"appearance.depthFollowsTerrain",           "appearance.channel.depthFollowsTerrain"},
        {"appearance.bendAsymmetry",                 "appearance.channel.bendAsymmetry"},
        {"appearance.channelBars",                   "appearance.channel.channelBars"},
        {"appearance.deltaMouths",                   "appearance.channel.deltaMouths"},
        {"appearance.bankNoise",                     "appearance.channel.bankNoise"},
        {"appearance.containmentBerm",               "appearance.channel.containmentBerm"},

        // Banks and flora
        {"appearance.customBanks",                   "appearance.banks.customBanks"},
        {"appearance.allWaterBanks",                 "appearance.banks.allWaterBanks"},
        {"appearance.bankFeatures",                  "appearance.banks.bankFeatures"},
        {"appearance.vegetation",                    "appearance.banks.vegetation"},
        {"appearance.allWaterFlora",                 "appearance.banks.allWaterFlora"},
        {"appearance.floraRadius",                   "appearance.banks.floraRadius"},
        {"appearance.bankGrassPercent",              "appearance.banks.bankGrassPercent"},
        {"appearance.biomeBoostPercent",             "appearance.banks.biomeBoostPercent"},
        {"appearance.biomeBoostBlacklist",           "appearance.banks.biomeBoostBlacklist"},
        {"appearance.underwaterFlora",               "appearance.banks.underwaterFlora"},
        {"appearance.underwaterFloraPercent",        "appearance.banks.underwaterFloraPercent"},
        {"appearance.underwaterFloraBiomeBlacklist", "appearance.banks.underwaterFloraBiomeBlacklist"},

        // Biomes and behavior
        {"rebiomeStreams",                           "appearance.biomes.rebiomeStreams"},
        {"rebiomeLakes",                             "appearance.biomes.rebiomeLakes"},
        {"water.vanillaWaterFlow",                   "behavior.vanillaWaterFlow"},
        {"water.flowVanillaRivers",                  "behavior.flowVanillaRivers"},
        {"water.riverSeamAgreement",                 "behavior.riverSeamAgreement"},
        {"water.spillOverWater",                     "behavior.spillOverWater"},
        {"water.spillOnStreamsOnly",                 "behavior.spillOnStreamsOnly"},
        {"water.boatsFloatOnFlowingWater",           "behavior.boatsFloatOnFlowingWater"},
        {"water.waterMobsIgnoreFlow",                "behavior.waterMobsIgnoreFlow"},
        {"appearance.mobsHoldInCurrent",             "behavior.mobsHoldInCurrent"},
        {"appearance.mobsDriftInCurrent",            "behavior.mobsDriftInCurrent"},
        {"water.itemDriftSpeed",                     "behavior.itemDriftSpeed"},
        {"water.vesselDriftSpeed",                   "behavior.vesselDriftSpeed"},
        {"water.physicsModWater",                    "behavior.otherMods.physicsModWater"},
        {"water.bakedFluidWhenFlowingFluids",        "behavior.otherMods.bakedFluidWhenFlowingFluids"},
        {"water.forceBakedFluid",                    "behavior.otherMods.forceBakedFluid"},

        {"water.serverStreamParticles",              "effects.serverStreamParticles"},
        {"welcomeMessage",                           "misc.welcomeMessage"},
    };

    /** Old client key -> 2.14 client key. */
    private static final String[][] CLIENT = {
        {"waterAmbience",                 "sound.waterAmbience"},
        {"streamBubbles",                 "particles.streamBubbles"},
        {"streamDebris",                  "particles.streamDebris"},
        {"particleSize",                  "particles.particleSize"},
        {"particleDensity",               "particles.particleDensity"},
        {"maxStreamParticlesPerTick",     "particles.maxStreamParticlesPerTick"},
        {"streamParticleScanRadius",      "particles.streamParticleScanRadius"},
        {"particlesOnVanillaWater",       "particles.particlesOnVanillaWater"},
        {"loadingNotice",                 "misc.loadingNotice"},
    };

    /**
     * Only static helpers live here, so instances are never created.
     */
    private ConfigMigration() {}

    /**
     * Each file is handled on its own, and failures are caught inside move, so a bad common file
     * does not stop the client file from being migrated.
     */
    public static void migrate(Path configDir) {
        move(configDir.resolve("pritavan-common.toml"), COMMON, true);
        move(configDir.resolve("pritavan-client.toml"), CLIENT, false);
    }

    /**
     * @param common true for the common config, which also gets the retired preset, plate size and
     *               emptied tables handled
     */
    private static void move(Path file, String[][] moves, boolean common) {
        // A missing path or a directory is skipped, so no config file is created here.
        if (!Files.isRegularFile(file)) {
            return;   // no file to migrate
        }
        // try-with-resources closes the config once loading and any save are done; with sync() a
        // save is written before the call returns.
        try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
            cfg.load();
            int moved = 0;
            for (String[] mv : moves) {
                // Night Config reads dots as table separators, so "appearance.baseWidth" names key
                // baseWidth inside table appearance, and the new key
                // "appearance.channel.baseWidth" is created as nested tables.
                if (cfg.contains(mv[0])) {
                    Object v = cfg.get(mv[0]);
                    // The old key is removed even when its value is not kept, but only a value
                    // written to a new key counts toward moved, which alone decides whether the
                    // file is saved.
                    cfg.remove(mv[0]);
                    // A value already at the new key wins.
                    if (!cfg.contains(mv[1])) {
                        // Example: a file holding appearance.baseWidth = 3 and no
                        // appearance.channel.baseWidth ends with appearance.channel.baseWidth = 3
                        // and moved = 1.
                        cfg.set(mv[1], v);
                        moved++;
                    }
                }
            }
            // The preset, plate size and table cleanup exist only in the common layout; the client
            // file stops after the key table.
            if (common) {
                // The retired quality preset becomes the accuracy level unless one is already set.
                String stale = "performance.qualityPreset";
                if (cfg.contains(stale)) {
                    Object v = cfg.get(stale);
                    cfg.remove(stale);
                    // The key table has already moved performance.terrainAccuracyLevel, so an
                    // explicit accuracy level wins over the preset; a null preset value is dropped
                    // without being written.
                    if (!cfg.contains("planning.terrainAccuracyLevel") && v != null) {
                        cfg.set("planning.terrainAccuracyLevel", v);
                        moved++;
                    }
                }
                // The watershed size replaces plateSize; it is taken from the old plate size, or
                // else from the accuracy level.
                String oldPlate = "performance.plateSize";
                // Whether the old key existed is read before it is removed, because it controls
                // the block below.
                boolean hadPlate = cfg.contains(oldPlate);
                Object plate = hadPlate ? cfg.get(oldPlate) : null;
                if (hadPlate) {
                    cfg.remove(oldPlate);
                }
                // The watershed size is derived only for a file that had a plate size or had
                // something moved, so a file with neither never gains the key here.
                if (hadPlate || moved > 0) {
                    String wsKey = "planning.watershedSize";
                    if (!cfg.contains(wsKey)) {
                        // A missing, non-numeric, zero or negative plate size becomes -1 and falls
                        // through to the accuracy-level lookup; a plate size of 512 skips it and
                        // goes straight to nearest(512).
                        int n = plate instanceof Number ? ((Number) plate).intValue() : -1;
                        if (n <= 0) {
                            // This is read after the key table and the preset step have run, so it
                            // sees an accuracy level that reached its new key in either of them,
                            // or null if none did.
                            Object level = cfg.get("planning.terrainAccuracyLevel");
                            n = WatershedSize.formerPresetBlocks(
                                    level == null ? null : level.toString());
                        }
                        // The enum constant's name is stored as a string.
                        cfg.set(wsKey, WatershedSize.nearest(n).name());
                        moved++;
                    }
                }
                // Drop the tables that just emptied out.
                for (String table : new String[]{"performance", "appearance", "water", "experimental"}) {
                    Object t = cfg.get(table);
                    if (t instanceof Config c && c.isEmpty()) {
                        cfg.remove(table);
                    }
                }
            }
            // Nothing is written when no value landed at a new key, even if old keys were removed
            // in memory.
            if (moved > 0) {
                cfg.save();
                Constants.LOG.info("Streams Reflowing: moved {} setting(s) in {} to the 2.14 layout",
                        moved, file.getFileName());
            }
        } catch (Exception e) {
            // A config that cannot be rewritten is only logged.
            Constants.LOG.warn("Streams Reflowing: could not move the settings in {} to the 2.14 layout; "
                    + "the file will be corrected to defaults", file, e);
        }
    }
}
