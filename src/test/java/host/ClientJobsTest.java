package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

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
        return count(run, consoleLine, regex);
    }

    static int count(HostRun in, String consoleLine, String regex) {
        Matcher m = Pattern.compile(regex).matcher(in.after(consoleLine));
        assertTrue(m.find(), in.output);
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
    void rainHoldsTheSprayToAQuarterOfItsCap(@TempDir Path other) throws Exception {
        // Water poured in the air falls to the ground before the operator; in clear weather the spray meets its cap of 16 a tick.
        // The rain's 40 ticks end with the 40th server tick, before the client's: 39 client ticks in the rain.
        Files.createDirectories(other.resolve("config"));
        Files.writeString(other.resolve("config/pritavan-client.toml"), "[particles]\nmaxStreamParticlesPerTick = 16\nstreamParticleScanRadius = 24\n");
        HostRun fall = HostRun.run(other, List.of("-Dhost.seed=3"), List.of(), "tp 12 0", "pour 14 86 8", "tick 60", "tick 40",
                "/weather rain 40", "tick 39", "tick 20", "quit");
        int[] added = Stream.of("tick 60", "tick 40", "tick 39", "tick 20").mapToInt(w -> count(fall, w, "particles (\\d+) added")).toArray();
        double clear = (added[1] - added[0]) / 40.0, rain = (added[2] - added[1]) / 39.0, clearAgain = (added[3] - added[2]) / 20.0;
        assertTrue(clear >= 14 && rain / clear > 0.2 && rain / clear < 0.4, fall.output);
        assertTrue(clearAgain >= 14, fall.output);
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
