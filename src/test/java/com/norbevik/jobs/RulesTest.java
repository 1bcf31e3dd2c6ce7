/*
 * Unit checks, with no client or server, for the chat share format and for which cookie
 * LoginManager gives each platform. A share line is built with Shares.format and read back with
 * parseFull, including when a sender prefix is added by relay. LoginManager is loaded from a
 * login.properties file in a temporary folder. Then the VIP and login cookies are changed, and the
 * resulting cookie and saved file are checked.
 */
package com.norbevik.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.norbevik.client.Shares;
import com.norbevik.client.service.LoginManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules the chat shares and the downloads rest on. */
class RulesTest {

    @Test
    void shareLineParsesFromRelayedChat() {
        // A sender prefix, as chat relay adds it, must not stop parsing.
        String relayed = "<Alice> " + Shares.format("qq", "001abc", "Song", "Singer", 185000);
        assertArrayEquals(new String[]{"qq", "001abc", "Song", "Singer", "185000"}, Shares.parseFull(relayed));
        // An empty artist and a zero duration survive the round trip as "" and "0".
        assertArrayEquals(new String[]{"netease", "42", "Song", "", "0"},
                Shares.parseFull(Shares.format("netease", "42", "Song", "", 0)));
        // A line with the tag but not in the full format gives null, as does plain chat.
        assertNull(Shares.parseFull("[NORBEVIK] qq 001abc"));
        assertNull(Shares.parseFull("<Alice> hello"));
    }

    @Test
    void vipCookieComesFirstAndLoginCookieOnlyServesItsPlatform(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("login.properties"), "platform=netease\ncookie=MUSIC_U=user\nvipCookieQq=qm_keyst=vip\n");
        LoginManager.init(dir);
        // qq has a VIP cookie and the login is for netease, so the VIP cookie is used.
        assertEquals("qm_keyst=vip", LoginManager.getEffectiveCookie("qq"));
        assertEquals("MUSIC_U=user", LoginManager.getEffectiveCookie("netease"));
        LoginManager.setVipCookie("netease", "MUSIC_U=vip");
        assertEquals("MUSIC_U=vip", LoginManager.getEffectiveCookie("netease"));
        // An empty VIP cookie clears it; after logout netease has no cookie left.
        LoginManager.setVipCookie("netease", "");
        LoginManager.logout();
        assertNull(LoginManager.getEffectiveCookie("netease"));
        // Properties escapes = in values, so the stored qq VIP cookie reads as qm_keyst\=vip.
        assertTrue(Files.readString(dir.resolve("login.properties")).contains("vipCookieQq=qm_keyst\\=vip"));
    }
}
