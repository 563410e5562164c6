// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

// Posted on NeoForge.EVENT_BUS after each rendered frame.
public abstract class RenderFrameEvent extends Event {
    public static class Post extends RenderFrameEvent {
    }
}
