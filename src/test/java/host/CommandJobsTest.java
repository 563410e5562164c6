/*
 * Runs one host session over a world seeded with hand-written region files and opened twice,
 * typing the /streams commands during the first open. Setup splits the output at the last "[host]
 * opening world" into the two opens; the tests then check each command's reply, the regen wipe in
 * the region headers, the census guard and the one-time welcome.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 8 to 13: the /streams commands typed by the operator, and the welcome, over two opens of the
 * same world (the second applies the regen mark at boot and sends no second welcome).
 */
class CommandJobsTest {
    @TempDir
    static Path game;
    static HostRun run;
    static String firstOpen;
    static String secondOpen;

    @BeforeAll
    static void run() throws Exception {
        Path world = game.resolve("world");
        // Region files as the game saved them: every chunk of the four regions around 0, 0 present.
        for (String region : List.of("r.0.0", "r.-1.0", "r.0.-1", "r.-1.-1")) {
            // Each .mca gets only its 8 KiB header: 1024 location ints, then 1024 timestamps
            // starting at byte 4096.
            Path file = Files.createDirectories(world.resolve("region")).resolve(region + ".mca");
            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
                // A location packs the sector offset above the low byte and the sector count in
                // it: slot 0 gives (2 << 8) | 1 = 513, so every slot is non-zero and a wiped one
                // shows as 0.
                for (int slot = 0; slot < 1024; slot++) raf.writeInt((2 + slot) << 8 | 1);
                for (int slot = 0; slot < 1024; slot++) raf.writeInt(1000 + slot);
            }
        }
        // caldiag logs each river-current field built, so the map waits for the one around (0,0).
        run = HostRun.run(game, List.of("-Dhost.seed=3", "-Dpritavan.caldiag"), List.of(world.toString(), world.toString()),
                "/streams trace", "tick 20", "@await Built river-flow field (0, 0)", "/streams map 16", "/streams map", "/streams map 4",
                "/streams regen 2", "/streams regen 1", "/streams regen 1", "/streams regen 9",
                "/streams client", "tick 2", "/streams census 32", "/streams census 32", "/streams census", "tick 100",
                "quit", "tick 1");
        // lastIndexOf finds the second opening, so firstOpen holds everything before it.
        int reopen = run.output.lastIndexOf("[host] opening world");
        firstOpen = run.output.substring(0, reopen);
        secondOpen = run.output.substring(reopen);
    }

    @Test
    void traceWritesTheColumnTraceToTheLog() {
        String out = run.after("/streams trace");
        for (String part : List.of("=== PERCH DIAG column", "=== STREAM TRACE", "=== STREAM SUPER TRACE",
                "[SR-FLOWCELL] ==== current at (0, ", "[SR-FLORA] VERDICT", "Full column trace for (0, 0) written to the server log.")) {
            assertTrue(out.contains(part), part + " missing in\n" + out);
        }
    }

    @Test
    void mapWritesSegmentWaterTintAndCurrentMaps() {
        String out = run.after("/streams map 16");
        for (String part : List.of("=== STREAM SEGMENT MAP @ (0,0) radius 16", "[SR-WATERMAP] ==== attribution around (0,0) r=1 chunks",
                "[SR-TINTMAP] 3x3 chunks at (0,0)", "[SR-FLOWMAP] river currents around (0,0)", "radius 16 written to the server log.")) {
            assertTrue(out.contains(part), part + " missing in\n" + out);
        }
        // Without a radius: 48, and the water map spans 48 / 16 = 3 chunks around.
        String byDefault = run.after("/streams map");
        assertTrue(byDefault.contains("radius 48") && byDefault.contains("attribution around (0,0) r=3 chunks"), byDefault);
    }

    @Test
    void badCommandLinesAreRefused() {
        // 4 lies under the map's minimum radius of 8, 9 over regen's maximum of 6, and census
        // needs its radius.
        assertTrue(run.after("/streams map 4").contains("Integer must not be less than 8, found 4"), run.output);
        assertTrue(run.after("/streams regen 9").contains("Integer must not be more than 6, found 9"), run.output);
        assertTrue(run.after("/streams census").contains("Unknown or incomplete command"), run.output);
    }

    @Test
    void regenMarksOnlyOnceConfirmedAndTheNextOpenWipesTheMarkedChunks() throws IOException {
        assertTrue(run.after("/streams regen 2").contains("Run the same command again within 30 seconds to confirm."), run.output);
        // Splitting at the next two prompts leaves the first regen 1 reply in ones[0] and the
        // second in ones[1].
        String[] ones = firstOpen.substring(firstOpen.indexOf("> /streams regen 1")).split("\n> ", 3);
        // Another radius is another request: it asks again instead of confirming the first.
        assertTrue(ones[0].contains("PERMANENTLY regenerate the 3x3 chunks"), ones[0]);
        assertTrue(ones[1].contains("Marked the 3x3 chunks around (0, 0) for regeneration."), ones[1]);
        // Radius 1 marks the 3x3 around chunk 0, 0, hence 9 chunks.
        assertTrue(secondOpen.contains("[SR-REGEN] wiped 9 chunk(s) for regeneration; carve trace armed at (0,0) r=24"), secondOpen);
        assertTrue(secondOpen.contains("[SR-CARVETRACE]"), secondOpen);
        assertFalse(Files.exists(game.resolve("world/pritavan/regen_pending.txt")));
        // Chunks -32 to 31 per axis cover exactly the four seeded regions, as cx >> 5 is -1 or 0;
        // only the 3x3 marked chunks must read 0 in both tables, e.g. cx = -2, cz = 0 is slot 30
        // of r.-1.0 and keeps 8193 and 1030.
        for (int cx = -32; cx < 32; cx++) {
            for (int cz = -32; cz < 32; cz++) {
                int slot = (cx & 31) + (cz & 31) * 32;
                boolean marked = Math.abs(cx) <= 1 && Math.abs(cz) <= 1;
                try (RandomAccessFile raf = new RandomAccessFile(game.resolve("world/region/r." + (cx >> 5) + "." + (cz >> 5) + ".mca").toFile(), "r")) {
                    raf.seek(slot * 4L);
                    assertEquals(marked ? 0 : (2 + slot) << 8 | 1, raf.readInt(), "location of chunk " + cx + ", " + cz);
                    raf.seek(4096 + slot * 4L);
                    assertEquals(marked ? 0 : 1000 + slot, raf.readInt(), "timestamp of chunk " + cx + ", " + cz);
                }
            }
        }
    }

    @Test
    void clientLogsItsAudioSummaryAndTintMap() {
        // Both outputs are searched together, so each line may appear after either command.
        String out = run.after("/streams client") + run.after("tick 2");
        assertTrue(out.contains("[to Operator] ambience volume: 1.00") && out.contains("Client tint map written to the log."), out);
        assertTrue(out.contains("[SR-TINTCLIENT] around cell"), out);
    }

    @Test
    void censusRunsAndReportsAndASecondOneIsRefusedMeanwhile() {
        // With the same split, runs[0] holds the first census reply and runs[1] the second.
        String[] runs = firstOpen.substring(firstOpen.indexOf("> /streams census 32")).split("\n> ", 3);
        assertTrue(runs[0].contains("Perch census started (64x64 blocks around 0, 0)"), runs[0]);
        assertTrue(runs[1].contains("A perch census is already running."), runs[1]);
        assertTrue(firstOpen.contains("=== PERCH CENSUS COMPLETE: 64x64 blocks around (0,0) ==="), firstOpen);
    }

    @Test
    void theWelcomeIsSentOnceForTheWorld() {
        // The leading newline requires the message to open a line.
        assertTrue(firstOpen.contains("\nRivers and streams are now weaving"), firstOpen);
        assertFalse(secondOpen.contains("Rivers and streams are now weaving"), secondOpen);
    }
}
