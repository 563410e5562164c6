// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

// The player's connection: commands sent are kept in order for the host to run or read.
public class ClientPacketListener {
    private final List<String> commands = new ArrayList<>();

    public void sendCommand(String command) {
        synchronized (commands) {
            commands.add(command);
        }
    }

    public List<String> commandsSent() {
        synchronized (commands) {
            return List.copyOf(commands);
        }
    }
}
