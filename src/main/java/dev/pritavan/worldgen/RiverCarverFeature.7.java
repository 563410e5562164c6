package dev.pritavan.worldgen;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;

public class RiverCarverFeature extends Feature<NoneFeatureConfiguration> {
    private static final boolean DEBUG = false;

    private static final double BANK_BLEND = 0.15;

    private static final double UNIT_SCALE = 1.0;

    private static final int BANK_WIDTH = 4;

    private static final int EDGE_SPAN = 3;

    private static final int[][] CARDINAL_DIRS2 = {{ 1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private static final int HALF_CHUNK_WIDTH = 8;
    private static final int FLOW_MARGIN = 3;
    private static final int APRON_WIDTH = 4;
    private static final int[][] NEIGHBOR_DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Read once when the class loads. Setting the system property pritavan.noforeignseal
     * to "true" turns sealForeignWater into a no-op for the whole run.
     */
    private static final boolean FOREIGN_SEAL_ENABLED = !Boolean.getBoolean("pritavan.noforeignseal");

    record BankEnv(double cohesion, double wetness, double cold) {
        static final BankEnv FIRM = new BankEnv(1.0, 0.5, 0.0);
    }

    /** Smoothstep from {@code height} at distance 0 toward {@code origin} at distance 6, kept below {@code height}. */
    private static int smoothedBankY(int distance, int height, int origin) {
        double t = distance / 6.0;
        double s = t * t * (3.0 - 2.0 * t);
        return Math.min((int) Math.round(height - s * (height - origin)), height - 1);
    }

    /** Radius (1 to 5) of the first square ring around the column holding a dry cell, or 6 if none does. */
    private static int distanceToDryLand(Lake lake, int x, int z) {
        for (int radius = 1; radius <= 5; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == radius && !lake.wetAt(x + dx, z + dz)) {
                        return radius;
                    }
                }
            }
        }
        return 6;
    }

    private static int lakeBankLevel(Lake lake, int x, int z, int natural) {
        // The distance runs 1 to 6, so t runs 0 to 1. A column beside dry land sits 1 below
        // natural. One 6 or more blocks in sits 8 below. At distance 3, t = 0.4, the offset rounds
        // 3.8 up to 4, and the level is natural - 4.
        double t = Math.min(1.0, (distanceToDryLand(lake, x, z) - 1) / 5.0);
        int base = natural - (int) Math.round(8.0 - 7.0 * (1.0 - t));
        // Centres the noise sample on 0.5 and scales it by 4. A sample of 0.75 adds +1.
        double noise = (valueNoise(x, z, 5) - 0.5) * 2.0 * 2.0;
        return base + (int) Math.round(noise);
    }

    /**
     * Where the block under the column top is open and a lake covers the column, the column
     * starts from the lake's bank level instead of its top.
     */
    private static void carveColumnWithLake(WorldGenLevel level, BlockPos.MutableBlockPos mutable, RiverEngine engine, int x, int z, int bankLevel, int surfaceY, int lakeY, int naturalY, BlockState portalBlock) {
        int target = surfaceY;
        // Only open space at or above the natural ground counts as a lake surface. Below it, the
        // column keeps its own top.
        if (surfaceY - 1 >= naturalY) {
            BlockState below = level.getBlockState(mutable.set(x, surfaceY - 1, z));
            if (below.isAir() || !below.getFluidState().isEmpty()) {
                Lake lake = findLake(engine, x, z);
                if (lake != null) {
                    target = lakeBankLevel(lake, x, z, bankLevel);
                }
            }
        }
        carveColumn(level, mutable, x, z, target, surfaceY, lakeY, naturalY, portalBlock);
    }

    /**
     * Clears a replaceable, fluid-free block and up to two blocks above it that can no
     * longer survive there.
     */
    private static boolean carveAirAt(WorldGenLevel level, BlockPos.MutableBlockPos mutable, BlockState base) {
        if (base.isAir()) {
            return true;
        }
        if (!base.getFluidState().isEmpty() || !base.canBeReplaced()) {
            return false;
        }
        int x = mutable.getX();
        int y = mutable.getY();
        int z = mutable.getZ();
        // Flag 2 updates clients without neighbour updates. The same flag is used for every write
        // in this class, so no block reacts to the carve while the feature runs.
        level.setBlock(mutable, Blocks.AIR.defaultBlockState(), 2);
        for (int above = y + 1; above <= y + 2; above++) {
            mutable.set(x, above, z);
            BlockState state = level.getBlockState(mutable);
            // Only plants or similar blocks that lose their support are removed. The first air,
            // fluid or surviving block stops the climb, and at most two blocks go.
            if (state.isAir() || !state.getFluidState().isEmpty() || state.canSurvive(level, mutable)) {
                break;
            }
            level.setBlock(mutable, Blocks.AIR.defaultBlockState(), 2);
        }
        // Puts the mutable back on the cleared block, because the caller places its fill at the
        // same position next.
        mutable.set(x, y, z);
        return true;
    }

    /** Seals a block: waterloggables get waterlogged, other dry blocks without a full collision shape get replaced. */
    private static void placeSealBlock(WorldGenLevel level, BlockPos pos, BlockState portalBlock) {
        BlockState existing = level.getBlockState(pos);
        // Waterloggable blocks are never replaced, only waterlogged, and ones already waterlogged
        // are left untouched.
        if (existing.hasProperty(BlockStateProperties.WATERLOGGED)) {
            if (!existing.getValue(BlockStateProperties.WATERLOGGED)) {
                level.setBlock(pos, existing.setValue(BlockStateProperties.WATERLOGGED, true), 2);
            }
            return;
        }
        if (!existing.getFluidState().isEmpty() || existing.isCollisionShapeFullBlock(level, pos)) {
            return;
        }
        level.setBlock(pos, portalBlock, 2);
    }

    /**
     * Blends a cut from {@code v2} at the outlet toward {@code v1} further away, by a smoothstep
     * over {@code max(24, 3·width)} blocks. Returns {@code v1} when {@code v2} doesn't lie above it.
     */
    private static int blendTowardOutlet(ColumnPlan plan, int v1, int v2) {
        if (v2 <= v1) {
            return v1;
        }
        // The smoothstep runs over at least 24 blocks, or three channel widths if wider. With
        // width 10 the span is 30. A column 15 blocks from the outlet has t = 0.5 and gets the
        // midpoint of v2 and v1.
        double t = Math.min(1.0, plan.distToOutlet() / Math.max(24.0, 3.0 * plan.width()));
        return (int) Math.round(v2 + (v1 - v2) * (t * t * (3.0 - 2.0 * t)));
    }

    private static boolean carveChannelBed(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int z, ColumnPlan plan, RiverEngine engine, int naturalY, int surfaceY, int lakeY, int naturalY2, BlockState portalBlock, BankEnv env, double elevation, long cohesionSalt, int level0) {
        int bedSurface = surfaceY;
        int depth = ChannelBed.bedDepth(plan, engine.config(), effectiveCohesion(level, env, mutable, x, level0, z), env.wetness(), env.cold(), cohesionSalt, x, z, bedSurface, level0, elevation);
        // A non-positive depth raises the bed instead of cutting. It copies the block at naturalY
        // upward, at most 2 above bedSurface and never past naturalY2. With bedSurface 60, depth
        // -5 and naturalY2 70, it fills up to 62.
        if (depth <= 0) {
            mutable.set(x, naturalY, z);
            BlockState asBed = level.getBlockState(mutable);
            int filledTo = Math.min(naturalY2, Math.min(bedSurface - depth, bedSurface + 2));
            if (filledTo <= naturalY) {
                return false;
            }
            for (int y = naturalY + 1; y <= filledTo; y++) {
                mutable.set(x, y, z);
                level.setBlock(mutable, asBed, 2);
            }
            return true;
        }

        int cut = blendTowardOutlet(plan, bedSurface - depth, naturalY);
        if (cut >= naturalY) {
            return false;
        }
        // The cut never reaches lakeY, so lake water below it is left in place.
        for (int y = naturalY; y > cut && y > lakeY; y--) {
            mutable.set(x, y, z);
            level.setBlock(mutable, portalBlock, 2);
        }
        return true;
    }

    /**
     * Raised water surface for a column within 24 blocks of the outlet: {@code targetY} capped by
     * the shore ceiling, {@code ceilingY} and four blocks above the plan's surface.
     * {@link Integer#MIN_VALUE} when there is no target or it wouldn't rise above the plan's surface.
     */
    private static int waterSurfaceAbove(RiverEngine engine, WorldGenLevel level, ColumnPlan plan, int x, int z, int ceilingY, int targetY, int floorY, int minY, int maxY) {
        // Only columns within 24 blocks of the outlet can get a raised surface.
        boolean noTargetOrFar = targetY == Integer.MIN_VALUE || plan.distToOutlet() > 24.0;
        if (noTargetOrFar) {
            return Integer.MIN_VALUE;
        }
        int surface = Math.min(targetY, shoreCeilingLevel(engine, level, x, z, plan, floorY, minY, maxY));
        surface = Math.min(surface, ceilingY);
        // The result rises at most 4 blocks over the plan's water surface.
        surface = Math.min(surface, plan.waterSurfaceY() + 4);
        return surface > plan.waterSurfaceY() ? surface : Integer.MIN_VALUE;
    }

    /**
     * Highest level, clamped to [minY, maxY], of the undug lakes on the grid points around
     * (x, z); {@link Integer#MIN_VALUE} if there are none.
     */
    public static int nearbyLakeLevel(RiverEngine engine, int x, int z, int minY, int maxY) {
        // Clamping spacing to 1 or more keeps the loops from stalling on a zero or negative
        // spacing. It samples a 5 by 5 grid. With spacing 16, the offsets run from -32 to 32.
        int spacing = Math.max(1, engine.config().gridSpacing());
        int level = Integer.MIN_VALUE;
        int radius = 2;
        for (int dz = -(radius * spacing); dz <= radius * spacing; dz += spacing) {
            for (int dx = -(radius * spacing); dx <= radius * spacing; dx += spacing) {
                Lake lake = engine.lakeAt(x + dx, z + dz);
                // Lakes with a positive dig depth are skipped. Only lakes that sit on the terrain
                // set a level.
                if (lake != null && lake.digDepth() <= 0) {
                    level = Math.max(level, Mth.clamp(lake.level(), minY, maxY));
                }
            }
        }
        return level;
    }

    /**
     * The lowest ground (or undug lake level) sampled one and four blocks past each bank,
     * across the flow; never below {@code floorY - 1}. {@link Integer#MAX_VALUE} when the
     * flow has no direction or nothing could be sampled.
     */
    private static int shoreCeilingLevel(RiverEngine engine, WorldGenLevel level, int x, int z, ColumnPlan plan, int floorY, int minY, int maxY) {
        double fdx = plan.flowDirX();
        double fdz = plan.flowDirZ();
        double mag = Math.hypot(fdx, fdz);
        if (mag < 1e-6) {
            return Integer.MAX_VALUE;
        }
        // The flow direction turned 90°, normalised, points across the channel.
        double hx = -fdz / mag;
        double hz = fdx / mag;
        double spread = plan.width();

        int ceiling = Integer.MAX_VALUE;
        // Two offsets per side, width + 1 and width + 4, give four samples. With width 5 they lie
        // at 6 and 9 blocks on each side.
        for (double perp = spread + 1.0; perp <= spread + 4.0; perp += 3.0) {
            for (int dir = -1; dir <= 1; dir += 2) {
                int sx = x + (int) Math.round(hx * perp * dir);
                int sz = z + (int) Math.round(hz * perp * dir);
                Lake shore = engine.lakeWetting(sx, sz, 2);
                if (shore != null && shore.digDepth() <= 0) {
                    ceiling = Math.min(ceiling, Mth.clamp(shore.level(), minY, maxY));
                } else if (isWithinBounds(sx, sz)) {
                    ceiling = Math.min(ceiling, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1);
                }
            }
        }
        if (ceiling == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        // The ceiling is never more than one block below floorY.
        return Math.max(ceiling, floorY - 1);
    }

    /** True if any cardinal neighbour lies outside the channel or holds its water below {@code surfaceY}. */
    private static boolean hasExposedNeighbor(RiverEngine engine, int x, int z, int surfaceY) {
        for (int[] dir : NEIGHBOR_DIRS) {
            ColumnPlan neighbor = engine.plan(x + dir[0], z + dir[1]);
            // A neighbour outside the corridor counts as exposed even if its other fields would
            // match.
            if (!neighbor.inCorridor() || !neighbor.inChannel() || neighbor.waterSurfaceY() < surfaceY) {
                return true;
            }
        }
        return false;
    }

    private static void extendRange(int[] minY, int[] maxY, int idx, int y) {
        if (y < minY[idx]) {
            minY[idx] = y;
        }
        if (y > maxY[idx]) {
            maxY[idx] = y;
        }
    }

    /**
     * Keeps water from outside the carve out of the cut. First (unless disabled) clears foreign
     * water standing right on top of each carved column, up to 24 blocks; then walls off foreign
     * water beside the carved air with solid blocks matching the neighbouring ground.
     */
    private static void sealForeignWater(WorldGenLevel level, RiverEngine engine, BlockPos.MutableBlockPos mutable, int chunkX, int chunkZ, int[] carvedMinY, int[] carvedMaxY, boolean[] carved, int[] waterLevels, int[] fillLevels, int[] surfaceHeights, BlockState[] surfaceStates, QuartBiomeMemo biomeMemo, int minY, int maxY) {
        if (!FOREIGN_SEAL_ENABLED) {
            return;
        }
        RiverFlowField.BiomeClass biomes = RiverFlowFields.classifierFor(level.getLevel());
        BlockState flowingWater = Services.PLATFORM.streamWaterState(0);
        BlockState air = Blocks.AIR.defaultBlockState();
        boolean lift = !Boolean.getBoolean("pritavan.noforeignlift");
        // Seal range per column. It starts at the carved top and grows upward over any water
        // cleared in the first pass, so the second pass also walls off the lifted part.
        int[] liftedTop = new int[256];
        for (int index = 0; index < 256; index++) {
            liftedTop[index] = carvedMaxY[index];
            // A column with carvedMinY above carvedMaxY was never extended, so it has no carved
            // range.
            if (!lift || !carved[index] || carvedMinY[index] > carvedMaxY[index]) {
                continue;
            }
            // The index packs the local X in the high four bits and Z in the low four: index = lx
            // * 16 + lz. This is the same layout used for surfaceHeights and surfaceStates below.
            int x = chunkX + (index >> 4);
            int z = chunkZ + (index & 0xf);
            // Lifting only happens when the top of the cut is still open air. Otherwise whatever
            // sits there already caps the column.
            if (!level.getBlockState(mutable.set(x, carvedMaxY[index], z)).isAir()) {
                continue;
            }
            // Water at or below the highest of the column's water level, fill level and lake level
            // is expected, and stops the lift. Only water above it is cleared.
            int hunt = Math.max(waterLevels[index], fillLevels[index]);
            Lake pond = findLake(engine, x, z);
            if (pond != null) {
                hunt = Math.max(hunt, pond.level());
            }
            // The scan stops at the first block that isn't foreign water, so at most 24 blocks in
            // one contiguous run are cleared.
            for (int y = carvedMaxY[index] + 1; y <= Math.min(maxY, carvedMaxY[index] + 24); y++) {
                BlockState there = level.getBlockState(mutable.set(x, y, z));
                // Water belonging to an ocean or river biome is never lifted.
                if (!isReplaceableWater(there, flowingWater) || y <= hunt || isForeignBiome(level, biomes, biomeMemo, x, y, z)) {
                    break;
                }
                level.setBlock(mutable, air, 2);
                liftedTop[index] = y;
                if (isWithinTrace(x, z)) {
                    logCarveTrace(x, z, "FOREIGN-LIFT y=" + y + " was=" + there + " (standing over the cut)");
                }
            }
        }
        for (int index = 0; index < 256; index++) {
            if (!carved[index] || carvedMinY[index] > liftedTop[index]) {
                continue;
            }
            int x = chunkX + (index >> 4);
            int z = chunkZ + (index & 0xf);
            // Only open air inside the range can leak, so only air cells look at their neighbours.
            for (int y = carvedMinY[index]; y <= liftedTop[index]; y++) {
                if (!level.getBlockState(mutable.set(x, y, z)).isAir()) {
                    continue;
                }
                for (int[] dir : NEIGHBOR_DIRS) {
                    int nx = x + dir[0];
                    int nz = z + dir[1];
                    BlockState there = level.getBlockState(mutable.set(nx, y, nz));
                    if (!isReplaceableWater(there, flowingWater)) {
                        continue;
                    }
                    ColumnPlan plan = engine.plan(nx, nz);
                    // Water that belongs to this river's channel, an alternative channel, a lake
                    // or an ocean or river biome stays as it is. Only stray water gets walled off.
                    if (plan != ColumnPlan.NONE && plan.inCorridor() && plan.inChannel()) {
                        continue;
                    }
                    ColumnPlan alt = engine.altPlan(nx, nz);
                    if (alt != null && alt.inChannel()) {
                        continue;
                    }
                    if (findLake(engine, nx, nz) != null || isForeignBiome(level, biomes, biomeMemo, nx, y, nz)) {
                        continue;
                    }

                    int lx = nx - chunkX;
                    int lz = nz - chunkZ;
                    boolean inChunk = lx >= 0 && lx < 16 && lz >= 0 && lz < 16;
                    // Neighbours inside the chunk use the cached surface. Ones outside read the
                    // heightmap, where height minus one is the top block.
                    int topLin = inChunk ? surfaceHeights[lx * 16 + lz] : level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, nx, nz) - 1;
                    BlockState surface = inChunk
                            ? surfaceStates[lx * 16 + lz]
                            : getStateAboveFloor(level, nx, nz, topLin, minY);
                    // bedBase climbs through the neighbour's water column, up to 24 blocks.
                    // bedBase - y is that column's depth, which picks how far down to sample the
                    // seal material.
                    int bedBase = y;
                    while (bedBase + 1 <= maxY && bedBase - y < 24
                            && isReplaceableWater(level.getBlockState(mutable.set(nx, bedBase + 1, nz)), flowingWater)) {
                        bedBase++;
                    }
                    // Fallback chain: material from under the neighbour's surface, then its
                    // surface block, then this column's surface, then dirt. Each must be a full,
                    // occluding, fluid-free block, so the seal is always solid.
                    BlockState seal = getStateBelowOrFallback(level, nx, nz, topLin, bedBase - y, surface, minY);
                    if (!isSolidSupport(level, mutable, nx, y, nz, seal)) {
                        seal = surface;
                    }
                    if (!isSolidSupport(level, mutable, nx, y, nz, seal)) {
                        seal = surfaceStates[index];
                    }
                    if (!isSolidSupport(level, mutable, nx, y, nz, seal)) {
                        seal = Blocks.DIRT.defaultBlockState();
                    }
                    placeCarvedBlock(level, mutable, nx, y, nz, seal, minY);
                    if (isWithinTrace(nx, nz)) {
                        logCarveTrace(nx, nz, "FOREIGN-SEAL y=" + y + " was=" + there + " -> " + seal
                                + " (edge of the cut at " + x + "," + z + ")");
                    }
                }
            }
        }
    }

    /** Water that isn't our own stream water block; any water counts when the stream uses vanilla water. */
    private static boolean isReplaceableWater(BlockState state, BlockState flowingWater) {
        if (!state.getFluidState().is(FluidTags.WATER)) {
            return false;
        }
        // Stream water drawn with the vanilla block can't be told apart from foreign water. In
        // that case every water block is treated as replaceable.
        return flowingWater.is(Blocks.WATER) || !state.is(flowingWater.getBlock());
    }

    /** True where the classifier flags the column, or the biome at this spot is an ocean or a river. */
    private static boolean isForeignBiome(WorldGenLevel level, RiverFlowField.BiomeClass biomes, QuartBiomeMemo biomeMemo, int x, int y, int z) {
        // Any non-zero class from the river flow classifier counts as foreign, whatever the biome
        // tags say.
        if (biomes.classify(x, z) != 0) {
            return true;
        }
        Holder<Biome> biome = biomeMemo.get(level, x, y, z);
        return biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER);
    }

    private static boolean isSolidSupport(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int y, int z, BlockState state) {
        return state != null
                && !state.isAir()
                && state.getFluidState().isEmpty()
                && state.canOcclude()
                && state.isCollisionShapeFullBlock(level, mutable.set(x, y, z));
    }

    /**
     * Schedules fluid ticks for the water in the four columns beside (x, z), from
     * {@code fromY} (at least {@code floorY + 1}) up to {@code toY}.
     */
    private static void scheduleWaterTicks(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int z, int fromY, int toY, int floorY) {
        int lo = Math.max(fromY, floorY + 1);
        for (int[] dir : NEIGHBOR_DIRS) {
            int nx = x + dir[0];
            // Only blocks already holding water get a tick. Rows below floorY + 1 are never
            // scheduled.
            int nz = z + dir[1];
            for (int y = lo; y <= toY; y++) {
                mutable.set(nx, y, nz);
                if (level.getBlockState(mutable).getFluidState().is(FluidTags.WATER)) {
                    // Position-seeded delay of 5 to 24 ticks.
                    level.scheduleTick(new BlockPos(nx, y, nz), Fluids.WATER,
                            5 + Math.floorMod(Mth.getSeed(nx, y, nz), 20));
                }
            }
        }
    }

    /** The water surface's flow direction in 45° steps, 0 along +X around to 7, or 8 when nearly still. */
    private static int flowDirectionIndex(ColumnPlan plan) {
        double vx = plan.fluidFlowDirX();
        double vz = plan.fluidFlowDirZ();
        // Flow slower than 0.5 counts as still and gets index 8.
        if (Math.sqrt(vx * vx + vz * vz) < 0.5) {
            return 8;
        }
        int oct = (int) Math.round(Math.atan2(plan.fluidFlowDirZ(), plan.fluidFlowDirX()) / (Math.PI / 4.0));
        // atan2 rounds to an octant from -4 to 4. The fold maps both ends to 4 and negatives
        // upward, so flow along -Z (octant -2) gives 6 and flow along +Z gives 2.
        return ((oct % 8) + 8) % 8;
    }

    private static boolean isOpenAir(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int y, int z) {
        // Only the four sides are checked, not the block itself.
        return level.getBlockState(mutable.set(x + 1, y, z)).isAir()
                && level.getBlockState(mutable.set(x - 1, y, z)).isAir()
                && level.getBlockState(mutable.set(x, y, z + 1)).isAir()
                && level.getBlockState(mutable.set(x, y, z - 1)).isAir();
    }

    /** True if a solid block sits directly below or beside, so the face isn't a sheer drop. */
    private static boolean hasSupportNearby(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int y, int z, int natural) {
        // Ground below natural is not counted as support.
        if (y - 1 >= natural) {
            BlockState below = level.getBlockState(mutable.set(x, y - 1, z));
            if (!below.isAir() && below.getFluidState().isEmpty()) {
                return true;
            }
        }
        return isSolidAt(level, mutable, x + 1, y, z)
                || isSolidAt(level, mutable, x - 1, y, z)
                || isSolidAt(level, mutable, x, y, z + 1)
                || isSolidAt(level, mutable, x, y, z - 1);
    }

    private static boolean isSolidAt(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int y, int z) {
        BlockState state = level.getBlockState(mutable.set(x, y, z));
        return !state.isAir() && state.getFluidState().isEmpty();
    }

    private static void placeCarvedBlock(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int y, int z, BlockState state, int minY) {
        if (state.getBlock() instanceof FallingBlock) {
            int floorY = y - 1;
            if (floorY >= minY) {
                mutable.set(x, floorY, z);
                BlockState below = level.getBlockState(mutable);
                // The stone also replaces fluid standing below. Nothing is placed under minY.
                if (below.isAir() || !below.getFluidState().isEmpty()) {
                    // A falling block gets stone to rest on.
                    level.setBlock(mutable, Blocks.STONE.defaultBlockState(), 2);
                }
            }
        }
        mutable.set(x, y, z);
        level.setBlock(mutable, state, 2);
    }

    private static void carveColumnDefault(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int z, int fromY, int bedY, int surfaceY, int minY) {
        carveColumn(level, mutable, x, z, fromY, bedY, surfaceY, minY, null);
    }

    private static void carveColumn(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int z, int fromY, int bedY, int surfaceY, int minY, BlockState portalBlock) {
        // A solid, fluid-free portalBlock fills the column. Otherwise the fill comes from the
        // ground above the column's floor. carveColumnDefault always takes the second path.
        BlockState fill = portalBlock != null && !portalBlock.isAir() && portalBlock.getFluidState().isEmpty()
                ? portalBlock
                : getStateAboveFloor(level, x, z, surfaceY, minY);
        // The range starts no lower than minY. When fromY is above bedY the column holds only
        // bedY.
        int top = Math.max(minY, Math.min(fromY, bedY));
        if (isWithinTrace(x, z)) {
            mutable.set(x, Math.max(minY, top - 1), z);
            BlockState floor = level.getBlockState(mutable);
            if (floor.isAir() || !floor.getFluidState().isEmpty()) {
                logCarveTrace(x, z, "CUP void below floor: hanging funnel from " + top + " to bed " + bedY);
            }
        }
        for (int y = top; y <= bedY; y++) {
            mutable.set(x, y, z);
            BlockState cleared = level.getBlockState(mutable);
            // Blocks holding fluid or that can't be replaced are kept. Only air or cleared cells
            // get the fill.
            if (carveAirAt(level, mutable, cleared)) {
                placeCarvedBlock(level, mutable, x, y, z, fill, minY);
            }
        }
    }

    private static BlockState findBankBlock(WorldGenLevel level, int x, int z, int surfaceY, int naturalY, BlockState portalBlock) {
        for (int[] dir : CARDINAL_DIRS2) {
            int nx = x + dir[0];
            int nz = z + dir[1];
            int neighborY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, nx, nz) - 1;
            // Takes the first cardinal neighbour whose top block is at or above both heights and
            // occludes. If none qualifies, it falls back to portalBlock.
            if (neighborY < surfaceY || neighborY < naturalY) {
                continue;
            }
            BlockState neighborState = level.getBlockState(new BlockPos(nx, neighborY, nz));
            if (!neighborState.isAir() && neighborState.getFluidState().isEmpty() && neighborState.canOcclude()) {
                return neighborState;
            }
        }
        return portalBlock;
    }

    private static void carveDownwardBank(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int y, int z, BlockState top, BlockState fill, int minY) {
        if (y < minY || fill == null) {
            return;
        }
        mutable.set(x, y, z);
        BlockState exposed = level.getBlockState(mutable);
        // Air, fluid and bedrock are left as they are, and nothing is placed.
        if (exposed.isAir() || !exposed.getFluidState().isEmpty() || exposed.is(Blocks.BEDROCK)) {
            return;
        }
        // Without an explicit top, the shell copies a neighbour's bank block. Here y and minY are
        // the heights it compares against.
        BlockState shell = top != null ? top : findBankBlock(level, x, z, y, minY, fill);
        placeCarvedBlock(level, mutable, x, y, z, shell, minY);
        int lowest = y;
        // Fills at most three blocks under the shell, stopping at air, fluid, bedrock or minY.
        for (int belowY = y - 1; belowY > y - 4 && belowY >= minY; belowY--) {
            mutable.set(x, belowY, z);
            BlockState below = level.getBlockState(mutable);
            if (below.isAir() || !below.getFluidState().isEmpty() || below.is(Blocks.BEDROCK)) {
                break;
            }
            placeCarvedBlock(level, mutable, x, belowY, z, fill, minY);
            lowest = belowY;
        }
        replaceSoilBlock(level, mutable, x, lowest - 1, z, fill, minY);
    }

}
