/*
 * A worldgen feature that lays a horizontal log from the origin in a random horizontal direction
 * and then decorates it. place first collects the run of free positions and abandons placement if
 * fewer than two are found. Each log goes through placeLog, which sets the log's axis. A
 * treeChance roll then chooses between placeBranches, which adds an upright stump, roots, side
 * branches and leaf blobs, and placeLeaves, which scatters single leaves. Toppers are tried above
 * each log last. Leaves always go through placeLeaf, which fills only air and marks them
 * persistent.
 */
package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Places a fallen log, optionally grown out with branches and leaves, and optional toppers on it.
 */
public class BankFallenLogFeature extends Feature<BankFallenLogFeature.Config> {

    public BankFallenLogFeature(Codec<Config> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        Config cfg = context.config();
        BlockPos start = context.origin();

        Direction dir = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        // With treeChance at 0 the random float is never drawn, so the random sequence for the
        // rest of placement differs from a config with any positive chance.
        boolean grownTree = cfg.treeChance() > 0.0F && random.nextFloat() < cfg.treeChance();
        // A grown tree extends the run by two: a sampled length of 4 tries 6 positions, and the
        // codec's 2..26 range allows up to 28.
        int length = cfg.length().sample(random) + (grownTree ? 2 : 0);
        List<BlockPos> positions = new ArrayList<>(length);
        int overhang = 0;
        for (int i = 0; i < length; i++) {
            BlockPos p = start.relative(dir, i);
            BlockState state = level.getBlockState(p);
            // The run stops at the first fluid or solid block, so positions beyond an obstacle are
            // never tried.
            if (!state.getFluidState().isEmpty()
                    || (!state.isAir() && !state.canBeReplaced())) {
                break;
            }

            BlockPos below = p.below();
            boolean supported = level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
            // overhang counts consecutive unsupported positions and resets on solid ground. For
            // the sequence supported, unsupported, unsupported, unsupported, the third unsupported
            // position ends the run, and the first three positions are kept.
            overhang = supported ? 0 : overhang + 1;
            if (overhang > 2) {
                break;
            }
            positions.add(p);
        }
        // Nothing has been placed yet at this point, so rejecting a short run leaves the world
        // unchanged.
        if (positions.size() < 2) {
            return false;
        }

        for (BlockPos pos : positions) {
            placeLog(level, random, cfg, pos, dir.getAxis());
        }

        if (grownTree) {
            placeBranches(level, random, cfg, positions, dir);
        } else {
            placeLeaves(level, random, cfg, positions, dir);
        }

        // Toppers need both a provider and a positive chance.
        if (cfg.topper().isPresent() && cfg.topperChance() > 0.0F) {
            for (BlockPos pos : positions) {
                BlockPos above = pos.above();
                // The chance is rolled before the air check, so each log position consumes one
                // random draw even when the space above is occupied.
                if (random.nextFloat() < cfg.topperChance() && level.getBlockState(above).isAir()) {
                    BlockState decoration = pickState(cfg.topper().get(), level, random, above);
                    // The survival check keeps toppers that need particular support from being
                    // placed where they could not stay.
                    if (decoration.canSurvive(level, above)) {
                        level.setBlock(above, decoration, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        return true;
    }

    private void placeLeaves(WorldGenLevel level, RandomSource random, Config cfg,
                             List<BlockPos> positions, Direction dir) {
        if (cfg.leaves().isEmpty() || cfg.leavesChance() <= 0.0F) {
            return;
        }
        // Each log gets three leaf candidates, above it and on both flanks across the log's
        // direction.
        Direction side = dir.getClockWise();
        // Starting at index 1 leaves the first log bare.
        for (int i = 1; i < positions.size(); i++) {
            BlockPos pos = positions.get(i);
            BlockPos[] candidates = {
                pos.above(),
                pos.relative(side),
                pos.relative(side.getOpposite())
            };
            for (BlockPos candidate : candidates) {
                // Each candidate is rolled on its own, so a leavesChance of 0.5 averages 1.5
                // leaves per decorated log.
                if (random.nextFloat() < cfg.leavesChance()) {
                    placeLeaf(level, random, cfg, candidate);
                }
            }
        }
    }

    private void placeBranches(WorldGenLevel level, RandomSource random, Config cfg,
                               List<BlockPos> positions, Direction dir) {
        // The origin end is treated as the root end of the tree and the far end as its crown.
        BlockPos base = positions.get(0);
        BlockPos tip = positions.get(positions.size() - 1);
        Direction side = dir.getClockWise();
        Direction cross = dir.getCounterClockWise();

        // The stump rises one or two blocks above the base log.
        int trunkHeight = 1 + random.nextInt(2);
        for (int i = 1; i <= trunkHeight; i++) {
            placeLog(level, random, cfg, base.above(i), Direction.Axis.Y);
        }
        // Roots are tried on the two flanks and behind the base, each at even odds; the forward
        // side is already taken by the trunk.
        for (Direction root : new Direction[]{side, cross, dir.getOpposite()}) {
            if (random.nextBoolean()) {
                placeLog(level, random, cfg, base.relative(root), root.getAxis());
            }
        }

        boolean alternate = random.nextBoolean();
        // Branches skip the two logs at the root end and the tip log: with 6 positions only
        // indices 2, 3 and 4 can branch. About a third of these are skipped. alternate flips only
        // when a branch is attempted, so consecutive branches go to opposite sides.
        for (int i = 2; i < positions.size() - 1; i++) {
            if (random.nextInt(3) == 0) {
                continue;
            }
            Direction branchSide = alternate ? side : cross;
            alternate = !alternate;
            BlockPos branchBase = positions.get(i).relative(branchSide);
            // Leaves are added only when the branch log was actually placed.
            if (placeLog(level, random, cfg, branchBase, branchSide.getAxis())) {
                if (random.nextBoolean()) {
                    placeLog(level, random, cfg, branchBase.above(), Direction.Axis.Y);
                    placeLeafBlob(level, random, cfg, branchBase.above(), 1);
                } else {
                    placeLeafBlob(level, random, cfg, branchBase, 1);
                }
            }
        }

        // The crown is a radius-2 blob above the tip plus a radius-1 blob beyond it; blobs ignore
        // leavesChance.
        placeLeafBlob(level, random, cfg, tip.above(), 2);
        placeLeafBlob(level, random, cfg, tip.relative(dir), 1);
    }

    private void placeLeafBlob(WorldGenLevel level, RandomSource random, Config cfg,
                               BlockPos center, int radius) {
        if (cfg.leaves().isEmpty()) {
            return;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    // Keeps cells within Manhattan distance radius+1; for radius 1 that drops only
                    // the 8 corners of the 3×3×3 cube.
                    if (Math.abs(x) + Math.abs(y) + Math.abs(z) > radius + 1) {
                        continue;
                    }
                    // About one cell in four is dropped at random. Every cell in range, the center
                    // included, consumes one draw here.
                    if (random.nextInt(4) == 0 && !(x == 0 && y == 0 && z == 0 && radius > 0)) {
                        continue;
                    }
                    // The center is always skipped, so a blob never covers the log or block it
                    // grows from.
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    placeLeaf(level, random, cfg, pos.set(center.getX() + x,
                            center.getY() + y, center.getZ() + z));
                }
            }
        }
    }

    /**
     * Returns true only when a log was set; fluid or a non-replaceable block refuses it, and
     * placeBranches relies on that result.
     */
    private boolean placeLog(WorldGenLevel level, RandomSource random, Config cfg,
                             BlockPos pos, Direction.Axis axis) {
        BlockState existing = level.getBlockState(pos);
        if (!existing.getFluidState().isEmpty()
                || (!existing.isAir() && !existing.canBeReplaced())) {
            return false;
        }
        BlockState log = pickState(cfg.log(), level, random, pos);
        // The axis is applied only when the provided block has one, so blocks without an axis are
        // placed as given.
        if (log.hasProperty(BlockStateProperties.AXIS)) {
            log = log.setValue(BlockStateProperties.AXIS, axis);
        }
        level.setBlock(pos, log, Block.UPDATE_CLIENTS);
        return true;
    }

    private void placeLeaf(WorldGenLevel level, RandomSource random, Config cfg, BlockPos pos) {
        // Leaves only fill air, while logs may also take replaceable blocks such as plants.
        if (cfg.leaves().isEmpty() || !level.getBlockState(pos).isAir()) {
            return;
        }
        BlockState leaf = pickState(cfg.leaves().get(), level, random, pos);
        // Persistent leaves do not decay when no log is within reach.
        if (leaf.hasProperty(BlockStateProperties.PERSISTENT)) {
            leaf = leaf.setValue(BlockStateProperties.PERSISTENT, true);
        }
        level.setBlock(pos, leaf, Block.UPDATE_CLIENTS);
    }

    /**
     * Delegates to the provider using only the random source and position; the level is not
     * consulted.
     */
    private static BlockState pickState(BlockStateProvider provider, WorldGenLevel level,
                                        RandomSource random, BlockPos pos) {
        return provider.getState(random, pos);
    }

    public record Config(
            BlockStateProvider log,
            IntProvider length,
            float treeChance,
            Optional<BlockStateProvider> leaves,
            float leavesChance,
            Optional<BlockStateProvider> topper,
            float topperChance
    ) implements FeatureConfiguration {

        // Log lengths are bounded to 2..26; the default stays a 3..5 uniform.
        private static final Codec<IntProvider> LENGTH_CODEC = IntProvider.codec(2, 26);

        /**
         * Only log is required; length defaults to 3..5 and every chance defaults to 0, so a
         * config without chances places a bare log with no tree, leaves or toppers.
         */
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                BlockStateProvider.CODEC.fieldOf("log").forGetter(Config::log),
                LENGTH_CODEC.optionalFieldOf("length", UniformInt.of(3, 5)).forGetter(Config::length),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("tree_chance", 0.0F).forGetter(Config::treeChance),
                BlockStateProvider.CODEC.optionalFieldOf("leaves").forGetter(Config::leaves),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("leaves_chance", 0.0F).forGetter(Config::leavesChance),
                BlockStateProvider.CODEC.optionalFieldOf("topper").forGetter(Config::topper),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("topper_chance", 0.0F).forGetter(Config::topperChance)
        ).apply(inst, Config::new));
    }
}
