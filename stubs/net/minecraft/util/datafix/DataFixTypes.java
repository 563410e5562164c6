// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.util.datafix;

/** Which data fixer upgrades a saved tag; the stand-in upgrades nothing. */
public enum DataFixTypes {
    LEVEL,
    SAVED_DATA_COMMAND_STORAGE
}
