// Stand-in for Minecraft's AbstractWidget: a box on a screen that can be visible, focused and clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    public boolean visible = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public abstract void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta);
    /**
     * Always false in this stub, while Minecraft's AbstractWidget handles a valid click inside its
     * bounds and returns true.
     */
    public boolean mouseClicked(MouseButtonEvent event) { return false; }
    public boolean keyPressed(KeyEvent event) { return false; }
    public boolean charTyped(CharacterEvent event) { return false; }
}
