// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.entity;

public enum MobCategory {
    WATER_CREATURE,
    WATER_AMBIENT,
    UNDERGROUND_WATER_CREATURE,
    AXOLOTLS,
    MONSTER,
    MISC
}
