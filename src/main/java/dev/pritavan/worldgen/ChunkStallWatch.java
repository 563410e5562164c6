/*
 * Runs a low-priority daemon watchdog that samples the overworld every two seconds and, when chunk
 * work stops advancing while something is still waiting on it, writes a text dump of players,
 * nearby plates and all thread stacks to the working directory. Progress means a change in either
 * the carved-chunk count or the loaded chunk count. A stall only counts while the world is still
 * loading, deferred chunk steps are outstanding, or a player has moved. start and stop pass
 * ownership through watchThread: a loop keeps running only while it is the thread stored there, so
 * a new start retires the older loop. Dumps are limited by a cooldown and by a cap on each loop.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.flow.FlowTrace;
import dev.pritavan.platform.Services;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class ChunkStallWatch {
    /** Off with {@code -Dstreamsreflowing.nostalldump}. */
    private static final boolean disabled = Boolean.getBoolean("pritavan.nostalldump");

    /**
     * Progress is judged between consecutive samples, so measured stall times are only accurate to
     * about this interval.
     */
    private static final long sampleIntervalMs = 2000L;
    /** Stall time that triggers a dump once the world is ready. */
    private static final long readyStallMs = 20000L;
    /** Longer stall threshold while the world is still loading. */
    private static final long loadingStallMs = 180000L;
    /**
     * Minimum gap between two dumps from the same loop, so a long stall gives at most one dump
     * every two minutes.
     */
    private static final long dumpCooldownMs = 120000L;
    /**
     * The dump counter lives inside watchLoop, so a restarted loop starts counting again from
     * zero.
     */
    private static final int maxDumps = 6;
    /** Distance in blocks a player must move between samples to count as moving. */
    private static final double moveThreshold = 8.0;

    private static volatile Thread watchThread;
    /**
     * Held weakly so the watchdog never keeps a stopped server reachable; once the reference
     * clears, the loop returns at its next sample.
     */
    private static volatile WeakReference<MinecraftServer> watchedServer = new WeakReference<>(null);

    private ChunkStallWatch() {}

    /**
     * Does nothing if a live loop already watches this same server. For a different server or a
     * dead thread it starts a new thread, and replacing watchThread makes any older loop exit at
     * its next ownership check.
     */
    public static synchronized void start(MinecraftServer server) {
        if (disabled || server == null) return;
        Thread alive = watchThread;
        if (alive != null && alive.isAlive() && watchedServer.get() == server) return;
        watchedServer = new WeakReference<>(server);
        Thread thread = new Thread(ChunkStallWatch::watchLoop, "pritavan-stallwatch");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        watchThread = thread;
        thread.start();
    }

    public static synchronized void stop() {
        Thread thread = watchThread;
        // Interrupting wakes the loop from its sleep, so it returns at once instead of waiting out
        // the interval.
        watchThread = null; // the loop exits once it no longer owns watchThread
        if (thread != null) thread.interrupt();
    }

    private static void watchLoop() {
        long lastChunks = -1L;
        long lastHolders = -1L;
        long lastProgressMs = System.currentTimeMillis();
        long lastDumpMs = 0L;
        int dumps = 0;
        Map<UUID, double[]> lastPositions = new HashMap<>();
        // Outstanding deferrals that already existed when the loop began are subtracted, so only
        // those raised afterwards count as pending.
        long deferredBaseline = FlowTrace.deferred.get() - FlowTrace.resumed.get();
        while (watchThread == Thread.currentThread()) {
            try {
                Thread.sleep(sampleIntervalMs);
            } catch (InterruptedException e) {
                return;
            }
            MinecraftServer server = watchedServer.get();
            if (server == null || server.isStopped()) return;
            try {
                ServerLevel level = server.getLevel(Level.OVERWORLD);
                if (level == null) continue; // overworld not built yet: still loading
                long chunks = CarveCensus.chunks();
                long holders = -1L;
                try {
                    // If the query throws, holders stays -1, which matches -1 on the next failing
                    // sample and so reads as no progress.
                    holders = level.getChunkSource().getLoadedChunksCount();
                } catch (Throwable ignored) {
                }
                long now = System.currentTimeMillis();
                // On the first sample the -1 starting values make this true unless both readings
                // also come back as -1.
                boolean progressed = chunks != lastChunks || holders != lastHolders;
                lastChunks = chunks;
                lastHolders = holders;
                if (progressed) {
                    lastProgressMs = now;
                } else {
                    long pendingDeferred = FlowTrace.deferred.get() - FlowTrace.resumed.get() - deferredBaseline;
                    boolean moved = false;
                    // Positions are only recorded on samples without progress, and a player needs
                    // a stored position first. For example, a move from (0,0) to (6,6) gives hypot
                    // ≈ 8.49, which is at least 8, so it counts as moved.
                    for (ServerPlayer player : level.players()) {
                        double[] previous = lastPositions.get(player.getUUID());
                        double[] here = new double[] {player.getX(), player.getZ()};
                        if (previous != null
                                && Math.hypot(here[0] - previous[0], here[1] - previous[1]) >= moveThreshold) {
                            moved = true;
                        }
                        lastPositions.put(player.getUUID(), here);
                    }
                    // A stalled world with everything settled is idle, not stuck.
                    boolean suspicious = !server.isReady() || pendingDeferred > 0L || moved;
                    if (!suspicious) {
                        // Resetting the clock here means idle time is never added to a later
                        // stall.
                        lastProgressMs = now;
                    } else {
                        long stalledMs = now - lastProgressMs;
                        // For example, a ready world with deferred steps pending and no change for
                        // 20 s passes this threshold; a world that is still loading needs 180 s.
                        long threshold = server.isReady() ? readyStallMs : loadingStallMs;
                        // lastDumpMs starts at 0, so the first dump is never held back by the
                        // cooldown.
                        if (stalledMs >= threshold
                                && now - lastDumpMs >= dumpCooldownMs
                                && dumps < maxDumps) {
                            dumps++;
                            lastDumpMs = now;
                            writeDump(server, level, stalledMs, pendingDeferred, holders, chunks);
                        }
                    }
                }
            } catch (Throwable e) {
                // Never let the watchdog die on a failed sample.
                Constants.LOG.warn("[SR-STALLWATCH] sample failed", e);
            }
        }
    }

    /**
     * The file name uses a timestamp with one-second resolution. The 120 s cooldown keeps two
     * dumps from one loop from landing on the same name.
     */
    private static void writeDump(MinecraftServer server, ServerLevel level, long stalledMs,
            long pendingDeferred, long holders, long chunks) {
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path out = Path.of("pritavan-stall-" + stamp + ".txt");
        StringBuilder sb = new StringBuilder(64 * 1024);
        sb.append("Streams Reflowing chunk-stall dump ").append(stamp).append('\n');
        sb.append("no chunk progress for ").append(stalledMs / 1000).append(" s")
                .append(" | world ready=").append(server.isReady())
                .append(" | chunks carved=").append(chunks)
                .append(" | chunk holders=").append(holders)
                .append(" | deferred steps pending=").append(pendingDeferred).append('\n');
        sb.append("sampler pool ").append(LowResGrid.samplerWidth()).append('/')
                .append(LowResGrid.samplerFullWidth())
                .append(" | ").append(StreamPrefetcher.laneDiag())
                .append(" | terrain accuracy ").append(Services.PLATFORM.terrainAccuracyPreset())
                .append(" | mod ").append(Services.PLATFORM.modVersion("pritavan"))
                .append('\n');
        int viewDist = server.getPlayerList().getViewDistance();
        RiverEngine engine = StreamsWorldgen.engineIfPresent(level);
        // Copies the player list so the report walks a fixed snapshot.
        List<ServerPlayer> players = new ArrayList<>(level.players());
        for (ServerPlayer player : players) {
            int playerX = player.getBlockX();
            int playerZ = player.getBlockZ();
            sb.append("player ").append(player.getName().getString())
                    .append(" at (").append(playerX).append(',').append(player.getBlockY())
                    .append(',').append(playerZ).append(") view ").append(viewDist).append('\n');
            if (engine != null) {
                // The radius is the view distance in chunks times 16 blocks, plus a 48-block
                // margin; a view distance of 10 gives 208 blocks.
                for (PlateKey key : engine.platesNear(playerX, playerZ, viewDist * 16.0 + 48.0)) {
                    sb.append("  plate ").append(key)
                            .append(" ready=").append(engine.isPlateReady(key))
                            .append(' ').append(StreamPrefetcher.plateDiag(engine, key))
                            .append('\n');
                }
            }
        }
        if (players.isEmpty()) {
            sb.append("no players (world creation): the building plates are on the stacks below\n");
        }
        sb.append('\n');
        // Stacks only, no locks: this runs while worldgen threads are (possibly) stuck.
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        List<Map.Entry<Thread, StackTraceElement[]>> ordered = new ArrayList<>(stacks.entrySet());
        // Threads are sorted by name, so the same thread appears in the same place in every dump,
        // which makes dumps easy to compare.
        ordered.sort((a, b) -> a.getKey().getName().compareTo(b.getKey().getName()));
        for (Map.Entry<Thread, StackTraceElement[]> entry : ordered) {
            Thread t = entry.getKey();
            sb.append('"').append(t.getName()).append("\" prio=").append(t.getPriority())
                    .append(t.isDaemon() ? " daemon" : "")
                    .append(" state=").append(t.getState()).append('\n');
            for (StackTraceElement frame : entry.getValue()) {
                sb.append("    at ").append(frame).append('\n');
            }
            sb.append('\n');
        }
        // A failed write is only logged, so the watchdog loop carries on sampling.
        try {
            Files.writeString(out, sb.toString(), StandardCharsets.UTF_8);
            Constants.LOG.warn("Streams Reflowing: chunk generation has made no progress for {} s while"
                            + " land is waiting; a thread dump was written to {}",
                    stalledMs / 1000, out.toAbsolutePath());
        } catch (Throwable e) {
            Constants.LOG.warn("Streams Reflowing: chunk generation has made no progress for {} s while"
                            + " land is waiting; the thread dump could not be written",
                    stalledMs / 1000, e);
        }
    }
}
