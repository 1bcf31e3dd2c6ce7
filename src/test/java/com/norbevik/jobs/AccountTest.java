/*
 * Drives one client's account screen through a NetEase QR login, its logout and cache clearing,
 * then a QQ QR login until an authorization code appears. Both tests share the client and mod
 * folder that start sets up once. Order makes the QQ test run second, after the NetEase test has
 * closed the screen with ESC. scan reads the QR from the rendered frame and opens its URL. login
 * rereads login.properties so the tests can check what the login stored or removed.
 */
package com.norbevik.jobs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.game.GameClient;
import standin.services.Services;

/** Jobs 9 and 10: the account screen, NetEase QR login, logout, clear cache; QQ QR login up to authorize. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountTest {
    @TempDir static Path dir;
    static Path mod;
    static GameClient c;

    @BeforeAll
    static void start() throws Exception {
        mod = Env.mod(dir);
        // The cached file exists before the client starts, so the clear-cache step has a file to
        // remove.
        Env.put("tone_a.mp3", mod.resolve("cache/qq_001NbvNightDrv.mp3"));
        c = Env.join("Steve", dir);
    }

    /** Reads the QR drawn on the QR screen and opens its URL, as scanning it with the phone would. */
    static String scan(String prefix) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        String[] url = {null};
        // Retried every 50 ms by Env.until until decoding succeeds, since the QR screen may not
        // have drawn the code yet.
        Env.until("the QR code", 10_000, () -> (url[0] = Env.qr(c.frame())) != null);
        assertTrue(url[0].startsWith(prefix), url[0]);
        // A 200 here is what lets the client's login poll succeed.
        assertEquals(200, Env.open(url[0]));
        return url[0];
    }

    static Properties login() throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(mod.resolve("login.properties"))) { p.load(r); }
        return p;
    }

    @Test @Order(1)
    void neteaseQrLoginLogoutAndClearCache() throws Exception {
        // Marks the output before the key press, so awaitLine only matches lines printed
        // afterwards.
        int m = c.mark();
        c.command("key O");
        c.awaitLine(m, "[screen] AccountScreen", 2000);
        Env.until("the logged-out status", 2000, () -> Env.drawn(c, "○ 未登录"));
        c.command("click 320 176");  // ▶ 登录网易云
        c.awaitLine(m, "[screen] QrScreen", 2000);
        scan("https://music.163.com/login?codekey=");
        // A fresh mark, so the earlier AccountScreen line does not satisfy the wait for the return
        // after login.
        m = c.mark();
        c.awaitLine(m, "[screen] AccountScreen", 10_000);
        Env.until("the logged-in status", 2000, () -> Env.drawn(c, "● 已登录 网易云"));
        // Checks that the cookie from the login was written to login.properties.
        assertTrue(login().getProperty("cookie").contains("MUSIC_U=7f3c1a9e5b2d4c8e9a6b0d1e2f3a4b5c"));
        m = c.mark();
        // Runs after the login and before the logout, so this download uses the logged-in cookie.
        c.command("/norbevik cache netease 1901002 Coastal Road | Harbor Lights | 3000");  // the login lets it download
        c.awaitLine(m, "[chat] ✔ 缓存成功: Coastal Road - Harbor Lights [0:03]", 10_000);
        assertTrue(Files.exists(mod.resolve("cache/netease_1901002.mp3")));

        c.command("click 260 137");  // 退出登录
        Env.until("the logged-out status", 2000, () -> Env.drawn(c, "○ 未登录"));
        // Logout removes the cookie key from the file rather than leaving it empty.
        assertNull(login().getProperty("cookie"));

        c.command("click 250 265");  // 清除缓存
        // Only regular files count, so folders left under cache do not fail the check.
        try (Stream<Path> s = Files.list(mod.resolve("cache"))) { assertTrue(s.noneMatch(Files::isRegularFile)); }
        c.command("key ESC");
    }

    @Test @Order(2)
    @SuppressWarnings("unchecked")
    void qqQrLoginRunsToTheAuthorizeStep() throws Exception {
        // The account screen was closed with ESC in the first test, so key O opens it again.
        int m = c.mark();
        c.command("key O");
        c.command("click 380 142");  // ♪ QQ音乐
        c.command("click 320 176");  // ▶ 登录QQ音乐
        c.awaitLine(m, "[screen] QrScreen", 2000);
        scan("https://xui.ptlogin2.qq.com/ssl/ptqrscan?k=");
        // The stand-in's graph.qq.com keeps each authorization code it hands out until the music login spends it.
        Field f = Services.class.getDeclaredField("codes");
        f.setAccessible(true);
        // The map is shared with the services running in this JVM. The wait ends as soon as any
        // code is stored, which happens only once the QR scan has been accepted.
        Map<String, String> codes = (Map<String, String>) f.get(null);
        Env.until("an authorization code", 10_000, () -> !codes.isEmpty());
    }
}
