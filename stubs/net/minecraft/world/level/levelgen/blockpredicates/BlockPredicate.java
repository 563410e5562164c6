// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.blockpredicates;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

/** A test of the block at a position. */
@FunctionalInterface
public interface BlockPredicate extends BiPredicate<WorldGenLevel, BlockPos> {
}
