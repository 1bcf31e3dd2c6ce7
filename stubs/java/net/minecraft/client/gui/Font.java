// Stand-in for Minecraft's Font: fixed width, 6 GUI pixels per character, § codes take none.
package net.minecraft.client.gui;

public class Font {
    public int width(String s) { return strip(s).length() * 6; }

    // host side: text without § formatting codes
    public static String strip(String s) { return s.replaceAll("§.?", ""); }
}
