/*
 * Deprecated facade whose static methods pass each call to UnifiedAudioManager; the two-argument
 * playFile adds a duration of 0. It also keeps public copies of the cache file list and index, and
 * these follow UnifiedAudioManager only when syncCacheFiles or syncToUnified is called.
 */
package com.norbevik.client.player;

import java.util.ArrayList;
import java.util.List;

/**
 * @deprecated 已被 UnifiedAudioManager 取代。
 * 此类仅保留转发方法用于向后兼容，新的代码请直接使用 UnifiedAudioManager。
 */
@Deprecated
public class OnlinePlayManager {

    // ===== 缓存文件列表与索引，可与 UnifiedAudioManager 同步 =====
    @Deprecated public static List<String> cacheFiles = new ArrayList<>();
    /**
     * Starts at -1 and changes only through direct assignment or syncCacheFiles, so it can be
     * stale between syncs.
     */
    @Deprecated public static int cacheIndex = -1;

    // ===== 转发方法（委托给 UnifiedAudioManager） =====

    @Deprecated public static void init(PlayQueue q) { UnifiedAudioManager.setQueue(q); }
    @Deprecated public static boolean isActive() { return UnifiedAudioManager.isCacheMode(); }
    @Deprecated public static boolean isPlaying() { return UnifiedAudioManager.isPlaying(); }
    @Deprecated public static boolean isPaused() { return UnifiedAudioManager.isPaused(); }
    @Deprecated public static boolean isFadingOut() { return UnifiedAudioManager.isFadingOut(); }
    @Deprecated public static String getCurrentSongName() { return UnifiedAudioManager.getCurrentSongName(); }
    @Deprecated public static long getPositionMs() { return UnifiedAudioManager.getPositionMs(); }
    @Deprecated public static long getDurationMs() { return UnifiedAudioManager.getDurationMs(); }

    @Deprecated
    public synchronized static void playStream(String url, String songName) {
        UnifiedAudioManager.playStream(url, songName);
    }

    @Deprecated
    public synchronized static void playFile(String filePath, String songName, long durationMs) {
        UnifiedAudioManager.playFile(filePath, songName, durationMs);
    }

    @Deprecated
    public synchronized static void playFile(String filePath, String songName) {
        // A duration of 0 is passed when the caller supplies none.
        UnifiedAudioManager.playFile(filePath, songName, 0);
    }

    @Deprecated
    public synchronized static void playTrack(int queueIndex) {
        UnifiedAudioManager.playTrack(queueIndex);
    }

    @Deprecated
    public synchronized static void nextTrack() {
        UnifiedAudioManager.next();
    }

    @Deprecated
    public synchronized static void prevTrack() {
        UnifiedAudioManager.previous();
    }

    @Deprecated
    public synchronized static void togglePause() {
        UnifiedAudioManager.togglePause();
    }

    @Deprecated
    public synchronized static void stop() {
        UnifiedAudioManager.stop();
    }

    /** 从 UnifiedAudioManager 拷贝缓存文件列表和索引 */
    @Deprecated
    public static void syncCacheFiles() {
        // Clears and refills the existing list object rather than replacing it, so any reference
        // to cacheFiles held elsewhere sees the new contents.
        cacheFiles.clear();
        cacheFiles.addAll(UnifiedAudioManager.getCacheFiles());
        cacheIndex = UnifiedAudioManager.getCacheIndex();
    }

    /** 将缓存文件列表和索引写回 UnifiedAudioManager */
    @Deprecated
    public static void syncToUnified() {
        // Edits to cacheFiles or cacheIndex made through this class reach UnifiedAudioManager only
        // through this method.
        UnifiedAudioManager.setCacheFiles(cacheFiles);
        UnifiedAudioManager.setCacheIndex(cacheIndex);
    }
}
