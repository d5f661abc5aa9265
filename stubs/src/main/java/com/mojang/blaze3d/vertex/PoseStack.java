/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package com.mojang.blaze3d.vertex;

/** 不做变换，只配对 push/pop。 */
public class PoseStack {
    private int depth;
    public void pushPose() { depth++; }
    public void popPose() { depth--; }
    public void translate(float x, float y, float z) {}
    public void scale(float x, float y, float z) {}
}
