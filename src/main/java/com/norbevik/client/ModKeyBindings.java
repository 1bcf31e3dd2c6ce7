/*
 * Declares eight client key mappings under one shared category and registers each with Fabric's
 * key-mapping helper, storing the returned mapping in the matching static field. The fields stay
 * null until register runs, so callers must read them only after registration.
 */
package com.norbevik.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public class ModKeyBindings {

    /**
     * Every mapping below passes this category, which groups them together in the controls screen
     * under the norbevik_car_audio:music id.
     */
    private static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("norbevik_car_audio", "music"));

    public static KeyMapping globalPlayKey;  // U
    public static KeyMapping songListKey;    // 0
    public static KeyMapping accountKey; // O
    public static KeyMapping configKey;      // 小键盘4
    public static KeyMapping numpadHudKey;   // 小键盘5
    public static KeyMapping numpadPrevKey;  // 小键盘7
    public static KeyMapping numpadPlayPauseKey;  // 小键盘8
    public static KeyMapping numpadNextKey;  // 小键盘9

    public static void register() {
        // The first string is the translation key for the label; the GLFW constant is only the
        // default key, which the player can rebind.
        globalPlayKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.norbevik_car_audio.globalPlay", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, CATEGORY));

        songListKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.norbevik_car_audio.songList", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_0, CATEGORY));

        accountKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.norbevik_car_audio.musicCenter", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, CATEGORY));

        // GLFW_KEY_KP_* are keypad codes, distinct from top-row digit keys such as the GLFW_KEY_0
        // used for songListKey.
        configKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.norbevik_car_audio.config", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_KP_4, CATEGORY));

        numpadHudKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.norbevik_car_audio.numpadHud", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_KP_5, CATEGORY));

        numpadPrevKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.norbevik_car_audio.numpadPrev", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_KP_7, CATEGORY));

        numpadPlayPauseKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.norbevik_car_audio.numpadPlayPause", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_KP_8, CATEGORY));

        numpadNextKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.norbevik_car_audio.numpadNext", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_KP_9, CATEGORY));
    }
}
