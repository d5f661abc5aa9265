/*
 * Fires game events through host commands and the NeoForge event bus and checks the ops the
 * connected app receives for damage by category, stacking, death, low health and hunger, attack
 * and block clicks, pause and creative mode, and logout. Before each test, settle returns the
 * player to full health and food and waits until the manager has no strength and no active pulse.
 * After each test, the config is reloaded, so any change a test makes ends with that test. @Order
 * keeps logout last, since it stops the server and leaves no player for later tests.
 */
package com.ixtevan.event;

import static com.ixtevan.event.GameEventHandler.DamageCategory.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixtevan.TestHost;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.DeviceManager;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.*;

/** 游戏事件经 GameEventHandler 驱动 APP 替身（登出最后）。 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameEventHandlerTest {
    static final DeviceManager dm = DeviceManager.getInstance();
    static IxteVanConfig cfg() { return IxteVanConfig.INSTANCE; }

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
        TestHost.connectApp(40, 40);
    }

    /** 回到满血满饥饿、无输出，清空 APP 记录。 */
    @BeforeEach
    void before() throws Exception { settle(); }

    static void settle() throws Exception {
        // resume undoes a pause and survival undoes creative, either of which an earlier test may
        // leave.
        for (String a : new String[]{"resume", "gamemode survival", "heal 20", "food 20"}) TestHost.run(a);
        Main.tick();
        // Allows up to 20 s for low health or hunger output to wind down after healing.
        assertTrue(TestHost.until(() -> dm.getStrengthA() == 0 && !dm.isPulseActive(), 20000));
        TestHost.app.lines.clear();
    }

    /**
     * Reloading from the config file undoes every field a test changed.
     */
    @AfterEach
    void restoreConfig() { IxteVanConfig.load(); }

    /** 受伤后 APP 收到的 A 通道脉冲行（B 通道须相同）。 */
    static String hit(String type, double amount) throws Exception {
        TestHost.run("hurt " + type + " " + amount);
        // Takes the first A pulse and then needs an identical B line within 500 ms, so both
        // channels must carry the same strength and duration.
        String a = TestHost.awaitApp(l -> l.startsWith("device.op ch=A t=4"), 2000);
        assertNotNull(a, type);
        assertNotNull(TestHost.awaitApp(l -> l.equals(a.replace("ch=A", "ch=B")), 500), a);
        settle();
        // Returns only the tail, for example "v=24 d=600".
        return a.substring("device.op ch=A t=4 ".length());
    }

    static boolean noPulse(long ms) throws Exception {
        // Ticks the client for ms, then is true only when no t=4 line is in the log.
        Main.tickFor(ms);
        return TestHost.app.lines.stream().noneMatch(l -> l.contains("t=4"));
    }

    @Test @Order(1)
    void damageByKindWithFallbackAndClamp() throws Exception {
        cfg().enableLowHealthFeedback = false;
        // Each kind hit for 5 has its own strength and duration; generic maps 5 damage to v=5.
        Map<String, String> kinds = Map.of("fall", "v=24 d=600", "arrow", "v=20 d=500", "on_fire", "v=16 d=400",
                "wither", "v=8 d=300", "magic", "v=18 d=500", "explosion", "v=28 d=800", "drown", "v=12 d=400",
                "cactus", "v=10 d=300", "generic", "v=5 d=500");
        // Map.of gives no set order, but settle after every hit makes the order irrelevant.
        for (var k : kinds.entrySet()) assertEquals(k.getValue(), hit(k.getKey(), 5), k.getKey());
        cfg().enableFallFeedback = false;
        assertEquals("v=5 d=500", hit("fall", 5));          // 关闭的类别走通用：5 × 1
        cfg().damageMultiplierA = 10;
        cfg().damageMaxStrength = 30;
        // 5 × 10 = 50 is cut to damageMaxStrength 30.
        assertEquals("v=30 d=500", hit("generic", 5));      // 通用上限
        // 0.1 × 10 = 1, yet 2 arrives.
        assertEquals("v=2 d=500", hit("generic", 0.1));     // 通用下限
    }

    @Test @Order(2)
    void kindTable() {
        Map<String, GameEventHandler.DamageCategory> table = Map.ofEntries(
                Map.entry("arrow", PROJECTILE), Map.entry("on_fire", FIRE), Map.entry("hot_floor", FIRE),
                Map.entry("explosion", EXPLOSION), Map.entry("fall", FALL), Map.entry("stalagmite", FALL),
                Map.entry("drown", DROWN), Map.entry("freeze", ENVIRONMENTAL), Map.entry("lightning_bolt", ENVIRONMENTAL),
                Map.entry("wither", DOT), Map.entry("magic", MAGIC), Map.entry("indirect_magic", MAGIC),
                Map.entry("thorns", MAGIC), Map.entry("dragon_breath", MAGIC), Map.entry("sonic_boom", MAGIC),
                Map.entry("cactus", ENVIRONMENTAL), Map.entry("sweet_berry_bush", ENVIRONMENTAL),
                Map.entry("out_of_world", ENVIRONMENTAL), Map.entry("starve", ENVIRONMENTAL), Map.entry("in_wall", ENVIRONMENTAL),
                Map.entry("fly_into_wall", ENVIRONMENTAL), Map.entry("dry_out", ENVIRONMENTAL), Map.entry("generic", GENERAL));
        // Builds a DamageSource from each vanilla damage type key and checks which category it
        // falls in.
        table.forEach((id, cat) -> assertEquals(cat, GameEventHandler.categorizeDamage(new DamageSource(DamageTypes.key(id))), id));
        // A null source falls back to GENERAL.
        assertEquals(GENERAL, GameEventHandler.categorizeDamage(null));
    }

    @Test @Order(3)
    void stackingWithinWindowCappedAtMax() throws Exception {
        cfg().enableLowHealthFeedback = false;
        cfg().dotPulseDuration = cfg().explosionPulseDuration = 3000;  // 窗口够长，慢机器上也在窗口内叠加
        String[] expect = {"v=8 ", "v=16 ", "v=40 "};  // 8, 8+8, 16+28 → 上限 40
        String[] hits = {"wither", "wither", "explosion"};
        for (int i = 0; i < 3; i++) {
            TestHost.run("hurt " + hits[i] + " 1");
            String v = expect[i];
            // Only the strength is matched, since the duration after stacking is not checked.
            assertNotNull(TestHost.awaitApp(l -> l.startsWith("device.op ch=A t=4 " + v), 2000), v);
        }
    }

    @Test @Order(4)
    void deathPulse() throws Exception {
        // Lethal damage of 30 gives the death pulse, 40 for 2000 ms, not a scaled damage pulse.
        assertEquals("v=40 d=2000", hit("generic", 30));
    }

    @Test @Order(5)
    void lowHealthAndHungerGrowThenStopTwoSecondsAfterFull() throws Exception {
        // Damage pulses are off, so only the low health and hunger outputs show.
        cfg().enableDamageFeedback = false;
        cfg().enableLowHungerFeedback = true;
        // Two hits of 4 take health from 20 to 16 and then 12, expecting 10 and then 20; food 10
        // expects 15; healing or feeding back to full must stop the output.
        String[][] steps = {{"hurt generic 4", "v=10 "}, {"hurt generic 4", "v=20 "}, {"heal 20", null},
                {"food 10", "v=15 "}, {"food 20", null}};
        for (String[] s : steps) {
            TestHost.run(s[0]);
            if (s[1] != null) {
                assertNotNull(TestHost.awaitApp(l -> l.startsWith("device.op ch=A t=4 " + s[1]), 1000), s[0]);
            } else {
                long t0 = System.currentTimeMillis();
                // Times how long the output takes to reach zero once the player is back to full.
                assertTrue(TestHost.until(() -> dm.getStrengthA() == 0, 20000), s[0]);
                long took = System.currentTimeMillis() - t0;
                // At least 1900 ms, leaving slack under the two seconds in the method name.
                assertTrue(took >= 1900, s[0] + " stopped after " + took);
            }
        }
    }

    /** 单人/局域网时集成服务端上的玩家。 */
    private static Player serverPlayer() {
        // A Level whose isClientSide is false, so events for this player look server side;
        // sendSystemMessage is overridden to do nothing.
        Level server = new Level() { @Override public boolean isClientSide() { return false; } };
        return new Player(server) { @Override public void sendSystemMessage(Component c) {} };
    }

    @Test @Order(6)
    void attackOnlyWhenEnabledAndClientSide() throws Exception {
        // Attack feedback is off by default, so this attack must send nothing; noPulse below
        // covers it together with the server post.
        TestHost.run("attack");                                  // 默认关闭
        cfg().enableAttackFeedback = true;
        Player serverPlayer = serverPlayer();
        // Posted straight on the bus from the server side player, so it must not send an op.
        NeoForge.EVENT_BUS.post(new AttackEntityEvent(serverPlayer, new Entity(serverPlayer.level())));
        assertTrue(noPulse(300));
        TestHost.run("attack");
        // Only the client side attack, with the feature on, sends 30 for 200 ms.
        assertNotNull(TestHost.awaitApp(l -> l.equals("device.op ch=A t=4 v=30 d=200"), 1000));
    }

    @Test @Order(7)
    void blockClick() throws Exception {
        cfg().enableBlockBreakFeedback = true;
        // A left click at (1, 64, 0) from the server side player, posted straight on the bus.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(serverPlayer(), new BlockPos(1, 64, 0)));
        assertTrue(noPulse(300), "服务端线程的点击不触发");
        TestHost.run("mine");
        // The client side mine command sends 15 for 200 ms.
        assertNotNull(TestHost.awaitApp(l -> l.equals("device.op ch=A t=4 v=15 d=200"), 1000));
    }

    @Test @Order(8)
    void pauseAndCreativeZero() throws Exception {
        cfg().enableLowHealthFeedback = false;
        for (String mode : new String[]{"pause", "gamemode creative"}) {
            // Generic damage of 6 gives v=6 for 500 ms, as generic 5 gave 5.
            TestHost.run("hurt generic 6");
            assertNotNull(TestHost.awaitApp(l -> l.equals("device.op ch=A t=4 v=6 d=500"), 1000));
            TestHost.app.lines.clear();
            TestHost.run(mode);
            // Pausing and switching to creative each zero the output at once.
            assertNotNull(TestHost.awaitApp(l -> l.equals("device.op ch=A t=7 v=0"), 2000), mode);
            assertEquals(0, dm.getStrengthA(), mode);
            settle();
            Main.tickFor(600);                                   // 让暂停前的伤害窗口结束，免得叠加

        }
        // Back in creative, damage must send nothing at all.
        TestHost.run("gamemode creative");
        TestHost.run("hurt generic 2");
        assertTrue(noPulse(500));
    }

    @Test @Order(9)
    void logoutZeroesAndStopsServer() throws Exception {
        TestHost.run("hurt generic 6");
        assertNotNull(TestHost.awaitApp(l -> l.startsWith("device.op ch=A t=4"), 1000));
        TestHost.app.lines.clear();
        TestHost.run("logout");
        // Logging out zeroes channel A first, then closes the app connection with code 1000.
        assertNotNull(TestHost.app.await(l -> l.equals("device.op ch=A t=7 v=0"), 1000));
        assertNotNull(TestHost.app.await(l -> l.startsWith("close code=1000"), 2000));
        // After that the server is stopped and the client has no player.
        assertFalse(dm.isServerRunning());
        assertNull(Minecraft.getInstance().player);
    }
}
