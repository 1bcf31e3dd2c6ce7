/*
 * Talks to the music service at HOST and turns its JSON replies into small result holders. QR
 * login goes through formPost, a plain form POST that also collects Set-Cookie values: getQrKey
 * obtains a key, and checkQr is then called with that key, returning the status code plus whatever
 * cookies that reply set. Search, account, playlist and song URL calls go through encryptedPost or
 * jsonGet, which send the caller's cookie in browser-like headers through ApiClient. A playlist
 * flow chains getUid with the login cookie, then getUserPlaylists, then getPlaylistSongs and
 * getUrl per song. No state is kept between calls.
 */
package com.norbevik.client.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NeteaseApi {
    private static final String HOST = "https://music.163.com";

    /**
     * Holds the login key; getQrKey throws rather than return it empty.
     */
    public static class QrKey { public String key = ""; }
    /**
     * code is the service's status number for the scan, left 0 when the reply has none; cookie
     * joins every Set-Cookie name=value pair from that reply with "; ", and stays empty when none
     * were sent.
     */
    public static class QrStatus { public int code; public String cookie = ""; }

    /**
     * duration is copied unchanged from the reply (duration in search results, dt in playlists),
     * and any field the reply lacks stays empty or 0.
     */
    public static class SongInfo {
        public String id = "", name = "", artist = "";
        public long duration;
    }

    public static class SearchPage { public List<SongInfo> list = new ArrayList<>(); }
    /**
     * trackCount keeps 0 when the reply omits it.
     */
    public static class PlaylistInfo { public String id = "", name = "", coverUrl = ""; public int trackCount; }
    public static class PlaylistPage { public List<PlaylistInfo> list = new ArrayList<>(); }
    public static class SongPage { public List<SongInfo> list = new ArrayList<>(); }

    // ================================================================
    //  二维码登录
    // ================================================================

    public static QrKey getQrKey() throws Exception {
        // The key request is a plain form POST rather than a signed one, and its body is parsed
        // even on a non-200 HTTP status because formPost then reads the error stream.
        SimpleResp resp = formPost("/api/login/qrcode/unikey", "type=1&csrf_token=");
        JsonObject j = JsonParser.parseString(resp.body).getAsJsonObject();
        // Any code other than 200 is a refusal; the message comes from msg, else message, else
        // stays empty, so the exception always names the code.
        if (j.has("code") && j.get("code").getAsInt() != 200) {
            String m = j.has("msg") ? j.get("msg").getAsString()
                    : j.has("message") ? j.get("message").getAsString() : "";
            throw new RuntimeException("获取二维码失败(" + j.get("code") + "): " + m);
        }
        QrKey r = new QrKey();
        // The key may sit at the top level or inside data; the top level wins when both exist.
        if (j.has("unikey")) r.key = j.get("unikey").getAsString();
        else {
            JsonObject d = j.getAsJsonObject("data");
            if (d != null && d.has("unikey")) r.key = d.get("unikey").getAsString();
        }
        if (r.key.isEmpty()) throw new RuntimeException("获取二维码失败: key 为空");
        return r;
    }

    public static QrStatus checkQr(String key) throws Exception {
        // The key is URL-encoded because it travels in a form body; type=1 matches the value sent
        // when the key was requested.
        String body = "key=" + URLEncoder.encode(key, "UTF-8") + "&type=1";
        SimpleResp resp = formPost("/api/login/qrcode/client/login", body);
        JsonObject j = JsonParser.parseString(resp.body).getAsJsonObject();
        QrStatus r = new QrStatus();
        // Only the status code is read from the body; interpreting it is left to the caller.
        if (j.has("code")) r.code = j.get("code").getAsInt();
        // The cookie comes from response headers, not the body, and is returned whatever the code
        // is.
        r.cookie = resp.cookie.toString();
        return r;
    }

    // ================================================================
    //  搜索
    // ================================================================

    public static SearchPage search(String keyword, int page) throws Exception {
        // 关键字作为 JSON 字符串转义后再拼接
        String raw = "{\"s\":" + new JsonPrimitive(String.valueOf(keyword)).toString() + ",\"type\":1,\"limit\":20,\"offset\":" + ((page - 1) * 20) + "}";
        // raw asks for 20 results per page with offset (page - 1) * 20, so page is 1-based: page 1
        // starts at 0 and page 3 at 40. The keyword goes through JsonPrimitive so quotes and
        // backslashes are escaped, and String.valueOf turns null into the text null.
        JsonObject j = encryptedPost("/weapi/cloudsearch/get/web", NeteaseCrypto.sign(raw), null);
        SearchPage p = new SearchPage();
        JsonObject r = j.getAsJsonObject("result");
        // A reply without result or without songs gives an empty page rather than an error.
        if (r == null) return p;
        JsonArray arr = r.getAsJsonArray("songs");
        if (arr == null) return p;
        for (JsonElement e : arr) {
            JsonObject s = e.getAsJsonObject();
            SongInfo si = new SongInfo();
            if (s.has("id")) si.id = s.get("id").getAsString();
            if (s.has("name")) si.name = s.get("name").getAsString();
            if (s.has("artists")) {
                JsonArray aa = s.getAsJsonArray("artists");
                // Only the first artist's name is kept; an empty artists array leaves artist as
                // the empty string.
                if (aa != null && aa.size() > 0 && aa.get(0).getAsJsonObject().has("name"))
                    si.artist = aa.get(0).getAsJsonObject().get("name").getAsString();
            }
            if (s.has("duration")) si.duration = s.get("duration").getAsLong();
            p.list.add(si);
        }
        return p;
    }

    // ================================================================
    //  歌单
    // ================================================================

    public static String getUid(String cookie) throws Exception {
        // An empty JSON object is still signed, since the account is identified by the cookie
        // alone.
        String raw = "{}";
        JsonObject j = encryptedPost("/weapi/w/nuser/account/get", NeteaseCrypto.sign(raw), cookie);
        JsonObject p = j.getAsJsonObject("profile");
        // profile.userId is preferred and account.id is the fallback; an empty string means
        // neither was present.
        if (p != null && p.has("userId")) return p.get("userId").getAsString();
        JsonObject a = j.getAsJsonObject("account");
        if (a != null && a.has("id")) return a.get("id").getAsString();
        return "";
    }

    public static PlaylistPage getUserPlaylists(String uid, String cookie) throws Exception {
        // uid is placed into the query as given; only the first 50 playlists are requested.
        JsonObject j = jsonGet("/api/user/playlist?uid=" + uid + "&limit=50&offset=0", cookie);
        PlaylistPage p = new PlaylistPage();
        JsonArray arr = j.getAsJsonArray("playlist");
        if (arr == null) return p;
        for (JsonElement e : arr) {
            JsonObject pl = e.getAsJsonObject();
            PlaylistInfo pi = new PlaylistInfo();
            if (pl.has("id")) pi.id = pl.get("id").getAsString();
            if (pl.has("name")) pi.name = pl.get("name").getAsString();
            if (pl.has("trackCount")) pi.trackCount = pl.get("trackCount").getAsInt();
            p.list.add(pi);
        }
        return p;
    }

    public static SongPage getPlaylistSongs(String playlistId, String cookie) throws Exception {
        // playlistId is inserted as a bare JSON number, so it must be numeric; n asks for up to
        // 1000 tracks starting at 0.
        String raw = "{\"id\":" + playlistId + ",\"n\":1000,\"s\":0}";
        JsonObject j = encryptedPost("/weapi/v3/playlist/detail", NeteaseCrypto.sign(raw), cookie);
        SongPage p = new SongPage();
        JsonObject pl = j.getAsJsonObject("playlist");
        if (pl == null) return p;
        JsonArray arr = pl.getAsJsonArray("tracks");
        if (arr == null) return p;
        for (JsonElement e : arr) {
            JsonObject s = e.getAsJsonObject();
            SongInfo si = new SongInfo();
            if (s.has("id")) si.id = s.get("id").getAsString();
            if (s.has("name")) si.name = s.get("name").getAsString();
            // Playlist tracks use the short keys ar and dt where search results use artists and
            // duration, so the two parsing loops are not interchangeable.
            if (s.has("ar")) {
                JsonArray aa = s.getAsJsonArray("ar");
                if (aa != null && aa.size() > 0 && aa.get(0).getAsJsonObject().has("name"))
                    si.artist = aa.get(0).getAsJsonObject().get("name").getAsString();
            }
            if (s.has("dt")) si.duration = s.get("dt").getAsLong();
            p.list.add(si);
        }
        return p;
    }

    // ================================================================
    //  下载链接 + 试听检测
    //  返回 url（无可用链接时为 null），isTrial[0] 标记是否为试听
    // ================================================================

    public static String getUrl(String songId, String cookie, String level, boolean[] isTrial) throws Exception {
        // One song id is sent per call in the ids array; level is the requested quality, placed
        // into the JSON as given, and encodeType asks for flac.
        String raw = "{\"ids\":[" + songId + "],\"level\":\"" + level + "\",\"encodeType\":\"flac\"}";
        JsonObject j = encryptedPost("/weapi/song/enhance/player/url", NeteaseCrypto.sign(raw), cookie);
        JsonArray arr = j.getAsJsonArray("data");
        if (arr == null || arr.size() == 0) return null;
        JsonObject d = arr.get(0).getAsJsonObject();
        // Any non-null freeTrialInfo marks the link as a preview. isTrial is only ever set to
        // true, never cleared, so the caller should pass a slot that starts false; a null array
        // skips the flag.
        if (d.has("freeTrialInfo") && !d.get("freeTrialInfo").isJsonNull() && isTrial != null) {
            isTrial[0] = true;
        }
        // A JSON null, an empty string or the literal text null all count as no link, and null is
        // returned.
        if (d.has("url") && !d.get("url").isJsonNull()) {
            String u = d.get("url").getAsString();
            if (u != null && !u.isEmpty() && !u.equals("null")) return u;
        }
        return null;
    }

    /** 不返回 trial 信息的版本 */
    public static String getUrl(String songId, String cookie, String level) throws Exception {
        // Passes null for isTrial, so trial information is dropped.
        return getUrl(songId, cookie, level, null);
    }

    // ================================================================
    //  HTTP
    // ================================================================

    private static class SimpleResp { String body = ""; StringBuilder cookie = new StringBuilder(); }

    /**
     * Sends a form body with qrHeaders and reads the body from the error stream on any status
     * other than 200, so a JSON error reply still reaches the caller. Every Set-Cookie value is
     * cut at its first semicolon and joined into one header-style cookie string, which drops
     * attributes such as Path or Expires.
     */
    private static SimpleResp formPost(String path, String formBody) throws Exception {
        Map<String, String> h = qrHeaders();
        HttpURLConnection conn = (HttpURLConnection) new URL(HOST + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        for (Map.Entry<String, String> e : h.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
        try (java.io.OutputStream out = conn.getOutputStream()) { out.write(formBody.getBytes(StandardCharsets.UTF_8)); }
        SimpleResp r = new SimpleResp();
        int httpCode = conn.getResponseCode();
        java.io.InputStream in = (httpCode == 200) ? conn.getInputStream() : conn.getErrorStream();
        // A non-200 reply without a body has no error stream and leaves the body empty.
        if (in != null) try (in) { r.body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        // Header names are compared ignoring case because the server's casing is kept; the null
        // key that HttpURLConnection uses for the status line never matches.
        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                for (String v : entry.getValue()) {
                    // For example "a=1; Path=/" becomes "a=1", and a second cookie "b=2" makes the
                    // result "a=1; b=2".
                    String val = v.split(";")[0];
                    if (r.cookie.length() > 0) r.cookie.append("; ");
                    r.cookie.append(val);
                }
            }
        }
        conn.disconnect();
        return r;
    }

    /**
     * Headers for the QR login posts: a fixed appver/os cookie and no user cookie, since formPost
     * is only used before login.
     */
    private static Map<String, String> qrHeaders() {
        Map<String, String> h = new HashMap<>();
        h.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
        h.put("Referer", "https://music.163.com/");
        h.put("Accept", "*/*");
        h.put("Accept-Language", "zh-CN,zh;q=0.8,gl;q=0.6,zh-TW;q=0.4");
        h.put("Content-Type", "application/x-www-form-urlencoded");
        h.put("Cookie", "appver=2.7.1.198277; os=pc;");
        return h;
    }

    /**
     * The caller's cookie is appended after the fixed appver, os and osver pairs; the trailing ";
     * " keeps the join valid, and a null or empty cookie leaves just the fixed pairs.
     */
    private static Map<String, String> browserHeaders(String cookie) {
        Map<String, String> h = new HashMap<>();
        h.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
        h.put("Referer", "https://music.163.com/");
        h.put("Accept", "application/json, text/plain, */*");
        h.put("Accept-Language", "zh-CN,zh;q=0.9");
        String c = "appver=2.7.1.198277; os=pc; osver=windows; ";
        if (cookie != null && !cookie.isEmpty()) c += cookie;
        h.put("Cookie", c);
        return h;
    }

    // GET JSON
    private static JsonObject jsonGet(String path) throws Exception { return jsonGet(path, null); }
    /**
     * Parses the body as a JSON object; a reply that is not an object throws from getAsJsonObject.
     */
    private static JsonObject jsonGet(String path, String cookie) throws Exception {
        return JsonParser.parseString(
                ApiClient.get(HOST + path, browserHeaders(cookie))).getAsJsonObject();
    }

    // POST JSON（加密接口）
    private static JsonObject encryptedPost(String path, String signedBody, String cookie) throws Exception {
        // Browser headers are reused, but Content-Type is overridden because the body from
        // NeteaseCrypto.sign is posted as form data.
        Map<String, String> h = browserHeaders(cookie);
        h.put("Content-Type", "application/x-www-form-urlencoded");
        return JsonParser.parseString(
                ApiClient.post(HOST + path, signedBody, h)).getAsJsonObject();
    }
}
