// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

// Posted on NeoForge.EVENT_BUS before and after each client tick.
public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
