// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.gui;

// Fixed-width glyphs: every character is six pixels wide.
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }
}
