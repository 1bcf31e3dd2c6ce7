/*
 * Draws four media buttons from filled rectangles and reports which one the live cursor is over
 * during a simulated click. render lays the buttons out, hit-tests each against the GLFW cursor in
 * GUI units, then has renderOne draw it. notifyPress sets static fields that renderOne reads to
 * shrink the pressed button for 300 ms.
 */
package com.norbevik.client.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

public class ControlButtons {
    public static final int BTN_PREV = 1;
    public static final int BTN_PLAYPAUSE = 2;
    public static final int BTN_NEXT = 3;
    public static final int BTN_SHUFFLE = 4;

    /**
     * Holds the button id and start time of the last notifyPress. Because 0 matches no id, nothing
     * animates until a press is recorded.
     */
    private static int pressedButton = 0;
    private static long pressTimeMs = 0;
    private static boolean lastPaused = false;

    public static void notifyPress(int btn) {
        pressedButton = btn;
        pressTimeMs = System.currentTimeMillis();
    }

    /**
     * 渲染自定义按钮，同一 extract() 内同时完成渲染和命中检测。
     * @return 点击命中的按钮 ID（0=无点击）
     */
    public static int render(GuiGraphicsExtractor ctx, int x, int y,
                             int btnSize, int color, int alpha,
                             boolean paused, boolean shuffleOn,
                             boolean simulateClick) {
        int clicked = 0;
        int gap = 4;
        int[] btns = {BTN_PREV, BTN_PLAYPAUSE, BTN_NEXT, BTN_SHUFFLE};
        // Slots sit btnSize + 4 apart, so x = 10 and btnSize = 16 give left edges of 10, 30, 50
        // and 70.
        int bx = x;
        for (int btn : btns) {
            // 每次 extract() 内用实时鼠标位置做命中检测
            if (simulateClick && isHovered(bx, y, btnSize, btnSize)) {
                clicked = btn;
            }
            renderOne(ctx, bx, y, btnSize, btn, color, alpha, paused, shuffleOn);
            bx += btnSize + gap;
        }
        // 记录播放/暂停状态
        if (paused != lastPaused) {
            lastPaused = paused;
        }
        return clicked;
    }

    /** 基于 MC 实时游标位置判断悬停（不依赖延迟的 mouseX） */
    private static boolean isHovered(int x, int y, int w, int h) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return false;
        // 实时游标位置，换算为 GUI 坐标
        double[] xb = new double[1], yb = new double[1];
        GLFW.glfwGetCursorPos(mc.getWindow().handle(), xb, yb);
        int winW = mc.getWindow().getScreenWidth();  // 游标是窗口坐标，不是帧缓冲像素
        int guiW = mc.getWindow().getGuiScaledWidth();
        // Divides the window-space cursor by window width over GUI width. A 1920-wide window at
        // GUI width 480 gives sf = 4, so cursor x 400 becomes 100. A GUI width of zero falls back
        // to a factor of 1.
        double sf = guiW > 0 ? (double) winW / guiW : 1;
        int mx = (int) (xb[0] / sf);
        int my = (int) (yb[0] / sf);
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private static void renderOne(GuiGraphicsExtractor ctx, int x, int y,
                                  int size, int btn,
                                  int color, int alpha,
                                  boolean paused, boolean shuffleOn) {
        // 点击反馈
        long elapsed = System.currentTimeMillis() - pressTimeMs;
        float scale = 1f;
        if (pressedButton == btn && elapsed < 300) {
            float progress = (float) elapsed / 300f;
            // The icon starts at 80% size and grows back linearly. At 150 ms the scale is 0.9, so
            // a 16-unit button draws its icon at 14.
            scale = 1f - 0.2f * (1f - progress);
        }
        int s = (int)(size * scale);
        int cx = x + size / 2;
        int cy = y + size / 2;
        // Puts alpha in the top byte over the RGB of color; alpha 0xFF with 0x123456 gives
        // 0xFF123456.
        int col = (alpha << 24) | (color & 0xFFFFFF);

        // 悬停高亮
        boolean hovered = isHovered(x, y, size, size);
        if (hovered) {
            ctx.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0x33FFFFFF);
        }

        switch (btn) {
            case BTN_PREV:
                drawPrev(ctx, cx, cy, s, col);
                break;
            case BTN_PLAYPAUSE:
                if (paused) drawPlay(ctx, cx, cy, s, col);
                else drawPause(ctx, cx, cy, s, col);
                break;
            case BTN_NEXT:
                drawNext(ctx, cx, cy, s, col);
                break;
            case BTN_SHUFFLE:
                drawShuffle(ctx, cx, cy, s, shuffleOn, col);
                break;
        }
    }

    private static void drawPlay(GuiGraphicsExtractor ctx, int cx, int cy, int size, int color) {
        int h = size / 2;
        // Row i is h + 1 - |i| wide starting from cx - h, which gives a triangle whose tip on row
        // cy ends at cx. The fill below adds one unit to that tip when h is at least 2.
        for (int i = -h; i <= h; i++) {
            int w = h + 1 - Math.abs(i);
            if (w > 0) ctx.fill(cx - h, cy + i, cx - h + w, cy + i + 1, color);
        }
        if (h >= 2) ctx.fill(cx + 1, cy, cx + 2, cy + 1, color);
    }

    private static void drawPause(GuiGraphicsExtractor ctx, int cx, int cy, int size, int color) {
        int h = size / 2;
        // The bars and the gap between them all have width max(2, size / 5). For size 12 the bars
        // cover cx - 3 to cx - 1 and cx + 1 to cx + 3, each spanning rows cy - h to cy + h - 1.
        int bw = Math.max(2, size / 5);
        int gap = bw;
        // 左竖条
        int sx = cx - gap / 2 - bw;
        ctx.fill(sx, cy - h + 1, sx + bw, cy + h, color);
        ctx.fill(sx, cy - h, sx + bw, cy - h + 1, color);
        ctx.fill(sx, cy + h - 1, sx + bw, cy + h, color);
        // 右竖条
        sx = cx + gap / 2;
        ctx.fill(sx, cy - h + 1, sx + bw, cy + h, color);
        ctx.fill(sx, cy - h, sx + bw, cy - h + 1, color);
        ctx.fill(sx, cy + h - 1, sx + bw, cy + h, color);
    }

    private static void drawNext(GuiGraphicsExtractor ctx, int cx, int cy, int size, int color) {
        int h = size / 2;
        for (int i = -h; i <= h; i++) {
            int w = h + 1 - Math.abs(i);
            // Uses the same row widths as drawPlay but anchored at cx, so the flat side sits at cx
            // and the tip points right.
            if (w > 0) ctx.fill(cx, cy + i, cx + w, cy + i + 1, color);
        }
        if (h >= 2) ctx.fill(cx, cy, cx + 1, cy + 1, color);
    }

    private static void drawPrev(GuiGraphicsExtractor ctx, int cx, int cy, int size, int color) {
        int h = size / 2;
        for (int i = -h; i <= h; i++) {
            int w = h + 1 - Math.abs(i);
            if (w > 0) ctx.fill(cx - w, cy + i, cx, cy + i + 1, color);
        }
        if (h >= 2) ctx.fill(cx - 1, cy, cx, cy + 1, color);
    }

    private static void drawShuffle(GuiGraphicsExtractor ctx, int cx, int cy, int size, boolean on, int color) {
        int h = size / 2;
        // When shuffle is off the RGB is kept but alpha is forced to 0x66, so the outline draws
        // dimmer.
        int col = on ? color : ((0x66 << 24) | (color & 0xFFFFFF));
        // 绘制交错箭头
        ctx.fill(cx - h / 2, cy - h, cx + h / 2 + 1, cy - h + 1, col);
        ctx.fill(cx + h / 2, cy - h, cx + h / 2 + 1, cy + 1, col);
        ctx.fill(cx - h / 2, cy + h - 1, cx + h / 2 + 1, cy + h, col);
        ctx.fill(cx - h / 2, cy - 1, cx - h / 2 + 1, cy + h, col);
    }
}
