/*
 * Keeps the HUD color choice, music volume and HUD opacity in static fields. They are loaded once
 * from a properties file under the given directory, and the whole set is written back on every
 * accepted setter call. The three color arrays are parallel: one index picks the display name, the
 * hex string stored on disk and the RGB value used for drawing. init must run before any setter,
 * because save resolves the file through the path that init sets.
 */
package com.norbevik.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class ModConfig {
    private static final String FILE_NAME = "config.properties";
    private static Path configPath;
    private static Properties props = new Properties();

    /**
     * Order matters: entry i here must match COLOR_HEX[i] and COLOR_RGB[i], since selectedIndex
     * indexes all three arrays.
     */
    public static final String[] COLOR_NAMES = {
        "Light Yellow", "Warm White", "Amber", "Soft Cyan",
        "Soft Green", "Soft Pink", "Mint Cyan", "Mace Purple",
        "Red", "Blue", "Orange", "Lavender",
        "Coral", "Teal", "Gold", "Ice Blue"
    };

    public static final String[] COLOR_HEX = {
        "FFFFAA", "FFDDAA", "FFCC77", "AADDFF",
        "AAFFAA", "FFAADD", "AAFFCC", "BB55FF",
        "FF5555", "5588FF", "FF8844", "CCAAFF",
        "FF7788", "44CCBB", "FFCC44", "88DDFF"
    };

    public static final int[] COLOR_RGB = {
        0xFFFFAA, 0xFFDDAA, 0xFFCC77, 0xAADDFF,
        0xAAFFAA, 0xFFAADD, 0xAAFFCC, 0xBB55FF,
        0xFF5555, 0x5588FF, 0xFF8844, 0xCCAAFF,
        0xFF7788, 0x44CCBB, 0xFFCC44, 0x88DDFF
    };

    /**
     * Index into the color arrays; stays 0 (Light Yellow) when the file is missing or its hudColor
     * matches no entry.
     */
    private static int selectedIndex = 0;
    /**
     * Volatile, so a read on another thread sees the latest write; opacity has no such guarantee.
     */
    private static volatile double volume = 0.5;      // 0.0 - 1.0
    private static double opacity = 0.8;       // 0.0 - 1.0

    public static void init(Path configDir) {
        configPath = configDir.resolve(FILE_NAME);
        load();
    }

    private static void load() {
        if (!Files.exists(configPath)) return;
        try (InputStream in = Files.newInputStream(configPath)) {
            // Keeps every key from the file in props, so save later writes them back along with
            // the three it sets.
            props.load(in);
            String hex = props.getProperty("hudColor", "FFFFAA").trim().toUpperCase();
            for (int i = 0; i < COLOR_HEX.length; i++) {
                if (COLOR_HEX[i].equals(hex)) { selectedIndex = i; break; }
            }
            String volStr = props.getProperty("volume", "0.5").trim();
            // A value that fails to parse throws into the empty catch, leaving that field and any
            // later ones at their previous values; e.g. volume=abc keeps the color read above but
            // skips opacity.
            volume = Double.parseDouble(volStr);
            if (volume < 0) volume = 0; if (volume > 1) volume = 1;
            String opStr = props.getProperty("opacity", "0.8").trim();
            opacity = Double.parseDouble(opStr);
            if (opacity < 0) opacity = 0; if (opacity > 1) opacity = 1;
        } catch (Exception ignored) {}
    }

    private static void save() {
        try {
            Files.createDirectories(configPath.getParent());
            try (OutputStream out = Files.newOutputStream(configPath)) {
                props.setProperty("hudColor", COLOR_HEX[selectedIndex]);
                props.setProperty("volume", String.valueOf(volume));
                props.setProperty("opacity", String.valueOf(opacity));
                props.store(out, "Norbevik Car Audio Config");
            }
        } catch (IOException ignored) {}
    }

    public static int  getHudColor()       { return COLOR_RGB[selectedIndex]; }
    public static int  getSelectedIndex()   { return selectedIndex; }
    public static void setSelectedIndex(int i) {
        // Out-of-range indexes are ignored and nothing is written.
        if (i >= 0 && i < COLOR_HEX.length) { selectedIndex = i; save(); }
    }

    public static double getVolume() { return volume; }
    public static void setVolume(double v) {
        if (v >= 0 && v <= 1) { volume = v; save(); }
    }

    public static double getOpacity() { return opacity; }
    public static void setOpacity(double v) {
        if (v >= 0 && v <= 1) { opacity = v; save(); }
    }

    public static String getHexDisplay() { return "#" + COLOR_HEX[selectedIndex]; }
}
