/*
 * A screen where the HUD is moved by dragging and resized by scrolling, writing straight into the
 * shared config. The position is stored as a ratio of the free space (screen size minus HUD size),
 * and hudX/hudY turn it back into pixels on every use. A ratio between 0 and 1 therefore keeps the
 * HUD on screen at any window size, as long as it fits. Closing with the button or Esc saves the
 * config and returns to the parent screen.
 */
package com.ixtevan.screen;

import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.hud.IxteVanHud;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * HUD 位置编辑界面
 * 拖动移动 HUD，滚轮缩放；位置按可用空间（屏幕尺寸 - HUD 尺寸）的比例保存
 */
public class HudEditScreen extends Screen {

    private static final float MIN_SCALE = 0.5F;
    private static final float MAX_SCALE = 2.0F;
    private static final float SCALE_STEP = 0.1F;

    private final Screen parent;
    private boolean dragging = false;
    /**
     * Keeps the HUD from jumping under the cursor: during a drag its top-left corner follows the
     * mouse minus this offset.
     */
    private double grabX, grabY; // 按下时鼠标相对 HUD 左上角的偏移

    public HudEditScreen(Screen parent) {
        super(Component.literal("HUD位置编辑"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(Component.literal("完成"), btn -> onClose())
                .bounds(width / 2 - 50, height - 28, 100, 20).build());
    }

    /**
     * For example, a ratio of 0.3 with screen height 240 and HUD height 52 gives y = 0.3 × 188 =
     * 56.
     */
    private int hudX() { return (int)(IxteVanConfig.INSTANCE.hudXRatio * (width - IxteVanHud.getHudWidth(minecraft))); }

    private int hudY() { return (int)(IxteVanConfig.INSTANCE.hudYRatio * (height - IxteVanHud.getHudHeight(minecraft))); }

    private boolean overHud(double mouseX, double mouseY) {
        int x = hudX(), y = hudY();
        return mouseX >= x && mouseX <= x + IxteVanHud.getHudWidth(minecraft)
                && mouseY >= y && mouseY <= y + IxteVanHud.getHudHeight(minecraft);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        super.render(g, mouseX, mouseY, pt);
        IxteVanHud.renderHudForEditScreen(g);

        // 边框
        int x = hudX(), y = hudY();
        int w = IxteVanHud.getHudWidth(minecraft), h = IxteVanHud.getHudHeight(minecraft);
        // Yellow while dragging, grey otherwise.
        int border = dragging ? 0xFFFFFF55 : 0xFFAAAAAA;
        // Four 1-pixel strips drawn just outside the HUD rectangle: top, bottom, left and right.
        g.fill(x - 1, y - 1, x + w + 1, y, border);
        g.fill(x - 1, y + h, x + w + 1, y + h + 1, border);
        g.fill(x - 1, y, x, y + h, border);
        g.fill(x + w, y, x + w + 1, y + h, border);

        String hint = "§7拖动移动 HUD，滚轮缩放 (" + IxteVanConfig.INSTANCE.hudScale + "x)，Esc 或「完成」保存";
        g.drawCenteredString(font, hint, width / 2, 8, 0xFFAAAAAA);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets such as the done button get the click first.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button == 0 && overHud(mouseX, mouseY)) {
            dragging = true;
            grabX = mouseX - hudX();
            grabY = mouseY - hudY();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!dragging) return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        int freeW = width - IxteVanHud.getHudWidth(minecraft);
        int freeH = height - IxteVanHud.getHudHeight(minecraft);
        // For example, free width 297, mouse at 200 and grab offset 20 give 180 / 297 ≈ 0.606. The
        // result is clamped to 0..1, and with no free space the ratio is 0.
        cfg.hudXRatio = freeW > 0 ? (float)Math.max(0, Math.min(1, (mouseX - grabX) / freeW)) : 0F;
        cfg.hudYRatio = freeH > 0 ? (float)Math.max(0, Math.min(1, (mouseY - grabY) / freeH)) : 0F;
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any button ends a drag.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (deltaY == 0 || !overHud(mouseX, mouseY)) return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // Rounding to one decimal keeps repeated 0.1 steps from drifting, so 1.0 + 0.1 is stored
        // as 1.1. The result is then clamped to 0.5..2.0.
        float scale = Math.round((cfg.hudScale + (deltaY > 0 ? SCALE_STEP : -SCALE_STEP)) * 10) / 10F;
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        // 缩放后须仍能完整显示在屏幕内
        if (IxteVanHud.getScaledHudWidth(minecraft, scale) <= width && IxteVanHud.getScaledHudHeight(minecraft, scale) <= height) {
            cfg.hudScale = scale;
        }
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void onClose() {
        // The config is saved before returning to the parent screen.
        IxteVanConfig.save();
        this.minecraft.setScreen(this.parent);
    }
}
