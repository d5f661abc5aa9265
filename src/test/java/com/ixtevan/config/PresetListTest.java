/*
 * Exercises the export and import preset screens reached from the config screen, and applying a
 * built-in preset straight to the config. A row is picked by moving the mouse to its computed
 * center and then clicking a button, so list order and row geometry matter. Preset files under
 * config/ixtevan-presets are checked against what the screens show and against the saved config
 * JSON.
 */
package com.ixtevan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtevan.TestHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 配置界面的导出/导入预设：导出、删除、未选中时导入、导入到打开的配置界面后保存；内置预设直接应用。 */
class PresetListTest {

    @BeforeAll
    static void start() throws Exception { TestHost.start(); }

    /** 列表行（每行 22 像素，从 y=36 开始）的中点。 */
    static int rowY(String name) {
        // Only rows named mine or custom_ count. The center is 36 + 22/2 = 47, plus 22 per row, so
        // the second row is at 69. A name that is not listed gives index -1, so y=25.
        List<String> rows = Main.screenText().stream().filter(t -> t.equals("mine") || t.startsWith("custom_")).toList();
        return 47 + 22 * rows.indexOf(name);
    }

    @Test
    void exportDeleteImport() throws Exception {
        Path dir = Path.of("config", "ixtevan-presets");
        ConfigScreenTest.openConfig();
        TestHost.run("click 导出预设");
        TestHost.run("click 导出当前配置");
        Path exported;
        // The first listed entry is taken, so the directory must hold only the exported file at
        // this point.
        try (Stream<Path> files = Files.list(dir)) { exported = files.findFirst().orElseThrow(); }
        String name = exported.getFileName().toString().replace(".json", "");
        // An export is named custom_ followed by digits, and the list must show that name.
        assertTrue(name.matches("custom_\\d+"), name);
        assertTrue(Main.screenText().contains(name));

        // A second preset with max 66 and fire A 33 is written straight to disk; 刷新列表 makes the
        // screen read it.
        StrengthPreset mine = StrengthPreset.createFromConfig("mine", 66);
        mine.fireStrengthA = 33;
        StrengthPreset.savePresetFile(mine);
        TestHost.run("click 刷新列表");
        TestHost.run("mouse 150 " + rowY(name));
        TestHost.run("click 删除选中");
        // Deleting the selected row removes its file.
        assertFalse(Files.exists(exported));
        TestHost.run("click 返回");

        TestHost.run("click 导入预设");
        TestHost.run("click 导入选中预设");
        // Importing with nothing selected only posts a chat hint.
        assertTrue(TestHost.chat().stream().anyMatch(m -> m.contains("请先选择一个预设")));
        TestHost.run("mouse 150 " + rowY("mine"));
        TestHost.run("click 导入选中预设");
        assertTrue(TestHost.chat().stream().anyMatch(m -> m.contains("配置已同步更新")));
        assertEquals("66", ConfigScreenTest.value("最大强度"));
        // The import fills the open config screen, and the live config stays 40 until 保存 is
        // clicked.
        assertEquals(40, IxteVanConfig.INSTANCE.maxStrength);
        TestHost.run("click 保存");
        String json = TestHost.read(Path.of("config", "ixtevan.json"));
        assertTrue(json.contains("\"maxStrength\": 66") && json.contains("\"fireStrengthA\": 33"), json);
    }

    @Test
    void builtInPresetAppliedToConfigKeepsTheOtherDefaults() {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // The values checked below are settings the first built-in preset must leave as they were.
        StrengthPreset.getBuiltInPresets().get(0).applyToConfig();
        assertEquals(30, cfg.attackStrengthA);
        assertEquals(15, cfg.blockBreakStrengthB);
        assertTrue(cfg.enableCreateIntegration && cfg.enableAeronauticsIntegration);
        assertEquals(25, cfg.collisionStrengthA);
    }
}
