package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 2: config files in the old layout are migrated at start, their values reach the engine through
 * Services.PLATFORM, advanced.properties overrides are read, and an edit of the file while the game
 * runs is loaded again (ModConfigEvent.Reloading) and refreshes the hot flags.
 */
class ConfigJobTest {
    @TempDir
    static Path game;
    static HostRun run;
    static String before;
    static String after;

    @BeforeAll
    static void run() throws Exception {
        Path config = Files.createDirectories(game.resolve("config/pritavan"));
        Files.writeString(config.resolveSibling("pritavan-common.toml"), """
                welcomeMessage = false
                [appearance]
                underwaterFlora = 2
                underwaterFloraPercent = 40
                [water]
                vanillaWaterFlow = false
                flowVanillaRivers = true
                [behavior]
                flowVanillaRivers = false
                [performance]
                qualityPreset = "LOW"
                plateSize = 600
                """);
        Files.writeString(config.resolveSibling("pritavan-client.toml"), "loadingNotice = false\n");
        Files.writeString(config.resolve("advanced.properties"), "gridSpacing=24\nprefetchRadius=9\n");
        Path common = config.resolveSibling("pritavan-common.toml");
        run = HostRun.run(game, List.of("-Dhost.seed=3"), List.of(), "> tick 100", () -> edit(common),
                "/streams trace", "tick 100", "/streams trace", "quit");
        int second = run.output.lastIndexOf("> /streams trace");
        before = run.output.substring(run.output.indexOf("> /streams trace"), second);
        after = run.output.substring(second);
    }

    /** The user edits the common file while the game runs. */
    private static void edit(Path file) {
        try {
            Files.writeString(file, Files.readString(file).replace("vanillaWaterFlow = false", "vanillaWaterFlow = true"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void oldKeysAreMovedAtStartAndTheirValuesReachTheEngine() throws IOException {
        assertTrue(run.output.contains("moved 6 setting(s) in pritavan-common.toml to the 2.14 layout"), run.output);
        assertTrue(run.output.contains("moved 1 setting(s) in pritavan-client.toml"), run.output);
        String common = Files.readString(game.resolve("config/pritavan-common.toml"));
        assertTrue(common.contains("[appearance.banks]") && common.contains("underwaterFloraPercent = 40"), common);
        assertFalse(common.contains("[water]") || common.contains("[performance]"), common);
        // The retired preset becomes the accuracy level, the plate size the nearest watershed size.
        assertTrue(common.contains("terrainAccuracyLevel = \"LOW\"") && common.contains("watershedSize = \"BLOCKS_512\""), common);
        assertTrue(before.contains("underwaterFlora level = 2 (need >= 2 for streams, 3 for all water) | percent = 40"), before);
        // The value already at the new key wins over the old one.
        assertTrue(before.contains("vanillaWaterFlow=false flowVanillaRivers=false"), before);
        assertFalse(run.output.contains("Rivers and streams are now weaving"), "welcome sent though switched off");
        assertFalse(run.output.contains("is weaving your waterways"), "notice drawn though switched off");
    }

    @Test
    void advancedPropertiesOverrideThePreset() {
        assertTrue(run.output.contains("preset override gridSpacing=24"), run.output);
        assertTrue(run.output.contains("preset override prefetchRadius=9 is outside 0..3 -- using 3"), run.output);
        assertTrue(run.output.contains("cells, spacing 24,"), run.output);
    }

    @Test
    void aSettingLeftOutIsWrittenWithItsDocumentedDefault() throws IOException {
        // Mode 1 is the Physics Mod default; mode 3 would need forceBakedFluid, which is off by default.
        String common = Files.readString(game.resolve("config/pritavan-common.toml"));
        assertTrue(common.contains("physicsModWater = 1"), common);
    }

    @Test
    void anEditWhileRunningIsReloadedAndRefreshesTheHotFlags() {
        assertTrue(after.contains("vanillaWaterFlow=true flowVanillaRivers=false"), after);
    }
}
