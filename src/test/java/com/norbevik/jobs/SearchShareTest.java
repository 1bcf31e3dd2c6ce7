/*
 * Drives one client's music screen through searching, downloading and playing hits, a batch
 * download, the cache tab with a delete, a VIP hit refused without a music key, and sharing a hit
 * to chat. The three tests run in Order on the same client, screen and cache folder, so each one
 * starts from where the one before left the screen. search clicks the box, types the words and
 * presses ENTER. played waits until a file is in the cache and the named song is playing.
 */
package com.norbevik.jobs;

import static com.norbevik.client.player.UnifiedAudioManager.getCurrentSongName;
import static com.norbevik.client.player.UnifiedAudioManager.isPlaying;
import static org.junit.jupiter.api.Assertions.*;

import com.norbevik.client.service.CacheMeta;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.game.GameClient;

/** Jobs 6 and 8: search, download into the cache and play, batch, cache tab, delete; chat shares. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SearchShareTest {
    @TempDir static Path dir;
    static Path cache;
    static GameClient c;

    @BeforeAll
    static void start() throws Exception {
        c = Env.join("Steve", dir);
        cache = Env.mod(dir).resolve("cache");
    }

    /**
     * Assumes the music screen is open on the search tab.
     */
    static void search(String words) {
        c.command("click 400 72");  // the search box
        c.command("type " + words);
        c.command("key ENTER");
    }

    /**
     * All three conditions must hold at once; the 10-second limit covers download and start.
     */
    static void played(String file, String name) throws InterruptedException {
        Env.until(name + " downloaded and playing", 10_000,
                () -> Files.exists(cache.resolve(file)) && isPlaying() && name.equals(getCurrentSongName()));
    }

    @Test @Order(1)
    void searchHitsDownloadIntoTheCacheAndPlay() throws Exception {
        c.command("key 0");
        c.command("click 535 53");  // search tab
        c.command("click 400 72");
        c.command("key 0");         // the game sends a typed 0 as a key, then as a character
        // With the one BACKSPACE below, the box ends empty only if the key press neither closed
        // the screen nor added a second 0, so the search still finds the harbor hits.
        c.command("type 0");
        c.command("key BACKSPACE");
        search("harbor");
        Env.until("the QQ hits", 10_000, () -> Env.drawn(c, "♪ Coastal Road - Harbor Lights"));
        assertTrue(Env.drawn(c, "♪ Night Drive - Harbor Lights"));
        // Only hits for the searched word are listed.
        assertFalse(Env.drawn(c, "Sky Lantern") || Env.drawn(c, "Old Bridge") || Env.drawn(c, "北方公路"));

        c.command("click 400 103 right");
        c.command("click 420 133");  // ↓ 批量缓存
        // In batch mode a click picks the row instead of playing it.
        c.command("click 400 103");  // picks row 1 for the batch
        Env.until("the batch download", 10_000, () -> Files.exists(cache.resolve("qq_001NbvNightDrv.mp3")));
        c.command("click 400 103 right");
        // Finishing the selection shows how many songs the batch downloaded.
        c.command("click 420 117");  // ✅ 完成选择
        Env.until("the batch count", 5000, () -> Env.drawn(c, "已下载 1 首"));

        c.command("click 400 117");  // row 2
        // Row 2 is Coastal Road, whose download is a flac.
        played("qq_001NbvCoastRd0.flac", "Coastal Road");
        // The artist from the search hit is stored in the cache metadata.
        assertEquals("Harbor Lights", CacheMeta.getArtist("qq_001NbvCoastRd0"));

        c.command("click 618 72");   // NetEase
        search("night");
        Env.until("the NetEase hits", 10_000, () -> Env.drawn(c, "♫ Night Drive - Harbor Lights"));
        c.command("click 400 103");
        played("netease_1901001.mp3", "Night Drive");

        c.command("click 472 53");   // cache tab: netease_1901001, qq_001NbvCoastRd0, qq_001NbvNightDrv
        Env.until("the cache list", 2000, () -> Env.drawn(c, "♪ Coastal Road - Harbor Lights"));
        // With the cache order in the comment above, row 2 is qq_001NbvCoastRd0, the file the wait
        // below expects gone.
        c.command("click 400 85 right");
        c.command("click 420 131");  // ✕ 删除
        Env.until("the deleted file", 2000, () -> !Files.exists(cache.resolve("qq_001NbvCoastRd0.flac")));
        Env.until("the shorter list", 2000, () -> !Env.drawn(c, "Coastal Road"));
    }

    @Test @Order(2)
    void aVipHitWithoutMusicKeyIsRefused() throws Exception {
        c.command("click 535 53");
        c.command("click 618 72");   // back to QQ
        // The key press with an empty list must leave the selection on row 1 for the play button
        // below.
        c.command("key DOWN");       // no hits yet: the selection stays on row 1
        search("mira");
        Env.until("the VIP hit", 10_000, () -> Env.drawn(c, "♛ Sky Lantern - Mira Vale"));
        c.command("click 490 228");  // ▶播放 plays the selection
        Env.until("the refusal", 10_000, () -> Env.drawn(c, "✘ 无法获取歌曲，可能需要付费会员"));
        // A refused song leaves no file in the cache.
        try (var s = Files.list(cache)) { assertTrue(s.noneMatch(p -> p.getFileName().toString().contains("SkyLantn"))); }
    }

    @Test @Order(3)
    void shareSendsTheLineAndItShowsFormattedWithThreeCommands() throws Exception {
        c.command("click 618 72");
        // Two clicks go to NetEase and back, so the QQ search starts from an empty box and list.
        c.command("click 618 72");   // to NetEase and back: clears box and list
        search("harbor");
        Env.until("the QQ hits", 10_000, () -> Env.drawn(c, "♪ Night Drive - Harbor Lights"));
        int m = c.mark();
        c.command("click 400 103 right");
        c.command("click 420 149");  // ✉ 分享
        // id is the short form used by play; full adds name, artist and the 3000 ms duration for
        // cache and trial.
        String id = "qq 001NbvNightDrv", full = id + " Night Drive | Harbor Lights | 3000";
        String line = c.awaitLine(m, "<suggest: /norbevik play " + id + ">", 5000);
        assertTrue(line.startsWith("[chat] ♪ QQ Night Drive - Harbor Lights [0:03]"), line);
        assertTrue(line.contains("<suggest: /norbevik cache " + full + ">"), line);
        assertTrue(line.contains("<suggest: /norbevik trial " + full + ">"), line);
        // The raw tagged line is never shown, only its formatted form.
        assertTrue(c.output().stream().noneMatch(l -> l.contains("[NORBEVIK]")));
    }
}
