// Stand-in for Minecraft's ClientPacketListener: the client's connection; chat and commands go to the server.
package net.minecraft.client.multiplayer;

import java.util.Set;

import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.Identifier;

import standin.game.Conn;

public class ClientPacketListener {
    public final Conn conn;
    public final Set<Identifier> serverTypes; // payload types the server receives

    public ClientPacketListener(Conn conn, Set<Identifier> serverTypes) {
        this.conn = conn;
        this.serverTypes = serverTypes;
    }

    public void send(ServerboundChatCommandPacket packet) { conn.send(Conn.COMMAND, packet.command()); }

    public void sendChat(String message) { conn.send(Conn.CHAT, message); }
}
