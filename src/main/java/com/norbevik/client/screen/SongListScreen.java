/*
 * Shows a song browser panel with four tabs: local files, downloaded cache files, search results
 * from two music services, and a shared music room. It also drives playback through
 * UnifiedAudioManager and MusicRoom. Each frame, extractRenderState polls the numeric keypad,
 * recomputes the panel layout from fixed offsets and draws everything. mouseClicked recomputes the
 * same offsets to hit-test clicks, so the two methods must change together. Searches and downloads
 * run on daemon threads that write results, status text and cache files back into this screen's
 * fields. The dlSerial and searchSerial counters let a newer request stop an older thread from
 * starting playback or replacing results.
 */
package com.norbevik.client.screen;

import com.norbevik.client.ConfigScreen;
import com.norbevik.client.ModConfig;
import com.norbevik.client.MusicRoom;
import com.norbevik.client.Shares;
import com.norbevik.client.player.UnifiedAudioManager;
import com.norbevik.client.service.CacheMeta;
import com.norbevik.client.service.LoginManager;
import com.norbevik.client.service.NeteaseApi;
import com.norbevik.client.service.QqApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * 歌曲列表屏 —— 本地/缓存 + 搜索 + 播放控制 + 音乐房间
 *
 * Tab0=[本地] Tab1=[缓存] Tab2=[搜索] Tab3=[音乐房]
 */
public class SongListScreen extends Screen {

    /**
     * Static and volatile, so it is shared by every instance of this screen. It becomes true when
     * a cached file is played or a download starts, and false only when playSel plays a local
     * song.
     */
    public static volatile boolean cacheModeActive = false;
    /**
     * Set after playback starts and toggled by clicking the header label. It only picks header and
     * control-bar wording ("local" vs "cache"); it does not pick what plays.
     */
    public static int playSource = 0; // 0=本地 1=缓存

    /**
     * Selects which list total(), item() and the click handlers read: 0 local, 1 cache, 2 search,
     * 3 room.
     */
    private int curTab = 0;
    /**
     * Index into the current tab's list. The render pass clamps it to total()-1 when the list
     * shrinks, and it is reset to 0 on tab change.
     */
    private int sel = 0;
    /**
     * Index of the first visible row; the list shows at most 8 rows starting here.
     */
    private int soff = 0;
    private boolean shuffle = false;

    /**
     * Replaced wholesale by reCache rather than edited, so download threads that loop over it see
     * either the old or the new list.
     */
    private volatile List<File> cached = new ArrayList<>();

    // 搜索
    private EditBox searchField;
    /**
     * Replaced by the search thread when its serial is still current; item(), total() and the
     * click handlers index it directly.
     */
    private List<QqApi.SearchHit> qqResults = new ArrayList<>();
    private List<NeteaseApi.SongInfo> neteaseResults = new ArrayList<>();
    /**
     * 0 means the QqApi result list is active and 1 the NeteaseApi list; clicking the platform
     * label flips it.
     */
    private int searchPlat = 0;
    /**
     * While true, the info line under the search box is hidden.
     */
    private boolean searching = false;
    /**
     * Status line written by both the UI thread and background threads. It is drawn only on the
     * search tab.
     */
    private String info = "";

    // 房间
    private EditBox roomField;
    private EditBox songAddField; // 房主添加歌曲
    private String roomMsg = "";

    // 右键菜单
    private boolean ctxOpen = false;
    /**
     * Mouse position at the right-click that opened the menu; the menu is clamped to the screen
     * when drawn.
     */
    private int ctxX = 0, ctxY = 0;
    /**
     * Row index captured when the menu opened, so menu actions apply to that row even if sel
     * changes later.
     */
    private int ctxIdx = -1;
    /**
     * Key state from the previous frame, used so a held keypad key fires its action once per press
     * rather than every frame.
     */
    private boolean kp7Down = false;
    private boolean kp8Down = false;
    private boolean kp9Down = false;

    // 播放开始前显示的目标歌曲
    private String nextSongName = "";

    /**
     * Volatile because download threads read it. They check it before any network work and again
     * before starting playback.
     */
    private volatile boolean closed = false; // 屏关闭后不再启动下载

    // 批量多选
    private boolean batchMode = false;
    /**
     * Holds QQ mids on the search tab, and IDs or raw file names on the cache tab. Because add()
     * returns false for a duplicate, a song already in the set is not queued for download again.
     */
    private final Set<String> batchSelected = new HashSet<>();
    /**
     * Together with batchFail, it is only incremented under synchronized(this) by batch threads
     * and is never reset here. Both counts therefore add up over the life of the screen.
     */
    private int batchTotal = 0;  // 本次批量下载成功计数
    private int batchFail = 0;

    // 可识别的音频扩展名
    private static final Set<String> AUDIO_EXTENSIONS = Set.of(
            "wav", "mp3", "flac", "ogg", "m4a", "mp4", "aac"
    );

    // 布局常量
    private static final int PW = 260;
    /**
     * Row height for list rows, edit boxes and most hit tests. TH reuses it, so tabs are one row
     * tall.
     */
    private static final int IH = 14;
    private static final int MV = 8;
    private static final int PD = 4;
    private static final int TH = IH;
    /**
     * Extra panel height reserved below the list for the control bar.
     */
    private static final int CH = 34;

    /**
     * reCache runs first so the cache count and list are filled before the first frame. sel starts
     * at the manager's current local index so the playing song is highlighted.
     */
    public SongListScreen() {
        super(Component.literal("歌曲目录"));
        reCache();
        sel = UnifiedAudioManager.getCurrentLocalIndex();
        shuffle = UnifiedAudioManager.isShuffle();
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    public boolean shouldPause() {
        // 不暂停游戏
        return false;
    }

    /**
     * Builds the three text boxes hidden and unfocused. The search box gets its position here,
     * while the two room boxes are moved every frame by the render pass.
     */
    @Override
    protected void init() {
        super.init();
        int pr = width - 6;
        int pl = pr - PW;
        int tt = 46;

        // tt is 46 here, the same value the render pass computes as 30+12+4, so the box sits 6
        // pixels under the tab row at y=66.
        searchField = new EditBox(font, pl + PD + 2, tt + IH + 6, PW - 12, IH, Component.literal(""));
        searchField.setMaxLength(50);
        searchField.setFocused(false);
        searchField.setVisible(false);
        addRenderableWidget(searchField);

        int fr = pl + PD;
        int fw = PW - PD * 2;
        roomField = new EditBox(font, fr + 2, 0, 120, IH, Component.literal(""));
        roomField.setMaxLength(30);
        roomField.setFocused(false);
        roomField.setVisible(false);
        addRenderableWidget(roomField);

        songAddField = new EditBox(font, fr + 2, 0, fw - 4, IH, Component.literal(""));
        songAddField.setMaxLength(50);
        songAddField.setFocused(false);
        songAddField.setVisible(false);
        songAddField.setHint(Component.literal("qq mid_xxx -> add to queue (ID only)"));
        addRenderableWidget(songAddField);

        // Clears focus so no text box captures keys until it is clicked.
        setFocused(null);
    }

    /**
     * Lists the cache directory, keeps names ending in a known extension (compared
     * case-insensitively) and sorts them by name. The sort keeps indexes stable between calls and
     * matching the path list sent to UnifiedAudioManager. For example, "qq_b.mp3" and
     * "netease_a.flac" sort as netease first. A missing directory gives an empty list.
     */
    private void reCache() {
        File d = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache");
        if (!d.isDirectory()) { cached = new ArrayList<>(); return; }
        File[] fs = d.listFiles((dir, n) -> {
            for (String ext : AUDIO_EXTENSIONS) {
                if (n.toLowerCase().endsWith("." + ext)) return true;
            }
            return false;
        });
        // Arrays.asList wraps the array as a fixed-size list, which allows the in-place sort but
        // not adding or removing.
        cached = fs == null ? new ArrayList<>() : Arrays.asList(fs);
        cached.sort(Comparator.comparing(File::getName));
    }

    /**
     * Tab 3 counts the room queue even though no list rows are drawn there; the value still feeds
     * sel clamping and scrolling.
     */
    private int total() {
        if (curTab == 0) return UnifiedAudioManager.getLocalPlaylistSize();
        if (curTab == 1) return cached.size();
        if (curTab == 2) return searchPlat == 0 ? qqResults.size() : neteaseResults.size();
        if (curTab == 3) return MusicRoom.getQueue().size();
        return 0;
    }

    /**
     * On the cache tab, uses the CacheMeta name and artist when present, marked with a crown for
     * trial tracks. Otherwise it strips the extension and the "netease_" or "qq_" prefix, so
     * "netease_123.mp3" shows as "♫ 123". Search rows show the name and artist, with a crown for
     * VIP hits. Every other case, including out-of-range indexes, falls through to the local song
     * name.
     */
    private String item(int i) {
        if (curTab == 1 && i < cached.size()) {
            File f = cached.get(i);
            String key = CacheMeta.keyFromFile(f.getName());
            String apiName = CacheMeta.getName(key);
            if (apiName != null) {
                String apiArt = CacheMeta.getArtist(key);
                String trial = CacheMeta.isTrial(key) ? "§e♛ " : "♪ ";
                return trial + apiName + (apiArt != null ? " §7- " + apiArt : "");
            }
            // Builds a pattern like "\.(wav|mp3|...)$". The order of the alternatives does not
            // matter because the match is anchored at the end.
            String n = f.getName().replaceFirst("\\.(" + String.join("|", AUDIO_EXTENSIONS) + ")$", "");
            if (n.startsWith("netease_")) return "♫ " + n.substring(8);
            if (n.startsWith("qq_")) return "♪ " + n.substring(3);
            return "♫ " + n;
        }
        if (curTab == 2) {
            if (searchPlat == 0 && i < qqResults.size()) {
                QqApi.SearchHit h = qqResults.get(i);
                return (h.vip ? "§e♛ " : "♪ ") + h.name + " §7- " + h.artist;
            } else if (searchPlat == 1 && i < neteaseResults.size()) {
                NeteaseApi.SongInfo h = neteaseResults.get(i);
                return "♫ " + h.name + " §7- " + (h.artist.isEmpty() ? "未知" : h.artist);
            }
        }
        return UnifiedAudioManager.getLocalSongName(i);
    }

    /**
     * Bumping dlSerial first makes any download still in flight drop its playback. Room members
     * are then stopped entirely. A DJ is stopped on the local tab because local files cannot be
     * sent to members.
     */
    private void playSel() {
        dlSerial++;
        if (MusicRoom.isInRoom() && !MusicRoom.isDJ()) {
            // 成员不能跳歌
            if (minecraft.player != null)
                minecraft.player.sendSystemMessage(Component.literal("§7♪ 你正在音乐房中，播放控制权属于房主。退出房间后即可自由播放"));
            return;
        }
        if (MusicRoom.isDJ() && curTab == 0) {
            // DJ 播放本地歌曲 — 无法分发给成员
            if (minecraft.player != null)
                minecraft.player.sendSystemMessage(Component.literal("§6♫ 音乐房正在运行中，本地歌曲无法同步给成员。§7请解散房间后再播放本地歌曲，或切换到缓存标签播放"));
            return;
        }
        // Clearing nextSongName and cacheModeActive before playSong makes the control bar and
        // cache state follow the local player.
        if (curTab == 0) {
            nextSongName = "";
            cacheModeActive = false;
            UnifiedAudioManager.playSong(sel);
            playSource = 0;
        } else if (curTab == 1) {
            playCached(sel);
        } else if (curTab == 2) {
            // Search results are downloaded into the cache and played on a background thread. An
            // index past the end of the list does nothing.
            if (searchPlat == 0 && sel < qqResults.size()) qqCacheAndPlay(qqResults.get(sel));
            else if (searchPlat == 1 && sel < neteaseResults.size()) neteaseCacheAndPlay(neteaseResults.get(sel));
        }
    }

    /** 随机播放 — 只从缓存中播放（房间内用） */
    private void randomPlay() {
        // Rescans the disk first so the pick reflects files added or deleted since the last scan.
        reCache();
        if (cached.isEmpty()) {
            info = "§c没有缓存歌曲，请先搜索下载";
            return;
        }
        // 开启随机
        shuffle = true; UnifiedAudioManager.setShuffle(true);
        // 随机选一首缓存歌曲
        int ri = (int) (Math.random() * cached.size());
        playCached(ri);
        info = "§e🎲 随机推荐模式 — 缓存" + cached.size() + "首随机播放";
    }

    @Override
    public void onClose() {
        // Set before super.onClose() so background threads that check it skip playback once the
        // screen is gone.
        closed = true;
        super.onClose();
    }

    /** 跟踪下载/搜索请求代号,防止旧请求覆盖新请求 */
    private int dlSerial = 0;
    private int searchSerial = 0;

    /**
     * Daemon threads do not keep the JVM alive, so a slow download cannot block exiting the game.
     */
    private void daemonThread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** 从缓存文件提取时长(毫秒），优先读 metadata，回退解析文件名 */
    private long extractDur(File f) {
        long d = CacheMeta.getDuration(CacheMeta.keyFromFile(f.getName()));
        if (d > 0) return d;
        try {
            String n = f.getName().replaceFirst("\\.(" + String.join("|", AUDIO_EXTENSIONS) + ")$", "");
            int u = n.lastIndexOf('_');
            if (u <= 0) return 0;
            return Long.parseLong(n.substring(u+1));
        } catch (Exception e) { return 0; }
    }

    /** 检测音频格式并用正确扩展名保存 */
    private static String detectAndSave(File tmpFile, String baseName) {
        try {
            AudioFileFormat aff = AudioSystem.getAudioFileFormat(tmpFile);
            // The type name comes from whichever audio file readers are installed, so flac and ogg
            // are only recognised when a provider reports them.
            String ext = switch (aff.getType().toString().toLowerCase()) {
                case "wav", "wave" -> "wav";
                case "flac" -> "flac";
                case "ogg" -> "ogg";
                default -> "mp3";
            };
            if (!AUDIO_EXTENSIONS.contains(ext)) ext = "mp3";
            if (ext.equals("mp3") && tmpFile.getName().endsWith(".m4a")) ext = "m4a";
            File finalFile = new File(tmpFile.getParent(), baseName + "." + ext);
            Files.move(tmpFile.toPath(), finalFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return finalFile.getAbsolutePath();
        } catch (Exception e) {
            // 解析或移动失败，使用默认 mp3
            File finalFile = new File(tmpFile.getParent(), baseName + ".mp3");
            tmpFile.renameTo(finalFile);
            return finalFile.getAbsolutePath();
        }
    }

    /** 播放缓存文件 */
    private void playCached(int i) {
        // Out-of-range indexes are ignored silently, which also covers an empty cache.
        if (i < 0 || i >= cached.size()) return;
        cacheModeActive = true;

        // 把缓存列表同步给 UnifiedAudioManager 管理
        List<String> paths = new ArrayList<>();
        // Sends the full sorted path list before setting the index, so the manager's own next and
        // previous steps follow the same order as this screen's list.
        for (File f : cached) paths.add(f.getAbsolutePath());
        UnifiedAudioManager.setCacheFiles(paths);
        UnifiedAudioManager.prepareCacheIndex(i);

        File f = cached.get(i);
        String key = CacheMeta.keyFromFile(f.getName());
        String dn = CacheMeta.getName(key);
        // A missing CacheMeta entry falls back to the bare file name without its extension or
        // platform prefix, the same rule item() uses.
        if (dn == null) {
            // fallback：文件名去扩展名 + netease_/qq_ 前缀（CacheMeta 丢失时）
            dn = f.getName().replaceFirst("\\.(" + String.join("|", AUDIO_EXTENSIONS) + ")$", "");
            if (dn.startsWith("netease_")) dn = dn.substring(8);
            else if (dn.startsWith("qq_")) dn = dn.substring(3);
        }
        // Shown with an arrow in the control bar until the manager reports playing or paused.
        nextSongName = dn;
        playSource = 1;
        long dur = extractDur(f);
        UnifiedAudioManager.playFile(f.getAbsolutePath(), dn, dur);

    }

    /** QQ 缓存下载 + 播放 */
    private void qqCacheAndPlay(QqApi.SearchHit hit) {
        cacheModeActive = true;
        info = "§e解析地址...";
        UnifiedAudioManager.setPlayMode(UnifiedAudioManager.PlayMode.CACHE);
        int mySerial = ++dlSerial;
        String ck = LoginManager.getEffectiveCookie("qq");
        daemonThread(() -> {
            try {
                if (closed) return;
                // getTrackInfo supplies the media mid that resolveUrl needs for every quality
                // attempt.
                QqApi.TrackInfo ti = QqApi.getTrackInfo(hit.mid);
                File cacheDir = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache");
                cacheDir.mkdirs();
                for (File f : cached) {
                    // The trailing dot stops a mid from matching a longer mid that starts the same
                    // way, e.g. "qq_ab." does not match "qq_abc.mp3". A newer choice or a closed
                    // screen stops this early path too.
                    if (f.getName().startsWith("qq_" + hit.mid + ".")) {
                        if (mySerial != dlSerial || closed) return;
                        syncCacheList(hit.mid, "qq_");
                        UnifiedAudioManager.playFile(f.getAbsolutePath(), hit.name, hit.durationMs);
                        playSource = 1; info = ""; return;
                    }
                }
                String finalPath = null;
                for (int q = 0; q < QqApi.CANDIDATES.length; q++) {
                    info = "§e尝试 " + QqApi.CANDIDATES[q] + "...";
                    String url = QqApi.resolveUrl(hit.mid, ti.mediaMid, ck, q);
                    if (url == null) continue;
                    // The quality index in the temp name keeps attempts for the same song from
                    // sharing a file.
                    File tmpFile = new File(cacheDir, "tmp_" + hit.mid + "_" + q + ".tmp");
                    HttpURLConnection co = (HttpURLConnection) new URL(url).openConnection();
                    co.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
                    co.setRequestProperty("Referer", "https://y.qq.com/");
                    if (ck != null) co.setRequestProperty("Cookie", ck);
                    co.connect();
                    // A non-200 reply moves on to the next quality instead of failing the whole
                    // download.
                    if (co.getResponseCode() != 200) { co.disconnect(); continue; }
                    try (InputStream in = co.getInputStream(); FileOutputStream out = new FileOutputStream(tmpFile)) { in.transferTo(out); }
                    // Bodies under 1000 bytes are treated as an error reply, not audio, and are
                    // deleted.
                    if (tmpFile.length() < 1000) { tmpFile.delete(); continue; }
                    // Both format detection and opening a decode stream must succeed. The stream
                    // is closed at once because only the check matters here.
                    try {
                        AudioSystem.getAudioFileFormat(tmpFile);
                        AudioInputStream test = AudioSystem.getAudioInputStream(tmpFile); test.close();
                    } catch (Exception e) { tmpFile.delete(); continue; }
                    finalPath = detectAndSave(tmpFile, "qq_" + hit.mid);
                    break;
                }
                // Reached when every candidate was skipped; the message suggests a paid membership
                // may be needed.
                if (finalPath == null) { info = "§c✘ 无法获取歌曲，可能需要付费会员"; return; }
                // A stale or closed request still leaves the downloaded file in the cache, but it
                // writes no metadata and does not play.
                if (mySerial != dlSerial || closed) return;
                // Metadata is stored under the same "qq_<mid>" key that CacheMeta.keyFromFile
                // gives for the saved file.
                CacheMeta.put("qq_" + hit.mid, hit.name, hit.artist, hit.durationMs, hit.vip);
                syncCacheList(hit.mid, "qq_");
                UnifiedAudioManager.playFile(finalPath, hit.name, hit.durationMs);
                playSource = 1; info = "";


            } catch (Exception e) { info = "§c失败: " + e.getMessage(); }
        }, "norbevik-dl");
    }

    /** 网易云 缓存下载 + 播放 */
    private void neteaseCacheAndPlay(NeteaseApi.SongInfo hit) {
        cacheModeActive = true;
        info = "§e解析地址...";
        UnifiedAudioManager.setPlayMode(UnifiedAudioManager.PlayMode.CACHE);
        int mySerial = ++dlSerial;
        String ck = LoginManager.getEffectiveCookie("netease");
        daemonThread(() -> {
            try {
                if (closed) return;
                for (File f : cached) {
                    // Matches the "netease_<id>." prefix so an already cached song plays at once
                    // without a new download.
                    if (f.getName().startsWith("netease_" + hit.id + ".")) {
                        if (mySerial != dlSerial || closed) return;
                        syncCacheList(hit.id, "netease_");
                        UnifiedAudioManager.playFile(f.getAbsolutePath(), hit.name, hit.duration);
                        playSource = 1; info = ""; return;
                    }
                }
                String url = null;
                // Each getUrl call fills its own one-element array as an out parameter. The array
                // from the call that returned a URL is kept, so the trial flag belongs to the
                // quality actually used.
                boolean[] isTrial = {false};
                for (String q : new String[]{"lossless", "exhigh", "higher", "standard"}) {
                    boolean[] trial = {false};
                    url = NeteaseApi.getUrl(hit.id, ck, q, trial);
                    if (url != null) { isTrial = trial; break; }
                }
                if (url == null) { info = "§c✘ 无法获取歌曲，可能需要付费会员"; return; }
                // The trial notice shows while the file downloads; a successful finish clears
                // info.
                if (isTrial[0]) info = "§eVIP 试听 30秒";
                File cacheDir = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache");
                cacheDir.mkdirs();
                File tmpFile = new File(cacheDir, "tmp_n" + hit.id + ".tmp");
                HttpURLConnection co = (HttpURLConnection) new URL(url).openConnection();
                co.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
                co.setRequestProperty("Referer", "https://music.163.com/");
                if (ck != null) co.setRequestProperty("Cookie", ck);
                co.connect();
                // The response code is shown in the message, e.g. "(404)".
                if (co.getResponseCode() != 200) { info = "§c✘ 下载失败(" + co.getResponseCode() + ")"; co.disconnect(); return; }
                try (InputStream in = co.getInputStream(); FileOutputStream out = new FileOutputStream(tmpFile)) { in.transferTo(out); }
                if (tmpFile.length() < 1000) { tmpFile.delete(); info = "§c文件太小"; return; }
                try {
                    AudioSystem.getAudioFileFormat(tmpFile);
                    AudioInputStream test = AudioSystem.getAudioInputStream(tmpFile); test.close();
                } catch (Exception e) { tmpFile.delete(); info = "§c无法解码"; return; }
                String finalPath = detectAndSave(tmpFile, "netease_" + hit.id);
                // As in the QQ path, the file stays cached even when a newer request or a closed
                // screen cancels playback.
                if (mySerial != dlSerial || closed) return;
                CacheMeta.put("netease_" + hit.id, hit.name, hit.artist, hit.duration, isTrial[0]);
                syncCacheList(hit.id, "netease_");
                UnifiedAudioManager.playFile(finalPath, hit.name, hit.duration);
                playSource = 1; info = "";

            } catch (Exception e) { info = "§c失败: " + e.getMessage(); }
        }, "norbevik-netease-dl");
    }

    /**
     * Rescans the directory so a file just saved is included, sends the full path list to the
     * manager, then points the manager at the matching file. If no file matches, the manager's
     * index is left as it was.
     */
    private void syncCacheList(String id, String prefix) {
        reCache();
        List<String> paths = new ArrayList<>();
        for (File f : cached) paths.add(f.getAbsolutePath());
        UnifiedAudioManager.setCacheFiles(paths);
        for (int i = 0; i < cached.size(); i++) {
            if (cached.get(i).getName().startsWith(prefix + id + ".")) {
                UnifiedAudioManager.setCacheIndex(i);
                break;
            }
        }
    }

    /** 批量下载单首 */
    private void downloadOne(QqApi.SearchHit hit) {
        daemonThread(() -> {
            try {
                if (closed) return;
                String ck = LoginManager.getEffectiveCookie("qq");
                QqApi.TrackInfo ti = QqApi.getTrackInfo(hit.mid);
                String url = QqApi.resolveUrl(hit.mid, ti.mediaMid, ck);
                if (url == null) { synchronized(this) { batchFail++; } return; }
                File cacheDir = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache");
                cacheDir.mkdirs();
                // The temp name has no quality suffix; the same mid is not run twice in a batch
                // because batchSelected rejects duplicates.
                File tmpFile = new File(cacheDir, "tmp_" + hit.mid + ".tmp");
                HttpURLConnection co = (HttpURLConnection) new URL(url).openConnection();
                co.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
                co.setRequestProperty("Referer", "https://y.qq.com/");
                if (ck != null) co.setRequestProperty("Cookie", ck);
                co.connect();
                if (co.getResponseCode() != 200) { co.disconnect(); synchronized(this) { batchFail++; } return; }
                try (InputStream in = co.getInputStream(); FileOutputStream fos = new FileOutputStream(tmpFile)) { in.transferTo(fos); }
                if (tmpFile.length() < 1000) { tmpFile.delete(); synchronized(this) { batchFail++; } return; }
                detectAndSave(tmpFile, "qq_" + hit.mid);
                CacheMeta.put("qq_" + hit.mid, hit.name, hit.artist, hit.durationMs, hit.vip);
                // 批量下载不改动 playSource

                synchronized(this) { batchTotal++; }
            } catch (Exception e) {
                synchronized(this) { batchFail++; }
            }
        }, "norbevik-batch-dl");
    }

    /** 上一首 — 本地/缓存统一 */
    private void playPrev() {
        if (MusicRoom.isInRoom() && !MusicRoom.isDJ()) return;
        dlSerial++;
        if (UnifiedAudioManager.getPlayMode() == UnifiedAudioManager.PlayMode.LOCAL) {
            UnifiedAudioManager.previous();
            UnifiedAudioManager.clearManualSelect();
        } else if (!cached.isEmpty()) {
            // Steps from the playing cache track; the highlighted row is used only when none plays.
            int c = UnifiedAudioManager.getCacheIndex() >= 0 ? UnifiedAudioManager.getCacheIndex() : sel;
            int i = shuffle ? new Random().nextInt(cached.size()) : (c - 1 + cached.size()) % cached.size();
            sel = i; playCached(i);
        }
    }

    /** 下一首 — 本地/缓存统一 */
    private void playNext() {
        // Mirror of playPrev. The index wraps forward, so track 4 of 5 gives (4+1)%5 = 0.
        if (MusicRoom.isInRoom() && !MusicRoom.isDJ()) return;
        dlSerial++;
        if (UnifiedAudioManager.getPlayMode() == UnifiedAudioManager.PlayMode.LOCAL) {
            UnifiedAudioManager.next();
            UnifiedAudioManager.clearManualSelect();
        } else if (!cached.isEmpty()) {
            int c = UnifiedAudioManager.getCacheIndex() >= 0 ? UnifiedAudioManager.getCacheIndex() : sel;
            int i = shuffle ? new Random().nextInt(cached.size()) : (c + 1) % cached.size();
            sel = i; playCached(i);
        }
    }

    /**
     * Each frame it first handles keypad keys 7, 8 and 9 as previous, pause and next, then draws
     * the panel, tabs, tab body, control bar and any open right-click menu. The layout offsets
     * computed here must stay equal to those recomputed in mouseClicked for clicks to land on what
     * is drawn.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        // === 数字键盘轮询 ===
        long win = Minecraft.getInstance().getWindow().handle();
        boolean pad7 = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_KP_7) == GLFW.GLFW_PRESS;
        boolean pad8 = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_KP_8) == GLFW.GLFW_PRESS;
        boolean pad9 = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_KP_9) == GLFW.GLFW_PRESS;
        boolean memberBlock = MusicRoom.isInRoom() && !MusicRoom.isDJ();
        // An action fires only on the frame the key goes from released to pressed. Room members
        // have the edge recorded but nothing played.
        if (pad7 && !kp7Down) { kp7Down = true; if (!memberBlock) playPrev(); }
        if (pad8 && !kp8Down) { kp8Down = true; if (!memberBlock) UnifiedAudioManager.togglePause(); }
        if (pad9 && !kp9Down) { kp9Down = true; if (!memberBlock) playNext(); }
        // Stored after the checks so the next frame compares against this frame's state.
        kp7Down = pad7; kp8Down = pad8; kp9Down = pad9;

        super.extractRenderState(ctx, mx, my, delta);
        if (searchField != null) searchField.setVisible(curTab == 2);

        int t = total();
        // Keeps sel inside a list that shrank. An empty list leaves sel unchanged.
        if (sel >= t && t > 0) sel = t - 1;

        int pr = width - 6;
        int pl = pr - PW;
        int pt = 30;
        int hh = 12;
        int tt = pt + hh + PD;
        // List top: 30+12+4 = 46 for the tab row, plus 14+4, gives 64, or 96 on the search tab,
        // which adds 32 for the search box and info line.
        int lt = tt + TH + PD + (curTab == 2 ? 32 : 0);
        int lh = 112;
        // Panel bottom: list top + 112 list height + 4 + 34 control area, e.g. 64+150 = 214.
        int pb = lt + lh + PD + CH;

        // 面板
        ctx.fill(pl, pt, pr, pb, 0x66000000);
        ctx.fill(pl, pt, pr, pt + 1, 0x44FFFFFF);
        ctx.fill(pl, pb - 1, pr, pb, 0x44FFFFFF);
        ctx.fill(pl, pt, pl + 1, pb, 0x44FFFFFF);
        ctx.fill(pr - 1, pt, pr, pb, 0x44FFFFFF);

        ctx.text(font, "♫ 歌曲目录", pl + PD, pt + 1, 0xFFFFFFAA, true);
        // 播放源指示
        String sl = "§" + (playSource == 0 ? "a" : "e") + " ▶ 播放" + (playSource == 0 ? "本地" : "缓存");
        // Drawn at pl+PD+56, the x that mouseClicked tests to toggle playSource.
        ctx.text(font, sl, pl + PD + 52 + 4, pt + 1, playSource == 0 ? 0xFF55FF55 : 0xFFFFAA55, true);
        // 右上按钮
        int rx = pr - PD;
        String al = LoginManager.isLoggedIn() ? "§a账号" : "§7登录";
        int aw = font.width(al);
        // Right-aligned account label. The gear sits 22 pixels left of it, and mouseClicked tests
        // the same offsets.
        ctx.text(font, al, rx - aw, pt + 1, LoginManager.isLoggedIn() ? 0xFF55FF55 : 0xFFAAAAAA, true);
        ctx.text(font, "⚙", rx - aw - 22, pt + 1, 0xFFAAAAAA, true);
        ctx.fill(pl + PD, pt + hh + 1, pr - PD, pt + hh + 2, 0x44FFFFFF);

        // Tab
        String[] tabs = {"本地", "缓存", "§e搜索", "§d音乐房"};
        // Four equal tabs across the inner width: (260-8)/4 = 63 pixels each.
        int tw = (pr - PD - (pl + PD)) / 4;
        for (int i = 0; i < 4; i++) {
            int tx = pl + PD + i * tw;
            boolean s = i == curTab;
            boolean hv = mx >= tx && mx <= tx + tw - 1 && my >= tt && my <= tt + TH;
            if (hv && !s) ctx.fill(tx, tt, tx + tw - 1, tt + TH, 0x33FFFFFF);
            if (s) {
                ctx.fill(tx - 1, tt - 1, tx + tw, tt, 0xFF66FF66);
                ctx.fill(tx - 1, tt + TH, tx + tw, tt + TH + 1, 0xFF66FF66);
                ctx.fill(tx - 1, tt, tx, tt + TH, 0xFF66FF66);
                ctx.fill(tx + tw - 1, tt, tx + tw, tt + TH, 0xFF66FF66);
                ctx.fill(tx, tt, tx + tw - 1, tt + TH, 0x22000000);
            }
            // Formatting codes are stripped before measuring because they take no width when
            // drawn, so the label stays centred.
            ctx.text(font, tabs[i], tx + tw / 2 - font.width(tabs[i].replaceAll("§.", "")) / 2,
                    tt + 3, s ? 0xFF55FF55 : 0xFFAAAAAA, true);
        }
        ctx.fill(pl + PD, tt + TH + 1, pr - PD, tt + TH + 2, 0x44FFFFFF);

        // 搜索框
        if (curTab == 2 && searchField != null) {
            searchField.extractRenderState(ctx, mx, my, delta);
            String platLabel = searchPlat == 0 ? "§bQQ" : "§c网易云";
            int platW = font.width("网易云");
            int platX = pr - PD - platW - 2;
            if (mx >= platX && mx <= platX + platW && my >= tt + TH + 6 && my <= tt + TH + 20)
                ctx.fill(platX, tt + TH + 6, platX + platW, tt + TH + 20, 0x33FFFFFF);
            ctx.text(font, platLabel, platX, tt + TH + 8,
                    searchPlat == 0 ? 0xFF55AAFF : 0xFFFF7755, true);
            if (!searching && !info.isEmpty())
                ctx.text(font, info, pl + PD + 2, tt + TH + 22, 0xFFAAAAAA, true);
        }

        // === 音乐房间 ===
        if (curTab != 3) { if (roomField != null) roomField.setVisible(false); if (songAddField != null) songAddField.setVisible(false); }
        if (curTab == 3) {
            int cx = pl + PD + 2, ry = lt;
            int modState = MusicRoom.getServerModState();
            boolean inRoom = MusicRoom.isInRoom();
            boolean isDj = MusicRoom.isDJ();

            // 0 means no server reply has arrived yet, -1 means the server lacks support, and any
            // other value is treated as supported.
            if (modState == 0) {
                // 还没收到服务端探测响应
                ctx.text(font, "§e⏳ 正在检测服务端...", cx, ry, 0xFFFFAA55, true);
            } else if (modState == -1) {
                // 服务端没有模组
                ctx.text(font, "§c✘ 服务端未安装音乐房模组", cx, ry, 0xFFFF5555, true);
                ry += IH;
                ctx.text(font, "§7请服务端安装本模组后使用", cx, ry, 0xFF888888, true);
                ry += IH;
                ctx.text(font, "§7局域网联机需双方都安装模组", cx, ry, 0xFF888888, true);
            } else if (!inRoom) {
                ctx.text(font, "§a✔ 服务端已支持音乐房", cx, ry, 0xFF55FF55, true);
                ry += IH - 2;
                ctx.text(font, "§7输入房间名后点击创建或加入", cx, ry, 0xFFAAAAAA, true);
                ry += IH - 2;
                // Rows step 12 then 12, so the box lands at lt+24, and the next step of 16 puts
                // the create and join labels at lt+40. mouseClicked tests create at cx and join at
                // cx+70, 55 pixels wide, at that y.
                roomField.setVisible(true); roomField.setX(cx); roomField.setY(ry);
                songAddField.setVisible(false); // 未加入房间时隐藏添加歌曲框
                ry += 16;
                ctx.text(font, "§a[ 创建房间 ]  §b[ 加入房间 ]", cx, ry, 0xFFFFFFFF, true);
                ry += IH;
                if (!roomMsg.isEmpty()) ctx.text(font, roomMsg, cx, ry, 0xFFFFAA55, true);
            } else {
                // 在房间中 — 清晰显示角色
                roomField.setVisible(false); songAddField.setVisible(false);
                String role = isDj ? "§6★ 房主(你)" : "§7♫ 成员";
                ctx.text(font, "§d♪ " + MusicRoom.getRoomName() + "  " + role, cx, ry, 0xFFFFAA55, true);
                // The leave label is drawn at cx+PW-50; mouseClicked tests cx+PW-55, 40 pixels
                // wide, on the first room row.
                ctx.text(font, "§c[退出]", cx + PW - 50, ry, 0xFFFF5555, true);
                ry += IH;

                // 房主显示
                if (!isDj) {
                    ctx.text(font, "§6★ 房主: §f" + MusicRoom.getDjName(), cx, ry, 0xFFFFAA55, true);
                    ry += IH;
                }

                // 成员列表
                StringBuilder mb = new StringBuilder("§7成员: ");
                for (String m : MusicRoom.getMembers()) mb.append("§f").append(m).append(" ");
                String memberText = mb.toString();
                // Cuts to 18 characters, counting formatting codes, once the measured width passes
                // the panel's inner width.
                if (font.width(memberText) > PW - 12) memberText = memberText.substring(0, Math.min(memberText.length(), 18)) + "\u2026";
                ctx.text(font, memberText, cx, ry, 0xFFAAAAAA, true);
                ry += IH;

                // 当前播放
                String pn = UnifiedAudioManager.getCurrentSongName();
                String state = UnifiedAudioManager.isPlaying() ? "§a▶" : (UnifiedAudioManager.isPaused() ? "§e⏸" : "§7■");
                ctx.text(font, state + " " + (pn.isEmpty() ? "§7[等待房主播放]" : "§f" + pn), cx, ry, 0xFFDDDDDD, true);
                ry += IH;

                // For a DJ the rows run lt, lt+14 members, lt+28 playing, lt+42 hint, then lt+54
                // for the random line, the y mouseClicked tests. A member has one more host row,
                // so the sync line ends at lt+68, matching its hit test.
                if (isDj) {
                    // 房主提示
                    ctx.text(font, "§7切换到缓存Tab播放即可同步给成员", cx, ry, 0xFF888888, true);
                    ry += IH - 2;
                    ctx.text(font, "§e🎲 随机推荐 §7（从缓存随机播放）", cx, ry, 0xFFFFAA55, true);
                } else {
                    // 成员状态
                    String memberHint = UnifiedAudioManager.isPlaying() ? "§a● 正在同步播放" :
                            (UnifiedAudioManager.isPaused() ? "§e⏸ 房主已暂停" : "§7○ 等待房主播放");
                    ctx.text(font, memberHint, cx, ry, 0xFF888888, true);
                    ry += IH - 2;
                    ctx.text(font, "§7🔄 请求同步 §8（限每15秒一次）", cx, ry, 0xFFAAAAAA, true);
                }
                ry += IH;
                if (!roomMsg.isEmpty()) ctx.text(font, roomMsg, cx, ry, 0xFFFFAA55, true);
            }
        }

        // 歌曲列表（非房间Tab）
        if (curTab != 3) {
            int sx = pr - PD - 10;
            // At most 8 rows, fewer near the end: with 20 items and soff 15, 5 rows are drawn.
            int vc = Math.min(8, Math.max(t, 0) - soff);
            // The playing index comes from the manager. On the cache tab it is used only in cache
            // mode, and the play arrow is drawn only on the local tab.
            int ci = curTab == 0 ? UnifiedAudioManager.getCurrentLocalIndex()
                    : (curTab == 1 && UnifiedAudioManager.isCacheMode() ? UnifiedAudioManager.getCacheIndex() : -1);
            int maxTextW = sx - 2 - (pl + PD + 2);

            for (int i = 0; i < vc; i++) {
                int idx = soff + i;
                if (idx >= t) break;
                int iy = lt + i * IH;
                String nm = item(idx);
                // Drops one character at a time until the text plus an ellipsis fits the row
                // width.
                if (font.width(nm) > maxTextW) {
                    while (!nm.isEmpty() && font.width(nm + "…") > maxTextW) nm = nm.substring(0, nm.length() - 1);
                    nm = nm + "…";
                }
                boolean ic = idx == ci && curTab == 0;
                boolean is = idx == sel;
                // The batch, playing and selected highlights are drawn in that order, so the
                // selection outline sits on top.
                boolean bs = batchMode && isBatchItem(idx);
                if (bs) ctx.fill(pl + PD, iy, sx - 2, iy + IH, 0x33FFFFFF);
                if (ic) ctx.fill(pl + PD, iy, sx - 2, iy + IH, 0x44FFFFFF);
                if (is) {
                    ctx.fill(pl + PD, iy, sx - 2, iy + 1, 0xCC66FF66);
                    ctx.fill(pl + PD, iy + IH - 1, sx - 2, iy + IH, 0xCC66FF66);
                    ctx.fill(pl + PD, iy, pl + PD + 1, iy + IH, 0xCC66FF66);
                    ctx.fill(sx - 3, iy, sx - 2, iy + IH, 0xCC66FF66);
                }
                ctx.text(font, (ic ? "▶ " : (is ? "▸ " : "  ")) + nm, pl + PD + 2,
                        iy + 1, ic ? 0xFFFFFFAA : (is ? 0xFFFFDD88 : 0xFFDDDDDD), true);
            }

            if (t == 0 && curTab == 1)
                ctx.text(font, "§7暂无缓存", pl + PD + 2, lt + 2, 0xFF888888, true);
            if (curTab == 2 && total() == 0 && !searching)
                ctx.text(font, "§7输入歌名搜索", pl + PD + 2, lt + 2, 0xFF888888, true);

            // 滚动条
            if (t > 8) {
                int trT = lt + IH - 2, trH = lh - IH * 2 + 4;
                ctx.text(font, "▲", sx, lt, 0xFFAAAAAA, true);
                ctx.text(font, "▼", sx, lt + lh - 10, 0xFFAAAAAA, true);
                if (trH > 4) {
                    ctx.fill(sx + 2, trT, sx + 4, trT + trH, 0x33FFFFFF);
                    float r = t / 8f, sr = t > 1 ? (float) sel / (t - 1) : 0;
                    int th = Math.max(4, (int) (trH / r));
                    ctx.fill(sx + 2, trT + (int) (sr * (trH - th)), sx + 4, trT + (int) (sr * (trH - th)) + th, 0x88FFFFFF);
                }
            }


            // 批量模式状态提示
            if (curTab == 2 && (batchMode || batchTotal > 0)) {
                String bInfo = (batchMode ? "§e☐ 多选 " : "§7☑ ") + batchTotal + "首" +
                        (batchFail > 0 ? " §c✕" + batchFail : "") +
                        (batchMode ? " §7右键结束" : "");
                ctx.text(font, bInfo, pl + PD, lt + lh - 10, 0xFF888888, true);
            }
        }

        // === 控制条 ===
        int cT = lt + lh + PD, by = cT + PD + 9, bs = 10;
        ctx.fill(pl + PD, cT, pr - PD, cT + 1, 0x44FFFFFF);
        String nowName;
        // Once the manager reports playing or paused, the pending name has served its purpose and
        // is cleared.
        if (UnifiedAudioManager.isPlaying() || UnifiedAudioManager.isPaused()) {
            nowName = UnifiedAudioManager.getCurrentSongName();
            // 播放中清除目标歌名
            nextSongName = "";
        } else {
            if (!nextSongName.isEmpty())
                nowName = "§7→ " + nextSongName;
            else
                nowName = "§7[等待" + (playSource == 0 ? "本地" : "缓存") + "]";
        }
        ctx.text(font, "♫ " + nowName, pl + PD, cT + 2, 0xFFAAAAAA, true);
        // 控制按钮（自定义配色，固定 alpha）
        int hudColor = ModConfig.getHudColor();
        int alpha = 180;
        boolean ps = UnifiedAudioManager.isPaused();
        if (inside(mx, my, pl + PD, by, bs, bs))
            ctx.fill(pl + PD - 1, by - 1, pl + PD + bs + 1, by + bs + 1, 0x33FFFFFF);
        drawPrev(ctx, pl + PD + bs / 2, by + bs / 2, bs / 2, (alpha << 24) | hudColor);

        if (inside(mx, my, pl + PD + bs + 4, by, bs, bs))
            ctx.fill(pl + PD + bs + 3, by - 1, pl + PD + bs * 2 + 5, by + bs + 1, 0x33FFFFFF);
        // A paused player shows the play triangle and a running one shows the pause bars, so the
        // icon shows what a click will do.
        if (ps)
            drawPlay(ctx, pl + PD + bs + 4 + bs / 2, by + bs / 2, bs / 2, (alpha << 24) | hudColor);
        else
            drawPause(ctx, pl + PD + bs + 4 + bs / 2, by + bs / 2, bs / 2, (alpha << 24) | hudColor);

        if (inside(mx, my, pl + PD + (bs + 4) * 2, by, bs, bs))
            ctx.fill(pl + PD + (bs + 4) * 2 - 1, by - 1, pl + PD + (bs + 4) * 2 + bs + 1, by + bs + 1, 0x33FFFFFF);
        drawNext(ctx, pl + PD + (bs + 4) * 2 + bs / 2, by + bs / 2, bs / 2, (alpha << 24) | hudColor);

        // Shuffle takes priority over single loop in the label; the click handler steps through
        // the same three states.
        String modeLabel; int modeColor;
        if (shuffle) { modeLabel = "§e随机"; modeColor = 0xFFFFFFAA; }
        else if (UnifiedAudioManager.isSingleLoop()) { modeLabel = "§6单曲"; modeColor = 0xFFFFAA44; }
        else { modeLabel = "§7顺序"; modeColor = 0xFFAAAAAA; }
        ctx.text(font, modeLabel, pl + PD + (bs + 4) * 3 + 6, by, modeColor, true);
        ctx.text(font, "§a▶播放", pl + PD + (bs + 4) * 3 + 56, by, 0xFF55FF55, true);

        ctx.text(font, "§7缓存 " + cached.size() + "首", pl + PD, by + 12, 0xFF888888, true);
        String loginTxt = LoginManager.isLoggedIn()
                ? "§7你已登录" + (LoginManager.getPlatform().equals("qq") ? "§bQQ" : "§c网易云")
                : "§7你还未登录";
        ctx.text(font, loginTxt,
                pr - PD - font.width(loginTxt.replaceAll("§.", "")),
                by + 12, 0xFFAAAAAA, true);

        // === 右键菜单 ===
        if (ctxOpen) {
            boolean roomDj = MusicRoom.isDJ();
            String[] mi;
            if (curTab == 2) {
                mi = batchMode
                    ? new String[]{"§a✅ 完成选择", "§b↓ 下载全部", "§7取消"}
                    : (roomDj
                    ? new String[]{"§a▶ 播放", "§b↓ 缓存", "§d[房]播放", "§7取消"}
                    : new String[]{"§a▶ 播放", "§b↓ 批量缓存", "§e✉ 分享", "§7取消"});
            } else if (curTab == 0) {
                mi = roomDj
                    ? new String[]{"§c⊘ 本地无法同步", "§e☐ 批量选取", "§c✕ 删除", "§7取消"}
                    : new String[]{"§e☐ 批量选取", "§e✉ 分享", "§c✕ 删除", "§7取消"};
            } else {
                mi = roomDj
                    ? new String[]{"§e☐ 批量选取", "§d[房]播放", "§c✕ 删除", "§7取消"}
                    : new String[]{"§e☐ 批量选取", "§e✉ 分享", "§c✕ 删除", "§7取消"};
            }
            int ITEM_H = 16, PAD = 6;
            int mw = 110, mh = mi.length * ITEM_H + PAD * 2;
            // Clamped so the menu stays on screen: with width 400 and a click at x 380, it opens
            // at min(380, 400-110-4) = 286.
            int cmx = Math.max(PD, Math.min(ctxX, width - mw - PD));
            int cmy = Math.max(24, Math.min(ctxY, height - mh - PD));
            // 背景 + 边框
            ctx.fill(cmx, cmy, cmx + mw, cmy + mh, 0xDD000000);
            ctx.fill(cmx, cmy, cmx + mw, cmy + 1, 0x88FFFFFF);
            ctx.fill(cmx, cmy + mh - 1, cmx + mw, cmy + mh, 0x88FFFFFF);
            ctx.fill(cmx, cmy, cmx + 1, cmy + mh, 0x88FFFFFF);
            ctx.fill(cmx + mw - 1, cmy, cmx + mw, cmy + mh, 0x88FFFFFF);
            // 取消前面分隔线
            if (mi.length > 1) {
                int sepY = cmy + PAD + (mi.length - 1) * ITEM_H;
                ctx.fill(cmx + PD, sepY, cmx + mw - PD, sepY + 1, 0x33FFFFFF);
            }
            for (int i = 0; i < mi.length; i++) {
                int iy = cmy + PAD + i * ITEM_H;
                // The hover colour is picked from the item's leading symbol after its formatting
                // codes are stripped.
                boolean hv = mx >= cmx + 2 && mx <= cmx + mw - 2 && my >= iy && my <= iy + ITEM_H;
                if (hv) {
                    int hoverColor = 0x33FFFFFF;
                    String raw = mi[i].replaceAll("§.", "");
                    if (raw.startsWith("▶") || raw.startsWith("✅")) hoverColor = 0x3355FF55;
                    else if (raw.startsWith("↓")) hoverColor = 0x3355AAFF;
                    else if (raw.startsWith("✉") || raw.startsWith("☐")) hoverColor = 0x33FFFF55;
                    else if (raw.startsWith("✕") || raw.startsWith("⊘")) hoverColor = 0x33FF5555;
                    else if (raw.startsWith("[")) hoverColor = 0x33FF55FF;
                    ctx.fill(cmx + 2, iy, cmx + mw - 2, iy + ITEM_H, hoverColor);
                }
                ctx.text(font, mi[i], cmx + 8, iy + 2, 0xFFFFFFFF, true);
            }
        }
    }

    /**
     * Edges are inclusive, so a box of width w accepts w+1 pixel columns.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * Handles only the left (0) and right (1) buttons and first recomputes the render pass's
     * layout offsets. An open menu takes the click first: a left click on an item runs it and
     * returns, and any other click just closes the menu and falls through to the rest of the
     * screen. Then come the header buttons, tabs, platform toggle, room panel, list rows and
     * control bar, in that order.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean right = event.button() == 1;
        if (event.button() != 0 && !right) return false;
        int gx = (int) event.x(), gy = (int) event.y();
        int pr = width - 6, pl = pr - PW;
        int tt = 46; int tw = (pr - PD - (pl + PD)) / 4;
        int lt = tt + TH + PD + (curTab == 2 ? 32 : 0);
        int lh = 112;
        int cT = lt + lh + PD, by = cT + PD + 9, bs = 10;

        // 右键菜单
        if (ctxOpen) {
            boolean roomDj = MusicRoom.isDJ();
            String[] mi;
            if (curTab == 2) {
                mi = batchMode
                    ? new String[]{"§a✅ 完成选择", "§b↓ 下载全部", "§7取消"}
                    : (roomDj
                    ? new String[]{"§a▶ 播放", "§b↓ 缓存", "§d[房]播放", "§7取消"}
                    : new String[]{"§a▶ 播放", "§b↓ 批量缓存", "§e✉ 分享", "§7取消"});
            } else if (curTab == 0) {
                mi = roomDj
                    ? new String[]{"§c⊘ 本地无法同步", "§e☐ 批量选取", "§c✕ 删除", "§7取消"}
                    : new String[]{"§e☐ 批量选取", "§e✉ 分享", "§c✕ 删除", "§7取消"};
            } else {
                mi = roomDj
                    ? new String[]{"§e☐ 批量选取", "§d[房]播放", "§c✕ 删除", "§7取消"}
                    : new String[]{"§e☐ 批量选取", "§e✉ 分享", "§c✕ 删除", "§7取消"};
            }
            int ITEM_H = 16, PAD = 6;
            int mw = 110, mh = mi.length * ITEM_H + PAD * 2;
            int cmx = Math.max(PD, Math.min(ctxX, width - mw - PD));
            int cmy = Math.max(24, Math.min(ctxY, height - mh - PD));
            // Right clicks never pick a menu item; they only close the menu further down.
            if (event.button() == 0) {
                for (int i = 0; i < mi.length; i++) {
                    int iy = cmy + PAD + i * ITEM_H;
                    if (gx >= cmx + 2 && gx <= cmx + mw - 2 && gy >= iy && gy <= iy + ITEM_H) {
                        if (curTab == 2) {
                            if (batchMode) {
                                // Ends batch mode and reports the running totals.
                                if (i == 0) { batchMode = false; info = "§7已下载 " + batchTotal + " 首" + (batchFail > 0 ? "，失败 " + batchFail + " 首" : ""); }
                                else if (i == 1) {
                                    int added = 0;
                                    // Only QQ results are queued, each at most once because of
                                    // batchSelected, so on the other platform the count stays 0.
                                    if (searchPlat == 0) { for (QqApi.SearchHit h : qqResults) { if (batchSelected.add(h.mid)) { downloadOne(h); added++; } } }
                                    info = "§e添加 " + added + " 首到批量下载";
                                }
                            } else {
                                // Item 1 enters batch mode for both DJ and non-DJ menus even
                                // though its label differs.
                                if (i == 0 && ctxIdx < total()) {
                                    if (searchPlat == 0 && ctxIdx < qqResults.size()) qqCacheAndPlay(qqResults.get(ctxIdx));
                                    else if (searchPlat == 1 && ctxIdx < neteaseResults.size()) neteaseCacheAndPlay(neteaseResults.get(ctxIdx));
                                }
                                else if (i == 1) { batchMode = true; batchSelected.clear(); info = "§e点选歌曲批量缓存，右键结束"; }
                                else if (i == 2 && ctxIdx < total()) {
                                    // Item 2 plays through the cache for a DJ and, for everyone
                                    // else, sends a share message to chat built by Shares.format.
                                    if (MusicRoom.isDJ()) {
                                        if (searchPlat == 0 && ctxIdx < qqResults.size()) qqCacheAndPlay(qqResults.get(ctxIdx));
                                        else if (searchPlat == 1 && ctxIdx < neteaseResults.size()) neteaseCacheAndPlay(neteaseResults.get(ctxIdx));
                                        if (minecraft.player != null) minecraft.player.sendSystemMessage(Component.literal("§d[音乐房] §7正在缓存并同步给成员"));
                                    } else {
                                        if (searchPlat == 0 && ctxIdx < qqResults.size()) { QqApi.SearchHit h = qqResults.get(ctxIdx); minecraft.player.connection.sendChat(Shares.format("qq", h.mid, h.name, h.artist, h.durationMs)); minecraft.player.sendSystemMessage(Component.literal("§a✔ 已分享到聊天，点击 §a[▶] §r即可播放")); }
                                        else if (searchPlat == 1 && ctxIdx < neteaseResults.size()) { NeteaseApi.SongInfo h = neteaseResults.get(ctxIdx); minecraft.player.connection.sendChat(Shares.format("netease", h.id, h.name, h.artist, h.duration)); minecraft.player.sendSystemMessage(Component.literal("§a✔ 已分享到聊天，点击 §a[▶] §r即可播放")); }
                                    }
                                }
                            }
                        } else if (curTab == 0) {
                            // The DJ menu lists its first two items the other way round.
                            if (MusicRoom.isDJ() && i < 2) i = 1 - i;
                            int localTotal = UnifiedAudioManager.getLocalPlaylistSize();
                            if (i == 0 && ctxIdx < localTotal) {
                                // 批量选取
                                batchMode = true; batchSelected.clear(); info = "§e点选歌曲操作，右键结束";
                            } else if (i == 1 && ctxIdx < localTotal) {
                                // 本地文件无法分享，提醒用户
                                if (minecraft.player != null) minecraft.player.sendSystemMessage(Component.literal("§c✘ 本地歌曲无法分享，请先在搜索标签下载缓存后再分享"));
                            } else if (i == 2 && ctxIdx < localTotal) {
                                // 删除
                                List<File> localList = UnifiedAudioManager.getLocalPlaylist();
                                // Deletes the file on disk, then asks the manager to rebuild the
                                // local playlist.
                                if (ctxIdx < localList.size()) { localList.get(ctxIdx).delete(); UnifiedAudioManager.refreshPlaylist(); if (minecraft.player != null) minecraft.player.sendSystemMessage(Component.literal("§a✔ 已删除本地文件")); }
                            }
                        } else {
                            // 缓存 Tab
                            if (i == 0 && ctxIdx < cached.size()) {
                                // 批量选取
                                batchMode = true; batchSelected.clear(); info = "§e点选歌曲操作，右键结束";
                            } else if (i == 1 && ctxIdx < cached.size()) {
                                // Only keys with a "netease_" or "qq_" prefix carry a platform ID
                                // that can be shared or synced. The ID is the key without that
                                // prefix.
                                String k = CacheMeta.keyFromFile(cached.get(ctxIdx).getName());
                                if (MusicRoom.isDJ()) {
                                    // DJ 右键播放 → 同步给成员
                                    if (!(k.startsWith("netease_") || k.startsWith("qq_"))) { if(minecraft.player!=null) minecraft.player.sendSystemMessage(Component.literal("§c✘ 该歌曲缺少缓存信息，无法同步到房间")); }
                                    else { String n=CacheMeta.getName(k); if(n==null) n=cached.get(ctxIdx).getName().replaceFirst("\\.\\w+$","");
                                        // 播放
                                        playCached(ctxIdx);
                                        if(minecraft.player!=null) minecraft.player.sendSystemMessage(Component.literal("§d[音乐房] §7正在播放并同步: §f"+n));
                                    }
                                } else {
                                    // 成员右键分享
                                    if (!(k.startsWith("netease_") || k.startsWith("qq_"))) { if (minecraft.player != null) minecraft.player.sendSystemMessage(Component.literal("§c✘ 该歌曲缺少缓存信息，无法分享。请通过搜索下载后再分享")); }
                                    else { String pf = k.startsWith("netease") ? "netease" : "qq"; String id = k.replaceFirst("^(qq_|netease_)",""); String n = CacheMeta.getName(k); if (n==null) n = cached.get(ctxIdx).getName().replaceFirst("\\.\\w+$",""); String a = CacheMeta.getArtist(k); long d = CacheMeta.getDuration(k); minecraft.player.connection.sendChat(Shares.format(pf, id, n, a!=null?a:"", d)); if (minecraft.player != null) minecraft.player.sendSystemMessage(Component.literal("§a✔ 已分享到聊天，点击 §a[▶] §r即可播放")); }
                                }
                            } else if (i == 2 && ctxIdx < cached.size()) {
                                // Rescans after deleting so indexes stay in line with the
                                // directory.
                                cached.get(ctxIdx).delete(); reCache(); if (minecraft.player != null) minecraft.player.sendSystemMessage(Component.literal("§a✔ 已删除缓存"));
                            }

                        }
                        // Closing and returning here stops the click from also reaching whatever
                        // lies under the menu.
                        ctxOpen = false; return true;
                    }
                }
            }
            // A click outside the items closes the menu and is then handled as a normal click.
            ctxOpen = false;
        }

        // 登录/设置按钮
        String al = LoginManager.isLoggedIn() ? "账号" : "登录";
        int aw = font.width(al);
        if (inside(gx, gy, pr - PD - aw, 30, aw, TH - 2)) {
            minecraft.gui.setScreen(new AccountScreen(this));
            return true;
        }
        if (inside(gx, gy, pr - PD - aw - 22, 30, TH - 2, TH - 2)) {
            minecraft.gui.setScreen(new ConfigScreen(this));
            return true;
        }
        // Clicking the header label only flips which source the labels name.
        String sl = " ▶ 播放" + (playSource == 0 ? "本地" : "缓存");
        if (inside(gx, gy, pl + PD + 56, 30, font.width(sl), TH - 2)) {
            playSource = (playSource == 0) ? 1 : 0;
            return true;
        }

        // Tab
        for (int i = 0; i < 4; i++) {
            int tx = pl + PD + i * tw;
            if (inside(gx, gy, tx, tt, tw - 1, TH) && i != curTab) {
                curTab = i; sel = 0; soff = 0;
                if (i == 1) reCache();
                searchField.setFocused(false);
                return true;
            }
        }

        // 搜索平台切换
        if (curTab == 2) {
            int platW = font.width("网易云");
            int platX = pr - PD - platW - 2;
            if (inside(gx, gy, platX, tt + TH + 6, platW, IH)) {
                searchPlat = searchPlat == 0 ? 1 : 0;
                searchField.setValue("");
                qqResults.clear(); neteaseResults.clear();
                return true;
            }
        }

        // 房间
        if (curTab == 3) {
            int cx = pl + PD + 2;
            boolean inRoom = MusicRoom.isInRoom();
            if (!inRoom) {
                if (inside(gx, gy, cx, lt + 40, 55, IH - 2)) {
                    String n = roomField != null ? roomField.getValue().trim() : "";
                    if (n.isEmpty()) roomMsg = "§c✘ 请输入房间名";
                    else { MusicRoom.create(n); roomMsg = "§a✔ 房间已创建"; roomField.setValue(""); }
                    return true;
                }
                if (inside(gx, gy, cx + 70, lt + 40, 55, IH - 2)) {
                    String n = roomField != null ? roomField.getValue().trim() : "";
                    if (n.isEmpty()) roomMsg = "§c✘ 请输入房间名";
                    else { MusicRoom.join(n); roomMsg = "§a✔ 已加入房间"; roomField.setValue(""); }
                    return true;
                }
                // 房间名输入框点击聚焦
                if (roomField != null) roomField.setFocused(gx >= roomField.getX() && gx <= roomField.getX() + roomField.getWidth()
                        && gy >= roomField.getY() && gy <= roomField.getY() + IH);
            } else {
                if (inside(gx, gy, cx + PW - 55, lt, 40, IH - 2)) {
                    MusicRoom.leave();
                    roomMsg = "";
                    return true;
                }
                // 房主: 随机推荐按钮
                if (MusicRoom.isDJ()) {
                    int btnY = lt + 54;
                    if (inside(gx, gy, cx, btnY, 80, IH - 2)) {
                        randomPlay(); return true;
                    }
                }
                // 成员: 请求同步按钮
                if (!MusicRoom.isDJ()) {
                    int btnY = lt + 68;
                    if (inside(gx, gy, cx, btnY, 140, IH - 2)) {
                        MusicRoom.requestSync(); return true;
                    }
                }
            }
            return true;
        }

        // 歌曲点击
        int sx = pr - PD - 10;
        if (inside(gx, gy, pl + PD, lt, sx - 2 - (pl + PD), lh)) {
            for (int i = 0; i < Math.min(8, total() - soff); i++) {
                if (inside(gx, gy, pl + PD, lt + i * IH, sx - 2 - (pl + PD), IH)) {
                    sel = soff + i;
                    if (right) { ctxOpen = true; ctxIdx = sel; ctxX = gx; ctxY = gy; return true; }
                    if (curTab == 2 && searchPlat == 0 && sel < qqResults.size()) {
                        if (batchMode) {
                            QqApi.SearchHit h = qqResults.get(sel);
                            if (batchSelected.add(h.mid)) { downloadOne(h); info = "§e批量下载 " + batchSelected.size() + " 首..."; }
                        } else { qqCacheAndPlay(qqResults.get(sel)); }
                        return true;
                    }
                    if (curTab == 2 && searchPlat == 1 && sel < neteaseResults.size()) { neteaseCacheAndPlay(neteaseResults.get(sel)); return true; }
                    // 非搜索Tab 批量模式
                    if (curTab != 2 && batchMode) {
                        // On the local tab a batch click only reports the count; nothing is added
                        // to the set.
                        if (curTab == 0) { info = "§7已选 " + batchSelected.size() + " 项"; return true; }
                        else if (curTab == 1 && sel < cached.size()) {
                            String k = CacheMeta.keyFromFile(cached.get(sel).getName());
                            // Uses the same ID or file-name key that isBatchItem looks up, so the
                            // row is highlighted once selected.
                            if (k.startsWith("netease_")||k.startsWith("qq_")) { String id = k.replaceFirst("^(qq_|netease_)", ""); if (batchSelected.add(id)) info = "§e已选 " + batchSelected.size() + " 首"; }
                            else { // 没有缓存信息的歌曲，用文件名作为 ID
                                if (batchSelected.add(cached.get(sel).getName())) info = "§e已选 " + batchSelected.size() + " 项";
                            }
                            return true;
                        }
                    }
                    if (curTab != 2) playSel();
                    return true;
                }
            }
        }
        // 控制按钮
        if (inside(gx, gy, pl + PD, by, bs, bs)) { playPrev(); return true; }
        if (inside(gx, gy, pl + PD + bs + 4, by, bs, bs)) { UnifiedAudioManager.togglePause(); return true; }
        if (inside(gx, gy, pl + PD + (bs + 4) * 2, by, bs, bs)) { playNext(); return true; }
        // Each click steps shuffle, then single loop, then sequential, then back to shuffle.
        if (inside(gx, gy, pl + PD + (bs + 4) * 3 + 6, by, 40, bs)) {
            if (shuffle) { shuffle = false; UnifiedAudioManager.setShuffle(false); UnifiedAudioManager.setSingleLoop(true); }
            else if (UnifiedAudioManager.isSingleLoop()) { UnifiedAudioManager.setSingleLoop(false); }
            else { shuffle = true; UnifiedAudioManager.setShuffle(true); }
            return true;
        }
        if (inside(gx, gy, pl + PD + (bs + 4) * 3 + 56, by, 40, bs)) {
            playSel(); return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Positive v, scrolling up, moves the selection up one row per notch: sel 3 with v=1 gives 2.
     * soff then follows so sel stays inside the 8-row window. An empty list is not consumed.
     */
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        int t = total(); if (t <= 0) return false;
        sel = Math.max(0, Math.min(sel - (int) Math.round(v), t - 1));
            if (sel < soff) soff = sel;
        else if (sel >= soff + 8) soff = sel - 8 + 1;
        return true;
    }

    /**
     * Typed characters go to the search box on tab 2, or to whichever room box has focus on tab 3.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (curTab == 2 && searchField != null) return searchField.charTyped(event);
        if (curTab == 3) {
            if (roomField != null && roomField.isFocused()) return roomField.charTyped(event);
            if (songAddField != null && songAddField.isFocused()) return songAddField.charTyped(event);
        }
        return super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int k = event.key();
        // ESC closes the screen on every tab; 0 does too unless a shown text box has focus, which types it.
        boolean typing = List.of(searchField, roomField, songAddField).stream().anyMatch(b -> b.visible && b.isFocused());
        if (k == GLFW.GLFW_KEY_ESCAPE || (k == GLFW.GLFW_KEY_0 && !typing)) { onClose(); return true; }
        if (curTab == 2) {
            // Enter starts a search only for a non-empty query; the up and down steps on this tab
            // do not move soff.
            if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) { String q = searchField.getValue(); if (!q.isEmpty()) doSearch(q); return true; }
            if (k == GLFW.GLFW_KEY_UP) { sel = Math.max(0, sel - 1); return true; }
            if (k == GLFW.GLFW_KEY_DOWN) { sel = Math.max(0, Math.min(total() - 1, sel + 1)); return true; }
            if (k == GLFW.GLFW_KEY_TAB) { searchField.setFocused(!searchField.isFocused()); return true; }
            // All other keys go to the search box even when it is unfocused.
            return searchField.keyPressed(event);
        }
        if (curTab == 3) {
            // Enter creates a room from a typed name when not in one. A DJ can instead enter "qq
            // <id>" or "netease <id>" to queue that ID, using the ID as its name, an empty artist
            // and zero duration.
            if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) {
                if (!MusicRoom.isInRoom() && roomField != null && !roomField.getValue().trim().isEmpty()) {
                    MusicRoom.create(roomField.getValue().trim()); roomMsg = "§a已创建"; roomField.setValue(""); return true;
                }
                // 房主按 Enter 时，songAddField 提交添加歌曲
                if (MusicRoom.isDJ() && songAddField != null && !songAddField.getValue().trim().isEmpty()) {
                    String txt = songAddField.getValue().trim();
                    String[] p = txt.split(" ", 2);
                        if (p.length >= 2 && (p[0].equals("qq")||p[0].equals("netease")) && p[1].matches("[a-zA-Z0-9_]+")) { MusicRoom.addToQueue(p[0], p[1], p[1], "", 0L); songAddField.setValue(""); roomMsg = "§a已添加: " + p[1]; }
                    else roomMsg = "§e缓存Tab右键 [房]添加";
                    return true;
                }
            }
            // Tab only swaps focus between the two room boxes when one of them already has it.
            if (k == GLFW.GLFW_KEY_TAB) {
                // Tab 切换房间名/添加歌曲输入框焦点
                if (roomField != null && songAddField != null) {
                    if (roomField.isFocused()) { roomField.setFocused(false); songAddField.setFocused(true); }
                    else if (songAddField.isFocused()) { songAddField.setFocused(false); roomField.setFocused(true); }
                }
                return true;
            }
            if (roomField != null && roomField.isFocused()) return roomField.keyPressed(event);
            if (songAddField != null && songAddField.isFocused()) return songAddField.keyPressed(event);
            // Every other key on the room tab is consumed so it cannot reach the base screen.
            return true;
        }
        // On the local and cache tabs Enter plays the selection, and the arrow keys move it and
        // keep it visible through doScroll.
        if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) { playSel(); return true; }
        if (k == GLFW.GLFW_KEY_UP) { sel = Math.max(0, sel - 1); doScroll(); return true; }
        if (k == GLFW.GLFW_KEY_DOWN) { sel = Math.max(0, Math.min(total() - 1, sel + 1)); doScroll(); return true; }
        return super.keyPressed(event);
    }

    /** 判断某项是否在批量选择中 */
    private boolean isBatchItem(int idx) {
        if (!batchMode || batchSelected.isEmpty()) return false;
        if (curTab == 2) {
            if (searchPlat == 0 && idx < qqResults.size()) {
                return batchSelected.contains(qqResults.get(idx).mid);
            } else if (searchPlat == 1 && idx < neteaseResults.size()) {
                return batchSelected.contains(neteaseResults.get(idx).id);
            }
            return false;
        } else {
            if (idx < cached.size()) {
                String k = CacheMeta.keyFromFile(cached.get(idx).getName());
                if (k.startsWith("netease_") || k.startsWith("qq_")) {
                    String id = k.replaceFirst("^(qq_|netease_)", "");
                    return batchSelected.contains(id);
                } else {
                    return batchSelected.contains(cached.get(idx).getName());
                }
            }
            return false;
        }
    }

    /**
     * Moves soff just far enough to show sel, then clamps it to 0..t-8. With 20 items, sel 12 and
     * soff 0, soff becomes 5.
     */
    private void doScroll() {
        int t = total();
            if (sel < soff) soff = sel; else if (sel >= soff + 8) soff = sel - 8 + 1;
        soff = Math.min(Math.max(soff, 0), Math.max(0, t - 8));
    }

    /**
     * Clears the active list at once and searches page 1 on a daemon thread. The result replaces
     * the list only if no newer search started, while the info count is written either way.
     */
    private void doSearch(String q) {
        searching = true; info = "§e搜索中...";
        int mySerial = ++searchSerial;
        if (searchPlat == 0) {
            qqResults.clear();
            daemonThread(() -> {
                try {
                    List<QqApi.SearchHit> res = QqApi.search(q, 1);
                    if (mySerial == searchSerial) { qqResults = res; searching = false; }
                    info = res.isEmpty() ? "§7无结果" : ("§7找到 " + res.size() + " 首");
                } catch (Exception e) { info = "§c搜索失败"; searching = false; }
            }, "norbevik-sr");
        } else {
            neteaseResults.clear();
            daemonThread(() -> {
                try {
                    NeteaseApi.SearchPage page = NeteaseApi.search(q, 1);
                    if (mySerial == searchSerial) { neteaseResults = page.list; searching = false; }
                    info = page.list.isEmpty() ? "§7无结果" : ("§7找到 " + page.list.size() + " 首");
                } catch (Exception e) { info = "§c搜索失败"; searching = false; }
            }, "norbevik-netease-sr");
        }
    }

    // 绘制方法不依赖图标文件，所有图标由代码绘制
    private void drawPrev(GuiGraphicsExtractor ctx, int cx, int cy, int h, int c) {
        for (int r = -h; r <= h; r++) { int w = (h + 1) - Math.abs(r); if (w > 0) ctx.fill(cx - w, cy + r, cx, cy + r + 1, c); }
    }

    /**
     * Mirror of drawPrev, with the left edge at cx so the point faces right.
     */
    private void drawNext(GuiGraphicsExtractor ctx, int cx, int cy, int h, int c) {
        for (int r = -h; r <= h; r++) { int w = (h + 1) - Math.abs(r); if (w > 0) ctx.fill(cx, cy + r, cx + w, cy + r + 1, c); }
    }

    /**
     * Right-pointing triangle whose flat left edge is fixed at cx-h, used as the play icon.
     */
    private void drawPlay(GuiGraphicsExtractor ctx, int cx, int cy, int h, int c) {
        for (int r = -h; r <= h; r++) { int w = (h + 1) - Math.abs(r); if (w > 0) ctx.fill(cx - h, cy + r, cx - h + w, cy + r + 1, c); }
        if (h >= 2) ctx.fill(cx + 1, cy, cx + 2, cy + 1, c);  // 尖角闭合
    }

    /** 绘制暂停图标（双竖条） */
    private void drawPause(GuiGraphicsExtractor ctx, int cx, int cy, int h, int c) {
        // Bars and gap are h*2/5 pixels, at least 2. For h=5 the bars cover cx-3 to cx-1 and cx+1
        // to cx+3, over rows cy-4 to cy+4.
        int bw = Math.max(2, h * 2 / 5), gp = bw;
        ctx.fill(cx - gp / 2 - bw, cy - h + 1, cx - gp / 2, cy + h, c);
        ctx.fill(cx + gp / 2, cy - h + 1, cx + gp / 2 + bw, cy + h, c);
    }
}
