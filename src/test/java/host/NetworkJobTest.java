/*
 * Makes two host runs on one world folder: the first ticks 200 so the spawn plates are traced and
 * written to the store, and the second, with a segment dump switched on, only quits. Both tests
 * read the shared static runs: one compares the first run's trace lines and segment counts with
 * what the second run reports, and one parses the second run's dump to check that stored segments
 * flow downhill to the sea or into a lake.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3: the plates the spawn chunks need are traced over the host's terrain and stored in the world
 * folder; a second run on the same world loads them from there (its -Dpritavan.segdump shows what the
 * store gave back, every segment of every plate).
 */
class NetworkJobTest {
    /**
     * Groups 1 to 6 capture start x, z, y and end x, z, y as printed; the widths are matched but
     * dropped.
     */
    private static final Pattern SEGMENT = Pattern.compile(
            "seg +\\d+ sys=\\S+ +chain=\\S+ +\\( *(\\S+), *(\\S+) y= *(\\S+) w= *\\S+\\) -> \\( *(\\S+), *(\\S+) y= *(\\S+) w= *\\S+\\)");
    /**
     * Groups 2 to 5 are the lake's x min, x max, z min and z max, all inclusive; group 1, the
     * level, is not used.
     */
    private static final Pattern LAKE = Pattern.compile("lake level=(-?\\d+) dig=\\d+ bbox=\\[(-?\\d+)\\.\\.(-?\\d+), (-?\\d+)\\.\\.(-?\\d+)\\]");
    /**
     * A segment whose end y is 63 or lower counts as reaching the sea.
     */
    private static final int SEA_LEVEL = 63;

    @TempDir
    static Path game;
    static HostRun first, second;

    @BeforeAll
    static void twoRunsOnOneWorld() throws Exception {
        first = HostRun.run(game, List.of("-Dhost.seed=3"), List.of(), "tick 200", "quit");
        second = HostRun.run(game, List.of("-Dhost.seed=3", "-Dpritavan.segdump=0,0,5000"), List.of(), "quit");
    }

    @Test
    void theSecondRunLoadsThePlatesTheFirstTracedFromTheStore() throws Exception {
        // The traced segment count for plate 0,0 is kept so it can be matched against the dumped
        // count below.
        Matcher traced = Pattern.compile("\\[SR-NETHASH] plate PlateKey\\[cx=0, cz=0] segs=(\\d+)").matcher(first.output);
        assertTrue(traced.find(), first.output);
        assertTrue(Files.size(game.resolve("world/pritavan/minecraft_overworld/r.0.0.srn")) > 0);
        // Every plate the first run traced must have no trace line in the second run, so it came
        // from the store.
        for (String line : first.lines("[SR-NETHASH]")) {
            assertTrue(second.lines("[SR-NETHASH] plate " + plate(line)).isEmpty(), plate(line) + " was traced again");
        }
        assertEquals(Integer.parseInt(traced.group(1)), dump("PlateKey[cx=0, cz=0]").size());
    }

    @Test
    void storedRiversRunDownhillAndEndInTheSeaOrALake() {
        for (String line : second.lines("(LOADED from store)")) {
            String plate = plate(line);
            List<String[]> segments = dump(plate);
            assertFalse(segments.isEmpty(), plate);
            Set<String> starts = new HashSet<>();
            for (String[] s : segments) {
                // s[5] is the end y and s[2] is the start y; an equal y passes, so flat segments
                // are allowed.
                assertTrue(Double.parseDouble(s[5]) <= Double.parseDouble(s[2]), () -> plate + " runs uphill: " + String.join(" ", s));
                // Keys are the printed text, so an end joins a start only if both print
                // identically, e.g. "12.5,-3.0".
                starts.add(s[0] + "," + s[1]);
            }
            List<int[]> lakes = new ArrayList<>();
            Matcher m = LAKE.matcher(block(plate));
            while (m.find()) lakes.add(new int[]{Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))});
            int mouths = 0;
            for (String[] s : segments) {
                // An end that is another segment's start continues downstream; only ends that
                // start nothing are mouths.
                if (starts.contains(s[3] + "," + s[4])) continue;
                double x = Double.parseDouble(s[3]), z = Double.parseDouble(s[4]);
                boolean inLake = lakes.stream().anyMatch(l -> x >= l[0] && x <= l[1] && z >= l[2] && z <= l[3]);
                assertTrue(Double.parseDouble(s[5]) <= SEA_LEVEL || inLake, () -> plate + " ends on dry land: " + String.join(" ", s));
                mouths++;
            }
            // A plate whose every end feeds another segment has no mouth and fails.
            assertTrue(mouths > 0, plate);
        }
    }

    /**
     * This returns the key through its first ']', e.g. "PlateKey[cx=0, cz=0]".
     */
    private static String plate(String line) {
        int at = line.indexOf("PlateKey[");
        return line.substring(at, line.indexOf(']', at) + 1);
    }

    /** The segments the second run's dump lists for the plate: x1, z1, y1, x2, z2, y2 as printed. */
    private static List<String[]> dump(String plate) {
        List<String[]> out = new ArrayList<>();
        Matcher m = SEGMENT.matcher(block(plate));
        while (m.find()) out.add(new String[]{m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6)});
        return out;
    }

    /**
     * This gives the text from the plate's dump header up to the next header or the end of the
     * output; a plate without a header fails here.
     */
    private static String block(String plate) {
        int start = second.output.indexOf("[SR-SEGDUMP] plate " + plate + " (LOADED from store)");
        assertTrue(start >= 0, plate);
        int end = second.output.indexOf("[SR-SEGDUMP] plate ", start + 1);
        return second.output.substring(start, end < 0 ? second.output.length() : end);
    }
}
