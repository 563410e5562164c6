package dev.pritavan.core.diag;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * A census of terrain height reads, counted per code site, together with the share of them a
 * caller could have answered from a batch.
 *
 * <p>On by default: it is off only when {@code -Dstreamsreflowing.gpuquiet=true} is set and
 * {@code -Dstreamsreflowing.heightcensus=true} is not.
 *
 * <p>Sites are thread-local scopes: {@link #enter} returns the previous site for {@link #restore},
 * so nested scopes are well defined. Reads no scope claims land on {@link #OTHER}.
 */
public final class HeightCensus {

    public static final boolean ENABLED =
            Boolean.getBoolean("pritavan.heightcensus")
                    || !Boolean.getBoolean("pritavan.gpuquiet");

    /**
     * Each site id indexes SITES and every counter array. A constant must equal its name's
     * position in SITES, and a new site needs an entry in both places.
     */
    public static final int OTHER = 0;
    public static final int GRID_COARSE = 1;
    public static final int GRID_FULL = 2;
    public static final int SNAP = 3;
    public static final int FOLLOW = 4;
    public static final int MOUTH = 5;
    public static final int LAKE = 6;
    public static final int CAPTURE = 7;
    public static final int ATTRACTOR = 8;
    public static final int PFLOOD = 9;
    public static final int D8 = 10;
    public static final int PONDS = 11;
    public static final int REACH = 12;
    public static final int TRIM = 13;
    public static final int POST = 14;
    public static final int PRUNE = 15;
    public static final int BAND = 16;

    /**
     * The order is the id order above, for example PRUNE (15) is "orphan-prune". The read trace
     * header prints these names in this order too.
     */
    private static final String[] SITES = {"other", "grid-coarse", "grid-full", "valley-snap", "ground-follow",
            "mouths", "lakes", "capture", "attractors", "flood", "d8", "ponds", "reach", "trim", "post",
            "orphan-prune", "band"};

    private static final AtomicLongArray TOTAL = new AtomicLongArray(SITES.length);
    private static final AtomicLongArray BATCHABLE = new AtomicLongArray(SITES.length);
    /**
     * The _PREV arrays hold each counter's value at the last drain. Counters never reset, and a
     * report is the difference from that baseline.
     */
    private static final AtomicLongArray TOTAL_PREV = new AtomicLongArray(SITES.length);
    private static final AtomicLongArray BATCHABLE_PREV = new AtomicLongArray(SITES.length);
    private static final AtomicLongArray ESTIMATE = new AtomicLongArray(SITES.length);
    private static final AtomicLongArray ESTIMATE_PREV = new AtomicLongArray(SITES.length);

    /**
     * {@code [0]} is the current site. A holder, not a field swapped, so nesting restores by saving
     * and putting back whatever was there.
     */
    private static final ThreadLocal<int[]> SITE = ThreadLocal.withInitial(() -> new int[]{OTHER});

    private HeightCensus() {
    }

    public static String[] siteNames() {
        return SITES.clone();
    }

    public static int current() {
        return SITE.get()[0];
    }

    /**
     * Opens a site scope on this thread, returning what to pass to {@link #restore}.
     */
    public static int enter(int site) {
        // When the census is off, no thread-local is touched, and restore ignores the OTHER
        // returned here.
        if (!ENABLED) {
            return OTHER;
        }
        final int[] holder = SITE.get();
        final int previous = holder[0];
        // The site is not range-checked. A value outside 0..16 makes the next record throw
        // IndexOutOfBoundsException from the AtomicLongArray.
        holder[0] = site;
        return previous;
    }

    public static void restore(int site) {
        if (ENABLED) {
            SITE.get()[0] = site;
        }
    }

    /**
     * Counts one height read at the current site. {@code batchable} says whether the read could have
     * been answered from a batch instead.
     */
    public static void record(boolean batchable) {
        if (!ENABLED) {
            return;
        }
        final int site = SITE.get()[0];
        TOTAL.incrementAndGet(site);
        if (batchable) {
            BATCHABLE.incrementAndGet(site);
        }
    }

    /**
     * Counts one lookup served by an estimate instead of a height read. Kept on its own counter
     * rather than as a height call, since an estimate issues no read.
     */
    public static void recordEstimate() {
        if (!ENABLED) {
            return;
        }
        ESTIMATE.incrementAndGet(SITE.get()[0]);
    }

    /**
     * Counts a whole set of reads a batch answered at once, all of them batchable.
     */
    public static void recordBulk(int count) {
        // A zero or negative count adds nothing.
        if (ENABLED && count > 0) {
            final int site = SITE.get()[0];
            TOTAL.addAndGet(site, count);
            BATCHABLE.addAndGet(site, count);
        }
    }

    /**
     * A report of the counts accumulated since the last call, or {@code null} if the census is off or
     * nothing was counted.
     */
    public static String drainPlateReport() {
        if (!ENABLED) {
            return null;
        }

        long sumTotal = 0;
        long sumBatchable = 0;
        long sumEstimate = 0;
        final StringBuilder perSite = new StringBuilder();
        // Sorted by traffic: the report reads biggest site first.
        final Row[] rows = new Row[SITES.length];
        for (int site = 0; site < SITES.length; site++) {
            // Takes this drain's difference and moves the baseline up, so the next report starts
            // from here.
            final long totalNow = TOTAL.get(site);
            final long total = totalNow - TOTAL_PREV.getAndSet(site, totalNow);
            final long batchableNow = BATCHABLE.get(site);
            final long batchable = batchableNow - BATCHABLE_PREV.getAndSet(site, batchableNow);
            final long estimateNow = ESTIMATE.get(site);
            final long estimate = estimateNow - ESTIMATE_PREV.getAndSet(site, estimateNow);
            rows[site] = new Row(SITES[site], total, batchable, estimate);
            sumTotal += total;
            sumBatchable += batchable;
            sumEstimate += estimate;
        }

        // Estimate-only traffic still produces a report, with 0 height calls and a 0% batchable
        // share.
        if (sumTotal == 0 && sumEstimate == 0) {
            return null;
        }
        // Descending by calls plus estimates. Arrays.sort on objects is stable, so ties keep site
        // order.
        Arrays.sort(rows, (a, b) -> Long.compare(b.calls + b.estimates, a.calls + a.estimates));
        for (Row row : rows) {
            if (row.calls == 0 && row.estimates == 0) {
                continue;
            }
            perSite.append(' ').append(row.site).append(' ').append(row.calls)
                    .append('(').append(sumTotal == 0 ? 0 : (100L * row.calls / sumTotal)).append("%)");
            if (row.estimates > 0) {
                perSite.append('+').append(row.estimates).append("est");
            }
        }

        return String.format(java.util.Locale.ROOT,
                "%d height calls, %d%% of them batchable today%s --%s",
                sumTotal, sumTotal == 0 ? 0 : 100L * sumBatchable / sumTotal,
                sumEstimate == 0 ? "" : String.format(java.util.Locale.ROOT, ", %d estimate lookups", sumEstimate),
                perSite);
    }

    private static final class Row {
        final String site;
        final long calls;
        final long batchable;
        final long estimates;

        Row(String site, long calls, long batchable, long estimates) {
            this.site = site;
            this.calls = calls;
            this.batchable = batchable;
            this.estimates = estimates;
        }
    }
}
