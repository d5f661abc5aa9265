package com.ixtevan.compat.aeronautics;

import static com.ixtevan.TestHost.app;
import static com.ixtevan.TestHost.awaitApp;
import static com.ixtevan.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtevan.TestHost;
import com.ixtevan.compat.ModPresenceHelper;
import com.ixtevan.config.IxteVanConfig;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 乘坐 Sable 载具的飞行反馈，螺旋桨装置离开时的结构/坠毁脉冲。 */
class AeronauticsIntegrationTest {
    /**
     * Captures the strength value v from channel A lines of type 4.
     */
    private static final Pattern OP_A = Pattern.compile("device\\.op ch=A t=4 v=(\\d+).*");

    @BeforeAll
    static void start() throws Exception {
        TestHost.start("create", "aeronautics", "sable");
        // With the contraption integration off, any output seen comes from the flight integration
        // alone.
        IxteVanConfig.INSTANCE.enableCreateIntegration = false; // 只看航空学联动
        TestHost.connectApp(100, 100);
    }

    /** 移除留下的装置，下车并空转到锁定的子世界失效（120 tick）。 */
    @BeforeEach
    void landed() throws Exception {
        Minecraft.getInstance().player.stopRiding();
        Minecraft.getInstance().level.entities().clear();
        // 130 ticks exceeds the 120 given in the comment above.
        ticks(130);
        Main.tickFor(300);
        app.lines.clear();
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) Main.tick();
    }

    /** 等 APP 收齐后，A 通道出现过的最大强度。 */
    private static int maxA() throws Exception {
        Main.tickFor(300);
        int max = 0;
        for (String l : app.lines) {
            Matcher m = OP_A.matcher(l);
            if (m.matches()) max = Math.max(max, Integer.parseInt(m.group(1)));
        }
        return max;
    }

    @Test
    void movingCraftGivesSpeedFeedbackAndItsRemovalTheCrashPulse() throws Exception {
        run("spawn propeller p1 0 64 0");
        run("ride p1");
        run("move p1 0.5 0 0");
        // Doubling the movement per tick doubles the strength from 5 to 10, each sent with a 1200
        // ms beat.
        assertNotNull(awaitApp(l -> l.equals("device.op ch=A t=4 v=5 d=1200"), 3000), app.lines.toString());
        run("move p1 1.0 0 0");
        assertNotNull(awaitApp(l -> l.equals("device.op ch=A t=4 v=10 d=1200"), 3000), app.lines.toString());
        app.lines.clear();
        run("remove p1");
        // Removing the craft is expected to give a 400 ms pulse at 18, followed by a 1500 ms pulse
        // at 40.
        assertNotNull(awaitApp(l -> l.equals("device.op ch=A t=4 v=18 d=400"), 2000), app.lines.toString());
        assertNotNull(awaitApp(l -> l.equals("device.op ch=A t=4 v=40 d=1500"), 2000), app.lines.toString());
    }

    @Test
    void sharpSpeedDropGivesCollisionButNotRightAfterASuddenRise() throws Exception {
        run("spawn contraption c1 0 64 0");
        run("ride c1");
        ticks(3);
        // 静止中突然升到 20 m/s，两 tick 后停下：仍在抑制窗口内，不算碰撞
        run("move c1 1.0 0 0");
        ticks(2);
        run("move c1 0 0 0");
        ticks(10);
        int afterSpike = maxA();
        // Output is present, but below 20, so no collision-sized component was added.
        assertTrue(afterSpike > 0 && afterSpike < 20, "spike " + app.lines);
        // 稳定 20 m/s 后急停：碰撞分量
        run("move c1 1.0 0 0");
        ticks(20);
        run("move c1 0 0 0");
        ticks(3);
        // After 20 ticks at constant speed, the sudden stop is expected to push A to at least 30.
        assertTrue(maxA() >= 30, "stop " + app.lines);
    }

    @Test
    void nothingWhenTheIntegrationIsOffOrSableMissing() throws Exception {
        IxteVanConfig.INSTANCE.enableAeronauticsIntegration = false;
        fly("g1");
        IxteVanConfig.INSTANCE.enableAeronauticsIntegration = true;
        // Simulates one required mod missing by narrowing the loaded list; the presence cache is
        // cleared so the change is seen. Both are restored below.
        ModList.setLoaded(List.of("ixtevan", "create", "aeronautics"));
        ModPresenceHelper.resetCache();
        fly("g2");
        ModList.setLoaded(List.of("ixtevan", "create", "aeronautics", "sable"));
        ModPresenceHelper.resetCache();
        // Neither flight is expected to have produced any channel A output.
        assertTrue(maxA() == 0, app.lines.toString());
    }

    private static void fly(String id) throws Exception {
        run("spawn propeller " + id + " 0 64 0");
        run("ride " + id);
        run("move " + id + " 1.0 0.2 0");
        run("thrust " + id + " 1 100");
        Main.tickFor(1000);
        run("move " + id + " 0 0 0");
        Main.tickFor(200);
        run("remove " + id);
    }
}
