// Stand-in for Fabric's PayloadTypeRegistry: the codec of each payload type, per direction and phase.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S_CONFIG = new PayloadTypeRegistry(), S2C_CONFIG = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry C2S_PLAY = new PayloadTypeRegistry(), S2C_PLAY = new PayloadTypeRegistry();
    private final Map<Identifier, StreamCodec<FriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry serverboundConfiguration() { return C2S_CONFIG; }
    public static PayloadTypeRegistry clientboundConfiguration() { return S2C_CONFIG; }
    public static PayloadTypeRegistry serverboundPlay() { return C2S_PLAY; }
    public static PayloadTypeRegistry clientboundPlay() { return S2C_PLAY; }

    /**
     * Returns nothing here. Fabric's register returns the type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Packet type " + type.id() + " is already registered!");
    }

    // host side: the codec the wire uses for this type
    @SuppressWarnings("unchecked")
    public StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec(Identifier id) {
        StreamCodec<FriendlyByteBuf, ?> c = codecs.get(id);
        if (c == null) throw new IllegalArgumentException("Unknown payload type " + id);
        return (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) c;
    }
}
