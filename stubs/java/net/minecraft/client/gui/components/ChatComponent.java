// Stand-in for Minecraft's ChatComponent: prints each line as "[chat] text" plus " <suggest: /cmd>" per suggesting part.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

import standin.game.GameClient;

public class ChatComponent {
    /**
     * Minecraft keeps the line for display, but this stub only prints it and ignores signature,
     * source and tag.
     */
    public void addMessage(Component message, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        print(message);
    }

    public void addClientSystemMessage(Component message) {
        print(message);
    }

    private static void print(Component message) {
        StringBuilder sb = new StringBuilder("[chat] ").append(Font.strip(message.getString()));
        suggests(message, sb);
        GameClient.print(sb.toString());
    }

    private static void suggests(Component c, StringBuilder sb) {
        if (c.getStyle().getClickEvent() instanceof ClickEvent.SuggestCommand s) sb.append(" <suggest: ").append(s.command()).append(">");
        for (Component part : c.getSiblings()) suggests(part, sb);
    }
}
