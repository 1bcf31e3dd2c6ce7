// Stand-in for Minecraft's EditBox: a text field taking typed characters and backspace while visible and focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setValue(String v) { value = v.length() > maxLength ? v.substring(0, maxLength) : v; }
    public void setMaxLength(int n) { maxLength = n; setValue(value); }
    public void setHint(Component hint) { this.hint = hint; }
    public void setVisible(boolean v) { visible = v; }

    private boolean canConsumeInput() { return visible && isFocused(); }

    /**
     * Always true in this stub, even while hidden, and it places no cursor, unlike Minecraft's
     * EditBox.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event) { return true; }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        int cp = event.codepoint();
        if (cp < 32 || cp == 127 || cp == '§') return false;
        // There is no cursor, so characters are always appended at the end, where Minecraft
        // inserts at the cursor.
        if (value.length() < maxLength) value += Character.toString(cp);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // Only backspace is handled here; Minecraft's EditBox also handles arrows, delete, home,
        // end and selection.
        if (event.key() == 259) {
            if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
            return true;
        }
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        if (!visible) return;
        ctx.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        ctx.fill(x, y, x + width, y + height, 0xFF000000);
        int ty = y + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) ctx.text(font, hint.getString(), x + 4, ty, 0xFF707070, false);
        else ctx.text(font, value, x + 4, ty, 0xFFE0E0E0, false);
        if (isFocused()) { int cx = x + 4 + font.width(value); ctx.fill(cx, ty, cx + 1, ty + 9, 0xFFD0D0D0); }
    }
}
