/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Extends AbstractWidget directly, whereas Minecraft's Button extends AbstractButton; the builder
 * keeps only bounds and has no tooltip or narration.
 */
public class Button extends AbstractWidget {
    public interface OnPress { void onPress(Button button); }

    private final OnPress onPress;

    protected Button(int x, int y, int w, int h, Component message, OnPress onPress) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public void onPress() { onPress.onPress(this); }
    @Override public void onClick(double mx, double my) { onPress(); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            return this;
        }

        public Button build() { return new Button(x, y, width, height, message, onPress); }
    }
}
