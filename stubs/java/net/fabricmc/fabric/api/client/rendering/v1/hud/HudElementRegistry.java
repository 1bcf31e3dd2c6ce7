// Stand-in for Fabric's HudElementRegistry: HUD elements in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class HudElementRegistry {
    private static final List<HudElement> elements = new CopyOnWriteArrayList<>();

    public static void addFirst(Identifier id, HudElement element) { elements.add(0, element); }

    // host side
    public static List<HudElement> elements() { return elements; }
}
