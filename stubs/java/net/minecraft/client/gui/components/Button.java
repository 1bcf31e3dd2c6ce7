// Stand-in for Minecraft's Button: a labelled box that runs its action on a left click.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final Component message;
    private final OnPress onPress;

    private Button(Component message, OnPress onPress, int x, int y, int w, int h) {
        super(x, y, w, h);
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    @Override
    public boolean mouseClicked(MouseButtonEvent event) {
        // Unlike Minecraft, this stub plays no click sound and does not test the bounds itself;
        // Screen checks isMouseOver before calling.
        if (event.button() != 0) return false;
        onPress.onPress(this);
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        ctx.fill(x, y, x + width, y + height, isMouseOver(mx, my) ? 0xFF8080A0 : 0xFF606060);
        ctx.fill(x, y + height - 1, x + width, y + height, 0xFF202020);
        var font = Minecraft.getInstance().font;
        String s = message.getString();
        ctx.text(font, s, x + (width - font.width(s)) / 2, y + (height - 8) / 2, 0xFFFFFFFF, true);
    }

    public interface OnPress { void onPress(Button button); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, w = 150, h = 20;

        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder bounds(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; return this; }

        public Button build() { return new Button(message, onPress, x, y, w, h); }
    }
}
