/*
 * Sends per-chunk flow grids from the server to clients and turns received grids into render
 * updates. When a player is sent an overworld chunk, onChunkSent either sends a grid
 * StreamFlowGrid already holds or submits a build. That build's callback, run back on the server
 * thread, sends the grid to every player then watching the chunk. On the client, handleClient
 * stores the grid in ClientFlowGrids and queues the chunk in FlowRemeshQueue. clientDrainTick
 * later empties that queue by marking fluid-holding sections for re-render.
 */
package dev.pritavan.neoforge.net;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.FlowRemeshQueue;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.RiverFlowFields;
import dev.pritavan.worldgen.StreamPrefetcher;
import dev.pritavan.worldgen.StreamsWorldgen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class StreamFlowNet {

    private StreamFlowNet() {}

    /**
     * Wire format is cx and cz as VarInts, then the grid as a length-prefixed byte array.
     * readPayload must read the fields in the same order writePayload writes them.
     */
    public record FlowGridPayload(int cx, int cz, byte[] grid) implements CustomPacketPayload {
        public static final Type<FlowGridPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("pritavan", "flow_grid"));

        public static final StreamCodec<RegistryFriendlyByteBuf, FlowGridPayload> CODEC =
                StreamCodec.of(FlowGridPayload::writePayload, FlowGridPayload::readPayload);

        @Override
        public Type<FlowGridPayload> type() {
            return TYPE;
        }

        private static FlowGridPayload readPayload(RegistryFriendlyByteBuf buf) {
            return new FlowGridPayload(buf.readVarInt(), buf.readVarInt(), buf.readByteArray());
        }

        private static void writePayload(RegistryFriendlyByteBuf buf, FlowGridPayload payload) {
            buf.writeVarInt(payload.cx());
            buf.writeVarInt(payload.cz());
            buf.writeByteArray(payload.grid());
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The channel is optional, so clients without it can still join; that is why onChunkSent
        // checks canReceive before each send.
        event.registrar("1")
                .optional()
                .playToClient(FlowGridPayload.TYPE, FlowGridPayload.CODEC, StreamFlowNet::handleClient);
    }

    public static void onChunkSent(ChunkWatchEvent.Sent event) {
        // Does nothing unless vanilla water flow is enabled and at least one of the two platform
        // river options is on.
        if (!StreamsConfigNeo.vanillaWaterFlow() || !(Services.PLATFORM.generateRivers() || Services.PLATFORM.flowVanillaRivers())) {
            return;
        }
        ServerLevel level = event.getLevel();
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return;
        }
        ChunkPos cp = event.getPos();
        ServerPlayer player = event.getPlayer();
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) {
            return;
        }
        RiverFlowField.BiomeClass classifier = RiverFlowFields.classifierFor(level);
        RiverFlowField.OrientationField orient = RiverFlowFields.orientationFor(level);
        boolean flowRivers = StreamsConfigNeo.flowVanillaRivers();
        // A non-null array means the grid is already built; an empty one is kept but never sent.
        // Null means nothing is built yet, so a build is submitted below.
        byte[] cached = StreamFlowGrid.peek(cp.x, cp.z);
        if (cached != null) {
            if (cached.length > 0 && canReceive(player)) {
                PacketDistributor.sendToPlayer(player, new FlowGridPayload(cp.x, cp.z, cached));
            }
            return;
        }
        // The callback re-reads the grid and stops when the build left none or an empty one.
        StreamPrefetcher.submitGridBuild(level, engine, classifier, orient, flowRivers, cp.x, cp.z, true, () -> {
            byte[] grid = StreamFlowGrid.peek(cp.x, cp.z);
            if (grid == null || grid.length == 0) {
                return;
            }
            // Sending is moved onto the server thread. It goes to every player watching the chunk
            // at that moment, not only the player whose watch started the build.
            level.getServer().execute(() -> {
                FlowGridPayload payload = new FlowGridPayload(cp.x, cp.z, grid);
                for (ServerPlayer watcher : level.getChunkSource().chunkMap.getPlayers(cp, false)) {
                    if (canReceive(watcher)) {
                        PacketDistributor.sendToPlayer(watcher, payload);
                    }
                }
            });
        });
    }

    /**
     * True only when the player's connection negotiated the flow-grid channel.
     */
    private static boolean canReceive(ServerPlayer player) {
        return player.connection.hasChannel(FlowGridPayload.TYPE);
    }

    private static void handleClient(FlowGridPayload payload, IPayloadContext context) {
        // Runs on the client main thread; the chunk is queued for remesh only when put reports
        // true.
        context.enqueueWork(() -> {
            if (ClientFlowGrids.put(payload.cx(), payload.cz(), payload.grid())) {
                FlowRemeshQueue.enqueue(payload.cx(), payload.cz());
            }
        });
    }

    public static void clientDrainTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        // With no level loaded, pending chunks are dropped instead of drained.
        if (lvl == null) {
            FlowRemeshQueue.clear();
            return;
        }
        FlowRemeshQueue.drain((cx, cz) -> {
            LevelChunk chunk = lvl.getChunkSource().getChunk(cx, cz, false);
            if (chunk == null) {
                return;
            }
            LevelChunkSection[] secs = chunk.getSections();
            for (int i = 0; i < secs.length; i++) {
                // Only sections that are not all air and may hold a non-empty fluid are redrawn.
                // Section Y is the minimum build height in sections plus the index, so with a
                // minimum of -64, index 0 is section -4 and index 5 is section 1.
                if (!secs[i].hasOnlyAir() && secs[i].maybeHas(st -> !st.getFluidState().isEmpty())) {
                    mc.levelRenderer.setSectionDirty(cx, (lvl.getMinBuildHeight() >> 4) + i, cz);
                }
            }
        });
    }

    public static void onClientChunkUnload(int cx, int cz) {
        ClientFlowGrids.remove(cx, cz);
    }
}
