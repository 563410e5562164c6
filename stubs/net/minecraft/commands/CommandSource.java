// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

// Whoever a command's feedback goes to (a player's chat, the server console).
public interface CommandSource {
    void sendSystemMessage(Component message);
}
