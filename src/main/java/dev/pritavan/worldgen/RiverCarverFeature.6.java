package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.bank.BankStyle;
import dev.pritavan.worldgen.bank.BankStyleLoader;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Every method here treats chunkX and chunkZ as the block coordinates of the chunk's minimum
 * corner, because they are added directly to local offsets.
 */
public class RiverCarverFeature extends Feature<NoneFeatureConfiguration> {
	private static final boolean DEBUG = false;
	private static final double BANK_BLEND = 0.15;
	private static final double UNIT_SCALE = 1.0;
	private static final int CHUNK_SIZE = 16;
	private static final int HALF_CHUNK_WIDTH = 8;
	private static final int APRON_WIDTH = CHUNK_SIZE / 4;
	private static final boolean[] PASSES = {true, false};
	private static final boolean TRACE_TREES = Boolean.getBoolean("pritavan.treetrace");
	// Off unless the pritavan.shavetrees system property is set.
	private static final boolean SHAVE_TREES = Boolean.getBoolean("pritavan.shavetrees");
	private static final int[][] CARDINAL_DIRS = {
		{1, 0}, {-1, 0}, {0, 1}, {0, -1}
	};
	private static final int[] EMPTY_BOXES = new int[0];
	// ------------------------------------------------------------------ water skins

	/** Re-skins the banks around water found in and near a chunk. */
	public static void skinAllWater(WorldGenLevel level, int chunkX, int chunkZ, int level3) {
	// A style level of zero or less, or custom banks turned off on the platform, means nothing is
	// painted. Level 2 and up also lets ocean water count.
	if (level3 <= 0 || !Services.PLATFORM.customBanks()) {
		return;
	}
		List<BankStyle> configStyles = BankStyleLoader.configStyles();
		List<BankStyle> registryStyles = registryBankStyles(level);
		if (configStyles.isEmpty() && registryStyles.isEmpty()) {
			return;
		}
		int minBuildHeight = level.getMinBuildHeight();
		// This is the highest placeable Y, one below the build limit, so clamped water levels stay
		// inside the world.
		int maxBuildHeight = level.getMaxBuildHeight() - 1;
		int skinRadius = APRON_WIDTH;
		// The grid covers the chunk plus a 4-block apron on each side: 16 + 2*4 = 24, so 576 cells
		// indexed as (lx + 4) * 24 + (lz + 4).
		int gridSize = CHUNK_SIZE + 2 * skinRadius;
		int[] lakeLevels = new int[gridSize * gridSize];
		QuartBiomeMemo biomeMemo = new QuartBiomeMemo();
		// Integer.MIN_VALUE marks a cell with no water. Every clamped level lies inside the build
		// range, so the marker cannot collide with a real level.
		Arrays.fill(lakeLevels, Integer.MIN_VALUE);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		RiverEngine engine = StreamsWorldgen.engine(level);
		for (int lx = -skinRadius; lx < CHUNK_SIZE + skinRadius; lx++) {
			for (int lz = -skinRadius; lz < CHUNK_SIZE + skinRadius; lz++) {
				int worldX = chunkX + lx;
				int worldZ = chunkZ + lz;
				int waterSurface = Integer.MIN_VALUE;
				if (engine != null) {
					// A lake's level wins over a channel plan for the same column. Heightmap water
					// is only sampled when neither applies or the engine is absent.
					Lake basin = findLake(engine, worldX, worldZ);
					if (basin != null) {
						waterSurface = Mth.clamp(basin.level(), minBuildHeight, maxBuildHeight);
					} else {
						ColumnPlan plan = engine.planLean(worldX, worldZ);
						if (plan != ColumnPlan.NONE && plan.inChannel()) {
							waterSurface = Mth.clamp(plan.waterSurfaceY(), minBuildHeight, maxBuildHeight);
						}
					}
				}
				if (waterSurface != Integer.MIN_VALUE) {
					lakeLevels[(lx + skinRadius) * gridSize + (lz + skinRadius)] = waterSurface;
					continue;
				}
				// The heightmap gives the first free Y above the column, so subtracting one reads
				// the topmost block.
				int fluidY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, worldX, worldZ) - 1;
				cursor.set(worldX, fluidY, worldZ);
				if (!level.getBlockState(cursor).getFluidState().is(FluidTags.WATER)) {
					continue;
				}
				// Water outside any lake or channel; ocean water only counts from level 2 up.
				if (level3 < 2 && biomeMemo.get(level, worldX, fluidY, worldZ).is(BiomeTags.IS_OCEAN)) {
					continue;
				}
				lakeLevels[(lx + skinRadius) * gridSize + (lz + skinRadius)] = fluidY;
			}
		}
		// Second pass: paint each column that has water within the radius, at the nearest water level.
		HashMap chunkCache = new HashMap<>();
		QuartBiomeMemo ventMemo = new QuartBiomeMemo();
		for (int lx = 0; lx < CHUNK_SIZE; lx++) {
			for (int lz = 0; lz < CHUNK_SIZE; lz++) {
				int nearestLevel = Integer.MIN_VALUE;
				int nearestRadius = Integer.MAX_VALUE;
				for (int nearbyLx = -skinRadius; nearbyLx <= skinRadius; nearbyLx++) {
					for (int nearbyLz = -skinRadius; nearbyLz <= skinRadius; nearbyLz++) {
						// With lx in 0..15 and an offset in -4..4, the index stays within 0..23 on
						// each axis. This is why the apron width must equal the search radius.
						int sampledLevel = lakeLevels[(lx + nearbyLx + skinRadius) * gridSize + (lz + nearbyLz + skinRadius)];
						if (sampledLevel == Integer.MIN_VALUE) {
							continue;
						}
						int distanceSq = nearbyLx * nearbyLx + nearbyLz * nearbyLz;
						// Only cells inside the circle of radius 4 count (distanceSq <= 16). On
						// equal distance the first sample found is kept, so smaller offsets win
						// ties.
						if (distanceSq <= skinRadius * skinRadius && distanceSq < nearestRadius) {
							nearestRadius = distanceSq;
							nearestLevel = sampledLevel;
						}
					}
				}
				if (nearestLevel == Integer.MIN_VALUE) {
					continue;
				}
				int worldX = chunkX + lx;
				int worldZ = chunkZ + lz;
				// The ocean-floor heightmap ignores water, so this Y is the top solid block under
				// any water, not the water surface.
				int basePillarY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, worldX, worldZ) - 1;
				paintBankColumn(level, engine, chunkX, chunkZ, cursor,
					worldX, worldZ, basePillarY, basePillarY, false,
					getState(worldX, worldZ, level, basePillarY, minBuildHeight),
					getSurfaceState(worldX, worldZ, level, basePillarY), nearestLevel, false,
					configStyles, registryStyles, chunkCache, ventMemo,
					minBuildHeight, maxBuildHeight, "water", false, false, null
				);
			}
		}
	}

	// --------------------------------------------------------------------- bank styles

	/// Picks the bank style for a biome from both lists; in each tier, styles with
	/// star set are tried before the others.
	static BankStyle pickStyle(List<BankStyle> configStyles, List<BankStyle> registryStyles, Holder<Biome> biome) {
		ResourceKey<Biome> biomeKey = biome.unwrapKey().orElse(null);
		// Exact names beat tags, tags beat wildcards.
		for (boolean star : PASSES) {
			// Within each tier, config styles are tried before registry styles, and starred styles
			// before unstarred ones.
			BankStyle exact = pickByHash(exactMatches(configStyles, biome, biomeKey, star), biomeKey);
			if (exact != null) return exact;
			exact = pickByHash(exactMatches(registryStyles, biome, biomeKey, star), biomeKey);
			if (exact != null) return exact;
		}
		// Tags: across both lists, the styles with the largest matching tag set win.
		for (boolean star : PASSES) {
			// A result of 0 means no style in either list matches by tag for this star setting, so
			// the tier is skipped.
			int maxTags = Math.max(largestTagCount(configStyles, biome, star),
				largestTagCount(registryStyles, biome, star));
			if (maxTags <= 0) {
				continue;
			}
			// Only styles whose tag count equals the largest matching count compete. A style with
			// fewer matching tags loses even if it comes first in its list.
			BankStyle tagged = pickByHash(sizedTagMatches(configStyles, biome, maxTags, star), biomeKey);
			if (tagged != null) return tagged;
			tagged = pickByHash(sizedTagMatches(registryStyles, biome, maxTags, star), biomeKey);
			if (tagged != null) return tagged;
		}
		// Wildcards (no biome or tag fields) match any biome not excluded.
		for (boolean star : PASSES) {
			BankStyle wildcard = pickByHash(untaggedMatches(configStyles, biome, star), biomeKey);
			if (wildcard != null) return wildcard;
			wildcard = pickByHash(untaggedMatches(registryStyles, biome, star), biomeKey);
			if (wildcard != null) return wildcard;
		}
		return null;
	}

	/// Styles naming this biome exactly and not excluding it.
	private static List<BankStyle> exactMatches(
			List<BankStyle> list, Holder<Biome> biome, ResourceKey<Biome> key, boolean star) {
		List<BankStyle> out = new ArrayList<>();
		for (BankStyle style : list) {
			if (style.star() == star && style.matchesExact(key) && !style.excluded(biome)) out.add(style);
		}
		return out;
	}

	private static int largestTagCount(List<BankStyle> list, Holder<Biome> biome, boolean star) {
		int max = 0;
		for (BankStyle style : list) {
			if (style.star() != star) continue;
			if (style.matchesTags(biome) && !style.excluded(biome)) {
				max = Math.max(max, style.tags().size());
			}
		}
		return max;
	}

	private static List<BankStyle> sizedTagMatches(
			List<BankStyle> list, Holder<Biome> biome, int tagCount, boolean star) {
		List<BankStyle> out = new ArrayList<>();
		for (BankStyle style : list) {
			if (style.star() == star && style.matchesTags(biome) && style.tags().size() == tagCount && !style.excluded(biome)) {
				out.add(style);
			}
		}
		return out;
	}

	private static List<BankStyle> untaggedMatches(List<BankStyle> list, Holder<Biome> biome, boolean star) {
		List<BankStyle> out = new ArrayList<>();
		for (BankStyle style : list) {
			if (style.star() == star && style.biomes().isEmpty() && style.tags().isEmpty() && !style.excluded(biome)) {
				out.add(style);
			}
		}
		return out;
	}

	private static BankStyle pickByHash(List<BankStyle> matches, ResourceKey<Biome> biomeKey) {
		if (matches.isEmpty()) {
			return null;
		}
		// When the biome has no key, the first match is used. Otherwise floorMod keeps the index
		// non-negative for negative hashes: a hash of -7 with 3 matches picks index 2.
		if (matches.size() == 1 || biomeKey == null) {
			return matches.get(0);
		}
		// Several matches: choose one that stays the same for this biome.
		return matches.get(Math.floorMod(biomeKey.location().hashCode(), matches.size()));
	}

	// ------------------------------------------------------------------ tree stripping

	private static void stripTreeColumn(WorldGenLevel level, BlockPos.MutableBlockPos cursor,
			int worldX, int worldZ, int surfaceY, int canopyLimit) {
		// The upward scan ends after three air blocks in a row or at the first block that is
		// neither log, leaf nor air.
		int gap = 0;
		// Starts one below the surface, so with no logs or leaves the leaf search only looks at
		// the surface layer and the one below. Leaves also raise this top, not just logs.
		int lowestLog = surfaceY - 1;
		for (int y = surfaceY; y <= canopyLimit && gap <= 2; y++) {
			cursor.set(worldX, y, worldZ);
			BlockState state = level.getBlockState(cursor);
			if (state.is(BlockTags.LOGS)) {
				// Logs are removed as they are found. Leaves are removed only later, as a whole
				// cluster.
				level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
				gap = 0;
				lowestLog = y;
			} else if (state.is(BlockTags.LEAVES)) {
				gap = 0;
				lowestLog = y;
			} else if (state.isAir()) {
				gap++;
			} else {
				break;
			}
		}
		// Then clear the leaves attached to the stripped trunk.
		removeLeafCluster(level, worldX, worldZ, surfaceY - 1, lowestLog, canopyLimit);
	}

	/** Flood-fills the leaves around the stripped trunk and removes them. If the fill reaches a log
	 * or grows past 2048 blocks, all of them are kept. */
	private static void removeLeafCluster(WorldGenLevel level, int worldX, int worldZ,
			int trunkBottomY, int trunkTopY, int canopyLimit) {
		if (trunkTopY < trunkBottomY) {
			return;
		}
		BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
		ArrayDeque<long[]> pending = new ArrayDeque<>();
		HashSet<Long> visited = new HashSet<>();
		ArrayList<long[]> found = new ArrayList<>();
		// Seeds come from the trunk column and its four side neighbours. They span from at most 10
		// layers below the trunk top up to one layer above it, capped at the canopy limit.
		for (int y = Math.max(trunkBottomY, trunkTopY - 10); y <= Math.min(trunkTopY + 1, canopyLimit); y++) {
			for (int[] side : new int[][]{ {0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1} }) {
				int x = worldX + side[0], z = worldZ + side[1];
				if (level.getBlockState(neighbor.set(x, y, z)).is(BlockTags.LEAVES)
						&& visited.add((long) x << 40 ^ (long) y << 20 ^ (z & 0xFFFFFL))) {
					pending.add(new long[] {x, y, z});
				}
			}
		}
		while (!pending.isEmpty()) {
			long[] cell = pending.poll();
			int x = (int) cell[0], y = (int) cell[1], z = (int) cell[2];
			found.add(cell);
			if (found.size() > 2048) {
				return; // too large a cluster; leave it alone
			}
			for (int[] step : new int[][]{ {1,0,0}, {-1,0,0}, {0,1,0}, {0,-1,0}, {0,0,1}, {0,0,-1} }) {
				int nx=x+step[0], ny=y+step[1], nz=z+step[2];
				// The fill stays within 10 blocks of the trunk horizontally and between 10 below
				// the trunk bottom and the canopy limit.
				if (Math.abs(nx-worldX)>10 || Math.abs(nz-worldZ)>10 || ny<trunkBottomY-10 || ny>canopyLimit) continue;
				BlockState state = level.getBlockState(neighbor.set(nx,ny,nz));
				if (state.is(BlockTags.LOGS)) return; // leaves touching another trunk are kept
				if (state.is(BlockTags.LEAVES) && visited.add((long) nx << 40 ^ (long) ny << 20 ^ (nz & 0xFFFFFL))) {
					pending.add(new long[]{nx,ny,nz});
				}
			}
		}
		// Nothing is removed until the fill finishes, so an early return on a log or on size
		// leaves the whole cluster in place.
		BlockState air = Blocks.AIR.defaultBlockState();
		for (long[] cell : found) level.setBlock(neighbor.set((int) cell[0], (int) cell[1], (int) cell[2]), air, Block.UPDATE_CLIENTS);
	}

	private static boolean trimOverhang(WorldGenLevel level, BlockPos.MutableBlockPos cursor,
			int worldX, int worldZ, int surfaceY, int canopyLimit) {
		boolean changed = false;
		int highestY = Math.min(surfaceY + 15, canopyLimit);
		// Up to four passes run, because removing one block can leave the block above unsupported.
		// A pass with no change ends the loop early.
		for (int pass = 0; pass < 4; pass++) {
			boolean passChanged = false;
			int airStreak = 0;
			for (int y = surfaceY; y <= highestY; y++) {
				cursor.set(worldX, y, worldZ);
				BlockState state = level.getBlockState(cursor);
				if (state.isAir()) {
					// Three air blocks in a row end the column.
					if (++airStreak >= 3) break;
					continue;
				}
				airStreak = 0;
				if (!state.getFluidState().isEmpty()) {
					break; // fluid is never disturbed
				}
				if (!state.canSurvive(level, cursor)) {
					level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
					passChanged = true;
					continue;
				}
				// Cantilever: a slab or snow with open air beneath it.
				cursor.set(worldX, y - 1, worldZ);
				// Blocks removed lower in this same pass already read as air here, so a stack of
				// slabs can fall away in one pass.
				boolean airBelow = level.getBlockState(cursor).isAir();
				cursor.set(worldX, y, worldZ);
				boolean cantilevered = (state.getBlock() instanceof SlabBlock)
						|| state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW);
				if (airBelow && cantilevered) {
					level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
					passChanged = true;
					continue;
				}
				if (state.isCollisionShapeFullBlock(level, cursor)) {
					break; // a real wall
				}
			}
			if (!passChanged) {
				break;
			}
			changed = true;
		}
		return changed;
	}

	private static void shaveTreesAbove(WorldGenLevel level, RiverEngine engine, int chunkX, int chunkZ,
			int[] floorYs, ColumnPlan[] plans, int canopyLimit) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int lx = 0; lx < CHUNK_SIZE; lx++) {
			for (int lz = 0; lz < CHUNK_SIZE; lz++) {
				int worldX = chunkX + lx, worldZ = chunkZ + lz;
				// A null entry means no plan was cached for the column, so it is computed on
				// demand.
				ColumnPlan plan = plans[lx * CHUNK_SIZE + lz];
				if (plan == null) {
					plan = engine.plan(worldX, worldZ);
				}
				if (plan == ColumnPlan.NONE || !plan.inCorridor()) {
					continue;
				}
				int standingY = floorYs[lx * CHUNK_SIZE + lz];
				cursor.set(worldX, standingY, worldZ);
				// Only columns whose floor position is open air are shaved.
				if (!level.getBlockState(cursor).isAir()) {
					continue;
				}
				for (int y = standingY + 1; y <= canopyLimit; y++) {
					cursor.set(worldX, y, worldZ);
					BlockState state = level.getBlockState(cursor);
					// Shaving stops at the first air or fluid, so only the solid run directly
					// above the floor is cleared.
					if (state.isAir() || !state.getFluidState().isEmpty()) {
						break;
					}
					if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
						// With tree shaving off, the first log or leaf ends the column and
						// everything above it stays.
						if (!SHAVE_TREES) {
							if (TRACE_TREES) {
								Constants.LOG.info("[SR-TREESHAVE] kept tree at {},{},{} ({}) -- old rule would have shaved it",
									worldX, y, worldZ, state.getBlock());
							}
							break;
						}
						if (TRACE_TREES) {
							Constants.LOG.info("[SR-TREESHAVE] shaving tree material at {},{},{} ({})",
								worldX, y, worldZ, state.getBlock());
						}
					}
					// Snow is cleared whether or not it occludes.
					boolean isSnow = state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)
						|| state.is(Blocks.POWDER_SNOW);
					// Blocks that neither occlude nor are snow are left in place, but the scan
					// continues past them.
					if (isSnow || (state.canOcclude() && !state.is(Blocks.BEDROCK))) {
						level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
					}
				}
			}
		}
	}

	private static boolean trimFloatingBlocks(WorldGenLevel level, BlockPos.MutableBlockPos cursor,
			int worldX, int worldZ, int surfaceY, int canopyLimit) {
		boolean changed = false;
		for (int pass = 0; pass < 4; pass++) {
			boolean passChanged = false;
			for (int[] side : CARDINAL_DIRS) {
				int adjacentX = worldX + side[0], adjacentZ = worldZ + side[1];
				if (!isWithinBounds(adjacentX, adjacentZ)) {
					continue;
				}
				// The scan runs top-down from two above the canopy limit. Each pass removes
				// whatever cannot survive at that moment, so lower supports removed in one pass
				// are picked up by the next.
				for (int y = canopyLimit + 2; y >= surfaceY; y--) {
					cursor.set(adjacentX, y, adjacentZ);
					BlockState state = level.getBlockState(cursor);
					if (state.isAir() || !state.getFluidState().isEmpty()) {
						continue;
					}
					if (!state.canSurvive(level, cursor)) {
						level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
						passChanged = true;
					}
				}
			}
			if (!passChanged) break;
			changed = true;
		}
		return changed;
	}

	// ------------------------------------------------------------------ structure boxes

	/**
	 * Returns the boxes of structure pieces near the chunk, padded by 3 blocks, as
	 * {@code minX,minZ,maxX,maxZ,topY} per box.
	 */
	private static int[] collectStructureBoxes(WorldGenLevel level, ChunkPos chunkPos) {
		// This converts the chunk's minimum block back to chunk coordinates. Only structure
		// references stored in this chunk are consulted.
		int ownChunkX = chunkPos.getMinBlockX() >> 4;
		int ownChunkZ = chunkPos.getMinBlockZ() >> 4;
		ChunkAccess ownChunk = level.getChunk(ownChunkX, ownChunkZ);
		Map<Structure, LongSet> references = ownChunk.getAllReferences();
		if (references.isEmpty()) {
			return EMPTY_BOXES;
		}
		int searchMinX = chunkPos.getMinBlockX() - 3;
		int searchMaxX = chunkPos.getMaxBlockX() + 3;
		int searchMinZ = chunkPos.getMinBlockZ() - 3;
		int searchMaxZ = chunkPos.getMaxBlockZ() + 3;
		int worldTopY = level.getMaxBuildHeight() - 1;
		int[] out = EMPTY_BOXES;
		int filled = 0;
		for (Map.Entry<Structure, LongSet> entry : references.entrySet()) {
			for (long reference : entry.getValue()) {
				int referenceX = ChunkPos.getX(reference);
				int referenceZ = ChunkPos.getZ(reference);
				// Other start chunks are fetched only if already generated to structure starts. A
				// null chunk skips that reference instead of forcing generation.
				net.minecraft.world.level.chunk.ChunkAccess start = referenceX == ownChunkX && referenceZ == ownChunkZ
					? ownChunk
					: level.getChunk(referenceX, referenceZ, ChunkStatus.STRUCTURE_STARTS, false);
				if (start == null) {
					continue;
				}
				StructureStart structureStart = start.getStartForStructure(entry.getKey());
				if (structureStart == null || !structureStart.isValid()) {
					continue;
				}
				List<StructurePiece> pieces = structureStart.getPieces();
				if (pieces == null || pieces.isEmpty()) {
					continue;
				}
				for (StructurePiece piece : pieces) {
					BoundingBox box = piece.getBoundingBox();
					if (box.maxX() < searchMinX
							|| box.minX() > searchMaxX
							|| box.maxZ() < searchMinZ
							|| box.minZ() > searchMaxZ) {
						continue;
					}
					// Boxes are stored flat, five ints each. The array grows to at least 10 and
					// then doubles, and it is trimmed to the filled length on return.
					if (filled + 5 > out.length) {
						out = Arrays.copyOf(out, Math.max(10, out.length * 2));
					}
					out[filled] = box.minX() - 3;
					out[filled + 1] = box.minZ() - 3;
					out[filled + 2] = box.maxX() + 3;
					out[filled + 3] = box.maxZ() + 3;
					out[filled + 4] = StreamsWorldgen.claimedTopY(box, worldTopY);
					filled += 5;
				}
			}
		}
		return filled == out.length ? out : Arrays.copyOf(out, filled);
	}

	private static boolean coversColumn(int[] boxes, int worldX, int worldZ, int waterSurfaceY) {
		return highestBoxTop(boxes, worldX, worldZ, waterSurfaceY) != Integer.MIN_VALUE;
	}

	private static int highestBoxTop(int[] boxes, int worldX, int worldZ, int waterSurfaceY) {
		// Only boxes whose top is no more than 6 blocks below the given Y count.
		int highest = Integer.MIN_VALUE;
		// Boxes are read in strides of 5. A box counts only if its top is at least 6 below the
		// given Y: with water at 64, the top must be 58 or higher.
		for (int box = 0; box < boxes.length; box += 5) {
			if (worldX >= boxes[box]
					&& worldX <= boxes[box + 2]
					&& worldZ >= boxes[box + 1]
					&& worldZ <= boxes[box + 3]
					&& boxes[box + 4] >= waterSurfaceY - 6
					&& boxes[box + 4] > highest) {
				highest = boxes[box + 4];
			}
		}
		return highest;
	}

	// ------------------------------------------------------------------ lake wetting

	/** Whether the column is in a corridor whose bed lies more than 6 blocks above the given Y. */
	private static boolean hasCorridorBelow(RiverEngine engine, int worldX, int worldZ, int waterSurfaceY) {
		ColumnPlan plan = engine.plan(worldX, worldZ);
		// With a bed at 70, this holds only for water at 63 or lower.
		return plan.inCorridor() && waterSurfaceY < plan.bedY() - 6;
	}

	/** The smoothed bank Y of the first ring around the column that holds a column neither
	 * covered by the wetting lake nor in a corridor; MIN_VALUE if no lake wets the column
	 * or no ring applies. */
	private static int lakeWettingLevel(RiverEngine engine, int worldX, int worldZ, int bankY,
			int waterSurfaceY) {
		// Water at or one below the bank leaves no wall to wet.
		if (waterSurfaceY >= bankY - 1) {
			return Integer.MIN_VALUE;
		}
		int maxRings = 0;
		// The outermost ring, up to 5, whose smoothed bank still rises above the water limits the
		// search. If no ring rises above the water, there is nothing to return.
		for (int ring = 5; ring >= 1; ring--) {
			if (smoothedBankY(ring, bankY, waterSurfaceY) > waterSurfaceY) {
				maxRings = ring;
				break;
			}
		}
		if (maxRings == 0) {
			return Integer.MIN_VALUE;
		}
		Lake lake = engine.lakeWetting(worldX, worldZ, 2);
		if (lake == null) {
			return Integer.MIN_VALUE;
		}
		for (int ring = 1; ring <= maxRings; ring++) {
			for (int dx = -ring; dx <= ring; dx++) {
				for (int dz = -ring; dz <= ring; dz++) {
					// Only cells on the square ring at this Chebyshev distance are checked; inner
					// cells were covered by earlier rings.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
						continue;
					}
					int x = worldX + dx;
					int z = worldZ + dz;
					// A cell that is more than half covered by the lake, or that lies in a
					// corridor, cannot stand as bank. The first cell that is neither decides the
					// ring.
					if (lake.coverageSmooth(x, z) > 0.5 || engine.inCorridor(x, z)) {
						continue;
					}
					return smoothedBankY(ring, bankY, waterSurfaceY);
				}
			}
		}
		return Integer.MIN_VALUE;
	}

}
