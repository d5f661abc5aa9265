/*
 * Drives the HUD editing screen through the test host as a player would: key B opens the menu,
 * then a click opens the editor, followed by drags, scrolls and Esc. One test checks that the
 * dragged position and new scale reach the saved JSON file. The other checks that position ratios
 * clamp to 0..1 and that the scale stops where the HUD would overflow the screen and at its
 * minimum.
 */
package com.ixtevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.screen.HudEditScreen;
import com.ixtevan.screen.MainMenuScreen;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HUD 位置编辑（拖动、滚轮缩放、保存），按宿主方式打开：key B → HUD位置编辑。 */
class HudEditScreenTest {

    @BeforeAll
    static void start() throws Exception { TestHost.start(); }

    private static void open() throws Exception {
        TestHost.run("key B");
        // Ticks for up to 2 s until a screen is open.
        TestHost.until(() -> Minecraft.getInstance().screen != null, 2000);
        TestHost.run("click HUD位置编辑");
        assertInstanceOf(HudEditScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void dragAndScrollAreSavedOnClose() throws Exception {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        cfg.hudLayout = IxteVanConfig.HudLayout.VERTICAL;
        cfg.hudXRatio = 0f;
        cfg.hudYRatio = 0.3f;
        cfg.hudScale = 1f;
        open();
        // BAR 竖排 130x52，位于 (0, 0.3 * (240 - 52)) = (0, 56)；屏幕 427x240
        TestHost.run("drag 20 70 200 150");
        // The point (210, 160) lies inside the moved HUD, so one step raises the scale from 1.0 to
        // 1.1.
        TestHost.run("scroll 210 160 1");
        // Esc saves and returns to the main menu, so the file read below holds the new values.
        TestHost.run("esc");
        assertInstanceOf(MainMenuScreen.class, Minecraft.getInstance().screen);
        JsonObject json = JsonParser.parseString(TestHost.read(Path.of("config/ixtevan.json"))).getAsJsonObject();
        assertEquals(180f / (427 - 130), json.get("hudXRatio").getAsFloat(), 1e-4);
        assertEquals(136f / (240 - 52), json.get("hudYRatio").getAsFloat(), 1e-4);
        assertEquals(1.1f, json.get("hudScale").getAsFloat(), 1e-4);
        TestHost.run("esc");
    }

    @Test
    void hudStaysOnScreenAndScaleWithinBounds() throws Exception {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        cfg.hudLayout = IxteVanConfig.HudLayout.HORIZONTAL; // 260x28
        cfg.hudXRatio = cfg.hudYRatio = 0f;
        cfg.hudScale = 1f;
        open();
        TestHost.run("scroll 300 200 1"); // 不在 HUD 上
        assertEquals(1f, cfg.hudScale);
        for (int i = 0; i < 10; i++) TestHost.run("scroll 5 5 1");
        // At 1.6 the width is 416, which still fits the 427-wide screen, so the ten steps stop
        // there.
        assertEquals(1.6f, cfg.hudScale, 1e-4); // 260 * 1.7 > 427
        // Dragging far right and above the screen clamps the ratios to x 1 and y 0.
        TestHost.run("drag 5 5 1000 -50");
        assertEquals(1f, cfg.hudXRatio);
        assertEquals(0f, cfg.hudYRatio);
        // Aimed at the HUD's new top-right spot. Going from 1.6 down to the 0.5 floor takes 11
        // steps, so the remaining steps are ignored.
        for (int i = 0; i < 20; i++) TestHost.run("scroll 420 5 -1");
        assertEquals(0.5f, cfg.hudScale, 1e-4);
        TestHost.run("esc");
    }
}
