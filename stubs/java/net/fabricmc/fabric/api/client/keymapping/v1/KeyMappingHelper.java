// Stand-in for Fabric's KeyMappingHelper: registers a key mapping (every KeyMapping is live in the stand-in).
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public class KeyMappingHelper {
    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) { return keyMapping; }
}
