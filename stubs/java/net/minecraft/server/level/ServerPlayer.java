// Stand-in for Minecraft's ServerPlayer: a connected player; system messages go to that client's chat.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import standin.game.Conn;

public class ServerPlayer {
    private final String name;
    public volatile ServerGamePacketListenerImpl connection; // null once the player left

    public ServerPlayer(String name) { this.name = name; }

    public Component getName() { return Component.literal(name); }

    public void sendSystemMessage(Component message) {
        ServerGamePacketListenerImpl c = connection;
        if (c != null) c.conn.send(Conn.SYSTEM, message.getString());
    }
}
