/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.network.chat;

public record HoverEvent(Action action, Component value) {
    public enum Action { SHOW_TEXT }
}
