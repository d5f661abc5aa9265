/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.world.damagesource;

public class DamageType {
}
