// Stand-in for Minecraft's ServerPlayer: a connected player; system messages go to that client's chat.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import standin.game.Conn;

public class ServerPlayer {
    private final String name;
    public volatile ServerGamePacketListenerImpl connection; // null once the player left

    public ServerPlayer(String name) { this.name = name; }

    public Component getName() { return Component.literal(name); }

    /** The player's identity, the same for every ServerPlayer object of one player. */
    public UUID getUUID() { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }

    public void sendSystemMessage(Component message) {
        ServerGamePacketListenerImpl c = connection;
        if (c != null) c.conn.send(Conn.SYSTEM, message.getString());
    }
}
