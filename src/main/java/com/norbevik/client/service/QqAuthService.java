/*
 * Runs an account QR login on one daemon worker thread. fetchQr downloads the QR image and stores
 * the qrsig cookie; pollQr is then called repeatedly with that stored value until the scan is
 * confirmed. On confirmation, doAuth trades the returned cookies for an OAuth code, trades that
 * code for music credentials, and hands those to LoginManager. qrSig is the only shared state:
 * fetchQr must succeed before pollQr, or polling returns FAILED. Because all tasks share one
 * single-thread pool, a poll submitted after a fetch always runs after it.
 */
package com.norbevik.client.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QqAuthService {
    /**
     * pollQr yields only WAITING, EXPIRED, DONE or FAILED.
     */
    public enum Stage { IDLE, QR_READY, WAITING, AUTHORIZING, DONE, FAILED, EXPIRED }

    private static final String APP_ID = "YOUR_QQ_APP_ID";
    private static final String THIRD_ID = "YOUR_QQ_THIRD_PARTY_APP_ID";
    private static final String QR_API = "https://xui.ptlogin2.qq.com/ssl/ptqrshow";
    private static final String POLL_API = "https://xui.ptlogin2.qq.com/ssl/ptqrlogin";
    private static final String AUTH_API = "https://graph.qq.com/oauth2.0/authorize";
    private static final String LOGIN_API = "https://u6.y.qq.com/cgi-bin/musicu.fcg";
    private static final String REDIR = "https://y.qq.com/wk_v17/common_login.html?type=QQ&&redirect=";
    /**
     * Reads the ptuiCB(...) callback text: group 1 is the status code, and groups 2 and 3 are the
     * third and fifth quoted arguments, the two candidate check URLs; the second and fourth
     * arguments are skipped.
     */
    private static final Pattern CB_REG = Pattern.compile("ptuiCB\\('(\\d+)','[^']*','([^']*)','[^']*','([^']*)'");
    /**
     * Takes the code query value from the redirect Location, up to the next ampersand.
     */
    private static final Pattern CD_REG = Pattern.compile("code=([^&]+)");

    /**
     * Written by fetchQr and read by pollQr. It stays null until a reply carries qrsig, and an
     * older value is kept if a later fetch finds none.
     */
    private static volatile String qrSig;
    /**
     * One daemon thread serialises all login requests, so fetch and poll never overlap and the
     * thread does not keep the JVM alive.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "norbevik-qq-login"); t.setDaemon(true); return t;
    });

    public static CompletableFuture<byte[]> fetchQr() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The QR image and the qrsig cookie come from the same response, so headers are
                // scanned before the body is read.
                String u = QR_API + "?appid=" + APP_ID + "&e=2&l=M&s=3&d=72&v=4&t=0.787&daid=383&pt_3rd_aid=" + THIRD_ID + "&u1=" + URLEncoder.encode("https://graph.qq.com/oauth2.0/login_jump", "UTF-8");
                HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
                conn.setConnectTimeout(15000); conn.connect();
                String sig = null;
                for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                        // Stops at the first qrsig found in any Set-Cookie value.
                        for (String v : entry.getValue()) { String s = findCookie(v, "qrsig"); if (s != null) { sig = s; break; } }
                    }
                    if (sig != null) break;
                }
                if (sig != null) qrSig = sig;
                // Any failure, including an error status that makes getInputStream throw, is
                // wrapped in RuntimeException, so the future completes exceptionally rather than
                // with null.
                byte[] img = conn.getInputStream().readAllBytes(); conn.disconnect(); return img;
            } catch (Exception e) { throw new RuntimeException(e); }
        }, POOL);
    }

    public static CompletableFuture<Stage> pollQr() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Without a prior successful fetchQr there is nothing to poll.
                if (qrSig == null) return Stage.FAILED;
                // The ptqrtoken in the query is derived from qrSig by hash, and the same qrsig is
                // also sent as a cookie, so both must come from one fetch.
                long token = hash(qrSig);
                String u = POLL_API + "?u1=" + URLEncoder.encode("https://graph.qq.com/oauth2.0/login_jump", "UTF-8") + "&ptqrtoken=" + token + "&ptredirect=0&h=1&t=1&g=1&from_ui=1&ptlang=2052&js_ver=25072815&js_type=1&login_sig=&pt_uistyle=40&aid=" + APP_ID + "&daid=383&pt_3rd_aid=" + THIRD_ID;
                HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
                conn.setRequestProperty("Cookie", "qrsig=" + qrSig);
                String body = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8); conn.disconnect();
                // A body without a recognisable callback counts as still waiting, not as a
                // failure.
                Matcher m = CB_REG.matcher(body); if (!m.find()) return Stage.WAITING;
                String code = m.group(1);
                // Status 65 maps to EXPIRED and 0 to confirmed; every other status is treated as
                // WAITING.
                if ("65".equals(code)) return Stage.EXPIRED; if (!"0".equals(code)) return Stage.WAITING;
                // Prefers the first URL group and falls back to the second when it is blank.
                String checkUrl = m.group(2); if (checkUrl == null || checkUrl.isBlank()) checkUrl = m.group(3);
                // doAuth runs inside this same pool task, so the whole exchange finishes before
                // the next queued poll starts.
                return doAuth(checkUrl);
            } catch (Exception e) { return Stage.FAILED; }
        }, POOL);
    }

    private static Stage doAuth(String checkUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(checkUrl).openConnection();
            // Redirects are not followed, so the Set-Cookie headers of this exact response are
            // read; getHeaderFields sends the request.
            conn.setInstanceFollowRedirects(false);
            String uin = null, token = null, skey = null;
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                    for (String v : entry.getValue()) {
                        // Each cookie keeps its first occurrence, and all three are required or
                        // the login fails.
                        if (uin == null) uin = findCookie(v, "pt2gguin");
                        if (token == null) token = findCookie(v, "pt_oauth_token");
                        if (skey == null) skey = findCookie(v, "p_skey");
                    }
                }
            }
            conn.disconnect();
            if (uin == null || token == null || skey == null) return Stage.FAILED;

            // g_tk is derived from p_skey by gtk and sent with the authorize form.
            long gtk = gtk(skey);
            StringBuilder form = new StringBuilder();
            // Values are URL-encoded, so REDIR is escaped whole; the empty switch value still
            // yields "switch=".
            for (String[] f : new String[][]{{"response_type","code"},{"client_id",THIRD_ID},{"redirect_uri",REDIR},{"scope","get_user_info"},{"state","y_new.top.pop.logout"},{"switch",""},{"from_ptlogin","1"},{"src","1"},{"update_auth","1"},{"openapi","1010"},{"g_tk",String.valueOf(gtk)},{"auth_time",String.valueOf(System.currentTimeMillis()/1000)}}) {
                if (form.length()>0) form.append('&'); form.append(f[0]).append('=').append(URLEncoder.encode(f[1],"UTF-8"));
            }
            HttpURLConnection authConn = (HttpURLConnection) new URL(AUTH_API).openConnection();
            // Without following redirects, the authorization code stays readable in this
            // response's Location header.
            authConn.setRequestMethod("POST"); authConn.setInstanceFollowRedirects(false); authConn.setDoOutput(true);
            authConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            // pt2gguin from the check response is sent back under the name p_uin.
            authConn.setRequestProperty("Cookie","p_uin=" + uin + "; pt_oauth_token=" + token + "; p_skey=" + skey);
            try (OutputStream os = authConn.getOutputStream()) { os.write(form.toString().getBytes(StandardCharsets.UTF_8)); }
            String loc = authConn.getHeaderField("Location"); authConn.disconnect();
            if (loc == null) return Stage.FAILED;
            Matcher m = CD_REG.matcher(loc);
            if (!m.find()) return Stage.FAILED;
            String code = m.group(1);

            JsonObject comm = new JsonObject();
            comm.addProperty("_channelid","208");
            comm.addProperty("_os_version","6.2.9200-2");
            comm.addProperty("authst","");
            comm.addProperty("ct","19");
            comm.addProperty("cv","2121");
            comm.addProperty("guid","");
            comm.addProperty("patch","118");
            comm.addProperty("tmeAppID","qqmusic");
            comm.addProperty("tmeLoginType",2);
            comm.addProperty("uin",uin);

            JsonObject param = new JsonObject();
            // THIRD_ID must be numeric here; a parse failure ends in FAILED through the catch.
            param.addProperty("appid", Integer.parseInt(THIRD_ID));
            param.addProperty("code",code);
            param.addProperty("deviceName","minecraft");
            param.addProperty("forceRefreshToken",0);
            param.addProperty("onlyNeedAccessToken",0);

            JsonObject req = new JsonObject();
            req.addProperty("method","Login");
            req.addProperty("module","music.login.LoginServer");
            req.add("param",param);

            JsonObject root = new JsonObject();
            root.add("comm",comm);
            // The request is keyed by module.method, and the reply is looked up under the same
            // key.
            root.add("music.login.LoginServer.Login",req);

            String resp = rawPost(LOGIN_API + "?pcachetime=" + (System.currentTimeMillis()/1000), root.toString());
            JsonObject j = JsonParser.parseString(resp).getAsJsonObject();
            JsonObject data = j.getAsJsonObject("music.login.LoginServer.Login");
            // A missing code field throws and also ends in FAILED.
            if (data == null || data.get("code").getAsInt() != 0) return Stage.FAILED;
            JsonObject d = data.getAsJsonObject("data");
            // A missing musicid or musickey becomes an empty string instead of failing.
            String mid = jsonStr(d,"musicid"), mkey = jsonStr(d,"musickey");
            long expire = d.has("keyExpiresIn") ? d.get("keyExpiresIn").getAsLong() : 0;
            long ctime = d.has("musickeyCreateTime") ? d.get("musickeyCreateTime").getAsLong() : System.currentTimeMillis()/1000;
            // Credentials are stored as a cookie string of uin and qm_keyst, with musicid also
            // passed as the account id.
            LoginManager.setLogin("qq",
                    "uin=" + mid + "; qm_keyst=" + mkey,
                    mid);
            return Stage.DONE;
        } catch (Exception e) { return Stage.FAILED; }
    }

    private static String findCookie(String raw, String name) {
        // Pattern.quote keeps any special characters in the name literal; the value runs up to the
        // next semicolon, and null means the cookie is absent.
        Matcher m = Pattern.compile(Pattern.quote(name) + "=([^;]+)").matcher(raw);
        return m.find() ? m.group(1) : null;
    }

    // ptqrtoken，由 qrsig 计算
    private static long hash(String s) { long h = 0; for (int i=0;i<s.length();i++) { h = (h<<5)+s.charAt(i)+h; h&=0x7FFFFFFF; } return h; }
    // g_tk，由 p_skey 计算
    private static long gtk(String s) { long h=5381; for (int i=0;i<s.length();i++) { h += (h<<5)+s.charAt(i); h&=0x7FFFFFFF; } return h; }

    /**
     * Posts a JSON body and returns the response text; an error status makes getInputStream throw,
     * which doAuth's catch turns into FAILED. Only the connect timeout is set.
     */
    private static String rawPost(String url, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST"); conn.setDoOutput(true); conn.setConnectTimeout(15000);
        conn.setRequestProperty("Content-Type","application/json; charset=utf-8");
        conn.setRequestProperty("User-Agent","Mozilla/5.0");
        try (OutputStream os = conn.getOutputStream()) { os.write(json.getBytes(StandardCharsets.UTF_8)); }
        String r = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        conn.disconnect(); return r;
    }

    /**
     * Returns the member as a string, or an empty string when it is absent; a JSON null member
     * throws in getAsString.
     */
    private static String jsonStr(JsonObject j, String k) { return j.has(k)?j.get(k).getAsString():""; }
}
