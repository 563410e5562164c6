package dev.pritavan.client;

import dev.pritavan.Constants;
import dev.pritavan.flow.FlowTrace;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watchdog that names what the game's threads were doing while the client
 * thread stopped beating.
 *
 * <p>Opt-in with {@code -Dstreamsreflowing.framediag=true}; when off, the
 * heartbeat returns at once.</p>
 */
public final class FrameDiag {

    private static final boolean ON = Boolean.getBoolean("pritavan.framediag");
    /**
     * The threshold is floored at 16ms and defaults to 100ms when the property is unset or not a
     * number.
     */
    private static final int STALL_MS = Math.max(16, Integer.getInteger("pritavan.framestall", 100));
    private static final long WATCH_INTERVAL_MS = 10;
    // First gap between captures of a stall; it grows with each capture.
    private static final long CAPTURE_GAP_MS = 50;
    // A waiter sits still, so further samples of the same stack add little.
    private static final int MAX_CAPTURES_PER_STALL = 14;
    private static final long REPORT_EVERY_MS = 30_000;
    // Stalls during the first stretch after the first beat are not counted.
    private static final long WARMUP_MS = 30_000;

    // Written by the client thread, read by the watchdog thread.
    private static volatile long heartbeatMs;
    private static volatile Thread clientThread;
    // Set once frame() has been called; until then only ticks beat.
    private static volatile boolean perFrame;
    private static volatile boolean started;
    private static volatile long firstTickMs;
    /**
     * Counts every beat, ticks and frames alike; only the client thread writes it.
     */
    private static long ticks;
    private static final ThreadMXBean MX = ManagementFactory.getThreadMXBean();
    /**
     * This flag also gates the lock detail in the client state, so without CPU timing no lock
     * owner is shown.
     */
    private static final boolean CPU_TIME_OK = cpuTimeAvailable();

    private static boolean cpuTimeAvailable() {
        try {
            if (!MX.isThreadCpuTimeSupported()) {
                return false;
            }
            if (!MX.isThreadCpuTimeEnabled()) {
                // Enabling can throw when the JVM refuses; the catch then reports CPU timing as
                // unavailable.
                MX.setThreadCpuTimeEnabled(true);
            }
            return MX.isThreadCpuTimeEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * clientCpuMs is -1 when the client's CPU time could not be read.
     */
    private record Stall(long durationMs, String clientState, Map<String, Long> blame,
                         Map<String, Long> cpuMs, long clientCpuMs, Map<String, Long> clientWhere,
                         long totalCpuMs) {}

    // Bucketed, because the average hides it.
    private static final long[] BAND_MAX = {100, 250, 1000, Long.MAX_VALUE};
    private static final String[] BAND_NAME = {"under 100ms", "100-250ms", "250ms-1s", "over 1s"};

    private static final class Band {
        int count;
        long totalMs;
        long clientCpuMs;
        long clientCpuOverMs;
        long totalCpuMs;
        long totalCpuOverMs;
        final Map<String, Long> blame = new HashMap<>();
        final Map<String, Long> cpu = new HashMap<>();
        final Map<String, Long> clientWhere = new HashMap<>();
    }

    /**
     * Indexed in step with BAND_MAX and BAND_NAME.
     */
    private static final Band[] bands = newBands();
    private static Band[] newBands() {
        Band[] b = new Band[BAND_MAX.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = new Band();
        }
        return b;
    }
    // Raw stall durations, kept for the median.
    private static final List<Long> durations = new ArrayList<>();
    private static final List<Stall> worst = new ArrayList<>();
    /**
     * These totals are touched only by the watchdog thread, in observeStall and report, so they
     * need no locking.
     */
    private static long totalStallMs;
    private static long worstStallMs;
    private static int stallCount;
    private static int idleCount;
    private static long idleMs;

    private FrameDiag() {
    }

    /** Per-tick heartbeat. No-op unless {@code -Dstreamsreflowing.framediag=true}. */
    public static void tick(int fps) {
        beat();
    }

    /** Per-frame heartbeat; marks the report as measuring frames rather than ticks. */
    public static void frame() {
        perFrame = true;
        beat();
    }

    private static void beat() {
        if (!ON) {
            return;
        }
        long now = System.currentTimeMillis();
        // Whichever thread beat last is treated as the client thread.
        clientThread = Thread.currentThread();
        heartbeatMs = now;
        ticks++;
        if (!started) {
            // Written before the watchdog starts, so its first warmup check already sees it.
            firstTickMs = now;
            started = true;
            startWatchdog();
        }
    }

    private static void startWatchdog() {
        Thread t = new Thread(FrameDiag::watch, "pritavan-framediag");
        t.setDaemon(true);
        // One step above normal priority.
        t.setPriority(Math.min(Thread.MAX_PRIORITY, Thread.NORM_PRIORITY + 1));
        t.start();
    }

    private static void watch() {
        long lastReportMs = System.currentTimeMillis();
        // Heartbeats are never 0 once started, so the first pass always takes a CPU baseline.
        long lastSeenBeat = 0;
        // Client CPU time at the latest heartbeat, so a stall's CPU is measured
        // across the whole wait.
        long baseCpuNanos = -1;
        long baseAtMs = 0;
        while (true) {
            try {
                Thread.sleep(WATCH_INTERVAL_MS);
            } catch (InterruptedException e) {
                // The watchdog ends for good; started stays true, so no new one is launched.
                return;
            }
            try {
                long beat = heartbeatMs;
                long now = System.currentTimeMillis();
                if (beat != lastSeenBeat) {
                    lastSeenBeat = beat;
                    baseCpuNanos = clientCpuNanos();
                    baseAtMs = now;
                }
                // With the default 100ms, a beat at 1000 and a check at 1100 is a stall; the check
                // runs every 10ms, so detection lags by up to that much.
                if (now - beat >= STALL_MS && now - firstTickMs >= WARMUP_MS) {
                    // Counted once per stall, not per sample.
                    if (HarnessPilot.active()) {
                        FlowTrace.harnessStalls.incrementAndGet();
                    }
                    // Blocks until the client beats again or a minute passes, so reports wait for
                    // a long stall to end.
                    observeStall(beat, baseCpuNanos, baseAtMs);
                    // Observing the stall took time of its own.
                    now = System.currentTimeMillis();
                }
                if (now - lastReportMs >= REPORT_EVERY_MS) {
                    lastReportMs = now;
                    report();
                }
            } catch (Throwable ignored) {
                // Keep watching; a diagnostic thread must not die.
            }
        }
    }

    private static long clientCpuNanos() {
        Thread t = clientThread;
        if (!CPU_TIME_OK || t == null) {
            return -1;
        }
        try {
            return MX.getThreadCpuTime(t.getId());
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /** Sample until the client moves again, charging each sample's interval to
     *  the stacks seen, and measure the CPU each pool got meanwhile. */
    private static void observeStall(long beatAtStart, long baseCpuNanos, long baseAtMs) {
        Map<String, Long> blame = new HashMap<>();
        String clientState = "unknown";
        int captures = 0;
        int sleeping = 0;
        int awake = 0;
        long lastCaptureMs = 0;
        // Stacks seen at the previous capture. They are charged with the time
        // that has passed by the next capture, and only then.
        List<String> pending = new ArrayList<>();
        // Where the client thread was while the stall lasted.
        Map<String, Long> clientWhere = new HashMap<>();
        List<String> clientPending = new ArrayList<>();
        long watchdogStartMs = System.currentTimeMillis();
        long gap = CAPTURE_GAP_MS;
        // CPU is measured over the same span as the wall attribution.
        long cpuWindowFromMs = System.currentTimeMillis();
        Map<Long, Long> cpuAtStart = snapshotCpu();
        while (heartbeatMs == beatAtStart) {
            long now = System.currentTimeMillis();
            // lastCaptureMs starts at 0, so the first capture happens at once.
            if (captures < MAX_CAPTURES_PER_STALL && now - lastCaptureMs >= gap) {
                // The first capture has no earlier window to charge.
                long span = captures == 0 ? 0 : now - lastCaptureMs;
                credit(blame, pending, span);
                credit(clientWhere, clientPending, span);
                lastCaptureMs = now;
                captures++;
                // Back off, up to one second between captures.
                gap = Math.min(1000, gap * 8 / 5);
                String st = sampleInto(pending);
                if (st != null) {
                    clientState = st;
                    clientPending.add(st);
                    // Relies on the client state reading "STATE in Class.method"; a client whose
                    // top frame is Thread.sleep matches.
                    if (st.contains("in Thread.sleep")) {
                        sleeping++;
                    } else {
                        awake++;
                    }
                }
            }
            // Give up on a stall that lasts more than a minute.
            if (now - watchdogStartMs > 60_000) {
                // A stall abandoned here is recorded nowhere: no count, band, duration or worst
                // entry.
                return;
            }
            try {
                // Poll more slowly once the captures are spent.
                Thread.sleep(captures >= MAX_CAPTURES_PER_STALL ? 50 : WATCH_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Charge the last captured stacks up to the beat that ended the stall.
        long tail = Math.max(0, heartbeatMs - lastCaptureMs);
        credit(blame, pending, tail);
        credit(clientWhere, clientPending, tail);
        // Measured from the last beat, so it includes the detection delay before sampling began.
        long duration = Math.max(0, heartbeatMs - beatAtStart);
        Map<String, Long> cpuMs = new HashMap<>();
        // One-element array so diffCpu can pass the total back.
        long[] totalCpu = new long[1];
        diffCpu(cpuAtStart, cpuMs, totalCpu);
        // At least 1 so the band totals never divide by zero; this window starts at detection, not
        // at the last beat.
        long totalWindow = Math.max(1, heartbeatMs - cpuWindowFromMs);
        // Starts when the watchdog first saw the last beat, up to one poll after it.
        long clientWindow = Math.max(1, heartbeatMs - baseAtMs);
        long clientCpuMs = -1;
        if (baseCpuNanos >= 0) {
            long endCpu = clientCpuNanos();
            if (endCpu >= 0) {
                // Nanoseconds truncated to whole milliseconds.
                clientCpuMs = Math.max(0, (endCpu - baseCpuNanos) / 1_000_000);
            }
        }
        // How much of the client's time was Thread.sleep, against everything else.
        long sleepMs = 0;
        long runMs = 0;
        for (Map.Entry<String, Long> e : clientWhere.entrySet()) {
            if (e.getKey().contains("in Thread.sleep")) {
                sleepMs += e.getValue();
            } else {
                runMs += e.getValue();
            }
        }
        // A client that mostly slept was idle, not frozen.
        if (sleepMs > runMs || (sleeping > 0 && awake == 0)) {
            idleCount++;
            idleMs += duration;
            return;
        }
        stallCount++;
        totalStallMs += duration;
        if (duration > worstStallMs) {
            worstStallMs = duration;
        }
        Band band = bands[bandOf(duration)];
        band.count++;
        band.totalMs += duration;
        if (clientCpuMs >= 0) {
            band.clientCpuMs += clientCpuMs;
            band.clientCpuOverMs += clientWindow;
        }
        band.totalCpuMs += totalCpu[0];
        band.totalCpuOverMs += totalWindow;
        blame.forEach((k, v) -> band.blame.merge(k, v, Long::sum));
        cpuMs.forEach((k, v) -> band.cpu.merge(k, v, Long::sum));
        clientWhere.forEach((k, v) -> band.clientWhere.merge(k, v, Long::sum));
        // Capped at 20,000, after which the median reflects only the earliest stalls.
        if (durations.size() < 20_000) {
            durations.add(duration);
        }
        // Keep only the worst three rather than every stall.
        Stall s = new Stall(duration, clientState, blame, cpuMs, clientCpuMs, clientWhere, totalCpu[0]);
        worst.add(s);
        // Sorted longest first, so trimming from the end keeps the three longest.
        worst.sort(Comparator.comparingLong(Stall::durationMs).reversed());
        while (worst.size() > 3) {
            worst.remove(worst.size() - 1);
        }
    }

    private static int bandOf(long durationMs) {
        for (int i = 0; i < BAND_MAX.length; i++) {
            // Upper bounds are exclusive: 100ms falls in "100-250ms" and 1000ms in "over 1s".
            if (durationMs < BAND_MAX[i]) {
                return i;
            }
        }
        // Reached only for a duration of Long.MAX_VALUE.
        return BAND_MAX.length - 1;
    }

    /** Credit each pending stack with the elapsed time, then start the next window. */
    private static void credit(Map<String, Long> blame, List<String> pending, long ms) {
        if (ms > 0) {
            for (String frame : pending) {
                blame.merge(frame, ms, Long::sum);
            }
        }
        // Cleared even when nothing was charged, so stacks from a zero-length window are dropped.
        pending.clear();
    }

    // ---- On-CPU attribution --------------------------------------------------
    // ThreadMXBean counts only time actually on a CPU, so it names who held
    // the core rather than who was on the stack.

    private static Map<Long, Long> snapshotCpu() {
        Map<Long, Long> out = new HashMap<>();
        if (!CPU_TIME_OK) {
            return out;
        }
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // A thread that died since the listing reports -1 and is left out.
                long cpu = MX.getThreadCpuTime(t.getId());
                if (cpu >= 0) {
                    out.put(t.getId(), cpu);
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** Diff against a baseline taken when the stall began, adding CPU-ms per pool
     *  and in total. Returns the CPU-ms the render thread got, or -1 if unknown. */
    private static long diffCpu(Map<Long, Long> start, Map<String, Long> perPoolMs, long[] totalOut) {
        if (!CPU_TIME_OK || start.isEmpty()) {
            return -1;
        }
        long clientMs = -1;
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                Long before = start.get(t.getId());
                if (before == null) {
                    continue; // did not exist at stall start
                }
                long now = MX.getThreadCpuTime(t.getId());
                if (now < 0) {
                    continue;
                }
                // Gains under 1ms truncate to 0 and are skipped.
                long ms = (now - before) / 1_000_000;
                if (ms <= 0) {
                    continue;
                }
                totalOut[0] += ms;
                // The render thread counts toward the total but gets no per-pool row.
                if (t.getName().equals("Render thread")) {
                    clientMs = ms;
                } else if (accountable(t.getName())) {
                    perPoolMs.merge(pool(t.getName()), ms, Long::sum);
                }
            }
        } catch (Throwable ignored) {
        }
        return clientMs;
    }

    /** Threads counted in the per-pool CPU figures; JVM threads such as GC and
     *  compiler threads are left out. */
    private static boolean accountable(String name) {
        return name.equals("Render thread")
                || name.startsWith("pritavan-")
                || name.startsWith("c2me")
                || name.startsWith("Worker-Main")
                || name.startsWith("Server thread")
                || name.equals("main");
    }

    private static String sampleInto(List<String> out) {
        String clientState = null;
        Thread self = Thread.currentThread();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            String name = t.getName();
            StackTraceElement[] st = e.getValue();
            if (st.length == 0 || t == self) {
                continue;
            }
            if (name.equals("Render thread")) {
                // For example "BLOCKED in Foo.bar blocked by server"; the render thread is
                // recorded in any state, unlike the workers below.
                clientState = t.getState() + " in " + shorten(st[0]) + lockDetail(t);
                continue;
            }
            // Only runnable workers are sampled; parked or waiting ones are not charged.
            if (t.getState() != Thread.State.RUNNABLE) {
                continue;
            }
            if (!(name.startsWith("pritavan-") || name.startsWith("c2me-")
                    || name.startsWith("Worker-Main") || name.equals("main")
                    || name.startsWith("Server thread"))) {
                continue;
            }
            String frame = null;
            for (StackTraceElement f : st) {
                String cls = f.getClassName();
                // Skip this class and the client entry points; name the first
                // frame of ours below them.
                if (cls.endsWith(".FrameDiag") || cls.contains("ReflowingFabricClient")
                        || cls.contains("ReflowingNeoForgeClient")) {
                    continue;
                }
                if (cls.startsWith("dev.pritavan.")) {
                    frame = shorten(f);
                    break;
                }
            }
            if (frame == null) {
                // No frame from this mod's packages, so the top frame is named instead.
                frame = "[not ours] " + shorten(st[0]);
            }
            // Entries read "Class.method [pool]", and each such string is a key in the blame maps.
            out.add(frame + " [" + pool(name) + "]");
        }
        return clientState;
    }

    /** The pool holding the lock, or the lock's class -- or nothing when it
     *  cannot be had. */
    private static String lockDetail(Thread t) {
        if (!CPU_TIME_OK) {
            return "";
        }
        try {
            ThreadInfo info = MX.getThreadInfo(t.getId());
            if (info == null) {
                return "";
            }
            String owner = info.getLockOwnerName();
            String lock = info.getLockName();
            if (owner != null) {
                return " blocked by " + pool(owner);
            }
            if (lock == null) {
                return "";
            }
            // Strip the identity hash and the package from the lock name.
            int at = lock.indexOf('@');
            String cls = at > 0 ? lock.substring(0, at) : lock;
            int dot = cls.lastIndexOf('.');
            return " on " + (dot < 0 ? cls : cls.substring(dot + 1));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Group per-task worker names into pools so the same pool reads as one row. */
    private static String pool(String name) {
        if (name.startsWith("pritavan-")) {
            // Trailing digits and one optional separator are dropped: "pritavan-mesh-3"
            // and "pritavan-mesh_12" both become "sr-mesh".
            return "sr-" + name.substring("pritavan-".length()).replaceAll("[-_]?\\d+$", "");
        }
        if (name.startsWith("c2me")) {
            return "c2me";
        }
        if (name.startsWith("Worker-Main")) {
            return "mc-worker";
        }
        if (name.startsWith("Server thread")) {
            return "server";
        }
        return name;
    }

    private static String shorten(StackTraceElement f) {
        String cls = f.getClassName();
        int dot = cls.lastIndexOf('.');
        return (dot < 0 ? cls : cls.substring(dot + 1)) + "." + f.getMethodName();
    }

    private static String top(Map<String, Long> blame, int limit) {
        StringBuilder sb = new StringBuilder();
        blame.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(limit)
                .forEach(en -> sb.append(sb.length() == 0 ? "" : "; ").append(en.getValue())
                        .append("ms ").append(en.getKey()));
        // An empty map gives the fallback text rather than an empty string.
        return sb.length() == 0 ? "nothing of ours was running" : sb.toString();
    }

    private static void report() {
        if (stallCount == 0) {
            Constants.LOG.info("[SR-FRAME] {} ticks, no freeze longer than {}ms ({} idle stretches ignored)",
                    ticks, STALL_MS, idleCount);
            return;
        }
        // Without frame beats, ticks come far apart, so short figures reflect tick spacing.
        Constants.LOG.info("[SR-FRAME] {} {}, {} freezes over {}ms, {}ms lost, worst {}ms, median {}ms; {} idle ignored ({}ms)",
                ticks, perFrame ? "frames" : "TICKS ONLY (sub-100ms figures are tick jitter, not freezes)",
                stallCount, STALL_MS, totalStallMs, worstStallMs, medianMs(), idleCount, idleMs);
        for (int i = 0; i < bands.length; i++) {
            Band b = bands[i];
            if (b.count == 0) {
                continue;
            }
            Constants.LOG.info("[SR-FRAME]   {} x{}: {}ms lost, avg {}ms, client {}, whole game used {} | cpu: {}",
                    BAND_NAME[i], b.count, b.totalMs,
                    b.totalMs / b.count, share(b), cores(b), cpuLine(b.cpu));
            // What the client thread was doing during this band's freezes.
            Constants.LOG.info("[SR-FRAME]       client was: {}", top(b.clientWhere, 3));
            Constants.LOG.info("[SR-FRAME]       running: {}", top(b.blame, 6));
        }
        for (Stall s : worst) {
            Constants.LOG.info("[SR-FRAME]   longest {}ms: client {}{} | running: {}",
                    s.durationMs(), s.clientState(), clientShare(s), top(s.blame(), 4));
        }
    }

    private static String clientShare(Stall s) {
        if (s.clientCpuMs() < 0 || s.durationMs() <= 0) {
            return "";
        }
        // Relative to the whole stall, detection delay included: 30ms of CPU over a 120ms stall
        // reads as 25%.
        return String.format(", got %dms cpu (%d%% of a core)",
                s.clientCpuMs(), Math.round(100.0 * s.clientCpuMs() / s.durationMs()));
    }

    private static String cpuLine(Map<String, Long> cpuMs) {
        if (cpuMs.isEmpty()) {
            return "unavailable";
        }
        StringBuilder sb = new StringBuilder();
        cpuMs.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(5)
                .forEach(en -> sb.append(sb.length() == 0 ? "" : ", ")
                        .append(en.getKey()).append(' ').append(en.getValue()).append("ms"));
        return sb.toString();
    }

    /** The client's CPU over the band's stalls, as a share of one core. */
    private static String share(Band b) {
        if (b.clientCpuOverMs <= 0) {
            return "cpu unknown";
        }
        // Summed over the band: 60ms of CPU across 240ms of windows reads as "held 25% of a core".
        return "held " + Math.round(100.0 * b.clientCpuMs / b.clientCpuOverMs) + "% of a core";
    }

    private static long medianMs() {
        if (durations.isEmpty()) {
            return 0;
        }
        long[] d = durations.stream().mapToLong(Long::longValue).sorted().toArray();
        // With an even count this takes the upper middle: of 100 and 200 it returns 200.
        return d[d.length / 2];
    }

    /** Cores the whole game used on average during the band's stalls. */
    private static String cores(Band b) {
        if (b.totalCpuOverMs <= 0) {
            return "?";
        }
        // For example, 600 CPU-ms over a 200ms window reads as 3.0 cores.
        double used = (double) b.totalCpuMs / b.totalCpuOverMs;
        return String.format("%.1f of %d cores", used, Runtime.getRuntime().availableProcessors());
    }

}
