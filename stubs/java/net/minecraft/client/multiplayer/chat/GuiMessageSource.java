// Stand-in for Minecraft's GuiMessageSource: where a chat line came from.
package net.minecraft.client.multiplayer.chat;

public enum GuiMessageSource { PLAYER, SYSTEM }
