// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
package net.minecraft.commands;

/**
 * This carries no registry lookups, unlike the game's.
 */
public class CommandBuildContext {
}
