// Stand-in for Fabric's ServerPlayNetworking: server payload receivers and sending to a player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        ServerGamePacketListenerImpl c = player.connection;
        if (c == null) throw new IllegalStateException("Player is not connected");
        c.conn.sendPayload(payload, PayloadTypeRegistry.clientboundPlay());
    }

    // host side: the types the server tells each client about, and a received payload going to its receiver
    public static Set<Identifier> receiverTypes() { return receivers.keySet(); }

    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, MinecraftServer server, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> h = (PlayPayloadHandler<CustomPacketPayload>) receivers.get(payload.type().id());
        if (h != null) h.receive(payload, new Context(player, server));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    /**
     * Holds the player and server only. Fabric's Context also gives a response sender.
     */
    public record Context(ServerPlayer player, MinecraftServer server) {}
}
