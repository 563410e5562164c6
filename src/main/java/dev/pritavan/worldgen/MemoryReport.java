/*
 * Logs an estimate of how much heap this mod's caches retain, on demand from the server.
 * maybeReport throttles by interval and by a running flag, then hands writeReport to a daemon
 * thread because the report forces two collections and sleeps between them. writeReport gathers
 * byte estimates from the overworld's river engine, the chunk plan cache and several flow and
 * terrain caches. It counts each network and column plan object once through identity maps, and
 * writes four log lines with the totals.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.cache.PlateRiverCache;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.diag.MemBytes;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.terrain.CachingTerrainSampler;
import dev.pritavan.flow.RawFlowTileStore;
import dev.pritavan.flow.RawFlowTiles;
import dev.pritavan.flow.StreamFlowGrid;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Opt-in diagnostic report of where this mod's memory goes (launch flag {@code -Dstreamsreflowing.memreport=SECONDS}).
 *
 * <p>Reports run at most once per interval on a daemon thread. The heap is measured after a {@code gc()}-settle-{@code gc()}
 * sequence so the figures reflect retained memory rather than garbage.
 */
public final class MemoryReport {

    // at least 10 seconds; a value that is not a number falls back to 60 seconds
    private static final long reportIntervalMillis = parseIntervalMillis(System.getProperty("pritavan.memreport"));
    // estimated retained size of one column plan
    private static final long planObjectBytes = MemBytes.object(140);
    private static final long megabyte = 1024L * 1024L;

    /**
     * Both are written by maybeReport and the running flag is cleared by the worker;
     * lastReportMillis starts at 0, so when reporting is enabled the first call reports at once.
     */
    private static volatile long lastReportMillis;
    private static volatile boolean reportRunning;

    private MemoryReport() {
    }

    /**
     * A missing property returns 0, which disables reporting; a number is clamped to at least 10
     * seconds, e.g. "5" or "-5" gives 10000 ms and " 90 " gives 90000 ms after trimming; text that
     * is not a number gives 60000 ms.
     */
    private static long parseIntervalMillis(String property) {
        if (property == null) {
            return 0L;
        }
        try {
            return Math.max(10, Long.parseLong(property.trim())) * 1000L;
        } catch (NumberFormatException notANumber) {
            return 60_000L;
        }
    }

    /** Fires one overdue report on its own thread (the report forces garbage collections). */
    public static void maybeReport(MinecraftServer server) {
        // The running flag keeps a slow report from overlapping the next one even when the
        // interval has already passed.
        if (reportIntervalMillis <= 0L || reportRunning) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastReportMillis < reportIntervalMillis) {
            return;
        }
        // The timestamp is taken before the thread starts, so the interval runs from the start of
        // a report, not its end.
        lastReportMillis = now;
        reportRunning = true;
        Thread worker = new Thread(() -> {
            try {
                writeReport(server);
            } catch (Throwable failure) {
                Constants.LOG.warn("[SR-MEM] report failed", failure);
            } finally {
                reportRunning = false;
            }
        }, "pritavan-memreport");
        // A daemon thread does not keep the JVM alive if the server stops mid-report.
        worker.setDaemon(true);
        worker.start();
    }

    private static String formatMegabytes(long bytes) {
        // Locale.ROOT fixes the decimal point, e.g. 1572864 bytes prints as 1.5 MB.
        return String.format(Locale.ROOT, "%.1f MB", (double) bytes / megabyte);
    }

    private static void writeReport(MinecraftServer server) throws InterruptedException {
        System.gc();
        Thread.sleep(300L); // let the first gc's reclamation land
        System.gc();
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the current heap size minus its free memory, not measured against the
        // maximum.
        long heapUsed = runtime.totalMemory() - runtime.freeMemory();
        long heapMax = runtime.maxMemory();

        ServerLevel level = server.getLevel(Level.OVERWORLD);
        // With no overworld, or no engine for it, every engine-based figure below stays zero.
        RiverEngine engine = level == null ? null : StreamsWorldgen.engineIfPresent(level);

        int networkCount = 0;
        long networkSegments = 0L;
        long networkBytes = 0L;
        Map<RiverNetwork, Boolean> counted = new IdentityHashMap<>();
        Map<ColumnPlan, Boolean> planSet = new IdentityHashMap<>();
        // networks held only by thread memos, not by the cache: accounted separately
        Map<RiverNetwork, Boolean> extraNetworks = new IdentityHashMap<>();
        long arraysBytes = 0L;
        int bundles = 0;
        int planKeyArrays = 0;
        if (engine != null) {
            List<RiverNetwork> networks = new ArrayList<>();
            engine.forEachCachedNetwork(networks::add);
            for (RiverNetwork network : networks) {
                // Identity maps count a network object once however many times the cache yields
                // it, and keep two distinct but equal networks apart.
                if (counted.put(network, Boolean.TRUE) == null) {
                    networkCount++;
                    networkSegments += network.segmentCount();
                    networkBytes += network.approxBytes();
                }
            }
            for (Object array : engine.threadCacheArrays()) {
                bundles++;
                // A long[] whose length equals planCacheSlots counts as a plan-key array; the
                // thread estimate in the log divides that count by three.
                if (array instanceof long[] longs) {
                    arraysBytes += MemBytes.array(longs.length, 8);
                    if (longs.length == RiverEngine.planCacheSlots()) {
                        planKeyArrays++;
                    }
                } else if (array instanceof int[] ints) {
                    arraysBytes += MemBytes.array(ints.length, 4);
                } else if (array instanceof ColumnPlan[] plans) {
                    arraysBytes += MemBytes.array(plans.length, 4);
                    for (ColumnPlan plan : plans) {
                        if (plan != null) {
                            planSet.put(plan, Boolean.TRUE);
                        }
                    }
                } else if (array instanceof Object[] inflight) {
                    arraysBytes += MemBytes.array(inflight.length, 4);
                    for (Object entry : inflight) {
                        // Networks already counted from the cache are skipped, which only works
                        // because the cache loop runs first.
                        if (entry instanceof RiverNetwork network && !counted.containsKey(network)) {
                            extraNetworks.put(network, Boolean.TRUE);
                        }
                    }
                }
            }
        }

        int chunkGrids = 0;
        long chunkBytes = 0L;
        for (ColumnPlan[] grid : ChunkPlanCache.snapshot()) {
            chunkGrids++;
            // Each chunk grid is charged its array plus a 12-byte object and a fixed 48 bytes.
            chunkBytes += MemBytes.array(grid.length, 4) + MemBytes.object(12) + 48L;
            for (ColumnPlan plan : grid) {
                if (plan != null) {
                    planSet.put(plan, Boolean.TRUE);
                }
            }
        }
        // Plans shared between thread arrays and the chunk cache sit once in planSet, so each
        // distinct plan is charged planObjectBytes once.
        long planBytes = planSet.size() * planObjectBytes;
        long extraBytes = 0L;
        for (RiverNetwork extra : extraNetworks.keySet()) {
            extraBytes += extra.approxBytes();
        }

        long flowBytes = StreamFlowGrid.cacheBytes();
        long tileBytes = RawFlowTiles.cacheBytes();
        long[] archive = RawFlowTileStore.memoryStats(); // regions, tiles, bytes
        long[] flowStats = RiverFlowFields.memoryStats(); // regions, bytes, classifier cells, classifier bytes
        long[] samplerStats = CachingTerrainSampler.memoryStats(); // samplers, entries, bytes
        // Per the layouts noted above, archive[2], flowStats[1], flowStats[3] and samplerStats[2]
        // are the byte totals added here.
        long ourTotal = networkBytes + extraBytes + planBytes + arraysBytes + chunkBytes + flowBytes + tileBytes
                + archive[2] + flowStats[1] + flowStats[3] + samplerStats[2];

        // The share is an integer percent with a zero guard, e.g. 50 MB of 400 MB used gives 12.
        Constants.LOG.info("[SR-MEM] heap used after a full GC {} of {} max | this mod's caches {} ({}% of used)",
                formatMegabytes(heapUsed), formatMegabytes(heapMax), formatMegabytes(ourTotal),
                heapUsed == 0L ? 0L : ourTotal * 100L / heapUsed);
        Constants.LOG.info("[SR-MEM]   stream plates: {} cached, {} segments, {} (budget {}, cold plates reload from disk) | networks kept alive only by thread memos: {} ({})",
                networkCount, networkSegments, formatMegabytes(networkBytes),
                formatMegabytes(PlateRiverCache.diskBackedBudgetBytes()), extraNetworks.size(), formatMegabytes(extraBytes));
        // The ~threads figure is planKeyArrays / 3 in integer division, e.g. 7 arrays report ~2.
        Constants.LOG.info("[SR-MEM]   column plans retained: {} distinct ({}) | per-thread cache arrays: {} (plan-key arrays {}, ~{} threads) {} | chunk plan cache: {} chunks {}",
                planSet.size(), formatMegabytes(planBytes),
                bundles, planKeyArrays, planKeyArrays / 3, formatMegabytes(arraysBytes),
                chunkGrids, formatMegabytes(chunkBytes));
        Constants.LOG.info("[SR-MEM]   terrain sample caches: {} sampler(s), {} entries {} | river-flow regions: {} {} | biome classifier: {} cells {}",
                samplerStats[0], samplerStats[1], formatMegabytes(samplerStats[2]),
                flowStats[0], formatMegabytes(flowStats[1]), flowStats[2], formatMegabytes(flowStats[3]));
        Constants.LOG.info("[SR-MEM]   flow grids: {} chunks {} | raw flow tiles: {} {} | saved-tile store: {} regions, {} tiles {}",
                StreamFlowGrid.cacheEntries(), formatMegabytes(flowBytes),
                RawFlowTiles.cacheEntries(), formatMegabytes(tileBytes),
                archive[0], archive[1], formatMegabytes(archive[2]));
    }
}
