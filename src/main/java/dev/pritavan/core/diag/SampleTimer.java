/*
 * Gathers CPU time and call counts for height and biome sampling, plus a plate count, into
 * process-wide LongAdder totals that many threads can add to without locking. A caller takes a
 * stamp from start(), does the sample, then passes the stamp to height or biome; report formats
 * the running totals and never resets them.
 */
package dev.pritavan.core.diag;

import java.util.concurrent.atomic.LongAdder;

/**
 * Where generation spends its sampling time: CPU time and call counts for height and biome
 * samples, and a count of built plates.
 * <p>Enabled per process with {@code -Dstreamsreflowing.sampletime=true}; when off, no clock is
 * read.
 */
public final class SampleTimer {

    public static final boolean ON = Boolean.getBoolean("pritavan.sampletime");

    private static final LongAdder heightNanos = new LongAdder();
    private static final LongAdder heightCalls = new LongAdder();
    private static final LongAdder biomeNanos = new LongAdder();
    private static final LongAdder biomeCalls = new LongAdder();
    private static final LongAdder plateCount = new LongAdder();

    private SampleTimer() {
    }

    public static long start() {
        // When off this returns 0, and height and biome ignore their argument, so the clock is
        // never read.
        return ON ? System.nanoTime() : 0;
    }

    public static void height(long startNanos) {
        if (ON) {
            heightNanos.add(System.nanoTime() - startNanos);
            heightCalls.increment();
        }
    }

    public static void biome(long startNanos) {
        if (ON) {
            biomeNanos.add(System.nanoTime() - startNanos);
            biomeCalls.increment();
        }
    }

    public static void plateBuilt() {
        if (ON) {
            plateCount.increment();
        }
    }

    public static String report() {
        final long hn = heightNanos.sum();
        final long hc = heightCalls.sum();
        final long bn = biomeNanos.sum();
        final long bc = biomeCalls.sum();
        final double total = (double) hn + bn;
        // Nanoseconds become microseconds per call; for example 3,000,000 ns over 1,500 calls
        // gives 2.00 us each, and zero calls give 0.0 rather than dividing by zero.
        return String.format(
                "plates %,d | heights %,d calls / %,.1f ms cpu (%.2f us each) | biomes %,d calls / "
                        + "%,.1f ms cpu (%.2f us each) | biome share %.1f%%",
                plateCount.sum(), hc, hn / 1e6, hc == 0 ? 0.0 : hn / 1000.0 / hc,
                bc, bn / 1e6, bc == 0 ? 0.0 : bn / 1000.0 / bc,
                total == 0 ? 0.0 : 100.0 * bn / total);
    }
}
