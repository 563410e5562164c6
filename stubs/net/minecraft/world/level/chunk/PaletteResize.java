// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.chunk;

interface PaletteResize<T> {
    int onResize(int newBits, T value);
}
