/*
 * Checks how DeviceManager shapes requested A and B strengths before they reach the app: sync
 * mode, channel mode, per-channel limits, limits the app reports, max and min strength, and how a
 * pulse window treats a rise or a fall. The manager and config are shared singletons that each
 * test changes in place, so every assertion depends on settings left by the lines before it.
 * Results are read from the device.op lines the connected app logs.
 */
package com.ixtevan.device;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtevan.TestHost;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.config.IxteVanConfig.ChannelMode;
import java.util.List;
import org.junit.jupiter.api.*;

/** DeviceManager 的输出规则，看 APP 替身实际收到的 device.op。 */
class OutputRulesTest {
    static final DeviceManager dm = DeviceManager.getInstance();
    static IxteVanConfig cfg;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
        cfg = IxteVanConfig.INSTANCE;
        TestHost.connectApp(40, 40);
    }

    static void fresh() throws Exception {
        // Resets output, then idles 200 ms so any ops from the reset arrive before the clear,
        // which leaves the log empty.
        dm.resetOutputState();
        TestHost.until(() -> false, 200);
        TestHost.app.lines.clear();
    }

    /** 发一个短脉冲，返回 A、B 两通道收到的 t/v（"4:20"、"7:0"）。 */
    static String[] pulse(int a, int b) throws Exception {
        fresh();
        dm.sendPulse(a, b, 600);
        // Waits for two device.op lines, one per channel; if one never comes, op returns "-" for
        // that channel.
        TestHost.until(() -> TestHost.app.lines.stream().filter(l -> l.startsWith("device.op ")).count() >= 2, 2000);
        return new String[] {op("A"), op("B")};
    }

    static String op(String ch) {
        // Keeps the first op for the channel and cuts it to t:v, so "device.op ch=A t=4 v=30
        // d=600" becomes "4:30".
        return TestHost.app.lines.stream().filter(l -> l.startsWith("device.op ch=" + ch + " "))
                .map(l -> l.replaceAll(".* t=(\\d+) v=(\\d+).*", "$1:$2")).findFirst().orElse("-");
    }

    @Test
    void syncModeAndLimits() throws Exception {
        cfg.syncABChannels = true;
        // With sync on, both channels get the larger of 30 and 10.
        assertArrayEquals(new String[] {"4:30", "4:30"}, pulse(30, 10), "同步取较大值");

        cfg.syncABChannels = false;
        cfg.channelMode = ChannelMode.ONLY_A;
        // The channel left out still gets a line, 7:0, rather than nothing.
        assertArrayEquals(new String[] {"4:30", "7:0"}, pulse(30, 20), "仅 A：B 归零");
        cfg.channelMode = ChannelMode.ONLY_B;
        assertArrayEquals(new String[] {"7:0", "4:20"}, pulse(30, 20), "仅 B：A 归零");

        cfg.channelMode = ChannelMode.BOTH;
        cfg.channelLimitA = 25;
        // The app now reports a B limit of 15, and the wait makes sure the manager has it before
        // the pulse.
        TestHost.app.limits(40, 15);
        TestHost.until(() -> dm.getAppLimitB() == 15, 2000);
        // 35 is cut to the A channel limit of 25 and to the app's B limit of 15.
        assertArrayEquals(new String[] {"4:25", "4:15"}, pulse(35, 35), "通道上限与 APP 上限");
        cfg.syncABChannels = true;
        // With sync on, both channels take the smaller effective limit, min(25, 15) = 15.
        assertArrayEquals(new String[] {"4:15", "4:15"}, pulse(35, 35), "同步时两通道共用较小的有效上限");
        cfg.syncABChannels = false;
        cfg.maxStrength = 12;
        // maxStrength 12 is below both limits, so both channels get 12.
        assertArrayEquals(new String[] {"4:12", "4:12"}, pulse(35, 35), "最大强度");
        cfg.minStrength = 8;
        // minStrength 8 lifts 3 up to 8 but leaves 0 at zero, which goes out as 7:0.
        assertArrayEquals(new String[] {"4:8", "7:0"}, pulse(3, 0), "最小强度抬升非零值");
    }

    @Test
    void raiseInsideWindowIsResentFallIsHeld() throws Exception {
        cfg.syncABChannels = false;
        cfg.channelMode = ChannelMode.BOTH;
        cfg.channelLimitA = cfg.channelLimitB = cfg.maxStrength = 40;
        cfg.minStrength = 0;
        TestHost.app.limits(40, 40);
        fresh();
        dm.updateStrength(10, 10);
        // updateStrength with no pulse window open sends a duration of 100.
        assertNotNull(TestHost.awaitApp(l -> l.equals("device.op ch=A t=4 v=10 d=100"), 2000), "无脉冲窗口时最短 100ms");
        fresh();
        dm.sendPulse(10, 10, 6000);
        assertNotNull(TestHost.awaitApp(l -> l.equals("device.op ch=B t=4 v=10 d=6000"), 2000));
        TestHost.app.lines.clear();

        // A lower request inside the 6000 ms window sends nothing for 300 ms, so the earlier 10 is
        // held.
        dm.sendPulse(5, 5, 6000);
        TestHost.until(() -> false, 300);
        assertEquals(List.of(), TestHost.app.lines, "下降保持");

        // A rises to 20 and is resent with the window's remaining time, which is under 6000; B,
        // asked for 5, is resent at its held 10.
        dm.sendPulse(20, 5, 6000);
        String a = TestHost.awaitApp(l -> l.startsWith("device.op ch=A t=4 v=20 d="), 2000);
        assertNotNull(a);
        assertTrue(Integer.parseInt(a.replaceAll(".*d=", "")) < 6000, "剩余窗口内重发");
        assertNotNull(TestHost.awaitApp(l -> l.startsWith("device.op ch=B t=4 v=10 "), 2000), "B 保持原值");
        assertFalse(TestHost.app.lines.stream().anyMatch(l -> l.startsWith("device.op.clear")), "窗口内不清波形");
    }
}
