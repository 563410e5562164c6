// Stand-in for Dynamic Trees: written from PritaVan's callers, not the real class.
package com.ferreusveritas.dynamictrees.worldgen;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

// Where a tree may root in a column: the top block under the given heightmap.
public class OverworldGroundFinder {
    public List<BlockPos> findGround(LevelAccessor level, BlockPos start, Heightmap.Types type) {
        int y = level.getHeight(type, start.getX(), start.getZ()) - 1;
        if (y < level.getMinBuildHeight()) return List.of();
        return List.of(new BlockPos(start.getX(), y, start.getZ()));
    }
}
