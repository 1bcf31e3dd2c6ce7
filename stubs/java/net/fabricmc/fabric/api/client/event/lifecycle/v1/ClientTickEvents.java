// Stand-in for Fabric's ClientTickEvents: END_CLIENT_TICK, fired every client tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

    public interface EndTick { void onEndTick(Minecraft client); }
}
