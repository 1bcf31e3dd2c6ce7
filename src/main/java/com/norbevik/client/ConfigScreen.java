/*
 * Settings screen with two rows of eight color swatches, volume and opacity steppers, four link
 * buttons and a close button. init places the clickable buttons, while extractRenderState draws
 * the swatches, bars and labels itself. Both recompute the same grid from the screen width, so any
 * layout change must be made in both. All values are read from and written to ModConfig, and the
 * screen keeps only its parent to return to.
 */
package com.norbevik.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public class ConfigScreen extends Screen {
    private Screen parent;
    /**
     * Swatch size and spacing in pixels, and swatches per row. With these values the grid is 8*18
     * + 7*5 = 179 pixels wide, centered on the screen.
     */
    private static final int BOX = 18, GAP = 5, COLS = 8;

    public ConfigScreen(Screen parent) {
        super(Component.literal("Norbevik Car Audio Config"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int totalW = COLS * BOX + (COLS - 1) * GAP;
        int gx = cx - totalW / 2;
        int yOff = 12;
        for (int i = 0; i < COLS; i++) {
            int x = gx + i * (BOX + GAP);
            int idx = i;
            // The label is empty because the swatch color is drawn in extractRenderState. The
            // lambda uses the captured copy idx, since the loop variable itself cannot be
            // captured.
            addRenderableWidget(Button.builder(Component.literal(""), b -> ModConfig.setSelectedIndex(idx))
                .bounds(x, yOff, BOX, BOX).build());
        }
        int volY = yOff + 26;
        // Each press moves volume by 0.1, clamped to 0..1. The two buttons are 26 pixels wide and
        // sit at the left and right ends of the grid width.
        addRenderableWidget(Button.builder(Component.literal("\u00A7f-"), b -> ModConfig.setVolume(Math.max(0, ModConfig.getVolume() - 0.1)))
            .bounds(gx, volY, 26, 20).build());
        addRenderableWidget(Button.builder(Component.literal("\u00A7f+"), b -> ModConfig.setVolume(Math.min(1.0, ModConfig.getVolume() + 0.1)))
            .bounds(gx + totalW - 26, volY, 26, 20).build());

        // 透明度滑块
        int opY = volY + 26;
        addRenderableWidget(Button.builder(Component.literal("\u00A77-"), b -> ModConfig.setOpacity(Math.max(0, ModConfig.getOpacity() - 0.1)))
            .bounds(gx, opY, 26, 20).build());
        addRenderableWidget(Button.builder(Component.literal("\u00A77+"), b -> ModConfig.setOpacity(Math.min(1.0, ModConfig.getOpacity() + 0.1)))
            .bounds(gx + totalW - 26, opY, 26, 20).build());

        // 颜色第二排
        int y2 = opY + 26;
        // Indexes 8 to 15 pick the second row, so ModConfig.COLOR_RGB needs at least 16 entries.
        for (int i = 8; i < 16; i++) {
            int x = gx + (i - 8) * (BOX + GAP);
            int idx = i;
            addRenderableWidget(Button.builder(Component.literal(""), b -> ModConfig.setSelectedIndex(idx))
                .bounds(x, y2, BOX, BOX).build());
        }

        // 链接按钮与关闭按钮
        int linkY = y2 + 26;
        // The four link buttons share the grid width minus three gaps: (179 - 15) / 4 = 41 pixels
        // each, so the last one ends at 3 * 46 + 41 = 179.
        int btnW = (totalW - 15) / 4;
        String[] labels = {"\u00A7e\u2665 \u7231\u53d1\u7535", "\u00A7b\u25B6 B\u7ad9", "\u00A7a\u25C6 Modrinth", "\u00A77\u266B WAV"};
        String[] urls = {"https://donate.example/a/author", "https://video.example/channel", "https://mods.example/mod/audio", "https://video.example/watch/demo"};
        for (int i = 0; i < 4; i++) {
            int idx = i;
            // Each button opens the URL at the same index, so labels and urls must stay in step,
            // as must the copy of labels in extractRenderState.
            addRenderableWidget(Button.builder(Component.literal(labels[i]), b -> Util.getPlatform().openUri(urls[idx]))
                .bounds(gx + i * (btnW + GAP), linkY, btnW, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal("\u00A7c\u00A7l\u5173\u95ed"), b -> onClose())
            .bounds(cx - 25, linkY + 26, 50, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        // Dims the whole screen with translucent black before anything else is drawn.
        ctx.fill(0, 0, this.width, this.height, 0x88000000);
        int cx = this.width / 2;
        int yOff = 12;
        int totalW = COLS * BOX + (COLS - 1) * GAP;
        int gx = cx - totalW / 2;
        // Only the RGB part of the HUD color is kept, so an opaque alpha can be ORed in when
        // filling the volume bar.
        int hudRgb = ModConfig.getHudColor() & 0xFFFFFF;

        String title = "\u00A7ejiojio car audio \u00A77\u914d\u7f6e";
        ctx.text(font, title, cx - font.width(title) / 2, yOff - 10, 0xFFFFFFFF, true);
        for (int i = 0; i < COLS; i++) {
            int x = gx + i * (BOX + GAP), y = yOff;
            // Hover uses inclusive edges, so the pixel just past the right and bottom of a swatch
            // still counts.
            boolean sel = (i == ModConfig.getSelectedIndex()), hover = mx >= x && mx <= x + BOX && my >= y && my <= y + BOX;
            // The selected swatch gets a white frame two pixels larger on each side, drawn first
            // so the swatch covers its middle.
            if (sel) ctx.fill(x - 2, y - 2, x + BOX + 2, y + BOX + 2, 0xCCFFFFFF);
            ctx.fill(x, y, x + BOX, y + BOX, 0xFF000000 | (ModConfig.COLOR_RGB[i] & 0xFFFFFF));
            if (hover) ctx.fill(x, y, x + BOX, y + BOX, 0x40FFFFFF);
            if (sel) ctx.text(font, "\u2713", x + BOX / 2 - 3, y + BOX / 2 - 4, 0xFFFFFFFF, true);
        }

        int hexY = yOff + 19;
        ctx.text(font, "\u00A77" + ModConfig.getHexDisplay(), gx, hexY, 0xFFFFFFFF, true);

        // 音量滑块
        int volY = yOff + 26, barW = totalW - 50, barX = gx + (totalW - barW) / 2, barY = volY + 2, barH = 5;
        ctx.text(font, "\u00A77\u97f3\u91cf", barX, volY + 1, 0xFFFFFFFF, true);
        ctx.fill(barX, barY, barX + barW, barY + barH, 0xFF555555);
        // The bar is 179 - 50 = 129 pixels wide and centered, so a volume of 0.5 fills (int)(129 *
        // 0.5) = 64 pixels. The percent label truncates the same way.
        int fillW = (int)(barW * ModConfig.getVolume());
        ctx.fill(barX, barY, barX + fillW, barY + barH, 0xFF000000 | hudRgb);
        ctx.text(font, (int)(ModConfig.getVolume() * 100) + "%", barX + barW / 2 - 8, barY + 7, 0xFFAAAAAA, false);

        // 透明度滑块
        int opY = volY + 26;
        ctx.text(font, "\u00A77\u900f\u660e\u5ea6", barX, opY + 1, 0xFFFFFFFF, true);
        int opBarX = barX, opBarY = opY + 2;
        ctx.fill(opBarX, opBarY, opBarX + barW, opBarY + barH, 0xFF555555);
        int opFill = (int)(barW * ModConfig.getOpacity());
        // The opacity fill is always white, unlike the volume bar, which uses the HUD color.
        ctx.fill(opBarX, opBarY, opBarX + opFill, opBarY + barH, 0xFFFFFFFF);
        ctx.text(font, (int)(ModConfig.getOpacity() * 100) + "%", opBarX + barW / 2 - 8, opBarY + 7, 0xFFAAAAAA, false);

        int y2 = opY + 26;
        for (int i = 8; i < 16; i++) {
            int x = gx + (i - 8) * (BOX + GAP), y = y2;
            boolean sel = (i == ModConfig.getSelectedIndex()), hover = mx >= x && mx <= x + BOX && my >= y && my <= y + BOX;
            if (sel) ctx.fill(x - 2, y - 2, x + BOX + 2, y + BOX + 2, 0xCCFFFFFF);
            ctx.fill(x, y, x + BOX, y + BOX, 0xFF000000 | (ModConfig.COLOR_RGB[i] & 0xFFFFFF));
            if (hover) ctx.fill(x, y, x + BOX, y + BOX, 0x40FFFFFF);
            if (sel) ctx.text(font, "\u2713", x + BOX / 2 - 3, y + BOX / 2 - 4, 0xFFFFFFFF, true);
        }
        int linkY = y2 + 26;
        int btnW = (totalW - 15) / 4;
        String[] labels = {"\u00A7e\u2665 \u7231\u53d1\u7535", "\u00A7b\u25B6 B\u7ad9", "\u00A7a\u25C6 Modrinth", "\u00A77\u266B WAV"};
        for (int i = 0; i < 4; i++) {
            int x = gx + i * (btnW + GAP);
            boolean hover = mx >= x && mx <= x + btnW && my >= linkY && my <= linkY + 20;
            // Link backgrounds are drawn here, brighter under the cursor, using the same inclusive
            // hover test as the swatches.
            ctx.fill(x, linkY, x + btnW, linkY + 20, hover ? 0x55FFFFFF : 0x33FFFFFF);
            ctx.text(font, labels[i], x + 2, linkY + 4, 0xFFFFFFFF, false);
        }
        String hint = "\u00A77KP7\u4e0a\u66f2  KP8\u6682\u505c  KP9\u4e0b\u66f2  KP5HUD  O\u8d26\u53f7";
        ctx.text(font, hint, cx - font.width(hint) / 2, this.height - 20, 0xFF888888, false);
        super.extractRenderState(ctx, mx, my, delta);
    }

    @Override
    public void onClose() { if (this.minecraft != null) this.minecraft.gui.setScreen(this.parent); }
}
