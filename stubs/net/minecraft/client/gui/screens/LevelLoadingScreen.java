// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.gui.screens;

import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

// Shows the share of spawn chunks generated so far.
public class LevelLoadingScreen extends Screen {
    private final IntSupplier progress;

    public LevelLoadingScreen(IntSupplier progress) {
        super(Component.literal("Loading terrain"));
        this.progress = progress;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int percent = Math.max(0, Math.min(100, progress.getAsInt()));
        graphics.drawCenteredString(font, Component.literal(percent + "%"), width / 2, height / 2 - 4, 0xFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
