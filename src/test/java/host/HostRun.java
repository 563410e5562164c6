package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** One run of the example host in its own JVM, as its users start it: console lines in, its output kept. */
public final class HostRun {
    public final Path gameDir;
    public final String output;

    private HostRun(Path gameDir, String output) {
        this.gameDir = gameDir;
        this.output = output;
    }

    /**
     * Runs host.ExampleHost with -Dfml.gameDir=gameDir and the given -D settings over the world folders
     * (default gameDir/world), feeding the console lines; fails unless it ends normally.
     */
    public static HostRun run(Path gameDir, List<String> settings, List<String> worlds, String... lines)
            throws IOException, InterruptedException {
        return run(gameDir, settings, worlds, null, null, lines);
    }

    /** As above; the action runs (once) as soon as an output line contains the text {@code when}. */
    public static HostRun run(Path gameDir, List<String> settings, List<String> worlds, String when, Runnable action,
            String... lines) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Dfml.gameDir=" + gameDir);
        command.addAll(settings);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("host.ExampleHost");
        command.addAll(worlds.isEmpty() ? List.of(gameDir.resolve("world").toString()) : worlds);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuffer out = new StringBuffer();
        // A line "@await TEXT" is not sent: the lines after it wait until the output holds TEXT (2 minutes at most).
        Thread feeder = new Thread(() -> {
            try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
                for (String line : lines) {
                    if (line.startsWith("@await ")) {
                        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
                        while (out.indexOf(line.substring(7)) < 0 && System.nanoTime() < end) Thread.sleep(20);
                        continue;
                    }
                    in.write(line + "\n");
                    in.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the host ended early: its output tells why
            }
        });
        feeder.start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) {
                out.append(l).append('\n');
                if (when != null && l.contains(when)) {
                    when = null;
                    action.run();
                }
            }
        }
        feeder.join();
        if (!process.waitFor(10, TimeUnit.MINUTES)) process.destroyForcibly();
        String text = out.toString();
        assertEquals(0, process.exitValue(), text);
        return new HostRun(gameDir, text);
    }

    /** The output lines that contain the text. */
    public List<String> lines(String containing) {
        return output.lines().filter(l -> l.contains(containing)).toList();
    }

    /** The output after the echo of a console line (the line itself included), up to the next one. */
    public String after(String consoleLine) {
        int start = output.indexOf("> " + consoleLine + "\n");
        if (start < 0) throw new AssertionError("no console line " + consoleLine + " in\n" + output);
        int end = output.indexOf("\n> ", start + 1);
        return output.substring(start, end < 0 ? output.length() : end);
    }
}
