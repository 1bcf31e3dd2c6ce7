// Stand-in for Minecraft's KeyMapping: counts presses of its key; consumeClick takes one.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final String name;
    private final int key;
    private final Category category;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    public synchronized boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    // host side: a key pressed while no screen is open clicks every mapping bound to it
    public static void click(int key) {
        for (KeyMapping k : ALL) if (k.key == key) synchronized (k) { k.clicks++; }
    }

    public record Category(Identifier id) {}
}
