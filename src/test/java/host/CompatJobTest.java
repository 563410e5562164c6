package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 22: the host counts the other mods in -Dhost.mods as loaded (their stand-in classes exist only
 * then); each compat path runs in the run that lists them and stays off in the one that does not.
 */
class CompatJobTest {
    private static final String MODS = "distanthorizons,sable,dynamictrees,flowing_fluids,particular,effective,"
            + "physicsmod,create,iris,reterraforged";

    @TempDir
    static Path game, plain;
    static HostRun with, without;

    @BeforeAll
    static void runs() throws Exception {
        with = HostRun.run(game, List.of("-Dhost.seed=3", "-Dhost.mods=" + MODS), List.of(), "look 14 81 0", "pump 14 81 0", "summon sable 14 0",
                "pour 11 84 0", "break 12 81 -4", "tick 40", "pour 12 81 -4", "/streams trace");
        without = HostRun.run(plain, List.of("-Dhost.seed=3"), List.of(), "look 14 81 0", "break 12 81 -4", "tick 10", "pour 12 81 -4",
                "/streams trace", "quit");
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
    void dynamicTreesAreKeptOutOfLakesOnlyWithDynamicTrees() {
        assertTrue(with.output.contains("Dynamic Trees is installed; its trees will not be planted inside this mod's lakes."), with.output);
        assertFalse(without.output.contains("Dynamic Trees"), without.output);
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
