// Stand-in for the online music services (QQ Music, NetEase Cloud Music, QQ sign-in and their file hosts), served over HTTPS on 127.0.0.1:443.
package standin.services;

/*
 * One HTTPS server, routed by the Host header, answering from stubs/catalog.json and stubs/music.
 * NetEase's /weapi/... bodies are encrypted to the real service's RSA key, which no stand-in can
 * read: they are answered from the catalogue without reading the body (search: every song;
 * playlist detail: the user's first playlist; song URL: the first song's file), and a body that is
 * not params=...&encSecKey=<256 hex> gets 400. Everything else reads its request for real.
 * Scan URLs: NetEase https://music.163.com/login?codekey=<key> (the QR's own text), QQ
 * https://xui.ptlogin2.qq.com/ssl/ptqrscan?k=<qrsig> (the text of the ptqrshow image); each one
 * issued is printed on stdout, and so is the catalogue user's QQ VIP cookie at start.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Services {
    static final Path DIR = Path.of("stubs");
    static final char[] PASS = "changeit".toCharArray();
    static final long QR_TTL = 300_000;
    static final String STREAM = "https://ws.stream.qqmusic.qq.com/", FILES = "https://m701.music.126.net/";

    static class Song { String mid, mediaMid, name, artist, file; long neteaseId; int seconds; boolean vip; List<String> qq; }
    static class Playlist { long id; String name; List<Long> songs; }
    static class User { long userId; String nickname, musicU, qqUin; List<Playlist> playlists; }
    static class Catalog { List<Song> songs; User user; }

    static Catalog cat;
    static HttpsServer server;
    /** QR login keys (NetEase unikey, QQ qrsig) → time issued; scanned: those whose scan URL was opened. */
    static final Map<String, Long> pending = new ConcurrentHashMap<>();
    static final Set<String> scanned = ConcurrentHashMap.newKeySet();
    /** graph.qq.com authorization codes → uin, spent by the music login. */
    static final Map<String, String> codes = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[services] listening on https://127.0.0.1:443");
    }

    /** Starts once; returns at once when this or another JVM already serves the port with our certificate. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        cat = new Gson().fromJson(Files.readString(DIR.resolve("catalog.json")), Catalog.class);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("services.p12"))) { ks.load(in, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            // The handshake only succeeds against a server holding the stand-in's key.
            try (SSLSocket so = (SSLSocket) ssl.getSocketFactory().createSocket("127.0.0.1", 443)) { so.startHandshake(); return; }
            catch (IOException x) { throw e; }
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", Services::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        server = s;
        System.out.println("[services] QQ VIP cookie: " + vipCookie());
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (host) {
                case "u.y.qq.com", "u6.y.qq.com" -> {
                    if (!path.equals("/cgi-bin/musicu.fcg")) { send(ex, 404, "text/plain", "not found"); return; }
                    JsonObject req = JsonParser.parseString(body).getAsJsonObject();
                    Map<String, Object> out = new HashMap<>();
                    out.put("code", 0);
                    for (String k : req.keySet()) {
                        if (k.equals("comm")) continue;
                        JsonObject r = req.getAsJsonObject(k);
                        out.put(k, musicu(r.get("module").getAsString() + "." + r.get("method").getAsString(), r.getAsJsonObject("param"), cookie));
                    }
                    json(ex, out);
                }
                case "ws.stream.qqmusic.qq.com" -> {
                    String name = path.substring(1);
                    // A file is served when its name is one of the song's listed qualities and the
                    // vkey matches that name. The guid, uin and fromtag in the URL are ignored.
                    for (Song s : cat.songs)
                        for (String q : s.qq)
                            if (qqFile(q, s.mediaMid).equals(name) && key(name).equals(query.get("vkey"))) { file(ex, s.file); return; }
                    send(ex, 404, "text/plain", "no such file or key");
                }
                case "music.163.com" -> netease(ex, path, query, cookie, body);
                case "m701.music.126.net" -> {
                    String name = path.substring(1);
                    if (cat.songs.stream().anyMatch(s -> s.file.equals(name))) file(ex, name);
                    else send(ex, 404, "text/plain", "no such file");
                }
                case "xui.ptlogin2.qq.com", "ssl.ptlogin2.qq.com", "graph.qq.com" -> qqLogin(ex, path, query, cookie, body);
                default -> send(ex, 404, "text/plain", "unknown host " + host);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ── QQ Music: musicu.fcg requests, answered under their own key ──
    static Object musicu(String call, JsonObject p, String cookie) {
        switch (call) {
            case "music.search.SearchCgiService.DoSearchForQQMusicDesktop": {
                // Every word of the keyword must appear in the name or the artist.
                String[] words = p.get("query").getAsString().toLowerCase().trim().split("\\s+");
                // Matching is a case-insensitive substring test for each word, with no ranking.
                // Hits keep catalogue order, unlike QQ Music's ranked search.
                List<Song> hits = cat.songs.stream().filter(s -> Arrays.stream(words).allMatch(
                        w -> (s.name + " " + s.artist).toLowerCase().contains(w))).toList();
                int per = p.has("num_per_page") ? p.get("num_per_page").getAsInt() : 20;
                int page = p.has("page_num") ? p.get("page_num").getAsInt() : 1;
                List<?> list = hits.stream().skip((long) Math.max(0, page - 1) * per).limit(per).map(Services::qqSong).toList();
                return ok(Map.of("body", Map.of("song", Map.of("list", list, "totalnum", hits.size()))));
            }
            case "music.pf_song_detail_svr.get_song_detail_yqq": {
                Song s = byMid(p.get("song_mid").getAsString());
                return ok(s == null ? Map.of() : Map.of("track_info", qqSong(s)));
            }
            case "vkey.GetVkeyServer.CgiGetVkey": {
                // A file gets a key when the song has that quality, and for VIP songs only with the catalogue user's music key.
                boolean musicKey = musicKey(cat.user.qqUin).equals(cookie(cookie, "qm_keyst"));
                JsonArray mids = p.getAsJsonArray("songmid"), names = p.getAsJsonArray("filename");
                List<Object> info = new ArrayList<>();
                for (int i = 0; i < mids.size(); i++) {
                    String mid = mids.get(i).getAsString(), name = names.get(i).getAsString();
                    Song s = byMid(mid);
                    boolean has = s != null && (!s.vip || musicKey) && s.qq.stream().anyMatch(q -> qqFile(q, s.mediaMid).equals(name));
                    // The vkey comes from key(name), so a file's key is the same on every request
                    // and never expires, unlike QQ Music's issued keys.
                    String purl = has ? name + "?guid=" + p.get("guid").getAsString() + "&vkey=" + key(name)
                            + "&uin=" + p.get("uin").getAsString() + "&fromtag=120" : "";
                    info.add(Map.of("songmid", mid, "filename", name, "purl", purl));
                }
                return ok(Map.of("sip", List.of(STREAM), "midurlinfo", info));
            }
            case "music.login.LoginServer.Login": {
                String uin = codes.remove(p.get("code").getAsString());
                if (uin == null) return Map.of("code", 1000);
                return ok(Map.of("musicid", Long.parseLong(uin), "musickey", musicKey(uin),
                        "keyExpiresIn", 259200, "musickeyCreateTime", System.currentTimeMillis() / 1000));
            }
            // Only these four module.method calls are answered. Any other gets code 500001,
            // although QQ Music's musicu.fcg serves many more.
            default: return Map.of("code", 500001);
        }
    }

    static Map<String, Object> qqSong(Song s) {
        return Map.of("mid", s.mid, "name", s.name, "singer", List.of(Map.of("name", s.artist)), "interval", s.seconds,
                "pay", Map.of("pay_play", s.vip ? 1 : 0), "file", Map.of("media_mid", s.mediaMid));
    }

    /** "M500.mp3" + media mid → "M500<mediaMid>.mp3". */
    static String qqFile(String quality, String mediaMid) {
        int dot = quality.indexOf('.');
        return quality.substring(0, dot) + mediaMid + quality.substring(dot);
    }

    // ── NetEase ──
    static void netease(HttpExchange ex, String path, Map<String, String> query, String cookie, String body) throws IOException {
        User u = cat.user;
        long now = System.currentTimeMillis();
        if (path.startsWith("/weapi/") && !body.matches("params=[^&]+&encSecKey=[0-9a-f]{256}")) { send(ex, 400, "text/plain", "bad body"); return; }
        switch (path) {
            case "/api/login/qrcode/unikey" -> {
                String key = UUID.randomUUID().toString();
                pending.put(key, now);
                System.out.println("[services] NetEase scan URL: https://music.163.com/login?codekey=" + key);
                json(ex, Map.of("code", 200, "unikey", key));
            }
            case "/api/login/qrcode/client/login" -> {
                String key = String.valueOf(form(body).get("key"));
                Long t = pending.get(key);
                if (t == null || now - t > QR_TTL) json(ex, Map.of("code", 800, "message", "二维码不存在或已过期"));
                else if (!scanned.contains(key)) json(ex, Map.of("code", 801, "message", "等待扫码"));
                else {
                    pending.remove(key);
                    scanned.remove(key);
                    // The catalogue holds one user, so whoever opened the scan URL, the login
                    // always yields that user's MUSIC_U.
                    ex.getResponseHeaders().add("Set-Cookie", "MUSIC_U=" + u.musicU + "; Path=/");
                    ex.getResponseHeaders().add("Set-Cookie", "__csrf=" + key("csrf" + key) + "; Path=/");
                    json(ex, Map.of("code", 803, "message", "授权登陆成功"));
                }
            }
            case "/login" -> scan(ex, query.get("codekey"));
            case "/api/user/playlist" -> {
                List<Object> lists = new ArrayList<>();
                // Playlists are listed only for the catalogue user's uid. Any other uid gets an
                // empty list, whereas NetEase shows other users' public playlists.
                if (String.valueOf(u.userId).equals(query.get("uid")))
                    for (Playlist pl : u.playlists) lists.add(Map.of("id", pl.id, "name", pl.name, "trackCount", pl.songs.size(), "userId", u.userId));
                json(ex, Map.of("code", 200, "playlist", lists));
            }
            case "/weapi/w/nuser/account/get" -> {
                if (u.musicU.equals(cookie(cookie, "MUSIC_U")))
                    json(ex, Map.of("code", 200, "account", Map.of("id", u.userId), "profile", Map.of("userId", u.userId, "nickname", u.nickname)));
                else json(ex, Map.of("code", 200));
            }
            case "/weapi/cloudsearch/get/web" -> {
                List<Object> songs = new ArrayList<>();
                for (Song s : cat.songs)
                    songs.add(Map.of("id", s.neteaseId, "name", s.name, "artists", List.of(Map.of("name", s.artist)), "duration", s.seconds * 1000));
                json(ex, Map.of("code", 200, "result", Map.of("songs", songs, "songCount", songs.size())));
            }
            case "/weapi/v3/playlist/detail" -> {
                Playlist pl = u.playlists.get(0);
                List<Object> tracks = new ArrayList<>();
                for (long id : pl.songs) {
                    Song s = cat.songs.stream().filter(x -> x.neteaseId == id).findFirst().orElseThrow();
                    tracks.add(Map.of("id", s.neteaseId, "name", s.name, "ar", List.of(Map.of("name", s.artist)), "dt", s.seconds * 1000));
                }
                json(ex, Map.of("code", 200, "playlist", Map.of("id", pl.id, "name", pl.name, "trackCount", tracks.size(), "tracks", tracks)));
            }
            case "/weapi/song/enhance/player/url" -> {
                Song s = cat.songs.get(0);
                json(ex, Map.of("code", 200, "data", List.of(Map.of("id", s.neteaseId, "url", FILES + s.file, "code", 200))));
            }
            default -> send(ex, 404, "text/plain", "not found");
        }
    }

    // ── QQ sign-in: ptlogin QR, check_sig, graph.qq.com authorize ──
    static void qqLogin(HttpExchange ex, String path, Map<String, String> query, String cookie, String body) throws Exception {
        // Every QQ sign-in ends as this catalogue uin, whoever opened the scan URL.
        String uin = cat.user.qqUin;
        switch (path) {
            case "/ssl/ptqrshow" -> {
                String sig = UUID.randomUUID().toString().replace("-", "");
                pending.put(sig, System.currentTimeMillis());
                String url = "https://xui.ptlogin2.qq.com/ssl/ptqrscan?k=" + sig;
                System.out.println("[services] QQ scan URL: " + url);
                BitMatrix m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0);
                BufferedImage img = new BufferedImage(m.getWidth() * 3, m.getHeight() * 3, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < img.getWidth(); x++)
                    for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, m.get(x / 3, y / 3) ? 0 : 0xFFFFFF);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                ex.getResponseHeaders().add("Set-Cookie", "qrsig=" + sig + "; Path=/; Domain=ptlogin2.qq.com");
                send(ex, 200, "image/png", png.toByteArray());
            }
            case "/ssl/ptqrscan" -> scan(ex, query.get("k"));
            case "/ssl/ptqrlogin" -> {
                String sig = cookie(cookie, "qrsig");
                Long t = sig == null ? null : pending.get(sig);
                String cb;
                if (sig != null && !String.valueOf(hash(sig, 0)).equals(query.get("ptqrtoken"))) { send(ex, 403, "text/plain", "bad ptqrtoken"); return; }
                if (t == null || System.currentTimeMillis() - t > QR_TTL) cb = "ptuiCB('65','0','','0','二维码已失效。', '')";
                else if (!scanned.contains(sig)) cb = "ptuiCB('66','0','','0','二维码未失效。', '')";
                else cb = "ptuiCB('0','0','https://ssl.ptlogin2.qq.com/check_sig?pttype=1&uin=" + uin + "&ptsigx=" + key("sig" + uin)
                            + "&s_url=https%3A%2F%2Fgraph.qq.com%2Foauth2.0%2Flogin_jump','0','登录成功！', '" + cat.user.nickname + "')";
                send(ex, 200, "application/javascript", cb);
            }
            case "/check_sig" -> {
                if (!key("sig" + uin).equals(query.get("ptsigx")) || !uin.equals(query.get("uin"))) { send(ex, 403, "text/plain", "bad signature"); return; }
                ex.getResponseHeaders().add("Set-Cookie", "pt2gguin=o" + uin + "; Path=/; Domain=qq.com");
                ex.getResponseHeaders().add("Set-Cookie", "pt_oauth_token=" + key("oauth" + uin) + "; Path=/; Domain=graph.qq.com");
                ex.getResponseHeaders().add("Set-Cookie", "p_skey=" + key("skey" + uin) + "; Path=/; Domain=graph.qq.com");
                ex.getResponseHeaders().add("Location", "https://graph.qq.com/oauth2.0/login_jump");
                ex.sendResponseHeaders(302, -1);
            }
            case "/oauth2.0/authorize" -> {
                String who = String.valueOf(cookie(cookie, "p_uin")).replaceFirst("^o", "");
                Map<String, String> f = form(body);
                String redirect = f.get("redirect_uri"), skey = cookie(cookie, "p_skey");
                if (redirect == null || skey == null || !String.valueOf(hash(skey, 5381)).equals(f.get("g_tk")) || !key("oauth" + who).equals(cookie(cookie, "pt_oauth_token")) || !key("skey" + who).equals(skey)) {
                    send(ex, 403, "text/plain", "not signed in");
                    return;
                }
                String code = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                codes.put(code, who);
                ex.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
                ex.sendResponseHeaders(302, -1);
            }
            default -> send(ex, 404, "text/plain", "not found");
        }
    }

    /** Opening a scan URL stands for scanning the QR with the phone app. */
    static void scan(HttpExchange ex, String key) throws IOException {
        Long t = key == null ? null : pending.get(key);
        if (t == null || System.currentTimeMillis() - t > QR_TTL) { send(ex, 404, "text/plain", "unknown or expired code"); return; }
        scanned.add(key);
        send(ex, 200, "text/plain", "scanned: signed in as " + cat.user.nickname);
    }

    // ── helpers ──
    static Map<String, Object> ok(Object data) { return Map.of("code", 0, "data", data); }

    /** The musickey the music login issues for a uin; VIP files are served only with the catalogue user's. */
    static String musicKey(String uin) { return "Q_H_L_" + key("musickey" + uin); }

    /** The catalogue user's VIP cookie line, for login.properties as vipCookieQq=. */
    public static String vipCookie() { return "uin=" + cat.user.qqUin + "; qm_keyst=" + musicKey(cat.user.qqUin); }

    /** The 33-times string hash QQ sign-in checks: ptqrtoken from qrsig (start 0), g_tk from p_skey (start 5381). */
    static long hash(String s, long h) {
        for (int i = 0; i < s.length(); i++) h = (h * 33 + s.charAt(i)) & 0x7FFFFFFF;
        return h;
    }

    static Song byMid(String mid) { return cat.songs.stream().filter(s -> s.mid.equals(mid)).findFirst().orElse(null); }

    /** Keys and tokens the stand-in can check again later: decimal digits only (MusicRoom reads quality prefixes from URLs). */
    static String key(String s) { return Integer.toUnsignedString((s + "|norbevik stand-in").hashCode()); }

    static String cookie(String header, String name) {
        Matcher m = Pattern.compile("(?:^|;)\\s*" + Pattern.quote(name) + "=([^;]*)").matcher(header);
        return m.find() ? m.group(1).trim() : null;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty())
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    static void file(HttpExchange ex, String name) throws IOException {
        send(ex, 200, "application/octet-stream", Files.readAllBytes(DIR.resolve("music").resolve(name)));
    }

    static void json(HttpExchange ex, Object o) throws IOException { send(ex, 200, "application/json; charset=utf-8", new Gson().toJson(o)); }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }
}
