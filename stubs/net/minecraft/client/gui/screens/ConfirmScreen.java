// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

// A question with Yes and No buttons; the answer goes to the callback.
public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(new Button(Component.literal("Yes"), b -> callback.accept(true)));
        addRenderableWidget(new Button(Component.literal("No"), b -> callback.accept(false)));
    }

    public Component getMessage() {
        return message;
    }
}
