package dev.pritavan.flow;

import dev.pritavan.Constants;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostic counters for the flow pipeline. ON only when
 * {@code -Dstreamsreflowing.flowtrace} is set.
 * Counters are atomic; a 30 s reporter prints per-interval deltas so a spike
 * shows which path caused it.
 */
public final class FlowTrace {
    /**
     * Read once at class load; setting the property afterwards has no effect.
     */
    public static final boolean ON = System.getProperty("pritavan.flowtrace") != null;
    private FlowTrace() {}

    public static final AtomicLong gridBuilds = new AtomicLong();
    public static final AtomicLong tilesComputed = new AtomicLong();
    public static final AtomicLong tilesFromCarve = new AtomicLong();
    public static final AtomicLong deliverHit = new AtomicLong();
    public static final AtomicLong deliverMiss = new AtomicLong();
    public static final AtomicLong plateRequests = new AtomicLong();
    public static final AtomicLong fieldRequests = new AtomicLong();
    public static final AtomicLong fieldBuilds = new AtomicLong();
    public static final AtomicLong fieldBuildMs = new AtomicLong();    // cumulative cost
    public static final AtomicLong deferred = new AtomicLong();
    public static final AtomicLong resumed = new AtomicLong();
    public static final AtomicLong carvedChunks = new AtomicLong();
    public static final AtomicLong harnessStalls = new AtomicLong();
    public static final AtomicLong parkedDelivered = new AtomicLong(); // parked chunks that later got delivered
    public static final AtomicLong parkedAgeMs = new AtomicLong();     // cumulative ms from park to delivery (sum)
    public static final AtomicLong parkedAgeMaxMs = new AtomicLong();  // worst ms from park to delivery (interval)
    private static long lastReportMs;

    /** One parked chunk was just delivered after waiting {@code ageMs}.
     *  Reported as a per-interval average + an interval max. */
    public static void parkedDelivery(long ageMs) {
        parkedDelivered.incrementAndGet();
        parkedAgeMs.addAndGet(ageMs);
        parkedAgeMaxMs.accumulateAndGet(ageMs, Math::max);
    }
    /**
     * One slot per entry of cur in maybeReport, in the same order; holds the totals seen at the
     * last report.
     */
    private static final long[] PREV = new long[14];

    /** Cheap when OFF (one final-field read). Logs a per-30 s delta.
     *  Not synchronized: an occasional torn/duplicate sample is fine for a diagnostic. */
    public static void maybeReport() {
        if (!ON) return;
        long now = System.currentTimeMillis();
        // The first call only starts the clock, so the first report covers a full interval.
        if (lastReportMs == 0) { lastReportMs = now; return; }
        if (now - lastReportMs < 30_000) return;
        // Whole seconds, at least 1; e.g. 30,800 ms since the last report prints 30.
        long secs = Math.max(1, (now - lastReportMs) / 1000);
        lastReportMs = now;
        // Order differs from the field declarations: fieldBuilds and fieldBuildMs sit at 9 and 10,
        // and the log arguments index d by this order.
        long[] cur = { gridBuilds.get(), tilesComputed.get(), tilesFromCarve.get(),
                       deliverHit.get(), deliverMiss.get(), plateRequests.get(), fieldRequests.get(),
                       deferred.get(), resumed.get(), fieldBuilds.get(), fieldBuildMs.get(),
                       parkedDelivered.get(), parkedAgeMs.get(), parkedAgeMaxMs.get() };
        long[] d = new long[cur.length];
        for (int i = 0; i < cur.length; i++) { d[i] = cur[i] - PREV[i]; PREV[i] = cur[i]; }
        long parkedMax = parkedAgeMaxMs.getAndSet(0); // interval max: read+reset, not differenced
        PREV[13] = 0; // matches the reset above
        // avgWait is summed wait over deliveries in this interval, e.g. 900 ms over 3 is 300 ms;
        // it prints 0 with no deliveries.
        Constants.LOG.info(
            "[SR-FLOW] {}s: gridBuilds={} tiles(computed={} fromCarve={}) deliver(hit={} miss={}) "
            + "requests(plates={} fields={}) chunks(deferred={} resumed={}) "
            + "FIELD BUILDS={} costing {}ms | "
            + "PARKED delivered={} avgWait={}ms maxWait={}ms",
            secs, d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], d[8], d[9], d[10],
            d[11], d[11] > 0 ? d[12] / d[11] : 0, parkedMax);
    }
}
