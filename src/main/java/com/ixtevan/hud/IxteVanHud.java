/*
 * Draws a heads-up panel showing two output channels, A and B, of a connected device as bars,
 * waves, pulse traces or plain numbers. Each frame, renderHudInternal reads the device state and
 * config and eases the shown strengths and limits toward their targets, using smoothing based on
 * frame time. It then sizes and places the panel from config ratios and hands base-size
 * coordinates to one of four style renderers under a scaled pose. The style renderers share
 * helpers for gradient bars, animated waves and scanning pulse lines. Smoothed values and
 * animation time live in static fields, so every call path shares one HUD state, and the public
 * size getters reuse the same base-size tables as the renderer.
 */
package com.ixtevan.hud;

import com.ixtevan.IxteVanNeoForge;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DeviceManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class IxteVanHud {

    /**
     * Base panel sizes in unscaled GUI units for the two-channel layouts; the on-screen size
     * multiplies these by hudScale.
     */
    private static final int VERTICAL_W = 130;
    private static final int VERTICAL_H = 52;
    private static final int HORIZONTAL_W = 260;
    private static final int HORIZONTAL_H = 28;
    /**
     * Width and height of each channel's bar; the wave and pulse styles also use BAR_WIDTH as
     * their trace width.
     */
    private static final int BAR_WIDTH = 80;
    private static final int BAR_HEIGHT = 10;

    // 平滑参数：上升快、下降慢
    private static final float RISE_SPEED = 0.18F;
    /**
     * Fractions of the remaining gap closed per frame at 60 fps: rising closes 18% and falling 6%,
     * so increases show quickly and decreases linger.
     */
    private static final float FALL_SPEED = 0.06F;

    /**
     * Smoothed strengths and limits carried across frames; they start at 0, so the first frames
     * ease up from empty rather than jumping.
     */
    private static float displayA = 0f;
    private static float displayB = 0f;
    private static float displayLimitA = 0f;
    private static float displayLimitB = 0f;

    /**
     * Nanosecond timestamp of the previous frame; 0 means no frame yet, which makes the first dt
     * default to 0.016 s.
     */
    private static long lastFrameTime = 0L;
    /**
     * Milliseconds of unpaused animation time that drive the wave and pulse motion.
     */
    private static long animTime = 0L;
    /**
     * Counts connected frames only, to throttle the state log.
     */
    private static int hudDbgCounter = 0;

    /**
     * Both public entry points check showHud and then draw the identical panel through
     * renderHudInternal.
     */
    public static void render(GuiGraphics g, float partialTick) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        if (!cfg.showHud) return;
        renderHudInternal(g);
    }

    public static void renderHudForEditScreen(GuiGraphics g) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        if (!cfg.showHud) return;
        renderHudInternal(g);
    }

    private static void renderHudInternal(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        DeviceManager device = DeviceManager.getInstance();
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;

        long now = System.nanoTime();
        // Frame delta in seconds; for example, 16.6 ms between frames gives dt 0.0166.
        float dt = lastFrameTime > 0 ? (now - lastFrameTime) / 1_000_000_000f : 0.016f;
        if (dt > 0.1f) dt = 0.016f; // 限制最大dt
        lastFrameTime = now;

        boolean paused = mc.isPaused();
        if (!paused) {
            // Truncated to whole milliseconds, so a 0.0166 s frame adds 16 ms; while the game is
            // paused this clock stops and the wave and pulse freeze.
            animTime += (long)(dt * 1000);
        }

        int targetA, targetB;
        int targetLimA, targetLimB;

        if (device.getState() == ConnectionState.CONNECTED) {
            // Logs on connected frames 1, 41, 81 and so on, once every 40 frames.
            if (++hudDbgCounter % 40 == 1)
                IxteVanNeoForge.getLogger().info("HUD state - pulseActive={}, active=({},{}), target=({},{}), pulseEnd={}, now={}",
                    device.isPulseActive(), device.getStrengthA(), device.getStrengthB(),
                    device.getTargetStrengthA(), device.getTargetStrengthB(),
                    device.getPulseEndTime(), System.currentTimeMillis());
            // Targets come from the active strengths; the other strength getters are read here
            // only for the log.
            targetA = device.getActiveStrengthA();
            targetB = device.getActiveStrengthB();
            // With the channels synced, both bars use maxStrength as their limit; otherwise each
            // uses its own channel limit.
            targetLimA = IxteVanConfig.INSTANCE.syncABChannels ? cfg.maxStrength : cfg.channelLimitA;
            targetLimB = IxteVanConfig.INSTANCE.syncABChannels ? cfg.maxStrength : cfg.channelLimitB;
        } else {
            // When not connected, the bars ease down to 0 and the limits ease toward maxStrength.
            targetA = targetB = 0;
            targetLimA = targetLimB = cfg.maxStrength;
        }

        // A zero dt gives both lerps a zero step, so a pause holds the shown values, except those
        // already within 0.3 of their target, which snap.
        float lerpDt = paused ? 0f : dt;
        displayA = lerpStrength(displayA, targetA, lerpDt);
        displayB = lerpStrength(displayB, targetB, lerpDt);
        displayLimitA = lerpValue(displayLimitA, targetLimA, lerpDt, 5f);
        displayLimitB = lerpValue(displayLimitB, targetLimB, lerpDt, 5f);

        // Rounded once here so the text and the drawing ratios agree.
        int sA = Math.round(displayA);
        int sB = Math.round(displayB);
        int limA = Math.round(displayLimitA);
        int limB = Math.round(displayLimitB);

        // display 值可能因平滑过渡短暂超过 limit，做 safety clamp
        sA = Math.min(sA, limA);
        sB = Math.min(sB, limB);

        boolean appLimitZero = device.isAppLimitZero();
        IxteVanConfig.HudStyle style = cfg.hudStyle;
        boolean horizontal = cfg.hudLayout == IxteVanConfig.HudLayout.HORIZONTAL;
        boolean showA = cfg.channelMode.showA();
        boolean showB = cfg.channelMode.showB();
        // True when either channel is hidden, which selects the narrower single-channel sizes.
        boolean singleChannel = !(showA && showB);

        // Base sizes stay unscaled for the renderers; hudW and hudH are the on-screen size, used
        // only for placement.
        int baseW = calcBaseWidth(style, horizontal, singleChannel);
        int baseH = calcBaseHeight(style, horizontal, singleChannel);
        float scale = cfg.hudScale;
        int hudW = (int)(baseW * scale);
        int hudH = (int)(baseH * scale);

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        // The ratios map 0 to the left or top edge and 1 to the right or bottom edge; screen width
        // 480, hudW 260 and ratio 0.5 give x = 110.
        int x = (int)(cfg.hudXRatio * (screenW - hudW));
        int y = (int)(cfg.hudYRatio * (screenH - hudH));

        ConnectionState state = device.getState();
        boolean isConnected = state == ConnectionState.CONNECTED;
        String statusText;
        int statusTextColor;
        if (isConnected) {
            // The § codes color the status text red when the app limit is zero, green when
            // connected and gray otherwise.
            statusText = appLimitZero ? " §c⚠ 上限0" : " §a✓ 已连接";
            statusTextColor = appLimitZero ? 0xFFFF4444 : 0xFF00CC00;
        } else {
            statusText = " §7✗ 未连接";
            statusTextColor = 0xFF888888;
        }

        // Pushing before the translate and scale lets popPose restore the matrix for everything
        // drawn after the HUD.
        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        // 文字只能随矩阵缩放：整体按 HUD 缩放绘制，各样式按 1 倍尺寸排布
        g.pose().scale(scale, scale, 1f);
        // With the local scale set to 1, every (int)(n * scale) inside the renderers equals n, so
        // scaling is applied once, by the matrix, rather than twice.
        scale = 1f;

        switch (style) {
            // default catches BAR and any style without its own case; the order of the cases does
            // not affect matching.
            default:
                renderBar(g, mc, 0, 0, baseW, baseH, statusText,
                    sA, sB, limA, limB, horizontal, appLimitZero, showA, showB, scale);
                break;
            case WAVE:
                renderWave(g, mc, 0, 0, baseW, baseH, statusText,
                    sA, sB, limA, limB, horizontal, appLimitZero, showA, showB, scale);
                break;
            case NUMBER:
                renderNumber(g, mc, 0, 0, baseW, baseH, statusText,
                    sA, sB, limA, limB, horizontal, appLimitZero, showA, showB, scale);
                break;
            case PULSE:
                renderPulse(g, mc, 0, 0, baseW, baseH, statusText,
                    sA, sB, limA, limB, horizontal, appLimitZero, showA, showB, scale);
                break;
        }

        g.pose().popPose();
    }

    /**
     * Moves current toward target by diff times speed * dt * 60, capped at 1, using the rise speed
     * going up and the fall speed going down. At 60 fps, rising from 0 to 50 steps by 9 to reach
     * 9, and falling from 50 to 0 steps by -3 to reach 47. A zero dt makes speed / dtSec infinite,
     * so the test passes and the factor becomes 0. Gaps under 0.3 snap to the target so the value
     * settles exactly.
     */
    private static float lerpStrength(float current, int target, float dtSec) {
        float speed = target > current ? RISE_SPEED : FALL_SPEED;
        float diff = target - current;
        float step = diff * Math.min(1f, speed / dtSec > 0 ? speed * dtSec * 60f : 0f);
        if (Math.abs(diff) < 0.3f) return target;
        return current + step;
    }

    /**
     * Same easing with a fixed speed. With speed 5, the factor 5 * dt * 60 reaches the cap of 1
     * once dt is at least 1/300 s, so at ordinary frame rates the limit reaches its target in one
     * frame; dt 0.016 gives 4.8, capped to 1.
     */
    private static float lerpValue(float current, int target, float dtSec, float speed) {
        float diff = target - current;
        float step = diff * Math.min(1f, speed * dtSec * 60f);
        if (Math.abs(diff) < 0.3f) return target;
        return current + step;
    }

    /**
     * Width depends only on layout and channel count; the style argument is not read.
     */
    private static int calcBaseWidth(IxteVanConfig.HudStyle style, boolean horizontal, boolean singleChannel) {
        if (singleChannel) {
            return horizontal ? SINGLE_HORIZONTAL_W : SINGLE_VERTICAL_W;
        }
        return horizontal ? HORIZONTAL_W : VERTICAL_W;
    }

    /**
     * Single-channel panel sizes; the single-channel horizontal height reuses HORIZONTAL_H.
     */
    private static final int SINGLE_HORIZONTAL_W = 150;
    private static final int SINGLE_VERTICAL_W = 130;
    private static final int SINGLE_VERTICAL_H = 36;

    /**
     * The number style draws no bars and gets shorter panels: 22 horizontally, and 32 or 44
     * vertically for one or two channels.
     */
    private static int calcBaseHeight(IxteVanConfig.HudStyle style, boolean horizontal, boolean singleChannel) {
        if (singleChannel) {
            if (style == IxteVanConfig.HudStyle.NUMBER) {
                return horizontal ? 22 : 32;
            }
            return horizontal ? HORIZONTAL_H : SINGLE_VERTICAL_H;
        }
        if (style == IxteVanConfig.HudStyle.NUMBER) {
            return horizontal ? 22 : 44;
        }
        return horizontal ? HORIZONTAL_H : VERTICAL_H;
    }

    /**
     * Draws the backdrop and the title with its status, then for each shown channel a letter, a
     * gradient bar and value/limit text. The horizontal layout advances cx past each piece so
     * items follow on one line. The vertical layout resets cx per row, with rows starting at 22
     * and spaced 16 apart. Limits are passed as at least 1 so the bar ratio never divides by zero.
     */
    private static void renderBar(GuiGraphics g, Minecraft mc,
                                   int x, int y, int w, int h,
                                   String statusText, int sA, int sB,
                                   int limA, int limB,
                                   boolean horizontal, boolean appLimitZero,
                                   boolean showA, boolean showB, float scale) {
        // Alpha 0x50 gives a dark translucent backdrop over the whole base panel.
        g.fill(x, y, x + (int)(w * scale), y + (int)(h * scale), 0x50000000);

        String label = "§f郊狼" + statusText;

        if (horizontal) {
            int cx = x + (int)(6 * scale);
            g.drawString(mc.font, label, cx, y + (int)(9 * scale), 0xFFFFFFFF, true);
            cx += (int)(mc.font.width(label) * scale) + (int)(8 * scale);
            if (showA) {
                g.drawString(mc.font, "A", cx, y + (int)(9 * scale), 0xFFF0A040, true);
                cx += (int)(mc.font.width("A") * scale) + (int)(4 * scale);
                drawGradientBar(g, cx, y + (int)(9 * scale), (int)(BAR_WIDTH * scale), (int)(BAR_HEIGHT * scale), sA, Math.max(1, limA),
                    0xFFE07020, 0xFFF0A040, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                g.drawString(mc.font, sA + "/" + limA, cx, y + (int)(9 * scale), 0xFFCCCCCC, false);
                // Moves past the value text plus a 10-unit gap so the B group follows A; when A is
                // hidden, B starts right after the title.
                cx += (int)(mc.font.width(sA + "/" + limA) * scale) + (int)(10 * scale);
            }
            if (showB) {
                g.drawString(mc.font, "B", cx, y + (int)(9 * scale), 0xFF40D0D0, true);
                cx += (int)(mc.font.width("B") * scale) + (int)(4 * scale);
                drawGradientBar(g, cx, y + (int)(9 * scale), (int)(BAR_WIDTH * scale), (int)(BAR_HEIGHT * scale), sB, Math.max(1, limB),
                    0xFF20A0A0, 0xFF40D0D0, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                g.drawString(mc.font, sB + "/" + limB, cx, y + (int)(9 * scale), 0xFFCCCCCC, false);
            }
        } else {
            int cx = x + (int)(6 * scale);
            g.drawString(mc.font, label, cx, y + (int)(6 * scale), 0xFFFFFFFF, true);
            int rowY = (int)(22 * scale);
            if (showA) {
                cx = x + (int)(6 * scale);
                g.drawString(mc.font, "A", cx, y + rowY, 0xFFF0A040, true);
                cx += (int)(mc.font.width("A") * scale) + (int)(4 * scale);
                drawGradientBar(g, cx, y + rowY, (int)(BAR_WIDTH * scale), (int)(BAR_HEIGHT * scale), sA, Math.max(1, limA),
                    0xFFE07020, 0xFFF0A040, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                g.drawString(mc.font, sA + "/" + limA, cx, y + rowY, 0xFFCCCCCC, false);
                // Advances only when A was drawn, so a lone B takes the first row.
                rowY += (int)(16 * scale);
            }
            if (showB) {
                cx = x + (int)(6 * scale);
                g.drawString(mc.font, "B", cx, y + rowY, 0xFF40D0D0, true);
                cx += (int)(mc.font.width("B") * scale) + (int)(4 * scale);
                drawGradientBar(g, cx, y + rowY, (int)(BAR_WIDTH * scale), (int)(BAR_HEIGHT * scale), sB, Math.max(1, limB),
                    0xFF20A0A0, 0xFF40D0D0, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                g.drawString(mc.font, sB + "/" + limB, cx, y + rowY, 0xFFCCCCCC, false);
            }
        }
    }

    /**
     * Same layout as the bar style, but each channel shows an animated wave 20 units tall; channel
     * B passes phase 2 so its wave is offset from A's.
     */
    private static void renderWave(GuiGraphics g, Minecraft mc,
                                    int x, int y, int w, int h,
                                    String statusText, int sA, int sB,
                                    int limA, int limB,
                                    boolean horizontal, boolean appLimitZero,
                                    boolean showA, boolean showB, float scale) {
        g.fill(x, y, x + (int)(w * scale), y + (int)(h * scale), 0x50000000);

        long t = animTime;
        String label = "§f郊狼" + statusText;

        if (horizontal) {
            int cx = x + (int)(6 * scale);
            g.drawString(mc.font, label, cx, y + (int)(9 * scale), 0xFFFFFFFF, true);
            cx += (int)(mc.font.width(label) * scale) + (int)(8 * scale);
            if (showA) {
                g.drawString(mc.font, "A", cx, y + (int)(9 * scale), 0xFFF0A040, true);
                cx += (int)(mc.font.width("A") * scale) + (int)(4 * scale);
                // The wave starts 2 units below the top, so its 20-unit height ends inside the
                // 28-unit horizontal panel.
                drawSmoothWave(g, cx, y + (int)(2 * scale), (int)(BAR_WIDTH * scale), (int)(20 * scale), sA, Math.max(1, limA),
                    0xFFF0A040, 0x90E07020, t, 0, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                g.drawString(mc.font, sA + "/" + limA, cx, y + (int)(9 * scale), 0xFFCCCCCC, false);
                cx += (int)(mc.font.width(sA + "/" + limA) * scale) + (int)(10 * scale);
            }
            if (showB) {
                g.drawString(mc.font, "B", cx, y + (int)(9 * scale), 0xFF40D0D0, true);
                cx += (int)(mc.font.width("B") * scale) + (int)(4 * scale);
                drawSmoothWave(g, cx, y + (int)(2 * scale), (int)(BAR_WIDTH * scale), (int)(20 * scale), sB, Math.max(1, limB),
                    0xFF40D0D0, 0x9020A0A0, t, 2, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                g.drawString(mc.font, sB + "/" + limB, cx, y + (int)(9 * scale), 0xFFCCCCCC, false);
            }
        } else {
            int cx = x + (int)(6 * scale);
            g.drawString(mc.font, label, cx, y + (int)(6 * scale), 0xFFFFFFFF, true);
            // Wave rows begin 7 units above their label rows, and both step down by 16 for each
            // drawn channel.
            int waveY = (int)(15 * scale);
            int labelY = (int)(22 * scale);
            if (showA) {
                cx = x + (int)(6 * scale);
                g.drawString(mc.font, "A", cx, y + labelY, 0xFFF0A040, true);
                cx += (int)(mc.font.width("A") * scale) + (int)(4 * scale);
                drawSmoothWave(g, cx, y + waveY, (int)(BAR_WIDTH * scale), (int)(20 * scale), sA, Math.max(1, limA),
                    0xFFF0A040, 0x90E07020, t, 0, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                g.drawString(mc.font, sA + "/" + limA, cx, y + labelY, 0xFFCCCCCC, false);
                waveY += (int)(16 * scale);
                labelY += (int)(16 * scale);
            }
            if (showB) {
                cx = x + (int)(6 * scale);
                g.drawString(mc.font, "B", cx, y + labelY, 0xFF40D0D0, true);
                cx += (int)(mc.font.width("B") * scale) + (int)(4 * scale);
                drawSmoothWave(g, cx, y + waveY, (int)(BAR_WIDTH * scale), (int)(20 * scale), sB, Math.max(1, limB),
                    0xFF40D0D0, 0x9020A0A0, t, 2, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                g.drawString(mc.font, sB + "/" + limB, cx, y + labelY, 0xFFCCCCCC, false);
            }
        }
    }

    /**
     * Text-only style: the title followed by "A:value/limit" and "B:value/limit" on one line, or
     * one row per channel starting at 20 and stepping 12, which fits the shorter number-style
     * heights.
     */
    private static void renderNumber(GuiGraphics g, Minecraft mc,
                                      int x, int y, int w, int h,
                                      String statusText, int sA, int sB,
                                      int limA, int limB,
                                      boolean horizontal, boolean appLimitZero,
                                      boolean showA, boolean showB, float scale) {
        g.fill(x, y, x + (int)(w * scale), y + (int)(h * scale), 0x50000000);

        String label = "§f郊狼" + statusText;

        if (horizontal) {
            int cx = x + (int)(6 * scale);
            // The trailing space is included in the measured width, so A starts one space after
            // the title with no further gap.
            g.drawString(mc.font, label + " ", cx, y + (int)(7 * scale), 0xFFFFFFFF, true);
            cx += (int)(mc.font.width(label + " ") * scale);
            if (showA) {
                g.drawString(mc.font, "A:" + sA + "/" + limA, cx, y + (int)(7 * scale), 0xFFF0A040, true);
                cx += (int)(mc.font.width("A:" + sA + "/" + limA) * scale) + (int)(4 * scale);
            }
            if (showB) {
                g.drawString(mc.font, "B:" + sB + "/" + limB, cx, y + (int)(7 * scale), 0xFF40D0D0, true);
            }
        } else {
            int cx = x + (int)(6 * scale);
            g.drawString(mc.font, label, cx, y + (int)(6 * scale), 0xFFFFFFFF, true);
            int rowY = (int)(20 * scale);
            if (showA) {
                cx = x + (int)(6 * scale);
                g.drawString(mc.font, "A: " + sA + "/" + limA, cx, y + rowY, 0xFFF0A040, false);
                rowY += (int)(12 * scale);
            }
            if (showB) {
                cx = x + (int)(6 * scale);
                g.drawString(mc.font, "B: " + sB + "/" + limB, cx, y + rowY, 0xFF40D0D0, false);
            }
        }
    }

    /**
     * Same layout as the bar style with an 18-unit scanning pulse line in place of each bar; B's
     * phase of 2 shifts its scan by 2000 ms.
     */
    private static void renderPulse(GuiGraphics g, Minecraft mc,
                                    int x, int y, int w, int h,
                                    String statusText, int sA, int sB,
                                    int limA, int limB,
                                    boolean horizontal, boolean appLimitZero,
                                    boolean showA, boolean showB, float scale) {
        g.fill(x, y, x + (int)(w * scale), y + (int)(h * scale), 0x50000000);

        long t = animTime;
        String label = "§f郊狼" + statusText;

        if (horizontal) {
            int cx = x + (int)(6 * scale);
            g.drawString(mc.font, label, cx, y + (int)(9 * scale), 0xFFFFFFFF, true);
            cx += (int)(mc.font.width(label) * scale) + (int)(8 * scale);
            if (showA) {
                g.drawString(mc.font, "A", cx, y + (int)(9 * scale), 0xFFF0A040, true);
                cx += (int)(mc.font.width("A") * scale) + (int)(4 * scale);
                drawPulseLine(g, cx, y + (int)(4 * scale), (int)(BAR_WIDTH * scale), (int)(18 * scale), sA, Math.max(1, limA),
                    0xFFF0A040, t, 0, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                g.drawString(mc.font, sA + "/" + limA, cx, y + (int)(9 * scale), 0xFFCCCCCC, false);
                cx += (int)(mc.font.width(sA + "/" + limA) * scale) + (int)(10 * scale);
            }
            if (showB) {
                g.drawString(mc.font, "B", cx, y + (int)(9 * scale), 0xFF40D0D0, true);
                cx += (int)(mc.font.width("B") * scale) + (int)(4 * scale);
                drawPulseLine(g, cx, y + (int)(4 * scale), (int)(BAR_WIDTH * scale), (int)(18 * scale), sB, Math.max(1, limB),
                    0xFF40D0D0, t, 2, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                g.drawString(mc.font, sB + "/" + limB, cx, y + (int)(9 * scale), 0xFFCCCCCC, false);
            }
        } else {
            int cx = x + (int)(6 * scale);
            g.drawString(mc.font, label, cx, y + (int)(6 * scale), 0xFFFFFFFF, true);
            // Pulse rows start at 17 and labels at 22; both step down by 16 for each drawn
            // channel.
            int pulseY = (int)(17 * scale);
            int labelY = (int)(22 * scale);
            if (showA) {
                cx = x + (int)(6 * scale);
                g.drawString(mc.font, "A", cx, y + labelY, 0xFFF0A040, true);
                cx += (int)(mc.font.width("A") * scale) + (int)(4 * scale);
                drawPulseLine(g, cx, y + pulseY, (int)(BAR_WIDTH * scale), (int)(18 * scale), sA, Math.max(1, limA),
                    0xFFF0A040, t, 0, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                g.drawString(mc.font, sA + "/" + limA, cx, y + labelY, 0xFFCCCCCC, false);
                pulseY += (int)(16 * scale);
                labelY += (int)(16 * scale);
            }
            if (showB) {
                cx = x + (int)(6 * scale);
                g.drawString(mc.font, "B", cx, y + labelY, 0xFF40D0D0, true);
                cx += (int)(mc.font.width("B") * scale) + (int)(4 * scale);
                drawPulseLine(g, cx, y + pulseY, (int)(BAR_WIDTH * scale), (int)(18 * scale), sB, Math.max(1, limB),
                    0xFF40D0D0, t, 2, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                g.drawString(mc.font, sB + "/" + limB, cx, y + labelY, 0xFFCCCCCC, false);
            }
        }
    }

    /**
     * Draws a filled wave whose level and ripple grow with value/max. It samples a crest height
     * per column, fills below it in three fading bands, then draws a soft glow and a solid line
     * along the crest.
     */
    private static void drawSmoothWave(GuiGraphics g, int x, int y, int width, int height,
                                        int value, int max, int lineColor, int fillColor,
                                        long time, int phase, float scale) {
        float ratio = max > 0 ? (float)value / max : 0f;
        // Below 0.5% of the limit nothing is drawn, so a zero strength leaves only the letter and
        // text.
        if (ratio < 0.005f) return;

        // time/280 sets the drift speed; the phase adds 40 radians per unit, so B at phase 2 runs
        // 80 radians ahead of A.
        double t = (double)time / 280.0 + phase * 40.0;

        int bottomY = y + height;
        // The crest rests at most 75% of the height above the bottom; height 20 and ratio 0.5 give
        // a fillTop 7 units above the bottom and an amplitude of 2.
        int fillTop = bottomY - (int)(height * 0.75 * ratio);
        // The +1 keeps a one-unit ripple even when the scaled amplitude truncates to 0.
        int waveAmp = (int)(height * 0.10 * ratio) + 1;

        // One entry per column, 0 through width inclusive, so each line segment can join column px
        // - 1 to column px.
        int[] waveY = new int[width + 1];

        for (int px = 0; px <= width; px++) {
            double nx = (double)px / width;
            double w1 = Math.sin(nx * Math.PI * 2.0 + t) * 0.55;
            double w2 = Math.sin(nx * Math.PI * 3.6 + t * 1.4 + 1.0) * 0.30;
            double w3 = Math.sin(nx * Math.PI * 0.9 + t * 0.5 + 2.0) * 0.15;
            // The weights 0.55, 0.30 and 0.15 sum to 1, so the crest stays within waveAmp of
            // fillTop.
            double combined = (w1 + w2 + w3) * waveAmp;
            waveY[px] = fillTop + (int)combined;
            // Clamped to the box, which always leaves at least one row of fill above the bottom.
            waveY[px] = Math.max(y, Math.min(bottomY - 1, waveY[px]));
        }

        // 渐变填充 - 分层绘制模拟渐变
        int fillAlpha = (fillColor >> 24) & 0xFF;
        int fillR = (fillColor >> 16) & 0xFF;
        int fillG = (fillColor >> 8) & 0xFF;
        int fillB = fillColor & 0xFF;
        int bands = 3;

        for (int px = 0; px <= width; px++) {
            int topY = waveY[px];
            int span = bottomY - topY;
            if (span <= 0) continue;
            // Ceiling division splits each column into three bands, and the last band is cut off
            // at bottomY.
            int bandH = Math.max(1, (span + bands - 1) / bands);
            for (int b = 0; b < bands; b++) {
                int bTop = topY + b * bandH;
                int bBot = Math.min(topY + (b + 1) * bandH, bottomY);
                if (bTop >= bBot) continue;
                // Alpha drops by 0.65 * b / 3 per band, so a fill alpha of 0x90 (144) gives bands
                // of 144, 112 and 81, brightest at the crest.
                float fade = 1.0f - (float)b / bands * 0.65f;
                int alpha = Math.max(0, Math.min(255, (int)(fillAlpha * fade)));
                int color = (alpha << 24) | (fillR << 16) | (fillG << 8) | fillB;
                g.fill(x + px, bTop, x + px + 1, bBot, color);
            }
        }

        // 发光边缘
        int lineR = (lineColor >> 16) & 0xFF;
        int lineG = (lineColor >> 8) & 0xFF;
        int lineB = lineColor & 0xFF;
        // The glow keeps the line color's RGB at alpha 0x25.
        int glowColor = 0x25000000 | (lineR << 16) | (lineG << 8) | lineB;

        int glow = Math.max(1, (int)(2.0f * scale));
        int glowY1 = Math.max(1, (int)(1.0f * scale));
        int glowY2 = Math.max(1, (int)(2.0f * scale));
        for (int px = 1; px <= width; px++) {
            int prevY = waveY[px - 1];
            int currY = waveY[px];
            int minY = Math.min(prevY, currY);
            int maxY = Math.max(prevY, currY);
            // Each glow rectangle spans the two neighboring crest heights plus padding above and
            // below, so steep slopes stay joined.
            g.fill(x + px - glow, minY - glowY1, x + px + glow, maxY + glowY2, glowColor);
        }

        int lineW = Math.max(1, (int)(1.0f * scale));
        for (int px = 1; px <= width; px++) {
            int prevY = waveY[px - 1];
            int currY = waveY[px];
            int minY = Math.min(prevY, currY);
            int maxY = Math.max(prevY, currY);
            // The solid line is drawn after the glow so it sits on top of it.
            g.fill(x + px - lineW, minY, x + px + lineW, maxY + lineW, lineColor);
        }
    }

    /**
     * Draws a flat line at mid-height with a moving spike. Just behind the scan point the line
     * rises with a squared falloff up to peakH; at and just ahead of the scan it bumps up by 30%;
     * farther ahead it dips 15% below the midline. peakH is 40% of the height times value/max, so
     * a zero value draws a flat line.
     */
    private static void drawPulseLine(GuiGraphics g, int x, int y, int width, int height,
                                       int value, int max, int lineColor, long time, int phase, float scale) {
        int midY = y + height / 2;
        float ratio = max > 0 ? (float)value / max : 0f;
        int peakH = (int)(height * 0.40f * ratio);

        // The scan crosses the width once every 3000 ms of animTime; time 4500 with phase 0 gives
        // 1500/3000 = 0.5, so on an 80-wide trace scanX is 40.
        float scanPos = (float)((time + phase * 1000L) % 3000L) / 3000f;
        int scanX = (int)(scanPos * width);

        int nearDist = Math.max(1, (int)(8.0f * scale));
        int farDist = Math.max(1, (int)(16.0f * scale));
        int lineW = Math.max(1, (int)(1.0f * scale));

        int prevPY = midY;
        for (int px = 0; px <= width; px++) {
            int py = midY;
            int dist = Math.abs(px - scanX);

            if (dist < nearDist) {
                float t = 1.0f - (float)dist / nearDist;
                // Behind the scan, t * t makes the rise steepen toward scanX, where t approaches
                // 1.
                if (px < scanX) {
                    py = midY - (int)(peakH * t * t);
                } else {
                    py = midY - (int)(peakH * t * 0.3f);
                }
            } else if (dist < farDist) {
                // In the outer band t falls from 1 at nearDist to 0 at farDist; only columns ahead
                // of the scan dip, and columns behind stay on the midline.
                float t = 1.0f - (float)(dist - nearDist) / nearDist;
                if (px > scanX) {
                    py = midY + (int)(peakH * 0.15f * t);
                }
            }

            // Each column after the first is joined to the previous height by a vertical span, so
            // jumps between heights draw as a continuous stroke.
            if (px > 0) {
                int minY = Math.min(prevPY, py);
                int maxY = Math.max(prevPY, py);
                g.fill(x + px - lineW, minY, x + px + lineW, maxY + lineW, lineColor);
            }
            prevPY = py;
        }
    }

    /**
     * Draws a dark track, then fills value/max of the width column by column, blending RGB from
     * colorLeft to colorRight across the filled part only, and adds a translucent white strip
     * along the top. Value 25, max 100 and width 80 fill 20 columns, and the 10th column is
     * blended at t 0.5.
     */
    private static void drawGradientBar(GuiGraphics g, int x, int y, int width, int height,
                                         int value, int max, int colorLeft, int colorRight, float scale) {
        g.fill(x, y, x + width, y + height, 0x40000000);
        // A value of zero or below gives no fill, leaving only the track.
        int filledW = max > 0 ? (int)((float) value / max * width) : 0;
        if (filledW > 0) {
            int rL = (colorLeft >> 16) & 0xFF;
            int gL = (colorLeft >> 8) & 0xFF;
            int bL = colorLeft & 0xFF;
            int rR = (colorRight >> 16) & 0xFF;
            int gR = (colorRight >> 8) & 0xFF;
            int bR = colorRight & 0xFF;
            for (int px = 0; px < filledW; px++) {
                float t = (float) px / filledW;
                int r = (int)(rL + (rR - rL) * t);
                int gv = (int)(gL + (gR - gL) * t);
                int b = (int)(bL + (bR - bL) * t);
                // Alpha is forced to 0xFF, so the fill is opaque whatever alpha the input colors
                // carry.
                g.fill(x + px, y, x + px + 1, y + height, 0xFF000000 | (r << 16) | (gv << 8) | b);
            }
            int hl = Math.max(1, (int)(1.0f * scale));
            g.fill(x, y, x + filledW, y + hl, 0x50FFFFFF);
        }
    }

    /**
     * Panel size in scaled GUI units at the saved scale, the same size renderHudInternal uses to
     * place the panel.
     */
    public static int getHudWidth(Minecraft mc) {
        return getScaledHudWidth(mc, IxteVanConfig.INSTANCE.hudScale);
    }

    public static int getHudHeight(Minecraft mc) {
        return getScaledHudHeight(mc, IxteVanConfig.INSTANCE.hudScale);
    }

    /**
     * These take an explicit scale, so a caller can size the panel at a scale other than the saved
     * one; like the renderer, they treat the panel as single-channel when either channel is
     * hidden.
     */
    public static int getScaledHudWidth(Minecraft mc, float scale) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        boolean horizontal = cfg.hudLayout == IxteVanConfig.HudLayout.HORIZONTAL;
        boolean singleChannel = !(cfg.channelMode.showA() && cfg.channelMode.showB());
        return (int)(calcBaseWidth(cfg.hudStyle, horizontal, singleChannel) * scale);
    }

    public static int getScaledHudHeight(Minecraft mc, float scale) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        boolean horizontal = cfg.hudLayout == IxteVanConfig.HudLayout.HORIZONTAL;
        boolean singleChannel = !(cfg.channelMode.showA() && cfg.channelMode.showB());
        return (int)(calcBaseHeight(cfg.hudStyle, horizontal, singleChannel) * scale);
    }
}
