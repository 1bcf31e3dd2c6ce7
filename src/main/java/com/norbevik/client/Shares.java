package com.norbevik.client;

/**
 * Parses Norbevik share messages from chat.
 *
 * Format:
 *   [NORBEVIK] {platform} {id} | {displayName} - {artist} | {durationMs}
 */
public class Shares {

    public static final String TAG = "[NORBEVIK] ";

    /**
     * Build a share message from song info.
     */
    public static String format(String platform, String platformId,
                                 String displayName, String artist, long durationMs) {
        return TAG + platform + " " + platformId
             + " | " + displayName
             + (artist.isEmpty() ? "" : " - " + artist)
             + " | " + durationMs;
    }

    /**
     * Parse all fields from a share message.
     * @return [platform, platformId, displayName, artist, durationStr] or null
     */
    public static String[] parseFull(String chatText) {
        int idx = chatText.indexOf(TAG);
        if (idx < 0) return null;
        String rest = chatText.substring(idx + TAG.length());
        String[] parts = rest.split(" \\| ", 4);
        if (parts.length < 2) return null;

        String[] r = new String[5];
        String[] platId = parts[0].split(" ", 2);
        r[0] = platId[0];
        r[1] = platId.length > 1 ? platId[1] : "";
        int dash = parts[1].lastIndexOf(" - ");  // 歌名自身可含 " - "，歌手在最后一段
        r[2] = dash >= 0 ? parts[1].substring(0, dash) : parts[1];
        r[3] = dash >= 0 ? parts[1].substring(dash + 3) : "";
        r[4] = parts.length > 2 ? parts[2] : "0";
        return r;
    }

    public static boolean isShare(String chatText) {
        return chatText.contains(TAG);
    }
}
