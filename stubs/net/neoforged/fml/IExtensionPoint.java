// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.fml;

public interface IExtensionPoint {
}
