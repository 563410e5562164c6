package dev.pritavan.worldgen;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.river.Lake;
import dev.pritavan.worldgen.bank.BankRing;
import dev.pritavan.worldgen.bank.BankStyle;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.Mth;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class RiverCarverFeature extends Feature<NoneFeatureConfiguration> {
    private static final boolean DEBUG = false;

    private static final double BANK_BLEND = 0.15;

    private static final double UNIT_SCALE = 1.0;

    private static final int CHUNK_SIZE = 16;

    private static final int APRON_WIDTH = 4;

    record BankEnv(double cohesion, double wetness, double cold) {
        static final BankEnv FIRM = new BankEnv(1.0, 0.5, 0.0);
    }

    private static int sampleSurfaceY(
            WorldGenLevel level,
            int originX,
            int originZ,
            int[] surfaces,
            int x,
            int z) {
        int relX = x - originX;
        int relZ = z - originZ;
        // Inside this chunk, the precomputed surfaces are read using the layout relX * 16 + relZ.
        // Outside it, the worldgen heightmap minus one gives the top block.
        if (relX >= 0 && relX < CHUNK_SIZE && relZ >= 0 && relZ < CHUNK_SIZE) {
            return surfaces[relX * CHUNK_SIZE + relZ];
        }
        return level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
    }

    private static Lake findLake(RiverEngine engine, int x, int z) {
        // The wetting lookup takes precedence. A lake that merely contains the column counts only
        // when its digDepth is positive.
        Lake flooded = engine.lakeWetting(x, z, 2);
        if (flooded != null) {
            return flooded;
        }
        Lake inside = engine.lakeAt(x, z);
        return (inside != null && inside.digDepth() > 0) ? inside : null;
    }

    public static boolean inLakeWater(RiverEngine engine, int x, int z) {
        return findLake(engine, x, z) != null;
    }

    private static void fillColumnWater(
            WorldGenLevel level,
            RiverEngine engine,
            int originX,
            int originZ,
            int dx,
            int dz,
            int fgSize,
            int[] surfaces,
            boolean[] inWater,
            boolean[] surfaceSet,
            boolean[] hasTrees,
            int minBuildY) {
        // The grid has a margin of two columns on each side, so dx and dz start at -2. For
        // example, dx = -2, dz = -2 maps to index 0, and dx = 0, dz = 0 maps to 2 * fgSize + 2.
        int idx = (dx + 2) * fgSize + (dz + 2);
        // Columns still holding minBuildY have not been resolved yet.
        if (surfaces[idx] != minBuildY) {
            return;
        }
        int x = originX + dx;
        int z = originZ + dz;
        try {
            ColumnPlan plan = engine.plan(x, z);

            // Sources are checked in priority order: river channel water, then lake water, then
            // terrain that has already reached the feature stage, then the corridor, then plain
            // heightmaps. Water columns store the water surface, not the ground.
            if (plan != null && plan != ColumnPlan.NONE && plan.inChannel()) {
                inWater[idx] = true;
                surfaces[idx] = plan.waterSurfaceY();
                return;
            }

            Lake lake = findLake(engine, x, z);
            if (lake != null) {
                inWater[idx] = true;
                surfaces[idx] = lake.level();
                return;
            }

            if (isFeaturesReached(level, x, z)) {
                surfaceSet[idx] = true;
                hasTrees[idx] = isFeaturesOnly(level, x, z);
                // The lower of the two heightmaps, minus one, is the topmost block that is neither
                // above water nor leaf canopy.
                int surfaceY =
                        Math.min(
                                        level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z),
                                        level.getHeight(
                                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z))
                                - 1;
                BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
                // This walks down past logs, leaves and air for at most 48 blocks, never below
                // minBuildY. surfaceY ends on the first other block or at the limit.
                for (int i = 0; i < 48 && surfaceY > minBuildY; i++, surfaceY--) {
                    scan.set(x, surfaceY, z);
                    BlockState state = level.getBlockState(scan);
                    if (!state.is(net.minecraft.tags.BlockTags.LOGS)
                            && !state.is(net.minecraft.tags.BlockTags.LEAVES)
                            && !state.isAir()) {
                        break;
                    }
                }
                surfaces[idx] = surfaceY;
                return;
            }

            // If the corridor height cannot be resolved, the column keeps minBuildY and surfaceSet
            // stays false, so it still counts as unresolved.
            if (plan != null && plan != ColumnPlan.NONE && plan.inCorridor()) {
                int corridor = corridorSurfaceY(engine, level, plan, x, z, minBuildY);
                if (corridor != Integer.MIN_VALUE) {
                    surfaces[idx] = corridor;
                    surfaceSet[idx] = true;
                }
                return;
            }

            surfaces[idx] =
                    Math.min(
                                    level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z),
                                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z))
                            - 1;
            surfaceSet[idx] = true;
        } catch (RuntimeException ignored) {

        }
    }

    private static boolean hasTreeColumn(
            WorldGenLevel region, BlockPos.MutableBlockPos pos, int x, int z, int yMin, int yMax) {
        for (int y = yMin; y <= yMax; y++) {
            BlockState state = region.getBlockState(pos.set(x, y, z));
            if (state.is(net.minecraft.tags.BlockTags.LOGS)
                    || state.is(net.minecraft.tags.BlockTags.LEAVES)) {
                return true;
            }
        }
        return false;
    }

    private static int terrainSurfaceY(WorldGenLevel level, int x, int z) {
        return Math.min(
                        level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z),
                        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z))
                - 1;
    }

    private static BankRing.Metrics buildBankMetrics(
            ColumnPlan plan, StreamsConfig config, boolean inLake) {
        double width = plan.width();
        double reach = 2.0 * width;
        double flow = clamp01(plan.slope());
        // The 1.0e-6 floor keeps a zero maxWidth from dividing by zero.
        double stage = clamp01(width / Math.max(1.0e-6, config.maxWidth()));
        double velocity = clamp01(plan.speed() / 2.0);
        double curvature = 0.0;
        BankRing.Side side = null;
        if (plan.hasLateral()) {
            curvature = clamp01(Math.abs(plan.curvature()) / 0.7);
            // A side is chosen only for clearly lateral positions on a curve. The same sign of
            // lateral and curvature means the inner bank.
            if (plan.curvature() != 0.0 && Math.abs(plan.lateral()) > 0.3) {
                side = plan.lateral() * plan.curvature() > 0.0
                        ? BankRing.Side.INNER
                        : BankRing.Side.OUTER;
            }
        }
        // Distances are normalised against 16 * max(1, 2 * width). With width 3 the threshold is
        // 96, so an outlet 48 blocks away gives lake = 0.5. Double.MAX_VALUE means there is no
        // outlet or junction, which reads as 1.0.
        double threshold = CHUNK_SIZE * Math.max(1.0, reach);
        double lake =
                plan.distToOutlet() >= Double.MAX_VALUE
                        ? 1.0
                        : clamp01(plan.distToOutlet() / threshold);
        double waterfall =
                plan.distToJunction() >= Double.MAX_VALUE
                        ? 1.0
                        : clamp01(plan.distToJunction() / threshold);
        double rift = clamp01(plan.flatRun() / 96.0);
        return new BankRing.Metrics(flow, stage, velocity, curvature, lake, waterfall, rift, side, inLake);
    }

    private static double clamp01(double value) {
        // NaN fails both comparisons, so it needs its own check. Without it, NaN would be returned
        // unchanged instead of 0.
        if (value <= 0.0 || Double.isNaN(value)) {
            return 0.0;
        }
        return value >= 1.0 ? 1.0 : value;
    }

    private static int resolveSurfaceY(
            WorldGenLevel level, RiverEngine engine, int originX, int originZ, int x, int z, int minBuildY) {
        int relX = x - originX;
        int relZ = z - originZ;
        boolean inApron = relX < 0 || relX >= CHUNK_SIZE || relZ < 0 || relZ >= CHUNK_SIZE;

        // Apron columns in chunks that have not yet reached FEATURES take their height from the
        // lean plan: the bed in the channel, otherwise the corridor surface. Every other case
        // falls back to the OCEAN_FLOOR heightmap.
        if (inApron && engine != null && !isFeaturesReached(level, x, z)) {

            ColumnPlan plan = engine.planLean(x, z);
            if (plan != ColumnPlan.NONE && plan.inCorridor()) {
                if (plan.inChannel()) {
                    return plan.bedY();
                }
                int corridor = corridorSurfaceY(engine, level, plan, x, z, minBuildY);
                if (corridor != Integer.MIN_VALUE) {
                    return corridor;
                }
            }
        }
        return level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
    }

    private static boolean isFeaturesReached(WorldGenLevel level, int x, int z) {
        ChunkAccess chunk =
                level.getChunk(x >> 4, z >> 4, ChunkStatus.EMPTY, false);
        if (chunk == null) {
            return false;
        }
        return chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES);
    }

    private static boolean isFeaturesOnly(WorldGenLevel level, int x, int z) {
        ChunkAccess chunk =
                level.getChunk(x >> 4, z >> 4, ChunkStatus.EMPTY, false);
        if (chunk == null) {
            return false;
        }

        ChunkStatus status = chunk.getPersistedStatus();
        // True only in the window after FEATURES and before LIGHT.
        return status.isOrAfter(ChunkStatus.FEATURES) && !status.isOrAfter(ChunkStatus.LIGHT);
    }

    static List<BankStyle> registryBankStyles(WorldGenLevel level) {
        RegistryAccess access = level.registryAccess();
        if (cachedRegistryAccess != access) {
            List<BankStyle> table = new java.util.ArrayList<>();
            level.registryAccess()
                    .registry(BankStyle.REGISTRY_KEY)
                    .ifPresent(registry -> registry.forEach(table::add));
            // The list is written before the access it belongs to. Both fields are volatile, so a
            // thread that sees the new access also sees the new list rather than an older one.
            bankStyles = List.copyOf(table);
            cachedRegistryAccess = access;
        }
        return bankStyles;
    }

    private static volatile Object cachedRegistryAccess = null;
    private static volatile List<BankStyle> bankStyles = List.of();
    private static volatile Object cachedCohesionAccess = null;
    private static final ConcurrentHashMap<Holder<Biome>, Double> biomeCohesion = new ConcurrentHashMap<>();
    /**
     * This is read once when the class loads. The default "NaN" disables it, and a malformed value
     * throws while the class is initialising.
     */
    private static final double cohesionOverride =
            Double.parseDouble(System.getProperty("pritavan.cohesionOverride", "NaN"));

    public static double bankCohesion(WorldGenLevel level, Holder<Biome> biome) {
        if (!Double.isNaN(cohesionOverride)) {
            return Math.max(0.0, Math.min(1.0, cohesionOverride));
        }
        RegistryAccess access = level.registryAccess();
        // Cached cohesion values belong to one registry access and are dropped when a different
        // one appears.
        if (cachedCohesionAccess != access) {
            biomeCohesion.clear();
            cachedCohesionAccess = access;
        }
        Double cached = biomeCohesion.get(biome);
        if (cached != null) {
            return cached;
        }
        BankStyle style = pickStyle(
                dev.pritavan.worldgen.bank.BankStyleLoader.configStyles(),
                registryBankStyles(level),
                biome);
        double cohesion = style != null ? style.cohesionOr(biome) : BankStyle.cohesionOf(biome);

        // The average cohesion of the bed blocks caps the style's value. For example, bed blocks
        // at 0.4 and 0.8 average 0.6, so a style cohesion of 0.9 becomes 0.6.
        if (style != null && !style.bedBlocks().isEmpty()) {
            double floor = 0.0;
            for (BlockState state : style.bedBlocks()) {
                floor += blockStateCohesion(state);
            }
            cohesion = Math.min(cohesion, floor / style.bedBlocks().size());
        }
        biomeCohesion.put(biome, cohesion);
        return cohesion;
    }

    private static void paintBanks(
            WorldGenLevel level,
            RiverEngine engine,
            int originX,
            int originZ,
            int[] surfaces,
            int[] paintTops,
            boolean[] channelMask,
            BlockState[] channelBed,
            BlockState[] bankFloor,
            ColumnPlan[] plans,
            int[] lakeLevels,
            int minBuildY,
            int maxBuildY) {
        java.util.List<BankStyle> configTable =
                dev.pritavan.worldgen.bank.BankStyleLoader.configStyles();
        java.util.List<BankStyle> registryTable = registryBankStyles(level);
        if (configTable.isEmpty() && registryTable.isEmpty()) {
            return;
        }

        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        java.util.Map<Holder<Biome>, BankStyle> memo = new java.util.HashMap<>();
        QuartBiomeMemo quarts = new QuartBiomeMemo();
        java.util.Map<Holder<Biome>, BankEnv> envMemo = new java.util.HashMap<>();

        for (int lx = 0; lx < CHUNK_SIZE; lx++) {
            for (int lz = 0; lz < CHUNK_SIZE; lz++) {
                int x = originX + lx;
                int z = originZ + lz;
                int idx = lx * CHUNK_SIZE + lz;
                int topY = surfaces[idx];

                ColumnPlan plan = plans[idx];
                // Plans not filled in earlier are computed here.
                if (plan == null) {
                    plan = engine.plan(x, z);
                }
                boolean painted;
                int band;
                // Corridor columns are banded at the planned water surface and painted in river
                // mode. Other columns use their lake level, and columns with no lake are skipped.
                if (plan != ColumnPlan.NONE && plan.inCorridor()) {

                    band = plan.waterSurfaceY();
                    painted = false;
                } else {
                    int level0 = lakeLevels[idx];
                    // Integer.MIN_VALUE + 1 marks a lake level that has not been looked up yet.
                    if (level0 == Integer.MIN_VALUE + 1) {
                        Lake lake = findLake(engine, x, z);
                        level0 = lake == null ? Integer.MIN_VALUE : lake.level();
                    }
                    if (level0 == Integer.MIN_VALUE) {
                        continue;
                    }
                    band = level0;
                    painted = true;
                }

                BankEnv env = bankEnvAt(level, x, z, band, envMemo, engine.config());
                // Alluvium applies only to river channel columns whose computed bed depth is zero
                // or less. Alluvium also implies onBar.
                boolean alluvium =
                        !painted
                                && plan.inChannel()
                                && ChannelBed.bedDepth(
                                                plan,
                                                engine.config(),
                                                effectiveCohesion(level, env, scan, x, topY, z),
                                                env.wetness(),
                                                env.cold(),
                                                level.getSeed(),
                                                x,
                                                z,
                                                band,
                                                topY,
                                                treeAltitudeOverlap(engine, x, z))
                                        <= 0;
                boolean onBar =
                        alluvium
                                || (!painted
                                        && ChannelBed.onPointBar(
                                                plan, engine.config()));
                paintBankColumn(
                        level,
                        engine,
                        originX,
                        originZ,
                        scan,
                        x,
                        z,
                        topY,
                        paintTops[idx],
                        channelMask[idx],
                        channelBed[idx],
                        bankFloor[idx],
                        band,
                        !painted,
                        configTable,
                        registryTable,
                        memo,
                        quarts,
                        minBuildY,
                        maxBuildY,
                        "bank",
                        alluvium,
                        onBar,
                        plan);
            }
        }
    }

    private static void paintBankColumn(
            WorldGenLevel level,
            RiverEngine engine,
            int originX,
            int originZ,
            BlockPos.MutableBlockPos scan,
            int x,
            int z,
            int highY,
            int favorHigh,
            boolean inChannel,
            BlockState channelBed,
            BlockState bankFloor,
            int waterSurfaceY,
            boolean excludeWater,
            java.util.List<BankStyle> configTable,
            java.util.List<BankStyle> registryTable,
            java.util.Map<Holder<Biome>, BankStyle> memo,
            QuartBiomeMemo quarts,
            int minBuildY,
            int maxBuildY,
            String bankSource,
            boolean alluvium,
            boolean parY,
            ColumnPlan plan) {
        int bankY = Integer.MIN_VALUE;
        int start = Math.min(maxBuildY, highY);
        // The scan starts at min(maxBuildY, highY) and goes down to 24 below the lower of the
        // water surface and the start, but never to minBuildY. For example, highY 70 and water at
        // 63 scan from 70 down to 39. Air, fluids and non-occluding blocks are passed over.
        int floor = Math.max(minBuildY + 1, Math.min(waterSurfaceY, start) - 24);
        for (int y = start; y >= floor; y--) {
            scan.set(x, y, z);
            BlockState state = level.getBlockState(scan);
            if (state.isAir() || !state.getFluidState().isEmpty() || !state.canOcclude()) {
                continue;
            }
            bankY = y;
            break;
        }
        boolean emerged = false;
        // In river mode, "emerged" means the solid block found below the water line has fluid
        // directly above it.
        if (excludeWater && bankY != Integer.MIN_VALUE && bankY < waterSurfaceY && bankY < maxBuildY
                && bankY >= favorHigh) {
            scan.set(x, bankY + 1, z);
            emerged = !level.getBlockState(scan).getFluidState().isEmpty();
        }
        // In river mode, a column is left as it is when it is dry, outside the channel, not
        // alluvium, and at or above favorHigh.
        if (bankY == Integer.MIN_VALUE
                || (excludeWater && !alluvium && !inChannel && !emerged && bankY >= favorHigh)) {
            if (isWithinTrace(x, z)) {
                logCarveTrace(x, z, "SKIN-SKIP pass=" + bankSource
                        + " why=" + (bankY == Integer.MIN_VALUE ? "nosurface" : "notlowered")
                        + " surfaceY=" + bankY
                        + " scanTop=" + highY
                        + " pre=" + favorHigh
                        + " rebuilt=" + inChannel
                        + " ws=" + waterSurfaceY);
            }
            return;
        }

        scan.set(x, bankY, z);
        BlockState current = level.getBlockState(scan);
        // Bedrock is never repainted.
        if (current.is(Blocks.BEDROCK)) {
            if (isWithinTrace(x, z)) {
                logCarveTrace(x, z, "SKIN-SKIP pass=" + bankSource
                        + " why=bedrock"
                        + " surfaceY=" + bankY
                        + " scanTop=" + highY);
            }
            return;
        }

        // The biome sample point is shifted by a per-column hash. For a hash in [0, 1) the shift
        // is -2 to 2 on each axis.
        int jx = (int) (hash3(x, 0, z) * 5.0) - 2;
        int jz = (int) (hash3(z, 1, x) * 5.0) - 2;
        Holder<Biome> biome = quarts.get(level, x + jx, bankY, z + jz);

        // HashMap.computeIfAbsent stores nothing for a null result, so biomes with no style are
        // looked up again each time.
        BankStyle style = memo.computeIfAbsent(
                biome, key -> pickStyle(configTable, registryTable, key));
        if (style == null || !style.enabled()) {
            if (isWithinTrace(x, z)) {
                logCarveTrace(x, z, "SKIN-SKIP pass=" + bankSource
                        + " why=" + (style == null ? "nostyle" : "styleoff")
                        + " surfaceY=" + bankY
                        + " scanTop=" + highY
                        + " biome=" + biome.unwrapKey().map(k -> k.location().toString()).orElse("?"));
            }
            return;
        }
        long seed = level.getSeed();

        // Only river-corridor columns get real channel geometry. Everything else uses a 16-block
        // channel, NaN width and offset, and no metrics.
        boolean shorePointBar = plan != null && plan != ColumnPlan.NONE && plan.inCorridor() && excludeWater;
        double channel = shorePointBar ? plan.width() : UNIT_SCALE * CHUNK_SIZE;
        double reach = 2.0 * channel;
        double width = shorePointBar ? Math.max(5.0, channel * engine.config().bankWidth()) : Double.NaN;
        // The offset is the distance beyond the channel edge, never negative. For example, width 4
        // at distance 7 gives offset 3 and reach 8.
        double offset = shorePointBar ? Math.max(0.0, plan.distance() - channel) : Double.NaN;
        BankRing.Metrics metrics = shorePointBar ? buildBankMetrics(plan, engine.config(), parY) : BankRing.Metrics.NONE;
        int bankIndex = style.ringIndexAt(
                bankY - waterSurfaceY, offset, reach, width,
                alluvium, BankRing.hash01(seed, x, bankY, z), BankRing.hash01(seed, x, 23063, z));
        BankRing ring = style.rings().get(bankIndex);
        boolean riverside = bankIndex >= 2;
        if (ring.unpainted()) {
            return;
        }
        BlockState bank = ring.pick(seed, x, bankY, z, reach, offset, metrics, bankIndex);

        int neighborEast = resolveSurfaceY(level, engine, originX, originZ, x + 1, z, minBuildY);
        int neighborWest = resolveSurfaceY(level, engine, originX, originZ, x - 1, z, minBuildY);
        int neighborSouth = resolveSurfaceY(level, engine, originX, originZ, x, z + 1, minBuildY);
        int neighborNorth = resolveSurfaceY(level, engine, originX, originZ, x, z - 1, minBuildY);
        // diggingDepth is the largest drop to a neighbour and slopeDrop is the smallest absolute
        // difference. For example, bankY 64 with neighbours 62, 64, 60 and 65 gives 4 and 0.
        int diggingDepth = Math.max(
                Math.max(bankY - neighborEast, bankY - neighborWest),
                Math.max(bankY - neighborSouth, bankY - neighborNorth));
        double slopeDrop = Double.MAX_VALUE;
        for (int neighbor : new int[] { neighborEast, neighborWest, neighborSouth, neighborNorth }) {
            slopeDrop = Math.min(slopeDrop, Math.abs(bankY - neighbor));
        }

        BlockState surfaceOverride = null;
        boolean relativeAnchor = bankY >= favorHigh - 1;

        // A chameleon ring takes the channel bed. On the riverside, when the column is flat or at
        // the old top, bankFloor goes on top instead and the channel bed fills the blocks beneath
        // it.
        if (BankStyle.isChameleon(bank)) {
            bank = channelBed;
            if (bankFloor != null && !alluvium && riverside
                    && (relativeAnchor || slopeDrop <= 1.0)) {

                surfaceOverride = channelBed;
                bank = bankFloor;
            }
        }
        if (isWithinTrace(x, z)) {
            logCarveTrace(x, z, "SKIN pass=" + bankSource
                    + " surfaceY=" + bankY
                    + " ws=" + waterSurfaceY
                    + " ring=" + ring.kind()
                    + " exposure=" + diggingDepth
                    + " slope=" + String.format(Locale.ROOT, "%.2f", slopeDrop)
                    + " cur=" + current.getBlock()
                    + " skin=" + (bank == null ? "none" : bank.getBlock())
                    + " face=" + (surfaceOverride == null ? "same" : surfaceOverride.getBlock().toString())
                    + " turf=" + (surfaceOverride != null)
                    + " grazed=" + relativeAnchor
                    + " scanTop=" + highY
                    + " pre=" + favorHigh
                    + " rebuilt=" + inChannel
                    + " nb=" + neighborEast + "/" + neighborWest + "/" + neighborSouth + "/" + neighborNorth
                    + " biome=" + biome.unwrapKey().map(k -> k.location().toString()).orElse("?")
                    + " ring[" + ring.kind() + " " + ring.blocks()
                    + " pattern=" + ring.pattern()
                    + " lateral=" + (Double.isNaN(offset) ? "?" : String.format(Locale.ROOT, "%.1f", offset))
                    + " width=" + reach + "]");
        }
        if (bank == null || bank.isAir() || bank.equals(current)) {
            return;
        }

        placeCarvedBlock(level, scan, x, bankY, z, bank, minBuildY);

        // Between 2 and 8 blocks under the bank are refilled. A digging depth of 0 still fills 2
        // blocks, and 12 fills only 8.
        int depth = Mth.clamp(diggingDepth, 2, 8);
        BlockState interned = surfaceOverride != null ? surfaceOverride : bank;
        // Soil is filled in as dirt beneath the top block.
        if (isSoilBlock(interned)) {
            interned = Blocks.DIRT.defaultBlockState();
        }
        for (int i = 1; i <= depth; i++) {
            scan.set(x, bankY - i, z);
            BlockState below = level.getBlockState(scan);

            // The fill stops at the first air or fluid, so caves and water below are not sealed.
            if (below.isAir() || !below.getFluidState().isEmpty()) {
                break;
            }

            if (!below.equals(interned)) {
                level.setBlock(scan, interned, Block.UPDATE_CLIENTS);
            }
        }

        scan.set(x, bankY + 1, z);
        BlockState above = level.getBlockState(scan);
        // A block above that can no longer survive on the new bank is handled here. If free water
        // sits over it, that water is copied down into its place; otherwise it is cleared along
        // with up to two unsupported blocks above it.
        if (!above.isAir()
                && above.getFluidState().isEmpty()
                && !above.canSurvive(level, scan)) {

            scan.set(x, bankY + 2, z);
            BlockState nextUp = level.getBlockState(scan);
            boolean nextIsWater =
                    !nextUp.getFluidState().isEmpty()
                            && !nextUp.hasProperty(
                                    net.minecraft.world.level.block.state.properties
                                            .BlockStateProperties.WATERLOGGED);
            scan.set(x, bankY + 1, z);
            if (nextIsWater) {
                level.setBlock(scan, nextUp, Block.UPDATE_CLIENTS);
                return;
            }
            level.setBlock(scan, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int y = bankY + 2; y <= bankY + 1 + 2; y++) {
                scan.set(x, y, z);
                BlockState lifted = level.getBlockState(scan);
                if (lifted.isAir() || !lifted.getFluidState().isEmpty() || lifted.canSurvive(level, scan)) {
                    return;
                }
                level.setBlock(scan, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

}
