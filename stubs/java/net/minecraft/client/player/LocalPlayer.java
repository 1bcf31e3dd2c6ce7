// Stand-in for Minecraft's LocalPlayer: name, connection, riding/gliding flags; system messages go to the chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public final ClientPacketListener connection;
    private final String name;
    public volatile boolean passenger, fallFlying;

    public LocalPlayer(String name, ClientPacketListener connection) {
        this.name = name;
        this.connection = connection;
    }

    public Component getName() { return Component.literal(name); }
    /**
     * Plain flags set by the host, not derived from a vehicle or flight state as in Minecraft.
     */
    public boolean isPassenger() { return passenger; }
    public boolean isFallFlying() { return fallFlying; }

    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.getChat().addClientSystemMessage(message);
    }
}
