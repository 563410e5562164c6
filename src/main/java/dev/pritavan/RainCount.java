/*
 * Holds static rain diagnostic counters that only grow while ON is set; climate and probe count
 * only on the thread stored in render, bridge and scan count on any caller, and reset zeroes the
 * counters except footCount, bestFoot and bestFootHeight.
 */
package dev.pritavan;

/** Rain diagnostic counters, only collected while -Dstreamsreflowing.raindiag is set. */
public final class RainCount {

    /**
     * Read once at class load: Boolean.getBoolean is true only when the property's value equals
     * "true", ignoring case, so later property changes have no effect.
     */
    public static final boolean ON = Boolean.getBoolean("pritavan.raindiag");

    public static volatile Thread render;
    public static volatile boolean particlesOff = false;
    public static volatile boolean bridgeOff = false;

    public static long climateCalls;
    public static long climateStamp;
    public static long probeNanos;

    public static long scanNanos;
    public static long scanCalls;
    public static long spawned;

    public static long bridgeScanCalls;
    public static long bridgeTickCalls;
    public static long bridgeParticles;
    public static long bridgeFeet;
    public static volatile int footCount;
    public static volatile long bestFoot;
    public static volatile int bestFootHeight = -1;

    private RainCount() {}

    public static void bridge(boolean fromScan, int particles) {
        if (!ON) return;
        if (fromScan) bridgeScanCalls++; else bridgeTickCalls++;
        bridgeParticles += particles;
    }

    /** Counted on the render thread only. */
    public static void climate(boolean stamp) {
        // Until render is assigned it is null, so no thread matches and nothing is counted.
        if (!ON || Thread.currentThread() != render) return;
        climateCalls++;
        if (stamp) climateStamp++;
    }

    /** Counted on the render thread only. */
    public static void probe(long nanos) {
        if (!ON || Thread.currentThread() != render) return;
        probeNanos += nanos;
    }

    public static void scan(long nanos, int particles) {
        if (!ON) return;
        scanNanos += nanos;
        scanCalls++;
        spawned += particles;
    }

    public static void reset() {
        climateCalls = climateStamp = probeNanos = scanNanos = scanCalls = spawned = 0;
        bridgeScanCalls = bridgeTickCalls = bridgeParticles = bridgeFeet = 0;
    }
}
