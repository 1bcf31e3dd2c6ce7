/*
 * Registers the client-side "/norbevik" command tree and carries out its play, cache and trial
 * subcommands. Each one looks for the song in the local cache directory first and, if it is
 * absent, downloads it on a daemon thread before playing it or reporting on it. The path runs
 * findCached, then isLoggedIn, then downloadAndSave. downloadAndSave resolves a URL through
 * NeteaseApi or QqApi, streams the audio to a temporary file, renames it by its detected format,
 * and records name, artist and duration in CacheMeta under a "netease_" or "qq_" key. After each
 * download or play, syncCache pushes the sorted cache file list to UnifiedAudioManager. All chat
 * feedback goes through sendMsg, which queues it on the client thread.
 */
package com.norbevik.client.command;

import com.norbevik.client.CoListen;
import com.norbevik.client.MusicRoom;
import com.norbevik.client.player.UnifiedAudioManager;
import com.norbevik.client.service.CacheMeta;
import com.norbevik.client.service.LoginManager;
import com.norbevik.client.service.NeteaseApi;
import com.norbevik.client.service.QqApi;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

/**
 * Holds no instance state: every member is static, and the shared state lives in CacheMeta,
 * LoginManager, UnifiedAudioManager and the cache directory on disk.
 */
public class NorbevikCommand {

    public static void register(
            CommandDispatcher<FabricClientCommandSource> dispatcher,
            CommandBuildContext registryAccess) {
        // Each greedy "args" or "name" argument takes the rest of the line, so the handlers split
        // it themselves. Every executor returns 1 whatever happens, and outcomes are reported only
        // as chat messages.
        dispatcher.register(
                ClientCommands.literal("norbevik")
                    .then(ClientCommands.literal("play")
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString())
                            .executes(ctx -> { doPlay(ctx.getArgument("args", String.class)); return 1; })))
                    .then(ClientCommands.literal("cache")
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString())
                            .executes(ctx -> { doCache(ctx.getArgument("args", String.class)); return 1; })))
                    .then(ClientCommands.literal("trial")
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString())
                            .executes(ctx -> { doTrial(ctx.getArgument("args", String.class)); return 1; })))
                    .then(ClientCommands.literal("listen")
                        .executes(ctx -> { CoListen.toggle(); return 1; }))
                    .then(ClientCommands.literal("room")
                        .then(ClientCommands.literal("create")
                            .then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> { MusicRoom.create(ctx.getArgument("name", String.class)); return 1; })))
                        .then(ClientCommands.literal("join")
                            .then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> { MusicRoom.join(ctx.getArgument("name", String.class)); return 1; })))
                        .then(ClientCommands.literal("leave")
                            .executes(ctx -> { MusicRoom.leave(); return 1; }))
                        .then(ClientCommands.literal("add")
                            .then(ClientCommands.argument("args", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    String args = ctx.getArgument("args", String.class);
                                    // A limit of 2 keeps everything after the first space
                                    // together, so "qq 001abc x" gives platform "qq" and ID
                                    // "001abc x". Input with fewer than two tokens prints the
                                    // usage line instead.
                                    String[] parts = args.split(" ", 2);
                                    if (parts.length >= 2) {
                                        // The ID is passed as both the second and third arguments,
                                        // with an empty string and 0L for the last two.
                                        MusicRoom.addToQueue(parts[0], parts[1], parts[1], "", 0L);
                                    } else {
                                        sendMsg("§c用法: /norbevik room add <平台> <ID>");
                                    }
                                    return 1;
                                }))))
        );
    }

    /**
     * The thread is a daemon, so a pending download does not keep the JVM running when the game
     * exits.
     */
    private static void startDaemon(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }

    // ======== 命令入口 ========

    private static void doPlay(String args) {
        // For example, "netease 12345" splits into ["netease", "12345"]. Input with no space
        // returns silently, with no chat message.
        String[] parts = args.split(" ", 2);
        if (parts.length < 2) return;
        // Passes false, so a plain play never turns trial mode on itself.
        doPlayFile(parts[0], parts[1], false);
    }

    private static void doCache(String args) {
        // A limit of 3 keeps the optional metadata as one piece. For example, "netease 123 Song |
        // Artist | 215000" gives meta ["Song", "Artist", "215000"].
        String[] parts = args.split(" ", 3);
        if (parts.length < 2) return;
        String platform = parts[0], id = parts[1];
        String cacheName = null, cacheArtist = null;
        long cacheDur = 0;
        if (parts.length > 2) {
            String[] meta = parts[2].split(" \\| ", 3);
            if (meta.length > 0) cacheName = meta[0];
            if (meta.length > 1) cacheArtist = meta[1];
            // An unparseable duration leaves 0, which fmtTime renders as an empty string.
            if (meta.length > 2) try { cacheDur = Long.parseLong(meta[2]); } catch (Exception ignored) {}
        }

        File cached = findCached(platform, id);
        if (cached != null) {
            // The key is built the same way as in downloadAndSave, and any platform other than
            // "netease" gets the "qq_" prefix.
            String cacheKey = (platform.equals("netease") ? "netease_" : "qq_") + id;
            String name = CacheMeta.getName(cacheKey);
            if (name != null) {
                String art = CacheMeta.getArtist(cacheKey);
                long dur = CacheMeta.getDuration(cacheKey);
                sendMsg("§a✔ 您已缓存: §f" + name
                        + (art != null && !art.isEmpty() ? " §7- " + art : "") + fmtTime(dur));
            } else {
                sendMsg("§a✔ 您已缓存过这首歌");
            }
            return;
        }

        if (!isLoggedIn(platform)) return;
        // Copies the values into effectively final locals so the download lambda can capture them.
        String fName = cacheName, fArt = cacheArtist;
        long fDur = cacheDur;
        String label = platformLabel(platform);
        sendMsg("§e⏳ 正在" + label + "缓存: §f" + (fName != null ? fName : id) + "...");

        startDaemon(() -> {
            try {
                File f = downloadAndSave(platform, id, fName, fArt, fDur);
                if (f != null) {
                    String ck = (platform.equals("netease") ? "netease_" : "qq_") + id;
                    // Metadata from the command wins; otherwise it falls back to what
                    // downloadAndSave has just stored in CacheMeta.
                    String name = fName != null ? fName : CacheMeta.getName(ck);
                    String art = fArt != null ? fArt : CacheMeta.getArtist(ck);
                    long dur = fDur > 0 ? fDur : CacheMeta.getDuration(ck);
                    sendMsg("§a✔ 缓存成功: §f" + (name != null ? name : id)
                            + (art != null && !art.isEmpty() ? " §7- " + art : "") + fmtTime(dur));
                } else {
                    sendMsg("§c✘ 缓存失败: 无法获取歌曲地址，可能需要付费会员");
                }
            } catch (DownloadFailException e) {
                sendMsg("§c✘ " + e.getMessage());
            } catch (Exception e) {
                sendMsg("§c✘ 缓存失败: 网络异常，请重试");
            }
        }, "norbevik-cache");
    }

    private static void doTrial(String args) {
        String[] parts = args.split(" ", 3);
        if (parts.length < 2) return;
        File cached = findCached(parts[0], parts[1]);
        if (cached != null) {
            // Trial mode is set before playFile, so playback starts with it already on.
            UnifiedAudioManager.setTrialListen(true);
            String cKey = (parts[0].equals("netease") ? "netease_" : "qq_") + parts[1];
            String name = CacheMeta.getName(cKey);
            // With no stored name, the last extension is stripped from the file name, so
            // "qq_001abc.flac" becomes "qq_001abc".
            if (name == null) name = cached.getName().replaceFirst("\\.\\w+$", "");
            long dur = CacheMeta.getDuration(cKey);
            boolean isTrial = CacheMeta.isTrial(cKey);
            // Runs syncCache before playFile, so the manager's file list includes the file about
            // to play.
            syncCache();
            UnifiedAudioManager.playFile(cached.getAbsolutePath(), name, dur);
            sendMsg("§e♪ 试听: §f" + name + (isTrial ? " §7[VIP试听]" : "") + fmtTime(dur));
            return;
        }
        if (!isLoggedIn(parts[0])) return;
        String label = platformLabel(parts[0]);
        sendMsg("§e⏳ " + label + "下载并试听...");
        startDaemon(() -> {
            try {
                File f = downloadAndSave(parts[0], parts[1], null, null, 0);
                if (f != null) {
                    UnifiedAudioManager.setTrialListen(true);
                    String cKey = (parts[0].equals("netease") ? "netease_" : "qq_") + parts[1];
                    String name = CacheMeta.getName(cKey);
                    if (name == null) name = f.getName().replaceFirst("\\.\\w+$", "");
                    long dur = CacheMeta.getDuration(cKey);
                    boolean trial = CacheMeta.isTrial(cKey);
                    syncCache();
                    UnifiedAudioManager.playFile(f.getAbsolutePath(), name, dur);
                    sendMsg("§e♪ 试听: §f" + name + (trial ? " §7[VIP试听]" : "") + fmtTime(dur));
                } else {
                    sendMsg("§c✘ 试听失败: 无法获取歌曲，可能需要付费会员");
                }
            } catch (DownloadFailException e) {
                sendMsg("§c✘ " + e.getMessage());
            } catch (Exception e) {
                sendMsg("§c✘ 试听失败: 网络异常");
            }
        }, "norbevik-trial");
    }

    /**
     * Shared by the play path. forceTrial can only switch trial mode on and never clears it.
     */
    private static void doPlayFile(String platform, String id, boolean forceTrial) {
        File cached = findCached(platform, id);
        String label = platformLabel(platform);
        if (cached != null) {
            if (forceTrial) UnifiedAudioManager.setTrialListen(true);
            String cKey = (platform.equals("netease") ? "netease_" : "qq_") + id;
            String name = CacheMeta.getName(cKey);
            if (name == null) name = cached.getName().replaceFirst("\\.\\w+$", "");
            long dur = CacheMeta.getDuration(cKey);
            syncCache();
            UnifiedAudioManager.playFile(cached.getAbsolutePath(), name, dur);
            sendMsg("§a▶ 已缓存，正在播放: §f" + name + fmtTime(dur));
            return;
        }

        if (!isLoggedIn(platform)) return;
        sendMsg("§e⏳ " + label + "下载中，请稍候...");
        startDaemon(() -> {
            try {
                File f = downloadAndSave(platform, id, null, null, 0);
                if (f != null) {
                    if (forceTrial) UnifiedAudioManager.setTrialListen(true);
                    String cKey = (platform.equals("netease") ? "netease_" : "qq_") + id;
                    String name = CacheMeta.getName(cKey);
                    if (name == null) name = f.getName().replaceFirst("\\.\\w+$", "");
                    long dur = CacheMeta.getDuration(cKey);
                    syncCache();
                    UnifiedAudioManager.playFile(f.getAbsolutePath(), name, dur);
                    sendMsg("§a▶ 正在播放: §f" + name + fmtTime(dur));
                } else {
                    sendMsg("§c✘ 播放失败: 无法获取歌曲，可能需要付费会员");
                }
            } catch (DownloadFailException e) {
                sendMsg("§c✘ " + e.getMessage());
            } catch (Exception e) {
                sendMsg("§c✘ 播放失败: 网络异常");
            }
        }, "norbevik-dl");
    }

    // ======== 公共辅助 ========

    private static boolean isLoggedIn(String platform) {
        // A VIP cookie for the platform is enough on its own. Otherwise the active login must be
        // for the same platform. On failure it prints login instructions and returns false, so
        // callers stop before starting any thread.
        if (LoginManager.hasVipCookie(platform)) return true;
        if (LoginManager.isLoggedIn() && LoginManager.getPlatform().equals(platform)) return true;
        String label = platformLabel(platform);
        sendMsg("§c✘ 请先登录" + label + " §7(按 O 键 → 选择平台 → 扫码登录)");
        return false;
    }

    private static String platformLabel(String platform) {
        // Any value other than exactly "qq" gets the netease label.
        return platform.equals("qq") ? "§bQQ音乐§r" : "§c网易云§r";
    }

    private static File findCached(String platform, String id) {
        // 文件名按小写比较，前缀也需小写，否则大小写混合的 ID 永远匹配不到
        String prefix = (platform.equals("netease") ? "netease_" + id : "qq_" + id).toLowerCase();
        // When the directory does not exist, listFiles returns null and the method returns null,
        // which callers treat as not cached.
        File dir = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache");
        // Requiring "." or "_" after the prefix stops ID "12" from matching "netease_123.mp3".
        File[] matches = dir.listFiles((d, name) ->
                name.toLowerCase().startsWith(prefix + ".")
                        || name.toLowerCase().startsWith(prefix + "_"));
        // With several matches, the first in listFiles order is returned, and that order is not
        // specified.
        return matches != null && matches.length > 0 ? matches[0] : null;
    }

    private static File downloadAndSave(String platform, String id,
                                         String apiName, String apiArtist, long apiDuration) throws Exception {
        String prefix = platform.equals("netease") ? "netease_" : "qq_";
        File cacheDir = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache");
        cacheDir.mkdirs();
        String songName = apiName, artist = apiArtist != null ? apiArtist : "";
        long duration = 0;
        File result;

        if (platform.equals("netease")) {
            String cookie = getCookie("netease");
            String url = null;
            // Qualities are tried from highest to lowest, and the first non-null URL wins. If
            // every one returns null, the method throws below.
            for (String q : new String[]{"lossless", "exhigh", "higher", "standard"}) {
                url = NeteaseApi.getUrl(id, cookie, q);
                if (url != null) break;
            }
            if (url == null) throw new DownloadFailException("无法获取播放地址，可能需要网易云付费会员");
            if (songName == null) songName = "netease_" + id;
            // The temporary name differs by platform ("tmp_n" here, "tmp_" for qq), so the same ID
            // on both platforms uses separate files.
            File tmp = new File(cacheDir, "tmp_n" + id + ".tmp");
            try { download(url, tmp, cookie, "https://music.163.com/"); } catch (Exception e) {
                tmp.delete(); throw new DownloadFailException("下载失败，请检查网络连接");
            }
            // A body under 1000 bytes is treated as a failed download, and the partial file is
            // deleted.
            if (tmp.length() < 1000) { tmp.delete(); throw new DownloadFailException("下载文件异常，请重试"); }
            // The format is detected from the file contents. If no installed reader recognises
            // the file, the temporary file is deleted and the exception, which callers report as
            // a network failure, is thrown on.
            javax.sound.sampled.AudioFileFormat aff;
            try { aff = javax.sound.sampled.AudioSystem.getAudioFileFormat(tmp); } catch (Exception e) { tmp.delete(); throw e; }
            String ext = fmtExt(aff);
            // Produces names such as "netease_123.flac", which findCached matches through its
            // "prefix." test.
            result = new File(cacheDir, prefix + id + "." + ext);
            tmp.renameTo(result);
        } else {
            // QQ音乐：两步 — getTrackInfo 获取 mediaMid → resolveUrl 获取播放地址
            String cookie = getCookie("qq");
            // getTrackInfo runs first because resolveUrl needs its mediaMid, and the track's name
            // is reused as the song name.
            QqApi.TrackInfo trackInfo = QqApi.getTrackInfo(id);
            String url = QqApi.resolveUrl(id, trackInfo.mediaMid, cookie);
            if (url == null) throw new DownloadFailException("无法获取播放地址，可能需要QQ音乐付费会员");
            if (songName == null) songName = trackInfo.name;
            File tmp = new File(cacheDir, "tmp_" + id + ".tmp");
            try { download(url, tmp, cookie, "https://y.qq.com/"); } catch (Exception e) {
                tmp.delete(); throw new DownloadFailException("下载失败，请检查网络连接");
            }
            if (tmp.length() < 1000) { tmp.delete(); throw new DownloadFailException("下载文件异常，请重试"); }
            javax.sound.sampled.AudioFileFormat aff;
            try { aff = javax.sound.sampled.AudioSystem.getAudioFileFormat(tmp); } catch (Exception e) { tmp.delete(); throw e; }
            String ext = fmtExt(aff);
            result = new File(cacheDir, prefix + id + "." + ext);
            tmp.renameTo(result);
        }

        // A missing name, or one equal to the raw ID, is replaced by the cache key, for example
        // "qq_001abc".
        if (songName == null || songName.equals(id)) songName = prefix + id;
        if (artist == null) artist = "";
        // Stores apiDuration when it is positive, and otherwise the local duration, which this
        // method leaves at 0. So without caller metadata, fmtTime later prints no time.
        CacheMeta.put(prefix + id, songName, artist, apiDuration > 0 ? apiDuration : duration);
        syncCache();
        return result;
    }

    /**
     * Sorting by path gives UnifiedAudioManager a stable order. A missing directory yields an
     * empty list rather than null.
     */
    private static void syncCache() {
        File cacheDir = new File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache");
        File[] files = cacheDir.listFiles();
        java.util.List<String> paths = new java.util.ArrayList<>();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) paths.add(f.getAbsolutePath());
        }
        UnifiedAudioManager.setCacheFiles(paths);
    }

    /**
     * A non-200 status throws here, but downloadAndSave wraps every failure from this method into
     * its generic network message.
     */
    private static void download(String url, File dest, String cookie, String referer) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
        c.setRequestProperty("Referer", referer);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        c.connect();
        int code = c.getResponseCode();
        if (code != 200) { c.disconnect(); throw new DownloadFailException("服务器返回错误(" + code + ")"); }
        // try-with-resources closes both streams even if transferTo fails partway. The whole
        // response body is copied into dest.
        try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(dest)) {
            in.transferTo(out);
        }
    }

    /**
     * Any failure yields null, and download then sends no Cookie header.
     */
    private static String getCookie(String platform) {
        try { return LoginManager.getEffectiveCookie(platform); }
        catch (Exception e) { return null; }
    }

    /**
     * The message is queued on the client thread. If no player exists when it runs, the message is
     * dropped.
     */
    private static void sendMsg(String msg) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            LocalPlayer p = mc.player;
            if (p != null) p.sendSystemMessage(Component.literal(msg));
        });
    }

    private static String fmtTime(long ms) {
        if (ms <= 0) return "";
        // For example, 185000 ms gives 185 seconds, which formats as " [3:05]" with colour codes.
        int sec = (int)(ms / 1000);
        return String.format(" §7[§f%d:%02d§7]", sec / 60, sec % 60);
    }

    private static String fmtExt(javax.sound.sampled.AudioFileFormat aff) {
        // The type name is lowercased and matched by substring, in this order. Anything
        // unrecognised is named mp3.
        String t = aff.getType().toString().toLowerCase();
        if (t.contains("flac")) return "flac";
        if (t.contains("wav")) return "wav";
        if (t.contains("ogg")) return "ogg";
        if (t.contains("mpeg") || t.contains("mp3")) return "mp3";
        if (t.contains("aac") || t.contains("m4a") || t.contains("mp4")) return "m4a";
        return "mp3";
    }

    /**
     * A checked exception lets callers tell a message meant for the player apart from other
     * failures.
     */
    private static class DownloadFailException extends Exception {
        DownloadFailException(String m) { super(m); }
    }
}
