// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.core;

/** Biome (quarter) coordinates: one per 4 blocks. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
