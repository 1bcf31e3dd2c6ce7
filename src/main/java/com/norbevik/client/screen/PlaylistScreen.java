/*
 * Lists a user's NetEase playlists, opens one to list its songs, and starts streaming a chosen
 * song. Network calls run on background threads that write items, songs, status and loading
 * directly, while the render and click handlers read them on the client thread; mode switches the
 * view between "list" and "songs". Loading starts in the constructor, so the screen shows only the
 * status text until the first thread clears loading. For any platform other than "netease" the
 * list holds a single "_switch" entry that reopens the account screen.
 */
package com.norbevik.client.screen;

import com.norbevik.client.player.UnifiedAudioManager;
import com.norbevik.client.service.NeteaseApi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class PlaylistScreen extends Screen {
    /**
     * fav marks the row with a heart and draws it in red; count is shown in brackets after the
     * name.
     */
    record PlayItem(String id, String name, int count, boolean fav) {
    }

    record SongItem(String id, String name, String artist) {
    }

    private Screen parent;
    private String platform, cookie;
    private List<PlayItem> items = new ArrayList<>();
    /**
     * Replaced with a new list for each opened playlist, so a fetch thread can tell by identity
     * whether its result is still wanted.
     */
    private volatile List<SongItem> songs = new ArrayList<>();
    private String mode = "list", title = "", status = "§7...";
    /**
     * Index of the first visible row; at most 15 rows are shown from here.
     */
    private int scrollOff = 0;
    /**
     * Starts true so the first frames show only the status text while the playlists load.
     */
    private boolean loading = true;

    public PlaylistScreen(Screen parent, String platform, String cookie) {
        super(Component.literal(""));
        this.parent = parent;
        this.platform = platform;
        this.cookie = cookie;
        load();
    }

    private void load() {
        new Thread(() -> {
            try {
                // Non-NetEase accounts get the "_switch" entry, which the click handler turns into
                // a jump back to the account screen.
                if (!platform.equals("netease")) {
                    status = "§eQQ  ";
                    items.add(new PlayItem("_switch", "§a▶  QQ", 0, false));
                    loading = false;
                    return;
                }
                String uid = NeteaseApi.getUid(cookie);
                // A null or empty uid ends the load with an error status and no playlists.
                if (uid == null || uid.isEmpty()) {
                    status = "§c ";
                    loading = false;
                    return;
                }
                NeteaseApi.PlaylistPage page = NeteaseApi.getUserPlaylists(uid, cookie);
                for (NeteaseApi.PlaylistInfo pl : page.list) {
                    // trackCount becomes the bracketed count; fav comes from a substring test on
                    // the playlist name.
                    items.add(new PlayItem(pl.id, pl.name, pl.trackCount, pl.name.contains(" ")||pl.name.contains(" ")));
                }
                status = items.isEmpty() ? "§7 " : "§7 " + items.size() + "  ";
            } catch (Exception e) {
                status = "§c : " + e.getMessage();
            }
            // Runs after success or a caught exception; the early returns above clear loading
            // themselves.
            loading = false;
        }, "norbevik-pl").start();
    }

    private void openPlaylist(String id, String name) {
        mode = "songs";
        title = name;
        scrollOff = 0;
        // Setting loading here hides the old list until the new fetch ends.
        loading = true;
        List<SongItem> list = songs = new ArrayList<>();  // 每个歌单一个新列表，旧线程写不进来
        status = "§7 ...";
        new Thread(() -> {
            try {
                NeteaseApi.SongPage page = NeteaseApi.getPlaylistSongs(id, cookie);
                if (songs != list) return;  // 已返回并打开了别的歌单
                for (NeteaseApi.SongInfo s : page.list) list.add(new SongItem(s.id, s.name, s.artist));
                status = songs.isEmpty() ? "§7 " : "§7 " + songs.size() + "  ";
            } catch (Exception e) {
                status = "§c ";
            }
            // A stale thread returns at the identity check above before reaching this line, so it
            // cannot clear the loading flag of a newer request.
            loading = false;
        }, "norbevik-pl-songs").start();
    }

    private void playSong(String id, String name) {
        new Thread(() -> {
            try {
                status = "§e ...";
                // Quality levels are tried from "exhigh" down to "standard", stopping at the first
                // one that yields a URL.
                String url = NeteaseApi.getUrl(id, cookie, "exhigh");
                if (url == null) url = NeteaseApi.getUrl(id, cookie, "higher");
                if (url == null) url = NeteaseApi.getUrl(id, cookie, "standard");
                if (url != null) {
                    UnifiedAudioManager.playStream(url, name);
                    // Closing is queued on the client thread because this code runs on the play
                    // thread.
                    minecraft.execute(this::onClose);
                } else status = "§c ";
            } catch (Exception e) {
                status = "§c ";
            }
        }, "norbevik-play").start();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        ctx.fill(0, 0, width, height, 0xCC000000);
        ctx.fill(0, 0, width, 1, 0x44FFFFFF);
        ctx.fill(0, height - 1, width, height, 0x44FFFFFF);

        // 顶部栏
        String backLabel = "§7< ";
        // The back button's hit area is the label width by 12 pixels, at (4, 4); mouseClicked uses
        // the same box.
        int bw = font.width(backLabel);
        int bx = 4, by = 4;
        boolean hBack = mx >= bx && mx <= bx + bw && my >= by && my <= by + 12;
        if (hBack) ctx.fill(bx, by, bx + bw, by + 12, 0x33FFFFFF);
        ctx.text(font, backLabel, bx, by, 0xFFAAAAAA, true);
        ctx.text(font, "§e" + title, 40, by, 0xFFFFFFAA, true);
        ctx.fill(0, by + 14, width, by + 15, 0x44FFFFFF);

        // While loading, only the header and the status text are drawn.
        if (loading) {
            ctx.text(font, status, width / 2 - 40, height / 2, 0xFFAAAAAA, true);
            return;
        }

        List<?> list = mode.equals("songs") ? songs : items;
        int y = 24;
        // Rows are 16 pixels apart from y = 24; with 20 items and scrollOff 15, indices 15 to 19
        // are drawn.
        for (int i = scrollOff; i < Math.min(scrollOff + 15, list.size()); i++) {
            Object o = list.get(i);
            boolean hov = mx >= 4 && mx <= width - 4 && my >= y && my <= y + 14;
            if (hov) ctx.fill(4, y, width - 4, y + 14, 0x33FFFFFF);

            if (o instanceof PlayItem p) {
                ctx.text(font, (p.fav ? "❤" : "") + " " + p.name + " §7(" + p.count + ")", 8, y + 2, p.fav ? 0xFFFF5555 : 0xFFDDDDDD, true);
            } else if (o instanceof SongItem s) {
                ctx.text(font, "♪ " + s.name + " §7- " + (s.artist != null && !s.artist.isEmpty() ? s.artist : ""), 8, y + 2, 0xFFDDDDDD, true);
            }
            y += 16;
        }

        // With no rows the status sits near the top; otherwise it goes just below the last drawn
        // row.
        if (list.isEmpty()) ctx.text(font, status, 8, 28, 0xFF888888, true);
        else ctx.text(font, status, 8, y + 4, 0xFF666666, true);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0) return false;
        int gx = (int) event.x(), gy = (int) event.y();

        String backLabel = "§7< ";
        int bw = font.width(backLabel);
        if (gx >= 4 && gx <= 4 + bw && gy >= 4 && gy <= 16) {
            // Going back from songs only switches the view; the playlist items are kept and not
            // fetched again.
            if (mode.equals("songs")) { mode = "list"; scrollOff = 0; }
            else onClose();
            return true;
        }

        List<?> list = mode.equals("songs") ? songs : items;
        int y = 24;
        // Uses the same row geometry as the render method so each click lands on the row drawn
        // under it.
        for (int i = scrollOff; i < Math.min(scrollOff + 15, list.size()); i++) {
            if (gx >= 4 && gx <= width - 4 && gy >= y && gy <= y + 14) {
                if (mode.equals("list") && list.get(i) instanceof PlayItem p) {
                    if (p.id.equals("_switch")) {
                        minecraft.gui.setScreen(new AccountScreen(parent));
                        return true;
                    }
                    openPlaylist(p.id, p.name);
                    return true;
                }
                if (mode.equals("songs") && list.get(i) instanceof SongItem s) {
                    playSong(s.id, s.name);
                    return true;
                }
            }
            y += 16;
        }

        // A click below the rows' start that hits no row pages by 15: lower half forward, upper
        // half back, clamped to [0, size - 15]; e.g. 40 songs at scrollOff 15 paged forward gives
        // min(30, 25) = 25.
        if (gy > 24 && list.size() > 15) {
            int step = gy > height / 2 ? 15 : -15;
            scrollOff = Math.max(0, Math.min(scrollOff + step, list.size() - 15));
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape returns straight to the parent even from the songs view, unlike the back button.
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
