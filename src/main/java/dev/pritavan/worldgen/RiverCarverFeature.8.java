package dev.pritavan.worldgen;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.math.Hashing;
import java.util.HashMap;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class RiverCarverFeature extends Feature<NoneFeatureConfiguration> {
    private static final boolean DEBUG = false;
    private static final double BANK_BLEND = 0.15;
    private static final double UNIT_SCALE = 1.0;
    private static final int MAX_SEARCH_DEPTH = 20;
    // Per-thread cache of resolved water surfaces, keyed by hashed column coordinates.
    private static final ThreadLocal<HashMap<Long, Integer>> WATER_CACHE = ThreadLocal.withInitial(HashMap::new);
    private static final Set<Block> SOIL_BLOCKS = Set.of(Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.MYCELIUM, Blocks.DIRT_PATH);

    /**
     * Returns null for air, for any block holding fluid, and for blocks that do not occlude.
     */
    private static BlockState getSolidState(WorldGenLevel level, int x, int z, int y) {
        BlockState blockState = level.getBlockState(new BlockPos(x, y, z));
        return !blockState.isAir() && blockState.getFluidState().isEmpty() && blockState.canOcclude() ? blockState
                : null;
    }

    /**
     * Prefers the block below when it is solid and dry. At floorY that block is not read.
     */
    private static BlockState getStateAboveFloor(WorldGenLevel level, int x, int z, int y, int floorY) {
        BlockState blockState = level.getBlockState(new BlockPos(x, y, z));
        BlockState state = y - 1 >= floorY ? level.getBlockState(new BlockPos(x, y - 1, z)) : blockState;
        return !state.isAir() && state.getFluidState().isEmpty() ? state : blockState;
    }

    /**
     * The values array is a 16x16 chunk grid indexed x*16+z, where MAX_VALUE marks an unresolved
     * column. MIN_VALUE is the "no surface" result throughout this class.
     */
    private static int resolveWaterSurface(WorldGenLevel level, RiverEngine engine, BlockPos.MutableBlockPos pos, int x, int z,
            ColumnPlan plan, int maxY, int localX, int localZ, int[] values) {
        int nearest = nearestChannelValue(localX, localZ, values);
        if (nearest != Integer.MIN_VALUE) return nearest;
        boolean hasValue = false;
        for (int idx = 0; idx < 256 && !hasValue; ++idx)
            hasValue = values[idx] != Integer.MAX_VALUE;
        // If the chunk holds any resolved value but none is within 8 blocks, columns within 8 of
        // the channel get no surface. They do not compute their own.
        if (hasValue && plan.distance() <= 8.0) return Integer.MIN_VALUE;
        return computeChannelSurface(level, engine, pos, x, z, plan, maxY);
    }

    /**
     * Searches a box of radius 8 and keeps the smallest squared distance. On a tie, the first cell
     * scanned wins (lowest dx, then lowest dz).
     */
    private static int nearestChannelValue(int localX, int localZ, int[] values) {
        int best = Integer.MAX_VALUE;
        int bestDist = Integer.MAX_VALUE;
        for (int dx = -8; dx <= 8; ++dx) {
            for (int dz = -8; dz <= 8; ++dz) {
                int nx = localX + dx;
                int nz = localZ + dz;
                if (nx < 0 || nx > 15 || nz < 0 || nz > 15) continue;
                int v = values[nx * 16 + nz];
                if (v == Integer.MAX_VALUE) continue;
                int dist = dx * dx + dz * dz;
                if (dist < bestDist) { bestDist = dist; best = v; }
            }
        }
        return best == Integer.MAX_VALUE ? Integer.MIN_VALUE : best;
    }

    private static int computeChannelSurface(WorldGenLevel level, RiverEngine engine, BlockPos.MutableBlockPos pos, int x, int z,
            ColumnPlan plan, int maxY) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        // A zero flow vector gives no direction to search across.
        if (hypot < 1.0E-6) return Integer.MIN_VALUE;
        int oceanFloor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        // A planned surface at or below the ocean floor has nothing to fill.
        if (plan.waterSurfaceY() <= oceanFloor) return Integer.MIN_VALUE;
        double dirX = plan.flowDirX() / hypot;
        double dirZ = plan.flowDirZ() / hypot;
        double perpX = -plan.flowDirZ() / hypot;
        double perpZ = plan.flowDirX() / hypot;
        int dist = (int) Math.round(plan.distance());
        int cx = x;
        int cz = z;
        // Steps the rounded distance both ways across the flow. For example, flow (0,1) gives perp
        // (-1,0), so distance 3.4 probes x-3 and x+3.
        if (dist > 0) {
            int ax = x + (int) Math.round(perpX * dist);
            int az = z + (int) Math.round(perpZ * dist);
            int bx = x - (int) Math.round(perpX * dist);
            int bz = z - (int) Math.round(perpZ * dist);
            ColumnPlan planA = engine.plan(ax, az);
            ColumnPlan planB = engine.plan(bx, bz);
            boolean aIn = planA != ColumnPlan.NONE && planA.inChannel();
            boolean bIn = planB != ColumnPlan.NONE && planB.inChannel();
            // If exactly one side is in the channel, that side wins. Otherwise the side with the
            // smaller distance wins, and a tie goes to side A.
            if (aIn != bIn) { cx = aIn ? ax : bx; cz = aIn ? az : bz; }
            else {
                double distA = planA == ColumnPlan.NONE ? Double.MAX_VALUE : planA.distance();
                double distB = planB == ColumnPlan.NONE ? Double.MAX_VALUE : planB.distance();
                cx = distA <= distB ? ax : bx; cz = distA <= distB ? az : bz;
            }
        }
        ColumnPlan centre = engine.plan(cx, cz);
        if (centre != ColumnPlan.NONE && centre.inChannel() && isWithinBounds(cx, cz)) {
            int oceanFloorC = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, cx, cz) - 1;
            int top = findWaterColumnTop(level, pos, cx, cz, oceanFloorC, maxY);
            // An existing water column is used as-is when the centre's planned surface is at most
            // one block above its top.
            if (top != Integer.MIN_VALUE && centre.waterSurfaceY() <= top + 1) return top;
        }
        int sampled = 0;
        int agreed = 0;
        int best = Integer.MAX_VALUE;
        for (int offset = -3; offset <= 3; offset += 3) {
            int sx = cx + (int) Math.round(dirX * offset);
            int sz = cz + (int) Math.round(dirZ * offset);
            ColumnPlan sample = offset == 0 ? engine.plan(cx, cz) : engine.plan(sx, sz);
            if (sample == ColumnPlan.NONE || !sample.inChannel()) continue;
            int span = Math.max(1, (int) Math.round(sample.width()));
            int stepAcross = Math.max(1, span / 2);
            int corridorCount = 0; int validCount = 0; int minValid = Integer.MAX_VALUE;
            // Samples run from -span to span in steps of span/2. Width 4 gives offsets
            // -4,-2,0,2,4, and width 1 gives -1,0,1. So a width-1 section passes the check below
            // only when all three columns are in the corridor.
            for (int across = -span; across <= span; across += stepAcross) {
                int px = sx + (int) Math.round(perpX * across);
                int pz = sz + (int) Math.round(perpZ * across);
                ColumnPlan plan3 = engine.plan(px, pz);
                if (plan3 == ColumnPlan.NONE || !plan3.inCorridor()) continue;
                ++corridorCount;
                int cached = cachedChannelSurface(level, engine, pos, px, pz, plan3, maxY);
                if (cached != Integer.MIN_VALUE) { ++validCount; minValid = Math.min(minValid, cached); }
            }
            if (corridorCount < 3) continue;
            ++sampled;
            // A cross section counts as agreeing only if every one of its corridor columns
            // resolved to a surface.
            if (validCount != corridorCount) continue;
            ++agreed;
            best = Math.min(best, minValid);
        }
        // A strict majority of the cross sections must agree. With 3 sampled, 2 must agree, and
        // with 2 sampled, both must. The result is the lowest surface among the agreeing cross
        // sections.
        return sampled > 0 && agreed * 2 > sampled ? best : Integer.MIN_VALUE;
    }

    private static int cachedChannelSurface(WorldGenLevel level, RiverEngine engine, BlockPos.MutableBlockPos pos, int x, int z,
            ColumnPlan plan, int maxY) {
        // Bit layout: x goes in the high 32 bits and z in the low 32 bits. The mask stops a
        // negative z from sign-extending over x. Without the mask, (x, -1) and (~x, -1) would pack
        // to the same key.
        long mix = Hashing.mix((long)x << 32 ^ (long)z & 0xFFFFFFFFL);
        HashMap<Long, Integer> map = WATER_CACHE.get();
        Integer integer = map.get(mix);
        if (integer != null) return integer;
        int waterSurfaceY = plan.waterSurfaceY();
        int upstream = scanUpstreamSurface(level, engine, pos, x, z, plan, waterSurfaceY, maxY);
        // The upstream scan is used only when it is strictly below the planned surface. Otherwise
        // the column falls back to its own existing water.
        int result = upstream < waterSurfaceY ? upstream : Integer.MIN_VALUE;
        if (result == Integer.MIN_VALUE && isWithinBounds(x, z)) {
            int oceanFloor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
            int top = findWaterColumnTop(level, pos, x, z, oceanFloor, maxY);
            if (top != Integer.MIN_VALUE && waterSurfaceY <= top + 1) result = top;
        }
        // Failed lookups are stored as MIN_VALUE as well, so a column that has no surface is not
        // scanned again on this thread.
        map.put(mix, result);
        return result;
    }

    /**
     * Walks against the flow, 3 to 48 blocks in steps of 3, and stops at the first point out of
     * bounds. The result is the lowest bank water found and is never above startY.
     */
    private static int scanUpstreamSurface(WorldGenLevel level, RiverEngine engine, BlockPos.MutableBlockPos pos, int x, int z,
            ColumnPlan plan, int startY, int maxY) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return startY;
        double dirX = plan.flowDirX() / hypot;
        double dirZ = plan.flowDirZ() / hypot;
        int best = startY;
        int bank = scanBankSurface(level, pos, x, z, plan, maxY);
        if (bank != Integer.MIN_VALUE && bank < best) best = bank;
        for (int step = 3; step <= 48; step += 3) {
            int px = x - (int) Math.round(dirX * step);
            int pz = z - (int) Math.round(dirZ * step);
            if (!isWithinBounds(px, pz)) break;
            ColumnPlan plan1 = engine.plan(px, pz);
            if (plan1 == ColumnPlan.NONE || !plan1.inChannel()) continue;
            int bank1 = scanBankSurface(level, pos, px, pz, plan1, maxY);
            if (bank1 != Integer.MIN_VALUE && bank1 < best) best = bank1;
        }
        return best;
    }

    /**
     * Checks side -1 first, then side +1, at reach = min(distance, width + 8). On each side it
     * samples -span, 0 and +span across the flow, and returns the first side that is valid.
     */
    private static int scanBankSurface(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int z, ColumnPlan plan, int maxY) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return Integer.MIN_VALUE;
        double perpX = -plan.flowDirZ() / hypot;
        double perpZ = plan.flowDirX() / hypot;
        int span = Math.max(1, (int) Math.round(plan.width()));
        int reach = (int) Math.round(Math.min(plan.distance(), plan.width() + 8.0));
        for (int side = -1; side <= 1; side += 2) {
            int sx = x + (int) Math.round(perpX * reach * side);
            int sz = z + (int) Math.round(perpZ * reach * side);
            int highest = Integer.MIN_VALUE;
            int lowest = Integer.MAX_VALUE;
            boolean valid = true;
            boolean escapedBounds = false;
            for (int offset = -span; offset <= span; offset += span == 0 ? 1 : span) {
                int tx = sx + (int) Math.round(perpX * offset);
                int tz = sz + (int) Math.round(perpZ * offset);
                if (!isWithinBounds(tx, tz)) { escapedBounds = true; break; }
                int groundY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, tx, tz) - 1;
                int top = findWaterColumnTop(level, pos, tx, tz, groundY, maxY);
                if (top == Integer.MIN_VALUE) { lowest = Math.min(lowest, groundY); continue; }
                highest = Math.max(highest, top);
            }
            // With reach 0 both sides are the same point, so a failed side ends the search.
            if (escapedBounds) { if (reach == 0) return Integer.MIN_VALUE; continue; }
            if (highest == Integer.MIN_VALUE) valid = false;
            // The side is rejected when dry ground anywhere in the sample stands above the highest
            // water top.
            if (lowest != Integer.MAX_VALUE && lowest > highest) valid = false;
            if (valid) return highest;
            if (reach == 0) return Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Starts one block above ground, capped at maxY, and requires any fluid there, not only water.
     * It climbs at most 24 blocks, so the result is at most bottom + 24.
     */
    private static int findWaterColumnTop(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int z, int groundY, int maxY) {
        int bottom = Math.min(maxY, groundY + 1);
        if (level.getBlockState(pos.set(x, bottom, z)).getFluidState().isEmpty()) return Integer.MIN_VALUE;
        int top = bottom;
        while (top + 1 <= maxY && top - bottom < 24 && !level.getBlockState(pos.set(x, top + 1, z)).getFluidState().isEmpty()) ++top;
        return top;
    }

    /**
     * Looks downstream 3 to 12 blocks in steps of 3. Columns whose planned surface is within one
     * block of y are ignored.
     */
    private static boolean hasHigherWaterAhead(WorldGenLevel level, RiverEngine engine, int x, int z, ColumnPlan plan, int y) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return false;
        double dirX = plan.flowDirX() / hypot;
        double dirZ = plan.flowDirZ() / hypot;
        for (int step = 3; step <= 12; step += 3) {
            int sx = x + (int) Math.round(dirX * step);
            int sz = z + (int) Math.round(dirZ * step);
            ColumnPlan plan1 = engine.plan(sx, sz);
            if (plan1 == ColumnPlan.NONE || !plan1.inChannel() || plan1.waterSurfaceY() <= y + 1) continue;
            int oceanFloor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1;
            if (oceanFloor >= plan1.waterSurfaceY() - 3) return true;
        }
        return false;
    }

    private static BlockState getStateBelowOrFallback(WorldGenLevel level, int x, int z, int y, int depth, BlockState state, int floorY) {
        int checkY = y - depth;
        if (checkY < floorY) return state;
        BlockState blockState = level.getBlockState(new BlockPos(x, checkY, z));
        return !blockState.isAir() && blockState.getFluidState().isEmpty() ? blockState : state;
    }

    private static boolean isSoilBlock(BlockState state) {
        // Any state with a snowy property also counts as soil.
        return SOIL_BLOCKS.contains(state.getBlock()) || state.hasProperty(BlockStateProperties.SNOWY);
    }

    private static void replaceSoilBlock(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z,
            BlockState state, int minY) {
        if (y < minY || state.isAir()) return;
        BlockState blockState = level.getBlockState(pos.set(x, y, z));
        // Flag 2 sends the change to clients without neighbour updates. A block that already
        // matches is not rewritten.
        if (isSoilBlock(blockState) && !blockState.equals(state)) level.setBlock(pos, state, 2);
    }

    private static int computeBankHeight(int x, int z, int y, ColumnPlan plan, double scale) {
        return computeBankHeightWithLimit(x, z, y, plan, scale, 8);
    }

    /**
     * The drop below y eases from ramp blocks at the bank edge to 1 block at span beyond it.
     * Example: width 2, scale 1, limit 8 gives span 5 and ramp 8. Distance 4.5 then gives t 0.5
     * and a drop of 5, before the noise offset.
     */
    private static int computeBankHeightWithLimit(int x, int z, int y, ColumnPlan plan, double scale, int limit) {
        double span = Math.max(5.0, plan.width() * scale);
        int ramp = Mth.clamp((int) Math.round(plan.width() * 5.0), Math.min(5, limit), limit);
        double distanceFromBank = Math.max(0.0, plan.distance() - plan.width());
        double t = span > 1.0E-6 ? Math.min(1.0, distanceFromBank / span) : 1.0;
        int base = y - (int) Math.round(ramp - (ramp - 1) * t);
        return base + (int) Math.round((valueNoise(x, z, 5) - 0.5) * 2.0 * 2.0);
    }

    private static int clampWaterSurface(WorldGenLevel level, int x, int z, ColumnPlan plan, int y, int minY, int maxY) {
        int waterSurfaceY = plan.waterSurfaceY();
        if (y >= waterSurfaceY) return waterSurfaceY;
        // Only source columns below their planned surface are limited by the surrounding ground.
        if (plan.source()) return Math.min(waterSurfaceY, clampSideGround(level, x, z, plan, minY, maxY));
        return waterSurfaceY;
    }

    /**
     * Both sides need ground at or above y within 16 blocks across the flow.
     */
    private static boolean hasRaisedBanks(WorldGenLevel level, int x, int z, ColumnPlan plan, int y) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return false;
        double perpX = -plan.flowDirZ() / hypot;
        double perpZ = plan.flowDirX() / hypot;
        for (int side = -1; side <= 1; side += 2) {
            boolean found = false;
            for (int step = 1; step <= 16; ++step) {
                int sx = x + (int) Math.round(perpX * step * side);
                int sz = z + (int) Math.round(perpZ * step * side);
                if (level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1 >= y) { found = true; break; }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Needs non-air, fluid-free blocks from y down to y-3 (not below floor). The four neighbours
     * must also be solid from y+1 up to the lower of ceiling and their own ground.
     */
    private static boolean isLandPatchClear(WorldGenLevel level, int x, int z, int y, int ceiling, int floor) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int cy = y; cy >= Math.max(floor, y - 3); --cy) {
            pos.set(x, cy, z);
            BlockState blockState = level.getBlockState(pos);
            if (blockState.isAir() || !blockState.getFluidState().isEmpty()) return false;
        }
        for (int dir = 0; dir < 4; ++dir) {
            int nx = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
            int nz = z + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
            int groundY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, nx, nz) - 1;
            for (int cy = y + 1; cy <= Math.min(ceiling, groundY); ++cy) {
                pos.set(nx, cy, nz);
                BlockState blockState = level.getBlockState(pos);
                if (blockState.isAir() || !blockState.getFluidState().isEmpty()) return false;
            }
        }
        return true;
    }

    /**
     * Takes the highest ground at width + 2 on each side, clamped to [low, high]. Returns high
     * when neither side is in bounds.
     */
    private static int clampSideGround(WorldGenLevel level, int x, int z, ColumnPlan plan, int low, int high) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return high;
        double perpX = -plan.flowDirZ() / hypot;
        double perpZ = plan.flowDirX() / hypot;
        double reach = plan.width() + 2.0;
        int highest = Integer.MIN_VALUE;
        for (int side = -1; side <= 1; side += 2) {
            int sx = x + (int) Math.round(perpX * reach * side);
            int sz = z + (int) Math.round(perpZ * reach * side);
            if (!isWithinBounds(sx, sz)) continue;
            highest = Math.max(highest, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1);
        }
        if (highest == Integer.MIN_VALUE) return high;
        return Mth.clamp(highest, low, high);
    }

    /**
     * Samples width + 1 and width + 4 on both sides. The result is never below y - 1, and it is
     * MAX_VALUE when no sample is in bounds.
     */
    private static int minBankGround(WorldGenLevel level, int x, int z, ColumnPlan plan, int y) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return Integer.MAX_VALUE;
        double perpX = -plan.flowDirZ() / hypot;
        double perpZ = plan.flowDirX() / hypot;
        double width = plan.width();
        int lowest = Integer.MAX_VALUE;
        for (double offset = width + 1.0; offset <= width + 4.0; offset += 3.0) {
            for (int side = -1; side <= 1; side += 2) {
                int sx = x + (int) Math.round(perpX * offset * side);
                int sz = z + (int) Math.round(perpZ * offset * side);
                if (!isWithinBounds(sx, sz)) continue;
                lowest = Math.min(lowest, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1);
            }
        }
        if (lowest == Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return Math.max(lowest, y - 1);
    }

    /**
     * Probes 2 to 8 blocks each way from the block centre. The result is true only when both sides
     * reach a column within 2 of a channel.
     */
    private static boolean isBetweenBanks(RiverEngine engine, int x, int z, ColumnPlan plan) {
        double hypot = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (hypot < 1.0E-6) return false;
        double perpX = -plan.flowDirZ() / hypot;
        double perpZ = plan.flowDirX() / hypot;
        double cx = x + 0.5;
        double cz = z + 0.5;
        boolean left = false;
        boolean right = false;
        for (int step = 2; step <= 8 && (!left || !right); step += 2) {
            if (!left && isNearChannel(engine, cx + perpX * step, cz + perpZ * step)) left = true;
            if (!right && isNearChannel(engine, cx - perpX * step, cz - perpZ * step)) right = true;
        }
        return left && right;
    }

    private static boolean isNearChannel(RiverEngine engine, double x, double z) {
        ColumnPlan plan = engine.plan((int) Math.round(x), (int) Math.round(z));
        return plan.distance() <= 2.0;
    }

    // Linear profile that, past a knee, bends logarithmically toward the target height.
    private static double smoothBlend(double base, double rate, double span, double cap, double far, double target) {
        double linear = base + rate * span;
        // Example: cap 10 puts the knee at 4.5. Below the knee the profile stays linear.
        double knee = 0.45 * cap;
        if (rate <= knee || far <= knee) return linear;
        double kneeValue = base + knee * span;
        if (target <= kneeValue) return linear;
        // The boost reaches its full 16 once the target is 8 or more above base. The log curve
        // then rises steeply near the knee.
        double boost = 16.0 * Math.min(1.0, (target - base) / 8.0);
        if (boost <= 1.0E-6) return linear;
        double ramp = Math.min(1.0, (rate - knee) / (far - knee));
        double curve = kneeValue + (target - kneeValue) * Math.log1p(boost * ramp) / Math.log1p(boost);
        double eased = Math.min(1.0, ramp / 0.35);
        // Smoothstep over the first 35% of the ramp, so the curve fades in without a corner. The
        // result is never below the linear value.
        eased *= eased * (3.0 - 2.0 * eased);
        return Math.max(linear, linear + (curve - linear) * eased);
    }

}
