/*
 * Draws a fading music HUD at the top center of the screen: the current song name with a gentle
 * bob, an optional room or global-play tag, elapsed and total time, three small pixel-drawn
 * buttons and a progress bar. Fabric calls render each frame through the registered HudElement.
 * Other code steers the HUD through setMovementActive, toggleHud and notifyPress, whose volatile
 * fields render reads. Every element's alpha comes from hudAlpha times the configured opacity, and
 * the play/pause button crossfades its icons when the paused state flips.
 */
package com.norbevik.client;

import com.norbevik.client.player.UnifiedAudioManager;

import java.lang.reflect.Field;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public class MusicHudOverlay {

    // 按钮标识
    public static final int BTN_PREV      = 1;
    public static final int BTN_PLAYPAUSE = 2;
    public static final int BTN_NEXT      = 3;

    /**
     * Eased toward 1 or 0 each frame in render; renderBtn reads it too, so it must be updated
     * before the buttons are drawn.
     */
    private static float   hudAlpha     = 0f;
    private static boolean hudVisible   = false;

    /**
     * Written by setMovementActive and read by render each frame to pick the fade target.
     */
    private static volatile boolean movementActive = false;
    private static volatile boolean hudEnabled     = true;

    // key press 状态（主线程读写 volatile）
    private static volatile int  pressedButton   = 0;
    /**
     * Time of the last press; renderBtn uses it together with pressedButton to shrink that button
     * for 300 ms.
     */
    private static volatile long pressTimeMs     = 0L;
    private static volatile boolean iconPaused   = false;

    /**
     * Progress of the play/pause crossfade: 0 at the moment the state flips and 1 once 180 ms have
     * passed.
     */
    private static float iconTransition = 1f;  // 1=目标态, 0=过渡起始态
    private static long iconTransitionStart = 0L;
    private static boolean lastIconPaused = false;

    /**
     * Adds this element at the front of Fabric's HUD element order under the music_hud id.
     */
    public static void register() {
        HudElementRegistry.addFirst(
            Identifier.parse("norbevik_car_audio:music_hud"),
            new MusicHudElement()
        );
    }

    /**
     * Records which button was pressed and when; each call restarts the shrink animation from the
     * beginning.
     */
    public static void notifyPress(int button) {
        pressedButton   = button;
        pressTimeMs     = System.currentTimeMillis();
    }

    public static void setMovementActive(boolean active) { movementActive = active; }
    public static void toggleHud() { hudEnabled = !hudEnabled; }

    private static void render(GuiGraphicsExtractor ctx, Object tickDelta) {
        // Resetting alpha makes the HUD fade in again from nothing when it is toggled back on.
        if (!hudEnabled) { hudAlpha = 0f; return; }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // === HUD 淡入淡出 ===
        hudVisible = movementActive;
        float target = hudVisible ? 1f : 0f;
        // Exponential easing that is faster in than out: fading in from 0, the first frame gives
        // 0.08 and the next 0.08+0.92×0.08≈0.154, while fading out closes 4% of the gap per frame.
        hudAlpha += (target - hudAlpha) * (target > hudAlpha ? 0.08f : 0.04f);
        // Skips drawing below 1% alpha, so the near-zero tail of a fade-out draws nothing.
        if (hudAlpha < 0.01f) return;
        float finalAlpha = hudAlpha * (float) ModConfig.getOpacity();

        // === BOSS 血条检测（通过反射查找 Gui 中非空的 Map 字段，避免版本差异） ===
        int bossH = 0;
        // Any non-empty Map field declared directly on the Gui class is treated as showing boss
        // bars and pushes the HUD down to y=34; any reflection failure leaves bossH at 0.
        try {
            Gui gui = mc.gui;
            for (Field f : gui.getClass().getDeclaredFields()) {
                if (Map.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object val = f.get(gui);
                    if (val instanceof Map && !((Map<?,?>)val).isEmpty()) {
                        bossH = 34; break;
                    }
                }
            }
        } catch (Exception e) { /* 反射失败，bossH=0 */ }

        int w     = mc.getWindow().getGuiScaledWidth();
        int hudW  = 220;
        // Centers the 220-pixel-wide block: on a 427-wide scaled window, hudX is (427−220)/2 =
        // 103.
        int hudX  = (w - hudW) / 2;
        int hudY  = Math.max(10, bossH);
        // finalAlpha in 0..1 maps to 0..200, so the value fits the 8-bit alpha placed in bits
        // 24–31.
        int alpha = (int)(finalAlpha * 200f);
        int hudRgb = ModConfig.getHudColor() & 0xFFFFFF;

        // === 歌名 + 摇摆 + 联机标签 ===
        String name = UnifiedAudioManager.getCurrentSongName();
        if (name == null || name.isEmpty()) name = "♫ Waiting";

        // The sine of time/350 ms gives a ±1.8-pixel bob with a period of about 2.2 s (2π×350 ms).
        double swaySec = System.currentTimeMillis() / 350.0;
        float swayY = (float)(Math.sin(swaySec) * 1.8);

        int textColor = (alpha << 24) | hudRgb;
        ctx.text(mc.font, "♫ " + name, hudX, (int)(hudY + swayY), textColor, true);

        // 联机标签
        int labelAlpha = (int)(finalAlpha * 220f);
        // The music room tag takes priority; the global-play tag shows only outside a room.
        if (MusicRoom.isInRoom()) {
            // 音乐房：显示房间标签
            String label = MusicRoom.isDJ() ? "§d[Music Room·DJ]" : "§d[Music Room]";
            int gpX = hudX + mc.font.width("♫ " + name) + 6;
            ctx.text(mc.font, label, gpX, (int)(hudY + swayY), (labelAlpha << 24) | 0xFF55AA, true);
        } else if (NorbevikCarAudioClient.isGlobalPlay()) {
            String gpLabel = "§e[Global Play]";
            int gpX = hudX + mc.font.width("♫ " + name) + 6;
            ctx.text(mc.font, gpLabel, gpX, (int)(hudY + swayY), (labelAlpha << 24) | 0xFFFFAA, true);
        }

        // === 时间 + 按钮 ===
        String time = fmtTime(UnifiedAudioManager.getPositionMs())
                    + " / " + fmtTime(UnifiedAudioManager.getDurationMs());
        // Time text uses a lower alpha scale (150) than the title (200); the bar track below uses
        // 40 and its fill uses 120.
        int timeColor = ((int)(finalAlpha * 150f) << 24) | hudRgb;
        int timeX = hudX;
        int timeY = hudY + 11;
        ctx.text(mc.font, time, timeX, timeY, timeColor, true);

        // 按钮在文字右侧，间隔三个空格宽度
        int timeW = mc.font.width(time);
        int charW = mc.font.width(" ");  // 一格 ≈ 空格宽度
        int gap   = charW * 3;
        int btnSize = 8;
        int btnY    = timeY;
        // Buttons start three space-widths to the right of the time text and step 10 pixels apart
        // (8 plus a 2-pixel gap).
        int btnStartX = timeX + timeW + gap;

        renderBtn(ctx, btnStartX,                    btnY, btnSize, BTN_PREV);
        renderBtn(ctx, btnStartX + (btnSize + 2),    btnY, btnSize, BTN_PLAYPAUSE);
        renderBtn(ctx, btnStartX + (btnSize + 2)*2,  btnY, btnSize, BTN_NEXT);

        // === 进度条 ===
        int barX = hudX, barY = hudY + 24, barW = hudW, barH = 2;
        ctx.fill(barX, barY, barX + barW, barY + barH, ((int)(finalAlpha * 40f) << 24) | hudRgb);
        long pos = UnifiedAudioManager.getPositionMs();
        long dur = UnifiedAudioManager.getDurationMs();
        if (dur > 0) {
            // The fraction is clamped to 1, so a position past the duration fills at most the full
            // width; e.g. 30 s of 120 s on 220 px gives 55 px.
            int fillW = (int)(barW * Math.min(1f, (float) pos / dur));
            // A fill width of 0 or 1 draws nothing.
            if (fillW > 1)
                ctx.fill(barX, barY, barX + fillW, barY + barH, ((int)(finalAlpha * 120f) << 24) | hudRgb);
        }
    }

    // 渲染单个按钮并处理 press 缩放

    private static void renderBtn(GuiGraphicsExtractor ctx, int x, int y, int size, int btnId) {
        float fa = hudAlpha * (float) ModConfig.getOpacity();

        // press scale：最开始 0.8x → 0.3s 内弹回 1.0x
        float press = 1.0f;
        long elapsed = System.currentTimeMillis() - pressTimeMs;
        // The scale starts at 0.8 and grows linearly to 1.0: at 150 ms t=0.5, so
        // press=1−0.2×0.5=0.9.
        if (pressedButton == btnId && elapsed < 300) {
            float t = elapsed / 300.0f;
            press = 1.0f - 0.2f * (1f - t);
        }

        int cx = x + size / 2, cy = y + size / 2;
        // For size 8 and press 0.8 the icon is 6 pixels, drawn around the same center so it
        // shrinks in place.
        int s  = (int) (size * press);
        int alpha = (int)(fa * 180f);
        int hudRgb = ModConfig.getHudColor() & 0xFFFFFF;
        int color = (alpha << 24) | hudRgb;

        switch (btnId) {
            case BTN_PREV -> drawPrev(ctx, cx, cy, s, color);
            case BTN_PLAYPAUSE -> {
                // 检测暂停/播放状态变化，触发过渡动画
                boolean nowPaused = UnifiedAudioManager.isPaused();
                // On a flip the crossfade restarts from 0, and both icons draw until it completes.
                if (nowPaused != lastIconPaused) {
                    lastIconPaused = nowPaused;
                    iconTransition = 0f;
                    iconTransitionStart = System.currentTimeMillis();
                }
                if (iconTransition < 1f) {
                    // The crossfade lasts 180 ms: at 90 ms both icons draw at half the alpha.
                    iconTransition = Math.min(1f, (System.currentTimeMillis() - iconTransitionStart) / 180f);
                    int a1 = (int)(alpha * (1f - iconTransition));
                    int a2 = (int)(alpha * iconTransition);
                    // 渲染过渡中的两个图标
                    if (nowPaused) {
                        drawPlay(ctx, cx, cy, s, (a2 << 24) | hudRgb);   // fade in play
                        drawPause(ctx, cx, cy, s, (a1 << 24) | hudRgb);  // fade out pause
                    } else {
                        drawPause(ctx, cx, cy, s, (a2 << 24) | hudRgb);  // fade in pause
                        drawPlay(ctx, cx, cy, s, (a1 << 24) | hudRgb);   // fade out play
                    }
                } else {
                    if (nowPaused) drawPlay(ctx, cx, cy, s, color);
                    else           drawPause(ctx, cx, cy, s, color);
                }
            }
            case BTN_NEXT -> drawNext(ctx, cx, cy, s, color);
        }
    }

    // 播放图标：三角形 + 小尖角装饰
    private static void drawPlay(GuiGraphicsExtractor ctx, int cx, int cy, int size, int color) {
        // Builds a right-pointing triangle row by row: for size 8, h=4 and rows −4..4 get widths
        // 1,2,3,4,5,4,3,2,1 starting from the left edge cx−h.
        int h = size / 2;
        for (int row = -h; row <= h; row++) {
            int w = h + 1 - Math.abs(row);
            if (w > 0) ctx.fill(cx - h, cy + row, cx - h + w, cy + row + 1, color);
        }
        if (h >= 2) ctx.fill(cx + 1, cy, cx + 2, cy + 1, color);
        if (h >= 2) {
            ctx.fill(cx - h - 1, cy - h, cx - h, cy - h + 1, color);
            ctx.fill(cx - h - 1, cy + h - 1, cx - h, cy + h, color);
        }
    }

    private static void drawPause(GuiGraphicsExtractor ctx, int cx, int cy, int size, int color) {
        int h  = size / 2;
        // Bars are at least 2 pixels wide, with a gap of one bar width, placed symmetrically
        // around cx; for size 8, bw=2 and the bars span cx−3..cx−1 and cx+1..cx+3.
        int bw = Math.max(2, size / 5), gap = bw;

        int lx = cx - gap / 2 - bw;
        ctx.fill(lx, cy - h + 1, lx + bw, cy + h, color);
        ctx.fill(lx, cy - h, lx + bw, cy - h + 1, color);
        ctx.fill(lx, cy + h - 1, lx + bw, cy + h, color);

        int rx = cx + gap / 2;
        ctx.fill(rx, cy - h + 1, rx + bw, cy + h, color);
        ctx.fill(rx, cy - h, rx + bw, cy - h + 1, color);
        ctx.fill(rx, cy + h - 1, rx + bw, cy + h, color);
    }

    /**
     * Same triangle shape as drawPlay but right-aligned to cx, so it points left.
     */
    private static void drawPrev(GuiGraphicsExtractor ctx, int cx, int cy, int size, int color) {
        int h = size / 2;
        for (int row = -h; row <= h; row++) {
            int w = h + 1 - Math.abs(row);
            if (w > 0) ctx.fill(cx - w, cy + row, cx, cy + row + 1, color);
        }
        if (h >= 2) ctx.fill(cx - 1, cy, cx, cy + 1, color);
    }

    private static void drawNext(GuiGraphicsExtractor ctx, int cx, int cy, int size, int color) {
        int h = size / 2;
        for (int row = -h; row <= h; row++) {
            int w = h + 1 - Math.abs(row);
            if (w > 0) ctx.fill(cx, cy + row, cx + w, cy + row + 1, color);
        }
        if (h >= 2) ctx.fill(cx, cy, cx + 1, cy + 1, color);
    }

    /**
     * Negative input clamps to 0; 65000 ms gives 1:05, and minutes never roll over into hours
     * (3600000 ms gives 60:00).
     */
    private static String fmtTime(long ms) {
        if (ms < 0) ms = 0;
        long totalSec = ms / 1000;
        long min = totalSec / 60;
        long sec = totalSec % 60;
        return min + ":" + (sec < 10 ? "0" : "") + sec;
    }

    private static class MusicHudElement implements HudElement {
        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
            MusicHudOverlay.render(graphics, deltaTracker);
        }
    }
}
