// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.blockpredicates;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * A test of the block at a position. Block and fluid matches compare registry holders, so a block or
 * fluid that answers another's holder (builtInRegistryHolder) matches as that one.
 */
@FunctionalInterface
public interface BlockPredicate extends BiPredicate<WorldGenLevel, BlockPos> {

    static BlockPredicate matchesBlocks(Vec3i offset, Block... blocks) {
        List<Holder<Block>> holders = java.util.Arrays.stream(blocks).map(b -> (Holder<Block>) b.builtInRegistryHolder()).toList();
        return (level, pos) -> holders.contains(level.getBlockState(pos.offset(offset.getX(), offset.getY(), offset.getZ()))
                .getBlock().builtInRegistryHolder());
    }

    static BlockPredicate matchesBlocks(Block... blocks) {
        return matchesBlocks(Vec3i.ZERO, blocks);
    }

    static BlockPredicate matchesFluids(Fluid... fluids) {
        List<Holder<Fluid>> holders = java.util.Arrays.stream(fluids).map(f -> (Holder<Fluid>) f.builtInRegistryHolder()).toList();
        return (level, pos) -> holders.contains(level.getFluidState(pos).getType().builtInRegistryHolder());
    }

    static BlockPredicate allOf(BlockPredicate... predicates) {
        return (level, pos) -> {
            for (BlockPredicate predicate : predicates) if (!predicate.test(level, pos)) return false;
            return true;
        };
    }
}
