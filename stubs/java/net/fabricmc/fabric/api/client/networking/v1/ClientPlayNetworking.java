// Stand-in for Fabric's ClientPlayNetworking: client payload receivers (run on the client thread) and sending.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc == null ? null : mc.player;
        return p != null && p.connection.serverTypes.contains(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) throw new IllegalStateException("Cannot send packets when not in game!");
        p.connection.conn.sendPayload(payload, PayloadTypeRegistry.serverboundPlay());
    }

    // host side: a payload from the server goes to its receiver on the client thread
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> h = (PlayPayloadHandler<CustomPacketPayload>) receivers.get(payload.type().id());
        Minecraft mc = Minecraft.getInstance();
        if (h != null) mc.execute(() -> h.receive(payload, new Context(mc)));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    /**
     * Holds only the client here. Fabric's Context also gives the player and a response sender.
     */
    public record Context(Minecraft client) {}
}
