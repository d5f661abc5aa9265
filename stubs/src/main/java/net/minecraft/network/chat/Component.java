/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.network.chat;

public interface Component {
    String getString();
    Style getStyle();

    static MutableComponent literal(String text) { return new MutableComponent(text); }
}
