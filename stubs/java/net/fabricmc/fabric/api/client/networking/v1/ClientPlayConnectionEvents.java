// Stand-in for Fabric's ClientPlayConnectionEvents: JOIN and DISCONNECT of the client.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>();
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    /**
     * The sender is a plain Object here, where Fabric passes a PacketSender.
     */
    public interface Join { void onPlayReady(ClientPacketListener handler, Object sender, Minecraft client); }

    public interface Disconnect { void onPlayDisconnect(ClientPacketListener handler, Minecraft client); }
}
