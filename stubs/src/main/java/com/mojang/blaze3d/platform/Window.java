/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package com.mojang.blaze3d.platform;

public class Window {
    private final int guiScaledWidth, guiScaledHeight;
    public Window(int w, int h) { guiScaledWidth = w; guiScaledHeight = h; }
    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int getGuiScaledHeight() { return guiScaledHeight; }
}
