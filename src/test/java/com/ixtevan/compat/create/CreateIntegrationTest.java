/*
 * Drives a host started with the create mod through spawn, ride, move, dismount and stress
 * commands, and checks the exact device.op lines the connected app logs on channel A. The host and
 * app are shared static state, so each step clears the app log before acting and then waits for
 * one expected line. The second test turns the config flag off and restores it in finally, so
 * other tests see it enabled.
 */
package com.ixtevan.compat.create;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtevan.TestHost;
import com.ixtevan.config.IxteVanConfig;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Create 联动经宿主动作（--mods create）到达 APP 替身。 */
class CreateIntegrationTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.start("create");
        TestHost.connectApp(100, 100);
    }

    /**
     * Clearing first means expect and tempOps see only lines caused by these actions, which run in
     * the given order.
     */
    private static void act(String... actions) {
        TestHost.app.lines.clear();
        for (String a : actions) TestHost.run(a);
    }

    private static void expect(String op, long ms) throws InterruptedException {
        // Matches the whole line, so an op with the right strength but a different duration still
        // fails.
        assertNotNull(TestHost.awaitApp(("device.op ch=A " + op)::equals, ms), op);
    }

    /**
     * Counts logged t=4 lines since the last clear; zero after a quiet spell means nothing kept
     * being sent.
     */
    private static long tempOps() {
        return TestHost.app.lines.stream().filter(l -> l.contains(" t=4 ")).count();
    }

    @Test
    void assemblyRideCollisionAndStressReachTheApp() throws Exception {
        // 装配：附近生成机械装置 -> assemblyDuration 脉冲
        act("tp 0 64 0", "spawn contraption c1 2 64 0");
        expect("t=4 v=15 d=800", 2000);
        // 乘坐振动：随速度增长（5 m/s -> 5，20 m/s -> 上限 20）
        act("ride c1", "move c1 0.25 0 0");
        expect("t=4 v=5 d=1200", 3000);
        act("move c1 1 0 0");
        expect("t=4 v=20 d=1200", 2000);
        // 碰撞：乘坐中骤停 -> collisionDuration 脉冲
        act("move c1 0 0 0");
        expect("t=4 v=25 d=1500", 2000);
        // 下车即停止持续输出
        act("move c1 0.5 0 0");
        expect("t=4 v=10 d=1200", 3000);
        act("dismount");
        assertNotNull(TestHost.awaitApp("device.op.clear ch=A"::equals, 1000));
        // Cleared after the clear op, so the 1.5 s quiet check counts only lines sent after
        // dismounting.
        TestHost.app.lines.clear();
        Main.tickFor(1500);
        assertEquals(0, tempOps());
        // 应力过载：重复警告脉冲，关闭后停止
        act("tp 0 64 0", "stress on");
        // Needs at least two identical warning pulses, so the overload warning must repeat rather
        // than fire once.
        assertTrue(TestHost.until(() -> TestHost.app.lines.stream()
                .filter("device.op ch=A t=4 v=8 d=400"::equals).count() >= 2, 4000));
        act("stress off");
        Main.tickFor(1500);
        assertEquals(0, tempOps());
    }

    @Test
    void integrationOffSendsNothing() throws Exception {
        IxteVanConfig.INSTANCE.enableCreateIntegration = false;
        try {
            act("tp 0 64 0", "spawn contraption g1 1 64 0", "ride g1", "move g1 0.5 0 0", "stress on");
            Main.tickFor(2500);
            TestHost.run("move g1 0 0 0");
            // Stopping and removing also happen while disabled, so the collision and removal paths
            // must stay silent too.
            TestHost.run("remove g1");
            Main.tickFor(300);
            assertEquals(0, tempOps());
        } finally {
            IxteVanConfig.INSTANCE.enableCreateIntegration = true;
            // Runs even on failure, so the overload state does not carry into other tests.
            TestHost.run("stress off");
        }
    }
}
