package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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
 * Jobs 4 (river carving) and 6 (snow, skin, flow features), and the engine taking its config: seed 3 has
 * a stream at about x=15, z=0 that ends in the sea near x=61, z=-104.
 */
class CarvingJobTest {
    @TempDir
    static Path defaults;
    @TempDir
    static Path changed;
    static HostRun plain;
    static HostRun tuned;

    private static final String[] LINES = {"/streams map 48", "tp 15 0", "/streams trace", "tp 70 -112", "/streams trace", "quit"};

    @BeforeAll
    static void run() throws Exception {
        plain = HostRun.run(defaults, List.of("-Dhost.seed=3"), List.of(), LINES);
        // Hydraulics off (the engine's config) and banks skinned on ocean shores too (the water skin's level).
        Files.createDirectories(changed.resolve("config"));
        Files.writeString(changed.resolve("config/pritavan-common.toml"), """
                [appearance.channel]
                	widthFollowsSlope = 0.0
                	widthFollowsClimate = 0.0
                	widthVariation = 0.0
                	depthFollowsTerrain = 0.0
                	bendAsymmetry = 0.0
                	channelBars = 0.0
                	deltaMouths = 0.0
                [appearance.banks]
                	allWaterBanks = 2
                """);
        tuned = HostRun.run(changed, List.of("-Dhost.seed=3"), List.of(), LINES);
    }

    /** The trace the run printed after teleporting to x, z. */
    private static String traceAt(HostRun run, String tp) {
        String from = run.output.substring(run.output.indexOf("> " + tp + "\n"));
        int trace = from.indexOf("> /streams trace\n");
        int next = from.indexOf("\n> ", trace + 1);
        return from.substring(trace, next < 0 ? from.length() : next);
    }

    @Test
    void theCarverLeavesStreamWaterInAChannelCutBelowTheGroundWithBanksEitherSide() throws Exception {
        String trace = traceAt(plain, "tp 15 0");
        Matcher centre = Pattern.compile("d= 0 \\(15,0\\) grade=(\\d+) g=(\\d+)").matcher(trace);
        assertTrue(centre.find(), trace);
        assertTrue(Integer.parseInt(centre.group(1)) < Integer.parseInt(centre.group(2)), "water below the former ground: " + centre.group());
        // The cross-section of placed blocks: water in the channel, solid banks on both sides of it.
        assertTrue(Pattern.compile("(?m)^y \\d+ #+[o~]{3,}#+$").matcher(trace).find(), trace);
        assertTrue(trace.contains("[SR-FLORA] in stream channel: true"), trace);
        String map = plain.after("/streams map 48");
        assertTrue(Pattern.compile("(?m)^  z +-?\\d+ .*#+\\d+#+").matcher(map).find(), map);
        // The chunk's plans and flow tiles were kept: the carve tile under the channel has its surface and bed.
        assertTrue(Pattern.compile("carve tile: dir=\\(-?\\d+, -?\\d+\\) surface=81 bed=\\d+").matcher(trace).find(), trace);
        assertTrue(stored(defaults, ".srt") > 0 && stored(defaults, ".srn") > 0, "flow tiles and networks on disk");
    }

    @Test
    void theFeaturesSkinWaterRebiomeStreamsAndStoreTheFlowField() throws Exception {
        // Water skin: an ocean-shore floor keeps its dirt unless ocean shores are skinned (allWaterBanks = 2).
        assertTrue(traceAt(plain, "tp 70 -112").contains("floor block: minecraft:dirt "), traceAt(plain, "tp 70 -112"));
        assertTrue(traceAt(tuned, "tp 70 -112").contains("floor block: minecraft:gravel "), traceAt(tuned, "tp 70 -112"));
        // Snow cleanup's re-biome pass stamped the stream cells.
        Matcher stamps = Pattern.compile("stampedOK=(\\d+) SHOULD-STAMP-BUT-LAND=(\\d+)").matcher(plain.after("/streams map 48"));
        assertTrue(stamps.find() && Integer.parseInt(stamps.group(1)) > 0, plain.after("/streams map 48"));
        assertEquals("0", stamps.group(2));
        // River flow: the current field of the stream's region (it builds in the background) is stored with the world.
        assertTrue(Files.isRegularFile(defaults.resolve("world/pritavan/minecraft_overworld/f.0.0.srf")), "flow field of region 0, 0 on disk");
    }

    @Test
    void aChangedHydraulicsOptionChangesTheNetworkTheEngineBuilds() {
        List<String> before = segments(plain), after = segments(tuned);
        assertTrue(before.size() > 20, plain.after("/streams map 48"));
        assertEquals(before.size(), after.size());
        assertNotEquals(before, after);
    }

    private static List<String> segments(HostRun run) {
        return run.after("/streams map 48").lines().filter(l -> l.contains(" seg ")).toList();
    }

    private static long stored(Path game, String suffix) throws Exception {
        try (Stream<Path> files = Files.list(game.resolve("world/pritavan/minecraft_overworld"))) {
            return files.filter(f -> f.toString().endsWith(suffix)).count();
        }
    }
}
