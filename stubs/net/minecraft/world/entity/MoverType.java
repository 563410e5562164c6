// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
