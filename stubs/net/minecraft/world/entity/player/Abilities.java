// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean mayfly;
    public boolean flying;
}
