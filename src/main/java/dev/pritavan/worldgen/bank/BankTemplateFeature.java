package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Places a bank's structure from an explicit per-block list, with a fit gate.
 */
public class BankTemplateFeature extends Feature<BankTemplateFeature.Config> {

    /** One placed block, relative to the feature origin. {@code state} is the absolute definition. */
    public record Placed(BlockPos offset, BlockState state) {
        static final Codec<Placed> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Placed::offset),
                BlockState.CODEC.fieldOf("state").forGetter(Placed::state)
        ).apply(i, Placed::new));
    }

    public record Config(List<Placed> blocks, boolean rotate, boolean mirror,
                         List<Map<ResourceLocation, ResourceLocation>> variants,
                         boolean placeInWater) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                Placed.CODEC.listOf().fieldOf("blocks").forGetter(Config::blocks),
                Codec.BOOL.optionalFieldOf("rotate", true).forGetter(Config::rotate),
                Codec.BOOL.optionalFieldOf("mirror", true).forGetter(Config::mirror),
                Codec.unboundedMap(ResourceLocation.CODEC, ResourceLocation.CODEC).listOf()
                        .optionalFieldOf("variants", List.of()).forGetter(Config::variants),
                Codec.BOOL.optionalFieldOf("place_in_water", false).forGetter(Config::placeInWater)
        ).apply(i, (b, r, m, v, w) -> new Config(b, r, m, v, w)));

        /** Defaults {@code placeInWater} to false: water blocks the fit and is never placed. */
        public Config(List<Placed> blocks, boolean rotate, boolean mirror,
                      List<Map<ResourceLocation, ResourceLocation>> variants) {
            this(blocks, rotate, mirror, variants, false);
        }
    }

    public BankTemplateFeature(Codec<Config> codec) {
        super(codec);
    }

    /** Branch label recorded with each placement in the journal. */
    public static final ThreadLocal<String> PLACING_BRANCH = ThreadLocal.withInitial(() -> "?");
    public static final ConcurrentLinkedDeque<PlacedRecord> JOURNAL =
            new ConcurrentLinkedDeque<>();
    private static final int JOURNAL_CAPACITY = 2048;
    public record PlacedRecord(net.minecraft.core.BlockPos origin,
                               java.util.List<net.minecraft.core.BlockPos> cells,
                               java.util.List<net.minecraft.world.level.block.state.BlockState> states,
                               int cutCells, String branch) {}

    @Override
    public boolean place(FeaturePlaceContext<Config> ctx) {
        WorldGenLevel level = ctx.level();
        RandomSource random = ctx.random();
        Config cfg = ctx.config();
        BlockPos origin = ctx.origin();

        // An empty block list places nothing and reports failure.
        if (cfg.blocks().isEmpty()) return false;

        // One rotation and one mirror are drawn per placement and applied to every cell's position
        // and state alike.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(cfg.rotate() ? Rotation.getRandom(random) : Rotation.NONE)
                .setMirror(cfg.mirror() && random.nextBoolean()
                        ? Mirror.FRONT_BACK : Mirror.NONE);

        // One variant map is drawn per placement, so every block in this bank swaps the same way;
        // no variants means no swap.
        Map<ResourceLocation, ResourceLocation> swap =
                cfg.variants().isEmpty() ? Map.of()
                        : cfg.variants().get(random.nextInt(cfg.variants().size()));

        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        // Gather every target (pos + remapped state) BEFORE touching the world, so a
        // fit failure places nothing.
        List<BlockPos> targetPos = new ArrayList<>(cfg.blocks().size());
        // Parallel to targetPos: the state at index i belongs to the position at index i.
        List<BlockState> targetState = new ArrayList<>(cfg.blocks().size());
        int cutCells = 0;                  // blocked cells at/above the entrance floor line
        int groundCells = 0;               // cells at/above the entrance floor line
        for (Placed block : cfg.blocks()) {
            // The offset goes through the same mirror and rotation as the states, relative to the
            // origin.
            BlockPos pos = origin.offset(StructureTemplate.calculateRelativePosition(settings, block.offset()));
            BlockState at = level.getBlockState(pos);
            // A fluid-filled cell is open only when the config allows placing in water.
            boolean wet = !at.getFluidState().isEmpty();

            // Water never counts as open unless placeInWater is set, whatever else the fluid cell
            // holds.
            boolean open = wet ? cfg.placeInWater()
                    : (at.isAir() || at.canBeReplaced());
            // Cells below the floor line are placed when open but never count toward the fit gate.
            if (block.offset().getY() >= 0) {
                groundCells++;                               // at/above the entrance floor line
                if (!open) cutCells++;
            }
            // fitFractionAt measures the same condition without writing.
            if (open) {
                targetPos.add(pos.immutable());
                targetState.add(remapState(block.state(), swap, settings));
            }
        }
        // Refuse when nothing is open or more than half the cells at/above the floor line are blocked.
        if (targetPos.isEmpty() || cutCells * 2 > groundCells) return false;

        // At least one cell on the lowest row must rest on a sturdy upward face.
        boolean grounded = false;
        // The lowest row is taken among open targets only, not the whole template; targetPos is
        // non-empty here, so orElse is never used.
        int floorY = targetPos.stream().mapToInt(Vec3i::getY).min().orElse(0);
        for (BlockPos p : targetPos) {
            if (p.getY() != floorY) continue;
            // Checks the block directly beneath each lowest open cell.
            scratch.set(p.getX(), p.getY() - 1, p.getZ());
            if (level.getBlockState(scratch).isFaceSturdy(level, scratch, Direction.UP)) {
                grounded = true;
                break;
            }
        }
        if (!grounded) return false;

        // Writes happen only after every gate passed, in config order, with client updates only.
        for (int i = 0; i < targetPos.size(); i++) {
            level.setBlock(targetPos.get(i), targetState.get(i), Block.UPDATE_CLIENTS);
        }
        recordPlacement(origin, targetPos, targetState, cutCells);
        return true;
    }

    private static void recordPlacement(net.minecraft.core.BlockPos origin,
                                        java.util.List<net.minecraft.core.BlockPos> cells,
                                        java.util.List<net.minecraft.world.level.block.state.BlockState> states,
                                        int cutCells) {
        // The stored lists are copies, so the record does not share the caller's lists.
        JOURNAL.addLast(new PlacedRecord(origin, java.util.List.copyOf(cells),
                java.util.List.copyOf(states), cutCells, PLACING_BRANCH.get()));
        while (JOURNAL.size() > JOURNAL_CAPACITY) JOURNAL.pollFirst();
    }

    /**
     * The fraction of a bank's cells at/above the entrance floor line that would place,
     * by the same open condition {@link #place} applies, read without writing.
     */
    public static double fitFractionAt(WorldGenLevel level, BlockPos origin, Config cfg) {
        int open = 0;
        int ground = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Placed block : cfg.blocks()) {
            if (block.offset().getY() < 0) continue;     // cells below the floor line don't gate the fit
            ground++;
            p.set(origin.getX() + block.offset().getX(), origin.getY() + block.offset().getY(),
                    origin.getZ() + block.offset().getZ());
            BlockState at = level.getBlockState(p);
            boolean wet = !at.getFluidState().isEmpty();
            if (wet ? cfg.placeInWater() : (at.isAir() || at.canBeReplaced())) open++;
        }
        // A template with no cells at/above the floor line reads 0.0; 3 open of 4 reads 0.75.
        return ground == 0 ? 0.0 : (double) open / ground;
    }

    /** Apply the variant swap (match by block), forcing persistence and the chosen orientation. */
    private static BlockState remapState(BlockState state, Map<ResourceLocation, ResourceLocation> swap,
                                         StructurePlaceSettings settings) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // The swap matches by block id, so every state of that block maps to the same target
        // block.
        ResourceLocation to = swap.get(id);
        if (to != null) {
            // An id that names no registered block leaves the original state untouched.
            Block nb = BuiltInRegistries.BLOCK.getOptional(to).orElse(null);
            if (nb != null) {
                BlockState out = nb.defaultBlockState();
                // Only properties the new block also has are carried; the rest keep the new
                // block's defaults.
                for (Property<?> prop : state.getProperties()) {       // carry compatible state across
                    if (out.hasProperty(prop)) out = copyProperty(out, state, prop);
                }
                state = out;
            }
        }
        if (state.hasProperty(BlockStateProperties.PERSISTENT)) {
            state = state.setValue(BlockStateProperties.PERSISTENT, true);
        }
        // Mirror comes before rotation, the same order calculateRelativePosition applies to
        // positions.
        return state.mirror(settings.getMirror()).rotate(settings.getRotation());
    }

    /**
     * The type parameter ties the value's type to the property's, which a wildcard Property could
     * not.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState dst, BlockState src, Property<T> prop) {
        return dst.setValue(prop, src.getValue(prop));
    }
}
