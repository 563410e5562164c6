package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Places a rock cluster on a bank: a blob or a spike of columns, with an optional
 * topper on the highest placed block of each column.
 */
public class BankRockFeature extends Feature<BankRockFeature.Config> {

	public BankRockFeature(Codec<Config> codec) {
		super(codec);
	}

	@Override
	public boolean place(FeaturePlaceContext<Config> context) {
		WorldGenLevel level = context.level();
		RandomSource random = context.random();
		Config cfg = context.config();
		BlockPos origin = context.origin();

		// y is packed as 0 so every block of a column shares one key. merge with max keeps the
		// highest y placed.
		Map<Long, Integer> columns = new HashMap<>(); // key = pack(x,0,z), value = topmost y placed.
		// The comparison is exact and case-sensitive, so "Spike" builds a blob.
		boolean placed = "spike".equals(cfg.style())
			? placeSpike(level, random, cfg, origin, columns)
			: placeBlob(level, random, cfg, origin, columns);

		// Topper: each column gets one with topperChance, where the spot above is air
		// and the topper can survive there.
		if (placed && cfg.topper().isPresent() && cfg.topperChance() > 0.0F) {
			BlockPos.MutableBlockPos topPos = new BlockPos.MutableBlockPos();
			for (Map.Entry<Long, Integer> column : columns.entrySet()) {
				// nextFloat is in [0, 1), so a chance of 1 tops every column and 0 tops none.
				if (random.nextFloat() >= cfg.topperChance()) continue;
				topPos.set(BlockPos.getX(column.getKey()), column.getValue() + 1, BlockPos.getZ(column.getKey()));
				if (level.getBlockState(topPos).isAir()) {
					BlockState top = pickState(cfg.topper().get(), level, random, topPos);
					// Flag 2 sends the change to clients without neighbour updates.
					if (top.canSurvive(level, topPos)) level.setBlock(topPos, top, 2);
				}
			}
		}

		return placed;
	}

	/** Blob: a flattened dome of blocks around the block below the origin. */
	private boolean placeBlob(WorldGenLevel level, RandomSource random, Config cfg, BlockPos origin, Map<Long, Integer> columns) {
		// The size codec already bounds samples to 1..8. The max guards radius 0.
		int radius = Math.max(1, cfg.size().sample(random));
		BlockPos floor = origin.below();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		boolean placed = false;

		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				// random.nextInt(2) jitters the blob edge.
				int jitter = random.nextInt(2);
				for (int dy = -1; dy <= radius; dy++) {
					// dy counts double, which flattens the dome. With radius 2 the centre column
					// reaches dy = 1, since dy = 2 gives 8 > 4 + jitter.
					int distance2 = dx * dx + dz * dz + dy * dy * 2;
					if (distance2 <= radius * radius + jitter) {
						cursor.set(floor.getX() + dx, floor.getY() + dy, floor.getZ() + dz);
						// The layer below the floor (dy = -1) may replace solid ground. Higher
						// layers only fill air or replaceable blocks.
						if (placeBlock(level, random, cfg, cursor, dy < 0)) {
							placed = true;
							columns.merge(BlockPos.asLong(cursor.getX(), 0, cursor.getZ()), cursor.getY(), Math::max);
						}
					}
				}
			}
		}
		return placed;
	}

	/** Spike: a central column plus up to two shorter flanking columns. */
	private boolean placeSpike(WorldGenLevel level, RandomSource random, Config cfg, BlockPos origin, Map<Long, Integer> columns) {
		// The column starts one below the origin, so +1 puts height blocks above the floor. Height
		// 4 spans y-1 to y+3.
		int height = Math.max(2, cfg.size().sample(random));
		boolean placed = placeColumn(level, random, cfg, origin.below(), height + 1, columns);

		if (height >= 3) {
			Direction side = Direction.Plane.HORIZONTAL.getRandomDirection(random);
			// Flank heights: central height 5 gives max(2, 2) + 1 = 3. The second flank gives
			// max(2, 1) + 1 = 3 too.
			placed |= placeColumn(level, random, cfg, origin.below().relative(side), Math.max(2, height / 2) + 1, columns);
			if (height >= 5) {
				// Clockwise or opposite, never the first flank's side, so the two flanks never
				// overlap.
				Direction other = random.nextBoolean() ? side.getClockWise() : side.getOpposite();
				placed |= placeColumn(level, random, cfg, origin.below().relative(other), Math.max(2, height / 3) + 1, columns);
			}
		}
		return placed;
	}

	/** One column of up to {@code height} blocks from {@code column}; it stops at the first block that can't be placed. */
	private boolean placeColumn(WorldGenLevel level, RandomSource random, Config cfg, BlockPos column, int height, Map<Long, Integer> columns) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		boolean placed = false;
		for (int dy = 0; dy < height; dy++) {
			cursor.set(column.getX(), column.getY() + dy, column.getZ());
			if (placeBlock(level, random, cfg, cursor, dy == 0)) {
				placed = true;
				columns.merge(BlockPos.asLong(cursor.getX(), 0, cursor.getZ()), cursor.getY(), Math::max);
			} else if (dy > 0) break;
			else return false;
		}
		return placed;
	}

	/** Sets one block at {@code pos}; solid blocks are only overwritten when the flag is set. Returns false if not placed. */
	private boolean placeBlock(WorldGenLevel level, RandomSource random, Config cfg, BlockPos.MutableBlockPos pos, boolean replaceSolid) {
		BlockState existing = level.getBlockState(pos);
		// Checked before the flag, so even the ground-replacing layer never displaces water or
		// lava.
		if (!existing.getFluidState().isEmpty()) return false; // Never place into fluid.
		if (!replaceSolid && !existing.isAir() && !existing.canBeReplaced()) return false;
		level.setBlock(pos, pickState(cfg.block(), level, random, pos), 2);
		return true;
	}

	/** Picks a state from the provider; the level is not used. */
	private static BlockState pickState(BlockStateProvider provider, WorldGenLevel level, RandomSource random, BlockPos pos) {
		// Only the random and position reach the provider.
		return provider.getState(random, pos);
	}

	public record Config(
		BlockStateProvider block,
		String style,
		IntProvider size,
		Optional<BlockStateProvider> topper,
		float topperChance
	) implements FeatureConfiguration {
		private static final Codec<IntProvider> SIZE_CODEC = IntProvider.codec(1, 8);

		public static final Codec<Config> CODEC = RecordCodecBuilder.create(
			in -> in.group(
				BlockStateProvider.CODEC.fieldOf("block").forGetter(Config::block),
				// `style`: "spike" for columns, anything else (default "boulder") for a blob.
				Codec.STRING.optionalFieldOf("style", "boulder").forGetter(Config::style),
				// `size`: the blob radius or the central spike height.
				SIZE_CODEC.optionalFieldOf("size", ConstantInt.of(2)).forGetter(Config::size),
				// Optional topper placed on top of the columns.
				BlockStateProvider.CODEC.optionalFieldOf("topper").forGetter(Config::topper),
				// `topper_chance` of each column getting it.
				Codec.floatRange(0.0F, 1.0F).optionalFieldOf("topper_chance", 0.0F).forGetter(Config::topperChance)
			).apply(in, Config::new)
		);
	}
}
