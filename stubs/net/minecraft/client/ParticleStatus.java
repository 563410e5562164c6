// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
