// Stand-in for Minecraft's ServerboundChatCommandPacket: a chat command (without '/') for the server.
package net.minecraft.network.protocol.game;

public record ServerboundChatCommandPacket(String command) {
}
