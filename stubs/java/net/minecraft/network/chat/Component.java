// Stand-in for Minecraft's Component/MutableComponent: literal text with a style and appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text) { this.text = text; }

    public static Component literal(String text) { return new Component(text); }

    public Component append(Component part) { siblings.add(part); return this; }
    public Component setStyle(Style style) { this.style = style; return this; }
    public Style getStyle() { return style; }
    public List<Component> getSiblings() { return siblings; }

    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /**
     * This gives only the plain text, unlike Minecraft, whose component toString also shows the
     * contents, style and siblings.
     */
    @Override public String toString() { return getString(); }
}
