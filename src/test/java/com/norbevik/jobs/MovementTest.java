/*
 * Checks how riding drives playback on one client with a 30-second WAV in the music folder. Riding
 * starts the music only after a 30-tick wait. Getting off fades it out and then pauses. A manual
 * keypad pause survives both riding again and global play, which the U key starts on foot. The
 * steps run in a fixed order, each waiting on the player's static state.
 */
package com.norbevik.jobs;

import static com.norbevik.client.player.UnifiedAudioManager.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.game.GameClient;

/** Job 4: riding starts the music after 30 ticks, walking fades it out, a manual pause stays, U plays on foot. */
class MovementTest {
    @TempDir static Path dir;

    @Test
    void ridingPlaysWalkingFadesOutManualPauseStaysAndGlobalPlayPlaysOnFoot() throws Exception {
        Env.wav(Env.mod(dir).resolve("music/drive.wav"), 30);
        GameClient c = Env.join("Steve", dir);
        c.command("ride on");
        // Taken right after ride on, so the elapsed time covers the whole riding delay.
        long t0 = System.currentTimeMillis();
        assertFalse(isPlaying());
        Env.until("riding to start the music", 5000, () -> isPlaying());
        // At 20 ticks per second, 30 ticks take 1500 ms; the 1000 ms bound leaves room for timing
        // slack.
        assertTrue(System.currentTimeMillis() - t0 > 1000, "plays only after 30 ticks");
        c.command("ride off");
        Env.until("the fade-out on foot", 4000, () -> isFadingOut());
        // The fade must be seen first, then the pause it ends in.
        Env.until("the pause after the fade", 4000, () -> isPaused());

        c.command("ride on");
        Env.until("riding to resume", 5000, () -> isPlaying());
        c.command("key KP8");
        Env.until("the manual pause", 2000, () -> isPaused());
        c.command("ride off");
        // Off then on again restarts the riding wait; the 2-second sleep runs past it.
        c.command("ride on");
        Thread.sleep(2000);  // 40 ticks, past the 30-tick buffer
        assertTrue(isPaused(), "riding does not override a manual pause");

        c.command("ride off");
        // Still on foot, so playback here comes from global play alone.
        c.command("key U");
        Env.until("global play on foot", 3000, () -> isPlaying());
        Env.until("the HUD label", 2000, () -> Env.drawn(c, "[Global Play]"));
        c.command("key KP8");
        Env.until("the manual pause", 2000, () -> isPaused());
        Thread.sleep(1000);
        assertTrue(isPaused(), "global play does not override a manual pause");
    }
}
