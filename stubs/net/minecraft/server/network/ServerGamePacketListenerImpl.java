// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.server.network;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

// A player's connection: the payload channels its client announced, and the payloads sent to it
// (encoded by their codec) waiting for the client to take them.
public class ServerGamePacketListenerImpl {
    public record SentPayload(ResourceLocation id, byte[] data) {
    }

    public final ServerPlayer player;
    private final Set<ResourceLocation> channels;
    private final Queue<SentPayload> outbox = new ConcurrentLinkedQueue<>();

    public ServerGamePacketListenerImpl(ServerPlayer player, Set<ResourceLocation> channels) {
        this.player = player;
        this.channels = Set.copyOf(channels);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    public void send(CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        if (!channels.contains(id)) {
            throw new IllegalStateException("The client of " + player.getScoreboardName() + " has no channel " + id);
        }
        outbox.add(new SentPayload(id, NetworkRegistry.encode(payload)));
    }

    // The next payload sent to this player, or null when none is waiting.
    public SentPayload pollSent() {
        return outbox.poll();
    }
}
