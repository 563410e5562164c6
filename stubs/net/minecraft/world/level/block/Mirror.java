// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK
}
