/*
 * Starts one game client over a temporary game folder and checks two things in order. First,
 * start-up creates the music folder, empties the room cache and loads the saved login and song
 * metadata. Second, the config screen opens from KP4, from Mod Menu and from the song list's gear,
 * saves edited values to config.properties, and KP5 hides the HUD. Both tests drive the same
 * static client, so the second test relies on the first having left no screen open.
 */
package com.norbevik.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.norbevik.client.service.CacheMeta;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.game.GameClient;

/** Jobs 2 and 5: start-up reads the game folder; the config screen (KP4, Mod Menu, gear) saves; KP5 hides the HUD. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartupConfigTest {
    @TempDir static Path dir;
    static Path mod;
    static GameClient c;

    @BeforeAll
    static void start() throws Exception {
        mod = Env.mod(dir);
        // A leftover room cache file that start-up is expected to delete.
        Env.put("tone_a.mp3", mod.resolve("cache/room/left-over.mp3"));
        // The seeded volume 0.3 is later expected as 30% and, after one press of +, as 0.4.
        Files.writeString(mod.resolve("config.properties"), "hudColor=5588ff\nvolume=0.3\nopacity=7\n");
        Files.writeString(mod.resolve("login.properties"), "platform=qq\ncookie=uin=2840001; qm_keyst=k\nnickname=2840001\n");
        Files.writeString(mod.resolve("cache_meta.json"), "{\"qq_001NbvNightDrv\": {\"name\": \"Night Drive\", \"duration\": 3000}}");
        // Joins only after every file is written, so start-up finds them.
        c = Env.join("Steve", dir);
    }

    @Test @Order(1)
    void startUpMakesTheMusicFolderEmptiesTheRoomCacheAndReadsLoginAndMeta() throws Exception {
        assertTrue(Files.isDirectory(mod.resolve("music")));
        assertFalse(Files.exists(mod.resolve("cache/room/left-over.mp3")));
        assertEquals("Night Drive", CacheMeta.getName("qq_001NbvNightDrv"));
        // The mark is taken before the key press, so awaitLine matches only output printed after
        // it.
        int m = c.mark();
        c.command("key O");
        c.awaitLine(m, "[screen] AccountScreen", 2000);
        Env.until("the account status", 2000, () -> Env.drawn(c, "● 已登录 QQ (2840001)"));
        c.command("key ESC");
    }

    @Test @Order(2)
    void configScreenShowsAndSavesItsValuesAndKp5HidesTheHud() throws Exception {
        int m = c.mark();
        c.command("key KP4");
        c.awaitLine(m, "[screen] ConfigScreen", 2000);
        Env.until("the config frame", 2000, () -> Env.drawn(c, "#5588FF"));
        List<String> t = c.frameText();
        // Exactly one '#' over all drawn texts means the colour is shown once, as the hex value.
        assertEquals(1, String.join("", t).chars().filter(ch -> ch == '#').count(), t.toString());
        assertTrue(t.contains("30%") && t.contains("100%"), t.toString()); // opacity 7 is clamped
        c.command("click 309 21");  // colour 4: AADDFF
        c.command("click 397 48");  // volume +
        c.command("click 244 74");  // opacity -
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(mod.resolve("config.properties"))) { p.load(r); }
        assertEquals("AADDFF", p.getProperty("hudColor"));
        // One step up from 0.3 gives 0.4; the delta allows for rounding in the stepped sum.
        assertEquals(0.4, Double.parseDouble(p.getProperty("volume")), 1e-9);
        // One step down from the clamped 1.0 gives 0.9.
        assertEquals(0.9, Double.parseDouble(p.getProperty("opacity")), 1e-9);
        Env.until("the new values drawn", 2000, () -> c.frameText().containsAll(List.of("#AADDFF", "40%", "90%")));
        c.command("key ESC");

        m = c.mark();
        c.command("modmenu");
        c.awaitLine(m, "[screen] ConfigScreen", 2000);
        c.command("key ESC");
        c.command("key 0");
        m = c.mark();
        c.command("click 600 35");  // the song list's gear
        c.awaitLine(m, "[screen] ConfigScreen", 2000);
        // Escape returns to the screen the gear was clicked on, so the song list is printed again
        // after the mark.
        c.command("key ESC");
        c.awaitLine(m, "[screen] SongListScreen", 2000);
        c.command("key ESC");

        c.command("key U");
        // The HUD must first be seen drawn, or the hidden check after KP5 would pass without
        // proving anything.
        Env.until("the HUD", 2000, () -> Env.drawn(c, "[Global Play]"));
        c.command("key KP5");
        Env.until("the HUD hidden", 2000, () -> !Env.drawn(c, "♫ "));
    }
}
