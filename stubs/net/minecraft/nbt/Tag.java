// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.nbt;

/** A value in a CompoundTag tree. */
public interface Tag {
}
