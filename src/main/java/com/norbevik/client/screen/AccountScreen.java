/*
 * Draws a fixed 240×210 account panel centred on the screen and turns left clicks into actions on
 * the login service and the music cache. The render method and the click handler each recompute
 * the same panel origin and row offsets on their own, so a layout change in one must be copied to
 * the other or the click areas stop matching what is drawn. Login state is read from LoginManager
 * on every frame and every click rather than kept here; the only state this screen holds is which
 * platform tile is selected. Closing hands control back to the screen that opened it.
 */
package com.norbevik.client.screen;

import com.norbevik.client.service.LoginManager;
import com.norbevik.client.service.MusicCache;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class AccountScreen extends Screen {
    /**
     * Screen restored by onClose; set once in the constructor.
     */
    private Screen parent;
    /**
     * 0 selects the NetEase tile and 1 the QQ tile; the click handler maps 0 to "netease" and any
     * other value to "qq" when it opens the QR login screen.
     */
    private int selectedPlatform = 0;

    public AccountScreen(Screen parent) {
        super(Component.literal("账号管理"));
        this.parent = parent;
    }

    /**
     * Returning false keeps the game running while this panel is open.
     */
    public boolean shouldPause() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        super.extractRenderState(ctx, mx, my, delta);

        int cw = this.width, ch = this.height;
        int pw = 240, ph = 210;
        // Integer division centres the panel, e.g. a 480×270 screen gives px = 120 and py = 30; an
        // odd leftover pixel ends up on the right or bottom.
        int px = (cw - pw) / 2, py = (ch - ph) / 2;

        // 面板背景
        ctx.fill(px, py, px + pw, py + ph, 0xCC000000);
        // Four one-pixel strips draw the top, bottom, left and right border over the translucent
        // fill.
        ctx.fill(px, py, px + pw, py + 1, 0x44FFFFFF);
        ctx.fill(px, py + ph - 1, px + pw, py + ph, 0x44FFFFFF);
        ctx.fill(px, py, px + 1, py + ph, 0x44FFFFFF);
        ctx.fill(px + pw - 1, py, px + pw, py + ph, 0x44FFFFFF);

        // 标题
        ctx.text(font, "§e§l账号管理", px + 10, py + 8, 0xFFFFFFAA, true);
        ctx.fill(px + 10, py + 20, px + pw - 10, py + 21, 0x44FFFFFF);

        int ly = py + 30;
        if (LoginManager.isLoggedIn()) {
            // Any platform string other than "qq" is labelled as NetEase.
            String tag = LoginManager.getPlatform().equals("qq") ? "§bQQ" : "§c网易云";
            String status = "§a● 已登录 " + tag + " §7(" + LoginManager.getNickname() + ")";
            ctx.text(font, status, px + 10, ly, 0xFFDDDDDD, true);
            ly += 22;
            drawBtn(ctx, "§c退出登录", px + 10, ly, 110, 20, mx, my, 0xFFFF5555, 0x44FF5555);

            // The 110-pixel hover box from px + 10 to px + 120 is the same rectangle mouseClicked
            // tests for logout.
            boolean hovLO = mx >= px + 10 && mx <= px + 120 && my >= ly && my <= ly + 20;
            if (hovLO)
                ctx.fill(px + 10, ly, px + 120, ly + 20, 0x44FF5555);
            ctx.text(font, "§c退出登录", px + 16, ly + 5, 0xFFFF5555, true);
        } else {
            ctx.text(font, "§7○ 未登录，请选择平台：", px + 10, ly, 0xFFDDDDDD, true);

            ly += 22;
            int bw = 100, bx1 = px + 10, bx2 = px + pw - 10 - bw;
            boolean sel1 = selectedPlatform == 0, sel2 = selectedPlatform == 1;
            // Bounds are inclusive on both ends, so the hover test covers one pixel more than the
            // 100×30 fill.
            boolean hov1 = mx >= bx1 && mx <= bx1 + bw && my >= ly && my <= ly + 30;
            boolean hov2 = mx >= bx2 && mx <= bx2 + bw && my >= ly && my <= ly + 30;

            if (sel1) {
                // The selected tile gets a translucent green fill one pixel larger than the tile
                // on every side, then four solid green edges on top of it.
                ctx.fill(bx1 - 1, ly - 1, bx1 + bw + 1, ly + 31, 0xCC66FF66);
                ctx.fill(bx1 - 1, ly - 1, bx1 + bw + 1, ly, 0xFF66FF66);
                ctx.fill(bx1 - 1, ly + 30, bx1 + bw + 1, ly + 31, 0xFF66FF66);
                ctx.fill(bx1 - 1, ly - 1, bx1, ly + 31, 0xFF66FF66);
                ctx.fill(bx1 + bw, ly - 1, bx1 + bw + 1, ly + 31, 0xFF66FF66);
            }
            // The hover tint is skipped on the selected tile so it does not wash out the green
            // highlight.
            if (hov1 && !sel1)
                ctx.fill(bx1, ly, bx1 + bw, ly + 30, 0x33FFFFFF);
            ctx.text(font, " ♫ 网易云", bx1 + 8, ly + 8, 0xFFFF7755, true);

            if (sel2) {
                ctx.fill(bx2 - 1, ly - 1, bx2 + bw + 1, ly + 31, 0xCC66FF66);
                ctx.fill(bx2 - 1, ly - 1, bx2 + bw + 1, ly, 0xFF66FF66);
                ctx.fill(bx2 - 1, ly + 30, bx2 + bw + 1, ly + 31, 0xFF66FF66);
                ctx.fill(bx2 - 1, ly - 1, bx2, ly + 31, 0xFF66FF66);
                ctx.fill(bx2 + bw, ly - 1, bx2 + bw + 1, ly + 31, 0xFF66FF66);
            }
            if (hov2 && !sel2)
                ctx.fill(bx2, ly, bx2 + bw, ly + 30, 0x33FFFFFF);
            ctx.text(font, " ♪ QQ音乐", bx2 + 8, ly + 8, 0xFF55AAFF, true);

            ly += 38;
            String loginLabel = "§a▶ 登录" + (selectedPlatform == 0 ? "网易云" : "QQ音乐");
            int btnW = 120;
            // The login button is centred on the panel: with pw = 240 and btnW = 120 it spans px +
            // 60 to px + 180.
            boolean hovLogin = mx >= px + pw / 2 - btnW / 2 && mx <= px + pw / 2 + btnW / 2
                    && my >= ly && my <= ly + 22;
            if (hovLogin)
                ctx.fill(px + pw / 2 - btnW / 2, ly, px + pw / 2 + btnW / 2, ly + 22, 0x44FFFFFF);
            ctx.text(font, loginLabel, px + pw / 2 - font.width(loginLabel) / 2, ly + 5, 0xFF55FF55, true);

            ly += 28;
            String loLabel = "§c退出当前登录账号";
            // The width is measured on the label without its colour prefix, and mouseClicked
            // measures the same string, so the drawn box and the click box agree.
            int loW = font.width("退出当前登录账号");
            boolean hovLO = mx >= px + pw / 2 - loW / 2 - 10 && mx <= px + pw / 2 + loW / 2 + 10
                    && my >= ly && my <= ly + 22;
            if (hovLO)
                ctx.fill(px + pw / 2 - loW / 2 - 10, ly, px + pw / 2 + loW / 2 + 10, ly + 22, 0x44FF5555);
            ctx.text(font, loLabel, px + pw / 2 - loW / 2, ly + 5, 0xFFFF5555, true);
        }

        // 底部
        ly = py + ph - 50;
        // The footer is anchored to the panel bottom at py + 160, independent of how many rows the
        // login section used.
        ctx.fill(px + 10, ly, px + pw - 10, ly + 1, 0x44FFFFFF);

        ly += 6;
        // Integer division truncates, so 1.5 MiB of cache shows as 1MB and anything under 1 MiB
        // shows as 0MB.
        long usedMB = MusicCache.getUsedBytes() / 1024 / 1024;
        ctx.text(font, "§7缓存: " + usedMB + "MB", px + 10, ly, 0xFFDDDDDD, true);
        ly += 16;

        // This row sits at py + ph - 50 + 6 + 16 = py + 182, the value mouseClicked recomputes as
        // cacheY.
        boolean hovCC = mx >= px + 10 && mx <= px + 100 && my >= ly && my <= ly + 20;
        if (hovCC)
            ctx.fill(px + 10, ly, px + 100, ly + 20, 0x44FFFFFF);
        ctx.text(font, "§7清除缓存", px + 16, ly + 5, 0xFF888888, true);

        // The close button is a 60-pixel box centred on the panel, 14 pixels high, near the bottom
        // edge.
        boolean hovCl = mx >= px + pw / 2 - 30 && mx <= px + pw / 2 + 30 && my >= py + ph - 18 && my <= py + ph - 4;
        if (hovCl)
            ctx.fill(px + pw / 2 - 30, py + ph - 18, px + pw / 2 + 30, py + ph - 4, 0x44FFFFFF);
        ctx.text(font, "§7关闭", px + pw / 2 - 8, py + ph - 15, 0xFFAAAAAA, true);

        ctx.text(font, "§8v1.1.0", px + pw - 50, py + ph - 15, 0xFF444444, true);
    }

    private void drawBtn(GuiGraphicsExtractor ctx, String label, int x, int y, int w, int h,
                         int mx, int my, int tc, int bc) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Non-left buttons return false at once and never reach the superclass handler.
        if (event.button() != 0) return false;
        int gx = (int) event.x(), gy = (int) event.y();
        int cw = width, ch = height;
        int pw = 240, ph = 210;
        int px = (cw - pw) / 2, py = (ch - ph) / 2;

        // Mirrors the footer layout in the render method: ph - 50 for the divider, +6 for the
        // cache text, +16 for the clear button.
        int cacheY = py + ph - 50 + 6 + 16;
        if (gx >= px + 10 && gx <= px + 100 && gy >= cacheY && gy <= cacheY + 20) {
            MusicCache.clear();
            return true;
        }

        // The footer buttons are tested before the login-dependent rows, and they apply whether or
        // not an account is logged in.
        if (gx >= px + pw / 2 - 30 && gx <= px + pw / 2 + 30 && gy >= py + ph - 18 && gy <= py + ph - 4) {
            onClose();
            return true;
        }

        boolean loggedIn = LoginManager.isLoggedIn();
        // py + 52 is the row of the platform tiles when logged out and of the logout button when
        // logged in.
        int ly = py + 30 + 22;

        if (!loggedIn) {
            int bw = 100, bx1 = px + 10, bx2 = px + pw - 10 - bw;
            // The tiles span px + 10 to px + 110 and px + 130 to px + 230, so a click can hit at
            // most one of them.
            if (gx >= bx1 && gx <= bx1 + bw && gy >= ly && gy <= ly + 30) {
                selectedPlatform = 0;
                return true;
            }
            if (gx >= bx2 && gx <= bx2 + bw && gy >= ly && gy <= ly + 30) {
                selectedPlatform = 1;
                return true;
            }

            ly += 38;
            int btnW = 120;
            if (gx >= px + pw / 2 - btnW / 2 && gx <= px + pw / 2 + btnW / 2
                    && gy >= ly && gy <= ly + 22) {
                // If login finished since the earlier check and a player exists, the click is
                // consumed without opening a QR screen.
                if (LoginManager.isLoggedIn() && minecraft.player != null) {
                    return true;
                }
                String plat = selectedPlatform == 0 ? "netease" : "qq";
                // Passing this as the parent lets the QR screen return to this panel.
                minecraft.gui.setScreen(new QrScreen(plat, this));
                return true;
            }

            // py + 52 + 38 + 28 = py + 118, matching the row of the second logout label in the
            // render method.
            ly += 28;
            int loW = font.width("退出当前登录账号");
            if (gx >= px + pw / 2 - loW / 2 - 10 && gx <= px + pw / 2 + loW / 2 + 10
                    && gy >= ly && gy <= ly + 22) {
                return true;
            }
        } else {
            if (gx >= px + 10 && gx <= px + 120 && gy >= ly && gy <= ly + 20) {
                LoginManager.logout();
                return true;
            }

            // py + 52 + 66 = py + 118, the same row the logged-out layout uses for its centred
            // logout label.
            ly += 66;
            int loW = font.width("退出当前登录账号");
            if (gx >= px + pw / 2 - loW / 2 - 10 && gx <= px + pw / 2 + loW / 2 + 10
                    && gy >= ly && gy <= ly + 22) {
                LoginManager.logout();
                return true;
            }
        }

        // Clicks outside every known area fall through to the default Screen handling.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape goes through onClose so it returns to the parent screen.
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // The null check covers a call made before the screen is attached to the client.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }
}
