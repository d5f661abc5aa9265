/*
 * Opens the mod config screen the way a player does and edits its text boxes, found by hint text,
 * through host commands. It checks how choosing a preset, editing a value, lowering the overall
 * max and choosing the Create preset change other boxes, and that 保存 writes config/ixtevan.json.
 * Until 保存 is clicked, IxteVanConfig.INSTANCE keeps its old max strength.
 */
package com.ixtevan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtevan.TestHost;
import dev.isxander.yacl3.config.v2.api.SerialEntry;
import java.nio.file.Path;
import java.util.Arrays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 配置界面（按键 B → 模组配置）：主预设、改值转自定义、最大强度钳制、Create 预设、保存。 */
class ConfigScreenTest {

    @BeforeAll
    static void start() throws Exception { TestHost.start(); }

    /**
     * Returns the text of the first EditBox on the current screen whose hint equals the label;
     * orElseThrow fails the test when no box has that hint.
     */
    static String value(String hint) {
        return Minecraft.getInstance().screen.children().stream()
                .filter(w -> w instanceof EditBox e && e.getHint().getString().equals(hint))
                .map(w -> ((EditBox) w).getValue()).findFirst().orElseThrow();
    }

    /** 宿主的方式打开配置界面：按键 B（下一 tick 打开主菜单）→ 模组配置。 */
    static void openConfig() throws Exception {
        TestHost.run("key B");
        // Waits up to a second for a screen to appear, because the key opens it a tick later; the
        // result is not asserted.
        TestHost.until(() -> Minecraft.getInstance().screen != null, 1000);
        TestHost.run("click 模组配置");
    }

    @Test
    void presetsClampAndSave() throws Exception {
        openConfig();
        // Expects one EditBox per @SerialEntry field of IxteVanConfig, so a saved field that has
        // no box fails here.
        assertEquals(Arrays.stream(IxteVanConfig.class.getFields()).filter(f -> f.isAnnotationPresent(SerialEntry.class)).count(),
                Minecraft.getInstance().screen.children().stream().filter(w -> w instanceof EditBox).count());

        TestHost.run("type 主预设 中等刺激 (上限80)");
        assertEquals("中等刺激 (上限80)", value("主预设"));
        assertEquals("80", value("A通道上限"));
        assertEquals("70", value("爆炸A强度"));
        assertEquals("30", value("攻击A强度")); // 主预设不改攻击强度
        TestHost.run("type 火焰A强度 33");
        // Editing any one value after choosing a preset switches the preset box to 自定义.
        assertEquals("自定义", value("主预设"));

        // Lowering the max to 50 clamps the channel limits and the explosion value of 70 down to
        // 50, but leaves fire at 33 because it is already below.
        TestHost.run("type 最大强度 50");
        assertEquals("50", value("B通道上限"));
        assertEquals("50", value("爆炸A强度"));
        assertEquals("33", value("火焰A强度"));

        // The Create preset turns the integration on, and its collision max follows the main max,
        // here 50.
        TestHost.run("type Create预设 中等 (上限同主预设)");
        assertEquals("true", value("启用Create联动"));
        assertEquals("25", value("碰撞A强度"));
        assertEquals("50", value("碰撞最大强度"));
        TestHost.run("type Create预设 关闭");
        assertEquals("false", value("启用Create联动"));

        // Still 40: typed values stay on the screen until 保存 is clicked.
        assertEquals(40, IxteVanConfig.INSTANCE.maxStrength);
        TestHost.run("click 保存");
        String json = TestHost.read(Path.of("config", "ixtevan.json"));
        // The saved JSON is checked by substring, so the key format, with a space after each
        // colon, matters.
        assertTrue(json.contains("\"maxStrength\": 50") && json.contains("\"selectedPreset\": \"custom\"")
                && json.contains("\"fireStrengthA\": 33") && json.contains("\"enableCreateIntegration\": false"), json);
    }
}
