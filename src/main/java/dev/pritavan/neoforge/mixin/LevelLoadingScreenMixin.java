/*
 * Draws a line of text on the level loading screen each frame, after the screen has drawn itself,
 * when the config allows it and a notice is currently available.
 */
package dev.pritavan.neoforge.mixin;

import dev.pritavan.neoforge.StreamsConfigNeo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws a notice under the loading progress while the level loads. */
@Mixin(net.minecraft.client.gui.screens.LevelLoadingScreen.class)
public class LevelLoadingScreenMixin {

    @Inject(method = "render", at = @At("TAIL"), require = 0)
    private void pritavan$buildNotice(
            net.minecraft.client.gui.GuiGraphics gfx, int mouseX, int mouseY, float partialTick,
            CallbackInfo ci) {
        // Any failure, including errors from the config or notice lookup, is swallowed so the
        // loading screen keeps rendering.
        try {
            if (!StreamsConfigNeo.loadingNotice()) return;
            String notice = dev.pritavan.worldgen.LoadingNotice.currentText();
            if (notice == null) return;
            // Centred horizontally, 30 pixels above the bottom edge, in opaque white.
            gfx.drawCenteredString(net.minecraft.client.Minecraft.getInstance().font,
                    net.minecraft.network.chat.Component.literal(notice),
                    gfx.guiWidth() / 2, gfx.guiHeight() - 30, 0xFFFFFFFF);
        } catch (Throwable ignored) {}
    }
}
