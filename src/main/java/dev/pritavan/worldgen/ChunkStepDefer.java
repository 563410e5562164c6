package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.flow.FlowTrace;
import dev.pritavan.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * This class gates carvers, features and structure starts of overworld chunks on the stream plates
 * being ready. A null result means no future comes from here; an inline structure wait returns
 * null only after waiting.
 */
public final class ChunkStepDefer {
    private static final boolean deferDisabled = Boolean.getBoolean("pritavan.nochunkdefer");
    private static final boolean calDiag = Boolean.getBoolean("pritavan.caldiag");

    // Diagnostic only (caldiag): deferred chunks not yet resumed, with start time, engine and waited plates.
    private static final ConcurrentHashMap<Long, Object[]> pendingDefers =
            new ConcurrentHashMap<>();
    private static final AtomicBoolean watchdogStarted = new AtomicBoolean();

    /** Per-chunk deferral count; a chunk deferred too often is generated without waiting. */
    private static final ConcurrentHashMap<Long, Integer> deferCounts =
            new ConcurrentHashMap<>();
    /** Give up on a chunk's streams after this many deferrals. */
    private static final int maxDeferrals = 3;
    /** Give up on a chunk once one of its owning plates failed to build this many times. */
    private static final int maxPlateFailures = 2;
    /** Cap each defer wait; on timeout generate anyway. */
    private static final long deferTimeoutSeconds = 180L;
    /** One WARN per chunk. */
    private static final Set<Long> warnedChunks = ConcurrentHashMap.newKeySet();

    private static volatile Boolean c2meLoaded;

    private static long chunkKey(ChunkPos pos) {
        // The x coordinate goes in the high 32 bits and z in the low 32. The mask stops a negative
        // z from sign-extending over x, so x=1, z=-1 gives 0x00000001_FFFFFFFF. The watchdog log
        // reverses this with (int)(key >> 32) and intValue().
        return ((long) pos.x) << 32 ^ (pos.z & 0xFFFFFFFFL);
    }

    /**
     * The count is checked before this chunk's increment, so with a limit of 3 the fourth wait
     * gives up. The count is cleared so the chunk starts fresh next time, but the warning is
     * logged only once per chunk because warnedChunks is never cleared.
     */
    private static boolean shouldGiveUp(RiverEngine engine, ChunkPos pos, PlateKey[] keys) {
        long key = chunkKey(pos);
        int n = deferCounts.getOrDefault(key, 0);
        String reason = null;
        if (n >= maxDeferrals) {
            reason = "deferred " + n + " times and its streams are still not ready";
        } else if (keys != null) {
            for (PlateKey pk : keys) {
                if (pk != null && engine.plateBuildFailures(pk) >= maxPlateFailures) {
                    reason = "plate (" + pk.cx() + "," + pk.cz() + ") failed to build "
                            + engine.plateBuildFailures(pk) + " times";
                    break;
                }
            }
        }
        if (reason == null) return false;
        if (warnedChunks.add(key)) {
            Constants.LOG.warn(
                    "Streams Reflowing: chunk ({},{}) {}; generating it without waiting for them.",
                    pos.x, pos.z, reason);
        }
        deferCounts.remove(key);
        return true;
    }
    /** Radius in blocks around a chunk's centre whose plates carvers and features wait on. */
    private static final double plateSearchRadius = 48.0;

    /** Set while this thread probes a structure-start step. */
    private static final ThreadLocal<Boolean> inStructureTrial = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ChunkStepDefer() {
    }

    private static boolean isDeferralOff() {
        return deferDisabled || !Services.PLATFORM.fastChunkLoading();
    }

    /**
     * Whether the wait happens on the calling thread instead of through a deferred future:
     * always when deferral is off, otherwise unless C2ME is loaded.
     */
    private static boolean shouldRunInline() {
        if (isDeferralOff()) return true;
        // The mod lookup is made once and the result is cached.
        Boolean c2me = c2meLoaded;
        if (c2me == null) {
            c2me = Services.PLATFORM.isModLoaded("c2me");
            c2meLoaded = c2me;
        }
        // With C2ME loaded, a deferred future is returned instead of blocking the caller.
        return !c2me;
    }

    /**
     * Whether any structure set may start a structure in this chunk; assumes it may if the check fails.
     */
    private static boolean mayStartStructure(ServerLevel level, ChunkPos pos) {
        try {
            ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
            for (Holder<StructureSet> entry : state.possibleStructureSets()) {
                if (entry.value().placement().isStructureChunk(state, pos.x, pos.z)) return true;
            }
            return false;
        } catch (RuntimeException e) {
            // If the check fails, the chunk is treated as able to start a structure, so it is
            // still probed.
            return true;
        }
    }

    public static CompletableFuture<ChunkAccess> defer(
            ChunkStep step,
            WorldGenContext context,
            StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess access) {
        if (isDeferralOff()) return null;
        // Once shutdown is underway, gate no further streams work.
        if (StreamPrefetcher.isServerStopping()) return null;
        ChunkStatus status = step.targetStatus();
        if (status != ChunkStatus.CARVERS
                && status != ChunkStatus.FEATURES
                && status != ChunkStatus.STRUCTURE_STARTS) return null;
        if (!Services.PLATFORM.generateRivers()) return null;
        ServerLevel level = context.level();
        if (!level.dimension().equals(Level.OVERWORLD)) return null;
        // A chunk already at or past this status needs no wait.
        if (access.getPersistedStatus().isOrAfter(status)) return null;

        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) return null;
        ChunkPos pos = access.getPos();
        // This is the chunk's centre block, minimum plus 8.
        double cx = pos.getMinBlockX() + 8;
        double cz = pos.getMinBlockZ() + 8;

        // Structure starts wait only on the plates owning the chunk; carvers and features
        // wait on every plate near the chunk's centre.
        boolean structure = status == ChunkStatus.STRUCTURE_STARTS;
        PlateKey[] ownerKeys = structure ? engine.platesOwningChunk(pos.x, pos.z) : null;
        boolean clear = structure
                ? engine.platesReady(ownerKeys)
                : engine.platesReadyNear(cx, cz, plateSearchRadius);
        if (clear) {
            // Ready plates reset the chunk's deferral count.
            deferCounts.remove(chunkKey(pos));
            return null;
        }

        // A structure probe already running on this thread is not probed again.
        if (structure && inStructureTrial.get()) return null;

        // Stop waiting for a chunk deferred too often or whose plates keep failing to build.
        if (shouldGiveUp(engine, pos, structure ? ownerKeys : null)) return null;
        // Only chunks that can start a structure are probed.
        if (structure && !mayStartStructure(level, pos)) return null;

        PlateKey[] retryOwners = ownerKeys; // null for a non structure chunk

        // Run the structure step once; only if it reports pending plates does the chunk wait on them.
        CompletableFuture<ChunkAccess> structureInline = null;
        if (structure) {
            StreamsWorldgen.StructurePlatesPending pending = null;
            inStructureTrial.set(Boolean.TRUE);
            StreamsWorldgen.STRUCTURE_TRIAL.set(Boolean.TRUE);
            try {
                // The trial runs the real step. If no plates turn out to be pending, its result is
                // returned and the step is not run again.
                structureInline = step.apply(context, cache, access);
            } catch (StreamsWorldgen.StructurePlatesPending pp) {
                pending = pp;
            } finally {
                // Both flags are cleared even when the step throws, so later steps on this thread
                // never look like a trial.
                inStructureTrial.set(Boolean.FALSE);
                StreamsWorldgen.STRUCTURE_TRIAL.set(Boolean.FALSE);
            }
            if (pending == null) {
                // The pending set may also arrive as a failed future instead of a throw.
                if (structureInline != null && structureInline.isCompletedExceptionally()) {
                    try {
                        // Joining a future that failed throws CompletionException wrapping the
                        // cause. Any other failure leaves pending null, so the failed future is
                        // returned unchanged.
                        structureInline.join();
                    } catch (CompletionException ce) {
                        if (ce.getCause() instanceof StreamsWorldgen.StructurePlatesPending pp2) {
                            pending = pp2;
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            if (pending == null) {
                deferCounts.remove(chunkKey(pos));
                return structureInline; // no plates pending: keep the step's own result
            }
            retryOwners = pending.owners;
            // The plates the step reported may differ from ownerKeys, so the give-up limits are
            // checked again against them.
            if (shouldGiveUp(engine, pos, retryOwners)) return null;
        }

        // The count grows only once a wait is actually chosen.
        deferCounts.merge(chunkKey(pos), 1, Integer::sum);

        // Tell the engine why these plates are being demanded.
        RiverEngine.DEMAND_REASON.set(structure
                ? "structure start in chunk (" + pos.x + "," + pos.z + ")"
                : "chunk step " + status + " for chunk (" + pos.x + "," + pos.z + ")");

        // Inline structure starts block this thread with no timeout. Carvers and features skip the
        // wait here, although their deferral count has already grown.
        if (shouldRunInline()) {
            if (structure) {
                // Wait here on the calling thread for the structure start's plates.
                engine.whenPlatesReady(retryOwners).join();
                RiverEngine.DEMAND_REASON.remove();
                return null;
            }
            // Carvers and features go on without waiting.
            RiverEngine.DEMAND_REASON.remove();
            return null;
        }

        // This is paired with the resumed increment when the step resumes; the stall watch reads
        // deferred minus resumed as the number of steps still waiting.
        FlowTrace.deferred.incrementAndGet();
        if (calDiag) {
            List<PlateKey> wp = new ArrayList<>(2);
            for (PlateKey pk0 : engine.platesNear(cx, cz, plateSearchRadius)) {
                if (!engine.isPlateReady(pk0)) wp.add(pk0);
            }
            pendingDefers.put(chunkKey(pos), new Object[] { System.nanoTime(), engine, wp });
            // compareAndSet ensures only one watchdog starts per process; it runs until
            // interrupted.
            if (watchdogStarted.compareAndSet(false, true)) {
                Thread wd = new Thread(() -> {
                    while (true) {
                        try {
                            Thread.sleep(10_000L);
                            long now = System.nanoTime();
                            for (var e : pendingDefers.entrySet()) {
                                Object[] rec = e.getValue();
                                long ms = (now - (long) rec[0]) / 1_000_000L;
                                // Every 10 s, each chunk deferred for 15 s or more is logged again
                                // until it resumes.
                                if (ms < 15_000L) continue;
                                RiverEngine en = (RiverEngine) rec[1];
                                @SuppressWarnings("unchecked")
                                List<PlateKey> keys = (List<PlateKey>) rec[2];
                                StringBuilder sb = new StringBuilder();
                                for (PlateKey pk : keys) {
                                    sb.append(" [").append(pk).append(" ready=")
                                            .append(en.isPlateReady(pk)).append(' ')
                                            .append(StreamPrefetcher.plateDiag(en, pk)).append(']');
                                }
                                Constants.LOG.warn(
                                        "[SR-WEDGE] chunk ({},{}) deferred {} ms and NOT resumed; plates:{} | {}",
                                        (int) (e.getKey() >> 32), e.getKey().intValue(), ms, sb,
                                        StreamPrefetcher.laneDiag());
                            }
                        } catch (InterruptedException ex) {
                            return;
                        } catch (Throwable t) {
                            Constants.LOG.warn("[SR-WEDGE] watchdog error", t);
                        }
                    }
                }, "pritavan-defer-watchdog");
                wd.setDaemon(true);
                wd.setPriority(Thread.MIN_PRIORITY);
                wd.start();
            }
        }
        long deferStartNs = System.nanoTime();
        int chunkX = pos.x, chunkZ = pos.z;
        // Resume the step once the plates are ready or the wait times out.
        CompletableFuture<?> ready = structure
                ? engine.whenPlatesReady(retryOwners)
                : engine.whenPlatesReadyNear(cx, cz, plateSearchRadius);
        // The reason is cleared right after the demand calls so it does not leak to later work on
        // this thread.
        RiverEngine.DEMAND_REASON.remove();
        // Any failure, including the 180 s timeout, becomes null here, so the step always resumes.
        return ready
                .orTimeout(deferTimeoutSeconds, TimeUnit.SECONDS)
                .exceptionally(ex -> {
                    // orTimeout completes with TimeoutException (possibly wrapped); only that is logged.
                    if (ex instanceof TimeoutException
                            || ex.getCause() instanceof TimeoutException) {
                        Constants.LOG.warn(
                                "Streams Reflowing: chunk ({},{}) waited {} s for its streams to be"
                                        + " prepared and nothing arrived; generating on.",
                                chunkX, chunkZ, deferTimeoutSeconds);
                    }
                    // Always resume the step.
                    return null;
                })
                .thenComposeAsync(r -> {
                    FlowTrace.resumed.incrementAndGet();
                    if (calDiag) pendingDefers.remove(chunkKey(new ChunkPos(chunkX, chunkZ)));
                    // Record how long the step waited.
                    CarveCensus.waited(System.nanoTime() - deferStartNs);
                    if (Boolean.getBoolean("pritavan.caldiag")) {
                        long defMs = (System.nanoTime() - deferStartNs) / 1_000_000L;
                        // Only waits of 50 ms or longer are logged.
                        if (defMs >= 50) {
                            Constants.LOG.info("[SR-DEFER] chunk ({},{}) {} waited {} ms for plates",
                                    chunkX, chunkZ,
                                    status == ChunkStatus.FEATURES ? "FEATURES"
                                            : status == ChunkStatus.STRUCTURE_STARTS ? "STRUCTURES" : "CARVERS",
                                    defMs);
                        }
                    }
                    // The step runs on the background executor, not on whichever thread completed
                    // the plates future, and its own future becomes the result.
                    return step.apply(context, cache, access);
                }, Util.backgroundExecutor());
    }
}
