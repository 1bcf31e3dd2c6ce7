package com.norbevik.jobs;

import static com.norbevik.client.player.UnifiedAudioManager.getCurrentSongName;
import static com.norbevik.client.player.UnifiedAudioManager.getPositionMs;
import static com.norbevik.client.player.UnifiedAudioManager.isPaused;
import static com.norbevik.client.player.UnifiedAudioManager.isPlaying;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.game.GameClient;

/** Job 3: local music from the song list, the keypad and the control bar; the end of a song per play mode; local delete. */
class LocalMusicTest {
    @TempDir static Path dir;

    static void playing(String name) throws InterruptedException {
        Env.until(name + " playing", 6000, () -> isPlaying() && name.equals(getCurrentSongName()));
    }

    /** Waits until the song starts over (a new song or the same one again). */
    static void startsAgain() throws InterruptedException {
        long[] max = {0};
        Env.until("the song to end and another to start", 8000, () -> {
            long p = getPositionMs();
            max[0] = Math.max(max[0], p);
            return isPlaying() && p < max[0] - 1000;
        });
    }

    @Test
    void localSongsPlayStepOnAndGoOnPerMode() throws Exception {
        Path music = Env.mod(dir).resolve("music");
        Env.put("tone_a.mp3", music.resolve("one.mp3"));
        Path two = Env.put("tone_b.flac", music.resolve("two.flac"));
        GameClient c = Env.join("Steve", dir);
        c.command("ride on");  // on foot, keypad steps would fade out after 30 ticks
        c.command("key 0");
        c.command("key ENTER");
        playing("one");
        c.command("key KP9");  // screen open
        playing("two");
        c.command("key 0");
        c.command("key KP9");  // screen closed
        playing("one");

        c.command("key 0");
        Env.until("the mode label", 2000, () -> Env.drawn(c, "顺序"));
        c.command("click 383 198");  // control bar: previous
        playing("two");
        c.command("click 397 198");  // pause
        Env.until("the pause", 2000, () -> isPaused());
        c.command("click 397 198");
        playing("two");
        playing("one");              // sequential: "two" ended
        c.command("click 440 198");
        Env.until("shuffle", 2000, () -> Env.drawn(c, "随机"));
        startsAgain();
        c.command("click 440 198");
        Env.until("single", 2000, () -> Env.drawn(c, "单曲"));
        String song = getCurrentSongName();
        startsAgain();
        assertEquals(song, getCurrentSongName());

        c.command("click 400 85 right");  // row 2
        c.command("click 420 131");       // ✕ 删除
        Env.until("two.flac deleted", 2000, () -> !Files.exists(two));
    }
}
