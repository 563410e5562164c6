package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.worldgen.regionprep.PrepDiag;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Worker-time census of the chunk-final pipeline. Always on and cheap;
 * {@code [SR-CARVE]} reports every {@link #REPORT_EVERY} chunks when
 * {@link PrepDiag#loud()} allows it.
 */
public final class CarveCensus {

    /**
     * These indices select entries in STAGE_NAMES and stageNanos, so they must stay in the same
     * order.
     */
    public static final int PLAN = 0;
    public static final int DECIDE = 1;
    public static final int CARVE = 2;
    public static final int CORRECT = 3;
    public static final int CAPS = 4;
    public static final int SEAMS = 5;
    public static final int STYLES = 6;
    public static final int POCKETS = 7;
    public static final int FLOW = 8;

    private static final String[] STAGE_NAMES = {
            "plan", "decide", "carve", "correct", "floating-caps", "seams", "bank-styles", "lake-pockets", "flow"};
    private static final LongAdder[] stageNanos;

    /**
     * An AtomicLong because chunkDone() needs the exact value returned by each increment. The
     * other counters are LongAdders because they are only summed.
     */
    private static final AtomicLong chunkCount;
    private static final LongAdder touchedChunks;

    private static final int REPORT_EVERY = 512;
    private static final java.util.concurrent.atomic.LongAdder parkedNanos;
    private static final java.util.concurrent.atomic.LongAdder parkedChunks;
    private static final java.util.concurrent.atomic.AtomicLong worstParkedMs;

    static {
        stageNanos = new LongAdder[STAGE_NAMES.length];
        for (int i = 0; i < stageNanos.length; i++) {
            stageNanos[i] = new LongAdder();
        }
        chunkCount = new AtomicLong();
        touchedChunks = new LongAdder();
        parkedNanos = new LongAdder();
        parkedChunks = new LongAdder();
        worstParkedMs = new AtomicLong();
        bedEvalCount = new LongAdder();
        bedEvalNanos = new LongAdder();
    }

    private static final java.util.concurrent.atomic.LongAdder bedEvalCount;
    private static final java.util.concurrent.atomic.LongAdder bedEvalNanos;

    private CarveCensus() {}

    /** @return the number of chunks finished so far. */
    public static long chunks() {
        return chunkCount.get();
    }

    /**
     * A chunk that was parked waiting for its area before carving. Kept separate
     * from the carve-work stage buckets.
     */
    public static void waited(long nanos) {
        parkedNanos.add(nanos);
        parkedChunks.increment();
        // Integer division truncates, so 1.9 ms records as 1.
        long ms = nanos / 1_000_000L;
        // Keeps the largest wait seen without locking.
        worstParkedMs.accumulateAndGet(ms, Math::max);
    }


    /** One channel-bed evaluation (braid/bars/asymmetry), timed from {@code t0}. */
    public static void bedEval(long t0) {
        bedEvalCount.increment();
        bedEvalNanos.add(System.nanoTime() - t0);
    }

    /** Account {@code System.nanoTime() - t0} to a stage (see the indices above). */
    public static void add(int stage, long t0) {
        // A stage outside 0..8 throws ArrayIndexOutOfBoundsException.
        stageNanos[stage].add(System.nanoTime() - t0);
    }

    /** A chunk with our water reached the carve stage. */
    public static void touched() {
        touchedChunks.increment();
    }

    /** Called once per finished chunk; logs the census periodically. */
    public static void chunkDone() {
        long total = chunkCount.incrementAndGet();
        // Counting happens even when nothing is logged. Only the call whose increment lands on
        // 512, 1024 and so on reports.
        if (total % REPORT_EVERY != 0) {
            return;
        }
        if (!PrepDiag.loud()) {
            return;
        }

        long sumNs = 0;
        for (LongAdder a : stageNanos) {
            sumNs += a.sum();
        }

        StringBuilder stages = new StringBuilder();
        for (int i = 0; i < STAGE_NAMES.length; i++) {
            long ms = stageNanos[i].sum() / 1_000_000;
            stages.append(' ').append(STAGE_NAMES[i]).append(' ').append(ms).append("ms");
            if (sumNs > 0) {
                // Integer percent, skipped when the total is 0 to avoid division by zero.
                stages.append('(').append((stageNanos[i].sum() * 100) / sumNs).append("%)");
            }
        }

        Constants.LOG.info("[SR-CARVE] {} chunks ({} with our water), {} ms of worker time:{}",
                total, touchedChunks.sum(), sumNs / 1_000_000, stages);
        Constants.LOG.info("[SR-CARVE] {} chunks parked for their area first: {} ms total, worst {} ms -- carving is {} ms of the two",
                parkedChunks.sum(), parkedNanos.sum() / 1_000_000, worstParkedMs.get(), sumNs / 1_000_000);
        long bedN = bedEvalCount.sum();
        // Both ratios fall back to 0 when their divisor is 0.
        Constants.LOG.info("[SR-CARVE] channel-bed (braid/bars/asymmetry): {} evaluations, {} ms ({}% of carve), {} per water chunk",
                bedN, bedEvalNanos.sum() / 1_000_000,
                sumNs == 0 ? 0 : (bedEvalNanos.sum() * 100) / sumNs,
                touchedChunks.sum() == 0 ? 0 : bedN / touchedChunks.sum());
    }
}
