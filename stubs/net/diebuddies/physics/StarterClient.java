// Stand-in for the Physics Mod: written from PritaVan's callers, not the real class.
package net.diebuddies.physics;

// The Physics Mod's client entry class; PritaVan only looks for its presence.
public final class StarterClient {
    private StarterClient() {
    }
}
