/*
 * Starts the example host once in a fresh temporary game folder on seed 3, sending only "quit",
 * and then checks its log for the mod's construction, each registry listing, both config names and
 * the payload. It also checks that loading created two config subfolders on disk.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the host constructs the mod, which registers its parts, configs and payload and seeds its config folders. */
class ModLoadTest {

    @Test
    void theModLoadsAndSeedsItsConfigFolders(@TempDir Path game) throws Exception {
        HostRun run = HostRun.run(game, List.of("-Dhost.seed=3"), List.of(), "quit");
        assertTrue(run.output.contains("[host] constructed dev.pritavan.neoforge.PritaVanNeoForge"), run.output);
        assertTrue(run.output.contains("PritaVan initializing"), run.output);
        // Each check takes the whole bracketed list, order included, so adding or renaming an
        // entry means editing the expected text.
        assertTrue(run.output.contains("registered minecraft:worldgen/feature: [pritavan:bank_rock, pritavan:bank_template, "
                + "pritavan:fallen_log, pritavan:river_carver, pritavan:river_flow, pritavan:snow_cleanup, "
                + "pritavan:stream_vegetation, pritavan:water_skin]"), run.output);
        assertTrue(run.output.contains("registered minecraft:fluid: [pritavan:flowing_stream, pritavan:stream]"), run.output);
        assertTrue(run.output.contains("registered minecraft:block: [pritavan:stream]"), run.output);
        assertTrue(run.output.contains("registered minecraft:particle_type: [pritavan:stream_bubble, pritavan:stream_foam, "
                + "pritavan:stream_leaf, pritavan:stream_splash, pritavan:stream_stick]"), run.output);
        assertTrue(run.output.contains("data-pack registries: [pritavan:bank_style, pritavan:bank_feature]"), run.output);
        assertTrue(run.output.contains("configs: [pritavan-common.toml, pritavan-client.toml]"), run.output);
        assertTrue(run.output.contains("payloads: [pritavan:flow_grid]"), run.output);
        // Only the folders' existence is checked here; no files inside them are read.
        assertTrue(Files.isDirectory(game.resolve("config/pritavan/bank_styles")), run.output);
        assertTrue(Files.isDirectory(game.resolve("config/pritavan/bank_features")), run.output);
    }
}
