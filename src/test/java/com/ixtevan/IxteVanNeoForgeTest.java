/*
 * Ordered tests that share one host started with a single optional mod id. They check that a
 * default config is written, that the key and the command open the main menu, and that its buttons
 * follow the connection state. They also check that the optional-mod tip lists only missing mods
 * and that the debug and testport commands report server and port state. The order matters: test 5
 * expects the connection made in test 4, and all tests share one chat log.
 */
package com.ixtevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtevan.compat.ModPresenceHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.screen.MainMenuScreen;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** 模组启动、主菜单、/dglab 命令与可选前置提示，按宿主加载模组的方式运行。 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IxteVanNeoForgeTest {
    private static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // Only this id is loaded, so the tip and the menu are expected to name the other optional
        // mods as missing.
        TestHost.start("create");
    }

    /**
     * Button labels of the current screen, in child order.
     */
    private static List<String> labels() {
        return mc.screen.children().stream().map(w -> w.getMessage().getString()).toList();
    }

    @Test @Order(1)
    void configWrittenWithDefaultsAndModsChecked() throws Exception {
        // The freshly written config carries the default maxStrength of 40.
        assertTrue(TestHost.read(Path.of("config/ixtevan.json")).contains("\"maxStrength\": 40"));
        assertTrue(ModPresenceHelper.isCreateLoaded());
        assertFalse(ModPresenceHelper.isAeronauticsFunctional());
    }

    @Test @Order(2)
    void tipNamesMissingModsAfterTwoSeconds() throws Exception {
        // Waits up to 4 s of ticking for the chat tip.
        String tip = TestHost.awaitChat(l -> l.contains("未检测到可选前置"), 4000);
        assertNotNull(tip);
        // The tip names the three absent mods but not the loaded one.
        assertTrue(tip.contains("航空学") && tip.contains("Sable") && tip.contains("🌊 深海") && !tip.contains("机械动力"));
    }

    @Test @Order(3)
    void keyAndCommandOpenTheMainMenu() throws Exception {
        TestHost.run("key B");
        // One tick lets the key press take effect before the screen is checked.
        Main.tick();
        assertInstanceOf(MainMenuScreen.class, mc.screen);
        // The screen is closed first, so the assertion below proves the command opened it.
        mc.setScreen(null);
        TestHost.run("/ixtevan");
        assertInstanceOf(MainMenuScreen.class, mc.screen);
    }

    @Test @Order(4)
    void mainMenuButtonsStateAndTip() throws Exception {
        mc.setScreen(new MainMenuScreen(null));
        assertEquals(List.of("扫码连接", "模组配置", "HUD位置编辑", "返回游戏"), labels());
        List<String> text = Main.screenText();
        assertTrue(text.contains("未连接"));
        assertTrue(text.stream().anyMatch(t -> t.contains("✈ 航空学  ◆ Sable  🌊 深海") && !t.contains("机械动力")));

        TestHost.connectApp(40, 40);
        TestHost.run("key B");
        Main.tick();
        assertEquals(List.of("断开连接", "模组配置", "HUD位置编辑", "返回游戏"), labels());
        assertTrue(Main.screenText().containsAll(List.of("已连接", "A:0/40", "B:0/40")));
        TestHost.run("click 返回游戏");
        assertEquals(null, mc.screen);
    }

    @Test @Order(5)
    void debugShowsServerStateQrAndLog() throws Exception {
        TestHost.chat().clear();
        TestHost.run("/dglab debug");
        String all = String.join("\n", TestHost.chat());
        assertTrue(all.contains("Server running: true") && all.contains("State: CONNECTED"));
        // The QR content carries the URL-encoded websocket address on the loopback IP that
        // TestHost.start set.
        assertTrue(all.contains("QR: https://dungeon-lab.cn/s/?v=1&action=socket&url=ws%3A%2F%2F127.0.0.1"));
        assertTrue(all.contains("Manual IP: 127.0.0.1") && all.contains("Log entries: "));
    }

    @Test @Order(6)
    void testPortFreeOrBlocked() throws Exception {
        // Port 0 lets the system pick a free port. The socket stays open so testport must report
        // it blocked; once the try block closes it, the same port is expected to be available.
        try (ServerSocket held = new ServerSocket(0)) {
            IxteVanConfig.INSTANCE.serverPort = held.getLocalPort();
            TestHost.run("/dglab testport");
            assertTrue(TestHost.chat().stream().anyMatch(l -> l.startsWith("§cPort " + held.getLocalPort() + " is BLOCKED")));
        }
        TestHost.run("/dglab testport");
        assertTrue(TestHost.chat().contains("§aPort " + IxteVanConfig.INSTANCE.serverPort + " is available"));
    }
}
