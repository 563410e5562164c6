package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the host constructs the mod, which registers its parts and seeds its config folders. */
class ModLoadTest {

    @Test
    void theModLoadsAndSeedsItsConfigFolders(@TempDir Path game) throws Exception {
        HostRun run = HostRun.run(game, List.of("-Dhost.seed=3"), List.of(), "quit");
        assertTrue(run.output.contains("[host] constructed dev.pritavan.neoforge.PritaVanNeoForge"), run.output);
        assertTrue(run.output.contains("PritaVan initializing"), run.output);
        assertTrue(Files.isDirectory(game.resolve("config/pritavan/bank_styles")), run.output);
        assertTrue(Files.isDirectory(game.resolve("config/pritavan/bank_features")), run.output);
    }
}
