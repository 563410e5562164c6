/*
 * Keeps river plates, river-flow field regions and per-chunk flow grids built ahead of players by
 * feeding two priority-ordered thread pools from the server tick, and also holds a set of logging
 * diagnostics over the same data. onServerTick drives the prefetch side: every fourth tick it
 * reruns parked grid builds, and every 32nd tick it reads player positions, queues urgent corner
 * plates, heading-ranked AHEAD plates, a BACKGROUND square, field regions and flow grids, then
 * resizes the prefetch pool to a frontier tier. Every task is a PrioritizedTask ordered by
 * priority then sequence, and marker sets of packed coordinates keep a plate, region or background
 * grid chunk from being queued twice while one is pending; the task bodies release their marker
 * when they end. onServerStopping empties the queues and blocks non-urgent work, and
 * warmWorldOrigin reopens the cache and seeds work around the origin. The remaining public methods
 * walk plans, segments and placed blocks and log text reports.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.build.BuildGate;
import dev.pritavan.core.cache.PlateRiverCache;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.NetworkTracer;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.river.RiverSample;
import dev.pritavan.core.river.RiverSegment;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.FlowTrace;
import dev.pritavan.flow.RawFlowTileStore;
import dev.pritavan.flow.RawFlowTiles;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.regionprep.FormSampler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.slf4j.Logger;

/** Schedules river-plate, flow-field and flow-grid builds around players on
 * background pools, and holds the diagnostic dumps used to inspect them. */
public final class StreamPrefetcher {

    /**
     * Holds only static state and methods, so no instance is created from outside.
     */
    private StreamPrefetcher() {}

    /** Half the hardware threads (at least 2), capped at cores - 2, never below 1. */
    private static final int prefetchThreads =
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 2,
                    Math.max(2, Runtime.getRuntime().availableProcessors() / 2)));
    /**
     * Pool for plate, field-region and background flow-grid tasks; core and maximum sizes start
     * equal and are moved together by growPrefetchLanes and applyFrontierTier. Because the
     * PriorityBlockingQueue is unbounded, the executor never adds threads above the core size by
     * itself, and each submitted Runnable must be comparable; every submission here wraps its work
     * in a PrioritizedTask. Worked size: 8 processors give max(1, min(6, max(2, 4))) = 4 threads;
     * 2 processors give min(0, 2) = 0, lifted to 1.
     */
    private static final ThreadPoolExecutor prefetchPool =
            new ThreadPoolExecutor(prefetchThreads, prefetchThreads, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "pritavan-prefetch");
        // Daemon threads do not hold the JVM open, so queued prefetch work is abandoned when the
        // process exits.
        t.setDaemon(true);
        // Lowest thread priority so background builds yield CPU to the server thread and to the
        // urgent pool.
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    /**
     * The urgent pool stays at two threads; neither resize path in this class touches it.
     */
    private static final int urgentPoolSize = 2;
    /**
     * Separate pool for corner plates around players and teleport targets and for urgent flow-grid
     * builds, so they do not wait behind the prefetch backlog; it orders its queue the same way.
     */
    private static final ThreadPoolExecutor urgentPool =
            new ThreadPoolExecutor(urgentPoolSize, urgentPoolSize, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "pritavan-urgent");
        t.setDaemon(true);
        // Normal priority, above the prefetch threads' minimum.
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    });
    /**
     * One sequence shared by both pools: PrioritizedTask breaks priority ties with it, so
     * equal-priority tasks run in submission order, and a promoted or requeued task takes a fresh,
     * later number.
     */
    private static final AtomicLong taskSequence = new AtomicLong();
    /**
     * Count of URGENT plate tasks queued or running in the prefetch pool while the urgent lane is
     * on; queuePlate raises it, runPlateBuild's finally and clearPending's removals lower it, and
     * applyFrontierTier keeps that many lanes, up to maxBuildPermits.
     */
    private static final AtomicInteger pendingUrgentDemands = new AtomicInteger();
    /** Urgent plate builds allowed to run at the same time. */
    private static final int maxBuildPermits = 3;
    /**
     * Taken by an urgent runPlateBuild only around its network build, so at most three such builds
     * proceed together however many lanes the pool has.
     */
    private static final Semaphore buildPermits = new Semaphore(maxBuildPermits);
    /**
     * Setting -Dpritavan.nourgentlane turns off urgent promotion, the pending-demand counter, lane
     * growth and the build permits; URGENT plate tasks then run as plain top-priority tasks.
     */
    private static final boolean urgentLaneEnabled =
            !Boolean.getBoolean("pritavan.nourgentlane");
    /** Ticks after a player joins during which bulk prefetch is held back. */
    private static final int joinGraceTicks = 60;
    /**
     * -Dpritavan.nojoingrace skips the join-grace check in onServerTick, so every sweep does the
     * full work.
     */
    private static final boolean joinGraceDisabled = Boolean.getBoolean("pritavan.nojoingrace");
    /** Guards resizing of the prefetch pool. */
    private static final Object poolLock = new Object();
    /** Task priorities; lower values run first. */
    private static final int URGENT_PRIORITY = -1;
    /**
     * Used for heading-ranked plates, nether-scaled plates, the origin ring, a player's own field
     * region, plate and field requests made for flow-grid dependencies, and urgent flow-grid
     * builds on the urgent pool.
     */
    private static final int AHEAD_PRIORITY = 0;
    /**
     * Used for the eight neighbouring field regions of each player and for the deep-measure
     * square.
     */
    private static final int PASSIVE_PRIORITY = 1;
    /**
     * Used for the square of plates around players and for non-urgent flow-grid builds; only the
     * keyed plate tasks at this priority are pruned by retainFocusBackgroundTasks.
     */
    private static final int BACKGROUND_PRIORITY = 2;
    /** Queue size beyond which background plate prefetch stops adding tasks. */
    private static final int maxQueueDepth = 256;
    /** Plates queued or running in the prefetch pool. */
    private static final Set<Long> queuedPlateMarkers = ConcurrentHashMap.newKeySet();
    /** Plates queued or running in the urgent pool. */
    private static final Set<Long> urgentPlateMarkers = ConcurrentHashMap.newKeySet();
    /** River-flow field regions queued or running. */
    private static final Set<Long> queuedRegionFieldKeys = ConcurrentHashMap.newKeySet();
    /** Chunks with a non-urgent flow-grid build queued or running. */
    private static final Set<Long> gridBuildKeys = ConcurrentHashMap.newKeySet();
    /** Flow-grid builds submitted per tick sweep. */
    private static final int gridChunkBudget = 128;
    /** Chunk -> time its urgent grid build was first parked for missing dependencies. */
    private static final ConcurrentHashMap<Long, Long> parkedSince = new ConcurrentHashMap<>();
    /** Chunk -> retry of a parked urgent grid build. */
    private static final ConcurrentHashMap<Long, Runnable> parkedRetries = new ConcurrentHashMap<>();
    /** Parked retries run per drain. */
    private static final int retryBatchSize = 12;

    private static final int flowTickStride = 8;
    /** Search radius around a chunk centre for the plates its flow grid depends on. */
    private static final double demandRadius = 25.0;
    /**
     * Per-player trail of {tick, x, z} samples that playerHeading extends each sweep; onServerTick
     * drops the entries of players no longer online and clearPending empties it.
     */
    private static final Map<UUID, ArrayDeque<double[]>> playerPositionHistory = new HashMap<>();
    /** Ticks of position trail kept, and the minimum age of the oldest sample
     * before the trail yields a heading. */
    private static final int trailWindowTicks = 400;
    /**
     * 160 ticks is five 32-tick sweeps, so a heading appears only once the trail's oldest sample
     * is at least five sweeps old.
     */
    private static final int trailMinAgeTicks = 160;
    /** Displacement below which a trail counts as stationary. */
    private static final double minMoveBlocks = 32.0;
    private static final double farMoveBlocks = 1600.0;
    /** Distance weight for plates straight behind the heading, minus the
     * same-direction reduction of 0.75. */
    private static final double alignmentBias = 1.25;
    private static final double spareFactor = 1.6;

    /**
     * System.nanoTime of the previous tickLagTier call; zero until the first call, which therefore
     * reports no lag.
     */
    private static long lastTickNanos;
    /**
     * Server ticks since class load; the bit masks in onServerTick derive the every-4th,
     * every-32nd and every-1024th-tick work from it, and playerHeading stamps trail samples with
     * it.
     */
    private static int tickCounter;
    /**
     * -Dpritavan.noprefetch stops onServerTick after its reporting hooks, seam draining and the
     * deep-measure request.
     */
    private static final boolean noPrefetch = Boolean.getBoolean("pritavan.noprefetch");
    /** {@code pritavan.deepmeasure=x,z[,radius]}: once the world is
     * ready, queue a square of river-flow field regions around (x,z). */
    private static final int[] deepMeasureArgs = parseTriplet(
            System.getProperty("pritavan.deepmeasure"));
    /**
     * Set before the regions are queued, so the deep-measure request fires once; nothing in this
     * class resets it.
     */
    private static volatile boolean deepMeasureDone;

    /** Average tick time above which the frontier tier drops one step. */
    private static final double slowTickMillis = 42.0;

    /** Tier last logged (sentinel so the first change is logged). */
    private static volatile int lastLoggedTier = -1;

    /** Plates whose urgent demand has been reported to {@link LowResGrid} as deferred. */
    private static final Set<Long> deferredDemandKeys = ConcurrentHashMap.newKeySet();
    /** Plates around the players at the last background-queue check. */
    private static Set<Long> lastFocusKeys = Set.of();

    /**
     * Set by onServerStopping and cleared by warmWorldOrigin; while it is set, queuePlate refuses
     * and runPlateBuild abandons every non-urgent plate task.
     */
    private static volatile boolean serverStopping;

    /**
     * Half-width of the origin warm-up square; with the 160-block step in warmWorldOrigin it
     * samples a 7 by 7 grid of points from -480 to 480 on each axis.
     */
    private static final int warmRange = 480;
    /** Smallest water-surface drop monoAudit reports. */
    private static final int minAuditDrop = 3;
    /** Columns walked outwards per direction in monoAudit. */
    private static final int traceReachBlocks = 10;
    /** Flow alignment at or above which a direction counts as downstream in monoAudit. */
    private static final double flowAlignmentThreshold = 0.5;
    /** The eight neighbour directions used by monoAudit. */
    private static final int[] ringDx = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Paired with ringDx by index: 0 is +X, 2 is +Z, and the odd indices are the diagonals.
     */
    private static final int[] ringDz = {0, 1, 1, 1, 0, -1, -1, -1};

    /**
     * -Dpritavan.lanescan sets the laneScan radius used by autoTrace; zero or less makes laneScan
     * return at once.
     */
    private static final int laneScanRadius = Integer.getInteger("pritavan.lanescan", 256);

    /** Compass octant offsets, octant 0 = +X, octant 2 = +Z. */
    private static final int[] octantDx = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Row offsets for riseScan, whose grid rows run along +Z; octant 5 is (-1, -1), which matches
     * octantOf(-1, -1).
     */
    private static final int[] octantDz = {0, 1, 1, 1, 0, -1, -1, -1};

    /** Prevents a second perch census from starting while one runs. */
    private static final AtomicBoolean censusRunning = new AtomicBoolean(false);

    /** Adds one prefetch lane (up to four) when every current lane is busy. */
    private static void growPrefetchLanes() {
        // Same lock as applyFrontierTier, so this read-compare-set of the pool sizes cannot
        // interleave with a tier resize.
        synchronized (poolLock) {
            int background = prefetchPool.getMaximumPoolSize();
            // Growth stops at four lanes or prefetchThreads, whichever is smaller; with
            // prefetchThreads 6 and a current size of 2, two busy lanes raise the size to 3, and a
            // later call can raise it to 4 but no further.
            int backgroundCap = Math.min(prefetchThreads, 4);
            // getActiveCount is an estimate, so the every-lane-busy test is approximate; if a lane
            // is idle the new urgent task will be taken without growing the pool.
            if (background < backgroundCap && prefetchPool.getActiveCount() >= background) {
                background++;
                // Maximum is raised before core so core never exceeds maximum between the two
                // calls; the next applyFrontierTier may shrink the pool again.
                prefetchPool.setMaximumPoolSize(background);
                prefetchPool.setCorePoolSize(background);
            }
        }
    }

    /**
     * Parses "x,z" or "x,z,r" from a system property, with the radius defaulting to 2, so
     * "100,-40" gives {100, -40, 2}. A missing or blank value returns null, and a malformed number
     * or a value with a single part is caught as a RuntimeException and also yields null.
     */
    private static int[] parseTriplet(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            String[] p = s.split(",");
            return new int[]{
                    Integer.parseInt(p[0].trim()),
                    Integer.parseInt(p[1].trim()),
                    p.length > 2 ? Integer.parseInt(p[2].trim()) : 2};
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Called once per server tick. Cheap housekeeping runs every tick, parked grid retries run
     * every fourth tick, and the player-driven sweep that queues plates, fields and grids and
     * resizes the prefetch pool runs every 32nd tick.
     */
    public static void onServerTick(MinecraftServer server) {
        tickCounter++;
        // These hooks run every tick before any early return, so they report even with prefetch
        // disabled or river generation off.
        FlowTrace.maybeReport();
        MemoryReport.maybeReport(server);
        // Every 1024 ticks the raw flow tile store is flushed in the background.
        if ((tickCounter & 1023) == 0) RawFlowTileStore.flushAsync();
        // Bank seams the carver deferred (-Dpritavan.deferseam) are smoothed a few per level each tick.
        for (ServerLevel level : server.getAllLevels()) RiverCarverFeature.drainDeferredSeams(level);
        // Fires at most once, after the server is ready and the river-flow fields can accept deep
        // probes.
        if (deepMeasureArgs != null && !deepMeasureDone && server.isReady()
                && RiverFlowFields.deepProbeReady()) {
            ServerLevel ow = server.getLevel(Level.OVERWORLD);
            if (ow != null) {
                // Set before queuing, so a failure inside the loop below does not repeat the
                // request on later ticks.
                deepMeasureDone = true;
                RiverFlowField.BiomeClass bc = RiverFlowFields.classifierFor(ow);
                RiverFlowField.OrientationField field = RiverFlowFields.orientationFor(ow);
                int regionSize = RiverFlowFields.regionSize();
                int radius = deepMeasureArgs[2];
                // A (2r+1) square of region-sized steps centred on (x, z); radius 2 queues 25
                // regions, at offsets of -2 to +2 region sizes on each axis, all at PASSIVE.
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        queueRegionField(bc, field,
                                deepMeasureArgs[0] + dx * regionSize,
                                deepMeasureArgs[1] + dz * regionSize, PASSIVE_PRIORITY);
                    }
                }
                Constants.LOG.info(
                        "[SR-DEEPMEASURE] requested {} river-flow regions around ({},{})",
                        (2 * radius + 1) * (2 * radius + 1), deepMeasureArgs[0], deepMeasureArgs[1]);
            }
        }
        // Everything after this point queues prefetch work of some kind.
        if (noPrefetch) return;
        if (!Services.PLATFORM.generateRivers()) {
            /* Without a stream generator, only the river-flow fields for vanilla rivers are warmed. */
            if (Services.PLATFORM.flowVanillaRivers()) {
                // Only the overworld with at least one player warms its vanilla-river fields here,
                // and this branch returns before any parked retry, plate or grid work.
                for (ServerLevel level : server.getAllLevels()) {
                    if (!level.dimension().equals(Level.OVERWORLD)
                            || level.players().isEmpty()) continue;
                    prefetchVanillaFlowRegions(level);
                }
            }
            return;
        }
        // Read before the drain below, so the tier floor at the end of the sweep still counts
        // retries that were taken out and rerun this tick.
        boolean hadParkedRetries = !parkedRetries.isEmpty();
        /* Every fourth tick, rerun a small batch of parked grid builds. */
        if (hadParkedRetries && (tickCounter & 3) == 0) {
            // At most twelve retries per fourth tick, about three per tick on average, so a burst
            // of parked chunks is spread over several ticks.
            int budget = retryBatchSize;
            var it = parkedRetries.values().iterator();
            java.util.List<Runnable> batch = new java.util.ArrayList<>(budget);
            // Each retry is removed before it runs; a retry that still lacks dependencies parks
            // itself again through putIfAbsent, which succeeds because its entry is already gone.
            while (it.hasNext() && batch.size() < budget) {
                batch.add(it.next());
                it.remove();
            }
            // Running a retry only resubmits an urgent submitGridBuild, so the build itself
            // happens on the urgent pool, not on the server thread.
            for (var retry : batch) retry.run();
        }
        // The rest of the method runs only on ticks that are multiples of 32.
        if ((tickCounter & 31) != 0) return;
        /* Forget the position history of players who have left. */
        if (!playerPositionHistory.isEmpty()) {
            Set<UUID> online = new HashSet<>();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) online.add(p.getUUID());
            // Trails of players who went offline are dropped, so a returning player starts with a
            // fresh heading.
            playerPositionHistory.keySet().retainAll(online);
        }

        /* Overworld player positions as flat x,z pairs. */
        List<int[]> focusPoints = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            for (ServerPlayer player : level.players()) focusPoints.add(
                    new int[]{player.blockPosition().getX(), player.blockPosition().getZ()});
        }
        // Packs positions as x,z pairs for LowResGrid: players at (10, 20) and (-5, 7) become [10,
        // 20, -5, 7]. An empty array is passed when no overworld player is online.
        int[] flat = new int[focusPoints.size() * 2];
        for (int i = 0; i < focusPoints.size(); i++) {
            flat[i * 2] = focusPoints.get(i)[0];
            flat[i * 2 + 1] = focusPoints.get(i)[1];
        }
        LowResGrid.setFocusPoints(flat);

        /* Join grace: while any overworld player joined less than joinGraceTicks
         * ago, only the corner plates, flow fields and flow grids are queued. */
        int backgroundTier = 0;
        // True when any overworld player has a tickCount below 60, which is three seconds at 20
        // ticks per second.
        boolean grace = false;
        if (!joinGraceDisabled) {
            for (ServerLevel level : server.getAllLevels()) {
                if (!level.dimension().equals(Level.OVERWORLD)) continue;
                for (ServerPlayer p : level.players()) {
                    if (p.tickCount < joinGraceTicks) {
                        grace = true;
                        // Leaves only the inner loop; the outer loop keeps running but cannot
                        // clear the flag again.
                        break;
                    }
                }
            }
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            RiverEngine engine = StreamsWorldgen.engine(level);
            List<ServerPlayer> players = level.players();
            // Levels without players are skipped, so an empty overworld queues nothing in this
            // sweep.
            if (players.isEmpty()) continue;

            // Plate-scale radius, at least 256 blocks, used for the corner reach cap, directional
            // scoring and the demand rings.
            int streamPlateRadius = (int) Math.max(256, engine.config().plateScale());
            /* Corner plates are probed within the view distance, capped at the plate radius. */
            int cornerRadius = Math.min(streamPlateRadius, Math.max(160, server.getPlayerList().getViewDistance() * 16));
            // Best heading-weighted score and best plain distance per plate across every player of
            // the level; lower is better in both maps.
            Map<PlateKey, Double> score = new HashMap<>();
            Map<PlateKey, Double> distanceScore = new HashMap<>();
            for (ServerPlayer player : players) {
                // Corner plates are queued even during join grace, so the area under a new player
                // starts building at once. With view distance 10 the corner reach is max(160, 160)
                // = 160 blocks; with 32 it is 512, capped at the plate radius.
                queueCornerPlates(engine, player.blockPosition(), cornerRadius);
                // Grace skips heading, scoring and the demand tier, so backgroundTier stays 0 for
                // the whole sweep.
                if (grace) continue;
                double[] heading = playerHeading(player);
                scoreDirectionalPlates(engine, player.blockPosition(), heading, streamPlateRadius,
                        score, distanceScore);
                // Evaluation stops once backgroundTier reaches 2; a player evaluated earlier can
                // have set it to 3 or 4, but later players are not checked.
                if (backgroundTier < 2) {
                    backgroundTier = Math.max(backgroundTier,
                            playerDemandTier(engine, player, streamPlateRadius));
                }
            }

            // In grace only field regions and flow grids are queued; the AHEAD drop, background
            // pruning and plate ranking wait for the first sweep after grace.
            if (grace) {
                prefetchVanillaFlowRegions(level);
                queueFlowGridsAroundPlayers(level, engine, server);
                continue;
            }
            // Removes every keyed AHEAD plate task and its marker, so the freshly ranked list
            // below replaces the previous ordering instead of being deduplicated against it.
            dropAheadTasks();
            // Runs before new background plates are added, so stale ones no longer count toward
            // maxQueueDepth.
            retainFocusBackgroundTasks(engine, level, Services.PLATFORM.prefetchRadius());
            /* Once the best-scored plate is cached, rank the rest by plain distance instead of heading. */
            PlateKey nearAhead = null;
            // Finds the single plate with the lowest heading-weighted score.
            double nearScore = Double.MAX_VALUE;
            for (var e : score.entrySet()) {
                if (e.getValue() < nearScore) { nearScore = e.getValue(); nearAhead = e.getKey(); }
            }
            Map<PlateKey, Double> cacheAware =
                    nearAhead != null && engine.isPlateCached(nearAhead) ? distanceScore : score;
            // If that best plate is already cached, the plain distances are ranked instead.
            // Sorting is ascending and each queuePlate takes a rising sequence number, so among
            // AHEAD tasks the best-ranked plate runs first.
            List<Map.Entry<PlateKey, Double>> ranked = new ArrayList<>(cacheAware.entrySet());
            ranked.sort(Map.Entry.comparingByValue());
            // Cached plates are only marked wanted by queuePlate; uncached ones get AHEAD tasks on
            // the prefetch pool.
            for (var e : ranked) queuePlate(engine, e.getKey(), AHEAD_PRIORITY);
            /* Nether players: queue the overworld plates at their scaled position. */
            ServerLevel nether = server.getLevel(Level.NETHER);
            // Each nether player's position is scaled by that dimension's coordinate scale (8 in
            // vanilla) and the overworld plates at the scaled point are queued at AHEAD.
            if (nether != null && !nether.players().isEmpty()) {
                double coordinateScale = nether.dimensionType().coordinateScale();
                for (ServerPlayer player : nether.players()) {
                    PlateKey[] netherKeys = engine.platesNear(
                            player.getX() * coordinateScale, player.getZ() * coordinateScale, 0);
                    for (PlateKey plateKey : netherKeys) queuePlate(engine, plateKey, AHEAD_PRIORITY);
                }
            }
            // The background square comes last, after the higher-priority work, and stops once the
            // queue holds maxQueueDepth tasks.
            queuePlatesAroundPlayers(engine, level);
            prefetchVanillaFlowRegions(level);
            queueFlowGridsAroundPlayers(level, engine, server);
        }
        /* Frontier tier: player demand, lowered by tick lag and slow ticks, raised
         * to 2 while parked grid retries exist outside the join grace. */
        int tierTarget = Math.max(0, backgroundTier - tickLagTier());
        // tierTarget is the demand tier minus the lag tier, floored at 0. Example: demand tier 3
        // and a 2.2 s gap since the previous sweep (lag tier 1) give 2, and an average tick of 50
        // ms then lowers it to 1; tiers 3 and 4 are never lowered by slow ticks.
        if (tierTarget >= 1 && tierTarget <= 2
                && averageTickMillis(server) > slowTickMillis) {
            tierTarget--;
        }
        // Outside grace, retries that are still parked or were drained this tick force at least
        // tier 2, so the plates and regions they requested get lanes; during grace the computed
        // tier stands.
        if (!grace && (hadParkedRetries || parkedRetries.size() > 0)) {
            tierTarget = Math.max(tierTarget, 2);
        }
        // Runs on every sweep, grace included, where the target is 0 and the pool drops to one
        // lane plus any lanes kept for urgent demands.
        applyFrontierTier(tierTarget);
    }

    /**
     * Server's average tick time converted from nanoseconds to milliseconds.
     */
    private static double averageTickMillis(MinecraftServer server) {
        return server.getAverageTickTimeNanos() / 1_000_000.0;
    }

    /** 0, 1 (gap of 2 s or more) or 2 (2.56 s or more) since the previous call. */
    private static int tickLagTier() {
        // Normally called once per 32-tick sweep, where a steady 20 ticks per second gives a 1600
        // ms gap; 2000 ms means about 16 TPS over the sweep and 2560 ms about 12.5 TPS.
        long now = System.nanoTime();
        long last = lastTickNanos;
        // Stored before the checks, so each call measures from the previous call even when it
        // returns early.
        lastTickNanos = now;
        if (last == 0) return 0;
        double ms = (now - last) / 1_000_000.0;
        if (ms >= 2560.0) return 2;
        if (ms >= 2000.0) return 1;
        return 0;
    }

    /** 4 when the player's own plate or its 16-block ring is not ready, then
     * 3..0 by the nearest ring (a third, two thirds, five thirds of the radius)
     * with an unready plate. */
    private static int playerDemandTier(RiverEngine engine, ServerPlayer player, int radius) {
        // Uses the player's block position; each ring test samples 16 points, so a full evaluation
        // reads at most 65 plate states.
        int x = player.getBlockX();
        int z = player.getBlockZ();
        if (!engine.isPlateReady(engine.plateAt(x, z))) return 4;
        // With radius 256 the rings are at 16, 85, 170 and 426 blocks, integer division rounding
        // each down.
        if (ringHasUnreadyPlate(engine, x, z, 16)) return 4;
        if (ringHasUnreadyPlate(engine, x, z, radius / 3)) return 3;
        if (ringHasUnreadyPlate(engine, x, z, radius * 2 / 3)) return 2;
        return ringHasUnreadyPlate(engine, x, z, radius * 5 / 3) ? 1 : 0;
    }

    /**
     * Samples 16 points 22.5 degrees apart and stops at the first plate that is not ready; several
     * points in one plate simply repeat the same check.
     */
    private static boolean ringHasUnreadyPlate(RiverEngine engine, int x, int z, int radius) {
        for (int i = 0; i < 16; i++) {
            double angle = i * (Math.PI / 8);
            if (!engine.isPlateReady(engine.plateAt(
                    x + (int) Math.round(Math.cos(angle) * radius),
                    z + (int) Math.round(Math.sin(angle) * radius)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a tier to a lane count and resizes the prefetch pool; with prefetchThreads 6, tiers 4,
     * 3, 2, 1 and 0 give 6, 4, 2, 1 and 1 lanes before urgent demands are considered.
     */
    private static void applyFrontierTier(int tier) {
        int tierLanes = tier >= 4 ? prefetchThreads
                : tier >= 3 ? Math.max(1, prefetchThreads * 3 / 4)
                : tier >= 2 ? Math.max(1, prefetchThreads / 3)
                : tier >= 1 ? Math.max(1, prefetchThreads / 5) : 1;
        /* Keep a lane for each pending urgent demand, up to the build permits. */
        int lanes = urgentLaneEnabled
                ? Math.max(tierLanes, Math.min(maxBuildPermits, pendingUrgentDemands.get()))
                : tierLanes;
        // Lock shared with growPrefetchLanes; a resize here may undo lanes that growPrefetchLanes
        // added since the last sweep.
        synchronized (poolLock) {
            // No executor call is made when both sizes already match the target.
            if (prefetchPool.getCorePoolSize() != lanes
                    || prefetchPool.getMaximumPoolSize() != lanes) {
                if (lanes >= prefetchPool.getMaximumPoolSize()) {
                    /* Growing: raise the max FIRST so core <= max holds. */
                    prefetchPool.setMaximumPoolSize(lanes);
                    prefetchPool.setCorePoolSize(lanes);
                } else {
                    // Shrinking lowers core first so core never exceeds maximum; threads above the
                    // new size end once idle, and a running task is not cut short.
                    prefetchPool.setCorePoolSize(lanes);
                    prefetchPool.setMaximumPoolSize(lanes);
                }
            }
        }
        // -Dpritavan.caldiag is read on each call, and only a change of tier is logged.
        if (Boolean.getBoolean("pritavan.caldiag") && tier != lastLoggedTier) {
            Constants.LOG.info("[SR-POOL] frontier tier {} -> {} (prefetch lanes {})",
                    lastLoggedTier, tier, lanes);
            lastLoggedTier = tier;
        }
        // The low-res grid receives the adjusted tier, not the lane count.
        LowResGrid.setBackgroundThrottle(tier);
    }

    /**
     * Empties both queues, every marker set and the player trails. Urgent plate tasks are first
     * taken out one by one so pendingUrgentDemands drops for each, because their runPlateBuild
     * finally will never run; PriorityBlockingQueue iterators are weakly consistent, so removing
     * during iteration is allowed.
     */
    public static void clearPending() {
        for (Runnable r : prefetchPool.getQueue()) {
            if (urgentLaneEnabled && r instanceof PrioritizedTask task && task.priority == URGENT_PRIORITY
                    && prefetchPool.getQueue().remove(task)) {
                pendingUrgentDemands.decrementAndGet();
            }
        }
        // Every other queued task is discarded without running; its marker is cleared wholesale
        // below.
        prefetchPool.getQueue().clear();
        urgentPool.getQueue().clear();
        // Tasks already running still remove their own keys when they finish; clearing here lets
        // the next sweep queue everything afresh.
        queuedPlateMarkers.clear();
        urgentPlateMarkers.clear();
        queuedRegionFieldKeys.clear();
        gridBuildKeys.clear();
        parkedRetries.clear();
        parkedSince.clear();
        playerPositionHistory.clear();
    }

    /** Queues the river-flow field regions around every player of the level:
     * the player's own region at AHEAD, its eight neighbours at PASSIVE. */
    private static void prefetchVanillaFlowRegions(ServerLevel level) {
        /* Skipped when vanilla water does not flow and streams place plain water. */
        boolean needsField = Services.PLATFORM.vanillaWaterFlow()
                || !Services.PLATFORM.streamWaterState(0).is(Blocks.WATER);
        // needsField is false only when vanilla water flow is off and streams place plain water;
        // in that case, or without vanilla-river flow, nothing is queued.
        if (!Services.PLATFORM.flowVanillaRivers() || !needsField) return;
        RiverFlowField.BiomeClass bc = RiverFlowFields.classifierFor(level);
        RiverFlowField.OrientationField field = RiverFlowFields.orientationFor(level);
        // Offsets of one region size reach the neighbouring regions; queueRegionField maps each
        // point to the region that owns it.
        int size = RiverFlowFields.regionSize();
        for (ServerPlayer player : level.players()) {
            int px = player.getBlockX();
            int pz = player.getBlockZ();
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    // The centre region gets AHEAD, which also promotes it if it was queued lower;
                    // the eight neighbours get PASSIVE.
                    int prio = (dx == 0 && dz == 0) ? AHEAD_PRIORITY : PASSIVE_PRIORITY;
                    queueRegionField(bc, field, px + dx * size, pz + dz * size, prio);
                }
            }
        }
    }

    /** Queues one river-flow field build for the region owning ({@code bx},{@code bz});
     * an already queued build of that region is moved up to a higher priority. */
    private static void queueRegionField(RiverFlowField.BiomeClass bc,
            RiverFlowField.OrientationField field, int bx, int bz, int priority) {
        // Keyed by owning region, so every point inside one region shares a key and only one build
        // per region is pending.
        long key = RiverFlowFields.owningRegionKey(bx, bz);
        // A failed add means a build of this region is queued or running. The loop looks for a
        // queued one with a worse priority, removes it and resubmits the same body at the better
        // priority with a new sequence; a build already running is not in the queue and is left
        // alone.
        if (!queuedRegionFieldKeys.add(key)) {
            for (Runnable queued : prefetchPool.getQueue()) {
                if (queued instanceof PrioritizedTask waiting
                        && waiting.regionKey == key
                        && waiting.priority > priority
                        && prefetchPool.getQueue().remove(waiting)) {
                    prefetchPool.execute(new PrioritizedTask(priority, taskSequence.getAndIncrement(),
                            PrioritizedTask.NO_KEY, key, waiting.body));
                    // Only the first match is promoted; the key stays in queuedRegionFieldKeys
                    // because the resubmitted body removes it when it finishes.
                    break;
                }
            }
            return;
        }
        // The plate key is NO_KEY, so dropAheadTasks and retainFocusBackgroundTasks leave this
        // task alone; regionKey carries the region for later promotion.
        prefetchPool.execute(new PrioritizedTask(priority, taskSequence.getAndIncrement(),
                PrioritizedTask.NO_KEY, key, () -> {
            try {
                RiverFlowFields.ensureRegion(bc, field, bx, bz);
            } catch (Throwable t) {
                Constants.LOG.warn("Prefetch of river-flow field near ({},{}) failed", bx, bz, t);
            } finally {
                // Removing the key in finally lets a finished or failed region be requested again
                // by a later sweep.
                queuedRegionFieldKeys.remove(key);
            }
        }));
    }

    /** Queues background flow-grid builds for unbuilt chunks within view
     * distance + 2 of each player, at most {@link #gridChunkBudget} per call. */
    private static void queueFlowGridsAroundPlayers(ServerLevel level, RiverEngine engine, MinecraftServer server) {
        // Flow grids are only built while vanilla water flow is on.
        if (!Services.PLATFORM.vanillaWaterFlow()) return;
        RiverFlowField.BiomeClass bc = RiverFlowFields.classifierFor(level);
        RiverFlowField.OrientationField field = RiverFlowFields.orientationFor(level);
        boolean flowVanillaRivers = Services.PLATFORM.flowVanillaRivers();
        // View distance plus two chunks on each side; at view distance 10 that is a 25 by 25
        // square, 625 chunks per player, far more than one sweep's budget.
        int range = server.getPlayerList().getViewDistance() + 2;
        // One budget shared by all players of the level for this sweep; once it reaches zero the
        // inner loops stop for the remaining players too.
        int budget = gridChunkBudget;
        for (ServerPlayer player : level.players()) {
            int playerChunkX = player.getBlockX() >> 4;
            int playerChunkZ = player.getBlockZ() >> 4;
            for (int dz = -range; dz <= range && budget > 0; dz++) {
                for (int dx = -range; dx <= range && budget > 0; dx++) {
                    int chunkX = playerChunkX + dx;
                    int chunkZ = playerChunkZ + dz;
                    // Only chunks with no grid at all are submitted; the budget is spent per call,
                    // including calls that submitGridBuild drops because the chunk is already
                    // queued.
                    if (StreamFlowGrid.peek(chunkX, chunkZ) == null) {
                        submitGridBuild(level, engine, bc, field, flowVanillaRivers, chunkX, chunkZ, false, null);
                        budget--;
                    }
                }
            }
        }
    }

    /**
     * Logs a dump for one block: the fluid at the given y and at the water top, the server and
     * client flow grids, parking state, the river-flow field and biome classes around it, the
     * stream plan, the carve tile and a 5 by 5 chunk map.
     */
    public static void flowTrace(RiverEngine engine, ServerLevel level, int x, int y, int z) {
        Logger log = Constants.LOG;
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        // Chunk key packing shared with submitGridBuild and chunkFlowCode: chunk x in the high 32
        // bits, chunk z masked into the low 32; chunk (-1, 2) packs to 0xFFFFFFFF00000002.
        long chunkKey = (long) chunkX << 32 ^ (chunkZ & 0xffffffffL);
        boolean flowVanillaRivers = Services.PLATFORM.flowVanillaRivers();
        // The MOTION_BLOCKING height is the first free block above the column, so minus one is the
        // topmost blocking or fluid block.
        int waterTop = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        log.info("[SR-FLOWCELL] ==== current at ({}, {}, {}) chunk ({},{}) water top y={} | vanillaWaterFlow={} flowVanillaRivers={} ====",
                x, y, z, chunkX, chunkZ, waterTop, Services.PLATFORM.vanillaWaterFlow(), flowVanillaRivers);
        for (int sampleY : new int[]{y, waterTop}) {
            BlockPos pos = new BlockPos(x, sampleY, z);
            FluidState fluid = level.getFluidState(pos);
            // Guards the property read for fluid states that lack FALLING, such as the empty
            // fluid.
            boolean falling = fluid.hasProperty(FlowingFluid.FALLING) && fluid.getValue(FlowingFluid.FALLING);
            log.info("[SR-FLOWCELL] block y={}: fluid={} source={} amount={} falling={} | getFlow={} | push angle={} speed={} streamCurrent={}",
                    sampleY,
                    fluid.isEmpty() ? "none" : fluid.getType().getClass().getSimpleName(),
                    fluid.isSource(), fluid.getAmount(), falling,
                    fluid.isEmpty() ? "-" : String.valueOf(fluid.getFlow(level, pos)),
                    describeAngle(StreamFlowGrid.angleForEntityPush(level, x, sampleY, z)),
                    String.format(Locale.ROOT, "%.2f", StreamFlowGrid.speedForPhysics(level, x, sampleY, z)),
                    StreamFlowGrid.streamCurrentAt(level, x, sampleY, z));
        }
        logGridCell(log, "server", StreamFlowGrid.peek(chunkX, chunkZ), x, z, y, waterTop);
        logGridCell(log, "client", ClientFlowGrids.gridAt(chunkX, chunkZ), x, z, y, waterTop);
        // Null when this chunk has no parked urgent build.
        Long parkedAt = parkedSince.get(chunkKey);
        RiverFlowField.BiomeClass bc = RiverFlowFields.classifierFor(level);
        RiverFlowField.OrientationField field = RiverFlowFields.orientationFor(level);
        log.info("[SR-FLOWCELL] grid state: provisional={} parked retry={} parked for {} | every dependency in memory={}",
                StreamFlowGrid.isIncomplete(chunkX, chunkZ),
                parkedRetries.containsKey(chunkKey),
                parkedAt == null ? "-" : System.currentTimeMillis() - parkedAt + " ms",
                gridDependenciesReady(engine, bc, field, flowVanillaRivers, chunkX, chunkZ, false));
        // The direction is read only when the field region is loaded; otherwise NaN is printed as
        // "none".
        boolean regionReady = RiverFlowFields.isRegionReady(x, z);
        double flowRad = regionReady ? RiverFlowFields.flowRadAt(bc, field, x, z) : Double.NaN;
        StringBuilder quarts = new StringBuilder();
        for (int dz = -2; dz <= 2; dz++) {
            quarts.append(dz == -2 ? "" : "/");
            for (int dx = -2; dx <= 2; dx++) {
                // Snaps to the 4-block quart grid and steps 4 blocks; for x = 13 the five sample x
                // values are 4, 8, 12, 16 and 20.
                int quartX = ((x >> 2) + dx) << 2;
                int quartZ = ((z >> 2) + dz) << 2;
                int biomeClass = bc.classify(quartX, quartZ);
                // Class 1 prints R, 2 prints O and anything else L; a lower-case letter marks a
                // quart with gap bridging nearby.
                char code = biomeClass == 1 ? 'R' : biomeClass == 2 ? 'O' : 'L';
                quarts.append(RiverFlowFields.bridgedNear(quartX, quartZ) ? Character.toLowerCase(code) : code);
            }
        }
        log.info("[SR-FLOWCELL] river field: region ready={} current={} | biome class, 5x5 quarts around (R river, O ocean, L land; lower-case = gap-bridged): {}",
                regionReady,
                Double.isNaN(flowRad) ? "none" : String.format(Locale.ROOT, "%.0f deg", Math.toDegrees(flowRad)),
                quarts);
        // The plan is read only when the plates are already in memory, so this dump does not start
        // a plate build.
        if (engine.platesReadyNear(x + 0.5, z + 0.5, 0.0)) {
            ColumnPlan plan = engine.plan(x, z);
            if (plan == ColumnPlan.NONE) {
                log.info("[SR-FLOWCELL] stream plan: none (not one of our streams)");
            } else {
                log.info("[SR-FLOWCELL] stream plan: carriesFlow={} inChannel={} dir=({}, {}) speed={} surface={} bed={}",
                        StreamFlowGrid.carriesFlow(plan),
                        plan.inChannel(),
                        String.format(Locale.ROOT, "%.2f", plan.fluidFlowDirX()),
                        String.format(Locale.ROOT, "%.2f", plan.fluidFlowDirZ()),
                        String.format(Locale.ROOT, "%.2f", plan.speed()),
                        plan.waterSurfaceY(), plan.bedY());
            }
        } else {
            log.info("[SR-FLOWCELL] stream plan: plate not in memory (not built from here)");
        }
        RawFlowTiles.Tile tile = RawFlowTiles.get(chunkX, chunkZ);
        if (tile == null) {
            log.info("[SR-FLOWCELL] carve tile: none for this chunk");
        } else {
            // Tile arrays are indexed localX * 16 + localZ, unlike the flow grids' x + z * 16;
            // block (5, 3) of a chunk is index 83 here and 53 in a grid.
            int index = (x & 0xf) * 16 + (z & 0xf);
            log.info("[SR-FLOWCELL] carve tile: dir=({}, {}) surface={} bed={}",
                    tile.dirX()[index], tile.dirZ()[index], tile.surfaceY()[index], tile.bedY()[index]);
        }
        StringBuilder chunks = new StringBuilder();
        // Rows run from dz = -2 to 2, separated by slashes, each holding five two-letter codes
        // from chunkFlowCode.
        for (int dz = -2; dz <= 2; dz++) {
            chunks.append(dz == -2 ? "" : " / ");
            for (int dx = -2; dx <= 2; dx++) {
                chunks.append(chunkFlowCode(chunkX + dx, chunkZ + dz));
            }
        }
        log.info("[SR-FLOWCELL] chunks around, 5x5 server|client (- none, 0 built still, F flowing, p provisional, P parked): {}",
                chunks);
    }

    /**
     * A byte of -1 means no current; any other value is read unsigned and scaled so 0..255 covers
     * a full turn, and 64 prints as 90 deg.
     */
    private static String describeAngle(byte angle) {
        return angle == -1 ? "NONE" : String.format(Locale.ROOT, "%.0f deg", (angle & 0xff) / 255.0 * 360.0);
    }

    /** Two-letter state of a chunk's server and client flow grids. */
    private static String chunkFlowCode(int chunkX, int chunkZ) {
        // The first letter is the server side, where a parked retry (P) outranks a provisional
        // grid (p), which outranks the grid's own state; the second letter is the client grid.
        long key = (long) chunkX << 32 ^ (chunkZ & 0xffffffffL);
        byte[] serverGrid = StreamFlowGrid.peek(chunkX, chunkZ);
        byte[] clientGrid = ClientFlowGrids.gridAt(chunkX, chunkZ);
        return "" + (parkedRetries.containsKey(key) ? 'P'
                : StreamFlowGrid.isIncomplete(chunkX, chunkZ) ? 'p' : gridFlowChar(serverGrid))
                + gridFlowChar(clientGrid);
    }

    /** '-' no grid, 'F' some column carries a current, '0' built but still. */
    private static char gridFlowChar(byte[] grid) {
        if (grid == null) {
            return '-';
        }
        // The first 256 bytes are the angle array of layer 0, or of a short single-layer grid; any
        // byte other than -1 is a column with a current.
        for (int i = 0; i < Math.min(grid.length, 256); i++) {
            if (grid[i] != -1) {
                return 'F';
            }
        }
        /* Layered grids keep one 1536-byte block per layer, angles first. */
        for (int layer = 1; layer < StreamFlowGrid.layerCount(grid); layer++) {
            for (int cell = 0; cell < 256; cell++) {
                if (grid[layer * 1536 + cell] != -1) {
                    return 'F';
                }
            }
        }
        return '0';
    }

    /**
     * Logs one column's view of a grid: its angle per layer, speed and y band for layered grids,
     * then which layer each given y reads.
     */
    private static void logGridCell(Logger log, String side, byte[] grid, int x, int z, int... ys) {
        if (grid == null) {
            log.info("[SR-FLOWCELL] {} grid: none for this chunk", side);
            return;
        }
        if (grid.length == 0) {
            log.info("[SR-FLOWCELL] {} grid: built, no current anywhere in this chunk", side);
            return;
        }
        // Grid cell index within the chunk, x + z * 16.
        int cell = (x & 0xf) + (z & 0xf) * 16;
        int layers = StreamFlowGrid.layerCount(grid);
        StringBuilder detail = new StringBuilder();
        for (int layer = 0; layer < layers; layer++) {
            // Grids shorter than 1536 bytes hold a single angle array and are read at base 0 with
            // no speed or band; layered grids keep the speed array 256 bytes after the angles.
            int base = grid.length < 1536 ? 0 : layer * 1536;
            detail.append(" | layer ").append(layer).append(": angle=").append(describeAngle(grid[base + cell]));
            if (grid.length >= 1536) {
                detail.append(" speed=")
                        .append(String.format(Locale.ROOT, "%.2f",
                                StreamFlowGrid.unpackSpeed(grid[base + 256 + cell]))).append(" band=")
                        .append(StreamFlowGrid.bandLo(grid, layer, cell)).append("..")
                        .append(StreamFlowGrid.bandHi(grid, layer, cell));
            }
        }
        // A short grid reports layer 0 where the cell has an angle and -1 where it has none;
        // layered grids ask StreamFlowGrid which layer covers y.
        for (int y : ys) {
            detail.append(" | y=").append(y).append(" reads layer ")
                    .append(grid.length < 1536 ? grid[cell] == -1 ? -1 : 0 : StreamFlowGrid.layerAt(grid, cell, y));
        }
        log.info("[SR-FLOWCELL] {} grid: {} bytes, {} layer(s), {} column(s) of this chunk flowing{}",
                side, grid.length, layers, countFlowingColumns(grid), detail);
    }

    /**
     * Counts columns with a current in any layer; the break makes each column count once.
     */
    private static int countFlowingColumns(byte[] grid) {
        int count = 0;
        int layers = StreamFlowGrid.layerCount(grid);
        for (int cell = 0; cell < 256; cell++) {
            for (int layer = 0; layer < layers; layer++) {
                int base = grid.length < 1536 ? 0 : layer * 1536;
                // The length check keeps the read inside a grid shorter than the layer offsets.
                if (base + cell < grid.length && grid[base + cell] != -1) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** Builds the flow grid of one chunk. Urgent builds run on the urgent pool;
     * if their plates or field regions are missing they request them, build a
     * provisional grid once and park a retry. {@code onDone} runs after the
     * build, or after the provisional grid. */
    public static void submitGridBuild(ServerLevel level, RiverEngine engine, RiverFlowField.BiomeClass bc,
            RiverFlowField.OrientationField field, boolean flowVanillaRivers, int chunkX, int chunkZ,
            boolean urgent, Runnable onDone) {
        // Same chunk-key packing as flowTrace; the key indexes gridBuildKeys, parkedRetries and
        // parkedSince.
        long key = (long) chunkX << 32 ^ (chunkZ & 0xffffffffL);
        // Only background builds are deduplicated; urgent builds can be submitted repeatedly for
        // one chunk and are held back by the parking maps instead.
        if (!urgent && !gridBuildKeys.add(key)) {
            return;
        }
        (urgent ? urgentPool : prefetchPool).execute(new PrioritizedTask(
                urgent ? AHEAD_PRIORITY : BACKGROUND_PRIORITY, taskSequence.getAndIncrement(), () -> {
            // Cleared only when an urgent build parks, so the finally block does not run onDone a
            // second time.
            boolean notify = true;
            try {
                // A grid that exists and is complete is not rebuilt; the task then only clears any
                // parked timestamp and runs onDone.
                if (StreamFlowGrid.peek(chunkX, chunkZ) == null || StreamFlowGrid.isIncomplete(chunkX, chunkZ)) {
                    // Urgent builds pass request = true and queue every missing plate and region;
                    // background builds stop at the first gap and simply end, leaving a later
                    // sweep to retry.
                    if (!gridDependenciesReady(engine, bc, field, flowVanillaRivers, chunkX, chunkZ, urgent)) {
                        if (urgent) {
                            // The first parked retry per chunk is kept; it resubmits the same
                            // urgent build with the same onDone.
                            parkedRetries.putIfAbsent(key,
                                    () -> submitGridBuild(level, engine, bc, field, flowVanillaRivers,
                                            chunkX, chunkZ, true, onDone));
                            // Only the first park of a chunk builds a provisional grid and runs
                            // onDone; later parks of that chunk do neither until a full build
                            // clears parkedSince.
                            if (parkedSince.putIfAbsent(key, System.currentTimeMillis()) == null) {
                                StreamFlowGrid.buildProvisional(level, engine, bc, field, flowVanillaRivers,
                                        chunkX, chunkZ);
                                if (onDone != null) {
                                    onDone.run();
                                }
                            }
                            notify = false;
                        }
                        return;
                    }
                    // Every dependency is in memory, so the full grid is built or fetched.
                    StreamFlowGrid.getOrBuild(level, engine, bc, field, flowVanillaRivers, chunkX, chunkZ);
                }
                // A successful run after parking clears the timestamp, and FlowTrace records how
                // long the chunk waited.
                Long parkedAt = parkedSince.remove(key);
                if (parkedAt != null && FlowTrace.ON) {
                    FlowTrace.parkedDelivery(System.currentTimeMillis() - parkedAt);
                }
            } catch (Throwable t) {
                // Failures are logged and swallowed; the finally block still releases the
                // background key and, unless parked, runs onDone.
                Constants.LOG.warn("Flow-grid build at chunk ({},{}) failed", chunkX, chunkZ, t);
            } finally {
                if (!urgent) {
                    gridBuildKeys.remove(key);
                }
                // onDone therefore runs once after a provisional grid and again after the later
                // full build, and also after a failed build or a non-urgent build that found
                // dependencies missing.
                if (notify && onDone != null) {
                    onDone.run();
                }
            }
        }));
    }

    /** Whether every plate and field region a chunk's flow grid reads is in
     * memory. When {@code request} is set, the missing ones are queued. */
    private static boolean gridDependenciesReady(RiverEngine engine, RiverFlowField.BiomeClass bc,
            RiverFlowField.OrientationField field, boolean flowVanillaRivers, int chunkX, int chunkZ,
            boolean request) {
        boolean ready = true;
        // Chunk centre in block coordinates; chunk 3 has its centre at 56.
        int centerX = (chunkX << 4) + 8;
        int centerZ = (chunkZ << 4) + 8;
        // Every plate within 25 blocks of the centre must be cached.
        for (PlateKey key : engine.platesNear(centerX, centerZ, demandRadius)) {
            if (!engine.isPlateCached(key)) {
                // Without request the first gap answers false at once; with request the loop goes
                // on so every missing plate is queued in one pass.
                if (!request) {
                    return false;
                }
                FlowTrace.plateRequests.incrementAndGet();
                // The reason is set only around the noteDemand call and removed right after, so it
                // is not left on this thread for later work.
                RiverEngine.DEMAND_REASON.set("flow grid for chunk (" + chunkX + "," + chunkZ + ")");
                RiverEngine.noteDemand(key, centerX, centerZ, demandRadius);
                RiverEngine.DEMAND_REASON.remove();
                // Queued at AHEAD on the prefetch pool; queuePlate's marker absorbs repeat
                // requests from later retries of the same chunk.
                queuePlate(engine, key, AHEAD_PRIORITY);
                ready = false;
            }
        }
        if (flowVanillaRivers) {
            // Four diagonal samples 17 blocks from the centre, which is 9 blocks past each chunk
            // edge; centre (56, 56) checks (39, 39), (73, 39), (39, 73) and (73, 73).
            for (int dz = -1; dz <= 1; dz += 2) {
                for (int dx = -1; dx <= 1; dx += 2) {
                    int sampleX = centerX + dx * 17;
                    int sampleZ = centerZ + dz * 17;
                    if (!RiverFlowFields.isRegionReady(sampleX, sampleZ)) {
                        if (!request) {
                            return false;
                        }
                        FlowTrace.fieldRequests.incrementAndGet();
                        // Queued, or promoted if already queued lower, at AHEAD through
                        // queueRegionField.
                        queueRegionField(bc, field, sampleX, sampleZ, AHEAD_PRIORITY);
                        ready = false;
                    }
                }
            }
        }
        return ready;
    }

    public static String plateDiag(RiverEngine engine, PlateKey key) {
        // Plate marker packing shared with queuePlate.
        long marker = (long) key.cx() << 32 ^ (key.cz() & 0xffffffffL);
        String queued = "none";
        // The queue iterator is not in priority order, so the first task found with this marker is
        // reported; any priority other than URGENT and AHEAD, BACKGROUND included, prints as
        // "passive".
        for (Runnable runnable : prefetchPool.getQueue()) {
            if (runnable instanceof PrioritizedTask task && task.key == marker) {
                queued = task.priority == URGENT_PRIORITY ? "URGENT"
                        : task.priority == AHEAD_PRIORITY ? "ahead" : "passive";
                break;
            }
        }
        // marker shows whether queuePlate currently holds the plate as queued or running.
        return "cached=" + engine.isPlateCached(key) + " marker=" + queuedPlateMarkers.contains(marker)
                + " queued=" + queued;
    }

    public static String laneDiag() {
        // Current thread count over core size, queue length and the engine's and low-res grid's
        // counters, in one line.
        return "exec=" + prefetchPool.getPoolSize() + "/" + prefetchPool.getCorePoolSize()
                + " queue=" + prefetchPool.getQueue().size()
                + " activeBuilds=" + RiverEngine.activeBuildCount()
                + " urgentWaiters=" + LowResGrid.urgentWaiterCount();
    }

    private static void queuePlate(RiverEngine engine, PlateKey key, int priority) {
        // While stopping, only urgent demands are accepted.
        if (serverStopping && priority != URGENT_PRIORITY) return;
        // A cached plate is only marked wanted; the one case that continues is an urgent demand on
        // the urgent lane for a plate that is cached but not yet ready.
        if (engine.isPlateCached(key)) {
            engine.markPlateWanted(key);
            if (!urgentLaneEnabled || priority != URGENT_PRIORITY || engine.isPlateReady(key)) return;
        }
        long marker = (long) key.cx() << 32 ^ (key.cz() & 0xffffffffL);
        // A failed add means this plate is already queued or building, and non-urgent requests end
        // here.
        if (!queuedPlateMarkers.add(marker)) {
            /* Already queued or running: an urgent demand promotes a queued
             * task instead of adding a second one. */
            if (urgentLaneEnabled && priority == URGENT_PRIORITY) {
                boolean promoted = false;
                // Promotion: a queued task for this plate at a lower priority is removed and
                // resubmitted as URGENT with a fresh sequence, counted as a pending demand and
                // given a chance at an extra lane. The marker stays held by the new task.
                for (Runnable queued : prefetchPool.getQueue()) {
                    if (queued instanceof PrioritizedTask task
                            && task.key == marker
                            && task.priority != URGENT_PRIORITY
                            && prefetchPool.getQueue().remove(task)) {
                        pendingUrgentDemands.incrementAndGet();
                        prefetchPool.execute(new PrioritizedTask(URGENT_PRIORITY,
                                taskSequence.getAndIncrement(), marker,
                                () -> runPlateBuild(engine, key, marker, URGENT_PRIORITY)));
                        growPrefetchLanes();
                        promoted = true;
                        break;
                    }
                }
                // Nothing was promoted, because the build is running, already urgent or just
                // finished, so the build gate is told the plate is demanded.
                if (!promoted) {
                    BuildGate.promote(marker);
                }
                /* The build is already running: report the demand as deferred,
                 * undoing it at once if the build finished in between. */
                if (!promoted && deferredDemandKeys.add(marker)) {
                    LowResGrid.noteDeferredDemand();
                    if (!queuedPlateMarkers.contains(marker)
                            && deferredDemandKeys.remove(marker)) {
                        LowResGrid.deferredDemandDone();
                    }
                }
            }
            return;
        }
        // Counted before the task can run, so runPlateBuild's decrement never comes first.
        if (urgentLaneEnabled && priority == URGENT_PRIORITY) {
            pendingUrgentDemands.incrementAndGet();
        }
        prefetchPool.execute(new PrioritizedTask(priority, taskSequence.getAndIncrement(),
                marker, () -> runPlateBuild(engine, key, marker, priority)));
        // A new urgent task may add a lane when every current lane is busy.
        if (urgentLaneEnabled && priority == URGENT_PRIORITY) growPrefetchLanes();
    }

    /** Plate demand from chunk generation, queued at urgent priority. */
    public static void submitChunkDemand(RiverEngine engine, PlateKey key) {
        queuePlate(engine, key, URGENT_PRIORITY);
    }

    private static boolean hasQueuedUrgentTask() {
        // Linear scan of the prefetch queue, used by waiting non-urgent builds to decide whether
        // to step aside.
        for (Runnable queued : prefetchPool.getQueue()) {
            if (queued instanceof PrioritizedTask task && task.priority == URGENT_PRIORITY) {
                return true;
            }
        }
        return false;
    }

    private static void runPlateBuild(RiverEngine engine, PlateKey key,
            long marker, int priority) {
        // Non-urgent tasks that start after shutdown began release their marker and do nothing.
        if (serverStopping && priority != URGENT_PRIORITY) {
            queuedPlateMarkers.remove(marker);
            return;
        }
        // Set when the task resubmits itself, so the finally block keeps the marker for the
        // resubmitted copy.
        boolean requeued = false;
        try {
            /* Non-urgent builds wait (up to a minute) while urgent waiters exist
             * and four or more builds run; they yield to a queued urgent task by
             * requeueing themselves. */
            if (priority != URGENT_PRIORITY) {
                // The wait ends when no urgent waiters remain, fewer than four builds run, or a
                // minute has passed; after a timeout the build goes ahead anyway.
                long deadline = System.nanoTime() + Duration.ofMinutes(1).toNanos();
                while (LowResGrid.urgentWaiterCount() > 0
                        && RiverEngine.activeBuildCount() >= 4
                        && System.nanoTime() < deadline) {
                    if (serverStopping) return;
                    // The plate was built elsewhere while this task waited; finally releases the
                    // marker.
                    if (engine.isPlateCached(key)) return;
                    // Resubmitting at the same priority lets the queued urgent task, which sorts
                    // first, take this thread.
                    if (hasQueuedUrgentTask()) {
                        prefetchPool.execute(new PrioritizedTask(priority,
                                taskSequence.getAndIncrement(), marker,
                                () -> runPlateBuild(engine, key, marker, priority)));
                        requeued = true;
                        return;
                    }
                    // Polls every 250 ms, at most about 240 times before the deadline.
                    Thread.sleep(250L);
                }
            }
            // Waits for one of three permits, ignoring interrupts; the inner finally returns it.
            if (urgentLaneEnabled && priority == URGENT_PRIORITY) buildPermits.acquireUninterruptibly();
            try {
                // A plate that became ready while this task waited needs no build; the inner
                // finally still returns the permit.
                if (urgentLaneEnabled && priority == URGENT_PRIORITY && engine.isPlateReady(key)) return;
                if (priority == URGENT_PRIORITY) {
                    // Urgent builds report the demand as deferred once per marker and flag an
                    // urgent build while the network is built under BuildGate.asDemanded.
                    if (deferredDemandKeys.add(marker)) LowResGrid.noteDeferredDemand();
                    LowResGrid.setUrgentBuild(true);
                    BuildGate.asDemanded(() -> engine.networkFor(key));
                } else {
                    engine.networkFor(key);
                }
            } finally {
                if (urgentLaneEnabled && priority == URGENT_PRIORITY) buildPermits.release();
            }
        } catch (InterruptedException ignored) {
            // Only the 250 ms sleep throws this; the interrupt flag is restored for the pool
            // thread.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            Constants.LOG.warn("Prefetch of river region {} failed", key, t);
        } finally {
            // Cleared for every priority, including builds that never set it.
            LowResGrid.setUrgentBuild(false);
            /* A requeued task keeps the marker for its next run. */
            if (!requeued) {
                // Releasing the marker lets the plate be queued again; the deferred-demand report
                // opened in queuePlate or above is closed here.
                queuedPlateMarkers.remove(marker);
                if (deferredDemandKeys.remove(marker)) LowResGrid.deferredDemandDone();
            }
            // Balances the increment queuePlate made for each urgent task that reaches this point.
            if (urgentLaneEnabled && priority == URGENT_PRIORITY) {
                pendingUrgentDemands.decrementAndGet();
            }
        }
    }

    /** Drops queued background plate tasks outside the {@code radius} square of
     * plates around the players, whenever that set of plates changes. */
    private static void retainFocusBackgroundTasks(RiverEngine engine, ServerLevel level, int radius) {
        // Plate markers of the (2r+1)-plate square around every player; radius 2 gives 25 per
        // player, with overlaps merged.
        Set<Long> anchors = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            BlockPos pos = player.blockPosition();
            PlateKey origin = engine.plateAt(pos.getX(), pos.getZ());
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    anchors.add((long) (origin.cx() + dx) << 32 ^ ((origin.cz() + dz) & 0xffffffffL));
                }
            }
        }
        // The queue scan is skipped while the set of focus plates is unchanged since the last
        // check.
        if (anchors.equals(lastFocusKeys)) return;
        lastFocusKeys = anchors;
        // Only keyed BACKGROUND tasks are dropped, so background flow-grid builds, which carry
        // NO_KEY, stay queued.
        for (Runnable queued : prefetchPool.getQueue()) {
            if (queued instanceof PrioritizedTask task
                    && task.priority == BACKGROUND_PRIORITY
                    && task.key != PrioritizedTask.NO_KEY
                    && !anchors.contains(task.key)
                    && prefetchPool.getQueue().remove(task)) {
                queuedPlateMarkers.remove(task.key);
            }
        }
    }

    /** Drops every queued AHEAD plate task; the tick re-ranks them. */
    private static void dropAheadTasks() {
        // Removes keyed AHEAD tasks from every source, including warmWorldOrigin's ring and plate
        // requests from flow-grid dependencies; field-region tasks at AHEAD carry NO_KEY and stay.
        for (Runnable queued : prefetchPool.getQueue()) {
            if (queued instanceof PrioritizedTask task
                    && task.priority == AHEAD_PRIORITY
                    && task.key != PrioritizedTask.NO_KEY
                    && prefetchPool.getQueue().remove(task)) {
                // The marker goes with the task, so queuePlate accepts the plate again.
                queuedPlateMarkers.remove(task.key);
            }
        }
    }

    /** Queues the square of plates within the configured prefetch radius of
     * each player at BACKGROUND priority, until the queue is full. */
    private static void queuePlatesAroundPlayers(RiverEngine engine, ServerLevel level) {
        // The radius counts plates, not blocks: each player gets a (2r+1)-plate square around the
        // plate under them.
        int radius = Services.PLATFORM.prefetchRadius();
        for (ServerPlayer player : level.players()) {
            BlockPos pos = player.blockPosition();
            PlateKey origin = engine.plateAt(pos.getX(), pos.getZ());
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // The depth counts every task in the prefetch queue, fields and grids
                    // included; reaching 256 ends the whole method, not just this player's square.
                    if (prefetchPool.getQueue().size() >= maxQueueDepth) return;
                    queuePlate(engine, new PlateKey(origin.cx() + dx, origin.cz() + dz),
                            BACKGROUND_PRIORITY);
                }
            }
        }
    }

    /** Queues on the urgent pool the plate at the position and the plates at
     * its four diagonal corners {@code cornerRadius} away. */
    private static void queueCornerPlates(RiverEngine engine, BlockPos position, int cornerRadius) {
        // Example: at (0, 0) with a reach of 160, the plates at (160, 160), (160, -160), (-160,
        // 160) and (-160, -160) are requested besides the player's own; repeats of one plate
        // collapse in queueUrgentPlate.
        queueUrgentPlate(engine, engine.plateAt(position.getX(), position.getZ()));
        queueUrgentPlate(engine, engine.plateAt(position.getX() + cornerRadius, position.getZ() + cornerRadius));
        queueUrgentPlate(engine, engine.plateAt(position.getX() + cornerRadius, position.getZ() - cornerRadius));
        queueUrgentPlate(engine, engine.plateAt(position.getX() - cornerRadius, position.getZ() + cornerRadius));
        queueUrgentPlate(engine, engine.plateAt(position.getX() - cornerRadius, position.getZ() - cornerRadius));
    }

    /** Queues the corner plates around a teleport destination; failures are logged and ignored. */
    public static void submitUrgentAt(ServerLevel level, int blockX, int blockZ) {
        try {
            // Only overworld levels with river generation take part; other calls return quietly.
            if (level == null || !Services.PLATFORM.generateRivers()
                    || !level.dimension().equals(Level.OVERWORLD)) return;
            RiverEngine engine = StreamsWorldgen.engine(level);
            int streamRadius = (int) Math.max(256, engine.config().plateScale());
            int cornerRadius = Math.min(streamRadius,
                    Math.max(160, level.getServer().getPlayerList().getViewDistance() * 16));
            // Sea level only fills the BlockPos; the corner plates depend on x and z alone.
            queueCornerPlates(engine, new BlockPos(blockX, level.getSeaLevel(), blockZ), cornerRadius);
        } catch (Throwable t) {
            Constants.LOG.warn("Urgent prefetch for teleport destination ({},{}) failed (ignored)",
                    blockX, blockZ, t);
        }
    }

    public static boolean isServerStopping() {
        return serverStopping;
    }

    /** Stops new prefetch work, releases plate waiters and empties the queues;
     * queued urgent plate tasks of the prefetch pool are kept. */
    public static void onServerStopping() {
        // Set first, so concurrent queuePlate and runPlateBuild calls stop taking non-urgent work
        // before the queues are emptied.
        serverStopping = true;
        ChunkStallWatch.stop();
        PlateRiverCache.releaseAllWaiters();
        // Non-urgent prefetch tasks are removed along with their plate markers.
        for (Runnable r : prefetchPool.getQueue()) {
            if (r instanceof PrioritizedTask task && task.priority != URGENT_PRIORITY
                    && prefetchPool.getQueue().remove(task)
                    && task.key != PrioritizedTask.NO_KEY) {
                queuedPlateMarkers.remove(task.key);
            }
        }
        // Every urgent-pool task is removed; those carrying a key release their marker.
        for (Runnable r : urgentPool.getQueue()) {
            if (r instanceof PrioritizedTask task && urgentPool.getQueue().remove(task)
                    && task.key != PrioritizedTask.NO_KEY) {
                urgentPlateMarkers.remove(task.key);
            }
        }
        // clearPending then empties what remains of both queues, queued urgent plate tasks
        // included after lowering their pending count, and resets every marker set.
        clearPending();
        // The low-res grid is throttled at tier 4 while stopping.
        LowResGrid.setBackgroundThrottle(4);
    }

    /** Reopens the plate cache and queues the origin plate on the urgent pool
     * and the plates within 480 blocks of the origin at AHEAD priority. */
    public static void warmWorldOrigin(RiverEngine engine) {
        // Clears the stopping flag and reopens the plate cache, reversing onServerStopping, before
        // anything is queued.
        serverStopping = false;
        PlateRiverCache.reopen();
        // Until the first sweep replaces them, the low-res grid focuses on the world origin.
        LowResGrid.setFocusPoints(new int[]{0, 0});
        PlateKey origin = engine.plateAt(0, 0);
        queueUrgentPlate(engine, origin);
        Set<PlateKey> ring = new HashSet<>();
        int step = 160;
        // A 7 by 7 grid of sample points at 160-block steps; several points often fall in one
        // plate, and the set keeps each plate once.
        for (int dz = -warmRange; dz <= warmRange; dz += step) {
            for (int dx = -warmRange; dx <= warmRange; dx += step) {
                PlateKey plate = engine.plateAt(dx, dz);
                if (!plate.equals(origin)) ring.add(plate);
            }
        }
        for (PlateKey plate : ring) {
            // Queued at AHEAD on the prefetch pool, where the first full sweep's dropAheadTasks
            // removes any still waiting.
            queuePlate(engine, plate, AHEAD_PRIORITY);
        }
    }

    /** Builds an uncached plate on the urgent pool, once per plate at a time. */
    private static void queueUrgentPlate(RiverEngine engine, PlateKey key) {
        // Cached plates need no urgent build.
        if (engine.isPlateCached(key)) {
            return;
        }
        long marker = (long) key.cx() << 32 ^ (key.cz() & 0xffffffffL);
        // One task per plate at a time; the marker is released when the build ends, whether it
        // succeeded or failed.
        if (!urgentPlateMarkers.add(marker)) {
            return;
        }
        // A NO_KEY task on the urgent pool, so queuePlate's promotion scan of the prefetch queue
        // never sees it.
        urgentPool.execute(new PrioritizedTask(URGENT_PRIORITY, taskSequence.getAndIncrement(), () -> {
            try {
                engine.networkFor(key);
            } catch (Throwable t) {
                Constants.LOG.warn("Urgent prefetch of river region {} failed", key, t);
            } finally {
                urgentPlateMarkers.remove(marker);
            }
        }));
    }

    /** Scores the plates on a grid around the player: {@code score} weights the
     * distance by the heading (plates ahead score lower), {@code distanceScore}
     * holds the plain distance. */
    private static void scoreDirectionalPlates(RiverEngine engine, BlockPos pos, double[] heading, int radius,
            Map<PlateKey, Double> score, Map<PlateKey, Double> distanceScore) {
        // Sample step is half the radius but at least 256; radius 256 gives a 3 by 3 grid at -256,
        // 0 and 256, and radius 1024 a 5 by 5 grid at 512-block steps.
        int step = Math.max(256, radius / 2);
        for (int dz = -radius; dz <= radius; dz += step) {
            for (int dx = -radius; dx <= radius; dx += step) {
                double distance = Math.hypot(dx, dz);
                double weighted = distance;
                // weighted = distance * (1.25 - 0.75 * cos), where cos is between offset and
                // heading: a point 256 blocks straight ahead scores 128, one to the side 320 and
                // one behind 512. Without a heading, or at the centre, the plain distance is used.
                if (distance > 1e-06 && (heading[0] != 0.0 || heading[1] != 0.0)) {
                    weighted = distance * (alignmentBias
                            - 0.75 * ((dx * heading[0] + dz * heading[1]) / distance));
                }
                PlateKey key = engine.plateAt(pos.getX() + dx, pos.getZ() + dz);
                // Several sample points and several players can land in one plate; the lowest
                // score wins.
                score.merge(key, weighted, Math::min);
                distanceScore.merge(key, distance, Math::min);
            }
        }
    }

    /** Unit heading of the player over its recent trail, or zero when the
     * trail is too young or the player moved too little. */
    private static double[] playerHeading(ServerPlayer player) {
        ArrayDeque<double[]> trail = playerPositionHistory.computeIfAbsent(player.getUUID(),
                id -> new ArrayDeque<>());
        // One sample per call, stamped with tickCounter; onServerTick calls this once per sweep
        // for each player outside grace.
        trail.addLast(new double[]{tickCounter, player.getX(), player.getZ()});
        // Samples older than 400 ticks are dropped, which leaves about 13 at one sample per
        // 32-tick sweep.
        while (!trail.isEmpty() && tickCounter - trail.peekFirst()[0] > trailWindowTicks) {
            trail.removeFirst();
        }
        double[] oldest = trail.peekFirst();
        // Needs a sample at least 160 ticks old. Example: 200 blocks moved east since the oldest
        // sample gives (1, 0); 20 blocks, below the 32-block minimum, gives no heading.
        if (oldest != null && !(tickCounter - oldest[0] < trailMinAgeTicks)) {
            double dx = player.getX() - oldest[1];
            double dz = player.getZ() - oldest[2];
            double distance = Math.hypot(dx, dz);
            return distance >= minMoveBlocks ? new double[]{dx / distance, dz / distance} : new double[]{0.0, 0.0};
        }
        return new double[]{0.0, 0.0};
    }

    /** Times the biome classifier over a square four plate scales wide, on a background thread. */
    public static void biomeBench(RiverEngine engine, ServerLevel level, int x, int z) {
        int plateScale = (int) Math.round(engine.config().plateScale());
        // With plateScale 256 the tile is 1024 blocks wide, so the timed pass takes 129 by 129 =
        // 16641 samples at 8-block spacing, edges included.
        int tileSize = 4 * plateScale;
        int spacing = 8;
        RiverFlowField.BiomeClass bc = RiverFlowFields.classifierFor(level);
        Thread thread = new Thread(() -> {
            int half = tileSize / 2;
            /* Warm-up pass, kept live through the logged checksum bit. */
            long warm = 0L;
            // A 48 by 48 warm-up grid, 2304 calls from the tile's corner; its sum is logged as one
            // bit so the work is observably used.
            for (int sz = z - half; sz < z - half + spacing * 48; sz += spacing) {
                for (int sx = x - half; sx < x - half + spacing * 48; sx += spacing) {
                    warm += bc.classify(sx, sz);
                }
            }
            long start = System.nanoTime();
            long samples = 0L;
            long ocean = 0L;
            for (int sz = z - half; sz <= z + half; sz += spacing) {
                for (int sx = x - half; sx <= x + half; sx += spacing) {
                    // Class 2 counts as ocean, as in flowTrace's letter codes.
                    if (bc.classify(sx, sz) == 2) {
                        ocean += 1L;
                    }
                    samples += 1L;
                }
            }
            double millis = (System.nanoTime() - start) / 1E06;
            // Per-call time in microseconds; max(1, samples) avoids a division by zero.
            double microsPerCall = millis * 1000.0 / Math.max(1L, samples);
            Constants.LOG.info("[SR-BIOMEBENCH] 4x plateScale tile {}x{} (plateScale={}), spacing {}: {} getNoiseBiome samples in {} ms = {} us/call, {}% ocean [warm {}]",
                    tileSize, tileSize, plateScale, spacing, samples,
                    String.format("%.0f", millis),
                    String.format("%.3f", microsPerCall),
                    String.format("%.1f", 100.0 * ocean / Math.max(1L, samples)), warm & 1L);
        }, "pritavan-biomebench");
        // Daemon thread, so a running benchmark does not hold the JVM open.
        thread.setDaemon(true);
        thread.start();
    }

    public static void diagnoseColumn(RiverEngine engine, ServerLevel level, int x, int z) {
        // Column diagnostics first, then the chunk-wide tables for the chunk holding the column.
        perchDiag(engine, level, x, z);
        perchDiagChunk(engine, level, new ChunkPos(new BlockPos(x, 0, z)));
    }

    /** Generates a 5x5 chunk block around the target, runs every diagnostic
     * (plus the sweep, monoaudit and probefile properties) and halts the server. */
    public static void autoTrace(MinecraftServer server, int x, int z) {
        // Generates a small area, runs every diagnostic on it, then stops the server; all of it
        // runs on the calling thread.
        ServerLevel level = server.overworld();
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        Constants.LOG.info("[SR-AUTOTRACE] target=({},{}) chunk=({},{}) -- force-generating a 5x5 chunk block (the precise plate region from the diagnostics); nothing else is loaded",
                x, z, chunkX, chunkZ);
        // Counters are read before and after generation so only the height queries of this build
        // are reported.
        long keptBefore = FormSampler.keptIr.sum();
        long handedBefore = FormSampler.handedBack.sum();
        long start = System.nanoTime();
        int generated = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Loads or generates each of the 25 chunks synchronously.
                level.getChunk(chunkX + dx, chunkZ + dz);
                generated++;
            }
        }
        long millis = (System.nanoTime() - start) / 1000000L;
        long kept = FormSampler.keptIr.sum() - keptBefore;
        long handed = FormSampler.handedBack.sum() - handedBefore;
        Constants.LOG.info("[SR-AUTOTRACE] generated {} chunks in {} ms; dumping placed-column diagnostics",
                generated, millis);
        // Microseconds per query assume the queries took the whole build time: 500 ms over 10000
        // queries reads as 50 us each.
        Constants.LOG.info("[SR-AUTOTRACE] height queries through the walk during that build: {} served, {} handed to the host, {} total{}",
                kept, handed, kept + handed,
                kept + handed == 0L ? " (zero -- either the walk is off, or this build asks it for nothing)"
                        : String.format(Locale.ROOT, "; %.1f us each if they owned the whole %d ms",
                        millis * 1000.0 / (kept + handed), millis));
        RiverEngine engine = StreamsWorldgen.engine(level);
        // Thirteen columns along z, 4 blocks apart, from z - 24 to z + 24.
        for (int dz = -24; dz <= 24; dz += 4) {
            diagnoseColumn(engine, level, x, z + dz);
        }
        traceColumn(engine, level, x, z);
        superTrace(engine, level, x, z);
        spoutScan(engine, level, x, z, 768);
        laneScan(engine, level, x, z, laneScanRadius);
        // pritavan.sweep holds "x,z" targets separated by semicolons; each first loads its 3 by 3
        // chunks and then runs the same traces. A malformed target is logged and skipped.
        String sweep = System.getProperty("pritavan.sweep");
        if (sweep != null && !sweep.isBlank()) {
            for (String target : sweep.split(";")) {
                String[] parts = target.split(",");
                try {
                    int targetX = Integer.parseInt(parts[0].trim());
                    int targetZ = Integer.parseInt(parts[1].trim());
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            level.getChunk((targetX >> 4) + dx, (targetZ >> 4) + dz);
                        }
                    }
                    diagnoseColumn(engine, level, targetX, targetZ);
                    traceColumn(engine, level, targetX, targetZ);
                    superTrace(engine, level, targetX, targetZ);
                    spoutScan(engine, level, targetX, targetZ, 768);
                    laneScan(engine, level, targetX, targetZ, laneScanRadius);
                } catch (RuntimeException e) {
                    Constants.LOG.warn("[SR-AUTOTRACE] bad sweep target '{}'", target);
                }
            }
        }
        // pritavan.monoaudit is "x,z" or "x,z,radius", with radius 96 by default.
        String monoAuditArgs = System.getProperty("pritavan.monoaudit");
        if (monoAuditArgs != null && !monoAuditArgs.isBlank()) {
            String[] parts = monoAuditArgs.split(",");
            try {
                monoAudit(engine, level, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        parts.length >= 3 ? Integer.parseInt(parts[2].trim()) : 96);
            } catch (RuntimeException e) {
                Constants.LOG.warn("[SR-MONOAUDIT] bad pritavan.monoaudit '{}'", monoAuditArgs, e);
            }
        }
        String probeFile = System.getProperty("pritavan.probefile");
        if (probeFile != null && !probeFile.isBlank()) {
            probeColumns(engine, level, level.getChunkSource().getGenerator(),
                    level.getChunkSource().randomState(), probeFile);
        }
        Constants.LOG.info("[SR-AUTOTRACE] diagnostics complete; halting server");
        // Stops the server once every report has been logged.
        server.halt(false);
    }

    /** Reports, for every "x,z" line of the file, whether the column stands in
     * water, the nearest water within 32 blocks and this world's channel there. */
    private static void probeColumns(RiverEngine engine, ServerLevel level, ChunkGenerator generator,
            RandomState state, String file) {
        List<String> lines;
        try {
            // The whole file is read at once; an unreadable file is logged and nothing is probed.
            lines = Files.readAllLines(Path.of(file));
        } catch (IOException e) {
            Constants.LOG.warn("[SR-PROBE] cannot read {}", file, e);
            return;
        }
        int wet = 0;
        int dry = 0;
        for (String raw : lines) {
            String line = raw.trim();
            // Blank lines and lines starting with # are skipped; coordinates may be decimal and
            // are floored, so "-3.5,7" probes (-4, 7).
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] parts = line.split(",");
                int px;
                int pz;
                try {
                    px = (int) Math.floor(Double.parseDouble(parts[0].trim()));
                    pz = (int) Math.floor(Double.parseDouble(parts[1].trim()));
                } catch (RuntimeException e) {
                    Constants.LOG.warn("[SR-PROBE] bad line '{}'", line);
                    continue;
                }
                int ground = generator.getBaseHeight(px, pz, Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
                int surface = generator.getBaseHeight(px, pz, Heightmap.Types.WORLD_SURFACE_WG, level, state) - 1;
                // The column counts as water when the world-surface height, which counts fluid,
                // lies above the ocean-floor height, which does not.
                boolean inWater = surface > ground;
                double nearestWater = Double.NaN;
                // Searches square rings 4 to 32 blocks out in 4-block steps, testing only points
                // on each ring's edge; the first wet point ends the search and its straight-line
                // distance is reported, so a corner hit on ring 4 reads 6.
                for (int ring = 4; ring <= 32 && Double.isNaN(nearestWater); ring += 4) {
                    for (int ox = -ring; ox <= ring && Double.isNaN(nearestWater); ox += 4) {
                        for (int oz = -ring; oz <= ring; oz += 4) {
                            if (Math.max(Math.abs(ox), Math.abs(oz)) == ring) {
                                int floor = generator.getBaseHeight(px + ox, pz + oz, Heightmap.Types.OCEAN_FLOOR_WG,
                                        level, state) - 1;
                                if (generator.getBaseHeight(px + ox, pz + oz, Heightmap.Types.WORLD_SURFACE_WG, level,
                                        state) - 1 > floor) {
                                    nearestWater = Math.hypot(ox, oz);
                                    break;
                                }
                            }
                        }
                    }
                }
                if (inWater) {
                    wet++;
                } else {
                    dry++;
                }
                Lake lake = engine.lakeAt(px, pz);
                ColumnPlan plan = engine.plan(px, pz);
                Constants.LOG.info("[SR-PROBE] ({},{}) ground={} surface={} -> {} | nearest water {} | lake={} | this world's channel here: inCorridor={} surface={}",
                        px, pz, ground, surface,
                        inWater ? "WATER" : "dry",
                        Double.isNaN(nearestWater) ? ">32" : String.format(Locale.ROOT, "%.0f", nearestWater),
                        lake == null ? "none" : "level " + lake.level(), plan.inCorridor(),
                        plan.inCorridor() ? String.valueOf(plan.waterSurfaceY()) : "-");
            }
        }
        Constants.LOG.info("[SR-PROBE] {} column(s): {} stand in water, {} are dry", wet + dry, wet, dry);
    }

    /** Looks for planned water that would pour onto lower water nearby with no
     * ground between, skipping drops the water reaches along its own flow. */
    public static void monoAudit(RiverEngine engine, ServerLevel level, int x, int z, int radius) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState state = level.getChunkSource().randomState();
        // Radius 96 gives a 193 by 193 grid of 37249 columns; every array uses the index (dz + r)
        // * size + (dx + r).
        int size = radius * 2 + 1;
        int[] surface = new int[size * size];
        double[] dirX = new double[size * size];
        double[] dirZ = new double[size * size];
        int[] ground = new int[size * size];
        Arrays.fill(surface, Integer.MIN_VALUE);
        Arrays.fill(ground, Integer.MIN_VALUE);
        PlateKey plate = engine.plateAt(x, z);
        int margin = 32;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int wx = x + dx;
                int wz = z + dz;
                // Only columns whose plate also covers the points 32 blocks away on both axes are
                // filled; the rest keep MIN_VALUE and stop the traces below.
                if (engine.plateAt(wx, wz).equals(plate) && engine.plateAt(wx - margin, wz).equals(plate)
                        && engine.plateAt(wx + margin, wz).equals(plate) && engine.plateAt(wx, wz - margin).equals(plate)
                        && engine.plateAt(wx, wz + margin).equals(plate)) {
                    int index = (dz + radius) * size + (dx + radius);
                    ColumnPlan plan = engine.plan(wx, wz);
                    int natural = generator.getBaseHeight(wx, wz, Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
                    int carved = natural;
                    int water = Integer.MIN_VALUE;
                    if (plan.inCorridor()) {
                        water = plan.waterSurfaceY();
                        // Within 24 blocks of an outlet the water may rise toward a nearby lake
                        // level, but at most 4 above the planned surface: surface 64 beside a lake
                        // at 70 becomes 68.
                        if (plan.distToOutlet() <= 24.0) {
                            int lakeLevel = RiverCarverFeature.nearbyLakeLevel(engine, wx, wz,
                                    level.getMinBuildHeight(), level.getMaxBuildHeight());
                            if (lakeLevel != Integer.MIN_VALUE) {
                                water = Math.max(water, Math.min(lakeLevel, plan.waterSurfaceY() + 4));
                            }
                        }
                        // Carved ground blends from the water surface toward natural ground by
                        // bankBlend: natural 72, surface 64 and blend 0.25 give 64 + 2 = 66.
                        carved = Math.min(natural,
                                plan.waterSurfaceY()
                                        + (int) Math.round(plan.bankBlend() * Math.max(0, natural - plan.waterSurfaceY())));
                        // Away from outlets and outside lakes, carving at or below an adjacent
                        // covering lake is lifted to one block above that lake, never above
                        // natural ground.
                        if (carved < natural && engine.lakeAt(wx, wz) == null && plan.distToOutlet() > 24.0) {
                            int coveringLake = RiverCarverFeature.adjacentCoveringLakeLevel(engine, wx, wz);
                            if (coveringLake != Integer.MIN_VALUE && natural > coveringLake
                                    && carved <= coveringLake) {
                                carved = Math.min(natural, coveringLake + 1);
                            }
                        }
                        // Unit flow direction, left at zero when the plan has none, which makes
                        // every direction count in the tests below.
                        double length = Math.hypot(plan.flowDirX(), plan.flowDirZ());
                        if (length > 1e-06) {
                            dirX[index] = plan.flowDirX() / length;
                            dirZ[index] = plan.flowDirZ() / length;
                        }
                    }
                    int lakeSurface = engine.lakeSurfaceAt(wx, wz);
                    // A higher lake surface wins and is treated as still water, with no flow
                    // direction.
                    if (lakeSurface != Integer.MIN_VALUE && lakeSurface > water) {
                        water = lakeSurface;
                        dirX[index] = 0.0;
                        dirZ[index] = 0.0;
                    }
                    surface[index] = water;
                    ground[index] = carved;
                }
            }
        }
        int uphill = 0;
        int[] histogram = new int[33];
        StringBuilder offenders = new StringBuilder();
        int listed = 0;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int index = (dz + radius) * size + (dx + radius);
                int water = surface[index];
                if (water != Integer.MIN_VALUE) {
                    // The largest qualifying drop over the eight directions is kept, together with
                    // where the lower water lies.
                    int bestDrop = 0;
                    int lowWater = 0;
                    int lowX = 0;
                    int lowZ = 0;
                    for (int dir = 0; dir < 8; dir++) {
                        int stepX = ringDx[dir];
                        int stepZ = ringDz[dir];
                        // Diagonal steps are sqrt 2 long, so the alignment is the cosine between
                        // flow and step; 0.5 or more, within 60 degrees of downstream, is skipped.
                        double stepLength = Math.sqrt(stepX * stepX + stepZ * stepZ);
                        /* Directions along the flow are skipped. */
                        if (!(dirX[index] * stepX / stepLength + dirZ[index] * stepZ / stepLength
                                >= flowAlignmentThreshold)) {
                            int barrier = Integer.MIN_VALUE;
                            // Walks up to 10 columns out. barrier holds the highest ground or
                            // water passed so far; once it reaches the water level the water is
                            // contained and the walk ends.
                            for (int dist = 1; dist <= traceReachBlocks; dist++) {
                                int nx = dx + stepX * dist;
                                int nz = dz + stepZ * dist;
                                if (nx < -radius || nx > radius || nz < -radius || nz > radius) {
                                    break;
                                }
                                int neighbour = (nz + radius) * size + (nx + radius);
                                int neighbourWater = surface[neighbour];
                                int neighbourGround = ground[neighbour];
                                if (neighbourGround == Integer.MIN_VALUE) {
                                    break;
                                }
                                // A qualifying drop needs lower water at least 2 columns away, 3
                                // or more blocks below, with everything passed so far below the
                                // water level; the first such hit ends this direction.
                                if (neighbourWater != Integer.MIN_VALUE && dist >= 2
                                        && water - neighbourWater >= minAuditDrop && barrier < water) {
                                    int drop = water - neighbourWater;
                                    if (drop > bestDrop) {
                                        bestDrop = drop;
                                        lowWater = neighbourWater;
                                        lowX = x + nx;
                                        lowZ = z + nz;
                                    }
                                    break;
                                }
                                barrier = Math.max(barrier, Math.max(neighbourGround, neighbourWater));
                                if (barrier >= water) {
                                    break;
                                }
                            }
                        }
                    }
                    // Drops that the water reaches along its own flow are exempt: with lower water
                    // 60 at 5 blocks, the flow must reach a surface of 61 or less within 9 blocks,
                    // that is 4 two-block steps.
                    if (bestDrop > 0 && !reachesLevelDownstream(engine, x + dx, z + dz, lowWater + 1,
                            (int) Math.ceil(Math.hypot(lowX - (x + dx), lowZ - (z + dz))) + 4)) {
                        uphill++;
                        histogram[Math.min(32, bestDrop)]++;
                        // The first 20 offenders are listed, then only drops of 12 or more, up to
                        // 90 lines in all.
                        if (listed < 20 || bestDrop >= 12 && listed < 90) {
                            offenders.append(String.format(Locale.ROOT,
                                    "%n  water %d at (%d,%d) would pour onto water %d at (%d,%d) drop=%d",
                                    water, x + dx, z + dz, lowWater, lowX, lowZ, bestDrop));
                            listed++;
                        }
                    }
                }
            }
        }
        StringBuilder histogramText = new StringBuilder();
        // Starts at 3 because smaller drops never qualify; bucket 32 also holds every larger drop.
        for (int drop = 3; drop < histogram.length; drop++) {
            if (histogram[drop] > 0) {
                histogramText.append(String.format("%n   drop %2d : %d columns", drop, histogram[drop]));
            }
        }
        Constants.LOG.info("[SR-MONOAUDIT] {}x{} around ({},{}): {} uphill-water columns (drop >= {} onto nearby lower water, no containing ground line between, cascades exempt).{}{}{}",
                size, size, x, z, uphill, minAuditDrop, histogramText,
                uphill > 0 ? "\n worst offenders:" : " CLEAN.", offenders);
    }

    /** Logs a character map of channels, corridors and lakes around (x,z) and
     * the segments within {@code radius}, nearest first. */
    public static void segmentMap(RiverEngine engine, ServerLevel level, int x, int z, int radius) {
        StringBuilder out = new StringBuilder(32768);
        out.append(String.format(Locale.ROOT, "%n=== STREAM SEGMENT MAP @ (%d,%d) radius %d, step 2 ===%n",
                x, z, radius));
        out.append("  digit = channel water surface (last digit) | # = bank/berm corridor | L = lake | . = untouched | @ = here")
                .append(String.format(Locale.ROOT, "%n"));
        Map<Integer, Integer> waterLevels = new HashMap<>();
        // The map samples every second block; radius 64 gives 65 by 65 characters.
        for (int wz = z - radius; wz <= z + radius; wz += 2) {
            out.append(String.format(Locale.ROOT, "  z%6d  ", wz));
            for (int wx = x - radius; wx <= x + radius; wx += 2) {
                char c;
                // '@' marks the 3 by 3 blocks at the centre; elsewhere a lake beats a channel and
                // a channel beats a corridor.
                if (Math.abs(wx - x) <= 1 && Math.abs(wz - z) <= 1) {
                    c = '@';
                } else {
                    Lake lake = engine.lakeAt(wx, wz);
                    ColumnPlan plan = engine.plan(wx, wz);
                    if (lake != null) {
                        c = 'L';
                    } else if (plan != null && plan != ColumnPlan.NONE && plan.inChannel()) {
                        int waterSurfaceY = plan.waterSurfaceY();
                        waterLevels.merge(waterSurfaceY, 1, Integer::sum);
                        // floorMod keeps negative levels printable: a surface of -3 shows 7.
                        c = (char) ('0' + Math.floorMod(waterSurfaceY, 10));
                    } else if (plan != null && plan != ColumnPlan.NONE && plan.inCorridor()) {
                        c = '#';
                    } else {
                        c = '.';
                    }
                }
                out.append(c);
            }
            out.append(String.format(Locale.ROOT, "%n"));
        }
        out.append(String.format(Locale.ROOT, "  x from %d (left) to %d (right)%n", x - radius, x + radius));
        List<Integer> sortedLevels = new ArrayList<>(waterLevels.keySet());
        Collections.sort(sortedLevels);
        out.append("  channel water levels on the map: ");
        for (int waterLevel : sortedLevels) {
            out.append(waterLevel).append('(').append(waterLevels.get(waterLevel)).append("col) ");
        }
        out.append(String.format(Locale.ROOT, "%n%n  segments within %d blocks (nearest first):%n", radius));
        List<SegmentRow> rows = new ArrayList<>();
        // Lists every segment of each nearby plate whose closest point, from the clamped segment
        // parameter, lies within the radius; the 80 nearest are printed and the rest only counted.
        for (PlateKey key : engine.platesNear(x, z, radius)) {
            List<RiverSegment> segments = engine.networkFor(key).segments();
            int[] chains = NetworkTracer.chainIds(segments);
            for (int s = 0; s < segments.size(); s++) {
                RiverSegment segment = segments.get(s);
                double distance = segment.distanceAt(x + 0.5, z + 0.5, segment.clampParam(x + 0.5, z + 0.5));
                if (distance <= radius) {
                    rows.add(new SegmentRow(distance, String.format(Locale.ROOT,
                            "  d%5.1f | %s chain#%d seg %d | (%.0f,%.0f) y%.1f w%.1f -> (%.0f,%.0f) y%.1f w%.1f",
                            distance, key, chains[s], s,
                            segment.x1(), segment.z1(), segment.y1(), segment.w1(),
                            segment.x2(), segment.z2(), segment.y2(), segment.w2())));
                }
            }
        }
        rows.sort(Comparator.comparingDouble(SegmentRow::distance));
        int shown = Math.min(rows.size(), 80);
        for (int i = 0; i < shown; i++) {
            out.append(rows.get(i).report()).append(String.format(Locale.ROOT, "%n"));
        }
        if (rows.size() > shown) {
            out.append("  (+").append(rows.size() - shown).append(" more)")
                    .append(String.format(Locale.ROOT, "%n"));
        }
        Constants.LOG.info(out.toString());
    }

    /**
     * Keeps a row's sort distance next to its preformatted text.
     */
    private record SegmentRow(double distance, String report) {
    }

    /** Follows the stream nearest (x,z) from the head of its chain to its
     * terminus, logging rises in grade or surface, junctions and the ending. */
    public static void superTrace(RiverEngine engine, ServerLevel level, int x, int z) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState state = level.getChunkSource().randomState();
        // Only the plate network at (x, z) is searched, within 64 blocks of the column.
        RiverNetwork network = engine.networkAt(x, z);
        RiverSample sample = network.sample(x + 0.5, z + 0.5, 64.0);
        if (sample == null || sample.segId() < 0) {
            Constants.LOG.info("=== STREAM SUPER TRACE: no stream within 64 blocks of ({},{}) in this plate ===",
                    x, z);
            return;
        }
        List<RiverSegment> segments = network.segments();
        int[] chains = NetworkTracer.chainIds(segments);
        int chain = chains[sample.segId()];
        /* Segments by end point, segments of the chain by start point, all segments by start point. */
        Map<Long, List<Integer>> byEnd = new HashMap<>();
        // byStart and chainByStart keep one segment per start point; when two share a start point
        // the later index wins.
        Map<Long, Integer> chainByStart = new HashMap<>();
        Map<Long, Integer> byStart = new HashMap<>();
        for (int s = 0; s < segments.size(); s++) {
            RiverSegment segment = segments.get(s);
            byEnd.computeIfAbsent(endpointKey(segment.x2(), segment.z2()), k -> new ArrayList<>()).add(s);
            byStart.put(endpointKey(segment.x1(), segment.z1()), s);
            if (chains[s] == chain) {
                chainByStart.put(endpointKey(segment.x1(), segment.z1()), s);
            }
        }
        /* The chain head: a chain segment no segment of the same chain flows into. */
        int head = -1;
        // The first start point in hash order that no same-chain segment feeds is taken as the
        // head; if every start is fed, as in a loop, the sampled segment is used instead.
        for (Map.Entry<Long, Integer> entry : chainByStart.entrySet()) {
            List<Integer> feeders = byEnd.get(entry.getKey());
            boolean fedBySameChain = false;
            if (feeders != null) {
                for (int feeder : feeders) {
                    if (chains[feeder] == chain) {
                        fedBySameChain = true;
                        break;
                    }
                }
            }
            if (!fedBySameChain) {
                head = entry.getValue();
                break;
            }
        }
        if (head < 0) {
            head = sample.segId();
        }
        StringBuilder out = new StringBuilder();
        StringBuilder junctions = new StringBuilder();
        out.append(String.format(Locale.ROOT, "%n=== STREAM SUPER TRACE @ (%d,%d): chain #%d, plate %s ===%n",
                x, z, chain, network.key()));
        out.append("  cols: pos | preGround | rawGrade | surface(plan) | placedWater | placedWall | lake | halfW | flags\n");
        int rows = 0;
        double walked = 0.0;
        int previousSurface = Integer.MIN_VALUE;
        double previousGrade = Double.NaN;
        int rises = 0;
        int currentChain = chain;
        RiverSegment last = null;
        Set<Integer> visited = new HashSet<>();
        int steps = 0;
        Integer next;
        // Follows byStart links from the head; visited stops loops, a self link ends the walk, and
        // 100000 steps is a hard cap.
        for (int s = head; steps < 100000 && s >= 0 && visited.add(s);
                s = next != null && next != s ? next : -1, steps++) {
            RiverSegment segment = segments.get(s);
            walked += Math.hypot(segment.x2() - segment.x1(), segment.z2() - segment.z1());
            // Segments of another chain that end where this one starts are tributaries and are
            // reported as junctions.
            List<Integer> inflows = byEnd.get(endpointKey(segment.x1(), segment.z1()));
            if (inflows != null) {
                for (int inflow : inflows) {
                    if (chains[inflow] != chains[s]) {
                        RiverSegment inflowSegment = segments.get(inflow);
                        int joinSurface = surfaceForGrade(engine, segment.y1(), segment.w1());
                        int inflowSurface = surfaceForGrade(engine, inflowSegment.y2(), inflowSegment.w2());
                        int downstreamSurface = surfaceForGrade(engine, segment.y2(), segment.w2());
                        /* Surfaces of the inflow over its last 16 blocks, every eighth segment. */
                        StringBuilder upstream = new StringBuilder();
                        // Walks the tributary upstream through same-chain feeders for up to 16
                        // blocks or 400 hops, prepending every eighth hop's surface so the text
                        // reads downstream.
                        int walk = inflow;
                        double walkedUp = 0.0;
                        for (int hop = 0; hop < 400 && walkedUp < 16.0; hop++) {
                            RiverSegment up = segments.get(walk);
                            walkedUp += Math.hypot(up.x2() - up.x1(), up.z2() - up.z1());
                            if (hop % 8 == 0) {
                                upstream.insert(0, surfaceForGrade(engine, up.y1(), up.w1()) + " > ");
                            }
                            List<Integer> feeders = byEnd.get(endpointKey(up.x1(), up.z1()));
                            int feeder = -1;
                            if (feeders != null) {
                                for (int candidate : feeders) {
                                    if (chains[candidate] == chains[inflow]) {
                                        feeder = candidate;
                                        break;
                                    }
                                }
                            }
                            if (feeder < 0) {
                                break;
                            }
                            walk = feeder;
                        }
                        // A junction is marked RISE when the surface just downstream stands above
                        // the lower of the tributary's end and the main stream's surface at the
                        // join.
                        junctions.append(String.format(Locale.ROOT,
                                "%n  JUNCTION at (%d,%d): inflow chain #%d [%s%d] (grade %.2f w %.1f) joins chain #%d at %d (grade %.2f w %.1f) -> downstream %d%s",
                                (int) segment.x1(), (int) segment.z1(),
                                chains[inflow], upstream, inflowSurface,
                                inflowSegment.y2(), inflowSegment.w2(),
                                chains[s], joinSurface, segment.y1(),
                                segment.w1(), downstreamSurface,
                                downstreamSurface > Math.min(inflowSurface, joinSurface)
                                        ? "  << RISE (downstream above an inflow!)" : ""));
                    }
                }
            }
            /* One row about every four blocks walked. */
            if (walked >= rows * 4.0) {
                // A row is written when the distance walked has reached the next multiple of 4
                // blocks, at most one per segment; the first segment always writes row 0.
                int cx = (int) Math.floor(segment.x1());
                int cz = (int) Math.floor(segment.z1());
                int natural = generator.getBaseHeight(cx, cz, Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
                ColumnPlan plan = engine.plan(cx, cz);
                // Inside a corridor the plan's surface is used; elsewhere it is derived from the
                // segment's start grade and width.
                int surface = plan.inCorridor() ? plan.waterSurfaceY() : surfaceForGrade(engine, segment.y1(), segment.w1());
                String placedWater = "-";
                String placedWall = "-";
                // Placed blocks are read only in chunks already loaded; the scan runs from 4 above
                // the higher of wall and surface down to 12 below the surface and reports the
                // first fluid found.
                if (level.hasChunk(cx >> 4, cz >> 4)) {
                    int wall = level.getHeight(Heightmap.Types.OCEAN_FLOOR, cx, cz) - 1;
                    placedWall = String.valueOf(wall);
                    int waterY = -9999;
                    for (int y = Math.max(wall, surface) + 4; y >= surface - 12; y--) {
                        if (!level.getBlockState(new BlockPos(cx, y, cz)).getFluidState().isEmpty()) {
                            waterY = y;
                            break;
                        }
                    }
                    placedWater = waterY == -9999 ? "-" : String.valueOf(waterY);
                }
                Lake lake = engine.lakeAt(cx, cz);
                int nearbyLake = RiverCarverFeature.nearbyLakeLevel(engine, cx, cz,
                        level.getMinBuildHeight(), level.getMaxBuildHeight());
                // A grade rise needs more than 0.01 over the previous row; a surface rise is any
                // increase.
                boolean gradeRise = !Double.isNaN(previousGrade) && segment.y1() > previousGrade + 0.01;
                boolean surfaceRise = previousSurface != Integer.MIN_VALUE && surface > previousSurface;
                if (gradeRise || surfaceRise) {
                    rises++;
                }
                out.append(String.format(Locale.ROOT,
                        "  (%6d,%6d) | g %3d | raw %7.2f | surf %3d | water %4s | wall %4s | %s%s | w %4.1f |%s%s%s%n",
                        cx, cz, natural,
                        segment.y1(), surface, placedWater, placedWall,
                        lake != null ? "L" + lake.level() : "  - ",
                        lake == null && nearbyLake != Integer.MIN_VALUE ? "~L" + nearbyLake : "",
                        segment.w1(), plan.terminal() ? " TERM" : "", plan.source() ? " SRC" : "",
                        !gradeRise && !surfaceRise ? ""
                                : "  << RISE " + (gradeRise ? "raw " + previousGrade + "->" + segment.y1() : "")
                                + (surfaceRise ? "surf " + previousSurface + "->" + surface : "")));
                previousSurface = surface;
                previousGrade = segment.y1();
                rows++;
            }
            last = segment;
            next = byStart.get(endpointKey(segment.x2(), segment.z2()));
            // A change of chain id along the path is noted in the output.
            if (next != null && next != s && chains[next] != currentChain) {
                out.append(String.format(Locale.ROOT, "  -- continues as chain #%d --%n", chains[next]));
                currentChain = chains[next];
            }
        }
        if (last != null) {
            int endX = (int) Math.floor(last.x2());
            int endZ = (int) Math.floor(last.z2());
            Lake lake = engine.lakeAt(endX, endZ);
            int endSurface = surfaceForGrade(engine, last.y2(), last.w2());
            String ending;
            // Endings are tested in order: inside a lake, at or below sea level, in generated
            // water above sea level, or dry ground.
            if (lake != null) {
                ending = "ends IN lake (level " + lake.level() + "): our surface " + endSurface + (endSurface >= lake.level()
                        ? " -> FLUSH/above (ok)" : " -> BELOW LAKE by " + (lake.level() - endSurface) + " << PROBLEM");
            } else if (last.y2() <= engine.config().seaLevel()) {
                ending = "ends at the SEA (grade " + String.format(Locale.ROOT, "%.1f", last.y2()) + ")";
            } else {
                int floor = generator.getBaseHeight(endX, endZ, Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
                int top = generator.getBaseHeight(endX, endZ, Heightmap.Types.WORLD_SURFACE_WG, level, state) - 1;
                ending = top > floor
                        ? "ends IN water at " + top + " over floor " + floor + " (grade "
                        + String.format(Locale.ROOT, "%.1f", last.y2())
                        + " -- a river or other body above sea level)"
                        : "DRY end at grade " + String.format(Locale.ROOT, "%.1f", last.y2())
                        + " over ground " + floor + " -- ends on land, no outlet";
            }
            out.append(String.format(Locale.ROOT, "  END at (%d,%d): %s%n", endX, endZ, ending));
        }
        out.append(String.format(Locale.ROOT,
                "  walked ~%.0f blocks to the terminus; %d downstream RISE row(s)%s; junctions:%s%n",
                walked, rises, rises > 0 ? " << NOT MONOTONE" : " (monotone)",
                junctions.length() == 0 ? " none" : junctions.toString()));
        out.append("  (per-pass modifier history: rebuild fresh with -Dpritavan.segdump=x,z,r -- a store-loaded network no longer carries it)");
        Constants.LOG.info(out.toString());
    }

    /** Water surface of a channel at a grade, inset by the ditch depth scaled
     * with the width, never below the sea floor. */
    private static int surfaceForGrade(RiverEngine engine, double grade, double width) {
        // Width 3 or more uses the full ditch inset, narrower channels less, down to half at zero
        // width. Example: grade 70.6, width 1.5 and inset 2 give scale 0.75, inset round(1.5) = 2
        // and surface 68, unless sea level minus one is higher.
        double insetScale = 0.5 + 0.5 * Math.min(1.0, width / 3.0);
        return Math.max(engine.config().seaLevel() - 1,
                (int) Math.floor(grade) - (int) Math.round(engine.config().ditchInset() * insetScale));
    }

    /** Map key of a segment end point, at 1/16 block resolution. */
    private static long endpointKey(double x, double z) {
        // Coordinates are rounded to sixteenths, so points closer than 1/32 of a block share a
        // key; x fills the high half and z the low half.
        return (Math.round(x * 16.0) & 0xffffffffL) << 32 | Math.round(z * 16.0) & 0xffffffffL;
    }

    /** Whether following the flow from (x,z) in 2-block steps reaches a water
     * surface at or below {@code targetY} within {@code reach} blocks. */
    private static boolean reachesLevelDownstream(RiverEngine engine, int x, int z, int targetY, int reach) {
        double px = x + 0.5;
        double pz = z + 0.5;
        // Takes reach / 2 steps of 2 blocks; leaving the corridor or reaching a column with no
        // flow direction answers false.
        for (int step = 0; step < reach / 2; step++) {
            ColumnPlan plan = engine.plan((int) Math.floor(px), (int) Math.floor(pz));
            if (!plan.inCorridor()) {
                return false;
            }
            if (plan.waterSurfaceY() <= targetY) {
                return true;
            }
            double length = Math.hypot(plan.flowDirX(), plan.flowDirZ());
            if (length < 1e-06) {
                return false;
            }
            px += plan.flowDirX() / length * 2.0;
            pz += plan.flowDirZ() / length * 2.0;
        }
        return false;
    }

    /** Walks every channel cross-section of the plate within {@code radius} of
     * (x,z) in the generated world and reports dry sections and places where
     * the wet lane of one section does not connect to the next. */
    public static void laneScan(RiverEngine engine, ServerLevel level, int x, int z, int radius) {
        if (radius <= 0) {
            return;
        }
        PlateKey plate = engine.plateAt(x, z);
        // Segments are taken in list order; consecutive ones form a run when one ends where the
        // next starts and they do not reverse direction.
        List<RiverSegment> segments = engine.networkFor(plate).segments();
        int seaLevel = engine.config().seaLevel();
        int margin = 32;
        int sections = 0;
        int dammed = 0;
        int lips = 0;
        int outletDrops = 0;
        int corners = 0;
        int breaks = 0;
        int dryRun = 0;
        StringBuilder dryReport = new StringBuilder();
        int previousWetTop = Integer.MIN_VALUE;
        int drySill = Integer.MAX_VALUE;
        int generatedChunks = 0;
        StringBuilder failures = new StringBuilder();
        int reported = 0;
        int bars = 0;
        Map<String, Integer> barsByBiome = new HashMap<>();
        double steepest = 0.0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        long[] previousWetColumns = new long[0];
        int previousWetCount = 0;
        String previousSection = "";
        boolean previousWet = false;
        Map<Long, Integer> waterTops = new HashMap<>();
        Set<Long> seenChunks = new HashSet<>();
        for (int s = 0; s < segments.size(); s++) {
            RiverSegment segment = segments.get(s);
            if (s > 0) {
                RiverSegment previous = segments.get(s - 1);
                double previousDx = previous.x2() - previous.x1();
                double previousDz = previous.z2() - previous.z1();
                // Reversal means a negative dot product of the two segment directions, a turn of
                // more than 90 degrees.
                boolean reverses = previousDx * (segment.x2() - segment.x1())
                        + previousDz * (segment.z2() - segment.z1()) < 0.0;
                /* A new run of segments: a pending dry run ended at an outlet. */
                if (previous.x2() != segment.x1() || previous.z2() != segment.z1() || reverses) {
                    // Resets the wet chain; dry sections still pending when a run ends are counted
                    // as outlet drops.
                    previousWet = false;
                    outletDrops += dryRun;
                    dryRun = 0;
                    drySill = Integer.MAX_VALUE;
                    dryReport.setLength(0);
                    previousWetTop = Integer.MIN_VALUE;
                }
            }
            double dx = segment.x2() - segment.x1();
            double dz = segment.z2() - segment.z1();
            double length = Math.hypot(dx, dz);
            if (!(length < 1e-06)) {
                double normalX = -dz / length;
                double normalZ = dx / length;
                // One sample per block along the segment, from its start up to but not including
                // its end.
                int stepCount = Math.max(1, (int) Math.ceil(length));
                for (int step = 0; step < stepCount; step++) {
                    double t = (double) step / stepCount;
                    double px = segment.x1() + dx * t;
                    double pz = segment.z1() + dz * t;
                    int cx = (int) Math.floor(px);
                    int cz = (int) Math.floor(pz);
                    // Samples count only inside the square radius and at least 32 blocks from a
                    // plate seam on both axes.
                    if (Math.abs(cx - x) <= radius && Math.abs(cz - z) <= radius && engine.plateAt(cx, cz).equals(plate)
                            && engine.plateAt(cx - margin, cz).equals(plate) && engine.plateAt(cx + margin, cz).equals(plate)
                            && engine.plateAt(cx, cz - margin).equals(plate) && engine.plateAt(cx, cz + margin).equals(plate)) {
                        ColumnPlan plan = engine.plan(cx, cz);
                        // Lakes and channels at or below sea level minus one are skipped and break
                        // the wet chain.
                        if (plan.inCorridor() && plan.inChannel() && engine.lakeAt(cx, cz) == null
                                && plan.waterSurfaceY() > seaLevel - 1) {
                            double width = segment.widthAt(t);
                            // The cross-section spans ceil(width) columns each side along the
                            // normal; width 2.3 gives 3 a side, 7 columns in all.
                            int halfSpan = Math.max(1, (int) Math.ceil(width));
                            long[] wetColumns = new long[2 * halfSpan + 1];
                            int wetCount = 0;
                            int laneCount = 0;
                            int wetTop = Integer.MIN_VALUE;
                            int sill = Integer.MAX_VALUE;
                            StringBuilder section = new StringBuilder(String.format(Locale.ROOT,
                                    "centre(%d,%d) dir(%.2f,%.2f) w=%.2f ws=%d:", cx, cz,
                                    dx / length, dz / length, width, plan.waterSurfaceY()));
                            for (int offset = -halfSpan; offset <= halfSpan; offset++) {
                                int laneX = (int) Math.floor(px + normalX * offset);
                                int laneZ = (int) Math.floor(pz + normalZ * offset);
                                ColumnPlan lane = engine.plan(laneX, laneZ);
                                if (lane.inCorridor() && lane.inChannel()) {
                                    // Counts chunks that had to be generated for the read the
                                    // first time each is seen; getChunk then loads or generates
                                    // it.
                                    if (seenChunks.add((long) (laneX >> 4) << 32 ^ ((laneZ >> 4) & 0xffffffffL))
                                            && !level.getChunkSource().hasChunk(laneX >> 4, laneZ >> 4)) {
                                        generatedChunks++;
                                    }
                                    level.getChunk(laneX >> 4, laneZ >> 4);
                                    laneCount++;
                                    long column = (long) laneX << 32 ^ (laneZ & 0xffffffffL);
                                    // Water tops are cached per column for the whole scan and
                                    // shared with wetLanesConnected; MIN_VALUE means no water in
                                    // the probed band.
                                    Integer cached = waterTops.get(column);
                                    int top = cached != null ? cached
                                            : waterTopNear(level, pos, laneX, laneZ, lane.waterSurfaceY());
                                    waterTops.put(column, top);
                                    if (top != Integer.MIN_VALUE) {
                                        wetColumns[wetCount++] = column;
                                        wetTop = Math.max(wetTop, top);
                                        section.append(String.format(Locale.ROOT, " (%d,%d)~%d", laneX, laneZ, top));
                                    } else {
                                        // The sill is the lowest solid top among the section's dry
                                        // columns.
                                        sill = Math.min(sill, solidTopNear(level, pos, laneX, laneZ, lane.waterSurfaceY()));
                                        pos.set(laneX, lane.waterSurfaceY(), laneZ);
                                        section.append(String.format(Locale.ROOT, " (%d,%d)%s@%d lat=%.2f",
                                                laneX, laneZ,
                                                level.getBlockState(pos).getBlock().toString()
                                                        .replace("Block{minecraft:", "{"),
                                                lane.waterSurfaceY(), lane.lateral()));
                                        pos.set(laneX, lane.waterSurfaceY(), laneZ);
                                        /* A solid block at the planned surface is a bar. */
                                        if (!level.getBlockState(pos).isAir()) {
                                            // Bars are also tallied by biome, and the steepest
                                            // slope among them is kept.
                                            bars++;
                                            barsByBiome.merge(level.getBiome(pos).unwrapKey()
                                                    .map(biomeKey -> biomeKey.location().toString()).orElse("?"), 1,
                                                    Integer::sum);
                                            steepest = Math.max(steepest, lane.slope());
                                        }
                                    }
                                }
                            }
                            // A section with no channel column to read breaks the wet chain
                            // without being counted.
                            if (laneCount == 0) {
                                previousWet = false;
                            } else {
                                sections++;
                                // Dry sections gather into a run with the lowest sill seen, and
                                // the run is classified once wet water resumes.
                                if (wetCount == 0) {
                                    dryRun++;
                                    drySill = Math.min(drySill, sill);
                                    dryReport.append(" DRY(").append(cx).append(',').append(cz).append(')');
                                    Lake lake = engine.lakeAt(cx, cz);
                                    ColumnPlan alternative = engine.altPlan(cx, cz);
                                    Constants.LOG.info("[SR-LANESCAN] dry section: {} | sill {} previous wet top {} | lake={} distToJunction={} flatRun={} altChannel={}",
                                            section, sill, previousWetTop,
                                            lake == null ? "none" : lake.level(),
                                            plan.distToJunction() == Double.MAX_VALUE ? "far"
                                                    : String.format(Locale.ROOT, "%.1f", plan.distToJunction()),
                                            String.format(Locale.ROOT, "%.0f", plan.flatRun()),
                                            alternative != null && alternative.inChannel());
                                    previousWet = false;
                                } else {
                                    if (dryRun > 0) {
                                        /* A dry run whose sill reaches the last wet top either was
                                         * bypassed by connected water or is a dam; otherwise it is a lip. */
                                        if (previousWetTop != Integer.MIN_VALUE && drySill >= previousWetTop) {
                                            // The water may have gone round the dry run: a flood
                                            // fill with span 2 * ceil(width) + dryRun decides
                                            // between a corner and a dam.
                                            if (wetLanesConnected(engine, level, pos, waterTops, previousWetColumns,
                                                    previousWetCount, wetColumns, wetCount,
                                                    (int) Math.ceil(width) * 2 + dryRun)) {
                                                corners += dryRun;
                                            } else {
                                                dammed += dryRun;
                                                if (reported < 24) {
                                                    failures.append(dryReport);
                                                    reported++;
                                                }
                                            }
                                        } else {
                                            // A sill below the previous wet top means the water
                                            // fell away: a waterfall lip.
                                            lips += dryRun;
                                        }
                                        dryRun = 0;
                                        drySill = Integer.MAX_VALUE;
                                        dryReport.setLength(0);
                                    }
                                    // Neighbouring wet sections whose water does not connect count
                                    // as a lip when their tops differ and as a break when they are
                                    // level.
                                    if (previousWet
                                            && !wetLanesConnected(engine, level, pos, waterTops, previousWetColumns,
                                                    previousWetCount, wetColumns, wetCount, (int) Math.ceil(width))) {
                                        if (previousWetTop != wetTop) {
                                            lips++;
                                        } else {
                                            breaks++;
                                            if (reported < 24) {
                                                failures.append(" BREAK(").append(cx).append(',').append(cz)
                                                        .append(')');
                                                reported++;
                                            }
                                            Lake lake = engine.lakeAt(cx, cz);
                                            ColumnPlan alternative = engine.altPlan(cx, cz);
                                            Constants.LOG.info("[SR-LANESCAN] break: {} | lake={} distToJunction={} altChannel={} | previous section: {}",
                                                    section,
                                                    lake == null ? "none" : lake.level(),
                                                    plan.distToJunction() == Double.MAX_VALUE ? "far"
                                                            : String.format(Locale.ROOT, "%.1f", plan.distToJunction()),
                                                    alternative != null && alternative.inChannel(), previousSection);
                                        }
                                    }
                                    previousWetTop = wetTop;
                                    previousWetColumns = wetColumns;
                                    previousWetCount = wetCount;
                                    previousSection = section.toString();
                                    previousWet = true;
                                }
                            }
                        } else {
                            previousWet = false;
                        }
                    } else {
                        previousWet = false;
                    }
                }
            }
        }
        // A dry run still open when the list ends is added to the outlet drops.
        Constants.LOG.info("[SR-LANESCAN] plate {} (within {} of {},{}): {} channel sections, {} DRY (dammed), {} broken lane transitions; {} waterfall lips + {} outlet drops (dry by design), {} corner sections the water went round ({} chunks generated for the read)",
                plate, radius, x, z, sections, dammed, breaks, lips, outletDrops + dryRun, corners, generatedChunks);
        if (dammed == 0 && breaks == 0) {
            Constants.LOG.info("[SR-LANESCAN] CLEAN: every carved reach carries an unbroken wet lane.");
        } else {
            Constants.LOG.info("[SR-LANESCAN] FAIL:{}", failures);
        }
        StringBuilder biomes = new StringBuilder();
        // The 12 biomes with the most bars, most first.
        barsByBiome.entrySet().stream()
                .sorted((first, second) -> second.getValue() - first.getValue()).limit(12L)
                .forEach(entry -> biomes.append(' ').append(entry.getKey()).append('=').append(entry.getValue()));
        Constants.LOG.info("[SR-LANESCAN] bars: {} raised in-channel columns, steepest reach {}; by biome:{}",
                bars, String.format(Locale.ROOT, "%.3f", steepest), biomes);
    }

    /** Whether the wet columns of one section connect to those of the next
     * through wet channel columns, by a bounded flood fill. */
    private static boolean wetLanesConnected(RiverEngine engine, ServerLevel level, BlockPos.MutableBlockPos pos,
            Map<Long, Integer> waterTops, long[] fromColumns, int fromCount, long[] toColumns, int toCount,
            int span) {
        // Sections that share a wet column are connected at once.
        Set<Long> targets = new HashSet<>();
        for (int i = 0; i < toCount; i++) {
            targets.add(toColumns[i]);
        }
        Set<Long> seen = new HashSet<>();
        ArrayDeque<Long> frontier = new ArrayDeque<>();
        for (int i = 0; i < fromCount; i++) {
            if (targets.contains(fromColumns[i])) {
                return true;
            }
            if (seen.add(fromColumns[i])) {
                frontier.add(fromColumns[i]);
            }
        }
        // At least 64 polls, otherwise 16 * span squared: span 4 allows 256.
        int budget = Math.max(64, 16 * span * span);
        while (!frontier.isEmpty() && budget-- > 0) {
            long column = frontier.poll();
            // Unpacks the column key: the high 32 bits are x, and the low 32 bits cast back to a
            // signed z.
            int columnX = (int) (column >> 32);
            int columnZ = (int) column;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dz != 0) {
                        int nx = columnX + dx;
                        int nz = columnZ + dz;
                        long neighbour = (long) nx << 32 ^ (nz & 0xffffffffL);
                        if (seen.add(neighbour)) {
                            Integer top = waterTops.get(neighbour);
                            if (top == null) {
                                ColumnPlan plan = engine.plan(nx, nz);
                                // Unknown columns are probed only when in a channel and in a chunk
                                // already loaded, so the fill never generates chunks; the result
                                // is cached either way.
                                top = plan.inCorridor() && plan.inChannel()
                                        && level.getChunkSource().hasChunk(nx >> 4, nz >> 4)
                                        ? waterTopNear(level, pos, nx, nz, plan.waterSurfaceY()) : Integer.MIN_VALUE;
                                waterTops.put(neighbour, top);
                            }
                            if (top != Integer.MIN_VALUE) {
                                if (targets.contains(neighbour)) {
                                    return true;
                                }
                                // Only wet columns extend the fill, through all eight neighbours.
                                frontier.add(neighbour);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Highest solid, fluid-free block from y+2 down to y-8, or MIN_VALUE. */
    private static int solidTopNear(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z, int y) {
        // Scans 11 blocks from y + 2 down to y - 8, top first.
        for (int sampleY = y + 2; sampleY >= y - 8; sampleY--) {
            pos.set(x, sampleY, z);
            BlockState blockState = level.getBlockState(pos);
            if (!blockState.isAir() && blockState.getFluidState().isEmpty()) {
                return sampleY;
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Highest water from y+2 down to y-8, or MIN_VALUE. */
    private static int waterTopNear(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z, int y) {
        // Same 11-block band; any block whose fluid carries the water tag counts.
        for (int sampleY = y + 2; sampleY >= y - 8; sampleY--) {
            pos.set(x, sampleY, z);
            if (level.getBlockState(pos).getFluidState().is(FluidTags.WATER)) {
                return sampleY;
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Compass octant (0..7) of a direction, or -1 for none. */
    private static byte octantOf(double dx, double dz) {
        // Directions shorter than 0.001 blocks have no octant.
        if (dx * dx + dz * dz < 1e-06) {
            return -1;
        }
        // Angle in 45-degree units rounded to the nearest and wrapped to 0..7: (0, 1) gives 2
        // (+Z), and (-1, -1) gives -3, wrapped to 5.
        return (byte) Math.floorMod((int) Math.round(Math.atan2(dz, dx) / (Math.PI / 4)), 8);
    }

    /** Counts columns whose downstream neighbour (by flow octant) has a higher
     * water surface; neighbours turning by more than one octant are skipped. */
    private static void riseScan(PlateKey plate, int x, int z, int radius, int size, int[] surface,
            boolean[] hasWater, byte[] octant) {
        // Steps one cell in each column's flow octant and compares that downstream surface with
        // its own.
        int checked = 0;
        int rising = 0;
        int worstRise = 0;
        int worstX = 0;
        int worstZ = 0;
        StringBuilder columns = new StringBuilder();
        int listed = 0;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int index = row * size + col;
                byte dir = octant[index];
                if (dir >= 0 && hasWater[index]) {
                    int nextRow = row + octantDz[dir];
                    int nextCol = col + octantDx[dir];
                    if (nextRow >= 0 && nextRow < size && nextCol >= 0 && nextCol < size) {
                        int next = nextRow * size + nextCol;
                        if (hasWater[next]) {
                            byte nextDir = octant[next];
                            if (nextDir >= 0) {
                                // Turns of 2 to 6 octants, 90 degrees or more, are skipped; a
                                // neighbour with no octant, such as lake water, is always
                                // compared.
                                int turn = Math.floorMod(nextDir - dir, 8);
                                if (turn > 1 && turn < 7) {
                                    continue;
                                }
                            }
                            checked++;
                            int rise = surface[next] - surface[index];
                            if (rise > 0) {
                                rising++;
                                int wx = x + (col - radius);
                                int wz = z + (row - radius);
                                if (rise > worstRise) {
                                    worstRise = rise;
                                    worstX = wx;
                                    worstZ = wz;
                                }
                                // Up to 24 rising columns are listed with their rise.
                                if (listed < 24) {
                                    columns.append(String.format(Locale.ROOT, " (%d,%d)+%d", wx, wz, rise));
                                    listed++;
                                }
                            }
                        }
                    }
                }
            }
        }
        Constants.LOG.info("[SR-RISESCAN] plate {} (whole-plate sweep from {},{}): {} columns where the water surface RISES downstream, of {} checked",
                plate, x, z, rising, checked);
        if (rising == 0) {
            Constants.LOG.info("[SR-RISESCAN] CLEAN: water never rises downstream in the region.");
            return;
        }
        Constants.LOG.info("[SR-RISESCAN] worst: +{} at ({},{})", worstRise, worstX, worstZ);
        Constants.LOG.info("[SR-RISESCAN] columns:{}", columns.toString());
    }

    /** Looks for planned water standing above an otherwise flat surrounding
     * water body and above natural ground, then runs the rise scan on the same area. */
    public static void spoutScan(RiverEngine engine, ServerLevel level, int x, int z, int radius) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState state = level.getChunkSource().randomState();
        int size = radius * 2 + 1;
        int[] surface = new int[size * size];
        boolean[] hasWater = new boolean[size * size];
        byte[] octant = new byte[size * size];
        Arrays.fill(octant, (byte) -1);
        PlateKey plate = engine.plateAt(x, z);
        int margin = 32;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int wx = x + dx;
                int wz = z + dz;
                // Stricter than monoAudit's margin: the plate must also cover the four diagonal
                // points 32 blocks out.
                if (engine.plateAt(wx, wz).equals(plate) && engine.plateAt(wx - margin, wz).equals(plate)
                        && engine.plateAt(wx + margin, wz).equals(plate) && engine.plateAt(wx, wz - margin).equals(plate)
                        && engine.plateAt(wx, wz + margin).equals(plate)
                        && engine.plateAt(wx - margin, wz - margin).equals(plate)
                        && engine.plateAt(wx + margin, wz + margin).equals(plate)
                        && engine.plateAt(wx - margin, wz + margin).equals(plate)
                        && engine.plateAt(wx + margin, wz - margin).equals(plate)) {
                    int index = (dz + radius) * size + (dx + radius);
                    int water = Integer.MIN_VALUE;
                    ColumnPlan plan = engine.plan(wx, wz);
                    if (plan.inCorridor()) {
                        water = plan.waterSurfaceY();
                        octant[index] = octantOf(plan.flowDirX(), plan.flowDirZ());
                    }
                    int lakeSurface = engine.lakeSurfaceAt(wx, wz);
                    // A higher lake surface replaces the water level but keeps the stream's octant
                    // for riseScan.
                    if (lakeSurface != Integer.MIN_VALUE && lakeSurface > water) {
                        water = lakeSurface;
                    }
                    if (water != Integer.MIN_VALUE) {
                        hasWater[index] = true;
                        surface[index] = water;
                    }
                }
            }
        }
        // Each column is compared with its 13 by 13 neighbourhood, up to 168 other cells.
        int window = 6;
        int minPoke = 1;
        int flatBand = 4;
        int spouts = 0;
        int cascades = 0;
        int buried = 0;
        int worstPoke = 0;
        int worstX = 0;
        int worstZ = 0;
        int[] histogram = new int[48];
        StringBuilder columns = new StringBuilder();
        int listed = 0;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int index = row * size + col;
                if (hasWater[index]) {
                    int water = surface[index];
                    int lowest = Integer.MAX_VALUE;
                    int atOrAbove = 0;
                    int neighbours = 0;
                    for (int dr = -window; dr <= window; dr++) {
                        for (int dc = -window; dc <= window; dc++) {
                            if (dr != 0 || dc != 0) {
                                int r = row + dr;
                                int c = col + dc;
                                if (r >= 0 && c >= 0 && r < size && c < size) {
                                    int neighbour = r * size + c;
                                    if (hasWater[neighbour]) {
                                        neighbours++;
                                        int neighbourWater = surface[neighbour];
                                        if (neighbourWater < lowest) {
                                            lowest = neighbourWater;
                                        }
                                        if (neighbourWater >= water) {
                                            atOrAbove++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A spout needs 8 or more wet neighbours, at most a tenth of them at or above
                    // it, and at least 1 block over the lowest; with 168 neighbours up to 16 may
                    // be at or above.
                    if (neighbours >= 8 && atOrAbove <= neighbours / 10 && water - lowest >= minPoke) {
                        /* Water within flatBand of the lowest: too little of it means a cascade, not a flat body. */
                        int nearFloor = 0;
                        // This count includes the column itself; fewer than 60 percent of the
                        // neighbour count within 4 blocks of the lowest marks a cascade.
                        for (int dr = -window; dr <= window; dr++) {
                            for (int dc = -window; dc <= window; dc++) {
                                int r = row + dr;
                                int c = col + dc;
                                if (r >= 0 && c >= 0 && r < size && c < size) {
                                    int neighbour = r * size + c;
                                    if (hasWater[neighbour] && surface[neighbour] <= lowest + flatBand) {
                                        nearFloor++;
                                    }
                                }
                            }
                        }
                        // Otherwise water at or below natural ground is a buried plan, not a
                        // spout.
                        if (nearFloor * 10 < neighbours * 6) {
                            cascades++;
                        } else if (water <= generator.getBaseHeight(x + (col - radius), z + (row - radius),
                                Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1) {
                            buried++;
                        } else {
                            spouts++;
                            int poke = water - lowest;
                            // Heights of 47 or more share the last bucket.
                            histogram[Math.min(histogram.length - 1, poke)]++;
                            if (poke > worstPoke) {
                                worstPoke = poke;
                                worstX = x + (col - radius);
                                worstZ = z + (row - radius);
                            }
                            if (listed < 24) {
                                columns.append(" (").append(x + (col - radius)).append(',').append(z + (row - radius))
                                        .append(")+").append(poke).append("@y").append(water);
                                listed++;
                            }
                        }
                    }
                }
            }
        }
        // The rise scan reuses the same grids and logs before the spout summary.
        riseScan(plate, x, z, radius, size, surface, hasWater, octant);
        Constants.LOG.info("[SR-SPOUTSCAN] plate {} (whole-plate sweep from {},{}): {} REAL perched-spout columns (water poking >= {} above a surrounding flat water body AND above natural ground) -- ignored {} cascades + {} buried (planned surface below ground)",
                plate, x, z, spouts, minPoke, cascades, buried);
        if (spouts == 0) {
            Constants.LOG.info("[SR-SPOUTSCAN] CLEAN: no water poking above a surrounding water body in the region.");
            return;
        }
        Constants.LOG.info("[SR-SPOUTSCAN] worst: +{} at ({},{})", worstPoke, worstX, worstZ);
        StringBuilder histogramText = new StringBuilder("[SR-SPOUTSCAN] histogram (height:columns):");
        for (int height = minPoke; height < histogram.length; height++) {
            if (histogram[height] > 0) {
                histogramText.append(" +").append(height).append(":").append(histogram[height]);
            }
        }
        Constants.LOG.info(histogramText.toString());
        Constants.LOG.info("[SR-SPOUTSCAN] columns:{}", columns.toString());
    }

    /** Logs the plan, bed and mouth diagnostics of the stream column nearest
     * (x,z), and the channel 30 steps up- and downstream. */
    public static void traceColumn(RiverEngine engine, ServerLevel level, int x, int z) {
        int tx = x;
        int tz = z;
        // An off-corridor input moves to the corridor column with the smallest plan distance
        // within 10 blocks; ties keep the first found, scanning z rows then x.
        ColumnPlan plan = engine.plan(x, z);
        if (!plan.inCorridor()) {
            double best = Double.MAX_VALUE;
            for (int dz = -10; dz <= 10; dz++) {
                for (int dx = -10; dx <= 10; dx++) {
                    ColumnPlan near = engine.plan(x + dx, z + dz);
                    if (near.inCorridor() && near.distance() < best) {
                        best = near.distance();
                        plan = near;
                        tx = x + dx;
                        tz = z + dz;
                    }
                }
            }
        }
        if (!plan.inCorridor()) {
            Constants.LOG.info("=== STREAM TRACE: no stream corridor within 10 blocks of ({},{}) ==={}{}",
                    x, z, System.lineSeparator(), flowLiveReport(level, x, z));
            return;
        }
        int seaLevel = engine.config().seaLevel();
        int waterSurfaceY = plan.waterSurfaceY();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState state = level.getChunkSource().randomState();
        int ground = generator.getBaseHeight(tx, tz, Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
        StringBuilder out = new StringBuilder();
        out.append(String.format("%n=== STREAM TRACE (%d,%d) ===%n", tx, tz));
        // Bank environment at the higher of water surface and sea level, with a fresh cache map
        // for this call.
        RiverCarverFeature.BankEnv env = RiverCarverFeature.bankEnvAt(level, tx, tz, Math.max(plan.waterSurfaceY(), seaLevel),
                new HashMap<>(), engine.config());
        double braidOverlap = RiverCarverFeature.braidOverlapPublic(engine, tx, tz);
        double cohesion = RiverCarverFeature.effectiveCohesionPublic(level, env, tx, ground, tz);
        int bedDepth = ChannelBed.bedDepth(plan, engine.config(), cohesion, env.wetness(), env.cold(),
                level.getSeed(), tx, tz, plan.waterSurfaceY(), ground, braidOverlap);
        out.append("BRAID-LIVE ")
                .append(ChannelBed.braidDiag(plan, engine.config(), cohesion, env.wetness(), env.cold(),
                        plan.waterSurfaceY(), ground, braidOverlap)).append(" => bedDepth=").append(bedDepth)
                .append(System.lineSeparator());
        out.append(flowLiveReport(level, tx, tz));
        out.append(String.format("plan: rawGradeY=%.2f  waterSurfaceY=%d  ground=%d  perch(water-ground)=%+d%n",
                plan.gradeY(), waterSurfaceY, ground, waterSurfaceY - ground));
        out.append(String.format("  sea floor (seaLevel-1) = %d  ->  %s%n", seaLevel - 1,
                waterSurfaceY <= seaLevel - 1
                        ? "water is AT/below the sea floor -- the floor MAY be lifting it (check ground vs grade below)"
                        : "water is ABOVE the sea floor -- floor is NOT the cause; the grade itself sits high here"));
        out.append(String.format("  distance=%.1f halfWidth=%.1f source=%b terminal=%b inChannel=%b%n",
                plan.distance(), plan.width(), plan.source(), plan.terminal(), plan.inChannel()));
        int bedY = plan.bedY();
        int notchReach = 24;
        double distToOutlet = plan.distToOutlet();
        boolean submerged = ground < waterSurfaceY;
        String notchBed = "-";
        // The notch bed eases from the ambient floor to the deep bed by smoothstep over 24 blocks
        // from the outlet: ground 60, bed 50 and distance 12 give t 0.5 and 55; no outlet gives
        // the deep bed.
        if (ground > bedY) {
            /* Smoothstep from the ambient floor down to the deep bed over notchReach blocks. */
            double t = distToOutlet >= Double.MAX_VALUE / 2 ? 1.0 : Math.min(1.0, distToOutlet / notchReach);
            notchBed = String.valueOf((int) Math.round(ground + (bedY - ground) * (t * t * (3.0 - 2.0 * t))));
        }
        out.append(String.format("  MOUTH NOTCH(offshore): deepBed=%d ambientFloor=%d distToOutlet=%s  submergedHere=%b  notchBed=%s%n",
                bedY, ground,
                distToOutlet >= Double.MAX_VALUE / 2 ? "none" : String.format("%.1f", distToOutlet),
                submerged, notchBed));
        out.append("longitudinal (follow the channel; ground is the floor beneath the centreline):\n");
        // Upstream lines are collected walking away from the column and then reversed, so the log
        // reads from upstream down to downstream.
        List<String> upstream = walkChannel(engine, level, tx, tz, -1);
        Collections.reverse(upstream);
        for (String line : upstream) {
            out.append(line).append('\n');
        }
        out.append(String.format("   >> HERE (%d,%d): rawGrade=%.2f water=%d ground=%d perch=%+d%n",
                tx, tz, plan.gradeY(), waterSurfaceY, ground, waterSurfaceY - ground));
        for (String line : walkChannel(engine, level, tx, tz, 1)) {
            out.append(line).append('\n');
        }
        Constants.LOG.info(out.toString());
    }

    /** Up to 30 two-block steps along the flow ({@code direction} 1) or against it (-1). */
    private static List<String> walkChannel(RiverEngine engine, ServerLevel level, int x, int z, int direction) {
        List<String> lines = new ArrayList<>();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState state = level.getChunkSource().randomState();
        double px = x + 0.5;
        double pz = z + 0.5;
        // Each step moves 2 blocks using the direction at the current point, negated when walking
        // upstream; leaving the corridor or losing the direction ends the walk early.
        for (int step = 1; step <= 30; step++) {
            ColumnPlan plan = engine.plan((int) Math.floor(px), (int) Math.floor(pz));
            double length = Math.hypot(plan.flowDirX(), plan.flowDirZ());
            if (!plan.inCorridor() || length < 1e-06) {
                break;
            }
            px += direction * (plan.flowDirX() / length) * 2.0;
            pz += direction * (plan.flowDirZ() / length) * 2.0;
            int cx = (int) Math.floor(px);
            int cz = (int) Math.floor(pz);
            ColumnPlan here = engine.plan(cx, cz);
            if (!here.inCorridor()) {
                break;
            }
            int ground = generator.getBaseHeight(cx, cz, Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
            int water = here.waterSurfaceY();
            lines.add(String.format("   %s%-2d (%d,%d): rawGrade=%6.2f water=%d ground=%d perch=%+d",
                    direction < 0 ? "up" : "dn", step, cx, cz,
                    here.gradeY(), water, ground, water - ground));
        }
        return lines;
    }

    /** Logs why the stream column nearest (x,z) may sit above the ground:
     * side profiles, neighbouring streams, lakes and a cross-section. */
    private static void perchDiag(RiverEngine engine, ServerLevel level, int x, int z) {
        int tx = x;
        int tz = z;
        // Same nearest-corridor search as traceColumn.
        ColumnPlan plan = engine.plan(x, z);
        if (!plan.inCorridor()) {
            double best = Double.MAX_VALUE;
            for (int dz = -10; dz <= 10; dz++) {
                for (int dx = -10; dx <= 10; dx++) {
                    ColumnPlan near = engine.plan(x + dx, z + dz);
                    if (near.inCorridor() && near.distance() < best) {
                        best = near.distance();
                        plan = near;
                        tx = x + dx;
                        tz = z + dz;
                    }
                }
            }
        }
        if (!plan.inCorridor()) {
            Constants.LOG.info("=== PERCH DIAG: no stream corridor within 10 blocks of ({},{}) ===", x, z);
            return;
        }
        int waterSurfaceY = plan.waterSurfaceY();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState state = level.getChunkSource().randomState();
        // ground is the generator's pre-carve floor, while wall and placedTop read the placed
        // world and show what carving left.
        int ground = generator.getBaseHeight(tx, tz, Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
        int wall = level.getHeight(Heightmap.Types.OCEAN_FLOOR, tx, tz) - 1;
        int placedTop = level.getHeight(Heightmap.Types.WORLD_SURFACE, tx, tz) - 1;
        double length = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        StringBuilder profile = new StringBuilder();
        String leftRim = "n/a";
        String rightRim = "n/a";
        if (length > 1e-06) {
            // Side -1 is labelled L and walks against the normal (-fz, fx); side +1 is R.
            double perpX = -plan.flowDirZ() / length;
            double perpZ = plan.flowDirX() / length;
            for (int side = -1; side <= 1; side += 2) {
                StringBuilder row = new StringBuilder();
                int riseAt = -1;
                for (int d = 1; d <= 16; d++) {
                    int height = generator.getBaseHeight(tx + (int) Math.round(perpX * d * side),
                            tz + (int) Math.round(perpZ * d * side), Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
                    row.append(String.format("%4d", height));
                    // riseAt is the first distance, out to 16, where ground reaches the planned
                    // water surface.
                    if (riseAt < 0 && height >= waterSurfaceY) {
                        riseAt = d;
                    }
                }
                String label = side < 0 ? "L" : "R";
                profile.append("  ").append(label).append("(out->):").append(row).append('\n');
                String rim = riseAt < 0 ? "NEVER (>= grade)" : "rises to grade at d=" + riseAt;
                if (side < 0) {
                    leftRim = rim;
                } else {
                    rightRim = rim;
                }
            }
        }
        // Both sides must rise to the water within 16 blocks, and a flow direction must exist.
        boolean enclosed = !"NEVER (>= grade)".equals(leftRim) && !"NEVER (>= grade)".equals(rightRim)
                && length > 1e-06;
        StringBuilder streamScan = new StringBuilder();
        boolean streamRight = false;
        boolean streamLeft = false;
        if (length > 1e-06) {
            double perpX = -plan.flowDirZ() / length;
            double perpZ = plan.flowDirX() / length;
            for (int side = -1; side <= 1; side += 2) {
                StringBuilder row = new StringBuilder();
                // A side point counts as another stream's centreline when its plan distance is 2
                // or less.
                for (int d = 1; d <= 12; d++) {
                    boolean centreline = engine.plan(tx + (int) Math.round(perpX * d * side),
                            tz + (int) Math.round(perpZ * d * side)).distance() <= 2.0;
                    row.append(centreline ? " C" : " .");
                    if (centreline) {
                        if (side < 0) {
                            streamLeft = true;
                        } else {
                            streamRight = true;
                        }
                    }
                }
                streamScan.append("  ").append(side < 0 ? "L" : "R").append("(out->):").append(row).append('\n');
            }
        }
        if (length > 1e-06) {
            double perpX = -plan.flowDirZ() / length;
            double perpZ = plan.flowDirX() / length;
            StringBuilder walk = new StringBuilder();
            walk.append("containment walk (d out each side; grade=col waterSurfaceY, g=pre-carve ground, T=terminal[disables cup+berm], ch=inChannel):\n");
            walk.append(String.format("    d= 0 (%d,%d) grade=%d g=%d perch=%+d  T=%b ch=%b src=%b dist=%.1f%n",
                    tx, tz, plan.waterSurfaceY(), ground, plan.waterSurfaceY() - ground, plan.terminal(),
                    plan.inChannel(), plan.source(), plan.distance()));
            for (int side = -1; side <= 1; side += 2) {
                walk.append("  ").append(side < 0 ? "L (rim/mountain side):" : "R (open/sea side):").append('\n');
                for (int d = 1; d <= 12; d++) {
                    int wx = tx + (int) Math.round(perpX * d * side);
                    int wz = tz + (int) Math.round(perpZ * d * side);
                    ColumnPlan sidePlan = engine.plan(wx, wz);
                    int sideGround = generator.getBaseHeight(wx, wz, Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
                    walk.append(String.format("    d=%2d (%d,%d) grade=%d g=%d perch=%+d  T=%b ch=%b src=%b dist=%.1f%s%n",
                            d, wx, wz,
                            sidePlan.waterSurfaceY(), sideGround,
                            sidePlan.waterSurfaceY() - sideGround, sidePlan.terminal(),
                            sidePlan.inChannel(), sidePlan.source(),
                            sidePlan.distance(), sidePlan.inCorridor() ? "" : " [OUT-OF-CORRIDOR]"));
                }
            }
            Constants.LOG.info(walk.toString());
        }
        Lake lake = engine.lakeAt(tx, tz);
        int lakeDistance = -1;
        int lakeLevel = Integer.MIN_VALUE;
        // Chebyshev rings out to 24 blocks; only ring edges are tested, and the first lake found
        // ends the search.
        for (int ring = 1; ring <= 24 && lakeDistance < 0; ring++) {
            for (int dz = -ring; dz <= ring && lakeDistance < 0; dz++) {
                for (int dx = -ring; dx <= ring && lakeDistance < 0; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                        Lake nearLake = engine.lakeAt(tx + dx, tz + dz);
                        if (nearLake != null) {
                            lakeDistance = ring;
                            lakeLevel = nearLake.level();
                        }
                    }
                }
            }
        }
        String lakeInfo = "covering this column: " + (lake != null ? "YES (level=" + lake.level() + ")" : "none")
                + ";  nearest Lake object within 24 blocks: "
                + (lakeDistance >= 0 ? "d=" + lakeDistance + " level=" + lakeLevel
                        : "NONE (this water is a hollow-pool / pond, not a basin Lake)");
        Constants.LOG.info("=== PERCH DIAG column ({},{}) ===\nLAKE object {}\ngrade(waterSurfaceY)={}  rawGradeY={}  bedY={}  GROUND(pre-carve)={}  WALL(post-carve)={}  waterTop(placed)={}\nperch? grade-ground = {}   (>0 = water sits ABOVE ground here)\ninChannel={} distance={} halfWidth={} slope={} upstreamSlope={} terminal={} source={}\nperpendicular ground profile (each col = +1 block out from channel, to 16):\n{}left rim: {}   right rim: {}\n=> hollowEnclosed would be {} (both sides must rise to grade within 16) -> {}\nperpendicular STREAM scan (engine; C=stream centerline within 2 blocks, .=none, out to 12):\n{}this col inAnyChannel={}  stream on L-side={} R-side={}  => bermYieldsToNeighbor(both sides)={}",
                tx, tz, lakeInfo, waterSurfaceY,
                String.format("%.1f", plan.gradeY()), plan.bedY(), ground,
                wall, placedTop, waterSurfaceY - ground,
                plan.inChannel(), String.format("%.1f", plan.distance()),
                String.format("%.1f", plan.width()),
                String.format("%.3f", plan.slope()),
                String.format("%.3f", plan.upstreamSlope()), plan.terminal(),
                plan.source(), profile, leftRim, rightRim, enclosed,
                enclosed ? "POOLS to grade" : "falls through to berm/bank carve (stays perched if grade>ground)",
                streamScan,
                engine.inAnyChannel(tx, tz), streamLeft, streamRight,
                streamRight && streamLeft);
        if (length > 1e-06) {
            double perpX = -plan.flowDirZ() / length;
            double perpZ = plan.flowDirX() / length;
            int half = 16;
            // The section is 33 columns wide and 37 rows tall, from 2 above to 34 below the water
            // surface.
            int top = waterSurfaceY + 2;
            int bottom = waterSurfaceY - 34;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            StringBuilder crossSection = new StringBuilder();
            crossSection.append("     ").append(" ".repeat(half))
                    .append("v  centre (d=0), L=-d out to left, R=+d out to right\n");
            for (int y = top; y >= bottom; y--) {
                crossSection.append(String.format("y%3d ", y));
                for (int d = -half; d <= half; d++) {
                    FluidState fluid = level.getFluidState(pos.set(tx + (int) Math.round(perpX * d), y,
                            tz + (int) Math.round(perpZ * d)));
                    char c;
                    // Water of a type other than vanilla water or flowing water prints '~',
                    // vanilla water 'o', air a blank, and any other block '#'.
                    if (!fluid.isEmpty() && fluid.is(FluidTags.WATER)) {
                        c = fluid.getType() != Fluids.WATER && fluid.getType() != Fluids.FLOWING_WATER ? '~' : 'o';
                    } else if (level.getBlockState(pos).isAir()) {
                        c = ' ';
                    } else {
                        c = '#';
                    }
                    crossSection.append(c);
                }
                crossSection.append('\n');
            }
            int spacing = 48;
            StringBuilder plates = new StringBuilder();
            // Plate ids on a 5 by 5 grid 48 blocks apart; differing ids show a seam near the
            // column.
            for (int dz = -2; dz <= 2; dz++) {
                for (int dx = -2; dx <= 2; dx++) {
                    PlateKey key = engine.plateAt(tx + dx * spacing, tz + dz * spacing);
                    plates.append(String.format(" %3d,%-3d", key.cx(), key.cz()));
                }
                plates.append('\n');
            }
            Constants.LOG.info("cross-section perpendicular to flow (post-carve blocks; ~=stream o=vanilla-water #=solid):\n{}plate (cx,cz) on a {}-block grid, centre row/col = this column (differing ids => a plate seam):\n{}",
                    crossSection, spacing, plates);
        }
    }

    /** Logs planned water, pre-carve ground, the engine's sampled ground and
     * the post-carve floor for every column of the chunk. */
    private static void perchDiagChunk(RiverEngine engine, ServerLevel level, ChunkPos chunk) {
        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState state = level.getChunkSource().randomState();
        StringBuilder grade = new StringBuilder();
        StringBuilder groundRows = new StringBuilder();
        StringBuilder sampledRows = new StringBuilder();
        StringBuilder wallRows = new StringBuilder();
        int worstDisagreement = 0;
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int wx = minX + dx;
                int wz = minZ + dz;
                int ground = generator.getBaseHeight(wx, wz, Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
                groundRows.append(String.format("%4d", ground));
                double sampled = engine.groundHeight(wx, wz);
                // A sampled height of -999 or less prints '~' and is left out of the worst
                // disagreement.
                if (sampled <= -999.0) {
                    sampledRows.append("   ~");
                } else {
                    sampledRows.append(String.format("%4d", (int) Math.floor(sampled)));
                    worstDisagreement = Math.max(worstDisagreement, Math.abs((int) Math.floor(sampled) - ground));
                }
                // Post-carve floor, read from the placed world.
                wallRows.append(String.format("%4d", level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz) - 1));
                ColumnPlan plan = engine.plan(wx, wz);
                grade.append(plan.inCorridor() ? String.format("%4d", plan.waterSurfaceY()) : "   .");
            }
            grade.append('\n');
            groundRows.append('\n');
            sampledRows.append('\n');
            wallRows.append('\n');
        }
        Constants.LOG.info("=== PERCH DIAG chunk ({},{}) X[{}..{}] Z[{}..{}] (rows=+Z down, cols=+X right) ===\nGRADE (engine waterSurfaceY; . = not in corridor):\n{}\nGROUND (pre-carve OCEAN_FLOOR_WG, vanilla getBaseHeight, ALL cols):\n{}\nSAMPLED (the network's own height source; ~ = ocean fast path) -- worst disagreement with GROUND: {} blocks:\n{}\nWALL (post-carve OCEAN_FLOOR, ALL cols -- pool/berm shows here):\n{}",
                chunk.x, chunk.z, minX, minX + 15, minZ, minZ + 15, grade,
                groundRows, worstDisagreement, sampledRows, wallRows);
    }

    /** Starts a perch census on a background thread unless one is running. */
    public static boolean startCensus(RiverEngine engine, ServerLevel level, int x, int z, int radius) {
        // compareAndSet lets only one census start; the flag is cleared in finally when it ends,
        // even on failure. Returns false when radius is not positive or a census is already
        // running.
        if (radius > 0 && censusRunning.compareAndSet(false, true)) {
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            RandomState state = level.getChunkSource().randomState();
            Thread thread = new Thread(() -> {
                try {
                    runCensus(engine, generator, state, level, x, z, radius);
                } finally {
                    censusRunning.set(false);
                }
            }, "streams-perch-census");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            Constants.LOG.info("=== PERCH CENSUS started: {}x{} blocks around ({},{}); building networks, please wait ===",
                    radius * 2, radius * 2, x, z);
            return true;
        }
        return false;
    }

    /** Measures, for every inland channel column, how far the water stands
     * above the lower of its two banks, and logs the distribution. */
    private static void runCensus(RiverEngine engine, ChunkGenerator generator, RandomState state, ServerLevel level,
            int x, int z, int radius) {
        try {
            int seaLevel = engine.config().seaLevel();
            int[] histogram = new int[24];
            int inland = 0;
            int coastal = 0;
            int perched = 0;
            int badlyPerched = 0;
            int maxPerch = Integer.MIN_VALUE;
            int maxPerchX = x;
            int maxPerchZ = z;
            int clusterMinX = Integer.MAX_VALUE;
            int clusterMaxX = Integer.MIN_VALUE;
            int clusterMinZ = Integer.MAX_VALUE;
            int clusterMaxZ = Integer.MIN_VALUE;
            int clusterCount = 0;
            StringBuilder samples = new StringBuilder();
            int sampleCount = 0;
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int wx = x + dx;
                    int wz = z + dz;
                    ColumnPlan plan = engine.plan(wx, wz);
                    if (plan.inChannel()) {
                        double length = Math.hypot(plan.flowDirX(), plan.flowDirZ());
                        if (!(length < 1e-06)) {
                            double perpX = -plan.flowDirZ() / length;
                            double perpZ = plan.flowDirX() / length;
                            // Banks are sampled width + 2 blocks out on both sides along the
                            // normal.
                            double reach = plan.width() + 2.0;
                            int bankRight = generator.getBaseHeight((int) Math.round(wx + perpX * reach),
                                    (int) Math.round(wz + perpZ * reach), Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
                            int bankLeft = generator.getBaseHeight((int) Math.round(wx - perpX * reach),
                                    (int) Math.round(wz - perpZ * reach), Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
                            int lowBank = Math.min(bankRight, bankLeft);
                            // A bank below sea level means the channel meets open water; such
                            // columns are counted as coastal and left out of the measures.
                            if (lowBank < seaLevel) {
                                coastal++;
                            } else {
                                inland++;
                                // perch is water surface minus the lower bank; negative values
                                // fall into bucket 0 and 23 or more into the last.
                                int perch = plan.waterSurfaceY() - lowBank;
                                if (perch > maxPerch) {
                                    maxPerch = perch;
                                    maxPerchX = wx;
                                    maxPerchZ = wz;
                                }
                                if (perch >= 1) {
                                    perched++;
                                }
                                if (perch >= 4) {
                                    badlyPerched++;
                                }
                                // Columns 13 or more above their lower bank form the cluster box;
                                // samples come from every eighth diagonal stripe, up to 16.
                                if (perch >= 13) {
                                    clusterCount++;
                                    clusterMinX = Math.min(clusterMinX, wx);
                                    clusterMaxX = Math.max(clusterMaxX, wx);
                                    clusterMinZ = Math.min(clusterMinZ, wz);
                                    clusterMaxZ = Math.max(clusterMaxZ, wz);
                                    if (sampleCount < 16 && ((dx + dz) & 7) == 0) {
                                        int columnGround = generator.getBaseHeight(wx, wz, Heightmap.Types.OCEAN_FLOOR_WG,
                                                level, state) - 1;
                                        samples.append(String.format("    (%d,%d) grade=%d colGround=%d bankL=%d bankR=%d perch=%d%n",
                                                wx, wz, plan.waterSurfaceY(), columnGround,
                                                bankLeft, bankRight, perch));
                                        sampleCount++;
                                    }
                                }
                                histogram[Math.max(0, Math.min(histogram.length - 1, perch))]++;
                            }
                        }
                    }
                }
            }
            StringBuilder out = new StringBuilder();
            out.append(String.format("%n=== PERCH CENSUS COMPLETE: %dx%d blocks around (%d,%d) ===%n",
                    radius * 2, radius * 2, x, z));
            out.append(String.format("inland channel columns scanned: %d (excluded %d coastal/water-meeting)%n",
                    inland, coastal));
            if (inland == 0) {
                out.append("  (no stream channels in this area -- try a larger radius or a different spawn)\n");
            } else {
                out.append(String.format("perched (water above lower bank >= 1): %d (%.1f%%)%n",
                        perched, 100.0 * perched / inland));
                out.append(String.format("BADLY perched (>= 4, a raised aqueduct): %d (%.1f%%)%n",
                        badlyPerched, 100.0 * badlyPerched / inland));
                out.append(String.format("max perch: %d blocks, at (%d,%d)%n", maxPerch, maxPerchX, maxPerchZ));
                out.append("histogram (perch height in blocks : column count):\n");
                for (int height = 0; height < histogram.length; height++) {
                    if (histogram[height] > 0) {
                        out.append(String.format("  %2d%s : %d%n", height,
                                height == histogram.length - 1 ? "+" : " ", histogram[height]));
                    }
                }
                if (clusterCount > 0) {
                    out.append(String.format("badly-perched (>=13) cluster: %d cols in X[%d..%d] Z[%d..%d] (span %dx%d)%n",
                            clusterCount, clusterMinX, clusterMaxX, clusterMinZ,
                            clusterMaxZ, clusterMaxX - clusterMinX, clusterMaxZ - clusterMinZ));
                    out.append("samples (grade vs column ground vs the two banks):\n");
                    out.append(samples);
                }
            }
            Constants.LOG.info(out.toString());
        } catch (Throwable t) {
            // Any failure is logged instead of escaping the census thread.
            Constants.LOG.warn("Perch census failed", t);
        }
    }

    /** Two report lines on the river-flow field and flow grids at (x,z). */
    private static String flowLiveReport(ServerLevel level, int x, int z) {
        StringBuilder out = new StringBuilder();
        RiverFlowField.BiomeClass bc = RiverFlowFields.classifierFor(level);
        RiverFlowField.OrientationField field = RiverFlowFields.orientationFor(level);
        boolean regionReady = RiverFlowFields.isRegionReady(x, z);
        int dir8 = RiverFlowFields.dirAt(bc, field, x, z);
        boolean bridgedNear = RiverFlowFields.bridgedNear(x, z);
        StringBuilder quarts = new StringBuilder();
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // 3 by 3 quarts around the column's quart, 4 blocks apart; class 1 prints R, 2 O
                // and others a dot.
                int biomeClass = bc.classify((x >> 2 << 2) + dx * 4, (z >> 2 << 2) + dz * 4);
                quarts.append(biomeClass == 1 ? 'R' : biomeClass == 2 ? 'O' : '.');
            }
        }
        byte[] grid = StreamFlowGrid.peek(x >> 4, z >> 4);
        // Server angle at cell x + z * 16, or -1 for a missing or empty grid.
        byte serverAngle = grid != null && grid.length != 0 ? grid[(x & 0xf) + ((z & 0xf) << 4)] : (byte) -1;
        // A speed of -1 marks no grid.
        double speed = grid != null && grid.length != 0 ? StreamFlowGrid.speedOf(grid, x, z) : -1.0;
        byte clientAngle = ClientFlowGrids.angleAt(x, z);
        out.append(String.format(Locale.ROOT,
                "FLOW-LIVE vanillaWaterFlow=%s | field: regionReady=%s dir8=%d bridgedNear=%s | quarts(3x3, R=river-biomed O=ocean .=land): %s | serverGrid=%s speed=%.2f | clientGrid=%s%n",
                Services.PLATFORM.vanillaWaterFlow(), regionReady,
                dir8, bridgedNear, quarts, serverAngle == -1 ? "none" : String.valueOf(serverAngle),
                speed, clientAngle == -1 ? "none" : String.valueOf(clientAngle)));
        out.append(String.format(Locale.ROOT, "FLOW-LIVE deepChannel=%s (roofed sea-level cavity here)%n",
                RiverFlowFields.deepChannelAt(x, z)));
        return out.toString();
    }

    /**
     * Runnable the priority queues order; key holds a plate marker and regionKey a field region,
     * each NO_KEY when unused, so queue scans can find, promote or drop tasks by what they build.
     */
    private static final class PrioritizedTask implements Runnable, Comparable<PrioritizedTask> {
        /**
         * Value meaning "no key" for either field.
         */
        static final long NO_KEY = Long.MIN_VALUE;

        private final int priority;
        private final long sequence;
        private final long key;
        private final long regionKey;
        private final Runnable body;

        PrioritizedTask(int priority, long sequence, Runnable body) {
            this(priority, sequence, NO_KEY, body);
        }

        PrioritizedTask(int priority, long sequence, long key, Runnable body) {
            this(priority, sequence, key, NO_KEY, body);
        }

        /**
         * Every constructor ends here; the shorter ones fill the missing keys with NO_KEY.
         */
        PrioritizedTask(int priority, long sequence, long key, long regionKey, Runnable body) {
            this.priority = priority;
            this.sequence = sequence;
            this.key = key;
            this.regionKey = regionKey;
            this.body = body;
        }

        /**
         * Runs the wrapped body on the pool thread; each body submitted in this class catches its
         * own failures.
         */
        @Override
        public void run() {
            body.run();
        }

        @Override
        public int compareTo(PrioritizedTask other) {
            // Lower priority numbers run first, so URGENT (-1) precedes AHEAD (0); equal
            // priorities fall back to sequence, oldest first.
            int byPriority = Integer.compare(priority, other.priority);
            return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
        }
    }
}
