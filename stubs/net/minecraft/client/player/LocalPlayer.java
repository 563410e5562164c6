// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

// The player of this client; commands go through its connection.
public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, UUID profileId, String name) {
        super(level, profileId, name);
        this.connection = connection;
    }
}
