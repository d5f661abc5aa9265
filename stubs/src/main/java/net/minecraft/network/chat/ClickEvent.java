/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action { OPEN_URL }
    public String getValue() { return value; }
}
