// Stand-in for Minecraft's DeltaTracker: the frame's partial tick (unused by the mod).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};
}
