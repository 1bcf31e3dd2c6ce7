/*
 * Holds one logged-in platform with its cookie and nickname, plus a separate VIP cookie for "qq"
 * and one for every other platform. All of this is static state saved to login.properties. init
 * sets the path and loads the file. Each setter then rewrites the whole file, so any change
 * persists at once.
 */
package com.norbevik.client.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class LoginManager {

    private static String platform = "";
    private static String cookie = "";
    private static String nickname = "";
    private static boolean loggedIn = false;
    private static String vipCookieNetease = "";
    private static String vipCookieQq = "";
    private static Path configPath;

    public static void init(Path baseDir) {
        configPath = baseDir.resolve("login.properties");
        load();
    }

    public static boolean isLoggedIn() { return loggedIn; }
    public static String getPlatform() { return platform; }
    public static String getCookie() { return cookie; }
    public static String getNickname() { return nickname; }

    /**
     * Order of choice: the platform's VIP cookie first, then the login cookie only when the login
     * is for this same platform. For example, with no "qq" VIP cookie and a login on "netease",
     * asking for "qq" returns null.
     */
    public static String getEffectiveCookie(String platform) {
        // VIP cookie takes precedence when set
        String vip = platform.equals("qq") ? vipCookieQq : vipCookieNetease;
        if (vip != null && !vip.isEmpty()) return vip;
        // Fallback to normal login cookie for the logged-in platform
        if (loggedIn && platform.equals(LoginManager.platform)) return cookie;
        return null;
    }

    /** Get VIP cookie without any fallback. */
    public static String getVipCookie(String platform) {
        return platform.equals("qq") ? vipCookieQq : vipCookieNetease;
    }

    /** Check if VIP cookie is set for given platform. */
    public static boolean hasVipCookie(String platform) {
        String v = getVipCookie(platform);
        return v != null && !v.isEmpty();
    }

    /** Save VIP cookie for the given platform. */
    public static void setVipCookie(String platform, String vipCookie) {
        // As in the getters, any platform other than "qq" writes the netease slot.
        if (platform.equals("qq")) vipCookieQq = vipCookie;
        else vipCookieNetease = vipCookie;
        save();
    }

    public static void setLogin(String p, String c, String nick) {
        platform = p; cookie = c; nickname = nick; loggedIn = true;
        save();
    }

    public static void logout() {
        platform = ""; cookie = ""; nickname = ""; loggedIn = false;
        save();
    }

    private static void save() {
        if (configPath == null) return;
        Properties prop = new Properties();
        // Login keys are written only while logged in, so after logout they disappear from the
        // file.
        if (loggedIn) {
            prop.setProperty("platform", platform);
            prop.setProperty("cookie", cookie);
            prop.setProperty("nickname", nickname);
        }
        // Empty VIP cookies are omitted and read back as empty strings by load.
        if (!vipCookieNetease.isEmpty()) prop.setProperty("vipCookieNetease", vipCookieNetease);
        if (!vipCookieQq.isEmpty()) prop.setProperty("vipCookieQq", vipCookieQq);
        try (OutputStream out = Files.newOutputStream(configPath)) {
            prop.store(out, "Norbevik Car Audio Login");
        } catch (Exception ignored) {}
    }

    private static void load() {
        if (configPath == null || !Files.exists(configPath)) return;
        Properties prop = new Properties();
        try (InputStream in = Files.newInputStream(configPath)) {
            prop.load(in);
            String p = prop.getProperty("platform", "").trim();
            String c = prop.getProperty("cookie", "").trim();
            String n = prop.getProperty("nickname", "").trim();
            // A login is restored only when both the platform and the cookie are non-blank after
            // trimming; the nickname may be empty.
            if (!p.isEmpty() && !c.isEmpty()) {
                platform = p; cookie = c; nickname = n; loggedIn = true;
            }
            vipCookieNetease = prop.getProperty("vipCookieNetease", "").trim();
            vipCookieQq = prop.getProperty("vipCookieQq", "").trim();
        } catch (Exception ignored) {}
    }
}
