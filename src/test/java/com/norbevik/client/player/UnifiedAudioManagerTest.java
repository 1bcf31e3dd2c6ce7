/*
 * Drives the real static player on four 3-second tones copied into a temp folder and checks, by
 * wall-clock waits, end-of-song rules, wrapping next/previous, pause position, seek, fade-out and
 * per-format decoding. Every test shares the player, so each begins with disconnect and resets the
 * flags that ended() reads. until() polls up to 250 × 20 ms = 5 s before asserting. A seek of 2700
 * ms leaves about 300 ms, so songs end quickly.
 */
package com.norbevik.client.player;

import static org.junit.jupiter.api.Assertions.*;

import com.norbevik.client.player.UnifiedAudioManager.PlayMode;
import com.norbevik.client.service.CacheMeta;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Real playback of the 3 s tones on the null sound device. */
class UnifiedAudioManagerTest {
    /**
     * One folder serves as both the local list and the cache list.
     */
    @TempDir static Path dir;
    /**
     * This order matches the local name sort, so local and cache indices agree.
     */
    static final List<String> songs = new ArrayList<>(); // tone_a.mp3, tone_b.flac, tone_c.ogg, tone_d.wav

    @BeforeAll
    static void copyTones() throws Exception {
        Files.createDirectories(dir.resolve("music"));
        for (String t : new String[] {"tone_a.mp3", "tone_b.flac", "tone_c.ogg", "tone_d.wav"})
            songs.add(Files.copy(Path.of("stubs/music", t), dir.resolve("music").resolve(t)).toString());
        CacheMeta.init(dir);
        // Only tone_a has metadata, so "Song A" and 3000 prove a start went through CacheMeta.
        CacheMeta.put("tone_a", "Song A", "", 3000);
    }

    @BeforeEach
    void reset() {
        // Stops playback and closes the line, so every test opens a fresh one.
        UnifiedAudioManager.disconnect();
        UnifiedAudioManager.setTrialListen(false);
        UnifiedAudioManager.setRoomMemberMode(false);
        UnifiedAudioManager.setSingleLoop(false);
        UnifiedAudioManager.init(dir.resolve("music"));
        UnifiedAudioManager.setCacheFiles(songs);
    }

    static void until(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(c.getAsBoolean());
    }

    static void playNearEnd(int i) {
        UnifiedAudioManager.setSeekPositionMs(2700);
        UnifiedAudioManager.playFile(songs.get(i), null, 0);
        // The offset counts at once, before any audio plays.
        assertTrue(UnifiedAudioManager.getPositionMs() >= 2700);
    }

    @Test
    void endOfSongRules() throws Exception {
        // local: the last song goes on to the first
        UnifiedAudioManager.setSeekPositionMs(2700);
        UnifiedAudioManager.playSong(3);
        // Index 3 is the last entry, so its end wraps to 0.
        until(() -> UnifiedAudioManager.getCurrentLocalIndex() == 0 && UnifiedAudioManager.isPlaying());
        // cache list: next entry, with its CacheMeta name
        playNearEnd(3);
        until(() -> UnifiedAudioManager.getCacheIndex() == 0 && UnifiedAudioManager.isPlaying());
        assertEquals("Song A", UnifiedAudioManager.getCurrentSongName());
        // trial: stops once, then is cleared
        UnifiedAudioManager.setTrialListen(true);
        // The trial song stops at its end.
        playNearEnd(1);
        until(() -> !UnifiedAudioManager.isHudActive());
        // The flag was cleared, so this play steps on to index 2.
        playNearEnd(1);
        until(() -> UnifiedAudioManager.getCacheIndex() == 2);
        // room member: stops
        UnifiedAudioManager.setRoomMemberMode(true);
        playNearEnd(1);
        until(() -> !UnifiedAudioManager.isHudActive());
        UnifiedAudioManager.setRoomMemberMode(false);
        // one-off file (not in the cache list): stops; single loop: same song again from 0
        UnifiedAudioManager.setCacheFiles(List.of());
        playNearEnd(2);
        until(() -> !UnifiedAudioManager.isHudActive());
        UnifiedAudioManager.setSingleLoop(true);
        playNearEnd(2);
        // A position under 2000 shows the restart began at 0.
        until(() -> UnifiedAudioManager.isPlaying() && UnifiedAudioManager.getPositionMs() < 2000);
        // Not started through CacheMeta, so the name is the file's base name.
        assertEquals("tone_c", UnifiedAudioManager.getCurrentSongName());
    }

    @Test
    void cacheIndexTrialAndManualPauseEndWithTheirSong() throws Exception {
        // a local song after a cached one has no cache index
        UnifiedAudioManager.playFile(songs.get(0), null, 0);
        UnifiedAudioManager.playSong(1);
        assertEquals(-1, UnifiedAudioManager.getCacheIndex());
        // the cache list keeps audio files only (no room/ folder, no tmp_ files)
        Path tmp = Files.writeString(dir.resolve("tmp_1.tmp"), "");
        // The directory and the temp file are filtered out.
        UnifiedAudioManager.setCacheFiles(List.of(dir.resolve("music").toString(), tmp.toString(), songs.get(0)));
        assertEquals(List.of(songs.get(0)), UnifiedAudioManager.getCacheFiles());
        // a trial applies to its own song only: the one after it goes on at its end
        UnifiedAudioManager.setCacheFiles(songs);
        UnifiedAudioManager.setTrialListen(true);
        UnifiedAudioManager.playFile(songs.get(1), null, 0);
        UnifiedAudioManager.setSeekPositionMs(2700);
        // previous starts songs[0] with the 2700 ms seek and no trial flag, so it ends and steps
        // to index 1.
        UnifiedAudioManager.previous();
        until(() -> UnifiedAudioManager.getCacheIndex() == 1 && UnifiedAudioManager.isPlaying());
        // stopping clears a manual pause
        UnifiedAudioManager.togglePause();
        // disconnect runs halt, which clears manualPause.
        UnifiedAudioManager.disconnect();
        assertFalse(UnifiedAudioManager.isManualPause());
    }

    @Test
    void nextAndPreviousWrapPerMode() {
        UnifiedAudioManager.playSong(0);
        // previous from index 0 wraps to the last local song.
        UnifiedAudioManager.previous();
        assertEquals(3, UnifiedAudioManager.getCurrentLocalIndex());
        assertEquals("tone_d", UnifiedAudioManager.getCurrentSongName());
        UnifiedAudioManager.next();
        assertEquals(0, UnifiedAudioManager.getCurrentLocalIndex());

        UnifiedAudioManager.setPlayMode(PlayMode.CACHE);
        // Switching mode and index by hand plays nothing until next or previous.
        UnifiedAudioManager.setCacheIndex(0);
        UnifiedAudioManager.previous();
        assertEquals(3, UnifiedAudioManager.getCacheIndex());
        UnifiedAudioManager.next();
        assertEquals(0, UnifiedAudioManager.getCacheIndex());
        assertEquals("Song A", UnifiedAudioManager.getCurrentSongName());
        assertEquals(3000, UnifiedAudioManager.getDurationMs());
        // With the list empty, next does nothing and tone_a keeps playing.
        UnifiedAudioManager.setCacheFiles(List.of());
        UnifiedAudioManager.next();
        assertEquals("Song A", UnifiedAudioManager.getCurrentSongName());
        assertTrue(UnifiedAudioManager.isPlaying());
    }

    @Test
    void pauseAndResumeKeepThePosition() throws Exception {
        UnifiedAudioManager.playSong(3);
        // Half a second of play gives a position of about 500 ms.
        Thread.sleep(500);
        UnifiedAudioManager.togglePause();
        assertTrue(UnifiedAudioManager.isPaused() && UnifiedAudioManager.isManualPause());
        long p = UnifiedAudioManager.getPositionMs();
        assertTrue(p >= 400 && p < 1500, "position " + p);
        Thread.sleep(300);
        // The stopped clock keeps the position fixed while paused.
        assertEquals(p, UnifiedAudioManager.getPositionMs());
        UnifiedAudioManager.togglePause();
        assertTrue(UnifiedAudioManager.isPlaying() && !UnifiedAudioManager.isManualPause());
        Thread.sleep(300);
        long q = UnifiedAudioManager.getPositionMs();
        // About 300 ms more after resuming.
        assertTrue(q > p + 200 && q < p + 1000, "position " + q);
    }

    @Test
    void startsAtTheSeekPosition() throws Exception {
        UnifiedAudioManager.setSeekPositionMs(2000);
        UnifiedAudioManager.playFile(songs.get(1), "x", 0);
        Thread.sleep(200);
        long p = UnifiedAudioManager.getPositionMs();
        // Seek 2000 plus about 200 ms of play.
        assertTrue(p >= 2100 && p < 2900, "position " + p);
        UnifiedAudioManager.playFile(songs.get(1), "x", 0); // the seek was used up
        assertTrue(UnifiedAudioManager.getPositionMs() < 100);
    }

    @Test
    void fadeEndsInAPauseNotByHand() throws Exception {
        UnifiedAudioManager.playSong(1);
        long t0 = System.currentTimeMillis();
        UnifiedAudioManager.autoPause();
        assertTrue(UnifiedAudioManager.isFadingOut() && UnifiedAudioManager.isPlaying());
        until(UnifiedAudioManager::isPaused);
        // The pause comes only after FADE_NS, not before about 1.4 s.
        assertTrue(System.currentTimeMillis() - t0 >= 1400);
        assertFalse(UnifiedAudioManager.isManualPause() || UnifiedAudioManager.isFadingOut());
        // a song that ends during the fade: the next one fades on into the same pause
        UnifiedAudioManager.setSeekPositionMs(2700);
        // Index 1 ends mid-fade; index 2 keeps the original fadeStart, so the pause still comes
        // 1.5 s after autoPause.
        UnifiedAudioManager.playSong(1);
        long t1 = System.currentTimeMillis();
        UnifiedAudioManager.autoPause();
        until(UnifiedAudioManager::isPaused);
        assertTrue(System.currentTimeMillis() - t1 < 2500);
        assertEquals(2, UnifiedAudioManager.getCurrentLocalIndex());
        assertFalse(UnifiedAudioManager.isManualPause());
    }

    @Test
    void eachDecoderPlaysItsFile() throws Exception {
        for (int i = 0; i < 3; i++) {
            UnifiedAudioManager.playFile(songs.get(i), null, 0);
            assertTrue(UnifiedAudioManager.isPlaying(), songs.get(i));
            // Duration is read from each file's header, within 100 ms.
            assertEquals(3000, UnifiedAudioManager.getDurationMs(), 100);
            until(() -> UnifiedAudioManager.getPositionMs() > 200);
        }
        // A file that cannot be decoded fails in start(), which leaves the player idle.
        Path bad = Files.writeString(dir.resolve("bad.mp3"), "not audio");
        UnifiedAudioManager.playFile(bad.toString(), null, 0);
        assertFalse(UnifiedAudioManager.isHudActive());
    }
}
