package dev.pritavan.core.api;

import dev.pritavan.core.RiverEngine;

import net.minecraft.server.level.ServerLevel;

/** A predicate that can veto a river footprint. */
@FunctionalInterface
public interface FootprintVeto {
    /**
     * True blocks the footprint spanned by these block bounds at the given river surface and bed
     * heights.
     */
    boolean blocks(ServerLevel level, RiverEngine engine,
                   int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ,
                   int riverSurfaceY, int riverBedY);
}
