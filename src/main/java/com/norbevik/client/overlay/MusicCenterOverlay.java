/*
 * Draws a right-aligned music panel on every HUD frame while it is open and handles its mouse
 * input by polling the GLFW cursor and left button inside the same render pass. The panel has a
 * tab row, a nine-row list for the selected tab, a scroll bar, a control bar and an optional
 * settings box. All state is static: open(), close() and the tab, index and scroll fields persist
 * between frames. Scroll-wheel input arrives through onMouseScroll() and is applied at the end of
 * the next render. init() must supply the online queue before the second and third tabs can list
 * anything.
 */
package com.norbevik.client.overlay;

import com.norbevik.client.ModConfig;
import com.norbevik.client.player.PlayQueue;
import com.norbevik.client.player.UnifiedAudioManager;
import com.norbevik.client.service.MusicCache;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * 音乐中心 Overlay — 统一的播放控制面板
 * 收拢三个 Tab：本地音乐 / QQ音乐 / 网易云
 * 不响应键盘输入，完全通过鼠标点+滚轮操作
 */
@Environment(EnvType.CLIENT)
public class MusicCenterOverlay {

    private static boolean isOpen = false;
    /**
     * Indexes the three-entry tabs array in render(); tabs 1 and 2 both read from the single
     * online queue.
     */
    private static int selectedTab = 0;       // 0=本地, 1=QQ, 2=网易云
    /**
     * Index into the current tab's list. render() clamps it when the list shrinks, and hovering
     * over a row moves it even without a click.
     */
    private static int selectedIndex = 0;
    /**
     * Index of the first visible row. ensureVisible() keeps it within 0..total-9 so the selected
     * row stays on screen.
     */
    private static int scrollOffset = 0;

    /** 滚轮累积量，在下一次渲染时换算成选中项移动的格数 */
    private static double scrollAccum = 0;

    /** 设置面板是否展开 */
    private static boolean showSettings = false;

    /**
     * Shared by both online tabs. While it is null, getTabTotal() reports 0 for those tabs and
     * shuffle shows as off.
     */
    private static PlayQueue onlineQueue;

    /**
     * With PAD 4, each tab is (240 - 8) / 3 = 77 pixels wide.
     */
    private static final int PANEL_W = 240;
    private static final int TAB_H = 16;
    private static final int ITEM_H = 14;
    private static final int MAX_VISIBLE = 9;
    private static final int PAD = 4;
    private static final int RIGHT_MARGIN = 6;
    private static final int TOP_MARGIN = 26;
    // 底部控制栏高度
    private static final int CONTROL_H = 22;

    // 上次渲染的布局信息（供鼠标交互使用）
    private static int lastPanelL, lastPanelR, lastListTop, lastListBottom;
    /**
     * These cached bounds are written at the start of each render and read later in the same pass
     * for hit tests.
     */
    private static int lastControlTop, lastControlBottom;
    /**
     * Previous frame's left-button state, which turns the polled button into a one-frame click
     * edge.
     */
    private static boolean wasLeftDown = false;
    private static boolean wasEscDown = false;
    private static boolean wasEnterDown = false;
    private static boolean wasUpDown = false;
    private static boolean wasDownDown = false;

    public static void init(PlayQueue queue) {
        onlineQueue = queue;
    }

    public static void toggle() {
        // Routes through open() and close() so their resets run.
        if (isOpen) close(); else open();
    }

    /**
     * Resets the selection and scroll on opening but keeps the last chosen tab.
     */
    public static void open() {
        if (isOpen) return;
        isOpen = true;
        selectedIndex = 0;
        scrollOffset = 0;
    }

    /**
     * Also drops pending wheel input and hides the settings box, so reopening starts without stale
     * steps.
     */
    public static void close() {
        if (!isOpen) return;
        isOpen = false;
        scrollOffset = 0;
        scrollAccum = 0;
        showSettings = false;
    }

    public static boolean isOpen() {
        return isOpen;
    }

    public static void register() {
        // Because render is driven by HUD callbacks, all drawing and all click polling happen only
        // while HUD frames are being rendered.
        HudRenderCallback.EVENT.register(MusicCenterOverlay::render);
    }

    /**
     * 外部滚轮输入入口，仅在面板打开时累积
     */
    public static void onMouseScroll(double vertical) {
        if (!isOpen) return;
        // Several wheel events between frames add together and are turned into whole steps in
        // render().
        scrollAccum += vertical;
    }

    // ===== 数据 =====

    private static int getTabTotal() {
        // Returns 0 for unknown tabs and for online tabs with no queue, which the callers treat as
        // an empty list.
        switch (selectedTab) {
            case 0: return UnifiedAudioManager.getLocalPlaylistSize();
            case 1:
            case 2: return onlineQueue != null ? onlineQueue.size() : 0;
            default: return 0;
        }
    }

    private static String getTabItemName(int index) {
        switch (selectedTab) {
            case 0: return UnifiedAudioManager.getLocalSongName(index);
            case 1:
            case 2: {
                PlayQueue.OnlineTrack t = onlineQueue.get(index);
                // Formats a row as "song - artist". A null artist leaves a trailing " - ", and a
                // null track gives an empty row.
                return t != null ? t.songName + " - " + (t.artist != null ? t.artist : "") : "";
            }
            default: return "";
        }
    }

    // ===== 渲染（mod 鼠标交互 + GLFW 光标坐标）=====

    private static void render(class_332 ctx, Object tickDelta) {
        // When closed, nothing is drawn and wasLeftDown is not updated.
        if (!isOpen) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // === 数据准备 ===
        boolean onlineMode = selectedTab == 1 || selectedTab == 2;
        boolean queueEmpty = onlineMode && (onlineQueue == null || onlineQueue.isEmpty());
        boolean localEmpty = selectedTab == 0 && UnifiedAudioManager.getLocalPlaylistSize() == 0;

        int total = getTabTotal();
        if (total <= 0 && localEmpty && queueEmpty) total = 0;
        // Pulls the selection back when the list has shrunk. For example, with total 5 and
        // selectedIndex 7, the index becomes 4.
        if (selectedIndex >= total && total > 0) selectedIndex = total - 1;

        // 确保 selectedIndex 可见
        ensureVisible(total);

        // === 布局计算 ===
        int sw = mc.method_22683().method_4486();
        int panelR = sw - RIGHT_MARGIN;
        int panelL = panelR - PANEL_W;

        int headerEnd = TOP_MARGIN + TAB_H + 2;
        int listH = MAX_VISIBLE * ITEM_H;
        int controlAreaH = CONTROL_H + 4;
        // Bottom edge is 26 + 16 + 2 = 44 for the list top, plus 126 for the list, 4 for the gap
        // and 26 for the control area, giving 200.
        int panelBottom = headerEnd + listH + 4 + controlAreaH;

        // 缓存布局
        lastPanelL = panelL;
        lastPanelR = panelR;
        lastListTop = headerEnd;
        lastListBottom = headerEnd + listH;
        // The control bar starts 4 pixels below the list: 170 + 4 = 174, and it ends at 196.
        lastControlTop = lastListBottom + 4;
        lastControlBottom = lastControlTop + CONTROL_H;

        // === 面板背景 ===
        ctx.method_25294(panelL, TOP_MARGIN, panelR, panelBottom, 0x66000000);
        // The first call fills the translucent background; the next four draw one-pixel edges.
        ctx.method_25294(panelL, TOP_MARGIN, panelR, TOP_MARGIN + 1, 0x44FFFFFF);
        ctx.method_25294(panelL, panelBottom - 1, panelR, panelBottom, 0x44FFFFFF);
        ctx.method_25294(panelL, TOP_MARGIN, panelL + 1, panelBottom, 0x44FFFFFF);
        ctx.method_25294(panelR - 1, TOP_MARGIN, panelR, panelBottom, 0x44FFFFFF);

        // === Tab 栏 ===
        String[] tabs = {"\u266b 本地", "\u266a QQ音乐", "\u266b 网易云"};
        int tabW = (PANEL_W - 2 * PAD) / 3;
        for (int i = 0; i < tabs.length; i++) {
            int tx = panelL + PAD + i * tabW;
            boolean sel = i == selectedTab;
            if (sel) ctx.method_25294(tx, TOP_MARGIN + 1, tx + tabW - 1, TOP_MARGIN + TAB_H, 0x44FFFFFF);
            ctx.method_51433(mc.field_1772, tabs[i], tx + 2, TOP_MARGIN + 3, sel ? 0xFFFFFFAA : 0xFFAAAAAA, true);
        }

        // === 分隔线 ===
        int divY = TOP_MARGIN + TAB_H + 1;
        ctx.method_25294(panelL + PAD, divY, panelR - PAD, divY + 1, 0x44FFFFFF);

        long win = mc.method_22683().method_4490();

        // === GLFW 光标坐标 & 点击检测 ===
        double[] mx = new double[1], my = new double[1];
        GLFW.glfwGetCursorPos(win, mx, my);
        double scale = mc.method_22683().method_4495();
        // Converts window cursor coordinates to GUI units. For example, cursor x 600 at scale 2
        // gives guiX 300.
        int guiX = (int)(mx[0] / scale), guiY = (int)(my[0] / scale);
        boolean leftDown = GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        // True only on the first frame the button is held, so holding it down never repeats an
        // action.
        boolean justClicked = leftDown && !wasLeftDown;
        wasLeftDown = leftDown;

        // Tab 点击
        for (int i = 0; i < tabs.length; i++) {
            int tx = panelL + PAD + i * tabW;
            if (justClicked && guiX >= tx && guiX <= tx + tabW - 1
                    && guiY >= TOP_MARGIN + 1 && guiY <= TOP_MARGIN + TAB_H) {
                // Changing tab resets the selection and scroll, because indices are not shared
                // between lists.
                selectedTab = i;
                selectedIndex = 0;
                scrollOffset = 0;
            }
        }

        // 设置按钮 ⚙ 渲染 & 点击
        int setX = panelR - PAD - 14;
        int setY = TOP_MARGIN + 2;
        boolean hoverSet = guiX >= setX && guiX <= setX + 12 && guiY >= setY && guiY <= setY + 12;
        if (hoverSet) ctx.method_25294(setX, setY, setX + 12, setY + 12, 0x44FFFFFF);
        ctx.method_51433(mc.field_1772, "\u2699", setX + 1, setY, 0xFFAAAAAA, true);
        // Toggles the settings box on each fresh click on the gear. The close check further down
        // skips clicks on the gear so it does not undo this toggle.
        if (justClicked && hoverSet) {
            showSettings = !showSettings;
        }

        // === 列表区域 ===
        int listTop = lastListTop;
        int listBottom = lastListBottom;
        // A 10-pixel column at the right of the list that holds the arrows and the scroll track.
        // Row hit tests and highlights stop 2 pixels before it.
        int scrollBtnX = panelR - PAD - 10;

        // === 滚动按钮点击检测 ===
        int visibleCount = Math.max(1, Math.min(MAX_VISIBLE, total - scrollOffset));  // 空列表也画一行占位
        // A value of -1 when there is no queue, so no row gets the playing marker.
        int currentIdx = selectedTab == 0 ? UnifiedAudioManager.getCurrentLocalIndex()
                : (onlineQueue != null ? onlineQueue.getCurrentIndex() : -1);

        boolean scrollBtnClicked = false;
        // The arrows only exist when the list overflows nine rows. Each arrow moves the selection
        // by one, and moveSelection() scrolls to follow it.
        if (total > MAX_VISIBLE) {
            int sbSize = 10;
            boolean inUp = justClicked && guiX >= scrollBtnX && guiX <= scrollBtnX + sbSize
                    && guiY >= listTop && guiY < listTop + sbSize;
            boolean inDown = justClicked && guiX >= scrollBtnX && guiX <= scrollBtnX + sbSize
                    && guiY >= listBottom - sbSize && guiY < listBottom;
            if (inUp && selectedIndex > 0) { moveSelection(-1); scrollBtnClicked = true; }
            if (inDown && selectedIndex < total - 1) { moveSelection(1); scrollBtnClicked = true; }
        }

        // 列表项点击（排除滚动按钮区域）
        if (!showSettings && !scrollBtnClicked && guiX >= panelL + PAD && guiX <= scrollBtnX - 2
                && guiY >= listTop && guiY < listBottom) {
            for (int i = 0; i < visibleCount; i++) {
                int idx = scrollOffset + i;
                int itemY = listTop + i * ITEM_H;
                if (guiY >= itemY && guiY < itemY + ITEM_H) {
                    if (selectedIndex != idx) selectedIndex = idx;
                    // A click plays the row under the cursor. The early return skips the rest of
                    // this frame's drawing and wheel handling.
                    if (justClicked) { confirmSelection(); return; }
                    break;
                }
            }
        }

        // Text area width: (panelR - 16) - (panelL + 6) = 240 - 22 = 218 pixels.
        int maxTextW = (scrollBtnX - 2) - (panelL + PAD + 2);

        // === 列表渲染 ===
        for (int i = 0; i < visibleCount; i++) {
            int idx = scrollOffset + i;
            int itemY = listTop + i * ITEM_H;

            // When the list is empty, the single placeholder row shows a fixed string and gets no
            // selection or playing highlight.
            String name = total > 0 ? getTabItemName(idx) : "\u00a77\u6682\u65e0\u6b4c\u66f2";
            if (total > 0) name = truncateText(mc.field_1772, name, maxTextW);
            boolean isCurrent = (idx == currentIdx && total > 0);
            boolean isSelected = (idx == selectedIndex && total > 0);

            // 当前播放项：半透明白底
            if (isCurrent) ctx.method_25294(panelL + PAD, itemY, scrollBtnX - 2, itemY + ITEM_H, 0x44FFFFFF);

            // 选中项：绿色描边矩形
            if (isSelected) {
                int sx0 = panelL + PAD, sx1 = scrollBtnX - 2;
                int sy0 = itemY, sy1 = itemY + ITEM_H;
                int c = 0xCC66FF66;
                ctx.method_25294(sx0, sy0, sx1, sy0 + 1, c);
                ctx.method_25294(sx0, sy1 - 1, sx1, sy1, c);
                ctx.method_25294(sx0, sy0, sx0 + 1, sy1, c);
                ctx.method_25294(sx1 - 1, sy0, sx1, sy1, c);
            }

            // 文字
            String prefix = isCurrent ? "\u25b6 " : "  ";
            // The playing row's colour wins over the selected row's colour when both are the same
            // row.
            int itemColor = isCurrent ? 0xFFFFFFAA : isSelected ? 0xFFFFDD88 : 0xFFDDDDDD;
            ctx.method_51433(mc.field_1772, prefix + name, panelL + PAD + 2, itemY + 1, itemColor, true);
        }

        // 滚动条
        if (total > MAX_VISIBLE) {
            boolean canUp = selectedIndex > 0, canDown = selectedIndex < total - 1;
            int on = 0xFFAAAAAA, off = 0xFF444444;
            ctx.method_51433(mc.field_1772, "\u25b2", scrollBtnX, listTop, canUp ? on : off, true);
            ctx.method_51433(mc.field_1772, "\u25bc", scrollBtnX, listBottom - 10, canDown ? on : off, true);
            int trackTop = listTop + 12, trackH = listH - 24;
            if (trackH > 4) {
                int trackX = scrollBtnX + 2;
                ctx.method_25294(trackX, trackTop, trackX + 2, trackTop + trackH, 0x33FFFFFF);
                float ratio = total / (float) MAX_VISIBLE;
                // The thumb is sized by the share of the list that is visible. With total 27 the
                // ratio is 3, so a 102-pixel track gets a 34-pixel thumb, never less than 4.
                int thumbH = Math.max(4, (int)(trackH / ratio));
                float selRatio = total > 1 ? (float) selectedIndex / (total - 1) : 0;
                // Thumb position follows the selection, not the scroll offset. selectedIndex 13 of
                // 27 gives ratio 0.5, which places the thumb 34 pixels down the track.
                int thumbPos = trackTop + (int)(selRatio * (trackH - thumbH));
                ctx.method_25294(trackX, thumbPos, trackX + 2, thumbPos + thumbH, 0x88FFFFFF);
            }
        }

        // === 底部控制栏 ===
        int ctrlY = lastControlTop + 2;

        int ctrlColor = ModConfig.getHudColor();
        int ctrlAlpha = 0xB4;

        // 当前播放歌名
        String nowPlaying = "";
        String name = UnifiedAudioManager.getCurrentSongName();
        // The song name is shown only while playing with a non-empty name; otherwise a fixed grey
        // string is shown.
        if (UnifiedAudioManager.isPlaying() && name != null && !name.isEmpty())
            nowPlaying = "\u266b " + name;
        else nowPlaying = "\u00a77\u6682\u505c\u64ad\u653e";

        ctx.method_51433(mc.field_1772, nowPlaying, panelL + PAD, ctrlY, 0xFFAAAAAA, true);

        // 播放控制按钮 — 右对齐
        int btnSize = 10;
        // Room for four 10-pixel buttons plus 12 pixels of spacing, right-aligned against the
        // panel padding.
        int btnAreaW = btnSize * 4 + 12;
        int btnStartX = panelR - PAD - btnAreaW;

        boolean isPaused = UnifiedAudioManager.isPaused();
        boolean shuffleOn = onlineQueue != null && onlineQueue.isShuffle();

        // ControlButtons.render returns a button code that is acted on only on a fresh click: 1
        // previous, 2 pause toggle, 3 next, 4 shuffle toggle.
        int clicked = ControlButtons.render(ctx, btnStartX, ctrlY + 2, btnSize, ctrlColor, ctrlAlpha, isPaused, shuffleOn, justClicked);
        if (justClicked) {
            if (clicked == 1) { UnifiedAudioManager.previous(); ControlButtons.notifyPress(1); }
            else if (clicked == 2) { UnifiedAudioManager.togglePause(); ControlButtons.notifyPress(2); }
            else if (clicked == 3) { UnifiedAudioManager.next(); ControlButtons.notifyPress(3); }
            else if (clicked == 4) {
                // Shuffle is a property of the online queue, so without a queue button 4 only
                // reports the press.
                if (onlineQueue != null) onlineQueue.setShuffle(!onlineQueue.isShuffle());
                ControlButtons.notifyPress(4);
            }
        }

        // 缓存信息（底部左侧）
        String cacheInfo = "\u00a77" + (MusicCache.getUsedBytes() / 1024 / 1024) + "MB / " + MusicCache.getMaxMb() + "MB";
        ctx.method_51433(mc.field_1772, cacheInfo, panelL + PAD, lastControlBottom - 12, 0xFF666666, true);

        // === 设置面板浮层 ===
        if (showSettings) {
            int spL = panelL + 10, spT = TOP_MARGIN + 40, spW = 220, spH = 90;
            ctx.method_25294(spL, spT, spL + spW, spT + spH, 0xCC000000);
            ctx.method_25294(spL, spT, spL + spW, spT + 1, 0x44FFFFFF);
            ctx.method_25294(spL, spT + spH - 1, spL + spW, spT + spH, 0x44FFFFFF);
            ctx.method_25294(spL, spT, spL + 1, spT + spH, 0x44FFFFFF);
            ctx.method_25294(spL + spW - 1, spT, spL + spW, spT + spH, 0x44FFFFFF);
            ctx.method_51433(mc.field_1772, "\u00a7e设置", spL + PAD, spT + 4, 0xFFFFFFAA, true);
            ctx.method_51433(mc.field_1772, "\u00a77缓存上限: " + MusicCache.getMaxMb() + "MB", spL + PAD, spT + 18, 0xFFDDDDDD, true);
            ctx.method_51433(mc.field_1772, "\u00a77音质: 标准 | 高清 | 无损", spL + PAD, spT + 32, 0xFFDDDDDD, true);
            ctx.method_51433(mc.field_1772, "\u00a77播放: " + (shuffleOn ? "随机" : "顺序"), spL + PAD, spT + 46, 0xFFDDDDDD, true);
            ctx.method_51433(mc.field_1772, "\u00a77点击任意位置关闭", spL + PAD, spT + 60, 0xFF666666, true);
            // 点击其他位置关闭设置
            if (justClicked && !hoverSet && (guiX < spL || guiX > spL + spW || guiY < spT || guiY > spT + spH)) {
                showSettings = false;
            }
        }

        // === 滚轮事件（按累积量移动选中项）===
        if (scrollAccum != 0) {
            // Rounds the accumulated wheel amount. 1.6 becomes 2 steps toward higher indices. -0.4
            // rounds to 0, and the next line still discards it.
            int steps = (int) Math.round(scrollAccum);
            if (steps != 0) moveSelection(steps);
            scrollAccum = 0; // 消耗累积量
        }
    }

    // ===== 交互 =====

    private static void confirmSelection() {
        int total = getTabTotal();
        // An empty list makes a click do nothing. Tab 0 plays from the local playlist, and the
        // other tabs play the queue track at that index.
        if (total <= 0) return;
        if (selectedTab == 0) {
            UnifiedAudioManager.playSong(selectedIndex);
        } else {
            UnifiedAudioManager.playTrack(selectedIndex);
        }
    }

    private static void moveSelection(int delta) {
        int total = getTabTotal();
        if (total <= 0) return;
        // Clamps to the list bounds. From index 7 in 9 items, +5 stops at 8.
        selectedIndex = Math.max(0, Math.min(selectedIndex + delta, total - 1));
        ensureVisible(total);
    }

    private static void ensureVisible(int total) {
        if (total <= 0) return;
        // Scrolls just enough to show the selection. For example, selectedIndex 12 with offset 0
        // gives offset 12 - 9 + 1 = 4.
        if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
        else if (selectedIndex >= scrollOffset + MAX_VISIBLE) scrollOffset = selectedIndex - MAX_VISIBLE + 1;
        int maxOff = Math.max(0, total - MAX_VISIBLE);
        // The final clamp keeps the offset inside 0..total-9, so short lists always start at row
        // 0.
        scrollOffset = Math.min(Math.max(scrollOffset, 0), maxOff);
    }

    // ===== 工具 =====

    private static String truncateText(class_327 r, String text, int maxW) {
        if (r.method_1727(text) <= maxW) return text;
        String ellipsis = "\u2026";
        int ellW = r.method_1727(ellipsis);
        while (!text.isEmpty() && r.method_1727(text) + ellW > maxW) text = text.substring(0, text.length() - 1);
        return text + ellipsis;
    }
}
