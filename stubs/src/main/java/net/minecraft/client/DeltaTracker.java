/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = ignored -> 1.0f;
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
