/*
 * Exercises the /norbevik play, cache and trial chat commands, co-listen, and leaving the server,
 * all on one client. start seeds the cache with an mp3, a 30-second WAV and metadata, and writes a
 * VIP cookie into login.properties before the client joins, so the client sees them at start. The
 * three tests run in Order and share the client and the player's static state. run marks the
 * output, sends a command and returns the first later line that contains the expected text.
 */
package com.norbevik.jobs;

import static com.norbevik.client.player.UnifiedAudioManager.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norbevik.client.CoListen;
import com.norbevik.client.MusicRoom;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.game.GameClient;
import standin.services.Services;

/** Jobs 7, 12 and 13: /norbevik play|cache|trial, co-listen, leaving the server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {
    @TempDir static Path dir;
    static Path cache;
    static GameClient c;

    @BeforeAll
    static void start() throws Exception {
        Path mod = Env.mod(dir);
        cache = mod.resolve("cache");
        Env.put("tone_a.mp3", cache.resolve("qq_001NbvOldBridg.mp3"));
        // 30 seconds, long enough that it is still playing when co-listen and room steps act on
        // it.
        Env.wav(cache.resolve("qq_001NbvSkyLantn.wav"), 30);
        // duration is in ms: 3000 ms shows as [0:03] in the chat lines below.
        Files.writeString(mod.resolve("cache_meta.json"),
                "{\"qq_001NbvOldBridg\": {\"name\": \"Old Bridge\", \"artist\": \"Mira Vale\", \"duration\": 3000}}");
        Services.start();
        Files.writeString(mod.resolve("login.properties"), "vipCookieQq=" + Services.vipCookie() + "\n");
        c = Env.join("Steve", dir);
    }

    static String run(String command, String expect) {
        // Taking the mark before sending keeps older lines with the same text from matching.
        int m = c.mark();
        c.command(command);
        return c.awaitLine(m, expect, 10_000);
    }

    @Test @Order(1)
    void playCacheAndTrialCommands() throws Exception {
        run("/norbevik cache qq 001NbvOldBridg", "[chat] ✔ 您已缓存: Old Bridge - Mira Vale [0:03]");
        run("/norbevik play qq 001NbvOldBridg", "[chat] ▶ 已缓存，正在播放: Old Bridge [0:03]");
        assertTrue(isPlaying());

        int m = c.mark();
        c.command("/norbevik play qq");  // malformed: nothing happens
        c.command("/norbevik play netease 1901002");
        // The malformed command prints no chat line, so the first chat line after the mark must be
        // the NetEase login refusal.
        assertEquals("[chat] ✘ 请先登录网易云 (按 O 键 → 选择平台 → 扫码登录)", c.awaitLine(m, "[chat]", 5000));

        // The song is not cached beforehand; the file check below shows the play also saved it
        // into the cache.
        run("/norbevik play qq 001NbvNorthHwy", "[chat] ▶ 正在播放: 北方公路");  // VIP song, VIP cookie from login.properties
        assertTrue(Files.exists(cache.resolve("qq_001NbvNorthHwy.mp3")));

        run("/norbevik trial qq 001NbvOldBridg", "[chat] ♪ 试听: Old Bridge [0:03]");
        Env.until("the trial to stop at the song's end", 8000, () -> !isPlaying() && !isPaused());
        // Waits past the end, then checks that a trial does not restart or go on to another song
        // and keeps its name.
        Thread.sleep(300);
        assertFalse(isPlaying());
        assertEquals("Old Bridge", getCurrentSongName());
    }

    @Test @Order(2)
    void coListenSendsPlayAndPauseAsCommands() throws Exception {
        // listen turns co-listen on here and off at the end of this test.
        run("/norbevik listen", "[chat] [] ");
        run("/norbevik play qq 001NbvSkyLantn", "/♪ : play cache qq_001NbvSkyLantn | pos=");
        Thread.sleep(600);  // co-listen sends at most one line per 500 ms
        // The keypad pause is sent as a co-listen line, as play was.
        run("key KP8", "/♪ : pause | pos=");
        Thread.sleep(600);
        run("/norbevik listen", "/♪ : stop");

        // Calling handle directly makes this client the follower of a leader line, with no second
        // client needed.
        CoListen.handle(CoListen.TAG + "play cache qq_001NbvOldBridg | pos=2000");  // the leader is 2 s in
        assertTrue(getPositionMs() >= 2000, "the follower starts where the leader is");
    }

    @Test @Order(3)
    void leavingTheServerStopsTheMusicLeavesTheRoomAndGoesBackToLocal() throws Exception {
        // Room commands need the server's pong first.
        Env.until("the server's pong", 5000, MusicRoom::isServerModAvailable);
        run("/norbevik room create Cruise", "You created room Cruise");
        run("/norbevik play qq 001NbvSkyLantn", "正在播放");
        assertTrue(isPlaying() && MusicRoom.isInRoom() && isCacheMode());
        // Quitting must stop playback, leave the room and reset the mode in one step, as the three
        // asserts check.
        c.quit();
        assertFalse(isPlaying() || isPaused());
        assertFalse(MusicRoom.isInRoom());
        assertEquals(PlayMode.LOCAL, getPlayMode());
    }
}
