// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
