// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

// Writes the render target's pixels to <gameDirectory>/screenshots/<name>.
public class Screenshot {
    /**
     * A null name throws here, unlike Minecraft, which then makes a dated file name.
     */
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        File dir = new File(gameDirectory, "screenshots");
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, target.width, target.height, target.pixels(), 0, target.width);
        try {
            dir.mkdirs();
            ImageIO.write(image, "png", file);
            messages.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            messages.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
