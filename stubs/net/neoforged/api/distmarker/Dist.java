// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
