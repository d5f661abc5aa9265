/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package com.mojang.blaze3d.vertex;

/** 不做变换。 */
public class PoseStack {
    public void pushPose() {}
    public void popPose() {}
    public void translate(float x, float y, float z) {}
    public void scale(float x, float y, float z) {}
}
