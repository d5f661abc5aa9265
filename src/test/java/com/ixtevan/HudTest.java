/*
 * Checks the HUD text in every style and layout combination by posting a render event and joining
 * the text that the GUI stub collected. It compares three states: disconnected with default
 * limits, connected with the per-channel limits set before connecting, and A-only mode, where
 * channel B is gone from the text.
 */
package com.ixtevan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.config.IxteVanConfig.HudLayout;
import com.ixtevan.config.IxteVanConfig.HudStyle;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HUD 文字（未连接/已连接、四种样式、两种布局、仅 A 通道）。 */
class HudTest {

    @BeforeAll
    static void start() throws Exception { TestHost.start(); }

    /** 宿主每帧绘制的 HUD 文字，去掉空格与冒号，使各样式可比。 */
    private static String hud() {
        GuiGraphics g = new GuiGraphics();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g, DeltaTracker.ONE));
        // Removes whitespace and colons so that styles differing only in spacing or separators
        // compare equal.
        return String.join("", g.texts).replaceAll("[\\s:]", "");
    }

    private static void expectForEveryStyle(String expected) throws Exception {
        for (HudStyle style : HudStyle.values()) {
            for (HudLayout layout : HudLayout.values()) {
                IxteVanConfig.INSTANCE.hudStyle = style;
                IxteVanConfig.INSTANCE.hudLayout = layout;
                // Retried while ticking for up to 2 s; on failure the message shows the style, the
                // layout and the last text.
                assertTrue(TestHost.until(() -> hud().equals(expected), 2000), style + " " + layout + ": " + hud());
            }
        }
    }

    @Test
    void hudShowsStateAndChannelsInEveryStyleAndLayout() throws Exception {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // Channels are unsynced so the two limits can differ.
        cfg.syncABChannels = false;
        cfg.channelLimitA = 30;
        cfg.channelLimitB = 25;
        // Before connecting, both channels are expected to show 40, not the configured 30 and 25.
        expectForEveryStyle("郊狼✗未连接A0/40B0/40");
        TestHost.connectApp(100, 100);
        expectForEveryStyle("郊狼✓已连接A0/30B0/25");
        cfg.channelMode = IxteVanConfig.ChannelMode.ONLY_A;
        expectForEveryStyle("郊狼✓已连接A0/30");
    }
}
