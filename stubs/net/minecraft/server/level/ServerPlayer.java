// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// A player on the server; its connection is set once the player has logged in. The chat it is sent
// is logged and kept.
public class ServerPlayer extends Player {
    private static final Logger LOG = LoggerFactory.getLogger("chat");

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final List<Component> received = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID profileId, String name) {
        super(level, profileId, name);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void sendSystemMessage(Component message) {
        received.add(message);
        LOG.info("[to {}] {}", getScoreboardName(), message.getString());
    }

    public List<Component> getReceivedMessages() {
        return List.copyOf(received);
    }
}
