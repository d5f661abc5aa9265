package com.ixtevan;

import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DeviceManager;
import dglab.AppStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * 测试用：按宿主替身的方式启动模组（每个测试类一个 JVM、一份全新配置），可连接 APP 替身。
 */
public final class TestHost {
    /**
     * Set by connectApp; awaitApp and the tests read its lines.
     */
    public static AppStandIn app;

    private TestHost() {}

    public static void start(String... mods) throws Exception {
        Path config = Path.of("config");
        if (Files.exists(config)) {
            try (Stream<Path> files = Files.walk(config)) {
                // Files.walk lists a directory before its contents, so the reverse order deletes
                // files before the directories that hold them.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Main.start(mods);
        // A fixed manual IP makes the QR content point at the loopback address.
        IxteVanConfig.INSTANCE.manualIp = "127.0.0.1";
    }

    /** 启动服务器，APP 替身按二维码连接（V4），直到 CONNECTED 且收到上限。 */
    public static AppStandIn connectApp(int limitA, int limitB) throws Exception {
        DeviceManager dm = DeviceManager.getInstance();
        dm.connect();
        // The QR content is read only after the server is running. A timeout here is not reported;
        // the code just carries on.
        until(dm::isServerRunning, 5000);
        app = AppStandIn.connect(dm.getQrCodeContent(), false, limitA, limitB);
        // until's result is ignored, so the 5 s timeout does not fail this call by itself.
        until(() -> dm.getState() == ConnectionState.CONNECTED && dm.isAppLimitReceived(), 5000);
        Main.tickFor(100);
        app.lines.clear();
        return app;
    }

    public static void run(String action) { Main.run(action); }

    /** 一边 tick 一边等待条件成立。 */
    public static boolean until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each 50 ms slice of ticks; false is returned once
            // the deadline has passed.
            if (System.currentTimeMillis() > end) return false;
            Main.tickFor(50);
        }
        return true;
    }

    /** 一边 tick 一边等待 APP 替身打印出某一行。 */
    public static String awaitApp(Predicate<String> test, long timeoutMs) throws InterruptedException {
        // The one-element array lets the lambda keep the match; it stays null if none appears
        // before the timeout.
        String[] found = {null};
        until(() -> (found[0] = app.lines.stream().filter(test).findFirst().orElse(null)) != null, timeoutMs);
        return found[0];
    }

    public static List<String> chat() { return Minecraft.getInstance().player.chat; }

    /** 满足条件的聊天消息，等待至多 timeoutMs。 */
    public static String awaitChat(Predicate<String> test, long timeoutMs) throws InterruptedException {
        String[] found = {null};
        until(() -> (found[0] = chat().stream().filter(test).findFirst().orElse(null)) != null, timeoutMs);
        return found[0];
    }

    public static String read(Path file) throws IOException { return Files.readString(file); }
}
