package dev.pritavan.worldgen;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * World-generation feature that carves planned rivers into the level and smooths their banks.
 */
public class RiverCarverFeature extends Feature<NoneFeatureConfiguration> {

    private static final boolean DEBUG = false;
    private static final double BANK_BLEND = 0.15;
    private static final double UNIT_SCALE = 1.0;
    private static final int BANK_WIDTH = 4;
    private static final int APRON_WIDTH = 4;

    /**
     * Smooths the terrain beside the chunk's channels and lakes.
     *
     * <p>Works on a 20×20 grid: the 16×16 own columns plus a 2-wide margin. Near-corridor land is filled up
     * toward its neighbours (never above a water neighbour + 1 or its starting height), columns squeezed
     * between higher ones are raised, isolated pillars are cut down, and small raised patches that the
     * surrounding land does not match are cut back to their starting height. Only own columns are written.
     */
    private static void smoothBanks(
            WorldGenLevel level, RiverEngine engine, int baseX, int baseZ,
            int[] outY, boolean[] outSet, BlockState[] topStates, BlockState[] fillStates,
            int[] depths, ColumnPlan[] plans, int minY, int maxY
    ) {
        // -Dstreamsreflowing.nobanksmooth=true turns the bank smoothing off.
        if (Boolean.getBoolean("pritavan.nobanksmooth")) return;
        // Run only where there is a wall to cut, unless forced on.
        boolean runAtAll = Boolean.getBoolean("pritavan.alwaysbanksmooth")
                || hasRiverEdge(level, baseX, baseZ, depths);
        // Without a wall to cut, the chunk is left unsmoothed. Only a trace line is written.
        if (!runAtAll) {
            if (isWithinTrace(baseX, baseZ)) {
                logCarveTrace(baseX, baseZ, "SEAM-SKIP no wall at a border, a carve boundary or a stream drop -> blend not run");
            }
            return;
        }

        // Both properties are read on every call. STEP is at least 1 and the minimum cut at least
        // 0.
        final int STEP = Math.max(1, Integer.getInteger("pritavan.banksmoothstep", 2));
        // Own columns cut shallower than this are not filled.
        final int MIN_CUT_TO_SMOOTH = Math.max(0, Integer.getInteger("pritavan.banksmoothmincut", 4));
        // G is 20. Grid index is (x + PAD) * G + (z + PAD) for local x and z in -2..17.
        final int GRID = 16, PAD = 2, G = GRID + 2 * PAD;
        // surf[] is absolute Y; minY marks an unknown column.
        final int[] surf = new int[G * G];
        final boolean[] pinned = new boolean[G * G]; // column is left as it is
        final boolean[] inW = new boolean[G * G];    // this column holds river/lake water
        final boolean[] nearCor = new boolean[G * G];// column lies within 6 blocks of a corridor column
        final boolean[] writable = new boolean[G * G];// the own-column area
        final boolean[] soilTopped = new boolean[G * G];
        Arrays.fill(surf, minY);

        // Mark every grid column within 6 blocks of a corridor column.
        for (int x = -PAD - 4; x < GRID + PAD + 4; x++) {
            for (int zz = -PAD - 4; zz < GRID + PAD + 4; zz++) {
                boolean activeCorridor;
                if (x >= 0 && x < GRID && zz >= 0 && zz < GRID) {
                    ColumnPlan seedPlan = plans[x * GRID + zz];
                    activeCorridor = seedPlan != null && seedPlan != ColumnPlan.NONE && seedPlan.inCorridor();
                } else {
                    activeCorridor = engine.inCorridor(baseX + x, baseZ + zz);
                }
                if (activeCorridor) {
                    for (int ox = -6; ox <= 6; ox++) for (int oz = -6; oz <= 6; oz++) {
                        // Marks are clipped to the 20×20 grid.
                        if (x + ox >= -PAD && x + ox < GRID + PAD && zz + oz >= -PAD && zz + oz < GRID + PAD)
                            nearCor[(x + ox + PAD) * G + (zz + oz + PAD)] = true;
                    }
                }
            }
        }

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        // Initialise each own column: planned water surface, lake level, or the measured ground.
        for (int x = 0; x < GRID; x++) {
            for (int z = 0; z < GRID; z++) {
                int i = (x + PAD) * G + (z + PAD);
                writable[i] = true;
                ColumnPlan plan = plans[x * GRID + z];
                Lake lake = findLake(engine, baseX + x, baseZ + z);
                if (plan != null && plan != ColumnPlan.NONE && plan.inChannel()) {
                    surf[i] = plan.waterSurfaceY();
                    pinned[i] = true; inW[i] = true;
                } else if (lake != null) {
                    surf[i] = lake.level();
                    pinned[i] = true; inW[i] = true;
                } else {
                    // Heightmaps give the first free Y above the top block, so subtracting one
                    // gives the top block itself. Taking the lower of OCEAN_FLOOR and
                    // MOTION_BLOCKING_NO_LEAVES puts the surface under any water.
                    surf[i] = Math.min(level.getHeight(Heightmap.Types.OCEAN_FLOOR, baseX + x, baseZ + z),
                            level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, baseX + x, baseZ + z)) - 1;
                    BlockState sbs = level.getBlockState(mp.set(baseX + x, surf[i], baseZ + z));
                    // A log can still come back as the surface. Pinning the column keeps it out of
                    // every later pass.
                    if (sbs.is(BlockTags.LOGS) || sbs.is(BlockTags.LEAVES)) {
                        // Anchor at the trunk's ground: walk down, at most 48 blocks, to the first non-wood block.
                        int y = surf[i];
                        // The walk stops at the first non-wood block, 48 below the start, or minY.
                        // For example, from 80 it stops at 32 even if still on wood.
                        int floor = Math.max(minY, surf[i] - 48);
                        while (y > floor) {
                            BlockState bs = level.getBlockState(mp.set(baseX + x, y, baseZ + z));
                            if (!bs.is(BlockTags.LOGS) && !bs.is(BlockTags.LEAVES)) break;
                            y--;
                        }
                        surf[i] = y; pinned[i] = true;
                    }
                }
            }
        }

        // Fill the seam margin on each side whose edge row lies near a corridor.
        boolean nearNorth = false, nearSouth = false, nearWest = false, nearEast = false;
        // Each flag looks at one edge row of own columns: nearNorth at x = 0, nearSouth at x = 15,
        // nearWest at z = 0, nearEast at z = 15.
        for (int x = 0; x < GRID; x++) {
            nearNorth |= nearCor[PAD * G + x + PAD];
            nearSouth |= nearCor[(GRID - 1 + PAD) * G + x + PAD];
            nearWest |= nearCor[(x + PAD) * G + PAD];
            nearEast |= nearCor[(x + PAD) * G + GRID - 1 + PAD];
        }
        // The range -2..17 makes the corner margin cells get filled too.
        for (int x = -PAD; x < GRID + PAD; x++) {
            for (int s = -PAD; s <= -1; s++) {
                if (nearNorth) fillColumnWater(level, engine, baseX, baseZ, s, x, G, surf, inW, writable, soilTopped, minY);
                if (nearWest) fillColumnWater(level, engine, baseX, baseZ, x, s, G, surf, inW, writable, soilTopped, minY);
            }
            for (int s = GRID; s <= GRID + 1; s++) {
                if (nearSouth) fillColumnWater(level, engine, baseX, baseZ, s, x, G, surf, inW, writable, soilTopped, minY);
                if (nearEast) fillColumnWater(level, engine, baseX, baseZ, x, s, G, surf, inW, writable, soilTopped, minY);
            }
        }
        // tent caps every later fill, and bump removal cuts back to it.
        final int[] tent = surf.clone();  // surface after the margin fill, before any smoothing
        BlockPos.MutableBlockPos placePos = new BlockPos.MutableBlockPos();

        // 4-neighbour min followed by 4-neighbour max over the known columns (an opening of the surface).
        final int[] min1 = new int[G * G], max1 = new int[G * G];
        // Unknown columns (surf == minY) are left out of both passes, so they never pull a
        // neighbour's value down or up. The opening stops a one-column spike from acting as a fill
        // source: a column at 70 among land at 64 gets min1 64, and every max1 around it stays 64.
        for (int x = 0; x < G; x++) for (int z = 0; z < G; z++) {
            int i = x * G + z;
            if (surf[i] == minY) { min1[i] = minY; continue; }
            int m = surf[i];
            if (x > 0 && surf[i - G] != minY) m = Math.min(m, surf[i - G]);
            if (x < G - 1 && surf[i + G] != minY) m = Math.min(m, surf[i + G]);
            if (z > 0 && surf[i - 1] != minY) m = Math.min(m, surf[i - 1]);
            if (z < G - 1 && surf[i + 1] != minY) m = Math.min(m, surf[i + 1]);
            min1[i] = m;
        }
        for (int x = 0; x < G; x++) for (int z = 0; z < G; z++) {
            int i = x * G + z;
            if (surf[i] == minY) { max1[i] = minY; continue; }
            int M = min1[i];
            if (x > 0 && min1[i - G] != minY) M = Math.max(M, min1[i - G]);
            if (x < G - 1 && min1[i + G] != minY) M = Math.max(M, min1[i + G]);
            if (z > 0 && min1[i - 1] != minY) M = Math.max(M, min1[i - 1]);
            if (z < G - 1 && min1[i + 1] != minY) M = Math.max(M, min1[i + 1]);
            max1[i] = M;
        }

        // These counts feed only the trace line below.
        int nearGrd = 0, nearOwn = 0;
        for (int i = 0; i < G * G; i++) {
            int sx = i / G - PAD, sz = i % G - PAD;
            if (sx < 0 || sx >= GRID || sz < 0 || sz >= GRID) {
                if (nearCor[i]) { nearGrd++; if (!writable[i]) nearOwn++; }
            }
        }
        if (isWithinTrace(baseX + 8, baseZ + 8)) {
            logCarveTrace(baseX + 8, baseZ + 8, "SEAM-TRUST apronZoned=" + nearGrd + " untrusted=" + nearOwn + " (untrusted apron = a seam this side cannot close)");
        }
        // Near-corridor columns whose surface block is a log or leaves; they are not used as fill sources.
        final boolean[] standingTree = new boolean[G * G];
        BlockPos.MutableBlockPos chk = new BlockPos.MutableBlockPos();
        for (int i = 0; i < standingTree.length; i++) {
            // Columns away from corridors stay false, so they always count as possible fill
            // sources.
            if (!nearCor[i] || surf[i] == minY) continue;
            int cx = baseX + i / G - PAD, cz = baseZ + i % G - PAD;
            BlockState cbs = level.getBlockState(chk.set(cx, surf[i], cz));
            standingTree[i] = cbs.is(BlockTags.LOGS) || cbs.is(BlockTags.LEAVES);
        }

        // Relax: fill each deep-cut own column toward its highest opened neighbour, one (staggered) step below
        // it, capped at a water neighbour + 1 and at its starting height. Repeats until nothing changes.
        final int[] base = surf.clone();
        for (int iter = 0; iter < 32; iter++) {
            boolean changed = false;
            for (int x = -PAD; x < GRID + PAD; x++) for (int z = -PAD; z < GRID + PAD; z++) {
                int i = (x + PAD) * G + (z + PAD);
                // Only own columns are filled here. Margin columns act only as neighbours, even
                // when writable.
                if (!nearCor[i] || pinned[i] || !writable[i] || surf[i] == minY) continue;
                boolean inOwn = x >= 0 && x < GRID && z >= 0 && z < GRID;
                if (!inOwn) continue;
                int mw = depths[x * GRID + z];
                if (mw < MIN_CUT_TO_SMOOTH) continue;

                int px = x + PAD, pz = z + PAD, wx = baseX + x, wz = baseZ + z;
                long j = Math.floorMod(Mth.getSeed(wx, 0, wz), 6L);
                // The step below the pulling neighbour grows by one each pass, up to 6. A
                // per-position jitter from Mth.getSeed then shifts it: -1 when the seed mod 6 is
                // 0, +1 when it is 5. With STEP 2, pass 0 gives 1, 2 or 3, and from pass 4 on it
                // gives 5, 6 or 7. The jitter depends only on world X and Z, so a column gets the
                // same step on every run.
                int stepEff = Math.max(1, Math.min(6, STEP + iter) + (j == 0L ? -1 : j == 5L ? 1 : 0));
                int old = surf[i], best = Integer.MIN_VALUE;
                // Neighbours flagged as standing trees are ignored as fill sources.
                if (px > 0 && !standingTree[i - G]) best = Math.max(best, max1[i - G]);
                if (px < G - 1 && !standingTree[i + G]) best = Math.max(best, max1[i + G]);
                if (pz > 0 && !standingTree[i - 1]) best = Math.max(best, max1[i - 1]);
                if (pz < G - 1 && !standingTree[i + 1]) best = Math.max(best, max1[i + 1]);
                // Skip columns pulled by a neighbour more than 16 blocks higher.
                if (best != Integer.MIN_VALUE && best - surf[i] > 16) continue;
                int tgt = best - stepEff;
                // Each water neighbour caps the target at its surface + 1, so a bank beside water
                // ends at most one block above it.
                if (px > 0 && inW[i - G]) tgt = Math.min(tgt, surf[i - G] + 1);
                if (px < G - 1 && inW[i + G]) tgt = Math.min(tgt, surf[i + G] + 1);
                if (pz > 0 && inW[i - 1]) tgt = Math.min(tgt, surf[i - 1] + 1);
                if (pz < G - 1 && inW[i + 1]) tgt = Math.min(tgt, surf[i + 1] + 1);
                // A fill never goes above the column's height as it stood before smoothing.
                tgt = Math.min(tgt, tent[i]);
                if (surf[i] < tgt && !hasTreeColumn(level, placePos, wx, wz, surf[i] + 1, tgt)) {
                    int yTop = surf[i]; BlockState top = getStateAboveFloor(level, wx, wz, tent[i], minY);
                    BlockState rim = inOwn ? null : getSolidState(level, wx, wz, surf[i]);
                    int ti = inOwn ? x * GRID + z : -1;
                    BlockState prevTop = ti >= 0 ? topStates[ti] : null;
                    BlockState prevFill = ti >= 0 ? fillStates[ti] : null;
                    for (int y = surf[i] + 1; y <= tgt; y++) {
                        // Fluid, an exposed position or missing support stops the column for good.
                        // It is pinned, and no later pass touches it.
                        placePos.set(wx, y, wz); if (!level.getBlockState(placePos).getFluidState().isEmpty()) { pinned[i] = true; break; }
                        if (isExposed(level, placePos, wx, y, wz)) { pinned[i] = true; break; }
                        placePos.set(wx, y, wz);
                        if (!hasBlockSupportAround(level, placePos, wx, y, wz, minY)) {
                            pinned[i] = true; break;
                        }
                        // The block at tgt takes the column's fillStates entry and the blocks
                        // under it take its topStates entry. Without entries, the states come from
                        // the helpers, with the depth below tgt passed to getFillState.
                        placeCarvedBlock(level, placePos, wx, y, wz,
                                y == tgt ? (prevFill != null ? prevFill
                                        : rim != null ? rim
                                        : getStateBelowOrFallback(level, wx, wz, tgt, minY,
                                                getFillState(level, wx, wz, tent[i], 0, top, minY)))
                                : prevTop != null ? prevTop
                                : getFillState(level, wx, wz, tent[i], tgt - y, top, minY), minY);
                        // After each placement, the block just beneath is passed to
                        // replaceSoilBlock with the column's top state.
                        replaceSoilBlock(level, placePos, wx, y - 1, wz, prevTop != null ? prevTop : top, minY);
                        yTop = y;
                    }
                    if (yTop > surf[i]) {
                        if (isWithinTrace(wx, wz)) {
                            logCarveTrace(wx, wz, "FILL iter=" + iter + " from=" + old + " to=" + yTop + " target=" + tgt + " pulledBy=" + best + " step=" + stepEff + " orig=" + tent[i]);
                        }
                        surf[i] = yTop;
                        // Raising max1 in place lets columns visited later in the same sweep be
                        // pulled by this one, so a fill can spread across several columns in one
                        // pass. max1 is never lowered or recomputed.
                        max1[i] = Math.max(max1[i], yTop);
                        if (inOwn) {
                            outY[x * GRID + z] = Mth.clamp(yTop, minY, maxY);
                            outSet[x * GRID + z] = true;
                        }
                        changed = true;
                    }
                }
            }
            if (!changed) break;
        }
        // Buttress pass: an own column near a deep cut or a raised column, lying between two columns at least
        // BP_MIN_GROW higher within BP_KEEP blocks along one axis, is raised to the lower of the two.
        final int BP_KEEP = 3, BP_MIN_GROW = 2;
        // At most two passes, stopping early when a pass raises nothing.
        for (int p = 0; p < 2; p++) {
            boolean grew = false;
            for (int x = -PAD; x < GRID + PAD; x++) for (int z = -PAD; z < GRID + PAD; z++) {
                int i = (x + PAD) * G + (z + PAD);
                if (!nearCor[i] || pinned[i] || !writable[i] || surf[i] == minY) continue;
                int px = x + PAD, pz = z + PAD;
                boolean inOwnCol = x >= 0 && x < GRID && z >= 0 && z < GRID;
                if (!inOwnCol) continue;
                boolean lifted = depths[x * GRID + z] >= MIN_CUT_TO_SMOOTH;
                // A column qualifies when it was cut at least MIN_CUT_TO_SMOOTH deep, or when a
                // column up to BP_KEEP away along either axis now stands above its base. This
                // reads the live surf, so raises made earlier in the same pass count.
                if (!lifted) for (int d = -BP_KEEP; d <= BP_KEEP && !lifted; d++) {
                    if (d == 0) continue;
                    if (x + d >= -PAD && x + d < GRID + PAD) {
                        int n4 = (x + d + PAD) * G + (z + PAD);
                        lifted = surf[n4] != minY && surf[n4] > base[n4];
                    }
                    if (!lifted && z + d >= -PAD && z + d < GRID + PAD) {
                        int n4 = (x + PAD) * G + (z + d + PAD);
                        lifted = surf[n4] != minY && surf[n4] > base[n4];
                    }
                }
                if (!lifted) continue;
                int tgt = Integer.MIN_VALUE;
                for (int dir = 0; dir < 2; dir++) {
                    int fw = Integer.MIN_VALUE, bw = Integer.MIN_VALUE;
                    for (int d = 1; d <= BP_KEEP; d++) {
                        int sx = dir == 0 ? x + d : x, sz = dir == 0 ? z : z + d;
                        // The scan stops at the padded grid edge (local index GRID + 1). It takes
                        // the first column at least BP_MIN_GROW higher, not the highest.
                        if (sx > GRID + 1 || sz > GRID + 1) break;
                        int hh = surf[(sx + PAD) * G + (sz + PAD)];
                        if (hh != minY && hh >= surf[i] + BP_MIN_GROW) { fw = hh; break; }
                    }
                    if (fw == Integer.MIN_VALUE) continue;
                    for (int d = 1; d <= BP_KEEP; d++) {
                        int sx = dir == 0 ? x - d : x, sz = dir == 0 ? z : z - d;
                        if (sx < -PAD || sz < -PAD) break;
                        int hh = surf[(sx + PAD) * G + (sz + PAD)];
                        if (hh != minY && hh >= surf[i] + BP_MIN_GROW) { bw = hh; break; }
                    }
                    if (bw == Integer.MIN_VALUE) continue;
                    // Example: a column at 60 with 63 two blocks east and 62 one block west gets
                    // 62, before the water and tent caps below.
                    tgt = Math.max(tgt, Math.min(fw, bw));
                }
                if (tgt == Integer.MIN_VALUE) continue;
                if (px > 0 && inW[i - G]) tgt = Math.min(tgt, surf[i - G] + 1);
                if (px < G - 1 && inW[i + G]) tgt = Math.min(tgt, surf[i + G] + 1);
                if (pz > 0 && inW[i - 1]) tgt = Math.min(tgt, surf[i - 1] + 1);
                if (pz < G - 1 && inW[i + 1]) tgt = Math.min(tgt, surf[i + 1] + 1);
                tgt = Math.min(tgt, tent[i]);
                int old = surf[i];
                if (old >= tgt) continue;
                int wx = baseX + x, wz = baseZ + z;
                // A tree in the span pins the column rather than being filled around.
                if (hasTreeColumn(level, placePos, wx, wz, old + 1, tgt)) { pinned[i] = true; continue; }
                int yTop = old; BlockState top = getStateAboveFloor(level, wx, wz, tent[i], minY);
                BlockState rim = inOwnCol ? null : getSolidState(level, wx, wz, old);
                int ti = inOwnCol ? x * GRID + z : -1;
                BlockState prevTop = ti >= 0 ? topStates[ti] : null;
                BlockState prevFill = ti >= 0 ? fillStates[ti] : null;
                for (int y = old + 1; y <= tgt; y++) {
                    placePos.set(wx, y, wz); if (!level.getBlockState(placePos).getFluidState().isEmpty()) { pinned[i] = true; break; }
                    if (isExposed(level, placePos, wx, y, wz)) { pinned[i] = true; break; }
                    placePos.set(wx, y, wz);
                    if (!hasBlockSupportAround(level, placePos, wx, y, wz, minY)) {
                        pinned[i] = true; break;
                    }
                    placeCarvedBlock(level, placePos, wx, y, wz,
                            y == tgt ? (prevFill != null ? prevFill
                                    : rim != null ? rim
                                    : getStateBelowOrFallback(level, wx, wz, tgt, minY,
                                            getFillState(level, wx, wz, tent[i], 0, top, minY)))
                            : prevTop != null ? prevTop
                            : getFillState(level, wx, wz, tent[i], tgt - y, top, minY), minY);
                    replaceSoilBlock(level, placePos, wx, y - 1, wz, prevTop != null ? prevTop : top, minY);
                    yTop = y;
                }
                if (yTop > old) {
                    surf[i] = yTop;
                    if (inOwnCol) {
                        outY[x * GRID + z] = Mth.clamp(yTop, minY, maxY);
                        outSet[x * GRID + z] = true;
                    }
                    grew = true;
                }
            }
            if (!grew) break;
        }
        // Pillar cull: a dry own column standing PC_MIN_DROP or more above columns on both sides of it along
        // one axis (within PC_REACH blocks) is cut down to one above the higher of those two.
        final int PC_MIN_DROP = 4, PC_REACH = 2;
        // Culling reads from this snapshot, so cutting one column does not change whether its
        // neighbours qualify in the same pass.
        final int[] snapshot = surf.clone();
        for (int dx = 0; dx < GRID; dx++) {
            for (int dz = 0; dz < GRID; dz++) {
                int i = (dx + PAD) * G + (dz + PAD);
                // Water columns are never culled.
                if (!nearCor[i] || pinned[i] || !writable[i] || snapshot[i] == minY || inW[i]) continue;
                boolean lifted = depths[dx * GRID + dz] >= MIN_CUT_TO_SMOOTH;
                for (int d = -BP_KEEP; d <= BP_KEEP && !lifted; d++) {
                    if (d == 0) continue;
                    if (dx + d >= 0 && dx + d < GRID) {
                        lifted = depths[(dx + d) * GRID + dz] >= MIN_CUT_TO_SMOOTH;
                        if (!lifted) { int n4 = (dx + d + PAD) * G + (dz + PAD); lifted = snapshot[n4] != minY && snapshot[n4] > base[n4]; }
                    }
                    if (!lifted && dz + d >= 0 && dz + d < GRID) {
                        lifted = depths[dx * GRID + dz + d] >= MIN_CUT_TO_SMOOTH;
                        if (!lifted) { int n4 = (dx + PAD) * G + (dz + d + PAD); lifted = snapshot[n4] != minY && snapshot[n4] > base[n4]; }
                    }
                }
                if (!lifted) continue;
                int keep = Integer.MIN_VALUE;
                for (int dir = 0; dir < 2; dir++) {
                    int fw = Integer.MIN_VALUE, bw = Integer.MIN_VALUE;
                    for (int d = 1; d <= PC_REACH; d++) {
                        int sx = dir == 0 ? dx + d : dx, sz = dir == 0 ? dz : dz + d;
                        // Only own columns are compared here; margin heights are not used.
                        if (sx > GRID - 1 || sz > GRID - 1) break;
                        int hh = snapshot[(sx + PAD) * G + (sz + PAD)];
                        if (hh != minY && hh <= snapshot[i] - PC_MIN_DROP) { fw = hh; break; }
                    }
                    if (fw == Integer.MIN_VALUE) continue;
                    for (int d = 1; d <= PC_REACH; d++) {
                        int sx = dir == 0 ? dx - d : dx, sz = dir == 0 ? dz : dz - d;
                        if (sx < 0 || sz < 0) break;
                        int hh = snapshot[(sx + PAD) * G + (sz + PAD)];
                        if (hh != minY && hh <= snapshot[i] - PC_MIN_DROP) { bw = hh; break; }
                    }
                    if (bw == Integer.MIN_VALUE) continue;
                    // The kept height is one above the higher of the two low columns, taking the
                    // larger result over both axes. Example: a column at 70 with 65 two blocks
                    // east and 64 one block west keeps 66, so blocks 70 down to 67 are cleared.
                    keep = Math.max(keep, Math.max(fw, bw) + 1);
                }
                if (keep == Integer.MIN_VALUE || keep >= snapshot[i]) continue;
                int wx = baseX + dx, wz = baseZ + dz;
                // The check reaches two blocks above the old top, so a canopy just over the pillar
                // also blocks the cut.
                if (hasTreeColumn(level, placePos, wx, wz, keep + 1, snapshot[i] + 2)) { pinned[i] = true; continue; }
                int stripped = 0;
                for (int y = snapshot[i]; y > keep; y--) {
                    BlockState bs = level.getBlockState(placePos.set(wx, y, wz));
                    if (!bs.getFluidState().isEmpty()) break;
                    if (!bs.isAir()) {
                        // Flag 2 sends the change to clients without neighbour block updates.
                        level.setBlock(placePos, Blocks.AIR.defaultBlockState(), 2);
                        stripped = 1;
                    }
                }
                if (stripped != 0) {
                    if (isWithinTrace(wx, wz)) logCarveTrace(wx, wz, "PILLAR-CULL was=" + snapshot[i] + " now=" + keep);
                    // Clearing continues from just above the new top up to maxY.
                    stripExposedBlocks(level, placePos, wx, wz, keep + 1, maxY);
                    surf[i] = keep;
                    outY[dx * GRID + dz] = Mth.clamp(keep, minY, maxY);
                    outSet[dx * GRID + dz] = true;
                }
            }
        }
        // Bump removal: connected patches (up to 24 columns) now standing above their pre-smoothing height by
        // more than STEP, whose surrounding land mostly does not come close to them, are cut back down.
        final boolean[] raised = new boolean[G * G];
        for (int i = 0; i < raised.length; i++) {
            // Only columns standing above their pre-smoothing surface can form a patch.
            raised[i] = nearCor[i] && writable[i] && !pinned[i] && surf[i] != minY && surf[i] > tent[i];
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        final boolean[] visited = new boolean[G * G];
        // visited is set when a cell is enqueued, so each cell enters once and G * G slots are
        // enough.
        final int[] queue = new int[G * G];
        final int[] patch = new int[G * G];
        for (int start = 0; start < raised.length; start++) {
            if (!raised[start] || visited[start]) continue;
            int head = 0, tail = 0, size = 0;
            queue[tail++] = start;
            visited[start] = true;
            while (head < tail) {
                int cell = queue[head++];
                patch[size++] = cell;
                int cx = cell / G, cz = cell % G;
                if (cx > 0 && raised[cell - G] && !visited[cell - G]) { visited[cell - G] = true; queue[tail++] = cell - G; }
                if (cx < G - 1 && raised[cell + G] && !visited[cell + G]) { visited[cell + G] = true; queue[tail++] = cell + G; }
                if (cz > 0 && raised[cell - 1] && !visited[cell - 1]) { visited[cell - 1] = true; queue[tail++] = cell - 1; }
                if (cz < G - 1 && raised[cell + 1] && !visited[cell + 1]) { visited[cell + 1] = true; queue[tail++] = cell + 1; }
            }
            int maxRise = 0, edges = 0, matched = 0;
            for (int k = 0; k < size; k++) {
                int cell = patch[k];
                maxRise = Math.max(maxRise, surf[cell] - tent[cell]);
                int cx = cell / G, cz = cell % G;
                for (int dir = 0; dir < 4; dir++) {
                    int n;
                    switch (dir) {
                        case 0:
                            n = cx > 0 ? cell - G : -1;
                            break;
                        case 1:
                            n = cx < G - 1 ? cell + G : -1;
                            break;
                        case 2:
                            n = cz > 0 ? cell - 1 : -1;
                            break;
                        default:
                            n = cz < G - 1 ? cell + 1 : -1;
                            break;
                    }
                    if (n >= 0 && !raised[n] && surf[n] != minY) {
                        edges++;
                        if (surf[n] >= surf[cell] - (STEP + 1)) matched++;
                    }
                }
            }
            // A patch is cut only if it has at most 24 columns, rose by more than STEP, and fewer
            // than a quarter of its outside contacts come within STEP + 1 of it. With 8 contacts,
            // 1 match cuts it and 2 matches keep it.
            if (size <= 24 && maxRise > STEP && (edges == 0 || matched * 4 < edges)) {
                for (int k = 0; k < size; k++) {
                    int cell = patch[k];
                    int x = cell / G - PAD, z = cell % G - PAD;
                    boolean inOwnCol = x >= 0 && x < GRID && z >= 0 && z < GRID;
                    if (inOwnCol) {
                        int wx = baseX + x, wz = baseZ + z;
                        // Cutting stops at fluid, but surf and outY are still set to tent.
                        for (int y = surf[cell]; y > tent[cell]; y--) {
                            placePos.set(wx, y, wz);
                            BlockState bs = level.getBlockState(placePos);
                            if (!bs.getFluidState().isEmpty()) break;
                            if (!bs.isAir()) level.setBlock(placePos, air, 2);
                        }
                        surf[cell] = tent[cell];
                        if (inOwnCol) {
                            outY[x * GRID + z] = Mth.clamp(tent[cell], minY, maxY);
                            outSet[x * GRID + z] = true;
                        }
                    }
                }
            }
        }
    }

}
