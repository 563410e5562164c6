// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.multiplayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

// The player's connection: commands sent wait, in order, for the server to take and run them.
public class ClientPacketListener {
    private final Queue<String> commands = new ConcurrentLinkedQueue<>();

    public void sendCommand(String command) {
        commands.add(command);
    }

    // The next command sent, or null when none is waiting.
    public String pollCommand() {
        return commands.poll();
    }
}
