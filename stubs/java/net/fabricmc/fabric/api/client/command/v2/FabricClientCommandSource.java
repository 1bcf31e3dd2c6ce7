// Stand-in for Fabric's FabricClientCommandSource: the source of client commands (the mod calls nothing on it).
package net.fabricmc.fabric.api.client.command.v2;

public interface FabricClientCommandSource {
}
