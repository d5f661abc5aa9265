/*
 * Client-side entry point that loads the config, registers key, command, HUD, tick, login/logout
 * and entity join/leave listeners plus a JVM shutdown hook, then logs which mods are loaded. Each
 * tick compares player presence with the previous tick; on a false-to-true change it schedules a
 * chat tip listing optional integrations that were not detected. Ticks also drain the menu key and
 * forward to each integration only when its presence check passes. Any exception from an
 * integration is swallowed. The DeviceManager singleton is stopped on logout and again at JVM
 * exit, and logout first zeroes strength when a device is connected.
 */
package com.ixtevan;

import com.ixtevan.compat.ModPresenceHelper;
import com.ixtevan.compat.aeronautics.AeronauticsIntegration;
import com.ixtevan.compat.create.CreateIntegration;
import com.ixtevan.compat.deepseas.DeepSeasIntegration;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.event.GameEventHandler;
import com.ixtevan.hud.IxteVanHud;
import com.ixtevan.screen.MainMenuScreen;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blank DG-LAB - NeoForge 客户端入口
 */
@Mod("ixtevan")
public class IxteVanNeoForge {
    public static final String MOD_ID = "ixtevan";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    
    /**
     * Assigned only in onRegisterKeyMappings, yet onClientTickPost dereferences it without a null
     * check, so key registration must happen before any tick that sees a player.
     */
    private static KeyMapping openMenuKey;
    
    /**
     * NeoForge passes in the mod event bus. Only the key-mapping listener goes on it; every other
     * listener goes on the game bus.
     */
    public IxteVanNeoForge(IEventBus modEventBus) {
        LOGGER.info("Blank DG-LAB initializing...");
        
        // 初始化配置
        initConfig();
        
        // 注册事件
        registerListeners(modEventBus);

        // Host MOD 存在性诊断日志 (仅日志, 不弹窗)
        try {
            // The enclosing catch takes Throwable, so even an Error thrown while reading the mod
            // list or querying ModPresenceHelper only logs a warning and never aborts
            // construction.
            LOGGER.info("===== DG-LAB Diagnostic: All loaded mods (modId | displayName | version) =====");
            for (IModInfo modInfo : ModList.get().getMods()) {
                LOGGER.info("  Loaded mod: '{}' | '{}' | {}", modInfo.getModId(), modInfo.getDisplayName(), modInfo.getVersion());
            }

            LOGGER.info("===== DG-LAB Diagnostic: ModPresenceHelper check results =====");
            LOGGER.info("  isCreateLoaded() = {}", ModPresenceHelper.isCreateLoaded());
            LOGGER.info("  isAeronauticsLoaded() = {}", ModPresenceHelper.isAeronauticsLoaded());
            LOGGER.info("  isSableLoaded() = {} (航空学前置/官方载具检测与速度API)", ModPresenceHelper.isSableLoaded());
            LOGGER.info("  isAeronauticsFunctional() = {}", ModPresenceHelper.isAeronauticsFunctional());
            LOGGER.info("  isDeepSeasLoaded() = {} (深海潜艇联动)", ModPresenceHelper.isDeepSeasLoaded());
            LOGGER.info("===== DG-LAB Diagnostic end =====");
        } catch (Throwable t) {
            LOGGER.warn("DG-LAB Diagnostic logging failed", t);
        }

        LOGGER.info("Blank DG-LAB initialized successfully.");
    }
    
    public static Logger getLogger() { return LOGGER; }
    
    private void initConfig() { IxteVanConfig.load(); }
    
    private void registerListeners(IEventBus modEventBus) {
        // RegisterKeyMappingsEvent is fired on the mod bus, so registering it on
        // NeoForge.EVENT_BUS instead would leave openMenuKey null.
        modEventBus.addListener(this::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.addListener(this::onRegisterClientCommands);
        NeoForge.EVENT_BUS.addListener(this::onRenderGui);
        NeoForge.EVENT_BUS.addListener(this::onClientTickPost);
        NeoForge.EVENT_BUS.addListener(this::onClientLoggingIn);
        NeoForge.EVENT_BUS.addListener(this::onClientLoggingOut);
        
        // Create/Aeronautics 载具事件
        NeoForge.EVENT_BUS.addListener(this::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(this::onEntityLeaveLevel);
        
        // 注册游戏事件处理器
        GameEventHandler.register();
        
        // JVM 关闭钩子
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs on its own thread named DGLab-Shutdown at JVM exit, so forceStop can run here
            // even after logout already called it.
            LOGGER.info("Shutting down DG-LAB embedded server...");
            try {
                DeviceManager dm = DeviceManager.getInstance();
                dm.forceStop();
            } catch (Exception e) {
                LOGGER.error("Error during shutdown", e);
            }
        }, "DGLab-Shutdown"));
    }
    
    /**
     * Only logs; the dependency tip is triggered by tick-based detection, not by this event.
     */
    private void onClientLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Log player login for debug
        LOGGER.info("DGLab-DependencyTip: ClientPlayerNetworkEvent.LoggingIn fired, player={}",
                event.getPlayer() != null ? event.getPlayer().getName().getString() : "null");
    }
    
    private void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        LOGGER.info("Player logging out, stopping DG-LAB server...");
        try {
            DeviceManager dm = DeviceManager.getInstance();
            // Strength is cleared only while connected. The 100 ms sleep blocks whichever thread
            // fires the logout event.
            if (dm.isConnected()) {
                // 先清空强度
                dm.resetStrength();
                // 等待 100ms
                Thread.sleep(100);
            }
            // Reached on both paths. If the try fails, the catch calls forceStop again outside any
            // try, so a second failure propagates out of the listener.
            dm.forceStop();
        } catch (Exception e) {
            LOGGER.error("Error during logout cleanup", e);
            // 即使出错也要尝试停止
            DeviceManager.getInstance().forceStop();
        }
    }
    
    private void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Each integration has its own guard and try, so one throwing does not skip the other.
        // Create is gated on being loaded, while Aeronautics is gated on the stricter functional
        // check.
        if (ModPresenceHelper.isCreateLoaded()) {
            try { CreateIntegration.getInstance().onEntityJoinLevel(event); } catch (Exception ignored) {}
        }
        // Aeronautics 联动
        if (ModPresenceHelper.isAeronauticsFunctional()) {
            try { AeronauticsIntegration.getInstance().onEntityJoinLevel(event); } catch (Exception ignored) {}
        }
    }
    
    private void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (ModPresenceHelper.isCreateLoaded()) {
            try { CreateIntegration.getInstance().onEntityLeaveLevel(event); } catch (Exception ignored) {}
        }
        // Aeronautics 联动
        if (ModPresenceHelper.isAeronauticsFunctional()) {
            try { AeronauticsIntegration.getInstance().onEntityLeaveLevel(event); } catch (Exception ignored) {}
        }
    }
    
    private void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Defaults to the B key; both strings are translation keys for the control name and its
        // category.
        openMenuKey = new KeyMapping("key.ixtevan.open_menu", GLFW.GLFW_KEY_B, "key.categories.ixtevan");
        event.register(openMenuKey);
    }
    
    private void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // These commands are registered client-side, so they run without any server support.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        
        // 主命令：打开菜单
        dispatcher.register(
            Commands.<CommandSourceStack>literal("ixtevan")
                .executes(context -> {
                    // Opening the screen is deferred to the client thread through execute;
                    // returning 1 reports one successful execution to Brigadier.
                    Minecraft.getInstance().execute(() -> {
                        Minecraft.getInstance().setScreen(new MainMenuScreen(null));
                    });
                    return 1;
                })
        );
        
        // /dglab 命令系列
        dispatcher.register(
            Commands.<CommandSourceStack>literal("dglab")
                .then(Commands.<CommandSourceStack>literal("debug")
                    .executes(context -> {
                        Minecraft mc = Minecraft.getInstance();
                        DeviceManager dm = DeviceManager.getInstance();
                        // The report is built on the client thread and sent only if a player
                        // exists, since sendSystemMessage needs one.
                        mc.execute(() -> {
                            if (mc.player != null) {
                                LocalPlayer p = mc.player;
                                p.sendSystemMessage(Component.literal("§6[DGLab Debug]"));
                                p.sendSystemMessage(Component.literal("§7  Server running: " + dm.isServerRunning()));
                                p.sendSystemMessage(Component.literal("§7  Connected: " + dm.isConnected()));
                                p.sendSystemMessage(Component.literal("§7  State: " + dm.getState()));
                                String qr = dm.getQrCodeContent();
                                p.sendSystemMessage(Component.literal("§7  QR: " + (qr != null ? qr : "null")));
                                p.sendSystemMessage(Component.literal("§7  Port: " + IxteVanConfig.INSTANCE.serverPort));
                                p.sendSystemMessage(Component.literal("§7  Manual IP: " + IxteVanConfig.INSTANCE.manualIp));
                                List<String> logs = dm.getConnectionLog();
                                p.sendSystemMessage(Component.literal("§7  Log entries: " + logs.size()));
                                // Shows at most the last five log entries: with 12 entries i runs
                                // 7 to 11, with 3 entries Math.max clamps the start to 0.
                                for (int i = Math.max(0, logs.size() - 5); i < logs.size(); i++) {
                                    p.sendSystemMessage(Component.literal("§8  " + logs.get(i)));
                                }
                            }
                        });
                        return 1;
                    }))
                .then(Commands.<CommandSourceStack>literal("testport")
                    .executes(context -> {
                        // Binding a ServerSocket to the configured port and closing it at once
                        // tests whether the port can be bound now. A port already bound by any
                        // process throws IOException and is reported as blocked with its message.
                        int port = IxteVanConfig.INSTANCE.serverPort;
                        try {
                            ServerSocket testSocket = new ServerSocket(port);
                            testSocket.close();
                            Minecraft.getInstance().execute(() -> {
                                if (Minecraft.getInstance().player != null) {
                                    Minecraft.getInstance().player.sendSystemMessage(
                                        Component.literal("§aPort " + port + " is available"));
                                }
                            });
                        } catch (IOException e) {
                            Minecraft.getInstance().execute(() -> {
                                if (Minecraft.getInstance().player != null) {
                                    Minecraft.getInstance().player.sendSystemMessage(
                                        Component.literal("§cPort " + port + " is BLOCKED: " + e.getMessage()));
                                }
                            });
                        }
                        return 1;
                    }))
        );
    }
    
    private void onRenderGui(RenderGuiEvent.Pre event) {
        net.minecraft.client.gui.GuiGraphics graphics = event.getGuiGraphics();
        // Uses the Pre phase of GUI rendering and passes the partial tick so the HUD can
        // interpolate between ticks.
        IxteVanHud.render(graphics, event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }
    
    /**
     * Per-instance state read and written only by the tick handler and sendDependencyTipDelayed,
     * all on the client tick path.
     */
    private boolean wasPlayerPresent = false;
    private boolean dependencyTipSent = false;
    
    private void onClientTickPost(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        
        // Detect player login via tick
        boolean playerPresent = client.player != null;
        // Fires on the rising edge only: player absent last tick and present now. Staying in the
        // world keeps both true, so no repeat; leaving sets it false, so the next join fires
        // again.
        if (playerPresent && !wasPlayerPresent) {
            // Player just entered world
            dependencyTipSent = false;
            LOGGER.info("DGLab-DependencyTip: Player entered world (tick-based detection), sending dependency tip after delay");
            // Chat message is sent after a 2 second delay
            sendDependencyTipDelayed();
        }
        // Must be updated after the edge check, or the edge would never be seen.
        wasPlayerPresent = playerPresent;
        
        if (client.player != null) {
            // consumeClick drains every press queued since the last tick; several presses each
            // call setScreen and the last screen set wins.
            while (openMenuKey.consumeClick()) {
                client.setScreen(new MainMenuScreen(null));
            }
            // 调用 Create Mod 集成的客户端 Tick
            if (ModPresenceHelper.isCreateLoaded()) {
                try { CreateIntegration.getInstance().onClientTick(); } catch (Exception ignored) {}
            }
            // Aeronautics 联动：每 tick 更新
            if (ModPresenceHelper.isAeronauticsFunctional()) {
                try { AeronauticsIntegration.getInstance().onClientTick(); } catch (Exception ignored) {}
            }
            // 深海潜艇联动：每 tick 更新
            if (ModPresenceHelper.isDeepSeasLoaded()) {
                try { DeepSeasIntegration.getInstance().onClientTick(); } catch (Exception ignored) {}
            }
        }
    }
    
    private void sendDependencyTipDelayed() {
        // The guard plus the reset in the tick handler limit the tip to one per entry into the
        // world.
        if (dependencyTipSent) return;
        dependencyTipSent = true;

        // Reset cache so mods are freshly detected
        ModPresenceHelper.resetCache();

        // The four flags are read on the tick thread before the worker starts, so the worker only
        // reads effectively final locals.
        boolean createOk = ModPresenceHelper.isCreateLoaded();
        boolean aeroOk = ModPresenceHelper.isAeronauticsLoaded();
        boolean sableOk = ModPresenceHelper.isSableLoaded();
        boolean deepSeasOk = ModPresenceHelper.isDeepSeasLoaded();

        LOGGER.info("DGLab-DependencyTip: Mod check - create={}, aeronautics={}, sable={}, deepSeas={}", createOk, aeroOk, sableOk, deepSeasOk);

        // Build the tip message
        new Thread(() -> {
            // The 2-second delay runs on a separate thread so the client tick is not blocked; an
            // interrupt just shortens the wait.
            try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
            List<String> missing = new ArrayList<>();
            if (!createOk) missing.add("§e⚙ 机械动力§r");
            if (!aeroOk) missing.add("§e✈ 航空学§r");
            if (!sableOk) missing.add("§e◆ Sable§r");
            if (!deepSeasOk) missing.add("§e🌊 深海§r");

            LOGGER.info("DGLab-DependencyTip: missing list size = {}", missing.size());

            // Nothing is sent when all four checks passed. Otherwise the chat work is posted back
            // to the client thread, and the player is checked again because they may have left
            // during the delay.
            if (!missing.isEmpty()) {
                Minecraft.getInstance().execute(() -> {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.player != null) {
                        LOGGER.info("DGLab-DependencyTip: Sending chat messages to {}", mc.player.getName().getString());
                        mc.player.sendSystemMessage(Component.literal(
                            "§b[郊狼电机联动]§r §7未检测到可选前置:§r " + String.join("§7  §r", missing)));
                        
                        // The same four flags feed a second list with one explanation line per
                        // missing item. For example, if only the Sable check failed, the header
                        // shows one entry and one tip line follows.
                        List<String> tips = new ArrayList<>();
                        if (!createOk) tips.add("§7  ⚙ 机械动力: 提供机械动力联动效果§r");
                        if (!aeroOk) tips.add("§7  ✈ 航空学: 提供载具联动效果§r");
                        if (!sableOk) tips.add("§7  ◆ Sable: 航空学的前置依赖,提供官方载具检测/速度 API§r");
                        if (!deepSeasOk) tips.add("§7  🌊 深海: 提供潜艇水下压力/沉没联动效果§r");
                        for (String tip : tips) {
                            mc.player.sendSystemMessage(Component.literal(tip));
                        }
                    } else {
                        LOGGER.warn("DGLab-DependencyTip: player is null, cannot send chat");
                    }
                });
            }
        }, "DGLab-DependencyTip").start();
    }
}
