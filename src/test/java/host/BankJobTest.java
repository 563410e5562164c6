/*
 * Runs the host twice on seed 3 over identical style and feature folders; the second run adds a
 * common config setting bankFeatures to 0 and only maps. Both runs happen once before all tests,
 * and the tests read the captured console output after a given command line.
 */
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

/** Job 5: a bank style and bank features from the config folders dress and plant the seed-3 stream's banks, as bankFeatures allows. */
class BankJobTest {
    @TempDir
    static Path game;
    @TempDir
    static Path noScenery;
    static HostRun run;
    static HostRun off;

    @BeforeAll
    static void run() throws Exception {
        folders(game);
        // The teleport comes first, so the trace and the 48-block map are taken beside the stream.
        run = HostRun.run(game, List.of("-Dhost.seed=3"), List.of(), "tp 15 0", "/streams trace", "/streams map 48", "quit");
        // The same folders with bank features placed nowhere (bankFeatures = 0).
        folders(noScenery);
        Files.writeString(noScenery.resolve("config/pritavan-common.toml"), "[appearance.banks]\n\tbankFeatures = 0\n");
        off = HostRun.run(noScenery, List.of("-Dhost.seed=3"), List.of(), "/streams map 48", "quit");
    }

    /**
     * The parameter shadows the static field game, so the same four files go into whichever folder
     * is passed.
     */
    private static void folders(Path game) throws Exception {
        Path styles = Files.createDirectories(game.resolve("config/pritavan/bank_styles"));
        Path features = Files.createDirectories(game.resolve("config/pritavan/bank_features"));
        // A mistyped style, read first, is reported and skipped; the next one still loads.
        Files.writeString(styles.resolve("a_mistyped.json"), "{\"tags\": [\"minecraft:is_overworld\"], \"bed\": \"minecraft:claay\"}");
        Files.writeString(styles.resolve("sandy.json"),
                "{\"tags\": [\"minecraft:is_overworld\"], \"bed\": \"minecraft:clay\", \"waterline\": \"minecraft:sand\"}");
        Files.writeString(features.resolve("stones.json"),
                "{\"features\": [\"pritavan:bank_template\"], \"tags\": [\"minecraft:is_overworld\"]}");
        Files.writeString(features.resolve("rocks_and_logs.json"),
                "{\"features\": [\"pritavan:bank_rock\", \"pritavan:fallen_log_a\"], \"tags\": [\"minecraft:is_overworld\"]}");
    }

    @Test
    void theConfigStyleDressesTheChannel() {
        assertTrue(run.output.contains("Stream bank override a_mistyped.json failed to parse"), run.output);
        // Of the two style files only sandy.json loads, so the count is 1.
        assertTrue(run.output.contains("Loaded 1 stream bank override(s)"), run.output);
        // The shallow channel floor takes the style's waterline block (the ground there was grass over dirt).
        String trace = run.after("/streams trace");
        assertTrue(trace.contains("[SR-FLORA] in stream channel: true"), trace);
        assertTrue(trace.contains("floor block: minecraft:sand "), trace);
    }

    @Test
    void theConfigBankFeaturesArePlantedOnTheBanks() {
        assertTrue(run.output.contains("Loaded 2 custom bank feature(s)"), run.output);
        String map = run.after("/streams map 48");
        assertTrue(map.contains("entries=2"), map);
        Matcher survival = Pattern.compile("survival: (\\d+) placements within 48 blocks, (\\d+)% of their blocks still standing").matcher(map);
        // find() is tested first, so group() never runs on a failed match; the test needs at least
        // one placement and over half of its blocks still standing, e.g. 12 placements at 80%
        // passes.
        assertTrue(survival.find() && Integer.parseInt(survival.group(1)) > 0 && Integer.parseInt(survival.group(2)) > 50, map);
        assertTrue(Pattern.compile("near=\\{[^}]*stream=\\d+").matcher(map).find(), map);
        // The feature files name pritavan placed features, and none may be reported unknown.
        assertFalse(run.output.contains("references unknown placed feature"), run.output);
    }

    @Test
    void bankFeaturesZeroPlantsNone() {
        String map = off.after("/streams map 48");
        assertTrue(off.output.contains("Loaded 2 custom bank feature(s)"), off.output);
        // The feature files still load in this run; with bankFeatures = 0 the planting scope is 0,
        // so nothing is journaled.
        assertTrue(map.contains("scope=0"), map);
        assertTrue(map.contains("survival: no journaled placements"), map);
    }
}
