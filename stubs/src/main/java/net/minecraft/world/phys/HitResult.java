// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
// A plain HitResult is a miss: the crosshair is on nothing.
package net.minecraft.world.phys;

public class HitResult {
}
