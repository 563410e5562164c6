package host;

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
 * Job 14: with forceBakedFluid the carver fills the stream beside the spawn (seed 3) with pritavan:stream;
 * it carries an item as water does, Frost Walker freezes it (ReplaceDiskMixin's retry), the ice melts back
 * into stream water with a flow (IceBlockMixin), it flows into an opened bank and its block animates; water
 * poured on a stream spills over it; in snowy land (seed 4, the stream beside the spawn at about -6, 25) it
 * freezes over at generation.
 */
class StreamWaterJobTest {
    @TempDir
    static Path game;
    static HostRun run;

    @BeforeAll
    static void play() throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/pritavan-common.toml"), "[behavior.otherMods]\nforceBakedFluid = true\n");
        run = HostRun.run(game, List.of("-Dhost.seed=3"), List.of(),
                "look 15 81 0", "summon item 13 -2", "tick 60", "frostwalk 16 -4", "break 16 81 -4",
                "break 11 81 0", "tick 10", "look 11 81 0", "quit");
    }

    @Test
    void theCarverPlacesStreamWaterThatCountsAsWater() {
        assertTrue(run.after("look 15 81 0").contains("Block{pritavan:stream}[level=0,flow="), run.output);
        Matcher m = Pattern.compile("\\[host\\] item at (\\S+) (\\S+) (\\S+)").matcher(run.after("tick 60"));
        assertTrue(m.find(), run.output);
        // Afloat in the stream (surface ~81.9) and carried downstream (-z) from z -1.5.
        assertTrue(Double.parseDouble(m.group(2)) > 81.0 && Double.parseDouble(m.group(3)) < -2.0, run.output);
        // In #minecraft:water, so the client's water voices hear it.
        assertTrue(run.after("tick 60").matches("(?s).*sounds started [1-9].*"), run.output);
    }

    @Test
    void frostWalkerFreezesStreamWaterAndTheIceMeltsBackIntoStreamWater() {
        assertTrue(run.after("frostwalk 16 -4").contains("at 16, 81, -4: Block{minecraft:frosted_ice}"), run.output);
        assertTrue(run.after("break 16 81 -4").contains("Block{pritavan:stream}[level=0,flow="), run.output);
    }

    @Test
    void waterPouredOnAStreamSpillsOverIt(@TempDir Path other) throws Exception {
        // Default config: the stream is plain water with a current. Spreading over water, which the game
        // stops one block out, goes on across the stream (FlowingFluidMixin's spill over water) once the
        // stream's flow grid is built (the first ticks give the prefetcher time for it).
        HostRun spill = HostRun.run(other, List.of("-Dhost.seed=3"), List.of(), "tick 60", "pour 15 82 0", "tick 40", "look 13 82 0", "quit");
        assertTrue(spill.after("look 13 82 0").contains("holding Fluid{minecraft:flowing_water}[falling=false,level=6]"), spill.output);
    }

    @Test
    void streamWaterInSnowyLandFreezesOverThoughItsColumnTakesTheWarmStreamBiome(@TempDir Path cold) throws Exception {
        // The top-layer freeze asks the biome (BiomeMixin counts stream water as water); the stamp comes after it.
        Files.createDirectories(cold.resolve("config"));
        Files.writeString(cold.resolve("config/pritavan-common.toml"),
                "[behavior.otherMods]\nforceBakedFluid = true\n[appearance.biomes]\nrebiomeStreams = 2\n");
        HostRun frozen = HostRun.run(cold, List.of("-Dhost.seed=4"), List.of(), "look -6 70 25", "color -6 70 25", "quit");
        assertTrue(frozen.after("look -6 70 25").contains("Block{minecraft:ice}"), frozen.output);
        assertTrue(frozen.after("color -6 70 25").contains("in pritavan:stream"), frozen.output);
    }

    @Test
    void streamWaterFlowsIntoAnOpenedBankAndItsBlockAnimates() {
        assertTrue(run.after("look 11 81 0").contains("holding Fluid{pritavan:flowing_stream}"), run.output);
        Matcher m = Pattern.compile("particles (\\d+) added").matcher(run.after("tick 60"));
        assertTrue(m.find() && Integer.parseInt(m.group(1)) > 0, run.output);
    }
}
