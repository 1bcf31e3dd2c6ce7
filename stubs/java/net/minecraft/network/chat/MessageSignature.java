// Stand-in for Minecraft's MessageSignature: a chat signature (unused by the stand-in chat).
package net.minecraft.network.chat;

public class MessageSignature {
}
