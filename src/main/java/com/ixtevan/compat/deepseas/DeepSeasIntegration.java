/*
 * Drives both device channels with a steady output that grows with how far below the level's sea
 * level the player is while submerged. Depth is sampled only every detectionIntervalMs, but the
 * output is refreshed on every tick where the strength changed or the device's pulse is no longer
 * active. A disabled integration, a disconnected device, a paused game, or creative or spectator
 * mode stops the output. The device is reset only if this class had started it.
 */
package com.ixtevan.compat.deepseas;

import com.ixtevan.IxteVanNeoForge;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DeviceManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public class DeepSeasIntegration {

    private static DeepSeasIntegration instance;

    private static final int DEPTH_FEEDBACK_BEAT_MS = 1200;

    private long lastCheckTime = 0;

    /**
     * True once depth output has been sent; stopDepthFeedback resets the device only while it is
     * true.
     */
    private boolean isDepthActive = false;

    private int lastSentStrength = 0;

    /**
     * Kept between samples, so the ticks in between keep using the last sampled strength.
     */
    private int depthStrength = 0;

    private DeepSeasIntegration() {
    }

    public static synchronized DeepSeasIntegration getInstance() {
        if (instance == null) {
            instance = new DeepSeasIntegration();
        }
        return instance;
    }

    public void onClientTick() {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        Minecraft mc = Minecraft.getInstance();
        DeviceManager device = DeviceManager.getInstance();

        if (cfg == null || !cfg.enableDeepSeasIntegration || device.getState() != ConnectionState.CONNECTED
                || mc.player == null || mc.level == null || mc.player.isCreative() || mc.player.isSpectator()
                || mc.isPaused()) {
            stopDepthFeedback(device);
            return;
        }

        // Sample the depth every detectionIntervalMs; the output window is kept up every tick
        long now = System.currentTimeMillis();
        if (now - lastCheckTime >= cfg.detectionIntervalMs) {
            lastCheckTime = now;
            // Depth below the surface: the level's sea level minus the player's (feet) Y
            double depth = getDepthBelowSurface(mc.player, mc.level.getSeaLevel());
            depthStrength = 0;
            // depthRef > 0 guards against division by zero; a zero or negative reference disables
            // the output.
            if (depth > 0 && cfg.deepSeasDepthRef > 0) {
                // Linear in depth. For example, depth 20, reference 40 and strength 30 give 15.
                // Depth 80 gives 60, which the next line caps at 30 or at the game limit if that
                // is lower.
                depthStrength = (int) Math.round(depth / cfg.deepSeasDepthRef * cfg.deepSeasDepthStrength);
                depthStrength = Math.min(depthStrength, Math.min(cfg.deepSeasDepthStrength, device.getGameLimit()));
            }
            if (depthStrength != lastSentStrength && depthStrength > 0) {
                IxteVanNeoForge.getLogger().info("DeepSeasIntegration: depth={} -> strength={}",
                        String.format("%.1f", depth), depthStrength);
            }
        }

        if (depthStrength <= 0) {
            stopDepthFeedback(device);
            return;
        }

        // Resend when the sampled strength changed or the device's pulse window has lapsed, so the
        // output stays on without being sent every tick.
        if (depthStrength != lastSentStrength || !device.isPulseActive()) {
            device.forceUpdateStrength(depthStrength, depthStrength, DEPTH_FEEDBACK_BEAT_MS);
            device.refreshPulseWindow(DEPTH_FEEDBACK_BEAT_MS); // 顶替先前脉冲留下的归零定时
            isDepthActive = true;
            lastSentStrength = depthStrength;
        }
    }

    // Under water, or aboard a vehicle (e.g. a submarine) that is under water, below the sea level; 0 otherwise
    private double getDepthBelowSurface(LocalPlayer player, int seaLevel) {
        double depth = seaLevel - player.getY();
        if (depth <= 0) return 0;
        // Depth counts only if the player, or the vehicle directly under them, is under water.
        if (player.isUnderWater() || (player.getVehicle() != null && player.getVehicle().isUnderWater())) return depth;
        return 0;
    }

    private void stopDepthFeedback(DeviceManager device) {
        // Nothing to undo unless this class had started output.
        if (!isDepthActive) return;
        isDepthActive = false;
        lastSentStrength = 0;
        depthStrength = 0;
        device.resetOutputState();
        IxteVanNeoForge.getLogger().info("DeepSeasIntegration: depth feedback stopped");
    }
}
