package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/**
 * Job 7: one host run over two world folders in the same JVM (quit closes the first, the second opens).
 * C2ME is listed so chunk steps are deferred (the mod gates them only then); -Dpritavan.caldiag makes the
 * prefetcher log where each plate build starts ([SR-BUILDSTART]) and each deferred step ([SR-DEFER]).
 */
class PrefetchJobTest {
    @TempDir
    static Path game;
    static HostRun run;
    static String first, teleport, ticks, second;

    @BeforeAll
    static void twoWorlds() throws Exception {
        run = HostRun.run(game, List.of("-Dhost.seed=3", "-Dhost.mods=c2me", "-Dpritavan.caldiag=true"),
                List.of(game.resolve("w1").toString(), game.resolve("w2").toString()),
                "tp 6000 0", "tick 300", "tick 300", "tick 300", "quit", "tick 40");
        String out = run.output;
        int open2 = out.indexOf("[host] opening world " + game.resolve("w2"));
        first = out.substring(0, open2);
        teleport = run.after("tp 6000 0");
        ticks = out.substring(out.indexOf("> tick 300"), out.indexOf("> quit"));
        second = out.substring(open2);
    }

    @Test
    void aTeleportBuildsTheLandingPlatesOnTheUrgentPool() {
        assertTrue(teleport.contains("[SR-BUILDSTART] plate (7,0) on pritavan-urgent"), teleport);
    }

    @Test
    void serverTicksBuildPlatesAroundThePlayerAhead() {
        assertTrue(ticks.contains("on pritavan-prefetch"), ticks);
    }

    @Test
    void theSecondWorldIsGatedAndBuiltLikeTheFirst() {
        assertTrue(first.contains("[SR-DEFER] chunk"), first);
        assertTrue(second.contains("[SR-DEFER] chunk"), second);
        assertEquals(shape(first), shape(second));
        assertTrue(Files.exists(game.resolve("w2/pritavan/minecraft_overworld/r.0.0.srn")));
        // The first world's queued work around (6000, 0) was dropped when it stopped.
        assertFalse(Pattern.compile("\\[SR-BUILDSTART] plate \\([5-9],").matcher(second).find(), second);
    }

    @Test
    void autotraceGeneratesTracesAndHaltsTheServer(@TempDir Path dir) throws Exception {
        HostRun traced = HostRun.run(dir, List.of("-Dhost.seed=3", "-Dpritavan.autotrace=10,0"), List.of(), "tick 5");
        assertTrue(traced.output.contains("[SR-AUTOTRACE] generated 25 chunks"), traced.output);
        assertTrue(traced.output.contains("=== STREAM TRACE (10,"), traced.output);
        assertTrue(traced.output.contains("[SR-AUTOTRACE] diagnostics complete; halting server"), traced.output);
        assertTrue(traced.output.contains("[host] world closed while starting"), traced.output);
    }

    private static String shape(String world) {
        Matcher m = Pattern.compile("\\[SR-NETHASH] plate PlateKey\\[cx=0, cz=0] segs=\\d+ lakes=\\d+ shape=(\\w+)").matcher(world);
        assertTrue(m.find(), world);
        return m.group(1);
    }
}
