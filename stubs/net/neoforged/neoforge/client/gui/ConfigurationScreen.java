// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

// The config screen of a mod: one entry per config the mod registered, and a Done button that goes
// back to the parent.
public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    @Override
    protected void init() {
        for (ModConfig config : mod.getConfigs()) {
            addRenderableWidget(new Button(Component.literal(config.getType().extension() + " settings ("
                    + config.getFileName() + ")"), b -> {}));
        }
        addRenderableWidget(new Button(Component.literal("Done"), b -> minecraft.setScreen(parent)));
    }

    public ModContainer getMod() {
        return mod;
    }
}
