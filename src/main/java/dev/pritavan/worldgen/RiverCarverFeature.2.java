package dev.pritavan.worldgen;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;
import dev.pritavan.flow.FlowTrace;
import dev.pritavan.platform.Services;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Carves stream channels, lake shores, berms and bank cuts into one chunk per placement. It
 * follows the RiverEngine column plans and returns whether any block changed.
 */
public class RiverCarverFeature extends Feature<NoneFeatureConfiguration> {
    private static final boolean DEBUG = false;
    private static final double BANK_BLEND = 0.15;
    private static final double UNIT_SCALE = 1.0;
    private static final int CHUNK_SIZE = 16;
    private static final int BANK_WIDTH = 4;
    private static final int MAX_SEARCH_DEPTH = 20;
    /**
     * The four axis neighbours as {dx, dz}.
     */
    private static final int[][] CARDINAL_DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final Queue<Long> cacheOrder = new ConcurrentLinkedQueue<>();
    /**
     * A single-slot holder for the start time of the main carve stage.
     */
    private static final ThreadLocal<long[]> stageStartNanos = ThreadLocal.withInitial(() -> new long[1]);
    private static final ThreadLocal<int[]> threadBounds = new ThreadLocal<>();
    private static final ThreadLocal<HashMap<Long, Integer>> WATER_CACHE = ThreadLocal.withInitial(HashMap::new);

    /**
     * Bank conditions for a column. FIRM supplies fixed values of cohesion 1.0, wetness 0.5 and
     * cold 0.0.
     */
    record BankEnv(double cohesion, double wetness, double cold) {
        static final BankEnv FIRM = new BankEnv(1.0, 0.5, 0.0);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // With river generation off, nothing is touched and the placement reports no change.
        if (!Services.PLATFORM.generateRivers()) {
            return false;
        }
        long chunkStartNanos = System.nanoTime();
        WorldGenLevel level = context.level();
        RiverEngine engine = StreamsWorldgen.engine(level);
        RandomSource random = context.random();
        // This counts every placement that gets this far, whether or not anything changes.
        FlowTrace.carvedChunks.incrementAndGet();
        ChunkPos pos = new ChunkPos(context.origin());
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();
        // The window spans the chunk plus 16 blocks on every side, e.g. minX 32 gives 16..63.
        threadBounds.set(new int[] {minX - 16, minX + 31, minZ - 16, minZ + 31});
        // The bottom and top build rows are excluded, and the downward loops stop above minY.
        int minY = level.getMinBuildHeight() + 1;
        int maxY = level.getMaxBuildHeight() - 1;
        int seaLevel = engine.config().seaLevel();
        boolean customBanks = Services.PLATFORM.customBanks();
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState shortGrass = Blocks.SHORT_GRASS.defaultBlockState();
        BlockState tallGrass = Blocks.TALL_GRASS.defaultBlockState();
        BlockState tallUpper = Blocks.TALL_GRASS.defaultBlockState().setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
        BlockPos.MutableBlockPos pos2 = new BlockPos.MutableBlockPos();
        boolean changed = false;
        int[] surfaceYCache = new int[256];
        BlockState[] belowState = new BlockState[256];
        BlockState[] surfaceState = new BlockState[256];
        int[] baseSurfaceY = new int[256];
        boolean[] bermCarved = new boolean[256];
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                // Every per-column array in this method uses the index dx*16+dz.
                int cacheIdx = dx * 16 + dz;
                // The ocean floor heightmap minus one is the top non-fluid block. baseSurfaceY
                // keeps this pre-carve value, while surfaceYCache follows the cuts.
                int ms = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, minX + dx, minZ + dz) - 1;
                surfaceYCache[cacheIdx] = ms;
                baseSurfaceY[cacheIdx] = ms;
                belowState[cacheIdx] = getStateAboveFloor(level, minX + dx, minZ + dz, ms, minY);
                surfaceState[cacheIdx] = getSolidState(level, minX + dx, minZ + dz, ms);
            }
        }
        // An empty array means no structure boxes, and the shield checks below test for that
        // first.
        int[] shieldTops = collectStructureBoxes(level, pos);
        int[] festoonDepth = new int[256];
        // The per-thread cache is emptied so that entries from a chunk placed earlier on this
        // thread do not carry over.
        WATER_CACHE.get().clear();
        int[] channelWaterY = new int[256];
        Arrays.fill(channelWaterY, Integer.MIN_VALUE);
        int[] bermTop = new int[256];
        Arrays.fill(bermTop, Integer.MIN_VALUE);
        int[] containLevels = new int[256];
        Arrays.fill(containLevels, Integer.MIN_VALUE);
        int[] lakeWaterY = new int[256];
        Arrays.fill(lakeWaterY, Integer.MIN_VALUE);
        int[] carvedLowY = new int[256];
        // The carved range starts inverted, low at MAX_VALUE and high at MIN_VALUE, until a carve
        // records a Y.
        Arrays.fill(carvedLowY, Integer.MAX_VALUE);
        int[] carvedHighY = new int[256];
        Arrays.fill(carvedHighY, Integer.MIN_VALUE);
        boolean[] bermWanted = new boolean[256];
        int[] lakeBankingY = new int[256];
        if (engine.config().growFromWater()) {
            for (int dx = 0; dx < 16; ++dx) {
                for (int dz = 0; dz < 16; ++dz) {
                    Lake wetLake = engine.lakeWetting(minX + dx, minZ + dz, 2);
                    if (wetLake == null) continue;
                    int idx = dx * 16 + dz;
                    lakeWaterY[idx] = Mth.clamp(wetLake.level(), minY, maxY);
                    lakeBankingY[idx] = 3;
                }
            }
            // The halo pass runs only when a lake lies within 24 blocks of the chunk.
            if (engine.lakeNearChunk(minX, minZ, 24)) {
                int grid = 44;
                int halo = 14;
                // The 44x44 grids cover the chunk plus a 14-block halo on each side, indexed
                // (ox+halo)*grid+(oz+halo). levelGrid holds every wetting lake level. groundGrid
                // keeps only cells whose surface stands at or above that level, which are the
                // shore cells.
                int[] levelGrid = new int[grid * grid];
                int[] groundGrid = new int[grid * grid];
                Arrays.fill(levelGrid, Integer.MIN_VALUE);
                Arrays.fill(groundGrid, Integer.MIN_VALUE);
                for (int ox = -halo; ox < 16 + halo; ++ox) {
                    for (int oz = -halo; oz < 16 + halo; ++oz) {
                        int cx = minX + ox;
                        int cz = minZ + oz;
                        Lake lk = engine.lakeWetting(cx, cz, 2);
                        if (lk == null) continue;
                        int li = Mth.clamp(lk.level(), minY, maxY);
                        int ii = (ox + halo) * grid + (oz + halo);
                        levelGrid[ii] = li;
                        if (sampleSurfaceY(level, minX, minZ, baseSurfaceY, cx, cz) >= li) {
                            groundGrid[ii] = li;
                        }
                    }
                }
                for (int dx = 0; dx < 16; ++dx) {
                    for (int dz = 0; dz < 16; ++dz) {
                        int idx = dx * 16 + dz;
                        if (lakeWaterY[idx] != Integer.MIN_VALUE) continue;
                        int cx = minX + dx;
                        int cz = minZ + dz;
                        int ground = baseSurfaceY[idx];
                        int bestD2 = Integer.MAX_VALUE;
                        int bestLevel = Integer.MIN_VALUE;
                        int nearby = Integer.MIN_VALUE;
                        for (int ox = -halo; ox <= halo; ++ox) {
                            for (int oz = -halo; oz <= halo; ++oz) {
                                // dx+ox+halo stays within 0..43, e.g. dx 15 and ox 14 give the
                                // last slot, 43.
                                int ii = (dx + ox + halo) * grid + (dz + oz + halo);
                                // nearby is the highest lake level anywhere in the 29x29 window,
                                // without the distance limit used for bestD2. The cut is never
                                // taken below it.
                                if (levelGrid[ii] > nearby) {
                                    nearby = levelGrid[ii];
                                }
                                int groundAt = groundGrid[ii];
                                if (groundAt == Integer.MIN_VALUE) continue;
                                int d2 = ox * ox + oz * oz;
                                // 196 is 14 squared, so only shore cells within a circle of radius
                                // 14 count, even though the window is square. On equal distance
                                // the higher shore level wins.
                                if (d2 <= 196 && (d2 < bestD2 || d2 == bestD2 && groundAt > bestLevel)) {
                                    bestD2 = d2;
                                    bestLevel = groundAt;
                                }
                            }
                        }
                        // Skip columns with no shore within radius 14 and columns already at or
                        // below a nearby lake level. Also skip corridor columns, which the stream
                        // carve handles later.
                        if (bestD2 == Integer.MAX_VALUE || ground <= nearby || engine.inCorridor(cx, cz))
                            continue;
                        if (shieldTops.length != 0 && coversColumn(shieldTops, cx, cz, ground))
                            continue;
                        double bestD = Math.sqrt(bestD2);
                        double effSlope = Math.min(2.0, engine.config().bankSlope());
                        // The reach is 16*bankWidth held to 5..14 blocks, so a bankWidth of 0.5
                        // gives 8.
                        double reach = Math.min(14.0, Math.max(5.0, 16.0 * engine.config().bankWidth()));
                        double slopeLine = bankRampLine(bestLevel, bestD, effSlope, 16.0, reach, ground);
                        // A power curve from the shore level at distance 0 up to the ground at or
                        // beyond reach. For example, halfway to reach with an exponent of 2, it
                        // sits a quarter of the way up.
                        double terrainLine = bestLevel + Math.pow(Math.min(1.0, bestD / reach), engine.config().aRiver()) * (ground - bestLevel);
                        double jitter = (hash2(cx, cz) - 0.5) * engine.config().bankNoise();
                        // The cut is clamped between the highest nearby lake level and the ground,
                        // so the taper never exposes a column below lake level. It also never
                        // raises the ground.
                        int cutTop = Mth.clamp((int) Math.floor(Math.max(slopeLine, terrainLine) + jitter), nearby, ground);
                        if (cutTop < ground) {
                            for (int cy3 = ground; cy3 > cutTop && cy3 > minY; --cy3) {
                                pos2.set(cx, cy3, cz);
                                level.setBlock(pos2, air, 2);
                                extendRange(carvedLowY, carvedHighY, idx, cy3);
                            }
                            bermWanted[idx] = engine.config().containmentBerm();
                            // The taper adds to festoonDepth, while the later bank cut sets it
                            // outright.
                            festoonDepth[idx] += ground - cutTop;
                            surfaceYCache[idx] = cutTop;
                            carveDownwardBank(level, pos2, cx, cutTop, cz, surfaceState[idx], belowState[idx], minY);
                            changed = true;
                            if (traceEnabled(cx, cz)) {
                                traceNote(cx, cz, String.format(Locale.ROOT,
                                        "LAKE-SHORE-TAPER ground=%d cutTo=%d d=%.2f lake=%d hold=%d slopeLine=%.2f terrainLine=%.2f reach=%.1f effSlope=%.2f",
                                        ground, cutTop, bestD, bestLevel, nearby, slopeLine, terrainLine, reach, effSlope));
                            }
                        }
                    }
                }
            }
            if (engine.config().containmentBerm()) {
                for (int dx = 0; dx < 16; ++dx) {
                    for (int dz = 0; dz < 16; ++dz) {
                        int idx = dx * 16 + dz;
                        if (lakeWaterY[idx] != Integer.MIN_VALUE) continue;
                        int cx = minX + dx;
                        int cz = minZ + dz;
                        Lake dryLake = engine.lakeNear(cx, cz, 4);
                        // Digging lakes and columns the lake already covers need no berm.
                        if (dryLake == null || dryLake.digDepth() > 0 || dryLake.coverageSmooth(cx, cz) > 0.5) continue;
                        int bestRing = 0;
                        int bestTx = 0;
                        int bestTz = 0;
                        // nearest ring cell that the lake covers
                        coverage:
                        for (int ring = 1; ring <= 6; ++ring) {
                            for (int tx = -ring; tx <= ring; ++tx) {
                                for (int tz = -ring; tz <= ring; ++tz) {
                                    if (Math.max(Math.abs(tx), Math.abs(tz)) == ring
                                            && dryLake.coverageSmooth(cx + tx, cz + tz) > 0.5) {
                                        bestRing = ring;
                                        bestTx = tx;
                                        bestTz = tz;
                                        break coverage;
                                    }
                                }
                            }
                        }
                        // If no covered cell is found, any wetting lake within the same six rings
                        // is used instead, and it replaces dryLake for the level and the line
                        // test.
                        if (bestRing == 0) {
                            wetting:
                            for (int r2 = 1; r2 <= 6; ++r2) {
                                for (int tx = -r2; tx <= r2; ++tx) {
                                    for (int tz = -r2; tz <= r2; ++tz) {
                                        if (Math.max(Math.abs(tx), Math.abs(tz)) == r2) {
                                            Lake any = engine.lakeWetting(cx + tx, cz + tz, 2);
                                            if (any != null) {
                                                dryLake = any;
                                                bestRing = r2;
                                                bestTx = tx;
                                                bestTz = tz;
                                                break wetting;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (bestRing == 0 || engine.inCorridor(cx, cz)) continue;
                        int containWaterY = Mth.clamp(dryLake.level(), minY, maxY);
                        int ground = surfaceYCache[idx];
                        // Only ground below the lake level needs holding back.
                        if (ground >= containWaterY) continue;
                        // the berm is only needed where no higher ground already stands between column and lake
                        boolean blocked = false;
                        int m = Math.max(Math.abs(bestTx), Math.abs(bestTz));
                        // This walks the straight line toward the found lake cell, excluding both
                        // ends, and stops once it enters lake coverage. For an offset of (4,2), m
                        // is 4 and the samples are (1,1), (2,1) and (3,2). Any sample at or above
                        // the lake level already holds the water back.
                        for (int step = 1; step < m; ++step) {
                            int sx = cx + (int) Math.round(bestTx * ((double) step / m));
                            int sz = cz + (int) Math.round(bestTz * ((double) step / m));
                            if (dryLake.coverageSmooth(sx, sz) > 0.5) {
                                break;
                            }
                            int lx = sx - minX;
                            int lz = sz - minZ;
                            // Inside the chunk the cached surface is used, which already includes
                            // the shore-taper cuts; outside it the heightmap is read.
                            int sY = lx >= 0 && lx < 16 && lz >= 0 && lz < 16
                                    ? surfaceYCache[lx * 16 + lz]
                                    : level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1;
                            if (sY >= containWaterY) {
                                blocked = true;
                                break;
                            }
                        }
                        if (blocked) continue;
                        int cap;
                        // Rings 1 to 3 get a berm up to the full lake level. Rings 4 to 6 fade
                        // with smoothstep u*u*(3-2u), with u at 0.25, 0.5 and 0.75. For lake 70
                        // and ground 62, ring 4 gives a cap of 69 and ring 6 gives 63. A cap at or
                        // below ground places nothing.
                        if (bestRing <= 3) {
                            cap = containWaterY;
                        } else {
                            double u = (bestRing - 3) / 4.0;
                            cap = (int) Math.round(containWaterY - u * u * (3.0 - 2.0 * u) * (containWaterY - ground));
                            if (cap <= ground) continue;
                        }
                        BlockState cover = getStateAboveFloor(level, cx, cz, ground, minY);
                        boolean placed = false;
                        for (int cy = ground + 1; cy <= cap; ++cy) {
                            pos2.set(cx, cy, cz);
                            // Only blocks that isReplaceableWater accepts are replaced; other
                            // blocks stay.
                            if (!isReplaceableWater(level, pos2, level.getBlockState(pos2))) continue;
                            placeBermBlock(level, pos2, cx, cy, cz, getState(level, cx, cz, ground, cap - cy, cover, minY), minY);
                            placed = true;
                        }
                        if (placed) {
                            changed = true;
                            if (traceEnabled(cx, cz)) {
                                traceNote(cx, cz, "LAKE-BERM ground=" + ground + " top=" + cap);
                            }
                        }
                    }
                }
            }
        }
        ColumnPlan[] planGrid = new ColumnPlan[256];
        HashMap bankEnvCache = new HashMap<>();
        QuartBiomeMemo biomeMemo = new QuartBiomeMemo();
        // Each CarveCensus stage from 0 to 8 records the time since the start passed to it.
        CarveCensus.add(0, chunkStartNanos);
        long planLoopStartNanos = System.nanoTime();
        int[] caps = new int[256];
        Arrays.fill(caps, Integer.MAX_VALUE);
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                planGrid[dx * 16 + dz] = engine.plan(minX + dx, minZ + dz);
            }
        }
        int haloSize = 20;
        int[] allowGrid = new int[haloSize * haloSize];
        double[] distGrid = new double[haloSize * haloSize];
        Arrays.fill(allowGrid, Integer.MIN_VALUE);
        // allowGrid and distGrid cover the chunk plus a 2-block rim as 20x20, so ox -2 maps to
        // slot row 0 and 17 maps to row 19. Only bank columns, in a corridor but not a channel,
        // get a limit. MIN_VALUE marks all others.
        for (int ox = -2; ox < 18; ++ox) {
            for (int oz = -2; oz < 18; ++oz) {
                int slot = (ox + 2) * haloSize + (oz + 2);
                int nx = minX + ox;
                int nz = minZ + oz;
                boolean own = ox >= 0 && ox < 16 && oz >= 0 && oz < 16;
                ColumnPlan hp = own ? planGrid[ox * 16 + oz] : engine.planLean(nx, nz);
                if (hp != null && hp.inCorridor() && !hp.inChannel()) {
                    distGrid[slot] = hp.distance();
                    allowGrid[slot] = bankCutLimit(engine, level, hp, nx, nz, minY);
                }
            }
        }
        int[] waterLevels = new int[256];
        // This is one above MIN_VALUE, unlike the later MIN_VALUE for "no lake". Columns skipped
        // by the biome check or a structure shield keep it.
        Arrays.fill(waterLevels, -2147483647);
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                int cx = minX + dx;
                int cz = minZ + dz;
                // Plans are taken again here and replace the first pass in planGrid.
                ColumnPlan plan = engine.plan(cx, cz);
                planGrid[dx * 16 + dz] = plan;
                if (plan == ColumnPlan.NONE || !plan.inChannel()) continue;
                // Only channel columns get a cap. MAX_VALUE marks columns that take no part in the
                // merge below.
                caps[dx * 16 + dz] = channelCeiling(level, engine, pos2, cx, cz, plan, maxY);
            }
        }
        // shaveAmount is 0 for no shave, 1 or 2 otherwise. shaveFloor is the lowest surface the
        // shave may reach.
        int[] shaveAmount = new int[256];
        int[] shaveFloor = new int[256];
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                ColumnPlan plan = planGrid[dx * 16 + dz];
                if (plan == null) continue;
                if (!plan.inCorridor()) continue;
                int surf = plan.waterSurfaceY();
                int lowAdjacent = Integer.MAX_VALUE;
                int lowAny = Integer.MAX_VALUE;
                for (int ox = -2; ox <= 2; ++ox) {
                    for (int oz = -2; oz <= 2; ++oz) {
                        if (ox == 0 && oz == 0) continue;
                        int hpx = dx + ox;
                        int hpz = dz + oz;
                        boolean own = hpx >= 0 && hpx < 16 && hpz >= 0 && hpz < 16;
                        ColumnPlan np = own ? planGrid[hpx * 16 + hpz] : engine.planLean(minX + hpx, minZ + hpz);
                        if (np == null) continue;
                        if (!np.inCorridor()) continue;
                        int nsurf = np.waterSurfaceY();
                        if (Math.max(Math.abs(ox), Math.abs(oz)) <= 1) {
                            lowAdjacent = Math.min(lowAdjacent, nsurf);
                        }
                        lowAny = Math.min(lowAny, nsurf);
                    }
                }
                // If an 8-neighbour's surface is 4 or more lower, this column is shaved by 2 but
                // kept above that neighbour. Surface 70 beside 65 gives a floor of 66 and a shaved
                // surface of 68. Only if no adjacent drop qualifies does the wider 5x5 check shave
                // by 1.
                if (lowAdjacent != Integer.MAX_VALUE && surf - lowAdjacent >= 4) {
                    shaveAmount[dx * 16 + dz] = 2;
                    shaveFloor[dx * 16 + dz] = lowAdjacent + 1;
                    continue;
                }
                if (lowAny == Integer.MAX_VALUE || surf - lowAny < 4) continue;
                shaveAmount[dx * 16 + dz] = 1;
                shaveFloor[dx * 16 + dz] = lowAny + 1;
            }
        }
        // Votes are written into a copy so that every column reads the unmerged caps of its
        // neighbours. Merging in place would let earlier results leak into later votes.
        int[] preMergeCaps = caps.clone();
        stageStartNanos.get()[0] = System.nanoTime();
        CarveCensus.add(1, planLoopStartNanos);
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                if (caps[dx * 16 + dz] == Integer.MAX_VALUE) continue;
                int agree = 0;
                int counted = 0;
                int lowest = Integer.MAX_VALUE;
                for (int ox = -4; ox <= 4; ++ox) {
                    for (int oz = -4; oz <= 4; ++oz) {
                        int cap;
                        int nx = dx + ox;
                        int nz = dz + oz;
                        if (nx < 0 || nx > 15 || nz < 0 || nz > 15 || (cap = caps[nx * 16 + nz]) == Integer.MAX_VALUE)
                            continue;
                        ++counted;
                        if (cap == Integer.MIN_VALUE) continue;
                        ++agree;
                        lowest = Math.min(lowest, cap);
                    }
                }
                // This is a strict majority vote over the channel columns in the 9x9 window that
                // lie inside this chunk. A MIN_VALUE cap counts as a column but not as a vote.
                // With 6 capped out of 10 the column takes the lowest cap (12 > 10); with 5 out of
                // 10 it gets MIN_VALUE.
                preMergeCaps[dx * 16 + dz] = agree * 2 > counted ? lowest : Integer.MIN_VALUE;
            }
        }
        // The merged caps replace the originals only after every column has voted.
        System.arraycopy(preMergeCaps, 0, caps, 0, caps.length);
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                int cx = minX + dx;
                int cz = minZ + dz;
                int idx = dx * 16 + dz;
                int ground = surfaceYCache[idx];
                pos2.set(cx, ground, cz);
                if (StreamBiomeBlacklist.isBlocked(biomeMemo.get(level, cx, ground, cz)))
                    continue;
                int shieldTop = shieldTops.length == 0 ? Integer.MIN_VALUE : highestBoxTop(shieldTops, cx, cz, ground);
                // The shield stands down when the structure tops out below the stream bed, but
                // only for columns that lake water does not fill.
                if (shieldTop != Integer.MIN_VALUE && lakeWaterY[idx] == Integer.MIN_VALUE && isBetweenBanks(engine, cx, cz, shieldTop)) {
                    shieldTop = Integer.MIN_VALUE;
                    if (traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "STRUCTURE-SHIELD stands down: the structure here tops out below the stream bed, so it is under the water, not under the ground");
                    }
                }
                // A shielded column is never carved, though lake water is still filled above its
                // ground.
                if (shieldTop != Integer.MIN_VALUE) {
                    int wl = lakeWaterY[idx];
                    if (wl != Integer.MIN_VALUE) {
                        for (int cy = wl; cy > ground && cy > minY; --cy) {
                            pos2.set(cx, cy, cz);
                            carveAirAt(level, pos2, water);
                        }
                        carveColumnDefault(level, pos2, cx, wl, cz, water);
                    }
                    if (traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "STRUCTURE-SHIELD: column inside a structure footprint -- carve yields" + (wl == Integer.MIN_VALUE ? "" : "; lake water still filled to " + wl + " over ground " + ground));
                    }
                    StructureOverlapDiag.shieldedColumn(engine, cx, cz, ground, shieldTop);
                    continue;
                }
                boolean lakeCovered = false;
                int wl = lakeWaterY[idx];
                if (wl != Integer.MIN_VALUE) {
                    waterLevels[idx] = wl;
                    ColumnPlan pl = engine.plan(cx, cz);
                    if (traceEnabled(cx, cz)) {
                        traceNote(cx, cz, String.format(Locale.ROOT, "LAKE-SNAP snapY=%d ground=%d corr=%s chan=%s dist=%.1f w=%.1f surf=%d%s", wl, ground, pl.inCorridor(), pl.inChannel(), pl.distance(), pl.width(), pl.waterSurfaceY(), pl.inCorridor() ? "" : " reject=[" + engine.planDiag(cx, cz) + "]"));
                    }
                    if (pl.inChannel()) {
                        // Inset runs from 0 at the channel centre line to 1 at its edge, so the
                        // dig depth depthMax*(1-inset²) is a bowl. For width 3 and streamDepth
                        // 0.5, depthMax is 3; at distance 1.5 the inset is 0.5, the depth rounds
                        // to 2, and a bowl reference of 64 digs to 62, never above ground.
                        double inset = pl.width() > 1.0E-6 ? Math.min(1.0, pl.distance() / pl.width()) : 1.0;
                        int depthMax = Math.max(1, (int) Math.round(2.0 * pl.width() * engine.config().streamDepth()));
                        int lakeDigBowlRef = Math.min(wl, pl.waterSurfaceY());
                        int digTo2 = Math.max(minY, Math.min(ground, lakeDigBowlRef - (int) Math.round(depthMax * (1.0 - inset * inset))));
                        if (traceEnabled(cx, cz)) {
                            traceNote(cx, cz, "LAKE-SNAP-DIG ground=" + ground + " digTo=" + digTo2 + " bowlRef=" + lakeDigBowlRef);
                        }
                        int waterTo = Math.min(digTo2, wl - 1);
                        // Water goes from the lower of ground and lake level down to waterTo,
                        // which is always below the lake level.
                        for (int wy = Math.min(ground, wl); wy > waterTo; --wy) {
                            pos2.set(cx, wy, cz);
                            level.setBlock(pos2, water, 2);
                        }
                        if (waterTo < ground) {
                            carveColumnWithLake(level, pos2, engine, cx, cz, wl, waterTo, ground, minY, belowState[idx]);
                        }
                    }
                    if (ground >= wl && !pl.inChannel()) {
                        // The default bed is two blocks under the lake. Outside a corridor a
                        // sampled shelf may raise it, but never above lake level minus one.
                        int bedTop = Math.max(minY, wl - 2);
                        int shelf = pl.inCorridor() ? Integer.MIN_VALUE : planSample(engine, cx, cz, wl, bedTop);
                        if (shelf > bedTop) {
                            bedTop = Math.min(shelf, wl - 1);
                        }
                        for (int cy = ground; cy > wl && cy > minY; --cy) {
                            pos2.set(cx, cy, cz);
                            level.setBlock(pos2, air, 2);
                            extendRange(carvedLowY, carvedHighY, idx, cy);
                        }
                        bermWanted[idx] = engine.config().containmentBerm();
                        for (int wy = Math.min(wl, ground); wy > bedTop && wy > minY; --wy) {
                            pos2.set(cx, wy, cz);
                            level.setBlock(pos2, water, 2);
                        }
                        carveColumnWithLake(level, pos2, engine, cx, cz, wl, bedTop, ground, minY, belowState[idx]);
                        if (traceEnabled(cx, cz)) {
                            traceNote(cx, cz, "LAKE-EXCAVATE ground=" + ground + " level=" + wl + " bedTop=" + bedTop + " shelf=" + (shelf == Integer.MIN_VALUE ? "none" : String.valueOf(shelf)));
                        }
                    }
                    // Lake floors more than one block deep, outside a corridor, are built up to a
                    // sampled shelf. ground then follows the shelf for the rest of this column.
                    if (!pl.inCorridor() && ground < wl - 1) {
                        int shelf = planSample(engine, cx, cz, wl, ground);
                        if (shelf > ground) {
                            BlockState wet = belowState[idx];
                            for (int cy = ground + 1; cy <= shelf; ++cy) {
                                pos2.set(cx, cy, cz);
                                if (!isReplaceableWater(level, pos2, level.getBlockState(pos2))) continue;
                                placeBermBlock(level, pos2, cx, cy, cz, getState(level, cx, cz, ground, Math.max(1, shelf - cy), wet, minY), minY);
                            }
                            if (traceEnabled(cx, cz)) {
                                traceNote(cx, cz, "LAKE-SHELF floor " + ground + " -> " + shelf + " (lake " + wl + ", depth " + (wl - shelf) + " over " + (wl - ground) + ")");
                            }
                            ground = shelf;
                            surfaceYCache[idx] = shelf;
                        }
                    }
                    for (int cy = wl; cy > ground && cy > minY; --cy) {
                        pos2.set(cx, cy, cz);
                        carveAirAt(level, pos2, water);
                    }
                    carveColumnDefault(level, pos2, cx, wl, cz, water);
                    cleanupAbove(level, pos2, cx, cz, Math.max(ground + 1, wl + 1), maxY);
                    changed = true;
                    planGrid[idx] = pl;
                    // Lake columns outside a corridor are finished here. Corridor ones go on to
                    // the stream carve with lakeCovered set.
                    if (!pl.inCorridor()) continue;
                    lakeCovered = true;
                }
                int floodClampY = Integer.MIN_VALUE;
                // The highest lake level among the four cardinal neighbours, or MIN_VALUE if none
                // is wetting. It later only raises the channel or bank water line.
                for (int[] d : CARDINAL_DIRS) {
                    Lake near = engine.lakeWetting(cx + d[0], cz + d[1], 2);
                    if (near == null) continue;
                    floodClampY = Math.max(floodClampY, Mth.clamp(near.level(), minY, maxY));
                }
                Lake lake = getLakeBelow(engine, cx, cz);
                waterLevels[idx] = lake == null ? Integer.MIN_VALUE : lake.level();
                if (!lakeCovered && lake != null) {
                    int wl2 = Mth.clamp(lake.level(), minY, maxY);
                    if (traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "LAKE level=" + wl2 + " dig=" + lake.digDepth() + " ground=" + ground + " fills=" + (lake.digDepth() > 0 || ground < wl2));
                    }
                    if (lake.digDepth() > 0) {
                        // The floor is the lake level minus its dig depth, never above ground and
                        // held to minY..lake level. In a channel it may go lower, to the stream
                        // bowl.
                        int floor = Mth.clamp(Math.min(ground, lake.level() - lake.digDepth()), minY, wl2);
                        ColumnPlan plan = engine.plan(cx, cz);
                        planGrid[idx] = plan;
                        int lakeDigLimit = Integer.MAX_VALUE;
                        if (plan.inChannel()) {
                            double inset = plan.width() > 1.0E-6 ? Math.min(1.0, plan.distance() / plan.width()) : 1.0;
                            lakeDigLimit = wl2 - (int) Math.round(Math.max(1, (int) Math.round(2.0 * plan.width() * engine.config().streamDepth())) * (1.0 - inset * inset));
                            floor = Mth.clamp(Math.min(floor, lakeDigLimit), minY, wl2);
                        }
                        // From the top down: water at or below the lake level, air above it. Only
                        // the air blocks count as carved.
                        for (int cy = Mth.clamp(Math.max(ground, lake.level()), minY, maxY); cy > floor; --cy) {
                            pos2.set(cx, cy, cz);
                            level.setBlock(pos2, cy <= wl2 ? water : air, 2);
                            if (cy > wl2) {
                                extendRange(carvedLowY, carvedHighY, idx, cy);
                            }
                        }
                        bermWanted[idx] = engine.config().containmentBerm();
                        if (lakeDigLimit != Integer.MAX_VALUE && floor < ground) {
                            carveColumnWithLake(level, pos2, engine, cx, cz, wl2, floor, ground, minY, belowState[idx]);
                        }
                        cleanupAbove(level, pos2, cx, cz, wl2 + 1, maxY);
                        changed = true;
                        // A digging lake takes the whole column; the stream carve does not run
                        // here.
                        continue;
                    }
                    if (ground < wl2) {
                        ColumnPlan plan = engine.plan(cx, cz);
                        planGrid[idx] = plan;
                        if (traceEnabled(cx, cz)) {
                            traceNote(cx, cz, String.format(Locale.ROOT, "LAKE-CROSS corr=%s chan=%s dist=%.1f w=%.1f surf=%d%s", plan.inCorridor(), plan.inChannel(), plan.distance(), plan.width(), plan.waterSurfaceY(), plan.inCorridor() ? "" : " reject=[" + engine.planDiag(cx, cz) + "]"));
                        }
                        if (plan.inChannel()) {
                            double inset = plan.width() > 1.0E-6 ? Math.min(1.0, plan.distance() / plan.width()) : 1.0;
                            int depthMax = Math.max(1, (int) Math.round(2.0 * plan.width() * engine.config().streamDepth()));
                            int bowlRef = Math.min(wl2, plan.waterSurfaceY());
                            int digTo = Math.max(minY, Math.min(ground, bowlRef - (int) Math.round(depthMax * (1.0 - inset * inset))));
                            if (traceEnabled(cx, cz)) {
                                traceNote(cx, cz, "LAKE-DIG ground=" + ground + " digTo=" + digTo + " bowlRef=" + bowlRef + " centerDepth=" + depthMax);
                            }
                            for (int wy = ground; wy > digTo; --wy) {
                                pos2.set(cx, wy, cz);
                                level.setBlock(pos2, water, 2);
                            }
                            if (digTo < ground) {
                                carveColumnWithLake(level, pos2, engine, cx, cz, wl2, digTo, ground, minY, belowState[idx]);
                            }
                        }
                        for (int cy = wl2; cy > ground && cy > minY; --cy) {
                            pos2.set(cx, cy, cz);
                            carveAirAt(level, pos2, water);
                        }
                        carveColumnDefault(level, pos2, cx, wl2, cz, water);
                        cleanupAbove(level, pos2, cx, cz, Math.max(ground + 1, wl2 + 1), maxY);
                        changed = true;
                        if (!engine.plan(cx, cz).inCorridor()) {
                            if (traceEnabled(cx, cz)) {
                                traceNote(cx, cz, "LAKE-STOP not in any corridor -> lake fill only");
                            }
                            continue;
                        }
                        lakeCovered = true;
                    }
                    // If the lake surface block is still air, water is laid down to the first dry
                    // solid block within 24 below.
                    if (level.getBlockState(pos2.set(cx, wl2, cz)).isAir()) {
                        int dry = Integer.MIN_VALUE;
                        for (int cy = wl2 - 1; cy >= Math.max(minY, wl2 - 24); --cy) {
                            pos2.set(cx, cy, cz);
                            if (!level.getBlockState(pos2).isAir() && level.getBlockState(pos2).getFluidState().isEmpty()) {
                                dry = cy;
                                break;
                            }
                        }
                        if (dry != Integer.MIN_VALUE) {
                            for (int cy = wl2; cy > dry; --cy) {
                                pos2.set(cx, cy, cz);
                                carveAirAt(level, pos2, water);
                            }
                            changed = true;
                            continue;
                        }
                    }
                }
                ColumnPlan plan = engine.plan(cx, cz);
                planGrid[idx] = plan;
                if (traceEnabled(cx, cz)) {
                    traceNote(cx, cz, String.format(Locale.ROOT, "plan corr=%s chan=%s dist=%.1f w=%.1f surf=%d term=%s src=%s ground=%d lake=%s samp=%.1f exact=%.1f%s", plan.inCorridor(), plan.inChannel(), plan.distance(), plan.width(), plan.waterSurfaceY(), plan.terminal(), plan.source(), ground, lake == null ? "-" : String.valueOf(lake.level()), engine.sampledHeight(cx, cz), engine.exactHeight(cx, cz), plan.inCorridor() ? "" : " reject=[" + engine.planDiag(cx, cz) + "]"));
                }
                if (!plan.inCorridor()) {
                    if (stackEnabled(cx, cz)) {
                        stackNote(cx, cz, "EXIT: not in any corridor -- the carve never touches this column");
                    }
                    continue;
                }
                if (stackEnabled(cx, cz)) {
                    stackNote(cx, cz, "=== STACK for (" + cx + "," + cz + ") ===");
                    stackNote(cx, cz, "  plan: chan=" + plan.inChannel() + " dist=" + String.format(Locale.ROOT, "%.2f", plan.distance()) + " width=" + String.format(Locale.ROOT, "%.2f", plan.width()) + " grade=" + plan.waterSurfaceY() + " ground=" + ground + " terminal=" + plan.terminal() + " source=" + plan.source());
                }
                pos2.set(cx, ground + 1, cz);
                // When fluid already stands on the ground and no lake covers the column, the top
                // of that fluid run is found. At a terminal, or where the reach already dropped,
                // only a through-water channel is carved and the normal carve is skipped.
                if (!lakeCovered && !level.getBlockState(pos2).getFluidState().isEmpty()) {
                    int fluidTop;
                    for (fluidTop = ground + 1; fluidTop + 1 <= maxY
                            && !level.getBlockState(pos2.set(cx, fluidTop + 1, cz)).getFluidState().isEmpty(); ++fluidTop) {
                    }
                    int margin = 6;
                    // fullWidth only feeds the trace text.
                    boolean fullWidth = downstreamWaterTop(level, pos2, cx, cz, plan, maxY) != Integer.MIN_VALUE;
                    if (traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "FLUSH check fluidTop=" + fluidTop + " margin=" + margin + " fullWidth=" + fullWidth + " chan=" + plan.inChannel() + " skip=" + (plan.terminal() || plan.inChannel() && fullWidth && plan.waterSurfaceY() <= fluidTop + margin));
                    }
                    boolean reachDropped = plan.inChannel() && sampleAmong(level, engine, pos2, cx, cz, plan, maxY, dx, dz, caps) != Integer.MIN_VALUE;
                    if (stackEnabled(cx, cz)) {
                        stackNote(cx, cz, "== FLUSH stage ==");
                        stackNote(cx, cz, "  fluidTop=" + fluidTop + " grade=" + plan.waterSurfaceY() + " terminal=" + plan.terminal() + " reachDropped=" + reachDropped + " -> " + (!plan.terminal() && !reachDropped ? "carve on" : "SKIP (nothing built)"));
                    }
                    if (traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "FLUSH check fluidTop=" + fluidTop + " chan=" + plan.inChannel() + " reachDropped=" + reachDropped + " skip=" + (plan.terminal() || reachDropped));
                    }
                    if (plan.terminal() || reachDropped) {
                        if (plan.inChannel() && carveThroughWater(level, pos2, cx, cz, plan, engine, ground, fluidTop, minY, maxY, water,
                                bankEnv(level, cx, cz, fluidTop, bankEnvCache, engine.config()), braidBias(engine, cx, cz),
                                level.getSeed(), ground)) {
                            changed = true;
                        }
                        continue;
                    }
                }
                pos2.set(cx, ground, cz);
                boolean grassTop = level.getBlockState(pos2).is(Blocks.GRASS_BLOCK);
                boolean pastOutlet = plan.terminal() && plan.inCorridor() && engine.sinkWithin(cx + 0.5, cz + 0.5, 16.0 + plan.width() * (1.0 + engine.config().bankWidth()) + 3.0);
                // The terminal is open when its surface is at most seaLevel+2 (65 for sea level
                // 63), or a lake stands within 3 below the surface, or a sink is within reach of
                // the outlet.
                boolean terminalOpen = plan.terminal() && (plan.waterSurfaceY() <= seaLevel - 1 + 3 || lake != null && lake.level() >= plan.waterSurfaceY() - 3 || pastOutlet);
                // Berms are wanted only above sea level or more than 24 blocks from the outlet,
                // and never at an open terminal or a source.
                bermWanted[idx] = engine.config().containmentBerm() && (plan.waterSurfaceY() >= seaLevel || plan.distToOutlet() > 24.0) && !terminalOpen && !plan.source();
                int gradeY = plan.waterSurfaceY();
                // A shallow hollow 1 to 4 blocks below grade, inside the channel width, on
                // cohesive support and with no lake, is simply filled to grade as a pool. No
                // channel is dug.
                if (lake == null && !lakeCovered && engine.config().containmentBerm() && !terminalOpen && !plan.source() && ground < gradeY && ground >= gradeY - 4 && plan.distance() <= plan.width() && isSolidSupport(level, cx, cz, plan, gradeY) && blockCohesion(level, cx, cz, ground, gradeY, minY)) {
                    int poolY = Math.min(maxY, gradeY);
                    if (traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "POOL surface=" + poolY + " ground=" + ground);
                    }
                    for (int cy = poolY; cy > ground && cy > minY; --cy) {
                        pos2.set(cx, cy, cz);
                        carveAirAt(level, pos2, water);
                    }
                    cleanupAbove(level, pos2, cx, cz, Math.max(ground + 1, poolY + 1), maxY);
                    changed = true;
                    continue;
                }
                if (plan.inChannel()) {
                    boolean contain = engine.config().containmentBerm() && !terminalOpen && !lakeCovered;
                    int baseWater = plan.waterSurfaceY();
                    int cap = Integer.MAX_VALUE;
                    // A contained channel takes its surface from the bank ramp. Otherwise the
                    // surface is the lower of grade and ground; cap stays at MAX_VALUE and does
                    // not limit it.
                    int waterSurfaceY = Mth.clamp(contain ? bankRampY(level, cx, cz, plan, ground, minY, maxY) : Math.min(Math.min(baseWater, ground), cap), minY, maxY);
                    if (stackEnabled(cx, cz)) {
                        stackNote(cx, cz, "== CHANNEL surface derivation ==");
                        stackNote(cx, cz, "  plan grade=" + baseWater + " ground=" + ground + " dist=" + String.format(Locale.ROOT, "%.2f", plan.distance()) + " width=" + String.format(Locale.ROOT, "%.2f", plan.width()) + " contain=" + contain + " slopeCap=" + cap + " terminalOpen=" + terminalOpen + " throughLake=" + lakeCovered);
                        stackNote(cx, cz, "  base (containedWaterLevel): " + waterSurfaceY);
                    }
                    // The surface adjustments below run in a fixed order, and each may override
                    // the one before. The lake level-out, flood and shore-floor steps only raise
                    // the surface. The junction pool, drop clamp and lip shave only lower it, and
                    // the last two run after every raise, so they win. Lake submersion can move
                    // the surface either way.
                    if (plan.source() && ground - 1 > minY) {
                        waterSurfaceY = logStack(cx, cz, "source recess", waterSurfaceY, Math.min(waterSurfaceY, ground - 1));
                    }
                    int nearTerminal = nearbyLakeLevel(engine, cx, cz, minY, maxY);
                    int runway = planSampleAt(engine, level, plan, cx, cz, ground, nearTerminal, seaLevel, minY, maxY);
                    if (runway != Integer.MIN_VALUE) {
                        waterSurfaceY = logStack(cx, cz, "lake level-out (" + runway + ")", waterSurfaceY, Mth.clamp(Math.max(waterSurfaceY, runway), minY, maxY));
                    }
                    if (contain && nearTerminal != Integer.MIN_VALUE) {
                        Lake seaFloor = engine.lakeNear(cx, cz, 1);
                        if (seaFloor != null && seaFloor.digDepth() <= 0 && seaFloor.level() <= baseWater && waterSurfaceY < seaFloor.level()) {
                            waterSurfaceY = logStack(cx, cz, "shore floor (" + seaFloor.level() + ")", waterSurfaceY, Mth.clamp(seaFloor.level(), minY, maxY));
                        }
                    }
                    if (lake != null && ground < lake.level()) {
                        if (traceEnabled(cx, cz)) {
                            traceNote(cx, cz, "LAKE-FLUSH surface " + waterSurfaceY + " -> " + lake.level());
                        }
                        waterSurfaceY = logStack(cx, cz, "submerged in lake " + lake.level(), waterSurfaceY, Mth.clamp(lake.level(), minY, maxY));
                    }
                    if (floodClampY != Integer.MIN_VALUE) {
                        waterSurfaceY = logStack(cx, cz, "flood level (" + floodClampY + ")", waterSurfaceY, Mth.clamp(Math.max(waterSurfaceY, floodClampY), minY, maxY));
                    }
                    double plen = Math.hypot(plan.flowDirX(), plan.flowDirZ());
                    if (plen > 1.0E-6) {
                        double perpX = -plan.flowDirZ() / plen;
                        double perpZ = plan.flowDirX() / plen;
                        for (int sign = -1; sign <= 1; sign += 2) {
                            for (int r = 2; r <= 6; r += 2) {
                                // The probes run perpendicular to the flow, 2, 4 and 6 blocks out
                                // on each side. A channel up to 4 lower pulls this surface down to
                                // its level. Each later probe must be lower still to apply.
                                ColumnPlan np = engine.plan(cx + (int) Math.round(perpX * r * sign), cz + (int) Math.round(perpZ * r * sign));
                                if (np.inCorridor() && np.inChannel() && np.waterSurfaceY() < waterSurfaceY && waterSurfaceY - np.waterSurfaceY() <= 4) {
                                    if (traceEnabled(cx, cz)) {
                                        traceNote(cx, cz, "JUNCTION-POOL surface " + waterSurfaceY + " -> " + np.waterSurfaceY() + " (channel at r=" + r + " side=" + sign + ")");
                                    }
                                    waterSurfaceY = logStack(cx, cz, "junction pool (neighbour at r=" + r + " side=" + sign + ")", waterSurfaceY, np.waterSurfaceY());
                                }
                            }
                        }
                    }
                    int clampY = sampleAmong(level, engine, pos2, cx, cz, plan, maxY, dx, dz, caps);
                    int fallbackY = clampY == Integer.MIN_VALUE ? waterSurfaceY : Math.min(waterSurfaceY, clampY);
                    if (fallbackY != waterSurfaceY && traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "GRADE-CLAMP " + waterSurfaceY + " -> " + fallbackY + " (fell into water upstream)");
                    }
                    waterSurfaceY = logStack(cx, cz, "drop clamp (inherited=" + clampY + ")", waterSurfaceY, fallbackY);
                    if (shaveAmount[idx] > 0) {
                        int shaved = Math.max(shaveFloor[idx], waterSurfaceY - shaveAmount[idx]);
                        if (shaved < waterSurfaceY) {
                            if (traceEnabled(cx, cz)) {
                                traceNote(cx, cz, "LIP-SHAVE surface " + waterSurfaceY + " -> " + shaved + " floor=" + shaveFloor[idx] + " shave=" + shaveAmount[idx]);
                            }
                            waterSurfaceY = logStack(cx, cz, "lip shave", waterSurfaceY, shaved);
                        }
                    }
                    BankEnv channelEnv = bankEnv(level, cx, cz, waterSurfaceY, bankEnvCache, engine.config());
                    double channelCohesion = effectiveCohesion(level, channelEnv, pos2, cx, ground, cz);
                    double tease = contain && !plan.source() && floodClampY == Integer.MIN_VALUE ? braidBias(engine, cx, cz) : 0.0;
                    int depth = ChannelBed.bedDepth(plan, engine.config(), channelCohesion, channelEnv.wetness(), channelEnv.cold(), level.getSeed(), cx, cz, waterSurfaceY, ground, tease);
                    // A non-positive depth means a bar: the bed sits at or above the water
                    // surface. Depth -2 gives bedTop 3 and a bed two blocks above the surface. A
                    // positive depth puts the bed at least one block below the surface, so depth 3
                    // at surface 64 gives bed 61.
                    int bedTop = depth <= 0 ? 1 - depth : 0;
                    int bedY = bedTop > 0 ? Math.min(maxY, waterSurfaceY - depth) : Mth.clamp(waterSurfaceY - depth, minY, waterSurfaceY - 1);
                    if (traceEnabled(cx, cz) || stackEnabled(cx, cz)) {
                        String braid = ChannelBed.braidDiag(plan, engine.config(), channelCohesion, channelEnv.wetness(), channelEnv.cold(), waterSurfaceY, ground, tease) + " | contain=" + contain + " flood=" + (floodClampY != Integer.MIN_VALUE) + " altChannel=" + (engine.altPlan(cx, cz) != null && engine.altPlan(cx, cz).inChannel()) + " depth=" + depth;
                        if (traceEnabled(cx, cz)) {
                            traceNote(cx, cz, braid);
                        }
                        if (stackEnabled(cx, cz)) {
                            stackNote(cx, cz, "  " + braid);
                        }
                    }
                    if (bedTop > 0 && traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "BAR level=" + bedTop + " bed=" + bedY + " surface=" + waterSurfaceY + " lat=" + String.format(Locale.ROOT, "%.2f", plan.lateral()) + " coh=" + String.format(Locale.ROOT, "%.2f", channelCohesion));
                    }
                    int stepTop = Math.min(maxY, Math.max(ground, waterSurfaceY));
                    pos2.set(cx, bedY, cz);
                    BlockState floorBlock = level.getBlockState(pos2);
                    boolean watertight = !floorBlock.isAir() && floorBlock.getFluidState().isEmpty();
                    channelWaterY[idx] = waterSurfaceY;
                    if (stackEnabled(cx, cz)) {
                        stackNote(cx, cz, "  FINAL channel surface=" + waterSurfaceY + " bed=" + bedY + " supported=" + watertight);
                    }
                    if (traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "CHANNEL surface=" + waterSurfaceY + " bed=" + bedY + " top=" + Math.min(maxY, Math.max(ground, waterSurfaceY)) + " supported=" + watertight + " contain=" + contain);
                    }
                    // The downstream check is only done for a bed at least 4 above ground.
                    int downstreamTop = bedY - ground >= 4 ? downstreamWaterTop(level, pos2, cx, cz, plan, maxY) : Integer.MIN_VALUE;
                    // A perched bed at least 4 above ground that drops into downstream water, with
                    // no higher water ahead, releases containment. So does any downstream water
                    // within 24 blocks of the outlet. No walls are built then, so the fall can
                    // spill.
                    boolean fallClaim = downstreamTop != Integer.MIN_VALUE && (bedY - ground >= 4 && !hasHigherWaterAhead(level, engine, cx, cz, plan, downstreamTop) || plan.distToOutlet() <= 24.0);
                    if (fallClaim && traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "CUP released: waterfall over water (ground=" + ground + " waterTop=" + downstreamTop + " bed=" + bedY + ")");
                    }
                    // Walls make the column hold water whatever the bed block is, so watertight is
                    // forced on.
                    if (contain && !plan.source() && !fallClaim) {
                        buildChannelWalls(level, pos2, cx, cz, blendTowardOutlet(cx, cz, waterSurfaceY, plan, engine.config().bankWidth()), bedY, ground, minY);
                        watertight = true;
                    }
                    BlockState fill = Services.PLATFORM.streamWaterState(flowDirectionIndex(plan));
                    // Above the surface, blocks are cleared except air and leaves. Logs take the
                    // tree above them too, and fluid is kept when the column is not watertight. At
                    // or below the surface, water is placed only in a watertight column; otherwise
                    // solids are cleared and fluids left.
                    for (int cy = stepTop; cy > bedY; --cy) {
                        pos2.set(cx, cy, cz);
                        if (cy > waterSurfaceY) {
                            BlockState vacated = level.getBlockState(pos2);
                            if (vacated.isAir() || vacated.is(BlockTags.LEAVES)) {
                                continue;
                            }
                            if (vacated.is(BlockTags.LOGS)) {
                                level.setBlock(pos2, air, 2);
                                extendRange(carvedLowY, carvedHighY, idx, cy);
                                clearTreeAbove(level, pos2, cx, cz, cy + 1, maxY);
                                continue;
                            }
                            if (!watertight && !vacated.getFluidState().isEmpty()) {
                                continue;
                            }
                            level.setBlock(pos2, air, 2);
                            extendRange(carvedLowY, carvedHighY, idx, cy);
                            continue;
                        }
                        if (watertight) {
                            level.setBlock(pos2, fill, 2);
                            continue;
                        }
                        BlockState below = level.getBlockState(pos2);
                        if (below.isAir()) continue;
                        if (!below.getFluidState().isEmpty()) continue;
                        level.setBlock(pos2, air, 2);
                        extendRange(carvedLowY, carvedHighY, idx, cy);
                    }
                    if (watertight && nearbyLakeTickOk(engine, cx, cz, waterSurfaceY)) {
                        // The delay is 5..24 ticks, varying by column through Mth.getSeed.
                        int delay = 5 + Math.floorMod(Mth.getSeed(cx, 0, cz), 20);
                        level.scheduleTick(new BlockPos(cx, waterSurfaceY, cz), fill.getFluidState().getType(), delay);
                    }
                    cleanupAbove(level, pos2, cx, cz, ground + 1, maxY);
                    if (waterSurfaceY < ground) {
                        carveDebrisColumn(level, pos2, cx, cz, waterSurfaceY + 1, ground + 1, seaLevel);
                    }
                    changed = true;
                    continue;
                }
                int containWaterY2 = plan.waterSurfaceY();
                if (stackEnabled(cx, cz)) {
                    stackNote(cx, cz, "== BERM derivation ==");
                    stackNote(cx, cz, "  base waterLevel=" + containWaterY2 + " ground=" + ground);
                }
                int k = planSampleAt(engine, level, plan, cx, cz, ground, nearbyLakeLevel(engine, cx, cz, minY, maxY), seaLevel, minY, maxY);
                if (k != Integer.MIN_VALUE) {
                    containWaterY2 = logStack(cx, cz, "berm lake level-out (" + k + ")", containWaterY2, Math.max(containWaterY2, k));
                }
                if (lake != null && lake.level() >= containWaterY2) {
                    containWaterY2 = lake.level();
                }
                Lake anyLake = null;
                for (int i = 0; i < 4; ++i) {
                    int nx = cx + (i == 0 ? 1 : (i == 1 ? -1 : 0));
                    int nz = cz + (i == 2 ? 1 : (i == 3 ? -1 : 0));
                    Lake nl = engine.lakeWetting(nx, nz, 2);
                    if (nl == null) continue;
                    if (nl.level() <= containWaterY2) continue;
                    containWaterY2 = logStack(cx, cz, "adjacent lake fill (" + nl.level() + ")", containWaterY2, nl.level());
                    anyLake = nl;
                }
                ColumnPlan altB = engine.altPlan(cx, cz);
                if (altB != null && altB.waterSurfaceY() > containWaterY2) {
                    containWaterY2 = logStack(cx, cz, "alt stream water (" + altB.waterSurfaceY() + ")", containWaterY2, altB.waterSurfaceY());
                }
                containLevels[idx] = containWaterY2;
                int dropY = sampleAmong(level, engine, pos2, cx, cz, plan, maxY, dx, dz, caps);
                boolean dropped = dropY != Integer.MIN_VALUE;
                if (dropped) {
                    containWaterY2 = logStack(cx, cz, "berm drop clamp (" + dropY + ")", containWaterY2, Math.min(containWaterY2, dropY));
                }
                // This overwrites the value stored before the drop clamp, so containLevels holds
                // the clamped level.
                containLevels[idx] = containWaterY2;
                double lfl = Math.hypot(plan.flowDirX(), plan.flowDirZ());
                if (lfl > 1.0E-6) {
                    ColumnPlan upb = engine.plan(cx - (int) Math.round(plan.flowDirX() / lfl), cz - (int) Math.round(plan.flowDirZ() / lfl));
                    // The column one step upstream may raise the containment line if its surface
                    // is at most 2 above it.
                    if (upb != ColumnPlan.NONE && upb.waterSurfaceY() - containWaterY2 <= 2) {
                        containWaterY2 = logStack(cx, cz, "upstream push (" + upb.waterSurfaceY() + ")", containWaterY2, Math.max(containWaterY2, upb.waterSurfaceY()));
                    }
                }
                double avy = plan.upstreamSlope();
                boolean bend = false;
                // A bend needs an upstream slope of at least 0.15 and a flow 4 blocks upstream
                // turned by more than about 25 degrees. The cosine of that angle is 0.906.
                if (avy >= 0.15) {
                    double ufl = Math.hypot(plan.flowDirX(), plan.flowDirZ());
                    if (ufl > 1.0E-6) {
                        ColumnPlan far = engine.plan(cx - (int) Math.round(4.0 * plan.flowDirX() / ufl), cz - (int) Math.round(4.0 * plan.flowDirZ() / ufl));
                        if (far != null && far != ColumnPlan.NONE) {
                            double fl = Math.hypot(far.flowDirX(), far.flowDirZ());
                            if (fl > 1.0E-6) {
                                double dot = (plan.flowDirX() * far.flowDirX() + plan.flowDirZ() * far.flowDirZ()) / (ufl * fl);
                                bend = dot < 0.906;
                            }
                        }
                    }
                }
                // The freeboard is 1 on a steep bend, otherwise 0, and it is dropped below sea
                // level.
                int freeboard = bend && avy >= 0.15 ? 1 : 0;
                if (plan.waterSurfaceY() < seaLevel) {
                    freeboard = Math.max(0, freeboard - 1);
                }
                int containWaterYLine = containWaterY2 + freeboard;
                pos2.set(cx, containWaterY2, cz);
                boolean submergedPass = dropped && (ground >= containWaterY2 || finishBerm(level, pos2, cx, cz, ground, maxY) != Integer.MIN_VALUE);
                if (engine.config().containmentBerm() && (plan.waterSurfaceY() >= seaLevel || plan.distToOutlet() > 24.0) && ground < containWaterYLine && !terminalOpen && !plan.source() && lakeWaterY[idx] == Integer.MIN_VALUE && !submergedPass) {
                    int setback = freeboard > 0 ? 2 : 0;
                    double unclampedRise = plan.distance() - plan.width();
                    double pastSetback = unclampedRise - setback;
                    double slope = Math.min(2.0, Math.min(2.0, engine.config().bankSlope() + engine.config().bankSteepFactor() * Math.pow(plan.slope(), 0.8)) * ChannelBed.bankSlopeFactor(plan, engine.config(), effectiveCohesion(level, bankEnv(level, cx, cz, containWaterY2, bankEnvCache, engine.config()), pos2, cx, ground, cz)));
                    // This is the ground reflected about the water line. For water 68 and ground
                    // 64 it is 72, the upper clamp for the ramp value below.
                    double mirrored = 2.0 * containWaterY2 - ground;
                    double rampLine = containWaterY2 + Math.max(0.0, pastSetback) * slope / 2.0;
                    double loopBlend = containWaterY2 + plan.bankBlend() * (mirrored - containWaterY2);
                    double jitter = 0.0;
                    // The clamped value lies between the water line and the ground mirrored about
                    // it, and subtracting it from twice the water line reflects it back. A higher
                    // ramp therefore gives a lower crest. With water 68, ground 64 and a clamped
                    // line of 69, the crest is 67 plus freeboard; at the mirrored limit of 72 it
                    // falls to ground plus freeboard.
                    int targetWater = 2 * containWaterY2 - Mth.clamp((int) Math.floor(Math.max(rampLine, loopBlend) + jitter), containWaterY2, (int) Math.max(containWaterY2, mirrored)) + freeboard;
                    // Within the setback the crest is the bare water line, with no freeboard.
                    if (unclampedRise < setback) {
                        targetWater = Math.min(maxY, containWaterY2);
                    } else {
                        // Close past the setback, within twice max(1, width/3), the crest holds at
                        // least the freeboard line. It then tapers off over 3*freeboard blocks.
                        if (pastSetback <= Math.max(1.0, plan.width() / 3.0) * 2.0) {
                            targetWater = Math.min(maxY, Math.max(targetWater, containWaterYLine + (int) Math.round(Math.max(0.0, jitter))));
                        }
                        int rampRun = freeboard * 3;
                        if (rampRun > 0 && pastSetback <= rampRun) {
                            targetWater = Math.min(maxY, Math.max(targetWater, containWaterYLine - (int) Math.round(pastSetback / rampRun * freeboard)));
                        }
                    }
                    if (freeboard >= 2 && unclampedRise >= setback) {
                        targetWater = Math.min(targetWater, containWaterY2 + 1 + (int) Math.floor(unclampedRise - setback));
                    }
                    Lake basin = null;
                    for (int[] d : CARDINAL_DIRS) {
                        Lake near = engine.lakeWetting(cx + d[0], cz + d[1], 1);
                        if (near != null && (basin == null || near.level() > basin.level())) {
                            basin = near;
                        }
                    }
                    if (basin != null && basin.level() > targetWater && ground < basin.level()) {
                        targetWater = Math.min(maxY, basin.level());
                    }
                    BlockState cover = getStateAboveFloor(level, cx, cz, ground, minY);
                    boolean braked = false;
                    if (traceEnabled(cx, cz)) {
                        int wtb = finishBerm(level, pos2, cx, cz, ground, maxY);
                        bermTop[idx] = Math.max(bermTop[idx], targetWater);
                        if (stackEnabled(cx, cz)) {
                            stackNote(cx, cz, "  BERM BUILT water=" + containWaterY2 + " freeboard=" + freeboard + " top=" + targetWater);
                        }
                        traceNote(cx, cz, "BERM water=" + containWaterY2 + " freeboard=" + freeboard + " dropVerdict=" + (dropY == Integer.MIN_VALUE ? "none" : String.valueOf(dropY)) + " top=" + targetWater + " ground=" + ground + " dto=" + (plan.distToOutlet() > 999.0 ? "999" : String.valueOf((int) plan.distToOutlet())) + " wtb=" + (wtb == Integer.MIN_VALUE ? "dry" : String.valueOf(wtb)));
                    }
                    int finishWtb = finishBerm(level, pos2, cx, cz, ground, maxY);
                    // A column already under water to the containment level gets no berm.
                    if (finishWtb != Integer.MIN_VALUE && finishWtb >= containWaterY2) {
                        if (traceEnabled(cx, cz)) {
                            traceNote(cx, cz, "BERM skipped: submerged to " + finishWtb + " >= containment water " + containWaterY2 + " (crest would be " + targetWater + ")");
                        }
                        continue;
                    }
                    bermTop[idx] = Math.max(bermTop[idx], targetWater);
                    for (int cy = Math.max(minY, bermBaseY(cx, cz, containWaterY2, plan, engine.config().bankWidth(), 4)); cy <= targetWater && cy <= maxY; ++cy) {
                        pos2.set(cx, cy, cz);
                        if (!isReplaceableWater(level, pos2, level.getBlockState(pos2))) continue;
                        placeBermBlock(level, pos2, cx, cy, cz, getState(level, cx, cz, ground, targetWater - cy, cover, minY), minY);
                        braked = true;
                    }
                    // A column that received berm blocks skips the bank cut. If nothing could be
                    // placed, it falls through to the cut.
                    if (braked) {
                        changed = true;
                        continue;
                    }
                } else if (traceEnabled(cx, cz) && engine.config().containmentBerm() && ground < containWaterYLine && !terminalOpen && !plan.source()) {
                    if (stackEnabled(cx, cz)) {
                        stackNote(cx, cz, "  BERM SKIPPED (gates below)");
                    }
                    traceNote(cx, cz, "BERM skipped: waterLevel=" + containWaterY2 + " dropped=" + dropped + " mouthGate=" + (plan.waterSurfaceY() < seaLevel && !(plan.distToOutlet() > 24.0)) + " lakeFill=" + (lakeWaterY[idx] != Integer.MIN_VALUE) + " terminalOpen=" + terminalOpen + " src=" + plan.source());
                }
                int waterY = Math.min(Math.min(plan.waterSurfaceY(), ground), Integer.MAX_VALUE);
                int nearbyTerminal = nearbyLakeLevel(engine, cx, cz, minY, maxY);
                int realOutY = planSampleAt(engine, level, plan, cx, cz, ground, nearbyTerminal, seaLevel, minY, maxY);
                if (realOutY != Integer.MIN_VALUE) {
                    waterY = Math.max(waterY, realOutY);
                }
                if (lake != null && lake.level() >= waterY && ground < lake.level()) {
                    if (traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "BANK-LAKE-FLUSH surface " + waterY + " -> " + lake.level());
                    }
                    waterY = lake.level();
                }
                if (floodClampY != Integer.MIN_VALUE) {
                    waterY = Math.max(waterY, floodClampY);
                }
                double dFromChannel = plan.distance() - plan.width();
                double slopeMultiplier = Math.min(2.0, Math.min(2.0, engine.config().bankSlope() + engine.config().bankSteepFactor() * Math.pow(plan.slope(), 0.8)) * ChannelBed.bankSlopeFactor(plan, engine.config(), effectiveCohesion(level, bankEnv(level, cx, cz, waterY, bankEnvCache, engine.config()), pos2, cx, ground, cz)));
                double verdictBlend = bankRampLine(waterY, dFromChannel, slopeMultiplier, plan.width(), Math.max(5.0, plan.width() * engine.config().bankWidth()), ground);
                double slopeLine = waterY + plan.bankBlend() * (ground - waterY);
                double slopeLine2 = (hash2(cx, cz) - 0.5) * engine.config().bankNoise();
                // The bank cut lies between the water line and the ground. It takes the higher of
                // the ramp line and the blend line, shifted by per-column hash jitter.
                int cutTop = Mth.clamp((int) Math.floor(Math.max(verdictBlend, slopeLine) + slopeLine2), waterY, Math.max(waterY, ground));
                ColumnPlan alt = engine.altPlan(cx, cz);
                if (alt != null) {
                    int altY = altCutTop(engine, alt, ground, slopeLine2);
                    if (altY != Integer.MAX_VALUE) {
                        int floor = planFloor(plan, alt);
                        int globalCut = Math.max(altY, floor);
                        // The alternate plan can only lower the cut, and never below planFloor.
                        if (globalCut < cutTop) {
                            if (traceEnabled(cx, cz)) {
                                traceNote(cx, cz, "ALT-MERGE was=" + cutTop + " now=" + globalCut + " altCut=" + altY + " floor=" + floor + " altW=" + String.format(Locale.ROOT, "%.1f", alt.width()) + " altD=" + String.format(Locale.ROOT, "%.1f", alt.distance()) + " altSurf=" + alt.waterSurfaceY());
                            }
                            cutTop = globalCut;
                        }
                    }
                }
                int neighborCap = Integer.MAX_VALUE;
                // The tie applies only where nothing would be cut. Axis neighbours 1 and 2 away
                // that have a similar distance (within 2) and a cut limit bound this column; the
                // second ring is allowed one block more. A neighbour limit of 66 turns a cutTop of
                // 70 into 67.
                if (cutTop >= ground) {
                    for (int rr = 1; rr <= 2; ++rr) {
                        for (int i = 0; i < 4; ++i) {
                            int nx = cx + (i == 0 ? rr : (i == 1 ? -rr : 0));
                            int nz = cz + (i == 2 ? rr : (i == 3 ? -rr : 0));
                            int nix = nx - minX + 2;
                            int niz = nz - minZ + 2;
                            if (nix < 0 || nix >= 20 || niz < 0 || niz >= 20) continue;
                            int ni = nix * 20 + niz;
                            if (allowGrid[ni] == Integer.MIN_VALUE) continue;
                            if (Math.abs(distGrid[ni] - plan.distance()) > 2.0) continue;
                            neighborCap = Math.min(neighborCap, allowGrid[ni] + 1 * (rr - 1));
                        }
                    }
                }
                if (neighborCap != Integer.MAX_VALUE && cutTop > neighborCap + 1 + 1) {
                    int tied = Mth.clamp(neighborCap + 1, waterY, Math.max(waterY, ground));
                    if (traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "BANK-TIE was=" + cutTop + " now=" + tied + " neighbourAllow=" + neighborCap + " surf=" + waterY + " ground=" + ground);
                    }
                    cutTop = tied;
                }
                if (cutTop < ground) {
                    int wmin = Integer.MAX_VALUE;
                    int wcnt = 0;
                    for (int i = 0; i < 4; ++i) {
                        int nx = cx + (i == 0 ? 1 : (i == 1 ? -1 : 0));
                        int nz = cz + (i == 2 ? 1 : (i == 3 ? -1 : 0));
                        int nix = nx - minX + 2;
                        int niz = nz - minZ + 2;
                        if (nix < 0 || nix >= 20 || niz < 0 || niz >= 20) continue;
                        int allow = allowGrid[nix * 20 + niz];
                        if (allow == Integer.MIN_VALUE) continue;
                        ++wcnt;
                        wmin = Math.min(wmin, allow);
                    }
                    // With at least two cardinal neighbours holding a limit, a cut below all of
                    // them is raised by at most 2 blocks, never above the lowest limit or the
                    // ground. This avoids single-column pits.
                    if (wcnt >= 2 && cutTop < wmin) {
                        int raised = Math.min(Math.min(wmin, ground), cutTop + 2);
                        if (raised > cutTop) {
                            if (traceEnabled(cx, cz)) {
                                traceNote(cx, cz, "BANK-DIMPLE was=" + cutTop + " now=" + raised + " lowestBeside=" + wmin + " beside=" + wcnt + " ground=" + ground);
                            }
                            cutTop = raised;
                        }
                    }
                }
                if (nearbyTerminal != Integer.MIN_VALUE && lake == null && cutTop < ground && plan.distToOutlet() > 24.0) {
                    int rimLevel = adjacentCoveringLakeLevel(engine, cx, cz);
                    // A bank near a lake is held one block above the lake rim when the stream runs
                    // below it, so the lake does not drain into the cut.
                    if (rimLevel != Integer.MIN_VALUE && ground > rimLevel && cutTop <= rimLevel && plan.waterSurfaceY() < rimLevel) {
                        int held = Mth.clamp(rimLevel + 1, cutTop, ground);
                        if (traceEnabled(cx, cz)) {
                            traceNote(cx, cz, "LAKE-RIM-HOLD was=" + cutTop + " now=" + held + " rim=" + rimLevel + " streamSurf=" + plan.waterSurfaceY() + " ground=" + ground + " distToOutlet=" + String.format(Locale.ROOT, "%.1f", plan.distToOutlet()));
                        }
                        cutTop = held;
                    }
                }
                // Uncut columns within 8 blocks of the channel edge are graded down at a rate of
                // at least 0.6 per block. Surface 64 at distance 3 with rate 1 gives 67. Setting
                // the pritavan.noedgegrade system property turns this off.
                if (!Boolean.getBoolean("pritavan.noedgegrade") && nearbyTerminal == Integer.MIN_VALUE && cutTop >= ground && ground > waterY && dFromChannel <= 8.0) {
                    double gradeRate = Math.max(0.6, slopeMultiplier);
                    int graded = waterY + (int) Math.round(Math.max(0.0, dFromChannel) * gradeRate);
                    int was = cutTop;
                    cutTop = Mth.clamp(graded, waterY, ground);
                    if (cutTop != was && traceEnabled(cx, cz)) {
                        traceNote(cx, cz, "EDGE-GRADE was=" + was + " now=" + cutTop + " graded=" + graded + " ground=" + ground + " surf=" + waterY + String.format(Locale.ROOT, " d=%.1f gradeSlope=%.2f", dFromChannel, gradeRate));
                    }
                }
                if (shaveAmount[idx] > 0 && cutTop > waterY) {
                    // The lip shave on a bank never goes below the water line or the shave floor.
                    int shaved = Math.max(Math.max(waterY, shaveFloor[idx]), cutTop - shaveAmount[idx]);
                    if (shaved < cutTop) {
                        if (traceEnabled(cx, cz)) {
                            traceNote(cx, cz, "LIP-SHAVE cutTop " + cutTop + " -> " + shaved + " floor=" + shaveFloor[idx] + " shave=" + shaveAmount[idx]);
                        }
                        cutTop = shaved;
                    }
                }
                if (traceEnabled(cx, cz)) {
                    bermTop[idx] = Math.max(bermTop[idx], Math.max(cutTop, ground));
                    traceNote(cx, cz, "BANK ref=" + waterY + " cutTop=" + cutTop + " ground=" + ground + " d=" + String.format(Locale.ROOT, "%.1f", dFromChannel) + " cut=" + (ground > cutTop) + String.format(Locale.ROOT, " slope=%.3f effSlope=%.2f slopeLine=%.2f terrainLine=%.2f blend=%.3f jitter=%+.2f", plan.slope(), slopeMultiplier, verdictBlend, slopeLine, plan.bankBlend(), slopeLine2));
                }
                int carvedTop = ground;
                if (ground > cutTop) {
                    for (int cy = ground; cy > cutTop; --cy) {
                        pos2.set(cx, cy, cz);
                        BlockState nuke = level.getBlockState(pos2);
                        if (nuke.isAir() || nuke.is(BlockTags.LEAVES)) continue;
                        if (nuke.is(BlockTags.LOGS)) {
                            level.setBlock(pos2, air, 2);
                            extendRange(carvedLowY, carvedHighY, idx, cy);
                            clearTreeAbove(level, pos2, cx, cz, cy + 1, maxY);
                            changed = true;
                            continue;
                        }
                        level.setBlock(pos2, air, 2);
                        extendRange(carvedLowY, carvedHighY, idx, cy);
                        changed = true;
                    }
                    carvedTop = cutTop;
                    festoonDepth[idx] = ground - cutTop;
                }
                if (cleanupAbove(level, pos2, cx, cz, ground + 1, maxY)) {
                    changed = true;
                }
                if (carvedTop < ground && carveDebrisBelow(level, pos2, cx, cz, carvedTop + 1, ground)) {
                    changed = true;
                }
                if (carvedTop < ground) {
                    carveDebrisColumn(level, pos2, cx, cz, carvedTop + 1, ground + 1, seaLevel);
                }
                // Grass is restored only where the original top was grass and the new top is dirt,
                // coarse dirt or grass.
                if (!grassTop || carvedTop < minY || carvedTop >= maxY) continue;
                BlockPos topPos = new BlockPos(cx, carvedTop, cz);
                BlockState below = level.getBlockState(topPos);
                if (!below.is(Blocks.DIRT) && !below.is(Blocks.COARSE_DIRT) && !below.is(Blocks.GRASS_BLOCK))
                    continue;
                level.setBlock(topPos, grass, 2);
                BlockPos plant = topPos.above();
                if (level.getBlockState(plant).isAir()) {
                    // Rolls below 0.2 give tall grass if two air blocks fit under maxY; rolls from
                    // 0.2 to 0.55 give short grass, and the rest nothing.
                    float roll = random.nextFloat();
                    if (roll < 0.2f && plant.getY() + 1 < maxY && level.getBlockState(plant.above()).isAir()) {
                        level.setBlock(plant, tallGrass, 2);
                        level.setBlock(plant.above(), tallUpper, 2);
                    } else if (roll < 0.55f) {
                        level.setBlock(plant, shortGrass, 2);
                    }
                }
                changed = true;
            }
        }
        CarveCensus.add(2, stageStartNanos.get()[0]);
        long pass3StartNanos = System.nanoTime();
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                int idx = dx * 16 + dz;
                int ceil = bermTop[idx];
                int floor = containLevels[idx];
                // The dip fill only considers columns whose berm crest is at or below their
                // containment level.
                if (ceil == Integer.MIN_VALUE || floor == Integer.MIN_VALUE || ceil > floor) continue;
                int[] samples = new int[24];
                int n = 0;
                for (int ox = -2; ox <= 2; ++ox) {
                    for (int oz = -2; oz <= 2; ++oz) {
                        if (ox == 0 && oz == 0) continue;
                        if (dx + ox < 0 || dx + ox > 15 || dz + oz < 0 || dz + oz > 15)
                            continue;
                        int nv = bermTop[(dx + ox) * 16 + (dz + oz)];
                        if (nv == Integer.MIN_VALUE) continue;
                        samples[n++] = nv;
                    }
                }
                if (n < 4) continue;
                Arrays.sort(samples, 0, n);
                // samples[n/2] is the upper median for an even count. At least 4 in-chunk
                // neighbours are needed.
                int median = samples[n / 2];
                // The crest is raised to the neighbours' median, but at most one above the
                // containment level, and only for a gap of 2 or more.
                int top = Math.min(median, floor + 1);
                if (top - ceil < 2) continue;
                int cx = minX + dx;
                int cz = minZ + dz;
                int ground = surfaceYCache[idx];
                BlockState s = getStateAboveFloor(level, cx, cz, ground, minY);
                boolean filled = false;
                for (int cy = ceil + 1; cy <= top && cy <= maxY; ++cy) {
                    pos2.set(cx, cy, cz);
                    if (!isReplaceableWater(level, pos2, level.getBlockState(pos2))) continue;
                    // Filling stops at the first block that is not features-only.
                    if (!isFeaturesOnly(level, pos2, cx, cy, cz, minY)) break;
                    placeBermBlock(level, pos2, cx, cy, cz, getState(level, cx, cz, ground, Math.max(1, top - cy), s, minY), minY);
                    filled = true;
                }
                if (!filled) continue;
                changed = true;
                if (traceEnabled(cx, cz)) {
                    traceNote(cx, cz, "DIP FILL contain " + ceil + " -> " + top + " (median " + median + ", holds " + floor + ")");
                }
                if (stackEnabled(cx, cz)) {
                    stackNote(cx, cz, "  DIP FILL PASS contain " + ceil + " -> " + top);
                }
            }
        }
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                int idx = dx * 16 + dz;
                int ceil = channelWaterY[idx];
                if (ceil == Integer.MIN_VALUE) continue;
                int[] samples = new int[24];
                int n = 0;
                for (int ox = -2; ox <= 2; ++ox) {
                    for (int oz = -2; oz <= 2; ++oz) {
                        if (ox == 0 && oz == 0) continue;
                        if (dx + ox < 0 || dx + ox > 15 || dz + oz < 0 || dz + oz > 15)
                            continue;
                        int nv = channelWaterY[(dx + ox) * 16 + (dz + oz)];
                        if (nv == Integer.MIN_VALUE) continue;
                        samples[n++] = nv;
                    }
                }
                if (n < 4) continue;
                Arrays.sort(samples, 0, n);
                int median = samples[n / 2];
                // A channel surface 2 or more above the median of its neighbours is lowered to
                // that median.
                if (ceil - median < 2) continue;
                int cx = minX + dx;
                int cz = minZ + dz;
                if (traceEnabled(cx, cz)) {
                    traceNote(cx, cz, "OUTLIER surface " + ceil + " vs median " + median + " -> re-levelled");
                }
                if (stackEnabled(cx, cz)) {
                    stackNote(cx, cz, "  OUTLIER PASS re-levelled " + ceil + " -> " + median);
                }
                for (int cy = ceil; cy > median; --cy) {
                    pos2.set(cx, cy, cz);
                    BlockState cur = level.getBlockState(pos2);
                    if (cur.isAir()) continue;
                    // A solid block directly above the median level is kept as a lip; everything
                    // else above is cleared.
                    if (cur.getFluidState().isEmpty() && cy <= median + 1) continue;
                    level.setBlock(pos2, air, 2);
                    extendRange(carvedLowY, carvedHighY, idx, cy);
                }
                pos2.set(cx, median, cz);
                if (level.getBlockState(pos2).isAir() && isFeaturesOnly(level, pos2, cx, median, cz, minY)) {
                    level.setBlock(pos2, water, 2);
                }
                changed = true;
            }
        }
        CarveCensus.add(3, pass3StartNanos);
        // The later passes run only when this chunk changed something, and in this order:
        // post-process channels, resurface banks, seal carved columns, festoons, surface cover,
        // and then the optional custom banks.
        if (changed) {
            CarveCensus.touched();
            long passStartNanos = System.nanoTime();
            postProcessChannels(level, engine, minX, minZ, surfaceYCache, planGrid, maxY);
            CarveCensus.add(4, passStartNanos);
            passStartNanos = System.nanoTime();
            resurfaceBanks(level, engine, minX, minZ, surfaceYCache, bermCarved, belowState, surfaceState, festoonDepth, planGrid, minY, maxY);
            CarveCensus.add(5, passStartNanos);
            sealCarvedColumns(level, engine, pos2, minX, minZ, carvedLowY, carvedHighY, bermWanted, channelWaterY, lakeWaterY, baseSurfaceY, belowState, biomeMemo, minY, maxY);
            applyFestoons(level, minX, minZ, festoonDepth);
            restoreSurfaceCover(level, minX, minZ, belowState, surfaceState);
            if (customBanks) {
                passStartNanos = System.nanoTime();
                shapeCustomBanks(level, engine, minX, minZ, surfaceYCache, baseSurfaceY, bermCarved, belowState, surfaceState, planGrid, waterLevels, minY, maxY);
                CarveCensus.add(6, passStartNanos);
            }
        }
        long floodFillStartNanos = System.nanoTime();
        // Lake columns are flooded even when nothing else changed.
        floodLakeColumns(level, pos2, lakeWaterY, minX, minZ, minY, water);
        CarveCensus.add(7, floodFillStartNanos);
        if (changed && !Boolean.getBoolean("pritavan.nobakeflow")) {
            try {
                ServerLevel server = level.getLevel();
                // minX >> 4 and minZ >> 4 are the chunk coordinates. The system property
                // pritavan.nobakeflow turns the bake off.
                StreamPrefetcher.submitGridBuild(server, engine, RiverFlowFields.classifierFor(server), RiverFlowFields.orientationFor(server), Services.PLATFORM.flowVanillaRivers(), minX >> 4, minZ >> 4, false, null);
            } catch (RuntimeException runtimeException) {
                // flow baking is skipped when the prefetcher fails
            }
        }
        long cachePutStartNanos = System.nanoTime();
        // Plans are cached for every chunk, changed or not.
        ChunkPlanCache.put(engine, minX, minZ, planGrid);
        recordChunkPlans(minX, minZ, planGrid);
        CarveCensus.add(8, cachePutStartNanos);
        CarveCensus.chunkDone();
        return changed;
    }
}
