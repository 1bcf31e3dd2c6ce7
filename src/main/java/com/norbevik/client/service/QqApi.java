/*
 * Talks to QQ Music's web API: every call is one JSON POST to musicu.fcg holding a "req" of
 * module, method and param, answered under the same key. search and getTrackInfo throw when the
 * reply is not code 0 or lacks what was asked; resolveUrl returns null instead, so callers can
 * step through CANDIDATES. No state is kept between calls.
 */
package com.norbevik.client.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QqApi {
    private static final String API = "https://u.y.qq.com/cgi-bin/musicu.fcg";
    /**
     * File qualities from best to plainest: the file-name prefix and its extension, joined around
     * the media mid ("M500.mp3" asks for "M500" + mediaMid + ".mp3").
     */
    public static final String[] CANDIDATES = {"F000.flac", "M800.mp3", "M500.mp3", "C400.m4a"};
    private static final String GUID = String.valueOf((long) (Math.random() * 9e9) + 1000000000L);
    private static final Pattern UIN = Pattern.compile("\\buin=([^;]+)");

    /** vip is true when the service marks the song pay-to-play. */
    public static class SearchHit {
        public String mid = "", name = "", artist = "";
        public long durationMs;
        public boolean vip;
    }

    public static class TrackInfo { public String name = "", mediaMid = ""; }

    /** page is 1-based, 20 hits a page. */
    public static List<SearchHit> search(String query, int page) throws Exception {
        JsonObject p = new JsonObject();
        p.addProperty("query", query);
        p.addProperty("page_num", page);
        p.addProperty("num_per_page", 20);
        p.addProperty("search_type", 0);
        JsonObject d = call("music.search.SearchCgiService", "DoSearchForQQMusicDesktop", p, null);
        List<SearchHit> r = new ArrayList<>();
        for (JsonElement e : need(need(need(d, "body"), "song"), "list").getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            SearchHit h = new SearchHit();
            h.mid = need(s, "mid").getAsString();
            h.name = need(s, "name").getAsString();
            // Only the first singer is kept; interval is in seconds; pay_play 1 means VIP.
            JsonArray singers = s.has("singer") ? s.getAsJsonArray("singer") : null;
            if (singers != null && singers.size() > 0 && singers.get(0).getAsJsonObject().has("name"))
                h.artist = singers.get(0).getAsJsonObject().get("name").getAsString();
            if (s.has("interval")) h.durationMs = s.get("interval").getAsLong() * 1000;
            JsonObject pay = s.has("pay") ? s.getAsJsonObject("pay") : null;
            h.vip = pay != null && pay.has("pay_play") && pay.get("pay_play").getAsInt() == 1;
            r.add(h);
        }
        return r;
    }

    public static TrackInfo getTrackInfo(String mid) throws Exception {
        JsonObject p = new JsonObject();
        p.addProperty("song_mid", mid);
        JsonObject t = need(call("music.pf_song_detail_svr", "get_song_detail_yqq", p, null), "track_info").getAsJsonObject();
        TrackInfo ti = new TrackInfo();
        ti.name = need(t, "name").getAsString();
        ti.mediaMid = need(need(t, "file"), "media_mid").getAsString();
        return ti;
    }

    /** The play URL of quality CANDIDATES[q], or null when the service gives none. */
    public static String resolveUrl(String mid, String mediaMid, String cookie, int q) {
        try {
            String c = CANDIDATES[q];
            int dot = c.indexOf('.');
            JsonArray mids = new JsonArray(), files = new JsonArray();
            mids.add(mid);
            files.add(c.substring(0, dot) + mediaMid + c.substring(dot));
            Matcher m = UIN.matcher(cookie != null ? cookie : "");
            JsonObject p = new JsonObject();
            p.addProperty("guid", GUID);
            p.add("songmid", mids);
            p.add("filename", files);
            p.addProperty("uin", m.find() ? m.group(1).trim() : "0");
            JsonObject d = call("vkey.GetVkeyServer", "CgiGetVkey", p, cookie);
            // An empty purl means the service gives no file of this quality.
            String purl = need(d, "midurlinfo").getAsJsonArray().get(0).getAsJsonObject().get("purl").getAsString();
            if (purl.isEmpty()) return null;
            return need(d, "sip").getAsJsonArray().get(0).getAsString() + purl;
        } catch (Exception e) { return null; }
    }

    /** The first URL over all CANDIDATES, best first, or null. */
    public static String resolveUrl(String mid, String mediaMid, String cookie) {
        for (int q = 0; q < CANDIDATES.length; q++) {
            String u = resolveUrl(mid, mediaMid, cookie, q);
            if (u != null) return u;
        }
        return null;
    }

    /** Posts one request and returns its data, throwing unless its code is 0. */
    private static JsonObject call(String module, String method, JsonObject param, String cookie) throws Exception {
        JsonObject comm = new JsonObject();
        comm.addProperty("ct", 24);
        comm.addProperty("cv", 0);
        JsonObject req = new JsonObject();
        req.addProperty("module", module);
        req.addProperty("method", method);
        req.add("param", param);
        JsonObject root = new JsonObject();
        root.add("comm", comm);
        root.add("req", req);
        Map<String, String> h = new HashMap<>();
        h.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
        h.put("Referer", "https://y.qq.com/");
        h.put("Content-Type", "application/json; charset=utf-8");
        if (cookie != null && !cookie.isEmpty()) h.put("Cookie", cookie);
        JsonObject r = need(JsonParser.parseString(ApiClient.post(API, root.toString(), h)).getAsJsonObject(), "req").getAsJsonObject();
        int code = r.has("code") ? r.get("code").getAsInt() : -1;
        if (code != 0) throw new IOException("QQ音乐返回错误(" + code + ")");
        return need(r, "data").getAsJsonObject();
    }

    /** The member k of o; throws when o is not an object or k is missing or null. */
    private static JsonElement need(JsonElement o, String k) throws IOException {
        JsonElement e = o.isJsonObject() ? o.getAsJsonObject().get(k) : null;
        if (e == null || e.isJsonNull()) throw new IOException("QQ音乐回复缺少 " + k);
        return e;
    }
}
