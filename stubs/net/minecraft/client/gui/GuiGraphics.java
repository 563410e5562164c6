// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

// Keeps what is drawn on it, so a host can read the strings back.
public class GuiGraphics {
    public record DrawnString(String text, int x, int y, int color) {}

    private final int width;
    private final int height;
    private final List<DrawnString> drawn = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        drawn.add(new DrawnString(s, centerX - font.width(s) / 2, y, color));
    }

    public List<DrawnString> drawn() {
        return drawn;
    }
}
