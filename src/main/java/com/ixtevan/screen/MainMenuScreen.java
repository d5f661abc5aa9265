/*
 * Builds the mod's main menu: a two-by-two grid of buttons and a title area that is redrawn every
 * frame. The buttons lead to connecting (or disconnecting), the config screen, the HUD editor, and
 * back. init picks the buttons once from the DeviceManager singleton's state. render polls the
 * same singleton every frame for the status dot and the A/B strengths, and checks
 * ModPresenceHelper for missing optional mods. tick only advances a counter that times the pulse
 * and blink colours.
 */
package com.ixtevan.screen;

import com.ixtevan.compat.ModPresenceHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DeviceManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MainMenuScreen extends Screen {

    /**
     * Restored by onClose, and handed on when the disconnect button rebuilds this menu, so the way
     * back survives the rebuild.
     */
    private final Screen parent;
    /**
     * Restarts at zero whenever the menu is rebuilt, since it belongs to each new instance.
     */
    private int tickCount = 0;

    public MainMenuScreen(Screen parent) {
        super(Component.literal("郊狼电机联动模组"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        int cy = this.height / 2;
        int btnW = 150, btnH = 20, gap = 8, vGap = 6;
        // Two 150-wide columns split by an 8-pixel gap around the centre: the left column starts
        // at cx - 154 and the right at cx + 4.
        int btnStartY = cy + 10;

        DeviceManager dm = DeviceManager.getInstance();
        // State is read only here, so the first button reflects the connection when init ran,
        // while render shows the live state.
        boolean isConnected = dm.getState() == ConnectionState.CONNECTED;

        if (isConnected) {
            addRenderableWidget(Button.builder(Component.literal("断开连接"), btn -> {
                dm.disconnect();
                // A fresh instance re-runs init, so this slot then shows the connect button
                // instead.
                this.minecraft.setScreen(new MainMenuScreen(this.parent));
            }).bounds(cx - btnW - gap / 2, btnStartY, btnW, btnH).build());
        } else {
            addRenderableWidget(Button.builder(Component.literal("扫码连接"), btn -> {
                this.minecraft.setScreen(new QrCodeScreen(this));
            }).bounds(cx - btnW - gap / 2, btnStartY, btnW, btnH).build());
        }

        addRenderableWidget(Button.builder(Component.literal("模组配置"), btn -> {
            this.minecraft.setScreen(IxteVanConfig.createConfigScreen(this));
        }).bounds(cx + gap / 2, btnStartY, btnW, btnH).build());

        // The second row sits one button height plus a 6-pixel gap below the first.
        int row2Y = btnStartY + btnH + vGap;
        addRenderableWidget(Button.builder(Component.literal("HUD位置编辑"), btn -> {
            this.minecraft.setScreen(new HudEditScreen(this));
        }).bounds(cx - btnW - gap / 2, row2Y, btnW, btnH).build());

        addRenderableWidget(Button.builder(Component.literal("返回游戏"), btn -> {
            this.onClose();
        }).bounds(cx + gap / 2, row2Y, btnW, btnH).build());
    }

    /**
     * Colours each character by how far its left edge lies across the whole string width, so the
     * last character stays just short of the final colour stop; a zero width gives t = 0, the
     * first colour.
     */
    private void drawGradientString(GuiGraphics graphics, String text, int startX, int y, int[] colors) {
        int x = startX;
        int totalWidth = font.width(text);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int charW = font.width(String.valueOf(c));
            float t = totalWidth > 0 ? (float)(x - startX) / totalWidth : 0.0F;
            int color = interpolateColors(colors, t);
            graphics.drawString(font, String.valueOf(c), x, y, color, false);
            x += charW;
        }
    }

    /**
     * Maps t onto evenly spaced stops and blends each ARGB channel linearly between the two stops
     * around it. With three stops each segment is 0.5. For t = 0.75, idx is 1 and localT is 0.5,
     * which lands halfway between the second and third colours. For t = 1, idx is clamped to 1 so
     * that idx + 1 stays in range, and localT is 1, which gives the last colour.
     */
    private int interpolateColors(int[] colors, float t) {
        if (colors.length == 1) return colors[0];
        t = Math.max(0f, Math.min(1f, t));
        float segment = 1f / (colors.length - 1);
        int idx = Math.min((int)(t / segment), colors.length - 2);
        float localT = (t - idx * segment) / segment;
        int c1 = colors[idx];
        int c2 = colors[idx + 1];
        int a1 = (c1 >> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = (c2 >> 24) & 0xFF, r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        int a = (int)(a1 + (a2 - a1) * localT);
        int r = (int)(r1 + (r2 - r1) * localT);
        int g = (int)(g1 + (g2 - g1) * localT);
        int b = (int)(b1 + (b2 - b1) * localT);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    public void tick() {
        super.tick();
        tickCount++;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        int cy = this.height / 2;

        String title = "§k§l§r§l郊狼电机联动模组§r§k§l";
        g.drawCenteredString(font, title, cx, cy - 58, 0xFFEE88FF);

        String machText = "\u2699 机械动力";
        String aeroText = "航空学联动 ✈";
        String sepText = " · ";
        String sub = machText + sepText + aeroText;
        int subW = font.width(sub);
        int subX = cx - subW / 2;
        int subY = cy - 44;
        int[] subtitleColors = {0xFFFFCC44, 0xFFFF77AA, 0xFF44EEFF};
        drawGradientString(g, sub, subX, subY, subtitleColors);

        int lineW = 100, lineY = cy - 34;
        for (int i = 0; i < lineW; i++) {
            float t = (float)i / lineW;
            // Red peaks at 0xFF in the middle (t = 0.5) and falls to 0xAA at both ends, while
            // green runs 0x44 to 0x66 and blue 0xFF to 0x88 from left to right; each column is a
            // 1x1 fill.
            int r = (int)(0xAA + 0x55 * (1 - Math.abs(t - 0.5) * 2));
            int gc = (int)(0x44 * (1 - t) + 0x66 * t);
            int b = (int)(0xFF * (1 - t) + 0x88 * t);
            g.fill(cx - lineW / 2 + i, lineY, cx - lineW / 2 + i + 1, lineY + 1, 0xFF000000 | (r << 16) | (gc << 8) | b);
        }

        int panelW = 200, panelH = 26;
        int panelX = cx - panelW / 2;
        int panelY = cy - 24;
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0x80000000);
        int border = 0xFFAA44FF;
        g.fill(panelX, panelY, panelX + panelW, panelY + 1, border);
        g.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, border);
        g.fill(panelX, panelY, panelX + 1, panelY + panelH, border);
        g.fill(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, border);

        DeviceManager dm = DeviceManager.getInstance();
        ConnectionState state = dm.getState();
        int dotX = panelX + 10, dotY = panelY + 9;
        int dotColor; String stateText;
        switch (state) {
            case CONNECTED:
                // Green swings between about 0x55 and 0xFF, one full sine cycle taking roughly 63
                // ticks (2π / 0.1); red and blue stay zero.
                int pv = (int)(0xAA + 0x55 * Math.sin(tickCount * 0.1));
                dotColor = 0xFF000000 | (pv << 8); stateText = "已连接"; break;
            case CONNECTING: case RECONNECTING:
                // Switches between two yellows every 10 ticks.
                dotColor = (tickCount % 20 < 10) ? 0xFFCCCC00 : 0xFF888800; stateText = "等待连接..."; break;
            default:
                dotColor = 0xFF666666; stateText = "未连接"; break;
        }
        g.fill(dotX, dotY, dotX + 8, dotY + 8, dotColor);
        int textX = dotX + 14;
        g.drawString(font, stateText, textX, dotY, 0xFFFFFFFF, false);
        // Steps past the label plus 8 pixels so the strength readouts follow it on the same line.
        textX += font.width(stateText) + 8;

        if (state == ConnectionState.CONNECTED) {
            // Each channel shows its current strength over its effective limit, for example
            // A:20/100.
            int sA = dm.getStrengthA(), sB = dm.getStrengthB();
            int lA = dm.getEffectiveLimitA(), lB = dm.getEffectiveLimitB();
            g.drawString(font, "A:" + sA + "/" + lA, textX, dotY, 0xFFF0A040, false);
            textX += font.width("A:" + sA + "/" + lA) + 6;
            g.drawString(font, "B:" + sB + "/" + lB, textX, dotY, 0xFF40D0D0, false);
        }

        // The hint block below appears only when at least one optional mod is not loaded.
        List<String> missingMods = new ArrayList<>();
        if (!ModPresenceHelper.isCreateLoaded()) missingMods.add("\u2699 机械动力");
        if (!ModPresenceHelper.isAeronauticsLoaded()) missingMods.add("\u2708 航空学");
        if (!ModPresenceHelper.isSableLoaded()) missingMods.add("\u25c6 Sable");
        if (!ModPresenceHelper.isDeepSeasLoaded()) missingMods.add("\uD83C\uDF0A 深海");
        if (!missingMods.isEmpty()) {
            int tipY = height - 44;
            // Both hint lines use the brighter colour for 30 of every 40 ticks.
            int tipColor = tickCount % 40 < 30 ? 0xFFFFAA00 : 0xFFCC7700;
            String tipHeader = "\u2139 未安装可选前置:";
            g.drawString(font, tipHeader, cx - font.width(tipHeader) / 2, tipY, tipColor, false);
            String modText = String.join("  ", missingMods);
            int modColor = tickCount % 40 < 30 ? 0xFFDDDD44 : 0xFF999933;
            g.drawString(font, modText, cx - font.width(modText) / 2, tipY + 12, modColor, false);
            boolean aeroOk = ModPresenceHelper.isAeronauticsLoaded(), sableOk = ModPresenceHelper.isSableLoaded();
            // The third line names the aeronautics plus Sable pairing if either of those two is
            // missing, and otherwise shows a general hint.
            String subTip = (!aeroOk || !sableOk) ? "航空学联动需航空学+Sable" : "安装后可获得更多联动效果";
            g.drawString(font, subTip, cx - font.width(subTip) / 2, tipY + 24, 0xFF888866, false);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void onClose() { this.minecraft.setScreen(this.parent); }
}
