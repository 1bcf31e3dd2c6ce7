// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's side of one player's connection.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

import standin.game.Conn;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final Conn conn;

    public ServerGamePacketListenerImpl(ServerPlayer player, Conn conn) {
        this.player = player;
        this.conn = conn;
        player.connection = this;
    }

    public ServerPlayer getPlayer() { return player; }
}
