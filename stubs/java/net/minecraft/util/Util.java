// Stand-in for Minecraft's Util: the platform's URL opener prints "[open] url".
package net.minecraft.util;

import standin.game.GameClient;

public class Util {
    public static OS getPlatform() { return OS.LINUX; }

    public enum OS {
        LINUX;

        public void openUri(String uri) { GameClient.print("[open] " + uri); }
    }
}
