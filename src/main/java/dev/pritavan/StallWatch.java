package dev.pritavan;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Diagnostic stall sampler, armed only when -Dstreamsreflowing.stalltrace is set.
 *
 * The client and server threads only store a heartbeat; a daemon thread samples
 * both threads' stacks every 20ms, keeps histograms of the first frame in our code
 * and of the leaf frame, dumps the stack of a side that has been quiet longer than
 * its stall threshold, and logs a summary of tick gaps, histograms, GC time and
 * heap usage every ten seconds.
 */
public final class StallWatch {

    /**
     * Presence alone arms it: any value, empty or "false" included, enables sampling.
     */
    public static final boolean ENABLED = System.getProperty("pritavan.stalltrace") != null;

    private static final long SAMPLE_MS = 20;
    private static final long CLIENT_STALL_NS = 150_000_000L;
    private static final long SERVER_STALL_NS = 100_000_000L;
    /** Minimum time between two stack dumps of the same ongoing stall. */
    private static final long REDUMP_NS = 500_000_000L;
    /**
     * A window closes on the first sample at or past ten seconds, so the logged length can run a
     * sample over.
     */
    private static final long WINDOW_NS = 10_000_000_000L;
    /** Stack frames printed per dump. */
    private static final int MAX_FRAMES = 30;

    /** Per-side heartbeat and statistics. Only the beat fields are written by the
     *  watched thread; everything else is touched by the sampler thread alone. */
    private static final class Side {
        final String name;
        final long stallNs;
        volatile Thread thread;
        volatile long beat;
        long stallStart;
        long lastDump;
        long prevBeat;
        // First frame of our own code per sample.
        final Map<String, Integer> oursHist = new HashMap<>();
        // Leaf frame per sample.
        final Map<String, Integer> topHist = new HashMap<>();
        /**
         * At most 1024 gaps per window; later gaps in that window are dropped and not counted as
         * slow, though prevBeat still advances.
         */
        long[] gaps = new long[1024];
        int gapCount;
        int slowTicks;

        Side(String name, long stallNs) { this.name = name; this.stallNs = stallNs; }
    }

    private static final Side CLIENT = new Side("CLIENT", CLIENT_STALL_NS);
    private static final Side SERVER = new Side("SERVER", SERVER_STALL_NS);
    private static volatile boolean started;

    private StallWatch() {}

    /**
     * Stores the calling thread as the one to sample; every call also enters the synchronized
     * start.
     */
    public static void beatClient() {
        CLIENT.thread = Thread.currentThread();
        CLIENT.beat = System.nanoTime();
        start();
    }

    public static void beatServer() {
        SERVER.thread = Thread.currentThread();
        SERVER.beat = System.nanoTime();
        start();
    }

    /** The first beat from either side starts the sampler thread. */
    private static synchronized void start() {
        if (started) return;
        started = true;
        Thread t = new Thread(StallWatch::run, "SR-StallWatch");
        t.setDaemon(true);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
        Constants.LOG.info("[SR-STALL] watch armed (sample {}ms, client stall {}ms, server stall {}ms)",
                SAMPLE_MS, CLIENT_STALL_NS / 1_000_000, SERVER_STALL_NS / 1_000_000);
    }

    private static void run() {
        long windowStart = System.nanoTime();
        long gcBase = gcMillis();
        while (true) {
            try {
                // An interrupt ends sampling for good: started stays true, so no new sampler is
                // ever made.
                Thread.sleep(SAMPLE_MS);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            sample(CLIENT, now);
            sample(SERVER, now);
            if (now - windowStart >= WINDOW_NS) {
                long gcNow = gcMillis();
                report(CLIENT);
                report(SERVER);
                Runtime rt = Runtime.getRuntime();
                Constants.LOG.info("[SR-STALL] window {}s gc={}ms heap={}/{}MB",
                        (now - windowStart) / 1_000_000_000L, gcNow - gcBase,
                        (rt.totalMemory() - rt.freeMemory()) >> 20, rt.totalMemory() >> 20);
                gcBase = gcNow;
                windowStart = now;
            }
        }
    }

    private static void sample(Side side, long now) {
        Thread t = side.thread;
        long beat = side.beat;
        // A beat of 0 means the side has never beaten; a dead thread is skipped without ending its
        // stall.
        if (t == null || beat == 0L || !t.isAlive()) return;

        // Record the gap between consecutive beats the first time a new beat is seen.
        if (beat != side.prevBeat) {
            // Only the newest beat per sample is seen, so faster beats merge: beats every 5ms
            // record gaps near the 20ms sample period.
            if (side.prevBeat != 0L && side.gapCount < side.gaps.length) {
                long gap = beat - side.prevBeat;
                side.gaps[side.gapCount++] = gap;
                if (gap > 55_000_000L) side.slowTicks++;
            }
            side.prevBeat = beat;
        }
        long quiet = now - beat;

        // May be empty, for instance once the thread has ended; the histograms then skip this
        // sample.
        StackTraceElement[] stack = t.getStackTrace();
        if (stack.length > 0) {
            // First frame of our code, plus the leaf frame.
            String ours = null;
            for (StackTraceElement f : stack) {
                if (f.getClassName().startsWith("dev.pritavan")) {
                    ours = shortName(f);
                    break;
                }
            }
            if (ours != null) side.oursHist.merge(ours, 1, Integer::sum);
            side.topHist.merge(shortName(stack[0]), 1, Integer::sum);
        }

        // A stall ends at the first sample that sees a fresh beat; its length runs from the last
        // beat before it to that beat, e.g. beats at 0 and 400ms log 400ms.
        if (quiet <= side.stallNs) {
            if (side.stallStart != 0L) {
                Constants.LOG.info("[SR-STALL] {} stall ended: {}ms total",
                        side.name, (beat - side.stallStart) / 1_000_000);
                side.stallStart = 0L;
            }
            return;
        }
        if (side.stallStart == 0L) {
            side.stallStart = beat;
            side.lastDump = 0L;
        }
        // While one stall lasts, dumps repeat at most every 500ms: a 2s stall first caught at
        // 150ms dumps near 150, 650, 1150 and 1650ms.
        if (now - side.lastDump > REDUMP_NS) {
            side.lastDump = now;
            StringBuilder sb = new StringBuilder();
            sb.append("[SR-STALL] ").append(side.name).append(" stalled ").append(quiet / 1_000_000)
                    .append("ms; stack of ").append(t.getName()).append(':');
            // Prints up to 30 frames, then the rest as a count: 42 frames give 30 lines and "...
            // 12 more".
            int n = 0;
            for (StackTraceElement f : stack) {
                sb.append("\n[SR-STALL]   at ").append(f);
                if (++n >= MAX_FRAMES) {
                    sb.append("\n[SR-STALL]   ... ").append(stack.length - n).append(" more");
                    break;
                }
            }
            Constants.LOG.info(sb.toString());
        }
    }

    private static void report(Side s) {
        if (s.gapCount == 0 && s.topHist.isEmpty()) return;
        long[] g = Arrays.copyOf(s.gaps, s.gapCount);
        Arrays.sort(g);
        // For an even count this takes the upper middle: gaps of 10, 20, 30 and 40ms report 30ms.
        // Values are truncated to whole milliseconds.
        long p50 = g.length > 0 ? g[g.length / 2] / 1_000_000 : 0;
        long max = g.length > 0 ? g[g.length - 1] / 1_000_000 : 0;
        Constants.LOG.info("[SR-STALL] {} ticks={} gapP50={}ms gapMax={}ms slow(>55ms)={} | ours: {} | top: {}",
                s.name, s.gapCount, p50, max, s.slowTicks, topEntries(s.oursHist, 6), topEntries(s.topHist, 6));
        // Only per-window figures reset; stall state, prevBeat and the last dump time carry over.
        s.oursHist.clear();
        s.topHist.clear();
        s.gapCount = 0;
        s.slowTicks = 0;
    }

    /**
     * Highest counts first as "namexcount" joined by spaces, e.g. "Foo.tickx12 Bar.runx3"; "-"
     * when empty. Ties come in HashMap order.
     */
    private static String topEntries(Map<String, Integer> hist, int limit) {
        return hist.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .limit(limit)
                .map(e -> e.getKey() + "x" + e.getValue())
                .reduce((a, b) -> a + " " + b)
                .orElse("-");
    }

    /**
     * "a.b.Foo$Bar" with method run gives "Foo$Bar.run"; a class without a package keeps its full
     * name.
     */
    private static String shortName(StackTraceElement f) {
        String cn = f.getClassName();
        int dot = cn.lastIndexOf('.');
        return (dot >= 0 ? cn.substring(dot + 1) : cn) + "." + f.getMethodName();
    }

    /** Total collection time over all garbage collectors that report one. */
    private static long gcMillis() {
        long total = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long t = gc.getCollectionTime();
            if (t > 0) total += t;
        }
        return total;
    }
}
