// Stand-in for Minecraft's GuiGraphicsExtractor: draws fills and text into an image and records the texts.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {
    private static final java.awt.Font GLYPHS = glyphs();
    public final BufferedImage image;
    public final List<String> texts = new ArrayList<>();
    private final Graphics2D g;

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        if (GLYPHS != null) g.setFont(GLYPHS);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, String s, int x, int y, int color, boolean shadow) {
        String t = Font.strip(s);
        texts.add(t);
        if ((color >>> 24) == 0) return;
        if (shadow) draw(t, x + 1, y + 1, (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
        draw(t, x, y, color);
    }

    private void draw(String t, int x, int y, int color) {
        g.setColor(new Color(color, true));
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == ' ') continue;
            if (GLYPHS != null) g.drawString(String.valueOf(c), x + i * 6, y + 8);
            else g.fillRect(x + i * 6 + 1, y + 1, 4, 7);
        }
    }

    // a small monospaced AWT font if this machine has fonts, else block glyphs
    private static java.awt.Font glyphs() {
        try {
            java.awt.Font f = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
            new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f).stringWidth("a");
            return f;
        } catch (Throwable e) {
            return null;
        }
    }
}
