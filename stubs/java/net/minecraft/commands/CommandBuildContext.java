// Stand-in for Minecraft's CommandBuildContext: the registry access handed to command registration (unused).
package net.minecraft.commands;

public interface CommandBuildContext {
}
