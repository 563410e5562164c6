package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.config.HydraulicGeometry;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.river.Lake;
import dev.pritavan.platform.Services;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class RiverCarverFeature extends Feature<NoneFeatureConfiguration> {

    private static final boolean DEBUG = false;
    private static final double BANK_BLEND = 0.15D;
    private static final double UNIT_SCALE = 1.0D;
    private static final int CHUNK_SIZE = 16;
    private static final int BANK_WIDTH = 4;
    private static final double channelMargin = 3.0D;
    private static final int EDGE_SPAN = 3;
    private static final int maxDepth = 6;
    private static final int APRON_WIDTH = 4;
    // Trace target parsed from the system property: x, z, radius.
    private static final int[] angleTable = parseCarveTrace();
    // Trace target set at runtime; takes precedence over the property.
    private static volatile int[] cachedAngles = null;

    /**
     * Eight directions starting at +x, with each entry 45 degrees from the previous one.
     */
    private static final int[] RING_DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] RING_DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    private static final boolean deferSeam = Boolean.getBoolean("pritavan.deferseam");
    // Per dimension: packed chunk position -> seam caps waiting to be applied.
    private static final Map<ResourceKey<Level>, Map<Long, int[]>> columnsByLevel = new ConcurrentHashMap<>();

    private static int[] parseCarveTrace() {
        String property = System.getProperty("pritavan.carvetrace");
        if (property == null || property.isBlank()) {
            return null;
        }
        // A missing or unparsable part makes the whole trace null. The radius defaults to 24.
        try {
            String[] parts = property.split(",");
            return new int[]{
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 24};
        } catch (Exception e) {
            return null;
        }
    }

    private static void logWaterMap(ServerLevel level, BlockPos center, int radiusChunks) {
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) {
            return;
        }
        // Shift binds looser than minus, so the start is the chunk-aligned corner radiusChunks
        // chunks away.
        int startX = (center.getX() >> 4) - radiusChunks << 4;
        int startZ = (center.getZ() >> 4) - radiusChunks << 4;
        int size = (radiusChunks * 2 + 1) * 16;

        TreeMap<Integer, Integer> histogram = new TreeMap<>();
        StringBuilder sampleOffsets = new StringBuilder();
        int orphans = 0;
        int expectedDry = 0;

        Constants.LOG.info("[SR-WATERMAP] ==== attribution around ({},{}) r={} chunks, plate {} ====",
                center.getX(), center.getZ(), radiusChunks, engine.plateAt(center.getX(), center.getZ()));

        for (int dz = 0; dz < size; dz++) {
            StringBuilder row = new StringBuilder();
            for (int dx = 0; dx < size; dx++) {
                if (dx > 0 && (dx & 15) == 0) {
                    row.append('|');
                }
                int x = startX + dx;
                int z = startZ + dz;
                int motion = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
                // A column counts as wet when the motion-blocking top lies above the ocean-floor
                // top.
                boolean wet = motion > floor;

                ColumnPlan plan = engine.planLean(x, z);
                boolean carved = plan != ColumnPlan.NONE && plan.inChannel();
                boolean nearChannel = plan != ColumnPlan.NONE && !carved && wet
                        && Math.abs(motion - plan.waterSurfaceY()) <= 2;
                Lake lake = engine.lakeAt(x, z);
                Lake nearby = engine.lakeNear(x, z, 2);
                // Marks a column that lies within 2 blocks of a lake that digs nothing but whose
                // level is above the floor here.
                boolean sneakHole = nearby != null && nearby.digDepth() == 0 && (floor + 1) < nearby.level();

                char glyph;
                // Glyphs: S carved water, L lake, l shallow lake edge, c water within 2 of a
                // planned surface, O unexplained water, m carved or expected but dry, '.' dry.
                if (wet) {
                    if (carved) {
                        glyph = 'S';
                    } else if (lake != null) {
                        glyph = 'L';
                    } else if (sneakHole) {
                        glyph = 'l';
                    } else if (nearChannel) {
                        glyph = 'c';
                    } else {
                        glyph = 'O';
                        orphans++;
                        histogram.merge(motion, 1, Integer::sum);
                        // Keeps the sample list to roughly 600 characters.
                        if (sampleOffsets.length() < 600) {
                            sampleOffsets.append(String.format(" (%d,%d,%d)", x, motion, z));
                        }
                    }
                } else if (carved || sneakHole) {
                    glyph = 'm';
                    expectedDry++;
                } else {
                    glyph = '.';
                }
                row.append(glyph);
            }
            Constants.LOG.info("[SR-WATERMAP] {}", row);
            if ((dz & 15) == 15 && dz < size - 1) {
                // The row length is size plus 2 * radiusChunks '|' separators, so the dashes match
                // it.
                Constants.LOG.info("[SR-WATERMAP] {}", "-".repeat(size + radiusChunks * 2));
            }
        }
        Constants.LOG.info("[SR-WATERMAP] orphans={} (levels {}), expected-but-dry={}; orphan samples:{}",
                orphans, histogram, expectedDry, sampleOffsets);
    }

    public static void armTraceOverride(int x, int z, int radiusChunks) {
        cachedAngles = new int[]{x, z, radiusChunks};
    }

    public static void waterMap(ServerLevel level, BlockPos center, int radiusChunks) {
        logWaterMap(level, center, radiusChunks);
    }

    private static boolean isTracedColumn(int x, int z) {
        int[] trace = cachedAngles != null ? cachedAngles : angleTable;
        return trace != null && x == trace[0] && z == trace[1];
    }

    private static void logStack(int x, int z, String message) {
        Constants.LOG.info("[SR-STACK] ({},{}) {}", x, z, message);
    }

    /**
     * Returns after unchanged, so a call can wrap an assignment. It logs only for the traced
     * column, and only when the value changes.
     */
    private static int traceValue(int x, int z, String name, int before, int after) {
        if (isTracedColumn(x, z) && before != after) {
            logStack(x, z, "  " + name + ": " + before + " -> " + after);
        }
        return after;
    }

    public static int[] activeCarveTrace() {
        return cachedAngles != null ? cachedAngles : angleTable;
    }

    private static boolean isWithinTrace(int x, int z) {
        int[] trace = cachedAngles != null ? cachedAngles : angleTable;
        // Matches a square of half-side trace[2] around the trace target.
        return trace != null && Math.abs(x - trace[0]) <= trace[2] && Math.abs(z - trace[1]) <= trace[2];
    }

    private static void logCarveTrace(int x, int z, String message) {
        Constants.LOG.info("[SR-CARVETRACE] ({},{}) {}", x, z, message);
    }

    /**
     * Samples 16 points, at distances 2 and 4 in each of the eight ring directions; the column
     * itself is not sampled. Returns Integer.MIN_VALUE when no lake is found.
     */
    public static int adjacentCoveringLakeLevel(RiverEngine engine, int x, int z) {
        int highest = Integer.MIN_VALUE;
        for (int dir = 0; dir < 8; dir++) {
            for (int span = 2; span <= 4; span += 2) {
                Lake lake = engine.lakeAt(x + RING_DX[dir] * span, z + RING_DZ[dir] * span);
                if (lake != null && lake.level() > highest) {
                    highest = lake.level();
                }
            }
        }
        return highest;
    }

    // Mixes the coordinates into a uniform value in [0, 1).
    private static double hash2(int x, int z) {
        long h = x * -7046029254386353131L ^ z * -4417276706812531889L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= h >>> 31;
        // The top 53 bits scaled by 2^-53 give a value in [0, 1).
        return (h >>> 11) * (1.0D / (1L << 53));
    }

    // Smoothstep-interpolated value noise on a grid of the given cell size.
    private static double valueNoise(int x, int z, int scale) {
        // floorDiv keeps negative coordinates in the correct cell. For example, x = -1 with scale
        // 8 gives cell -1 and fraction 0.875.
        int cx = Math.floorDiv(x, scale);
        int cz = Math.floorDiv(z, scale);
        double fx = (x - cx * scale) / (double) scale;
        double fz = (z - cz * scale) / (double) scale;
        fx = fx * fx * (3.0D - 2.0D * fx);
        fz = fz * fz * (3.0D - 2.0D * fz);
        double a = hash2(cx, cz);
        double b = hash2(cx + 1, cz);
        double c = hash2(cx, cz + 1);
        double d = hash2(cx + 1, cz + 1);
        // Bilinear blend of the four corner hashes, using the smoothed fractions.
        return a + (b - a) * fx + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    static double altitudeOverlap(RiverEngine engine, int x, int z) {
        ColumnPlan plan = engine.altPlan(x, z);
        return ChannelBed.overlapFactor(plan);
    }

    public static double braidOverlapPublic(RiverEngine engine, int x, int z) {
        return altitudeOverlap(engine, x, z);
    }

    static double blockCohesion(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        BlockState state = level.getBlockState(pos.set(x, y, z));
        return blockStateCohesion(state);
    }

    public static double blockStateCohesion(BlockState state) {
        if (!state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
            return 1.0D;
        }
        double hardness = state.getBlock().defaultDestroyTime();
        // Shovel-mineable blocks map hardness to cohesion linearly. For example, 0.5 gives 0, 0.6
        // gives 0.16, and 1.125 or more gives 1. All other blocks give 1.
        return Mth.clamp((hardness - 0.5D) * 1.6D, 0.0D, 1.0D);
    }

    static double effectiveCohesion(WorldGenLevel level, BankEnv env, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        return Math.min(env.cohesion(), blockCohesion(level, pos, x, y, z));
    }

    public static double effectiveCohesionPublic(WorldGenLevel level, BankEnv env, int x, int y, int z) {
        return effectiveCohesion(level, env, new BlockPos.MutableBlockPos(), x, y, z);
    }

    static BankEnv bankEnvAt(WorldGenLevel level, int x, int z, int surfaceY, Map<Long, BankEnv> cache, StreamsConfig config) {
        HydraulicGeometry geometry = config.hydraulics();
        // FIRM is returned without touching the cache when the bed is not shaped.
        if (geometry == null || !geometry.shapesBed()) {
            return BankEnv.FIRM;
        }
        // Cached per biome quart (4x4 columns).
        long key = ((long) (x >> 2) << 32) ^ ((z >> 2) & 0xFFFFFFFFL);
        BankEnv cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        Holder<Biome> biome = level.getUncachedNoiseBiome(x >> 2, surfaceY >> 2, z >> 2);
        // Temperature 0.5 or above gives 0, 0.25 gives 0.5, and 0 or below gives 1.
        double cold = Mth.clamp((0.5D - biome.value().getBaseTemperature()) / 0.5D, 0.0D, 1.0D);
        BankEnv entry = new BankEnv(bankCohesion(level, biome), Services.PLATFORM.biomeWetness(biome), cold);
        cache.put(key, entry);
        return entry;
    }

    static double cohesionAt(WorldGenLevel level, int x, int z, int surfaceY, Map<Long, BankEnv> cache, StreamsConfig config) {
        return bankEnvAt(level, x, z, surfaceY, cache, config).cohesion();
    }

    private static double hash3(int x, int y, int z) {
        long h = x * -7046029254386353131L ^ y * -4417276706812531889L ^ z * 1609587929392839161L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= h >>> 31;
        return (h >>> 11) * (1.0D / (1L << 53));
    }

    private static void replaceAdjacentSnow(WorldGenLevel level, BlockPos.MutableBlockPos pos,
                                             int x, int y, int z, BlockState water) {
        for (int dir = 0; dir < 4; dir++) {
            BlockState neighbour = level.getBlockState(pos.set(x + (dir == 0 ? 1 : dir == 1 ? -1 : 0),
                    y, z + (dir == 2 ? 1 : dir == 3 ? -1 : 0)));
            // Only snow layers that are not full blocks are replaced. Flag 2 sends the change to
            // clients without neighbour updates.
            if (neighbour.is(Blocks.SNOW) && !neighbour.isCollisionShapeFullBlock(level, pos)) {
                level.setBlock(pos, water, 2);
            }
        }
    }

    /**
     * sealCap is indexed as x * 16 + z within the chunk, and Integer.MIN_VALUE means the column
     * has no cap. Each capped column tries to flood its uncapped 4-neighbours at its own cap
     * height.
     */
    private static void fillPockets(WorldGenLevel level, BlockPos.MutableBlockPos pos, int[] sealCap,
                                     int baseX, int baseZ, int minY, BlockState water) {
        boolean anySeal = false;
        for (int cap : sealCap) {
            if (cap != Integer.MIN_VALUE) {
                anySeal = true;
                break;
            }
        }
        if (!anySeal) {
            return;
        }

        boolean[] handled = new boolean[256];
        for (int index = 0; index < 256; index++) {
            if (sealCap[index] == Integer.MIN_VALUE) {
                continue;
            }
            int surfaceY = sealCap[index];
            for (int dir = 0; dir < 4; dir++) {
                int neighbour = neighborIndex(index, dir);
                if (neighbour < 0 || handled[neighbour] || sealCap[neighbour] != Integer.MIN_VALUE) {
                    continue;
                }

                floodFillCarve(level, pos, neighbour, surfaceY, handled, baseX, baseZ, minY, water);
            }
        }
    }

    // Index of the 4-neighbour within the chunk, or -1 when it lies outside.
    private static int neighborIndex(int index, int dir) {
        // Index layout is x << 4 | z. Directions: 0 = +x, 1 = -x, 2 = +z, 3 = -z.
        int x = index >> 4;
        int z = index & 15;
        int nx = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
        int nz = z + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
        return (nx < 0 || nx > 15 || nz < 0 || nz > 15) ? -1 : (nx << 4) | nz;
    }

    /**
     * Walks the air cells at surfaceY that connect to start. Non-air cells act as walls and are
     * never added to the region. The fill only happens when the region stays inside this chunk,
     * holds at most 24 cells and has support under every cell. Any cell whose neighbour lies
     * outside the chunk marks the region as open.
     */
    private static void floodFillCarve(WorldGenLevel level, BlockPos.MutableBlockPos pos, int start, int surfaceY,
                                        boolean[] handled, int baseX, int baseZ, int minY, BlockState water) {
        List<Integer> region = new ArrayList<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        boolean[] visited = new boolean[256];
        queue.add(start);
        visited[start] = true;
        boolean enclosed = true;

        while (!queue.isEmpty() && enclosed) {
            int index = queue.poll();
            int x = baseX + (index >> 4);
            int z = baseZ + (index & 15);
            if (!level.getBlockState(pos.set(x, surfaceY, z)).isAir()) {
                continue;
            }
            region.add(index);
            if (region.size() > 24
                    || !hasSolidBelow(level, pos, x, surfaceY, z, minY)) {
                enclosed = false;
                break;
            }
            for (int dir = 0; dir < 4; dir++) {
                int neighbour = neighborIndex(index, dir);
                if (neighbour < 0) {
                    enclosed = false;
                    break;
                }
                if (!visited[neighbour]) {
                    visited[neighbour] = true;
                    queue.add(neighbour);
                }
            }
        }
        // Cells are marked handled even when the region turns out open, so other capped columns
        // next to it do not flood it again.
        for (int cell : region) {
            handled[cell] = true;
        }
        if (!enclosed || region.isEmpty()) {
            return;
        }

        for (int cell : region) {
            int x = baseX + (cell >> 4);
            int z = baseZ + (cell & 15);

            // Each column is filled downward from surfaceY until the first non-air block, and
            // never at minY itself.
            for (int y = surfaceY; y > minY; y--) {
                pos.set(x, y, z);
                if (!level.getBlockState(pos).isAir()) {
                    break;
                }
                placeSealBlock(level, pos, water);
            }
        }
    }

    private static boolean hasSolidBelow(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z, int minY) {
        // Looks down at most maxDepth blocks and never below minY. Air and any block holding fluid
        // do not count as support, so water underneath does not close a pocket.
        for (int cur = y - 1; cur >= Math.max(minY, y - maxDepth); cur--) {
            BlockState support = level.getBlockState(pos.set(x, cur, z));
            if (!support.isAir() && support.getFluidState().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns Integer.MIN_VALUE when the terrain reaches maxY. Otherwise the result stays between
     * the water surface and the terrain surface. The bank slope is capped at EDGE_SPAN - 1 = 2,
     * and the bank width is at least 5.
     */
    private static int computeBankSurface(RiverEngine engine, WorldGenLevel level, ColumnPlan plan, int x, int z, int maxY) {
        int surface = terrainSurfaceY(level, x, z);
        if (surface == maxY) {
            return Integer.MIN_VALUE;
        }
        int c = plan.waterSurfaceY();
        double horizontal = plan.distance() - plan.width();
        double slope = Math.min(EDGE_SPAN - 1.0D, engine.config().bankSlope()
                + engine.config().bankSteepFactor() * Math.pow(plan.slope(), 0.8D));
        double ramp = bankProfile(c, horizontal, slope, plan.width(),
                Math.max(5.0D, plan.width() * engine.config().bankWidth()), surface);
        // The bank never sits lower than the blend fraction of the rise. For example, c = 62,
        // surface = 70 and bankBlend 0.25 keep it at 64 or above.
        ramp = Math.max(ramp, c + plan.bankBlend() * (surface - c));
        return Mth.clamp((int) Math.floor(ramp), c, Math.max(c, surface));
    }

    /**
     * The junction height never drops below the lower of the two water surfaces. For example, high
     * surface 66 and low 63 with distance - width = 4.5 gives rise floor((4.5 - 3) * 2) = 3, so
     * the result is max(63, 67 - 3) = 64.
     */
    private static int junctionSurfaceY(ColumnPlan a, ColumnPlan b) {
        ColumnPlan high = a.waterSurfaceY() >= b.waterSurfaceY() ? a : b;
        int levelY = Math.min(a.waterSurfaceY(), b.waterSurfaceY());
        double overhang = Math.max(0.0D, high.distance() - high.width());
        int rise = (int) Math.floor(Math.max(0.0D, overhang - channelMargin) * 2.0D);
        return Math.max(levelY, high.waterSurfaceY() + 1 - rise);
    }

    /**
     * Returns Integer.MAX_VALUE for columns inside the channel (margin <= 0). c is the lower of
     * water and surface, so the clamp bounds are always ordered.
     */
    private static int bankRampY(RiverEngine engine, ColumnPlan plan, int surfaceY, double slopeMargin) {
        double margin = plan.distance() - plan.width();
        if (margin <= 0.0D) {
            return Integer.MAX_VALUE;
        }
        int c = Math.min(plan.waterSurfaceY(), surfaceY);
        double slope = Math.min(EDGE_SPAN - 1.0D, engine.config().bankSlope()
                + engine.config().bankSteepFactor() * Math.pow(plan.slope(), 0.8D));
        double ramp = bankProfile(c, margin, slope, plan.width(),
                Math.max(5.0D, plan.width() * engine.config().bankWidth()), surfaceY);
        ramp = Math.max(ramp, c + plan.bankBlend() * (surfaceY - c));
        return Mth.clamp((int) Math.floor(ramp + slopeMargin), c, Math.max(c, surfaceY));
    }

    private static void recordDeferredSeam(WorldGenLevel level, int chunkX, int chunkZ, int[] seamCapY) {
        if (!deferSeam) {
            return;
        }
        boolean any = false;
        for (int cap : seamCapY) {
            // Only caps above zero count as pending work here.
            if (cap > 0) {
                any = true;
                break;
            }
        }
        if (!any) {
            return;
        }
        Map<Long, int[]> pending = columnsByLevel.computeIfAbsent(
                level.getLevel().dimension(), dim -> new ConcurrentHashMap<>());
        // ConcurrentHashMap iteration has no defined order, so the dropped entry is an arbitrary
        // one.
        if (pending.size() >= 2048) {
            // Drop one entry to keep the backlog bounded.
            Iterator<Long> iterator = pending.keySet().iterator();
            if (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
        // The caps are cloned so the caller may reuse its array.
        pending.put(((long) (chunkX >> 4) << 32) ^ ((chunkZ >> 4) & 0xFFFFFFFFL), seamCapY.clone());
    }

    public static void drainDeferredSeams(ServerLevel level) {
        if (!deferSeam) {
            return;
        }
        Map<Long, int[]> pending = columnsByLevel.get(level.dimension());
        if (pending == null || pending.isEmpty()) {
            return;
        }
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) {
            return;
        }
        int seamBudget = 2;
        Iterator<Map.Entry<Long, int[]>> entries = pending.entrySet().iterator();
        // At most two chunks are smoothed per call. Chunks that are no longer loaded are dropped
        // for good, while chunks whose neighbourhood is not ready stay queued for a later call.
        while (entries.hasNext() && seamBudget > 0) {
            Map.Entry<Long, int[]> entry = entries.next();
            long packed = entry.getKey();
            // The high 32 bits hold X and the low 32 bits hold Z; the int cast keeps the low half.
            int chunkX = (int) (packed >> 32);
            int chunkZ = (int) packed;
            int originX = chunkX << 4;
            int originZ = chunkZ << 4;
            if (!level.hasChunk(chunkX, chunkZ)) {
                entries.remove();
                continue;
            }

            // Wait until the chunk and all eight neighbours are ready.
            boolean ready = true;
            // Checks the chunk and its eight neighbours before the seam is smoothed.
            for (int ring = -1; ring <= 1 && ready; ring++) {
                for (int phase = -1; phase <= 1 && ready; phase++) {
                    ready = isFeaturesReached(level, originX + ring * 16, originZ + phase * 16);
                }
            }
            if (!ready) {
                continue;
            }
            entries.remove();
            int minY = level.getMinBuildHeight();
            int maxY = level.getMaxBuildHeight() - 1;
            int[] seamSurface = new int[256];
            ColumnPlan[] seamPlans = new ColumnPlan[256];
            BlockState[] seamBelow = new BlockState[256];
            BlockState[] seamAbove = new BlockState[256];
            Arrays.fill(new int[256], Integer.MAX_VALUE);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int index = x * 16 + z;
                    seamSurface[index] = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, originX + x, originZ + z) - 1;
                    seamPlans[index] = engine.plan(originX + x, originZ + z);
                    seamBelow[index] = getCachedState(originX + x, originZ + z, 0);
                    seamAbove[index] = getCachedState(originX + x, originZ + z, 256);
                }
            }
            smoothBanks(level, engine, originX, originZ, seamSurface, new boolean[256], seamBelow, seamAbove,
                    entry.getValue(), seamPlans, minY, maxY);
            seamBudget--;
        }
    }

    public static void forgetDeferredSeams(ServerLevel level) {
        columnsByLevel.remove(level.dimension());
    }

    record BankEnv(double cohesion, double wetness, double cold) {
        /**
         * The fallback used when hydraulics do not shape the bed.
         */
        static final BankEnv FIRM = new BankEnv(1.0D, 0.5D, 0.0D);
    }
}
