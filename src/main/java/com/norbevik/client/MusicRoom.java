package com.norbevik.client;

import com.norbevik.client.player.PlayQueue;
import com.norbevik.client.player.UnifiedAudioManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * 音乐房客户端.
 */
public class MusicRoom {
    private static String  roomName   = "";
    private static boolean isDj       = false;
    private static String  djName     = "";
    private static final List<String> members = new CopyOnWriteArrayList<>();
    private static final PlayQueue    queue   = new PlayQueue();
    private static long lastHeartbeat         = 0;
    private static volatile boolean djDownloading = false;
    private static volatile int serverModState = 0;
    private static long pingSendTime = 0;
    private static File  roomCacheDir   = null;
    private static final Set<String> roomCachedKeys = new HashSet<>();

    // Dj broadcast state
    private static String  lastBroadcastUrl   = "";
    private static String  lastBroadcastSong  = "";
    private static long    lastBroadcastDur   = 0;
    private static int     lastMemberCount    = 0;
    private static boolean djPausedBroadcasted = false;
    private static long    lastBroadcastTime  = 0;

    // Member block hint throttle + sync request cooldown
    private static long lastMemberBlockHint = 0;
    private static long lastSyncRequest      = 0;

    // tick() state tracking
    private static boolean wasPlaying = false;
    private static boolean wasPaused  = false;

    // ═══ 查询 ═══
    public static boolean     isInRoom()          { return !roomName.isEmpty(); }
    public static boolean     isDJ()              { return isDj; }
    public static String      getRoomName()       { return roomName; }
    public static String      getDjName()         { return djName; }
    public static List<String> getMembers()       { return members; }
    public static PlayQueue   getQueue()          { return queue; }
    public static boolean     isServerModAvailable() { return serverModState == 1; }
    public static int         getServerModState()    { return serverModState; }

    private static String myName() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null ? p.getName().getString() : "?";
    }

    // ═══ 初始化 ═══
    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(
            com.norbevik.room.MusicRoomServer.RoomPayload.TYPE,
            (payload, context) -> {
                String fullData = payload.data();
                int firstNull = fullData.indexOf('\u0000');
                String cmd = firstNull >= 0 ? fullData.substring(0, firstNull) : fullData;
                String rest = firstNull >= 0 ? fullData.substring(firstNull + 1) : "";
                Minecraft.getInstance().execute(() -> handlePacket(cmd, rest));
            });
    }

    public static void checkServerMod() {
        if (Minecraft.getInstance().hasSingleplayerServer()) {
            serverModState = 1; return;
        }
        serverModState = 0;
        pingSendTime = System.currentTimeMillis();
        sendPacket("ping");
        new Thread(() -> {
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
            if (serverModState == 0) sendPacket("ping");
        }, "norbevik-ping-retry").start();
    }

    // ═══ 收包分发 ═══
    private static void handlePacket(String cmd, String rest) {
        switch (cmd) {
            case "pong": serverModState = 1; break;
            case "error": sendMsg("§c✘ " + rest); cleanup(); break;

            case "created": {
                String[] p = rest.split("\u0000", 2);
                roomName = p.length > 0 ? p[0] : "";
                isDj = true; djName = myName();
                UnifiedAudioManager.setRoomMemberMode(false);
                // DJ 默认缓存模式
                UnifiedAudioManager.setPlayMode(UnifiedAudioManager.PlayMode.CACHE);
                members.clear(); members.add(myName());
                queue.clear(); roomCachedKeys.clear();
                roomCacheDir = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache/room");
                roomCacheDir.mkdirs();
                NorbevikCarAudioClient.setGlobalPlay(true);
                lastHeartbeat = System.currentTimeMillis();
                break;
            }
            case "joined": {
                String[] p = rest.split("\u0000", 2);
                roomName = p.length > 0 ? p[0] : "";
                isDj = false;
                UnifiedAudioManager.setRoomMemberMode(true);
                sendMsg("§d[音乐房] §7已加入，等待房主播放歌曲...");
                members.clear();
                if (p.length > 1)
                    for (String m : p[1].split(",")) members.add(m.trim());
                djName = members.isEmpty() ? "?" : members.get(0);
                // 等待房主推送歌曲，不自动播放
                roomCachedKeys.clear();
                roomCacheDir = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache/room");
                roomCacheDir.mkdirs();
                NorbevikCarAudioClient.setGlobalPlay(true);
                lastHeartbeat = System.currentTimeMillis();
                break;
            }
            case "left": case "dissolved": cleanup(); break;

            case "members_update":
                if (isDj) {
                    String[] p = rest.split("\u0000", 2);
                    int oldSize = members.size();
                    members.clear();
                    if (p.length > 1)
                        for (String m : p[1].split(",")) members.add(m.trim());
                    if (members.size() < oldSize) lastMemberCount = members.size();
                }
                break;

            case "play": lastHeartbeat = System.currentTimeMillis(); if (!isDj && isInRoom()) { String[] dp = rest.split("\u0000", 4); if (dp.length >= 1) memberPlay(dp[0], dp.length > 1 ? dp[1] : "", dp.length > 2 ? Long.parseLong(dp[2]) : 0, dp.length > 3 ? Long.parseLong(dp[3]) : 0); } break;

            case "pause": lastHeartbeat = System.currentTimeMillis();
                if (!isDj && isInRoom()) UnifiedAudioManager.autoPause(); break;
            case "resume": lastHeartbeat = System.currentTimeMillis();
                if (!isDj && isInRoom()) UnifiedAudioManager.play(); break;
            case "sync": lastHeartbeat = System.currentTimeMillis(); break;
            case "info": lastHeartbeat = System.currentTimeMillis();
                if (!isDj && isInRoom()) { String[] dp = rest.split("\u0000", 3);
                    if (dp.length >= 1) UnifiedAudioManager.setCurrentSongName(dp[0]); } break;
            case "req_sync":
                if (isDj && !lastBroadcastUrl.isEmpty()) {
                    long pos = UnifiedAudioManager.getPositionMs();
                    sendPacket("dj_play\u0000" + lastBroadcastUrl + "\u0000" + safe(lastBroadcastSong) + "\u0000" + lastBroadcastDur + "\u0000" + pos);
                    sendMsg("§d↻ " + rest + " 请求同步，已重发");
                }
                break;
        }
    }

    // ═══ 房间操作 ═══
    public static void create(String name) {
        if (name == null || name.isEmpty() || name.contains("|")) {
            sendMsg("§c✘ 房间名无效"); return;
        }
        if (serverModState != 1) { sendMsg("§c✘ 服务端未安装模组"); return; }
        if (isDj && roomName.equals(name)) { sendMsg("§e你已经是该房间的房主"); return; }
        leave();
        sendPacket("create\0" + name);
        roomName = name; isDj = true; djName = myName();
        UnifiedAudioManager.setRoomMemberMode(false);
        UnifiedAudioManager.setPlayMode(UnifiedAudioManager.PlayMode.CACHE);
        members.clear(); members.add(myName());
        queue.clear(); roomCachedKeys.clear();
        roomCacheDir = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache/room");
        roomCacheDir.mkdirs();
        NorbevikCarAudioClient.setGlobalPlay(true);
        lastHeartbeat = System.currentTimeMillis();
    }

    public static void join(String name) {
        if (name == null || name.isEmpty()) return;
        if (serverModState != 1) { sendMsg("§c✘ 服务端未安装模组"); return; }
        leave();
        sendPacket("join\0" + name);
        roomName = name; isDj = false;
        UnifiedAudioManager.setRoomMemberMode(true);
        roomCachedKeys.clear();
        roomCacheDir = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache/room");
        roomCacheDir.mkdirs();
        lastHeartbeat = System.currentTimeMillis();
    }

    public static void leave() {
        if (roomName.isEmpty()) return;
        sendPacket("leave"); cleanup();
    }

    private static void cleanup() {
        if (!isDj) UnifiedAudioManager.disconnect();
        if (roomCacheDir != null && roomCacheDir.isDirectory()) {
            File[] fs = roomCacheDir.listFiles();
            if (fs != null) for (File f : fs) f.delete();
        }
        roomCachedKeys.clear();
        roomCacheDir = null;
        if (isDj) UnifiedAudioManager.setPlayMode(UnifiedAudioManager.PlayMode.LOCAL);
        UnifiedAudioManager.setRoomMemberMode(false);
        roomName = ""; isDj = false; djName = "";
        members.clear(); queue.clear();
        lastBroadcastUrl = ""; lastBroadcastSong = "";
        lastBroadcastDur = 0; lastMemberCount = 0;
        djPausedBroadcasted = false; lastBroadcastTime = 0;
        wasPlaying = false; wasPaused = false;
        NorbevikCarAudioClient.setGlobalPlay(false);
    }

    // ═══ 成员点歌提示 + 同步请求 ═══
    public static void showMemberBlockHint() {
        long now = System.currentTimeMillis();
        if (now - lastMemberBlockHint < 5000) return;
        lastMemberBlockHint = now;
        sendMsg("§7♪ 你正在音乐房中，播放控制权属于房主 §f" + djName + "§7。退出房间后即可自由切歌");
    }

    /** 成员主动请求房主重新广播当前歌曲（15 秒冷却） */
    public static void requestSync() {
        if (isDj || !isInRoom()) return;
        long now = System.currentTimeMillis();
        if (now - lastSyncRequest < 15000) {
            sendMsg("§e请等待 " + (15 - (now - lastSyncRequest) / 1000) + " 秒后再请求同步");
            return;
        }
        lastSyncRequest = now;
        sendPacket("req_sync\0" + myName());
        sendMsg("§e已向房主请求同步...");
    }

    // ═══ DJ 方法 ═══
    /** 自动播放缓存目录中的第一首 */
    private static void syncDjCacheAndAutoPlay() {
        File dir = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache");
        File[] fs = dir.listFiles((d, n) -> {
            String l = n.toLowerCase();
            return l.endsWith(".mp3") || l.endsWith(".flac") || l.endsWith(".m4a") || l.endsWith(".wav") || l.endsWith(".ogg");
        });
        if (fs == null || fs.length == 0) {
            sendMsg("§e⚠ 没有缓存歌曲，请先在搜索标签下载歌曲后再播放");
            return;
        }
        java.util.Arrays.sort(fs, java.util.Comparator.comparing(File::getName));
        List<String> paths = new ArrayList<>();
        for (File f : fs) paths.add(f.getAbsolutePath());
        UnifiedAudioManager.setCacheFiles(paths);
        UnifiedAudioManager.setCacheIndex(0);
        File f = fs[0];
        String key = com.norbevik.client.service.CacheMeta.keyFromFile(f.getName());
        String name = com.norbevik.client.service.CacheMeta.getName(key);
        if (name == null) name = f.getName().replaceFirst("\\.\\w+$", "");
        long dur = com.norbevik.client.service.CacheMeta.getDuration(key);
        UnifiedAudioManager.playFile(f.getAbsolutePath(), name, dur);
        sendMsg("§d[音乐房] §7自动播放: §f" + name);
    }

    public static void addToQueue(String platform, String id, String name,
                                   String artist, long dur) {
        if (!isDj) { sendMsg("§c只有房主可以添加歌曲"); return; }
        if (queue.size() >= 50) { sendMsg("§c队列已满"); return; }
        queue.add(new PlayQueue.OnlineTrack(id, platform, name, artist, dur));
        sendMsg("§d[音乐房] §7已加入队列: §f" + name + " §7(共" + queue.size() + "首)");
    }

    /** 播放队列中的下一首（优先使用本地缓存） */
    public static boolean playNextFromQueue() {
        if (!isDj || queue.isEmpty()) return false;
        PlayQueue.OnlineTrack track = queue.next();
        if (track == null) return false;

        // 本地 CACHE：优先从缓存目录找文件
        String key = track.platform + "_" + track.songId;
        File dir = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache");
        File[] files = dir.listFiles((d, n) -> n.startsWith(key + "."));
        String path = files != null && files.length > 0 ? files[0].getAbsolutePath() : null;

        if (path != null) {
            long dur = com.norbevik.client.service.CacheMeta.getDuration(key);
            String name = com.norbevik.client.service.CacheMeta.getName(key);
            if (name == null) name = track.songName;
            UnifiedAudioManager.playFile(path, name, dur > 0 ? dur : track.durationMs);
            djResolveAndBroadcast(track.platform, track.songId, safe(track.songName), track.durationMs);
            return true;
        }

        // 缓存没有，下载后播放
        djDownloading = true;
        djDownloadAndBroadcast(track.platform, track.songId, track.songName, track.durationMs);
        return true;
    }

    /** 解析 URL 广播（本地有缓存时不下载） */
    private static void djResolveAndBroadcast(String platform, String id, String songName, long dur) {
        new Thread(() -> {
            try {
                String url = resolveUrl(platform, id);
                if (url != null) {
                    sendPacket("dj_play\u0000" + url + "\u0000" + safe(songName) + "\u0000" + dur + "\u00000");
                } else sendMsg("§c✘ 无法获取歌曲地址");
            } catch (Exception e) { sendMsg("§c✘ 无法获取歌曲地址"); }
        }, "norbevik-dj-url").start();
    }

    // ═══ DJ 队列 ═══
    /** DJ 点歌：先广播，再下载后播放 */
    private static void djDownloadAndBroadcast(String platform, String id,
                                                String songName, long dur) {
        new Thread(() -> {
            try {
                String url = resolveUrl(platform, id);
                if (url == null) { sendMsg("§c✘ 无法获取歌曲地址"); djDownloading = false; return; }

                // 先广播给成员，让他们同时下载
                sendPacket("dj_play\u0000" + url + "\u0000" + safe(songName)
                        + "\u0000" + dur + "\u00000");

                // 下载完成后播放，最多等待 3 秒开始播放
                File result = downloadToFile(url, platform + "_" + id, songName, dur, platform);
                if (result != null) {
                    UnifiedAudioManager.playFile(result.getAbsolutePath(), songName, dur);
                    for (int w = 0; w < 30 && !UnifiedAudioManager.isPlaying(); w++)
                        Thread.sleep(100);
                }
            } catch (Exception e) {
                sendMsg("§c✘ 下载失败");
            }
            djDownloading = false;
        }, "norbevik-room-dl").start();
    }

    // ═══ 成员收到播放包 ═══
    /** 成员收到播放包：始终走下载模式 */
    private static void memberPlay(String url, String songName, long dur, long positionMs) {
        String key = urlToKey(url);
        String platform = (url.contains("qqmusic") || url.contains("y.qq.com")) ? "qq" : "netease";
        UnifiedAudioManager.setCurrentSongName(songName);
        // 缓存命中 → 直接播放本地文件（支持 seek）
        if (roomCacheDir != null) {
            File[] fs = roomCacheDir.listFiles((d, n) -> n.startsWith(key + "."));
            if (fs != null && fs.length > 0) {
                if (positionMs > 0) UnifiedAudioManager.setSeekPositionMs(positionMs);
                UnifiedAudioManager.playFile(fs[0].getAbsolutePath(), songName, dur);
                return;
            }
        }
        sendMsg("§e⏳ [音乐房] 下载中: §f" + songName);
        new Thread(() -> {
            try {
                File result = downloadToFile(url, key, songName, dur, platform);
                if (result != null && !isInRoom()) result.delete();  // 下载期间已退出房间
                else if (result != null) {
                    if (positionMs > 0) UnifiedAudioManager.setSeekPositionMs(positionMs);
                    UnifiedAudioManager.playFile(result.getAbsolutePath(), songName, dur);
                    sendMsg("§a▶ [音乐房] 同步播放: §f" + songName);
                } else sendMsg("§c✘ [音乐房] 下载失败");
            } catch (Exception e) { sendMsg("§c✘ [音乐房] 下载异常：" + e.getMessage()); }
        }, "norbevik-member-dl").start();
    }

    /** 将歌曲 URL 转为缓存 key（取文件名） */
    private static String urlToKey(String url) {
        int q = url.indexOf('?'); if (q >= 0) url = url.substring(0, q);
        int slash = url.lastIndexOf('/');
        String name = slash >= 0 ? url.substring(slash + 1) : url;
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        return name.length() > 80 ? name.substring(name.length() - 80) : name;
    }

    // ═══ 核心同步 ═══
    public static void tick() {
        if (!isInRoom()) {
            if (serverModState == 0 && pingSendTime > 0) {
                if (System.currentTimeMillis() - pingSendTime > 3000)
                    serverModState = -1;
            }
            return;
        }
        long now = System.currentTimeMillis();

        if (isDj && !djDownloading) {
            boolean playing = UnifiedAudioManager.isPlaying();
            boolean paused = UnifiedAudioManager.isPaused();
            String curSong = UnifiedAudioManager.getCurrentSongName();
            int curMemberCount = members.size();

            // ── 成员加入/重新加入：立即重发当前歌曲+播放 ──
            if (curMemberCount > lastMemberCount && !lastBroadcastUrl.isEmpty()) {
                long pos = UnifiedAudioManager.getPositionMs();
                sendPacket("dj_play\u0000" + lastBroadcastUrl + "\u0000" +
                    safe(lastBroadcastSong) + "\u0000" + lastBroadcastDur + "\u0000" + pos);
                // 暂停状态成员加入：立即补发暂停包
                if (paused) {
                    sendPacket("dj_pause\u0000" + pos);
                }
                lastMemberCount = curMemberCount;
            }

            // ── 暂停/恢复状态变化 ──
            if (wasPlaying && paused) {
                sendPacket("dj_pause\u0000" + UnifiedAudioManager.getPositionMs());
                djPausedBroadcasted = true;
            } else if (wasPaused && playing) {
                sendPacket("dj_resume\u0000" + UnifiedAudioManager.getPositionMs());
                djPausedBroadcasted = false;
            }

            // ── 歌曲切换 → 广播新歌（距上次广播不足 1 秒则留到下一 tick）──
            if (playing && !curSong.isEmpty() && !curSong.equals(lastBroadcastSong)
                    && now - lastBroadcastTime >= 1000) {
                lastBroadcastSong = curSong;
                autoBroadcastCurrentSong();
            }

            // ── 暂停时清除 lastBroadcastSong，恢复播放后重新广播 ──
            if (!playing && paused) {
                lastBroadcastSong = "";
            }

            wasPlaying = playing;
            wasPaused = paused;

            // ── 播放结束 → 自动下一首 ──
            if (!playing && !paused && !queue.isEmpty()) {
                playNextFromQueue();
            }

            // ── 定期心跳同步 ──
            if (now - lastHeartbeat > 3000) {
                sendPacket("dj_sync\u0000" + UnifiedAudioManager.getPositionMs());
                lastHeartbeat = now;
            }
        } else if (!isDj && now - lastHeartbeat > 30000) {
            sendMsg("§c[音乐房] 与房主失去同步");
            cleanup();
        }
    }

    /** 本地 CACHE 模式自动切歌后，广播新歌信息给成员 */
    private static void autoBroadcastCurrentSong() {
        String songName = UnifiedAudioManager.getCurrentSongName();
        if (songName.isEmpty()) return;
        // 从缓存列表找平台+ID
        List<String> cacheFiles = UnifiedAudioManager.getCacheFiles();
        int ci = UnifiedAudioManager.getCacheIndex();
        if (ci < 0 || ci >= cacheFiles.size()) {
            sendMsg("\u00a7e⚠ 当前播放的是本地歌曲，无法同步给成员。请切换到缓存标签播放");
            return;
        }
        String path = cacheFiles.get(ci);
        String fileName = new File(path).getName();
        String key = com.norbevik.client.service.CacheMeta.keyFromFile(fileName);
        String platform, id;
        if (key.startsWith("netease_")) { platform = "netease"; id = key.substring(8); }
        else if (key.startsWith("qq_")) { platform = "qq"; id = key.substring(3); }
        else {
            sendMsg("§e⚠ 当前歌曲缺少缓存信息，无法同步给成员"); return;
        }
        long dur = com.norbevik.client.service.CacheMeta.getDuration(key);

        if (System.currentTimeMillis() - lastBroadcastTime < 1000) return;

        // 立即发 dj_info 更新成员端 UI
        long pos = UnifiedAudioManager.getPositionMs();
        sendPacket("dj_info\u0000" + safe(songName) + "\u0000" + dur + "\u0000" + pos);
        // 异步解析 URL 广播（含精确位置）
        new Thread(() -> {
            try {
                String url = resolveUrl(platform, id);
                if (url == null) return;
                lastBroadcastUrl   = url;
                lastBroadcastSong  = songName;
                lastBroadcastDur   = dur;
                lastBroadcastTime  = System.currentTimeMillis();
                lastMemberCount    = members.size();
                if (sendPacket("dj_play\u0000" + url + "\u0000" + safe(songName)
                        + "\u0000" + dur + "\u0000" + UnifiedAudioManager.getPositionMs())) {
                    if (members.size() > 1)
                        sendMsg("§a✔ 已同步给 " + (members.size() - 1) + " 位成员");
                }
            } catch (Exception ignored) {}
        }, "norbevik-auto-broadcast").start();
    }

    // ═══ 工具 ═══
    private static File downloadToFile(String url, String prefix, String songName, long dur, String platform)
            throws Exception {
        File targetDir = (!isDj && roomCacheDir != null) ? roomCacheDir
                : new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache");
        targetDir.mkdirs();
        File tmpFile = new File(targetDir, "tmp_" + prefix + ".tmp");
        HttpURLConnection co = (HttpURLConnection) new URL(url).openConnection();
        co.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
        // 登录 Cookie 只随本机解析出的地址发送，成员收到的地址由房主提供
        boolean ownUrl = isDj;
        if ("qq".equals(platform)) {
            co.setRequestProperty("Referer", "https://y.qq.com/");
            String ck = ownUrl ? com.norbevik.client.service.LoginManager.getEffectiveCookie("qq") : null;
            if (ck != null) co.setRequestProperty("Cookie", ck);
        } else {
            co.setRequestProperty("Referer", "https://music.163.com/");
            String ck = ownUrl ? com.norbevik.client.service.LoginManager.getEffectiveCookie("netease") : null;
            if (ck != null) co.setRequestProperty("Cookie", ck);
        }
        co.connect();
        if (co.getResponseCode() != 200) { co.disconnect(); return null; }
        try (InputStream in = co.getInputStream(); FileOutputStream out = new FileOutputStream(tmpFile)) {
            in.transferTo(out);
        }
        co.disconnect();
        if (tmpFile.length() < 1000) { tmpFile.delete(); return null; }
        String ext = extFromUrl(url);
        File finalFile = new File(targetDir, prefix + "." + ext);
        java.nio.file.Files.move(tmpFile.toPath(), finalFile.toPath());
        com.norbevik.client.service.CacheMeta.put(prefix, songName, "", dur);
        return finalFile;
    }

    /** 按平台解析播放 URL */
    private static String resolveUrl(String platform, String id) throws Exception {
        if (platform.equals("qq")) {
            com.norbevik.client.service.QqApi.TrackInfo ti = com.norbevik.client.service.QqApi.getTrackInfo(id);
            String ck = com.norbevik.client.service.LoginManager.getEffectiveCookie("qq");
            for (int q = 0; q < com.norbevik.client.service.QqApi.CANDIDATES.length; q++) {
                String u = com.norbevik.client.service.QqApi.resolveUrl(id, ti.mediaMid, ck, q);
                if (u != null) return u;
            }
        } else if (platform.equals("netease")) {
            String ck = com.norbevik.client.service.LoginManager.getEffectiveCookie("netease");
            for (String q : new String[]{"exhigh", "higher", "standard"}) {
                String u = com.norbevik.client.service.NeteaseApi.getUrl(id, ck, q);
                if (u != null) return u;
            }
        }
        return null;
    }

    private static boolean sendPacket(String data) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null && ClientPlayNetworking.canSend(
                com.norbevik.room.MusicRoomServer.RoomPayload.TYPE)) {
            ClientPlayNetworking.send(new com.norbevik.room.MusicRoomServer.RoomPayload(data));
            return true;
        }
        return false;
    }

    private static void sendMsg(String msg) {
        Minecraft.getInstance().execute(() -> {
            LocalPlayer p = Minecraft.getInstance().player;
            if (p != null) p.sendSystemMessage(Component.literal(msg));
        });
    }

    private static String safe(String s) {
        return s != null ? s.replace("\u0000", "").replace("|", "").trim() : "";
    }

    private static String extFromUrl(String url) {
        String u = url.toLowerCase();
        if (u.contains(".flac") || u.contains("f000")) return "flac";
        if (u.contains(".m4a") || u.contains("c400") || u.contains("c600")
                || u.contains("c200") || u.contains("c100")) return "m4a";
        if (u.contains(".aac")) return "aac";
        return "mp3";
    }
}
