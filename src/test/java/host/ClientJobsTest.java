package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * Jobs 16-19 on the integrated client, by the stream beside the spawn (seed 3): flow grids synced and
 * dropped with their chunks, stream particles within their budget, water voices at the client's volume, and the stream
 * biome (rebiomeStreams 2) tinted like the land around it.
 */
class ClientJobsTest {
    @TempDir
    static Path game;
    static HostRun run;

    @BeforeAll
    static void play() throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/pritavan-common.toml"), "[appearance.biomes]\nrebiomeStreams = 2\n");
        Files.writeString(game.resolve("config/pritavan-client.toml"), "[sound]\nwaterAmbience = 0.5\n");
        run = HostRun.run(game, List.of("-Dhost.seed=3"), List.of(),
                "tp 12 0", "tick 40", "color 15 81 0", "color 0 85 -10", "/streams client",
                "tp 300 300", "tick 1", "tp 12 0", "tick 2", "quit");
    }

    /** A count of the client summary printed after a console line, e.g. "sounds started (\\d+)". */
    static int count(String consoleLine, String regex) {
        Matcher m = Pattern.compile(regex).matcher(run.after(consoleLine));
        assertTrue(m.find(), run.output);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void flowGridsReachTheClientAndGoWithTheirChunks() {
        assertTrue(count("tick 40", "sections re-meshed (\\d+)") > 0, run.output);
        // Back from afar, the chunks come again: their grids were dropped on unload, so they count as new.
        assertTrue(count("tick 2", "sections re-meshed (\\d+)") > 0, run.output);
    }

    @Test
    void streamParticlesAppearNearTheStream() {
        assertTrue(count("tick 40", "particles (\\d+) added") > 0, run.output);
    }

    @Test
    void noStreamParticlesPastABudgetOfNone(@TempDir Path other) throws Exception {
        // Stream blocks (forceBakedFluid) animate and the scanner probes, but the budget is 0 a tick.
        Files.createDirectories(other.resolve("config"));
        Files.writeString(other.resolve("config/pritavan-common.toml"), "[behavior.otherMods]\nforceBakedFluid = true\n");
        Files.writeString(other.resolve("config/pritavan-client.toml"), "[particles]\nmaxStreamParticlesPerTick = 0\n");
        HostRun none = HostRun.run(other, List.of("-Dhost.seed=3"), List.of(), "tp 12 0", "tick 40", "quit");
        assertTrue(none.after("tick 40").contains("particles 0 added"), none.output);
    }

    @Test
    void waterVoicesPlayAtTheClientVolume() {
        assertTrue(count("tick 40", "sounds started (\\d+)") > 0, run.output);
        String audio = run.after("/streams client");
        assertTrue(audio.contains("ambience volume: 0.50"), audio);
        Matcher m = Pattern.compile("actual (\\d\\.\\d+)  playing").matcher(audio);
        int playing = 0;
        while (m.find()) {
            playing++;
            double v = Double.parseDouble(m.group(1));
            assertTrue(v > 0.0 && v <= 0.5, audio);
        }
        assertTrue(playing > 0, audio);
    }

    @Test
    void theStreamBiomeTakesTheColoursOfTheLandAroundIt() {
        String stream = run.after("color 15 81 0"), land = run.after("color 0 85 -10");
        assertTrue(stream.contains(" in pritavan:stream:") && land.contains(" in minecraft:forest:"), run.output);
        assertEquals(land.substring(land.indexOf(": water")), stream.substring(stream.indexOf(": water")), run.output);
    }
}
