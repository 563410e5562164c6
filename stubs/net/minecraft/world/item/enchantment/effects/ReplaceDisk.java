// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.item.enchantment.effects;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.phys.Vec3;

/**
 * An enchantment effect (Frost Walker): within a disk around the entity, every position the
 * predicate accepts (all, without one) gets the provider's block.
 */
public record ReplaceDisk(float radius, float radiusPerLevel, int height, Vec3i offset,
                          Optional<BlockPredicate> predicate, BlockStateProvider blockState) {

    public void apply(ServerLevel level, int enchantmentLevel, Entity entity, Vec3 origin) {
        BlockPos center = BlockPos.containing(origin.x, origin.y, origin.z).offset(offset.getX(), offset.getY(), offset.getZ());
        RandomSource random = level.getRandom();
        int r = (int) (radius + radiusPerLevel * (enchantmentLevel - 1));
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dy = 0; dy < Math.max(1, height); dy++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    double ddx = pos.getX() + 0.5 - origin.x;
                    double ddz = pos.getZ() + 0.5 - origin.z;
                    // Keeps only positions strictly inside r, measured horizontally, while
                    // Minecraft's ReplaceDisk compares the 3D distance to each block centre with
                    // <= r².
                    if (ddx * ddx + ddz * ddz >= r * r) continue;
                    if (predicate.map(test -> test.test(level, pos)).orElse(true)) {
                        // Only sets the block, while Minecraft's ReplaceDisk can also fire its
                        // configured game event at each block it replaces.
                        level.setBlock(pos, blockState.getState(random, pos), Block.UPDATE_ALL);
                    }
                }
            }
        }
    }
}
