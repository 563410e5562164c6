/*
 * Starts one seed-3 host run, shared by both tests, that types config and then quit; one test
 * reads the loading-screen notice from the whole output, the other reads the screen text printed
 * after config.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 20 and 24: the notice on the level loading screen, and the config screen from the mod list. */
class ScreensJobTest {
    @TempDir
    static Path game;
    static HostRun run;

    @BeforeAll
    static void run() throws Exception {
        run = HostRun.run(game, List.of("-Dhost.seed=3"), List.of(), "config", "quit");
    }

    @Test
    void theLoadingScreenShowsTheNoticeWhilePlatesBuild() {
        // The trailing '[' is part of the match, so the notice must be followed by its bracketed
        // part, not just appear as text.
        assertTrue(run.output.contains("is weaving your waterways... ["), run.output);
    }

    @Test
    void theModListOpensTheConfigurationScreenForBothConfigs() {
        assertTrue(run.after("config").contains("[host] config screen net.neoforged.neoforge.client.gui.ConfigurationScreen "
                + "\"pritavan configuration\": [common settings (pritavan-common.toml), client settings (pritavan-client.toml), Done]"),
                run.output);
    }
}
