package host;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 21: structures are kept off streams (seed 3: the stand-in village nearest spawn would stand on the stream). */
class KeepOutJobTest {
    @TempDir
    static Path withoutStreams;
    @TempDir
    static Path withStreams;
    static HostRun off;
    static HostRun on;

    private static final Pattern LOCATED = Pattern.compile("The nearest minecraft:village_plains is at \\[(-?\\d+), ~, (-?\\d+)]");

    @BeforeAll
    static void run() throws Exception {
        Files.createDirectories(withoutStreams.resolve("config"));
        Files.writeString(withoutStreams.resolve("config/pritavan-common.toml"), "[planning]\n\tgenerateStreams = false\n\tgenerateLakes = false\n");
        off = HostRun.run(withoutStreams, List.of("-Dhost.seed=3"), List.of(), "/locate structure minecraft:village_plains", "quit");
        on = HostRun.run(withStreams, List.of("-Dhost.seed=3"), List.of(), "/locate structure minecraft:village_plains", "/streams map 48", "quit");
    }

    @Test
    void aVillageWhoseFootprintCrossesTheStreamIsNotStarted() {
        Matcher bare = LOCATED.matcher(off.output);
        assertTrue(bare.find(), off.output);
        int x = Integer.parseInt(bare.group(1)), z = Integer.parseInt(bare.group(2));
        // With streams on, the stream runs through that village's 24-block box ...
        Matcher segment = Pattern.compile(" seg \\d+ \\| \\((-?\\d+),(-?\\d+)\\)").matcher(on.after("/streams map 48"));
        boolean crosses = false;
        while (segment.find()) {
            crosses |= Math.abs(Integer.parseInt(segment.group(1)) - x) <= 11 && Math.abs(Integer.parseInt(segment.group(2)) - z) <= 11;
        }
        assertTrue(crosses, on.after("/streams map 48"));
        // ... so the nearest village is another one.
        Matcher kept = LOCATED.matcher(on.output);
        assertTrue(kept.find(), on.output);
        assertNotEquals(bare.group(), kept.group());
    }
}
