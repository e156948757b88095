// Stand-in for NeoForge's NetworkRegistry: registered payloads, sent through their stream codecs.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<Identifier, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {
        PAYLOADS.put(type.id(), new Registration<>(codec, handler, toServer));
    }

    /** The payload ids this game registered; a server with the mod negotiates all of them. */
    public static Set<Identifier> registered() {
        return Set.copyOf(PAYLOADS.keySet());
    }

    public static boolean hasChannel(ICommonPacketListener listener, Identifier id) {
        return listener.channels().contains(id);
    }

    /** Writes the payload with its codec, reads it back on the other side and hands it to the handler. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(ICommonPacketListener connection, T payload,
            boolean toServer, Player receiver) {
        Identifier id = payload.type().id();
        Registration<T> registration = (Registration<T>) PAYLOADS.get(id);
        if (registration == null || registration.toServer() != toServer || !hasChannel(connection, id)) {
            throw new IllegalStateException("Payload " + id + " is not negotiated on this connection");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        T received = registration.codec().decode(buffer);
        registration.handler().handle(received, () -> receiver);
    }

    private record Registration<T>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toServer) {
    }
}
