/*
 * Plays one song at a time from a sorted folder list, a list of cache files, or a URL, all through
 * one shared SourceDataLine. start() first clears the old song with halt(), then opens a stream
 * converted to 16-bit PCM, reuses the line when its format still matches, and hands a new Track to
 * a daemon thread running run(). That thread paces its writes through await(), which also carries
 * out pause and fade-out, and at a natural end calls ended() to apply the trial, room-member,
 * single-loop or next-song rule. Most state changes happen under the class monitor, whose
 * wait/notifyAll wakes the decode thread on resume and halt.
 */
package com.norbevik.client.player;

import com.norbevik.client.CoListen;
import com.norbevik.client.ModConfig;
import com.norbevik.client.service.CacheMeta;
import com.norbevik.client.service.MusicCache;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * 统一播放器：本地音乐与缓存/在线歌曲共用一条音频线路，每首歌一个解码线程。
 * 状态改动都在类锁内；旧线程发现自己不再是 cur 就退出，不会触发新歌的结束规则。
 */
public class UnifiedAudioManager {

    /**
     * LOCAL steps through the folder list by localIndex. CACHE steps through cacheFiles by
     * cacheIndex, and it also covers one-off files and streams, which have a cacheIndex of -1.
     */
    public enum PlayMode { LOCAL, CACHE }

    /**
     * isAudio matches these as lower-cased suffixes.
     */
    private static final String[] EXTS = {".mp3", ".flac", ".ogg", ".wav"};
    /**
     * volume() falls linearly to zero over this span, and await() pauses once the span has passed.
     */
    private static final long FADE_NS = 1_500_000_000L; // 淡出 1.5 秒
    /**
     * The decoder writes only while its written audio is less than this far ahead of the played
     * clock, so pause and fade act within about 200 ms rather than after the whole line buffer
     * drains.
     */
    private static final long LEAD_MS = 200;            // 最多领先实际播放 200 ms 写入
    private static final Random RND = new Random();

    // 列表
    private static Path musicDir;
    /**
     * refreshPlaylist swaps in a new list instead of editing this one, so a reader holding the old
     * reference keeps a consistent snapshot.
     */
    private static volatile List<File> localPlaylist = new ArrayList<>();
    /**
     * -1 means no selection; refreshPlaylist clamps it, for example index 5 with 3 files becomes
     * 2.
     */
    private static volatile int localIndex = -1;
    private static volatile List<String> cacheFiles = new ArrayList<>();
    /**
     * -1 when the current song is a local song, a stream or an unlisted file; ended() then stops
     * rather than stepping on.
     */
    private static volatile int cacheIndex = -1;
    private static PlayQueue queue;

    // 模式
    private static volatile PlayMode mode = PlayMode.LOCAL;
    private static volatile boolean shuffle, singleLoop, trialListen, roomMember;

    // 播放状态
    private static volatile boolean playing, paused, fading, manualPause, manuallySelected;
    /**
     * nanoTime at which autoPause began the fade.
     */
    private static volatile long fadeStart;
    private static volatile String songName = "";
    /**
     * 0 when neither the caller, CacheMeta nor the file header gave a length.
     */
    private static volatile long durationMs;
    /**
     * The next start() uses this once as the Track offset and then resets it to 0.
     */
    private static long seekMs;
    /**
     * Exactly one of lastFile and lastUrl is set; play() and single loop restart from them.
     */
    private static File lastFile;
    private static String lastUrl;
    /**
     * Decoder threads compare their own Track with this field to find out whether they have been
     * replaced.
     */
    private static volatile Track cur;
    /**
     * Kept across songs and reopened only when the PCM format changes; disconnect() closes it.
     */
    private static SourceDataLine line;

    /** 一次播放：解码流、线路、已写字节与实际播放时钟 */
    private static class Track {
        final AudioInputStream in;
        final SourceDataLine line;
        /**
         * Start position within the song; run() skips this many milliseconds of bytes before
         * writing.
         */
        final long offsetMs;
        /**
         * For 44.1 kHz stereo 16-bit audio: frame size 4 × 44100 / 1000 = 176.4 bytes per ms.
         */
        final double bytesPerMs;
        /**
         * Counts bytes written after the skip; it is volatile because other threads read the
         * position.
         */
        volatile long written;
        boolean trial;              // 试听：这首放完就停
        /**
         * playedNs sums finished running intervals; since is the nanoTime when the current
         * interval began, or 0 while the clock is stopped.
         */
        private long playedNs, since;

        Track(AudioInputStream in, SourceDataLine line, long offsetMs) {
            this.in = in; this.line = line; this.offsetMs = offsetMs;
            AudioFormat f = in.getFormat();
            bytesPerMs = f.getFrameSize() * f.getFrameRate() / 1000.0;
        }

        long writtenMs() { return (long) (written / bytesPerMs); }
        synchronized long playedMs() { return (playedNs + (since != 0 ? System.nanoTime() - since : 0)) / 1_000_000; }
        /**
         * Does nothing while the clock is already running, so await can call it on every pass.
         */
        synchronized void startClock() { if (since == 0) since = System.nanoTime(); }
        synchronized void stopClock() { if (since != 0) { playedNs += System.nanoTime() - since; since = 0; } }
        /**
         * Capped by the written amount so the position cannot run past the data; offset 2700,
         * played 150 and written 120 give 2820.
         */
        long positionMs() { return offsetMs + Math.min(playedMs(), writtenMs()); }
    }

    // ═══ 列表 ═══
    public static synchronized void init(Path dir) {
        musicDir = dir;
        refreshPlaylist();
    }

    public static synchronized void refreshPlaylist() {
        // listFiles returns null for a missing or unreadable folder, which gives an empty list.
        File[] fs = musicDir != null ? musicDir.toFile().listFiles((d, n) -> isAudio(n)) : null;
        List<File> list = new ArrayList<>();
        if (fs != null) for (File f : fs) if (f.isFile()) list.add(f);
        // Sorting by name keeps indices stable across refreshes.
        list.sort(Comparator.comparing(File::getName));
        localPlaylist = list;
        // Also moves -1 to 0 once files exist.
        localIndex = list.isEmpty() ? -1 : Math.max(0, Math.min(localIndex, list.size() - 1));
    }

    public static void setQueue(PlayQueue q) { queue = q; }
    public static synchronized void setPlayMode(PlayMode m) { mode = m; }
    public static PlayMode getPlayMode() { return mode; }
    public static boolean isCacheMode() { return mode == PlayMode.CACHE; }

    /**
     * Returns the live list itself, not a copy.
     */
    public static List<File> getLocalPlaylist() { return localPlaylist; }
    public static int getLocalPlaylistSize() { return localPlaylist.size(); }
    public static int getCurrentLocalIndex() { return localIndex; }
    /**
     * Any out-of-range index gives "".
     */
    public static String getLocalSongName(int i) {
        List<File> l = localPlaylist;
        return i >= 0 && i < l.size() ? baseName(l.get(i).getName()) : "";
    }

    public static List<String> getCacheFiles() { return cacheFiles; }
    public static synchronized void setCacheFiles(List<String> paths) {
        List<String> list = new ArrayList<>();
        // Only existing files with an audio suffix survive, so directories and temp files drop
        // out.
        for (String p : paths) if (isAudio(p) && new File(p).isFile()) list.add(p);
        cacheFiles = list;
        // 列表变了：正在放的缓存文件还在就跟着它
        int i = lastFile != null ? cacheFiles.indexOf(lastFile.getPath()) : -1;
        if (i >= 0) cacheIndex = i;
    }
    public static int getCacheIndex() { return cacheIndex; }
    public static synchronized void setCacheIndex(int i) { cacheIndex = i; }
    public static synchronized void prepareCacheIndex(int i) { cacheIndex = i; }

    public static synchronized void setRoomMemberMode(boolean b) { roomMember = b; }
    public static synchronized void setTrialListen(boolean b) { trialListen = b; }
    public static boolean isShuffle() { return shuffle; }
    public static synchronized void setShuffle(boolean b) { shuffle = b; }
    public static boolean isSingleLoop() { return singleLoop; }
    public static synchronized void setSingleLoop(boolean b) { singleLoop = b; }

    // ═══ 状态 ═══
    public static boolean isPlaying() { return playing; }
    public static boolean isPaused() { return paused; }
    public static boolean isFadingOut() { return fading; }
    public static boolean isManualPause() { return manualPause; }
    public static boolean isManuallySelected() { return manuallySelected; }
    /**
     * Not synchronized; only a single volatile write.
     */
    public static void clearManualSelect() { manuallySelected = false; }
    public static boolean isHudActive() { return playing || paused; }

    public static String getCurrentSongName() { return songName; }
    public static void setCurrentSongName(String name) { songName = name != null ? name : ""; }
    /**
     * 0 when no Track is loaded.
     */
    public static long getPositionMs() { Track t = cur; return t != null ? t.positionMs() : 0; }
    public static long getDurationMs() { return durationMs; }
    /**
     * Negative values clamp to 0; only the next start() reads it.
     */
    public static synchronized void setSeekPositionMs(long ms) { seekMs = Math.max(0, ms); }

    // ═══ 播放 ═══
    public static synchronized void playSong(int i) {
        // An out-of-range index is ignored and leaves the mode unchanged.
        if (i < 0 || i >= localPlaylist.size()) return;
        mode = PlayMode.LOCAL;
        localIndex = i;
        manuallySelected = true;
        startLocal(i);
    }

    public static synchronized void playFile(String path, String name, long ms) {
        mode = PlayMode.CACHE;
        // -1 when the path is not in the list, which makes the file a one-off that stops at its
        // end.
        cacheIndex = cacheFiles.indexOf(path);
        File f = new File(path);
        start(f, null, name != null ? name : baseName(f.getName()), ms);
    }

    public static synchronized void playStream(String url, String name) {
        mode = PlayMode.CACHE;
        cacheIndex = -1;
        // Cuts everything from the first ? or #, so ".../song.mp3?x=1" is named "song".
        start(null, url, name != null ? name : baseName(url.replaceFirst("[?#].*$", "")), 0);
    }

    public static synchronized void playTrack(int i) {
        PlayQueue.OnlineTrack t = queue != null ? queue.get(i) : null;
        if (t == null) return;
        String p = t.cachedFilePath;
        // Without a cached path on the track, the cache lookup is tried; if both are missing,
        // nothing plays.
        if (p == null) {
            Path c = MusicCache.getCachedFile(t.songId, t.platform);
            if (c != null) p = c.toString();
        }
        if (p != null) playFile(p, t.songName, t.durationMs);
    }

    public static synchronized void play() {
        // Order matters: a pause resumes, a running fade is cancelled and the song keeps playing,
        // and a playing song is left alone.
        if (paused) { resume(); return; }
        if (fading) { fading = false; return; }
        if (playing) return;
        if (mode == PlayMode.LOCAL) {
            if (localIndex >= 0 && localIndex < localPlaylist.size()) startLocal(localIndex);
        } else if (cacheIndex >= 0 && cacheIndex < cacheFiles.size()) {
            startCache(cacheIndex);
        } else if (lastFile != null || lastUrl != null) {
            start(lastFile, lastUrl, songName, durationMs);
        }
    }

    public static synchronized void togglePause() {
        if (playing) pause(true);
        else if (paused) resume();
        else play();
    }

    /** 1.5 秒淡出后暂停（非手动） */
    public static synchronized void autoPause() {
        // A second call during a fade is ignored, so fadeStart is not pushed back.
        if (!playing || fading) return;
        fadeStart = System.nanoTime();
        fading = true;
    }

    /**
     * Full volume returns with the next chunk, since volume() reads fading.
     */
    public static synchronized void cancelFadeOut() { fading = false; }

    public static synchronized void next() { step(1); }
    public static synchronized void previous() { step(-1); }

    private static void step(int d) {
        boolean local = mode == PlayMode.LOCAL;
        int n = local ? localPlaylist.size() : cacheFiles.size();
        if (n == 0) return;
        int i = local ? localIndex : cacheIndex;
        // With nothing selected, next starts at 0 and previous at the last entry.
        if (i < 0) i = d > 0 ? -1 : 0;
        // With n = 4: index 0 and d = -1 give floorMod(-1, 4) = 3; shuffle can pick the same index
        // again.
        i = shuffle ? RND.nextInt(n) : Math.floorMod(i + d, n);
        if (local) { localIndex = i; startLocal(i); }
        else { cacheIndex = i; startCache(i); }
    }

    public static synchronized void stop() {
        // CoListen hears onStop only if a song was playing or paused.
        boolean was = playing || paused;
        halt();
        if (was) CoListen.onStop();
    }

    public static synchronized void disconnect() {
        stop();
        // The next start() opens a fresh line.
        if (line != null) { line.close(); line = null; }
    }

    // ═══ 内部 ═══
    private static void startLocal(int i) {
        File f = localPlaylist.get(i);
        // A local song clears cacheIndex, so it is not taken for a cache entry.
        cacheIndex = -1;
        start(f, null, baseName(f.getName()), 0);
    }

    private static void startCache(int i) {
        File f = new File(cacheFiles.get(i));
        String key = CacheMeta.keyFromFile(f.getName());
        String name = CacheMeta.getName(key);
        // The name and duration come from CacheMeta by the file's key; a null name falls back to
        // the base name.
        start(f, null, name != null ? name : baseName(f.getName()), CacheMeta.getDuration(key));
    }

    /** 打开解码流和线路，起一个守护线程播放；打不开就停在空闲，不抛给调用方 */
    private static void start(File file, String url, String name, long ms) {
        // trialListen is captured and cleared so that it covers only this song.
        boolean was = playing || paused, trial = trialListen;
        trialListen = false;
        // Clears cur first, so the old thread exits before the line is reused.
        halt();
        // The seek is used up even if opening fails.
        long seek = seekMs;
        seekMs = 0;
        AudioInputStream src = null, in = null;
        try {
            src = file != null ? AudioSystem.getAudioInputStream(file)
                    : AudioSystem.getAudioInputStream(new URL(url));
            AudioFormat sf = src.getFormat();
            // Signed little-endian 16-bit with frame size channels × 2, matching what scale() and
            // bytesPerMs assume.
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sf.getSampleRate(), 16,
                    sf.getChannels(), sf.getChannels() * 2, sf.getSampleRate(), false);
            in = AudioSystem.getAudioInputStream(pcm, src);
            if (line == null || !line.getFormat().matches(pcm)) {
                if (line != null) line.close();
                // Set to null before opening, so a failed open leaves no closed line behind.
                line = null;
                SourceDataLine l = AudioSystem.getSourceDataLine(pcm);
                l.open(pcm);
                line = l;
            }
            // halt() stopped and flushed the line, so it must be started again.
            line.start();
        } catch (Exception e) {
            System.out.println("[Audio] cannot play " + (file != null ? file : url) + ": " + e);
            try { if (in != null) in.close(); else if (src != null) src.close(); } catch (IOException ignored) {}
            // halt() has already dropped the old song, so a failed open leaves the player idle and
            // reports the stop.
            if (was) CoListen.onStop();
            return;
        }
        lastFile = file;
        lastUrl = url;
        songName = name != null ? name : "";
        // Streams without a caller-given length get 0.
        durationMs = ms > 0 ? ms : (file != null ? fileDurationMs(file) : 0);
        playing = true;
        Track t = new Track(in, line, seek);
        t.trial = trial;
        // cur is published before the thread starts, so its first await sees itself as current.
        cur = t;
        Thread th = new Thread(() -> run(t), "norbevik-audio");
        th.setDaemon(true);
        th.start();
        CoListen.onPlay();
    }

    /** 静音并忘掉当前这首（不通知 CoListen） */
    private static void halt() {
        // With cur null, the old decoder's await returns false and ended ignores it.
        cur = null;
        playing = paused = fading = manualPause = false;
        // flush drops the old song's buffered audio at once.
        if (line != null) { line.stop(); line.flush(); }
        // Wakes an old decoder blocked in wait(0) while paused.
        UnifiedAudioManager.class.notifyAll();
    }

    private static void pause(boolean manual) {
        Track t = cur;
        if (t == null) return;
        // Freezing the clock keeps the position still during the pause.
        t.stopClock();
        playing = fading = false;
        paused = true;
        manualPause = manual;
        t.line.stop();
        CoListen.onPause();
    }

    private static void resume() {
        Track t = cur;
        if (t == null) return;
        paused = fading = manualPause = false;
        playing = true;
        t.line.start();
        // Wakes the decoder from wait(0).
        UnifiedAudioManager.class.notifyAll();
        CoListen.onResume();
    }

    /** 解码线程：读到 -1 为止（ogg 解码器会先返回 0），按实际时间节奏写入线路 */
    private static void run(Track t) {
        byte[] buf = new byte[4096];
        boolean ok = true;
        try {
            int frame = t.in.getFormat().getFrameSize();
            // Rounded down to whole frames; 2700 ms at 176.4 bytes/ms is 476280 bytes, already a
            // multiple of 4.
            long skip = (long) (t.offsetMs * t.bytesPerMs) / frame * frame;
            while (skip > 0) {
                int n = t.in.readNBytes(buf, 0, (int) Math.min(buf.length, skip));
                // A short stream ends the skip early.
                if (n <= 0) break;
                skip -= n;
            }
            int n;
            // readNBytes fills the buffer unless the stream ends, and it returns 0 at the end,
            // which ends the loop.
            while ((n = t.in.readNBytes(buf, 0, buf.length)) > 0) {
                if (!await(t, false)) return;
                // Volume is applied per 4096-byte chunk, so a fade steps roughly every 23 ms at
                // 176.4 bytes/ms.
                scale(buf, n, volume());
                t.line.write(buf, 0, n);
                t.written += n;
            }
            // Waits until the clock catches up with the written audio, so ended() fires when the
            // song is heard to finish.
            if (!await(t, true)) return;
        } catch (Exception e) {
            // Errors after replacement, such as a closed line, are dropped silently.
            if (t != cur) return;
            System.out.println("[Audio] decode error: " + e);
            ok = false;
        } finally {
            try { t.in.close(); } catch (IOException ignored) {}
        }
        // Also reached after a decode error, with ok false.
        ended(t, ok);
    }

    /** 等到可以写（暂停时等待，淡出到头就暂停）；tail 时等已写的放完。这首被替换则返回 false */
    private static synchronized boolean await(Track t, boolean tail) throws InterruptedException {
        while (t == cur) {
            // An expired fade becomes a non-manual pause, and the loop then waits.
            if (fading && System.nanoTime() - fadeStart >= FADE_NS) pause(false);
            if (!paused) {
                t.startClock();
                // 300 ms written against 150 ms played gives 150, below LEAD_MS, so writing
                // continues.
                long ahead = t.writtenMs() - t.playedMs();
                if (tail ? ahead <= 0 : ahead < LEAD_MS) return true;
            }
            // wait releases the monitor; the thread polls every 10 ms while playing and waits for
            // notifyAll while paused.
            UnifiedAudioManager.class.wait(paused ? 0 : 10);
        }
        return false;
    }

    /** 歌曲自然结束 */
    private static synchronized void ended(Track t, boolean ok) {
        if (t != cur) return;
        if (t.trial) { stop(); return; }
        if (!ok || roomMember) { stop(); return; }          // 房间成员由房主驱动
        boolean fade = fading;                               // 淡出中放完：下一首接着淡出，到点暂停
        // start()'s halt clears fading, so it is restored only if the restart succeeded.
        if (singleLoop) { start(lastFile, lastUrl, songName, durationMs); fading = fade && playing; return; }
        // One-off files and streams in CACHE mode stop instead.
        if (mode == PlayMode.LOCAL || cacheIndex >= 0) {
            halt();
            step(1);
            fading = fade && playing;
            // Because halt() ran first, start() sees nothing was playing and does not report a
            // failure, so an empty list or failed open is reported here.
            if (cur == null) CoListen.onStop();
        } else stop();
    }

    private static double volume() {
        // 750 ms into the fade gives 1 − 0.5 = 0.5; the factor clamps at 0.
        double fade = fading ? Math.max(0, 1 - (System.nanoTime() - fadeStart) / (double) FADE_NS) : 1;
        return ModConfig.getVolume() * fade;
    }

    /** 16 位小端样本乘音量 */
    private static void scale(byte[] b, int n, double v) {
        // A factor of 1 or more leaves samples unchanged.
        if (v >= 1) return;
        for (int i = 0; i + 1 < n; i += 2) {
            // Bytes 0x00, 0x40 form 16384; × 0.5 gives 8192, stored back as 0x00, 0x20.
            int s = (int) ((short) ((b[i + 1] << 8) | (b[i] & 0xFF)) * v);
            b[i] = (byte) s;
            b[i + 1] = (byte) (s >> 8);
        }
    }

    private static long fileDurationMs(File f) {
        try {
            AudioFileFormat ff = AudioSystem.getAudioFileFormat(f);
            // When the reader supplies "duration", it is in microseconds.
            Object d = ff.properties().get("duration");
            if (d instanceof Long) return (Long) d / 1000;
            float rate = ff.getFormat().getFrameRate();
            // 132300 frames at 44100 frames/s give 3000 ms; any failure gives 0.
            if (ff.getFrameLength() > 0 && rate > 0) return (long) (ff.getFrameLength() * 1000L / rate);
        } catch (Exception ignored) {}
        return 0;
    }

    private static boolean isAudio(String n) {
        String l = n.toLowerCase();
        for (String e : EXTS) if (l.endsWith(e)) return true;
        return false;
    }

    private static String baseName(String n) {
        // dot > 0 keeps names that start with a dot, so ".x" stays ".x".
        String s = n.substring(n.lastIndexOf('/') + 1);
        int dot = s.lastIndexOf('.');
        return dot > 0 ? s.substring(0, dot) : s;
    }
}
