/*
 * Tests ConfigMigration.migrate on a pritavan-common.toml in a temporary folder: an old-layout
 * file keeps its values under renamed keys and tables, and a new-layout file is left byte for
 * byte.
 */
package dev.pritavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigMigrationTest {

    @Test
    void oldKeysMoveToTheNewLayoutAndThePlateSizeBecomesAWatershedSize(@TempDir Path dir) throws Exception {
        Path common = dir.resolve("pritavan-common.toml");
        // The old text mixes a top-level key, three old tables and a [behavior] table, with
        // vanillaWaterFlow set differently in [behavior] and [water].
        Files.writeString(common, """
                generateStreams = false
                [performance]
                qualityPreset = "HIGH"
                plateSize = 1024
                [appearance]
                lakeMinArea = 77
                [behavior]
                vanillaWaterFlow = true
                [water]
                vanillaWaterFlow = false
                """);
        ConfigMigration.migrate(dir);
        String out = Files.readString(common);
        assertTrue(out.contains("generateStreams = false"), out);
        assertTrue(out.contains("lakeMinArea = 77"), out);
        assertTrue(out.contains("terrainAccuracyLevel = \"HIGH\""), out);
        // Only the key is checked here, not the size converted from plateSize 1024.
        assertTrue(out.contains("watershedSize = "), out);
        // The value already at the new key wins; the emptied old tables are gone.
        assertTrue(out.contains("vanillaWaterFlow = true"), out);
        assertFalse(out.contains("[performance]") || out.contains("[water]"), out);
    }

    @Test
    void aFileAlreadyInTheNewLayoutIsLeftAlone(@TempDir Path dir) throws Exception {
        Path common = dir.resolve("pritavan-common.toml");
        String text = "[planning]\n\tgenerateStreams = true\n";
        Files.writeString(common, text);
        ConfigMigration.migrate(dir);
        // The comparison is exact, so even a change of whitespace or tab indentation fails.
        assertEquals(text, Files.readString(common));
    }
}
