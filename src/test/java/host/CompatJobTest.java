package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 22: the host counts the other mods in -Dhost.mods as loaded (their stand-in classes exist only
 * then); each compat path runs in the run that lists them and stays off in the one that does not. Seed 3: water
 * poured at -9 87 -10 falls off a one-block ledge where no stream flows (a plain waterfall, within Particular's reach of
 * the spawn); the PritaVan lake (level 74) lies about x = 206..290, z = -344..-310, with land at 249, -311 west of it.
 */
class CompatJobTest {
    private static final String MODS = "distanthorizons,sable,dynamictrees,flowing_fluids,particular,effective,"
            + "physicsmod,create,iris,reterraforged";

    @TempDir
    static Path game, plain;
    static HostRun with, without;

    @BeforeAll
    static void runs() throws Exception {
        // Mode 3 (not the default) keeps this mod's moving water and the Physics Mod's ocean off it.
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/pritavan-common.toml"), "[behavior.otherMods]\nphysicsModWater = 3\n");
        with = HostRun.run(game, List.of("-Dhost.seed=3", "-Dhost.mods=" + MODS), List.of(), "look 14 81 0", "pump 14 81 0", "summon sable 14 0",
                "pour 11 84 0", "break 12 81 -4", "tick 40", "tick 20", "pour 12 81 -4", "/streams trace", "pour -9 87 -10", "tick 30",
                "tp 260 -320", "look 249 75 -311", "look 269 74 -310", "tick 1");
        without = HostRun.run(plain, List.of("-Dhost.seed=3"), List.of(), "look 14 81 0", "break 12 81 -4", "tick 10", "pour 12 81 -4",
                "/streams trace", "pour -9 87 -10", "tick 30", "tp 260 -320", "look 249 75 -311", "look 269 74 -310", "quit");
    }

    @Test
    void aSableBodyOnTheStreamDriftsDownstreamOnlyWithSable() {
        assertTrue(with.output.contains("[SR-SABLE] compat registered (Sable present)"), with.output);
        assertFalse(without.output.contains("[SR-SABLE]"), without.output);
        Matcher at = Pattern.compile("sable body 1 at \\S+ \\S+ (\\S+)").matcher(with.after("tick 40"));
        assertTrue(at.find(), with.output);
        // The seed-3 stream flows toward -z past x = 14.
        assertTrue(Double.parseDouble(at.group(1)) < -2.0, at.group());
    }

    @Test
    void distantHorizonsShowsStreamBlocksAsWater() {
        Matcher lod = Pattern.compile("distant horizons LOD blocks replaced: \\{pritavan:stream -> minecraft:water=\\d+}").matcher(with.output);
        assertTrue(lod.find(), with.output);
    }

    @Test
    void waterFallingIntoTheStreamRaisesParticularAndEffectiveCascades() {
        // Water poured on the bank at x = 11 falls into the stream beside it.
        Matcher live = Pattern.compile("cascade particles live \\{effective=(\\d+), particular=(\\d+)}").matcher(with.after("tick 40"));
        assertTrue(live.find(), with.output);
        assertTrue(Integer.parseInt(live.group(1)) > 0 && Integer.parseInt(live.group(2)) > 0, live.group());
    }

    @Test
    void particularsOwnCascadesFormAtAPlainWaterfallButNotOnStreamWater() {
        Pattern raised = Pattern.compile("raised by particular's own updates (\\d+)");
        // The water poured into the stream still falls there (tick 20); then a plain waterfall (tick 30).
        Matcher stream = raised.matcher(with.after("tick 20")), plainFall = raised.matcher(with.after("tick 30"));
        assertTrue(stream.find() && plainFall.find(), with.output);
        assertTrue(stream.group(1).equals("0") && Integer.parseInt(plainFall.group(1)) > 0, stream.group() + " / " + plainFall.group());
        assertFalse(without.after("tick 30").contains("cascade"), without.output);
    }

    @Test
    void streamsHoldTheirOwnWaterWhichThePhysicsOceanLeavesOut() {
        assertTrue(with.after("look 14 81 0").contains("Block{pritavan:stream}"), with.output);
        assertTrue(without.after("look 14 81 0").contains("Block{minecraft:water}"), without.output);
        Matcher ocean = Pattern.compile("physics mod ocean takes in (\\d+) of (\\d+) surface water blocks").matcher(with.after("tick 40"));
        assertTrue(ocean.find(), with.output);
        assertTrue(Integer.parseInt(ocean.group(1)) < Integer.parseInt(ocean.group(2)), ocean.group());
    }

    @Test
    void aCreatePumpDrainsStreamWaterAsWater() {
        assertTrue(with.after("pump 14 81 0").contains("drains minecraft:water 1000 mB"), with.output);
    }

    @Test
    void irisGivesStreamWaterTheIdOfWater() {
        assertTrue(with.output.contains("[host] iris: pritavan:stream has block id 32000"), with.output);
    }

    @Test
    void dynamicTreesPlantsAroundALakeButNoneInItOnlyWithDynamicTrees() {
        assertTrue(with.output.contains("Dynamic Trees is installed; its trees will not be planted inside this mod's lakes."), with.output);
        Matcher trees = Pattern.compile("dynamic trees planted (\\d+) trees, found no ground at (\\d+) sites").matcher(with.after("tick 1"));
        assertTrue(trees.find() && Integer.parseInt(trees.group(1)) > 0 && Integer.parseInt(trees.group(2)) > 0, with.output);
        assertTrue(with.after("look 249 75 -311").contains("Block{minecraft:oak_log}"), with.output);
        // A site of the part's in the lake: a trunk stands there unless the mod refuses the ground (-Dpritavan.dtnoprevent).
        assertTrue(Pattern.compile("Block\\{(minecraft:water|pritavan:stream)}").matcher(with.after("look 269 74 -310")).find(), with.output);
        assertFalse(without.output.contains("Dynamic Trees") || without.output.contains("dynamic trees"), without.output);
        assertFalse(without.after("look 249 75 -311").contains("oak_log"), without.output);
    }

    @Test
    void streamWaterIsExemptFromFlowingFluidsOnlyWithFlowingFluids() {
        assertTrue(with.output.contains("stream water protected from Flowing Fluids draining."), with.output);
        assertFalse(without.output.contains("Flowing Fluids"), without.output);
        // A bucket on the bank goes in by Flowing Fluids' amounts. The stream ran into the bank cell broken at 12 81 -4;
        // that cell is not the bucket's water, so nothing goes into it, where the game's bucket replaces it with water.
        assertTrue(with.after("pour 11 84 0").contains("flowing fluids places 8 of 8 water amounts"), with.output);
        String intoStream = with.after("pour 12 81 -4");
        assertTrue(intoStream.contains("flowing fluids places 0 of 8") && intoStream.contains("Block{pritavan:stream}"), intoStream);
        assertTrue(without.after("pour 12 81 -4").contains("Block{minecraft:water}"), without.output);
    }

    @Test
    void reTerraForgedRiverFlowIsStoredOnlyWithReTerraForged() {
        // The spawn chunks loaded before ReTerraForged's generator ran, so their river flow reached the mod through the
        // client's sweep (which re-meshes what it stores); with it stored, a column without a grid is no stream current.
        assertTrue(with.after("/streams trace").contains("streamCurrent=false"), with.output);
        assertTrue(without.after("/streams trace").contains("streamCurrent=true"), without.output);
    }
}
