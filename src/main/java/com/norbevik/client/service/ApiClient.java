/*
 * The package's plain HTTP calls: sends the given headers (and a UTF-8 body for post) and returns
 * the reply body as text. Any status other than 200 throws an IOException naming it.
 */
package com.norbevik.client.service;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ApiClient {

    public static String get(String url, Map<String, String> headers) throws IOException {
        return send("GET", url, null, headers);
    }

    public static String post(String url, String body, Map<String, String> headers) throws IOException {
        return send("POST", url, body, headers);
    }

    private static String send(String method, String url, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        try {
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally { conn.disconnect(); }
    }
}
