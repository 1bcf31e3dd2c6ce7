/*
 * Mirrors this client's playback to others through chat commands and replays such commands
 * locally. While the static active flag is on, the on* hooks read the current position from the
 * audio manager and send tagged text for play, pause, resume or stop. handle parses that same text
 * back into audio manager calls. The format runs in both directions, so the strings built for send
 * and the parsing in handle must change together.
 */
package com.norbevik.client;

import com.norbevik.client.player.UnifiedAudioManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class CoListen {
    /**
     * Prefix on every outgoing command; handle skips exactly this many characters without checking
     * what they are.
     */
    public static final String TAG = "\u266a : ";
    private static boolean active = false;
    /**
     * Last send time and text, used by send to drop an identical command repeated within 500 ms.
     */
    private static long lastBroadcast = 0;
    private static String lastMsg = "";

    public static boolean isActive() { return active; }
    public static void setActive(boolean v) { active = v; }

    /**
     * The final stop still goes out even though active is now false, because send itself never
     * checks the flag.
     */
    public static void toggle() {
        active = !active;
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) p.sendSystemMessage(Component.literal(active ? "\u00A7a[] " : "\u00A77[] "));
        if (!active) send("stop");
    }

    public static void onPlay() {
        if (!active) return;
        long pos = UnifiedAudioManager.getPositionMs();
        String path = resolvePath();
        // Only songs backed by a cache file resolve to a path; anything else is never announced.
        if (path == null) return;
        send("play " + path + " | pos=" + pos);
    }

    public static void onPause() {
        if (!active) return;
        long pos = UnifiedAudioManager.getPositionMs();
        send("pause | pos=" + pos);
    }

    public static void onResume() {
        if (!active) return;
        long pos = UnifiedAudioManager.getPositionMs();
        send("resume | pos=" + pos);
    }

    public static void onStop() {
        if (!active) return;
        send("stop");
    }

    private static void send(String msg) {
        long now = System.currentTimeMillis();
        // Duplicates are judged on the full text, positions included: pause at pos=1000 sent twice
        // 200 ms apart goes out once, while pos=1000 then pos=1050 both go out.
        if (now - lastBroadcast < 500 && msg.equals(lastMsg)) return;
        lastBroadcast = now;
        lastMsg = msg;
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) {
            p.connection.send(new net.minecraft.network.protocol.game.ServerboundChatCommandPacket(TAG + msg));
        }
    }

    private static String resolvePath() {
        String name = UnifiedAudioManager.getCurrentSongName();
        if (name == null || name.isEmpty()) return null;
        int ci = UnifiedAudioManager.getCacheIndex();
        java.util.List<String> cfs = UnifiedAudioManager.getCacheFiles();
        if (ci >= 0 && ci < cfs.size()) {
            java.io.File f = new java.io.File(cfs.get(ci));
            String fn = f.getName();
            // Drops the last extension, so a cache file named abc.mp3 becomes the path cache abc.
            return "cache " + fn.replaceFirst("\\.\\w+$", "");
        }
        return null;
    }

    public static void handle(String msg) {
        try {
            // Example: play cache abc | pos=1500 after the prefix gives path cache abc and
            // position 1500. A malformed number or a message shorter than the prefix lands in the
            // catch below and is only printed.
            String cmd = msg.substring(TAG.length()).trim();
            if (cmd.startsWith("play ")) {
                String rest = cmd.substring(5);
                String[] parts = rest.split(" \\| pos=");
                String path = parts[0];
                long pos = parts.length > 1 ? Long.parseLong(parts[1]) : 0;
                executePlay(path, pos);
            } else if (cmd.startsWith("pause")) {
                UnifiedAudioManager.autoPause();
            } else if (cmd.startsWith("resume")) {
                String rest = cmd.substring(6);
                long pos = 0;
                if (rest.startsWith(" | pos=")) pos = Long.parseLong(rest.substring(7));
                // Only a positive position while paused moves playback: the seek position is
                // stored and the player stopped before play(). Otherwise play() is called as is.
                if (pos > 0 && UnifiedAudioManager.isPaused()) { UnifiedAudioManager.setSeekPositionMs(pos); UnifiedAudioManager.stop(); }
                UnifiedAudioManager.play();
            } else if (cmd.equals("stop")) {
                UnifiedAudioManager.stop();
            }
        } catch (Exception e) {
            System.out.println("[CoListen] parse error: " + e.getMessage());
        }
    }

    private static void executePlay(String path, long pos) {
        if (path.startsWith("cache ")) {
            String key = path.substring(6).replaceFirst("\\.\\w+$", "");
            java.io.File cacheDir = new java.io.File(Minecraft.getInstance().gameDirectory, "norbevik_car_audio/cache");
            // Looks in the game directory's norbevik_car_audio/cache folder for key.mp3 or
            // key.flac. A missing folder gives null and nothing plays. If both files exist, which
            // one is taken depends on listing order.
            java.io.File[] files = cacheDir.listFiles((d, n) ->
                    n.equals(key + ".mp3") || n.equals(key + ".flac"));
            if (files != null && files.length > 0) {
                String name = com.norbevik.client.service.CacheMeta.getName(key);
                if (name == null) name = files[0].getName().replaceFirst("\\.\\w+$", "");
                long dur = com.norbevik.client.service.CacheMeta.getDuration(key);
                UnifiedAudioManager.setSeekPositionMs(pos);
                UnifiedAudioManager.playFile(files[0].getAbsolutePath(), name, dur);
            }
        }
    }
}
