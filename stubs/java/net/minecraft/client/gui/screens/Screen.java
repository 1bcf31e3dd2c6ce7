// Stand-in for Minecraft's Screen: holds widgets, sends them clicks, keys and characters, closes on ESC, draws them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    // called by Gui.setScreen, as the game does
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
    }

    protected void init() {}

    public boolean shouldPause() { return true; }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void setFocused(AbstractWidget focused) {
        for (AbstractWidget w : widgets) w.setFocused(w == focused);
    }

    private AbstractWidget focused() {
        for (AbstractWidget w : widgets) if (w.visible && w.isFocused()) return w;
        return null;
    }

    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        for (AbstractWidget w : widgets) if (w.visible) w.extractRenderState(ctx, mx, my, delta);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget w : widgets) {
            if (w.isMouseOver(event.x(), event.y()) && w.mouseClicked(event)) {
                setFocused(w);
                return true;
            }
        }
        return false;
    }

    /**
     * Always false in this stub; Minecraft passes the scroll to the child under the cursor.
     */
    public boolean mouseScrolled(double mx, double my, double h, double v) { return false; }

    public boolean keyPressed(KeyEvent event) {
        // ESC always closes here, while Minecraft's Screen first checks shouldCloseOnEsc and also
        // moves focus with Tab and arrow keys.
        if (event.key() == 256) { onClose(); return true; }
        AbstractWidget f = focused();
        return f != null && f.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        AbstractWidget f = focused();
        return f != null && f.charTyped(event);
    }

    public void onClose() { minecraft.gui.setScreen(null); }
}
