// Stand-in for Minecraft's GuiMessageTag: a chat line's tag (unused by the stand-in chat).
package net.minecraft.client.multiplayer.chat;

public class GuiMessageTag {
}
