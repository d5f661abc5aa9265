/*
 * Keeps one embedded WebSocket server session with the companion app and turns game requests into
 * per-channel strength commands for the device. connect() starts the server and hands its session
 * id to listeners; the server then calls back into onAppConnected, onAppDisconnected, onAppMessage
 * and onLogUpdate, which update connection state, the app-reported channel limits and the chat
 * hints. sendPulse, updateStrength and forceUpdateStrength each clamp requested A/B strengths by
 * channel mode, config limits, app limits and the configured minimum before sending timed
 * intensity commands. All three share pulseEndTime, which decides whether a pulse window is still
 * open and so whether a new request is sent, merged or held. Registered listeners receive every
 * state change and the last sent strengths; disconnect and forceStop drop the server and zero the
 * output state.
 */
package com.ixtevan.device;

import com.ixtevan.IxteVanNeoForge;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.config.IxteVanConfig.ChannelMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

/**
 * 设备管理器 - 使用嵌入式 WebSocket 服务器
 * 单例模式，管理 DG-LAB 设备连接和状态
 */
public class DeviceManager implements DGLabEmbeddedServer.EmbeddedServerListener {

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one set of strengths,
     * limits and pulse window.
     */
    private static DeviceManager instance;

    /**
     * Null until connect succeeds and again after disconnect or forceStop; isConnected checks it
     * for null, so command paths that pass isReady can use it directly.
     */
    private DGLabEmbeddedServer server;
    /**
     * Changed through setState, which also notifies listeners; forceStop assigns it directly, so
     * listeners are not told of that change.
     */
    private ConnectionState state = ConnectionState.DISCONNECTED;

    // 当前实际输出强度
    private int strengthA;
    /**
     * Strengths this class last sent, as tracked locally; the raise-or-hold checks in sendPulse
     * and updateStrength compare new requests against these, and notifyStrengthChanged reports
     * them.
     */
    private int strengthB;

    // 目标强度
    private int targetStrengthA;
    /**
     * Clamped values of the latest request, recorded even when the request is held;
     * getActiveStrengthA/B return them once no pulse window is open.
     */
    private int targetStrengthB;

    // APP 端上报的通道上限
    private int appLimitA;
    /**
     * Limits reported by the app; 0 is treated as no usable value by the effective and display
     * limit getters, which then fall back to the config limit.
     */
    private int appLimitB;

    // APP 是否已上报过上限
    private boolean appLimitReceived = false;

    // 当前脉冲预定的结束时间戳（毫秒）
    private long pulseEndTime = 0;

    // 初始同步标记
    private boolean initialSyncDone = false;

    // 监听器列表
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();

    // 连接日志
    private final List<String> connectionLog = new CopyOnWriteArrayList<>();

    // 上限状态分类
    private enum LimitCategory {
        ZERO,    // 上限 = 0
        BELOW,   // 上限 > 0 && < cfgLimit
        OK       // 上限 >= cfgLimit
    }

    // 上次的限制分类
    private LimitCategory lastLimitCategoryA = null;
    /**
     * Category last announced in chat for each channel; null makes the next app report announce
     * again, which onAppConnected and onAppDisconnected rely on by clearing both.
     */
    private LimitCategory lastLimitCategoryB = null;

    /**
     * Denominator of the scale in scaleWaveformStrength; targets at or above it leave a frame
     * unchanged.
     */
    private static final int WAVEFORM_MAX_STRENGTH = 100;

    /**
     * Private so only getInstance creates the manager; app limits start at 0 and appLimitReceived
     * false until the app reports.
     */
    private DeviceManager() {
        // 初始化为 0，等待 APP 上报
        this.appLimitA = 0;
        this.appLimitB = 0;
    }

    /**
     * 获取单例实例
     */
    public static synchronized DeviceManager getInstance() {
        // Checked under the class lock, so concurrent first calls still create a single instance.
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * 启动配对服务器（显示二维码）
     */
    public void connect() {
        // Returns early when a server is already running, so a second connect does not bind
        // another server or change the session id.
        if (server != null && server.isRunning()) {
            IxteVanNeoForge.getLogger().info("Server already running");
            return;
        }

        // Read on each connect, so a port saved by an earlier fallback is tried first next time.
        int port = IxteVanConfig.INSTANCE.serverPort;

        // 检查默认端口是否可用，如果被占用则自动查找可用端口
        if (!DGLabEmbeddedServer.isPortAvailable(port)) {
            IxteVanNeoForge.getLogger().warn("Port {} is occupied, trying alternatives", port);
            // Scans 8877 through 8899, skipping the configured port; the first free one is kept
            // and saved to config. If none is free, port keeps its original value and the server
            // is started on it anyway.
            for (int altPort = 8877; altPort < 8900; altPort++) {
                if (altPort != port && DGLabEmbeddedServer.isPortAvailable(altPort)) {
                    port = altPort;
                    // 更新配置以记住新端口
                    IxteVanConfig.INSTANCE.serverPort = port;
                    IxteVanConfig.save();
                    IxteVanNeoForge.getLogger().info("Using alternate port {}", port);
                    break;
                }
            }
        }

        IxteVanNeoForge.getLogger().info("Starting embedded DG-LAB server on port {}", port);

        try {
            // The manager passes itself as the listener, so server events arrive at the
            // EmbeddedServerListener methods at the end of this class.
            server = new DGLabEmbeddedServer(port, this);
            server.start();
            // CONNECTING means the server is listening but no app has paired yet; CONNECTED is
            // only set in onAppConnected.
            setState(ConnectionState.CONNECTING);

            // 服务器启动后通知状态变化（以显示二维码）
            for (ConnectionListener listener : listeners) {
                listener.onClientIdReceived(server.getSessionId());
            }

        } catch (Exception e) {
            // Any failure while creating or starting the server is logged and the state set back
            // to DISCONNECTED so listeners can offer connect again.
            IxteVanNeoForge.getLogger().error("Failed to start embedded server", e);
            setState(ConnectionState.DISCONNECTED);
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        if (server != null) {
            try {
                // Zeroing is only attempted while the app is connected because resetStrength does
                // nothing otherwise; the 200 ms sleep gives the zero and clear messages time to go
                // out before stopServer.
                if (isConnected()) {
                    // App 已连接时，先归零强度再断开
                    resetStrength();
                    Thread.sleep(200); // 等待消息发送
                }
                // A failure here is logged only; server is set to null below either way.
                server.stopServer();
            } catch (Exception e) {
                IxteVanNeoForge.getLogger().warn("Error stopping server", e);
            }
            server = null;
        }
        // Local state is cleared even when no server existed, so repeated disconnects do no harm
        // and the next session starts with no app limits and no pulse window.
        this.strengthA = 0;
        this.strengthB = 0;
        this.appLimitA = 0;
        this.appLimitB = 0;
        this.appLimitReceived = false;
        this.pulseEndTime = 0;
        setState(ConnectionState.DISCONNECTED);
    }

    /**
     * 关闭时的清理（与 disconnect 相同）
     */
    public void shutdown() {
        // Same path as disconnect, including the zeroing and 200 ms wait when the app is
        // connected.
        disconnect();
    }

    /**
     * 强制停止，不等待发送消息
     */
    public void forceStop() {
        // Unlike disconnect, sends no zeroing commands and does not sleep; the heartbeat is
        // stopped first and the state is set without notifying listeners.
        if (server != null) {
            // 停止心跳
            server.stopHeartbeat();
            // 快速关闭
            try {
                // Exceptions are swallowed so the local reset below is always reached.
                server.stopServer();
            } catch (Exception e) {
                // 忽略关闭异常
            }
            server = null;
        }
        this.strengthA = 0;
        this.strengthB = 0;
        this.appLimitA = 0;
        this.appLimitB = 0;
        this.appLimitReceived = false;
        this.pulseEndTime = 0;
        this.state = ConnectionState.DISCONNECTED;
    }

    /**
     * 获取二维码内容（用于生成二维码）
     */
    public String getQrCodeContent() {
        // Null whenever no server is running, so callers must handle a missing pairing string.
        if (server != null && server.isRunning()) {
            return server.getQrCodeContent();
        }
        return null;
    }

    /**
     * 获取连接日志
     */
    public List<String> getConnectionLog() {
        // Returns the live list, not a copy; onLogUpdate keeps appending to it, and as a
        // CopyOnWriteArrayList it can be iterated while that happens without
        // ConcurrentModificationException.
        return connectionLog;
    }

    /**
     * 预设的波形数据（8 帧相同）
     */
    private static final String[] BEAT_WAVEFORM = {"0a0a0a0a64646464",
                                                   "0a0a0a0a64646464",
                                                   "0a0a0a0a64646464",
                                                   "0a0a0a0a64646464",
                                                   "0a0a0a0a64646464",
                                                   "0a0a0a0a64646464",
                                                   "0a0a0a0a64646464",
                                                   "0a0a0a0a64646464"
    };

    /**
     * 波形强度缩放
     * 按 strength/100 等比缩放所有强度值
     *
     * @param frame 16位hex字符串 (频率:8 + 强度:8)
     * @param targetStrength 目标强度 (0-100)
     * @return 缩放后的16位hex字符串
     */
    private static String scaleWaveformStrength(String frame, int targetStrength) {
        // Frames that are not exactly 16 characters come back unchanged, as do targets at or above
        // 100, so values are only ever scaled down.
        if (frame.length() != 16) return frame;
        if (targetStrength >= WAVEFORM_MAX_STRENGTH) return frame;

        // 前8位是频率，不变
        String freqPart = frame.substring(0, 8);
        // 后8位是4个强度值
        String strengthPart = frame.substring(8);

        // Example: target 30 gives scale 0.3; a strength pair "c8" (200) becomes round(60.0) = 60,
        // written as "3c", while the first 8 frequency characters are copied as is.
        double scale = (double) targetStrength / WAVEFORM_MAX_STRENGTH;
        StringBuilder result = new StringBuilder(freqPart);
        for (int i = 0; i < 4; i++) {
            // Each pair of hex characters is one strength value; parseInt with radix 16 throws
            // NumberFormatException on non-hex input, which this method does not catch.
            int val = Integer.parseInt(strengthPart.substring(i * 2, i * 2 + 2), 16);
            int scaled = (int) Math.round(val * scale);
            // Capped at 255 so each value stays within two hex digits; "%02x" pads small values,
            // e.g. 5 becomes "05".
            result.append(String.format("%02x", Math.min(255, scaled)));
        }
        return result.toString();
    }

    /**
     * 获取游戏内设置的最大强度
     */
    public int getGameLimit() {
        // Read from config on each call, so edits to maxStrength apply immediately.
        return IxteVanConfig.INSTANCE.maxStrength;
    }

    /**
     * 获取有效的 A 通道上限
     * 取配置值和 APP 上报值的较小值
     */
    public int getEffectiveLimitA() {
        // A hidden channel returns 0, which the send paths use both as the cap and as the signal
        // not to send on it. Example: config 80 with app 50 gives 50; app 0 or no report yet gives
        // 80.
        ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (!mode.showA()) return 0;

        int cfgLimit = IxteVanConfig.INSTANCE.channelLimitA;
        if (!appLimitReceived || appLimitA == 0) {
            return cfgLimit;
        }
        return Math.min(appLimitA, cfgLimit);
    }

    /**
     * 获取有效的 B 通道上限
     */
    public int getEffectiveLimitB() {
        // Mirrors getEffectiveLimitA using showB, channelLimitB and appLimitB.
        ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (!mode.showB()) return 0;

        int cfgLimit = IxteVanConfig.INSTANCE.channelLimitB;
        if (!appLimitReceived || appLimitB == 0) {
            return cfgLimit;
        }
        return Math.min(appLimitB, cfgLimit);
    }

    /**
     * 获取 A 通道显示上限（按 channelMode 过滤）
     */
    public int getDisplayLimitA() {
        // Shows the app's own limit when reported and non-zero, even above config: app 120 with
        // config 80 displays 120 while the effective limit stays 80.
        ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (!mode.showA()) return 0;
        if (appLimitReceived && appLimitA != 0) return appLimitA;
        return IxteVanConfig.INSTANCE.channelLimitA;
    }

    /**
     * 获取 B 通道显示上限（按 channelMode 过滤）
     */
    public int getDisplayLimitB() {
        // Mirrors getDisplayLimitA for channel B.
        ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (!mode.showB()) return 0;
        if (appLimitReceived && appLimitB != 0) return appLimitB;
        return IxteVanConfig.INSTANCE.channelLimitB;
    }

    /**
     * 获取同步模式下的有效上限
     * 返回 A/B 通道有效上限的最小值
     */
    public int getSyncedEffectiveLimit() {
        // If either channel is hidden its effective limit is 0, so the result is 0; sendPulse only
        // uses this in BOTH mode.
        int limA = getEffectiveLimitA();
        int limB = getEffectiveLimitB();
        return Math.min(limA, limB);
    }

    /**
     * APP 上限是否为 0（用于显示警告色）
     */
    public boolean isAppLimitZero() {
        // True only after a report and when either channel's app limit is 0, regardless of whether
        // that channel is hidden.
        return appLimitReceived && (appLimitA == 0 || appLimitB == 0);
    }

    /**
     * 发送脉冲 - 强度 + 自动归零
     *
     * 强度控制优先级：
     * 1. 游戏内设置的上限
     * 2. APP 控制面板的上限
     * 3. 取较小值作为有效上限
     *
     * 脉冲活跃且未临近到期时，仅在强度上升时于剩余时间窗口内重发；
     * 否则清除旧波形并发送新脉冲，到期后自动归零。
     *
     * @param sA A通道强度
     * @param sB B通道强度
     * @param durationMs 持续时间（毫秒）
     */
    public void sendPulse(int sA, int sB, int durationMs) {
        // Nothing is sent or recorded while no app is connected, so targets and strengths keep
        // their previous values.
        if (!isReady()) {
            IxteVanNeoForge.getLogger().warn("sendPulse skipped: not ready, connected={}", isConnected());
            return;
        }

        // 同步通道模式：A/B强度取最大值
        if (IxteVanConfig.INSTANCE.syncABChannels) {
            // Sync uses the larger request for both channels, e.g. A=30, B=70 becomes 70 and 70
            // before clamping.
            int max = Math.max(sA, sB);
            sA = max;
            sB = max;
        }

        // 通道显示模式过滤
        ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        // Hidden channels are zeroed before clamping, and 0 is never lifted to minStrength below,
        // so they stay silent.
        if (!mode.showA()) sA = 0;
        if (!mode.showB()) sB = 0;

        // 取游戏配置和APP上限的较小值作为有效上限（同步双通道时两通道共用其中较小者）
        int effectiveLimitA, effectiveLimitB;
        // In synced BOTH mode both channels share the smaller effective limit, e.g. A limit 80 and
        // B limit 60 cap both at 60, so the synced channels stay equal.
        if (IxteVanConfig.INSTANCE.syncABChannels && mode == ChannelMode.BOTH) {
            effectiveLimitA = getSyncedEffectiveLimit();
            effectiveLimitB = getSyncedEffectiveLimit();
        } else {
            effectiveLimitA = getEffectiveLimitA(); // 已包含 channelMode 过滤
            effectiveLimitB = getEffectiveLimitB();
        }

        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        // Example: request 90 with effective limit 60 and maxStrength 100 gives 60.
        sA = Math.min(sA, Math.min(effectiveLimitA, maxStrength));
        sB = Math.min(sB, Math.min(effectiveLimitB, maxStrength));

        // 微脉冲强度提升至最小强度
        int minStrength = IxteVanConfig.INSTANCE.minStrength;
        // Only non-zero values are lifted, e.g. 3 with minStrength 5 becomes 5, while 0 stays 0.
        if (sA > 0 && sA < minStrength) sA = minStrength;
        if (sB > 0 && sB < minStrength) sB = minStrength;

        // 记录目标强度
        this.targetStrengthA = sA;
        this.targetStrengthB = sB;

        // ── 脉冲状态决策 ──
        long timeUntilExpiry = pulseEndTime - System.currentTimeMillis();
        // A window with less than 2000 ms left is treated like no window, so the request below
        // starts a full new pulse instead of extending one that is nearly over.
        boolean pulseExpiring = isPulseActive() && timeUntilExpiry < 2000;

        // While a window is open, a request that raises neither channel is held, so a weaker pulse
        // does not cut a stronger one already running.
        if (isPulseActive() && !pulseExpiring) {
            // 脉冲仍在自然周期中，判断是否有强度上升
            boolean riseA = sA > this.strengthA;
            boolean riseB = sB > this.strengthB;

            if (!riseA && !riseB) {
                // 无上升 → 保持当前强度和已发参数
                IxteVanNeoForge.getLogger().info("sendPulse[hold]: active A={},B={} kept, target A={},B={}, pulseEnd={}",
                    strengthA, strengthB, targetStrengthA, targetStrengthB, pulseEndTime);
            } else {
                // 有强度上升 → 在原时间窗口内重发合并后的最大值
                int remainMs = Math.max(100, (int)(pulseEndTime - System.currentTimeMillis()));
                // Channels are merged: a channel that rose takes the new value, the other keeps
                // its old one. Running A=40, B=60 with request A=50, B=30 sends A=50, B=60.
                if (mode == ChannelMode.ONLY_A && effectiveLimitA > 0) {
                    server.sendTempIntensity(1, riseA ? sA : strengthA, remainMs);
                    server.sendTempIntensity(2, 0, 0);
                } else if (mode == ChannelMode.ONLY_B && effectiveLimitB > 0) {
                    server.sendTempIntensity(1, 0, 0);
                    server.sendTempIntensity(2, riseB ? sB : strengthB, remainMs);
                } else {
                    if (effectiveLimitA > 0) server.sendTempIntensity(1, riseA ? sA : strengthA, remainMs);
                    if (effectiveLimitB > 0) server.sendTempIntensity(2, riseB ? sB : strengthB, remainMs);
                }
                // 记录实际输出
                this.strengthA = riseA ? sA : strengthA;
                this.strengthB = riseB ? sB : strengthB;
                notifyStrengthChanged();
                IxteVanNeoForge.getLogger().info("sendPulse[raise]: active A={},B={} remainMs={}",
                    strengthA, strengthB, remainMs);
            }
            // Both hold and raise end here without opening a new window or scheduling a reset.
            return;
        }

        // ── 无活跃脉冲（到期或首次）→ 清旧波形 + 发送新脉冲 ──
        // 分通道清除
        if (effectiveLimitA > 0) clearPulse(1);
        if (effectiveLimitB > 0) clearPulse(2);

        // 时长至少 100ms
        int actualDurationMs = Math.max(100, durationMs);

        // A single-channel mode sends its channel and zeroes the other; otherwise, including a
        // single mode whose limit is 0, only channels with a positive limit are sent.
        if (mode == ChannelMode.ONLY_A && effectiveLimitA > 0) {
            server.sendTempIntensity(1, sA, actualDurationMs);
            server.sendTempIntensity(2, 0, 0);
        } else if (mode == ChannelMode.ONLY_B && effectiveLimitB > 0) {
            server.sendTempIntensity(1, 0, 0);
            server.sendTempIntensity(2, sB, actualDurationMs);
        } else {
            if (effectiveLimitA > 0) server.sendTempIntensity(1, sA, actualDurationMs);
            if (effectiveLimitB > 0) server.sendTempIntensity(2, sB, actualDurationMs);
        }

        // Config limits are read only for the log. The reset scheduled next is requested 1000 ms
        // after the window ends, e.g. duration 1500 gives a window ending at +1500 ms and a reset
        // at +2500 ms.
        int cfgLimitA = IxteVanConfig.INSTANCE.channelLimitA;
        int cfgLimitB = IxteVanConfig.INSTANCE.channelLimitB;

        // 安排自动清理
        server.scheduleReset(actualDurationMs + 1000);

        // 设置脉冲预定结束时间
        this.pulseEndTime = System.currentTimeMillis() + actualDurationMs;

        IxteVanNeoForge.getLogger().info("Sent pulse: A={}, B={}, duration={}ms, appLimit={}/{}, cfgLimitA={}/B={}",
            sA, sB, durationMs, appLimitA, appLimitB, cfgLimitA, cfgLimitB);

        // 更新实际输出
        this.strengthA = sA;
        this.strengthB = sB;
        notifyStrengthChanged();

        // 如果上限为 0，给用户反馈
        if (appLimitReceived && (appLimitA == 0 || appLimitB == 0)) {
            // Repeated on each new pulse while either app limit is 0; mc.execute runs the message
            // on the client thread, and the null check skips it when no player is present.
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> {
                if (mc.player != null) {
                    mc.player.sendSystemMessage(Component.literal("§c⚠ APP上限为0，请在APP中手动调整A/B通道上限"));
                }
            });
        }
    }

    /**
     * 更新强度（用于强度面板手动调整，不中断脉冲）
     *
     * 有脉冲活跃时：强度上升则在剩余时间窗口内重发，否则保持
     * 无脉冲活跃时：直接发送并开启新的时间窗口
     */
    public void updateStrength(int sA, int sB) {
        // Skipped entirely without an app connection, leaving targets unchanged.
        if (!isReady()) {
            IxteVanNeoForge.getLogger().warn("updateStrength skipped: not ready, connected={}", isConnected());
            return;
        }

        // 同步通道模式：A/B强度取最大值
        if (IxteVanConfig.INSTANCE.syncABChannels) {
            int max = Math.max(sA, sB);
            sA = max;
            sB = max;
        }

        // 取有效上限（已包含 channelMode 过滤）
        int effectiveLimitA = getEffectiveLimitA();
        int effectiveLimitB = getEffectiveLimitB();

        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        sA = Math.min(sA, Math.min(effectiveLimitA, maxStrength));
        sB = Math.min(sB, Math.min(effectiveLimitB, maxStrength));

        // 微脉冲强度提升至最小强度
        int minStrength = IxteVanConfig.INSTANCE.minStrength;
        if (sA > 0 && sA < minStrength) sA = minStrength;
        if (sB > 0 && sB < minStrength) sB = minStrength;

        // 始终记录目标
        this.targetStrengthA = sA;
        this.targetStrengthB = sB;

        // There is no 2000 ms expiry margin here; any open window, however short, goes through
        // hold-or-raise.
        if (isPulseActive()) {
            // ── 活跃脉冲中 → 判断方向：升则重发合并值，降/平则保持 ──
            boolean riseA = sA > this.strengthA;
            boolean riseB = sB > this.strengthB;

            if (!riseA && !riseB) {
                // 无上升 → 保持当前已发波形，不重发
                IxteVanNeoForge.getLogger().info("updateStrength[hold]: active A={},B={} kept, target A={},B={}, pulseEnd={}",
                    strengthA, strengthB, targetStrengthA, targetStrengthB, pulseEndTime);
            } else {
                // 有强度上升 → 在原时间窗口内重发
                int remainMs = Math.max(100, (int)(pulseEndTime - System.currentTimeMillis()));
                // In a single-channel mode only that channel is resent and the other is not zeroed
                // here; otherwise channels merge as in sendPulse.
                ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
                if (mode == ChannelMode.ONLY_A && effectiveLimitA > 0) {
                    server.sendTempIntensity(1, sA, remainMs);
                } else if (mode == ChannelMode.ONLY_B && effectiveLimitB > 0) {
                    server.sendTempIntensity(2, sB, remainMs);
                } else {
                    if (effectiveLimitA > 0) server.sendTempIntensity(1, riseA ? sA : strengthA, remainMs);
                    if (effectiveLimitB > 0) server.sendTempIntensity(2, riseB ? sB : strengthB, remainMs);
                }
                // 记录实际已发强度
                this.strengthA = riseA ? sA : strengthA;
                this.strengthB = riseB ? sB : strengthB;
                notifyStrengthChanged();
                IxteVanNeoForge.getLogger().info("updateStrength[raise]: active A={},B={} remainMs={}",
                    strengthA, strengthB, remainMs);
            }
            return;
        }

        // ── 无活跃脉冲 → 直接发送 ──
        // 剩余时间：pulseEnd 已过则用最小值 100ms
        long now = System.currentTimeMillis();
        // This path only runs when no window is open, so pulseEndTime - now is never positive and
        // remainMs is 100, giving a 100 ms window.
        int remainMs = (int) Math.max(100, pulseEndTime - now);

        ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        // A single mode counts only when its channel has a positive limit; otherwise the else
        // branch sends just the channels with positive limits.
        boolean onlyA = mode == ChannelMode.ONLY_A && effectiveLimitA > 0;
        boolean onlyB = mode == ChannelMode.ONLY_B && effectiveLimitB > 0;

        if (onlyA) {
            server.sendTempIntensity(1, sA, remainMs);
            server.sendTempIntensity(2, 0, 0); // B 通道归零
        } else if (onlyB) {
            server.sendTempIntensity(1, 0, 0); // A 通道归零
            server.sendTempIntensity(2, sB, remainMs);
        } else {
            if (effectiveLimitA > 0) server.sendTempIntensity(1, sA, remainMs);
            if (effectiveLimitB > 0) server.sendTempIntensity(2, sB, remainMs);
        }

        // 记录实际已发强度
        this.strengthA = sA;
        this.strengthB = sB;
        // Opens the new window from now; unlike sendPulse, no waveform clear and no reset is
        // scheduled.
        this.pulseEndTime = now + remainMs;
        notifyStrengthChanged();

        IxteVanNeoForge.getLogger().info("updateStrength[baseline]: A={},B={} remainMs={}",
            sA, sB, remainMs);
    }

    /**
     * 强制更新强度 — 忽略脉冲保护，直接发送并重置时间窗口
     */
    public void forceUpdateStrength(int sA, int sB, int durationMs) {
        // Skips all hold/raise logic: it always sends, overwrites both strength and target, and
        // restarts the window from now, without clearing waveforms or scheduling a reset.
        if (!isReady()) return;

        if (IxteVanConfig.INSTANCE.syncABChannels) {
            int max = Math.max(sA, sB);
            sA = max;
            sB = max;
        }

        int effectiveLimitA = getEffectiveLimitA();
        int effectiveLimitB = getEffectiveLimitB();

        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        sA = Math.min(sA, Math.min(effectiveLimitA, maxStrength));
        sB = Math.min(sB, Math.min(effectiveLimitB, maxStrength));

        int minStrength = IxteVanConfig.INSTANCE.minStrength;
        if (sA > 0 && sA < minStrength) sA = minStrength;
        if (sB > 0 && sB < minStrength) sB = minStrength;

        // Example: durationMs 0 becomes a 100 ms window.
        int actualDurationMs = Math.max(100, durationMs);

        ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        boolean onlyA = mode == ChannelMode.ONLY_A && effectiveLimitA > 0;
        boolean onlyB = mode == ChannelMode.ONLY_B && effectiveLimitB > 0;

        if (onlyA) {
            server.sendTempIntensity(1, sA, actualDurationMs);
            server.sendTempIntensity(2, 0, 0);
        } else if (onlyB) {
            server.sendTempIntensity(1, 0, 0);
            server.sendTempIntensity(2, sB, actualDurationMs);
        } else {
            if (effectiveLimitA > 0) server.sendTempIntensity(1, sA, actualDurationMs);
            if (effectiveLimitB > 0) server.sendTempIntensity(2, sB, actualDurationMs);
        }

        this.strengthA = sA;
        this.strengthB = sB;
        this.targetStrengthA = sA;
        this.targetStrengthB = sB;
        this.pulseEndTime = System.currentTimeMillis() + actualDurationMs;
        notifyStrengthChanged();

        IxteVanNeoForge.getLogger().info("forceUpdateStrength: A={},B={} dur={}ms", sA, sB, actualDurationMs);
    }

    /**
     * 发送单通道强度设置
     * @param channel 1=A, 2=B
     * @param value 强度值
     */
    public void sendStrengthSet(int channel, int value) {
        // Does not update strengthA or strengthB; only the app's own later behaviour changes the
        // device value.
        if (!isReady()) return;

        ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (channel == 1 && !mode.showA()) return;
        if (channel == 2 && !mode.showB()) return;

        // In sync mode the cap is maxStrength alone, ignoring per-channel config and app limits;
        // otherwise it is that channel's effective limit.
        int effectiveLimit = IxteVanConfig.INSTANCE.syncABChannels ? IxteVanConfig.INSTANCE.maxStrength :
            (channel == 1 ? getEffectiveLimitA() : getEffectiveLimitB());

        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        value = Math.min(value, Math.min(effectiveLimit, maxStrength));

        int minStrength = IxteVanConfig.INSTANCE.minStrength;
        // A 0 stays 0, which resetStrength depends on to zero a channel.
        if (value > 0 && value < minStrength) value = minStrength;

        // The middle number 2 marks an absolute set, the same form onAppConnected uses to zero
        // both channels.
        server.sendMessage("strength-" + channel + "+2+" + value);
    }

    /**
     * 增加强度
     * @param channel 1=A, 2=B
     * @param value 增加值
     */
    public void sendStrengthAdd(int channel, int value) {
        if (!isReady()) return;

        ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (channel == 1 && !mode.showA()) return;
        if (channel == 2 && !mode.showB()) return;

        int effectiveLimit = IxteVanConfig.INSTANCE.syncABChannels ? IxteVanConfig.INSTANCE.maxStrength :
            (channel == 1 ? getEffectiveLimitA() : getEffectiveLimitB());

        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        // Headroom is the cap minus the locally tracked strength, e.g. cap 60, current 50, add 20
        // sends 10; at or above the cap nothing is sent.
        int current = (channel == 1) ? strengthA : strengthB;
        value = Math.min(value, Math.min(effectiveLimit, maxStrength) - current);
        if (value <= 0) return;

        server.sendMessage("strength-" + channel + "+1+" + value);
    }

    /**
     * 减少强度
     * @param channel 1=A, 2=B
     * @param value 减少值
     */
    public void sendStrengthSub(int channel, int value) {
        if (!isReady()) return;

        // No channel mode check and no lower bound; hidden channels are still skipped because
        // their effective limit is 0, and the value is sent as given.
        int effectiveLimit = (channel == 1) ? getEffectiveLimitA() : getEffectiveLimitB();
        if (effectiveLimit <= 0) return;

        server.sendMessage("strength-" + channel + "+0+" + value);
    }

    /**
     * 清空通道波形指令（发给设备清空缓存）
     * @param channel 1=A, 2=B
     */
    public void clearPulse(int channel) {
        // Sends the clear command for any channel number, but only 1 and 2 zero local strength and
        // target.
        if (!isReady()) return;

        server.sendMessage("clear-" + channel);
        if (channel == 1) {
            strengthA = 0;
            targetStrengthA = 0;
        } else if (channel == 2) {
            strengthB = 0;
            targetStrengthB = 0;
        }
        notifyStrengthChanged();
    }

    /**
     * 重置输出相关状态。
     * 不会主动断开连接，只清空当前输出与脉冲窗口。
     */
    public void resetOutputState() {
        // Clears on the device only when connected, but always zeroes local output and closes the
        // window, so it also works offline; listeners may be notified up to three times.
        if (isReady()) {
            clearPulse(1);
            clearPulse(2);
        }
        this.strengthA = 0;
        this.strengthB = 0;
        this.targetStrengthA = 0;
        this.targetStrengthB = 0;
        this.pulseEndTime = 0;
        notifyStrengthChanged();
    }

    /**
     * 是否已连接
     */
    public boolean isConnected() {
        // True only once the server reports an app connection, not merely a running server.
        return server != null && server.isConnected();
    }

    /**
     * 是否就绪（已连接且可以发送命令）
     */
    public boolean isReady() {
        // Currently the same test as isConnected, so every command guard depends on the app
        // connection.
        return isConnected();
    }

    /**
     * 服务器是否运行中（可能已绑定但还未建立APP连接）
     */
    public boolean isServerRunning() {
        // Can be true while isConnected is false, between connect and app pairing or after an app
        // drop.
        return server != null && server.isRunning();
    }

    /**
     * 获取连接状态
     */
    public ConnectionState getState() {
        return state;
    }

    /**
     * 获取客户端 ID
     */
    public String getClientId() {
        // The client id is the server's session id; null with no server.
        return server != null ? server.getSessionId() : null;
    }

    /**
     * 获取 A 通道实际强度
     */
    public int getStrengthA() {
        return strengthA;
    }

    /**
     * 获取 B 通道实际强度
     */
    public int getStrengthB() {
        return strengthB;
    }

    /**
     * 获取 A 通道目标强度
     */
    public int getTargetStrengthA() {
        return targetStrengthA;
    }

    /**
     * 获取 B 通道目标强度
     */
    public int getTargetStrengthB() {
        return targetStrengthB;
    }

    /**
     * 获取 A 通道生效强度 — 正在脉冲周期中返回实际输出，否则返回目标值
     */
    public int getActiveStrengthA() {
        // Inside a window this returns what was sent, otherwise the last target: a held request of
        // 20 while 60 runs reads 60 until the window ends, then 20.
        return isPulseActive() ? strengthA : targetStrengthA;
    }

    /**
     * 获取 B 通道生效强度
     */
    public int getActiveStrengthB() {
        return isPulseActive() ? strengthB : targetStrengthB;
    }

    /**
     * 获取 APP 上限 A
     */
    public int getAppLimitA() {
        return appLimitA;
    }

    /**
     * 获取 APP 上限 B
     */
    public int getAppLimitB() {
        return appLimitB;
    }

    /**
     * APP 是否已上报过上限
     */
    public boolean isAppLimitReceived() {
        return appLimitReceived;
    }

    /**
     * 获取当前脉冲预定结束时间（毫秒时间戳）
     */
    public long getPulseEndTime() {
        return pulseEndTime;
    }

    /**
     * V4 Patch 回调 - 更新 A 通道上限
     */
    public void updateAppLimitA(int limit) {
        // Negative values are ignored; 0 is accepted and marks a report, making isAppLimitZero
        // true, but no chat hint or listener call follows.
        if (limit >= 0) {
            this.appLimitA = limit;
            this.appLimitReceived = true;
            IxteVanNeoForge.getLogger().info("[V4] appLimitA updated from slots.patch: {}", limit);
        }
    }

    /**
     * V4 Patch 回调 - 更新 B 通道上限
     */
    public void updateAppLimitB(int limit) {
        // Mirrors updateAppLimitA for channel B.
        if (limit >= 0) {
            this.appLimitB = limit;
            this.appLimitReceived = true;
            IxteVanNeoForge.getLogger().info("[V4] appLimitB updated from slots.patch: {}", limit);
        }
    }

    /**
     * 提示用户在 APP 中手动调整通道上限至游戏配置值
     */
    public void syncConfigLimitToApp() {
        // Sends nothing to the app; it only posts a chat hint with min(config limit, maxStrength)
        // per channel, e.g. config 120 with max 100 shows 100.
        if (!isReady()) return;

        int cfgLimitA = IxteVanConfig.INSTANCE.channelLimitA;
        int cfgLimitB = IxteVanConfig.INSTANCE.channelLimitB;
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        int effectiveLimitA = Math.min(cfgLimitA, maxStrength);
        int effectiveLimitB = Math.min(cfgLimitB, maxStrength);

        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal("§e⚠ 请在APP中手动调整A/B通道上限至 A:" + effectiveLimitA + " B:" + effectiveLimitB));
            }
        });
    }

    /**
     * 脉冲是否仍在自然周期中
     */
    public boolean isPulseActive() {
        // A pulseEndTime of 0 means no window; at exactly pulseEndTime the window already counts
        // as ended.
        return pulseEndTime > 0 && System.currentTimeMillis() < pulseEndTime;
    }

    /**
     * 续期脉冲窗口，到期前不归零
     */
    public void refreshPulseWindow(int fullDurationMs) {
        // Moves the window without sending anything, with a 100 ms floor; the reset 1000 ms later
        // is requested only while a server is running.
        int duration = Math.max(100, fullDurationMs);
        this.pulseEndTime = System.currentTimeMillis() + duration;
        if (server != null && server.isRunning()) {
            server.scheduleReset(duration + 1000);
        }
    }

    /**
     * 重置强度为0
     */
    public void resetStrength() {
        // Sets zero before clearing; sendStrengthSet skips hidden channels, but the clear commands
        // go to both channels, and clearPulse also zeroes the targets.
        if (!isReady()) return;
        // 先归零强度值，再清波形
        sendStrengthSet(1, 0);
        sendStrengthSet(2, 0);
        clearPulse(1);
        clearPulse(2);
        this.strengthA = 0;
        this.strengthB = 0;
        this.pulseEndTime = 0;  // 结束脉冲窗口，下次 sendPulse 会发新脉冲
        notifyStrengthChanged();
        IxteVanNeoForge.getLogger().info("Strength reset to 0");
    }

    /**
     * 添加监听器
     */
    public void addListener(ConnectionListener listener) {
        // Duplicates are not filtered, so the same listener added twice is notified twice.
        listeners.add(listener);
    }

    /**
     * 移除监听器
     */
    public void removeListener(ConnectionListener listener) {
        // Removes one occurrence; removal during a callback does not disturb that notification
        // loop, which iterates a snapshot.
        listeners.remove(listener);
    }

    // ===== 内部方法 =====

    private void setState(ConnectionState newState) {
        // Listeners run synchronously on whichever thread calls this, including server callback
        // threads.
        this.state = newState;
        for (ConnectionListener listener : listeners) {
            listener.onStateChanged(newState);
        }
    }

    private void notifyStrengthChanged() {
        // Reports sent strengths, not targets.
        for (ConnectionListener listener : listeners) {
            listener.onStrengthChanged(strengthA, strengthB);
        }
    }

    // ===== EmbeddedServerListener 实现 =====

    @Override
    public void onAppConnected() {
        // A reconnect is recognised because onAppDisconnected leaves appLimitReceived set, while
        // disconnect clears it, so only a fresh session shows the full limit hint.
        IxteVanNeoForge.getLogger().info("App connected successfully");

        // 获取游戏配置的上限
        int cfgLimitA = IxteVanConfig.INSTANCE.channelLimitA;
        int cfgLimitB = IxteVanConfig.INSTANCE.channelLimitB;
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        int effectiveLimitA = Math.min(cfgLimitA, maxStrength);
        int effectiveLimitB = Math.min(cfgLimitB, maxStrength);

        // 判断是新连接还是重连（用于消息文本）
        boolean isReconnect = appLimitReceived;

        // 重置 APP 上限状态（等待 APP 重新上报）
        appLimitA = 0;
        appLimitB = 0;
        appLimitReceived = false;

        initialSyncDone = false;
        // 重置上次的上限分类，使 APP 重新上报时再次提示
        lastLimitCategoryA = null;
        lastLimitCategoryB = null;

        // Set before zeroing, so listeners see the connection before the strength notification.
        setState(ConnectionState.CONNECTED);

        // 初始强度归零
        if (isReady()) {
            // 直接使用实际设备通道发送命令
            server.sendMessage("strength-1+2+0");
            server.sendMessage("strength-2+2+0");
            this.strengthA = 0;
            this.strengthB = 0;
            notifyStrengthChanged();
            initialSyncDone = true;
            IxteVanNeoForge.getLogger().info("Initial sync complete, strength reset to 0");
        }

        // 聊天提示 — 显示上限需用户手动调整
        Minecraft mc = Minecraft.getInstance();
        // Limits are computed before the lambda so the message uses values from connect time,
        // posted on the client thread.
        mc.execute(() -> {
            if (mc.player != null) {
                if (isReconnect) {
                    mc.player.sendSystemMessage(Component.literal("§a✓ APP已自动重连"));
                } else {
                    mc.player.sendSystemMessage(
                        Component.literal("§a✓ 郊狼APP已连接，请在APP中手动调整A/B通道上限至 A:" + effectiveLimitA + " B:" + effectiveLimitB));
                }
            }
        });

        IxteVanNeoForge.getLogger().info("App connected, game limit A:{}/B:{}", cfgLimitA, cfgLimitB);
    }

    @Override
    public void onAppDisconnected() {
        // The server and app limits are kept so a reconnect can be recognised; output is zeroed
        // locally only and the categories cleared so the next report is announced.
        IxteVanNeoForge.getLogger().info("App disconnected (may be temporary)");
        this.strengthA = 0;
        this.strengthB = 0;
        lastLimitCategoryA = null;
        lastLimitCategoryB = null;
        // 等待 App 重连
        setState(ConnectionState.CONNECTING);

        // 游戏聊天提示 — 连接断开后的用户指引
        Minecraft mc = Minecraft.getInstance();
        // Posted on the client thread; the Wiki part is a clickable link with hover text.
        mc.execute(() -> {
            if (mc.player != null) {
                Component wikiLink = Component.literal("§e§nWiki")
                    .setStyle(Style.EMPTY
                        .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://docs.example/wiki/"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§e点击打开官方 Wiki"))));
                mc.player.sendSystemMessage(
                    Component.literal("§e⚠ APP 暂时断开连接。可能锁屏，请解锁手机。如不行，请查看 ")
                        .append(wikiLink));
            }
        });
    }

    @Override
    public void onAppMessage(String message) {
        IxteVanNeoForge.getLogger().info("App message: {}", message);

        // The 9-character prefix is removed and the rest split on '+', e.g. "strength-10+20+80+60"
        // gives strengths 10 and 20 and limits 80 and 60.
        if (message.startsWith("strength-")) {
            String data = message.substring(9);
            String[] parts = data.split("\\+");

            // Messages with fewer than four parts change nothing; extra parts beyond four are
            // ignored.
            if (parts.length >= 4) {
                // V4 格式: strength-A+B+limitA+limitB
                try {
                    // All four numbers parse before any field changes, so a malformed number drops
                    // the whole message; the reported strengths are only logged, not stored.
                    int valA = Integer.parseInt(parts[0]);
                    int valB = Integer.parseInt(parts[1]);
                    int limitA = Integer.parseInt(parts[2]);
                    int limitB = Integer.parseInt(parts[3]);

                    // Stored before classification, including 0, which then makes the effective
                    // limit fall back to config.
                    appLimitA = limitA;
                    appLimitB = limitB;
                    boolean wasAppLimitReceived = appLimitReceived;
                    appLimitReceived = true;

                    IxteVanNeoForge.getLogger().info("App reported: strength A={}, B={}, limit A={}, B={}", valA, valB, limitA, limitB);

                    // 检查上限水位
                    int cfgLimitA = IxteVanConfig.INSTANCE.channelLimitA;
                    int cfgLimitB = IxteVanConfig.INSTANCE.channelLimitB;

                    // Example with config A 80: app 0 is ZERO, 79 BELOW, 80 or 120 OK.
                    LimitCategory catA = categorizeLimitSingle(limitA, cfgLimitA);
                    LimitCategory catB = categorizeLimitSingle(limitB, cfgLimitB);

                    // Config 80 with reports 0, then 50, then 60 announces ZERO, then BELOW, and
                    // stays silent for 60 because the category is unchanged.
                    boolean catAChanged = (lastLimitCategoryA == null || catA != lastLimitCategoryA);
                    boolean catBChanged = (lastLimitCategoryB == null || catB != lastLimitCategoryB);

                    // Both categories are stored together, so a change on one channel also
                    // refreshes the stored value of the other.
                    if (!wasAppLimitReceived || catAChanged || catBChanged) {
                        lastLimitCategoryA = catA;
                        lastLimitCategoryB = catB;

                        Minecraft mc = Minecraft.getInstance();
                        mc.execute(() -> {
                            if (mc.player != null) {
                                // Both channels at zero give one combined message; otherwise each
                                // channel is announced only when it changed or this is the first
                                // report.
                                if (catA == LimitCategory.ZERO && catB == LimitCategory.ZERO) {
                                    mc.player.sendSystemMessage(
                                        Component.literal("§c⚠ APP端A/B通道上限均为0，设备无法输出！请在APP SOCKET控制中点击+按钮将上限调至游戏上限以上"));
                                } else {
                                    if (catAChanged || !wasAppLimitReceived) {
                                        if (catA == LimitCategory.ZERO) {
                                            mc.player.sendSystemMessage(
                                                Component.literal("§c⚠ A通道上限为0，请继续调整！"));
                                        } else if (catA == LimitCategory.BELOW) {
                                            mc.player.sendSystemMessage(
                                                Component.literal("§e⚠ A通道上限:" + limitA + " 低于游戏配置(" + cfgLimitA + ")，请继续调整"));
                                        } else {
                                            mc.player.sendSystemMessage(
                                                Component.literal("§a✓ A通道上限:" + limitA + " 已满足游戏配置！"));
                                        }
                                    }
                                    if (catBChanged || !wasAppLimitReceived) {
                                        if (catB == LimitCategory.ZERO) {
                                            mc.player.sendSystemMessage(
                                                Component.literal("§c⚠ B通道上限为0，请继续调整！"));
                                        } else if (catB == LimitCategory.BELOW) {
                                            mc.player.sendSystemMessage(
                                                Component.literal("§e⚠ B通道上限:" + limitB + " 低于游戏配置(" + cfgLimitB + ")，请继续调整"));
                                        } else {
                                            mc.player.sendSystemMessage(
                                                Component.literal("§a✓ B通道上限:" + limitB + " 已满足游戏配置！"));
                                        }
                                    }
                                }
                            }
                        });
                    }

                    // Listeners get onStrengthChanged after every valid four-part report even
                    // though strengthA and strengthB are unchanged.
                    notifyStrengthChanged();

                } catch (NumberFormatException e) {
                    // ignore
                }
            } else if (parts.length >= 3) {
                // 3 段格式不含上限信息，跳过
            }
        }
    }

    /**
     * connect already set CONNECTING, and CONNECTED waits for onAppConnected.
     */
    @Override
    public void onServerStarted() {
        // 不在这里改状态，等 App 真正连接后再切到 CONNECTED
    }

    @Override
    public void onServerError(Exception ex) {
        // The server field is kept, so isServerRunning and isConnected still reflect the server
        // itself.
        setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public void onLogUpdate(String message) {
        // Removing index 0 drops the oldest entry, keeping the 50 newest; each add or remove
        // copies the backing array.
        connectionLog.add(message);
        // 只保留最近 50 条日志
        if (connectionLog.size() > 50) {
            connectionLog.remove(0);
        }
    }

    /**
     * 根据上限值分类（单通道）
     */
    private LimitCategory categorizeLimitSingle(int limit, int cfgLimit) {
        // Any limit below the config value, including a negative one, counts as BELOW; equal or
        // higher is OK.
        if (limit == 0) return LimitCategory.ZERO;
        if (limit < cfgLimit) return LimitCategory.BELOW;
        return LimitCategory.OK;
    }
}
