/*
 * Checks that, with the deep seas integration on and water toggled on, being below the surface at
 * 63 gives a sustained channel A op that is stronger deeper down. Surfacing, turning the
 * integration off, or riding a vehicle that is not in water must stop or prevent that output.
 * Every test shares the started host and app, and ends back at y=64 with water off, so the next
 * test starts dry at the surface.
 */
package com.ixtevan.compat.deepseas;

import static com.ixtevan.TestHost.app;
import static com.ixtevan.TestHost.awaitApp;
import static com.ixtevan.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtevan.TestHost;
import com.ixtevan.config.IxteVanConfig;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 深度越大输出越强（水面 63），回到水面归零；只有在水下的载具才算。 */
class DeepSeasIntegrationTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.start("create_deep_seas");
        TestHost.connectApp(100, 100);
    }

    /**
     * Clearing before each test keeps one test's ops from satisfying the next test's waits.
     */
    @BeforeEach
    void clearApp() { app.lines.clear(); }

    @Test
    void depthGivesScaledOutputAndSurfacingStopsIt() throws Exception {
        IxteVanConfig.INSTANCE.enableDeepSeasIntegration = true;
        run("water on");
        run("tp 0 48 0");
        // y=48 is 15 blocks under the surface and expects 20; y=20 expects 40. Passing the log as
        // the message shows what did arrive on failure.
        assertNotNull(awaitApp(l -> l.equals("device.op ch=A t=4 v=20 d=1200"), 2000), app.lines.toString());
        run("tp 0 20 0");
        assertNotNull(awaitApp(l -> l.equals("device.op ch=A t=4 v=40 d=1200"), 2000), app.lines.toString());
        // Cleared so the quiet check below sees only what follows surfacing.
        app.lines.clear();
        run("tp 0 64 0");
        run("water off");
        assertNotNull(awaitApp(l -> l.equals("device.op.clear ch=A"), 2000), app.lines.toString());
        Main.tickFor(1500);
        // For 1.5 s after the clear op no t=4 line may arrive, so output does not resume.
        assertTrue(app.lines.stream().noneMatch(l -> l.contains("t=4")), app.lines.toString());
    }

    @Test
    void turningTheIntegrationOffZeroesItOnceAndThenNothing() throws Exception {
        IxteVanConfig.INSTANCE.enableDeepSeasIntegration = true;
        run("water on");
        run("tp 0 33 0");
        assertNotNull(awaitApp(l -> l.equals("device.op ch=A t=4 v=40 d=1200"), 2000), app.lines.toString());
        app.lines.clear();
        IxteVanConfig.INSTANCE.enableDeepSeasIntegration = false;
        Main.tickFor(1500);
        // Exactly one clear and no t=4 line: turning the integration off zeroes the output once,
        // then sends nothing while still underwater.
        assertTrue(app.lines.stream().filter(l -> l.equals("device.op.clear ch=A")).count() == 1
                && app.lines.stream().noneMatch(l -> l.contains("t=4")), app.lines.toString());
        // Puts back the surface, dry state for the following tests.
        run("tp 0 64 0");
        run("water off");
    }

    @Test
    void aDryVehicleBelowSeaLevelIsNoDive() throws Exception {
        IxteVanConfig.INSTANCE.enableDeepSeasIntegration = true;
        // The cart sits at y=30, below the surface but without water, and a second of ticks must
        // send nothing, so depth alone is not a dive.
        run("spawn entity cart 0 30 0");
        run("ride cart");
        Main.tickFor(1000);
        assertTrue(app.lines.stream().noneMatch(l -> l.contains("t=4")), app.lines.toString());
        // Water on the cart makes the same spot count, and 33 blocks down expects 40.
        run("water on cart");
        assertNotNull(awaitApp(l -> l.equals("device.op ch=A t=4 v=40 d=1200"), 2000), app.lines.toString());
        run("dismount");
        run("remove cart");
        run("tp 0 64 0");
        assertNotNull(awaitApp(l -> l.equals("device.op.clear ch=A"), 2000), app.lines.toString());
    }

    @Test
    void anEarlierPulsesResetDoesNotBlankTheDepthOutput() throws Exception {
        IxteVanConfig.INSTANCE.enableDeepSeasIntegration = true;
        // Low health feedback is off so the drown damage cannot add ops of its own.
        IxteVanConfig.INSTANCE.enableLowHealthFeedback = false;
        run("water on");
        run("tp 0 48 0");
        assertNotNull(awaitApp(l -> l.equals("device.op ch=A t=4 v=20 d=1200"), 2000), app.lines.toString());
        run("hurt drown 1");
        Main.tickFor(3000);
        // No t=7 v=0 line may appear in the 3 s after the drown hit, so the end of that damage
        // pulse must not zero the running depth output.
        assertTrue(app.lines.stream().noneMatch(l -> l.contains("t=7 v=0")), app.lines.toString());
        // Heals back to full so later tests start at full health.
        run("heal 20");
        run("tp 0 64 0");
        run("water off");
        assertNotNull(awaitApp(l -> l.equals("device.op.clear ch=A"), 2000), app.lines.toString());
    }
}
