// Stand-in for Minecraft's Gui: the open screen (set on the client thread, printed as "[screen] Name") and the chat.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

import standin.game.GameClient;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private volatile Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    /**
     * Minecraft keeps setScreen on Minecraft itself and calls removed() on the old screen. This
     * stub leaves the old screen alone.
     */
    public void setScreen(Screen s) {
        if (!minecraft.isSameThread()) { minecraft.execute(() -> setScreen(s)); return; }
        Screen old = screen;
        screen = s;
        if (s != null) {
            s.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
            GameClient.print("[screen] " + s.getClass().getSimpleName());
        } else if (old != null) {
            GameClient.print("[screen] none");
        }
    }

    public ChatComponent getChat() { return chat; }
}
