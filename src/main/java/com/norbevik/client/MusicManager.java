/*
 * Deprecated facade whose methods each forward one-to-one to UnifiedAudioManager, so older callers
 * keep compiling. The playlist calls map to the Local-named methods there.
 */
package com.norbevik.client;

import com.norbevik.client.player.UnifiedAudioManager;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

/**
 * DEPRECATED: Local music compatibility shim.
 * Use UnifiedAudioManager instead.
 */
@Deprecated
public class MusicManager {
    /**
     * Hands the music directory path to UnifiedAudioManager unchanged.
     */
    @Deprecated public static void init(Path dir) { UnifiedAudioManager.init(dir); }
    @Deprecated public static void refreshPlaylist() { UnifiedAudioManager.refreshPlaylist(); }
    @Deprecated public static boolean isPlaying() { return UnifiedAudioManager.isPlaying(); }
    @Deprecated public static boolean isPaused() { return UnifiedAudioManager.isPaused(); }
    @Deprecated public static boolean isFadingOut() { return UnifiedAudioManager.isFadingOut(); }
    @Deprecated public static boolean isManualPause() { return UnifiedAudioManager.isManualPause(); }
    @Deprecated public static boolean isManuallySelected() { return UnifiedAudioManager.isManuallySelected(); }
    @Deprecated public static void clearManualSelect() { UnifiedAudioManager.clearManualSelect(); }

    /**
     * These four map to UnifiedAudioManager's local-playlist methods, not to the general playback
     * ones.
     */
    @Deprecated public static List<File> getPlaylist() { return UnifiedAudioManager.getLocalPlaylist(); }
    @Deprecated public static int getPlaylistSize() { return UnifiedAudioManager.getLocalPlaylistSize(); }
    @Deprecated public static int getCurrentIndex() { return UnifiedAudioManager.getCurrentLocalIndex(); }
    @Deprecated public static String getPlaylistSongName(int index) { return UnifiedAudioManager.getLocalSongName(index); }

    @Deprecated public static String getCurrentSongName() { return UnifiedAudioManager.getCurrentSongName(); }
    @Deprecated public static boolean isHudActive() { return UnifiedAudioManager.isHudActive(); }
    @Deprecated public static long getCurrentPositionMs() { return UnifiedAudioManager.getPositionMs(); }
    @Deprecated public static long getCurrentDurationMs() { return UnifiedAudioManager.getDurationMs(); }

    /**
     * synchronized locks on the MusicManager class, so it serializes only calls made through this
     * shim, not direct calls to UnifiedAudioManager.
     */
    @Deprecated public static synchronized void play() { UnifiedAudioManager.play(); }
    @Deprecated public static synchronized void togglePause() { UnifiedAudioManager.togglePause(); }
    @Deprecated public static synchronized void autoPause() { UnifiedAudioManager.autoPause(); }
    @Deprecated public static synchronized void cancelFadeOut() { UnifiedAudioManager.cancelFadeOut(); }
    @Deprecated public static synchronized void next() { UnifiedAudioManager.next(); }
    @Deprecated public static synchronized void previous() { UnifiedAudioManager.previous(); }
    @Deprecated public static synchronized void playSong(int index) { UnifiedAudioManager.playSong(index); }
    @Deprecated public static synchronized void disconnect() { UnifiedAudioManager.disconnect(); }
}
