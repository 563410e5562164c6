package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 23: one host run with the diagnostic switches on, ticking (35 s at 20 ticks a second) for longer than the frame report's
 * 30 s warm-up; each switch's report appears in the log.
 */
class DiagnosticsJobTest {
    @TempDir
    static Path game;
    static HostRun run;

    @BeforeAll
    static void diagnosedRun() throws Exception {
        run = HostRun.run(game, List.of("-Dhost.seed=3", "-Dpritavan.memreport=10", "-Dpritavan.stalltrace",
                "-Dpritavan.framediag=true", "-Dpritavan.harness=fly", "-Dpritavan.raindiag=true",
                "-Dpritavan.raindiag.warmup=1", "-Dpritavan.raindiag.phase=3", "-Dpritavan.raindiag.settle=1",
                "-Dpritavan.raindiag.cycles=1", "-Dpritavan.raindiag.tp=24,90,8,135,20", "-Dpritavan.harnessclimb=10",
                "-Dpritavan.harnessspeed=30"), List.of(), "tick 700");
    }

    @Test
    void memoryReport() {
        assertTrue(run.output.contains("[SR-MEM] heap used after a full GC"), run.output);
        assertTrue(run.output.contains("[SR-MEM]   stream plates: "), run.output);
    }

    @Test
    void stallWatch() {
        assertTrue(run.output.contains("[SR-STALL] watch armed"), run.output);
        assertTrue(run.output.contains("[SR-STALL] window 10s"), run.output);
    }

    @Test
    void frameDiagnostics() {
        assertTrue(run.output.contains("[SR-FRAME] "), run.output);
    }

    @Test
    void rainDiagnosticsRunTheirSchedule() {
        assertTrue(run.output.contains("[SR-RC] phase=0 CLEAR/partners-ON/uncapped"), run.output);
        assertTrue(run.output.contains("[SR-RC] schedule complete after 8 phases"), run.output);
    }

    @Test
    void harnessFliesFromWhereRainDiagSentIt() {
        // Each phase's tp @s 24 90 8 135 20 lands the player there facing that way (the last at tick 440); its weather is set.
        assertTrue(run.output.contains("[SR-HARNESS] in-world"), run.output);
        assertTrue(run.output.contains("[SR-HARNESS] takeoff at x=24 z=8 cruiseY=100"), run.output);
        assertTrue(run.output.contains("[to Operator] Set the weather to rain") && run.output.contains("[to Operator] Set the weather to clear"), run.output);
        // The server follows the client's flight along +x, which goes on only while the chunks ahead reach the client.
        Matcher at = Pattern.compile("\\[host] Operator at BlockPos\\{x=(\\d+).* facing \\(135.0 / 20.0\\)").matcher(run.after("tick 700"));
        assertTrue(at.find() && Integer.parseInt(at.group(1)) >= 200, run.output);
    }
}
