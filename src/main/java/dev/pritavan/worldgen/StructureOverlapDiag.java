/*
 * Diagnostic counters that are active only when the JVM property pritavan.caldiag is true. For
 * each shielded column reported, it counts how many lie on a stream corridor or in a lake and
 * keeps a few detailed samples. It logs the totals at most every ten seconds, or at once on every
 * 256th column.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.plate.PlateKey;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class StructureOverlapDiag {

    /**
     * Read once at class load, for example from -Dpritavan.caldiag=true.
     */
    private static final boolean diagEnabled = Boolean.getBoolean("pritavan.caldiag");

    private static final AtomicLong shieldedCount = new AtomicLong();

    private static final AtomicLong corridorCount = new AtomicLong();

    private static final AtomicLong lakeCount = new AtomicLong();

    private static final AtomicLong nextReportTime = new AtomicLong();

    private static final ConcurrentLinkedQueue<String> samples = new ConcurrentLinkedQueue<>();

    private StructureOverlapDiag() {
    }

    public static void shieldedColumn(RiverEngine eng, int x, int z, int ground, int pieceTop) {
        if (!diagEnabled || eng == null) return;
        long n = shieldedCount.incrementAndGet();
        boolean stream = eng.inCorridor(x, z);
        boolean lake = eng.lakeAt(x, z) != null;
        if (stream) corridorCount.incrementAndGet();
        if (lake) lakeCount.incrementAndGet();
        if (stream || lake) {
            // Samples are taken only while fewer than 12 are held, and nothing removes them, so
            // they are the earliest hits.
            if (samples.size() < 12) {
                // Chunk coordinates come from the block coordinates by x>>4 and z>>4.
                PlateKey[] own = eng.platesOwningChunk(x >> 4, z >> 4);
                samples.add(x + "," + z
                        + (stream ? " stream" : "")
                        + (lake ? " lake" : "")
                        + " ground=" + ground + " pieceTop=" + pieceTop
                        + " bed=" + eng.bedYAmong(own, x, z)
                        + " inCorridorOwn=" + eng.inCorridorAmong(own, x, z)
                        + " ownReady=" + eng.platesReady(own));
            }
        }
        // n & 0xFF is 0 for n = 256, 512 and so on, forcing a report every 256th column.
        report((n & 0xFFL) == 0L);
    }

    public static void report(boolean force) {
        if (!diagEnabled) return;
        long now = System.currentTimeMillis();
        long due = nextReportTime.get();
        // An unforced call logs only once the due time has passed and its compareAndSet wins, so
        // one thread per interval reports. The first call sees due 0 and logs. Forced reports
        // leave the due time unchanged.
        if (!force && (now < due || !nextReportTime.compareAndSet(due, now + 10_000L))) return;
        Constants.LOG.info("[SR-STRUCT-OVERLAP] shielded columns {} | of those on a stream corridor {} | in a lake {} | samples {}",
                shieldedCount.get(), corridorCount.get(), lakeCount.get(), String.join(" ; ", samples));
    }
}
