// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

// The payloads registered through RegisterPayloadHandlersEvent, by id: their codec, their handler
// and the side they travel to. Payloads travel as the bytes their codec writes.
public final class NetworkRegistry {
    /**
     * Only the play-to-client direction exists in this stub, while NeoForge's registrar also takes
     * play-to-server and bidirectional payloads.
     */
    public enum Flow {
        PLAY_TO_CLIENT
    }

    public record PayloadRegistration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean optional, Flow flow) {
    }

    private static final Map<ResourceLocation, PayloadRegistration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    static synchronized void register(PayloadRegistration<?> registration) {
        if (PAYLOADS.containsKey(registration.type().id())) {
            throw new IllegalStateException("Payload " + registration.type().id() + " is already registered");
        }
        PAYLOADS.put(registration.type().id(), registration);
    }

    public static synchronized PayloadRegistration<?> get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    public static synchronized Set<ResourceLocation> ids() {
        return Set.copyOf(PAYLOADS.keySet());
    }

    /**
     * Payloads become byte arrays here and back again in handle; NeoForge instead sends them over
     * the connection as custom packets.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> byte[] encode(T payload) {
        PayloadRegistration<T> reg = (PayloadRegistration<T>) get(payload.type().id());
        if (reg == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        reg.codec().encode(buf, payload);
        return buf.toByteArray();
    }

    // Decodes received bytes with the payload's codec and hands the result to its handler.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handle(ResourceLocation id, byte[] bytes, IPayloadContext context) {
        PayloadRegistration reg = get(id);
        if (reg == null) throw new IllegalStateException("Unregistered payload " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(bytes);
        Object payload = reg.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        }
        reg.handler().handle(payload, context);
    }
}
