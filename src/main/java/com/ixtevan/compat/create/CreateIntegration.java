/*
 * Turns the player's contact with contraption entities into output on the connected device. It is
 * driven by a per-tick client callback and by entity join and leave events. Each tick walks the
 * player's vehicle chain to find a contraption and derives its speed from the position change
 * since the previous tick. That speed feeds a steady ride vibration and a collision pulse when it
 * drops sharply between ticks; every 20 ticks nearby block entities are also checked for
 * overstress. Pulses and ride output share timing state: a pulse sets pulseUntil and clears
 * rideActive, and ride output waits until that time passes.
 */
package com.ixtevan.compat.create;

import com.ixtevan.IxteVanNeoForge;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DeviceManager;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Create 机械动力联动：装配/拆解脉冲、乘坐振动、碰撞脉冲、应力过载警告
 * Create 的类经反射按名取得，没有 Create 时不生效
 */
public class CreateIntegration {

    /**
     * Lazily created singleton; getInstance is synchronized so only one instance is built.
     */
    private static CreateIntegration instance;

    /**
     * Filled by initReflection. They stay null when the lookup fails, and isContraption and
     * isOverStressedNearby then report false.
     */
    private Class<?> contraptionEntityClass;
    private Class<?> kineticBlockEntityClass;
    private Method isOverStressedMethod;
    /**
     * Set before the lookup is tried, so a failed lookup is not retried on every call.
     */
    private boolean reflectionInitialized = false;

    private static final double ASSEMBLY_RADIUS = 16.0;          // 装配/拆解“附近”的距离（格）
    private static final int STRESS_SCAN_RADIUS = 8;              // 过载检测半径（格）
    private static final int STRESS_WARNING_INTERVAL_TICKS = 20;  // 过载警告重复间隔（1 秒）
    private static final int STRESS_WARNING_PULSE_MS = 400;
    private static final double RIDE_MIN_SPEED_MS = 0.5;          // 低于此速度视为停下
    private static final double RIDE_REFERENCE_SPEED_MS = 10.0;   // 此速度下输出配置的乘坐强度
    private static final int RIDE_BEAT_MS = 1200;
    private static final double COLLISION_SPEED_DROP_MS = 4.0;    // 一个 tick 内速度骤降超过此值视为碰撞

    /**
     * When the contraption changes, previousSpeed is reset so the speed of a different entity is
     * never compared with this one's.
     */
    private Entity lastContraption = null;
    /**
     * -1 marks "no previous sample": previousSpeed - speed is then negative, so no collision can
     * fire.
     */
    private double previousSpeed = -1;
    /**
     * True while ride output is what the device is showing; lastRideA/lastRideB hold the strengths
     * last sent for it.
     */
    private boolean rideActive = false;
    private int lastRideA = 0;
    private int lastRideB = 0;
    /**
     * Wall-clock ms until which a pulse owns the output; ride vibration does not overwrite it
     * before then.
     */
    private long pulseUntil = 0;
    /**
     * Counts ticks toward the next stress scan, and only advances while the stress warning is
     * enabled.
     */
    private int stressTicks = 0;

    private CreateIntegration() {
    }

    public static synchronized CreateIntegration getInstance() {
        if (instance == null) {
            instance = new CreateIntegration();
        }
        return instance;
    }

    public void onClientTick() {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // The whole integration is inert until the config is loaded and the feature is enabled.
        if (cfg == null || !cfg.enableCreateIntegration) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        DeviceManager device = DeviceManager.getInstance();

        // 暂停、创造/旁观或未连接：归零自己开启的输出
        if (!canOutput(mc, device)) {
            // The device is reset only if this class has output running, meaning ride output is
            // active or a pulse has not yet ended. Otherwise nothing is cleared.
            if (rideActive || System.currentTimeMillis() < pulseUntil) device.resetOutputState();
            rideActive = false;
            pulseUntil = 0;
            // Cleared so that output resuming later is not compared against a stale speed.
            previousSpeed = -1;
            return;
        }

        // 乘坐链上的机械装置实体及其速度（m/s）
        Entity contraption = mc.player.getVehicle();
        while (contraption != null && !isContraption(contraption)) contraption = contraption.getVehicle();
        if (contraption != lastContraption) {
            lastContraption = contraption;
            previousSpeed = -1;
        }
        // xo/yo/zo hold the previous tick's position, so distance per tick × 20 ticks per second
        // gives m/s. For example, 0.5 blocks per tick gives 10 m/s.
        double speed = contraption == null ? 0
                : contraption.position().subtract(new Vec3(contraption.xo, contraption.yo, contraption.zo)).length() * 20.0;

        // 碰撞：乘坐中速度骤降
        if (contraption != null && cfg.enableCollisionFeedback && previousSpeed - speed > COLLISION_SPEED_DROP_MS) {
            sendKindPulse(device, "Collision", cfg.collisionStrengthA, cfg.collisionStrengthB,
                    cfg.collisionMinStrength, cfg.collisionMaxStrength, cfg.collisionDuration);
        }
        previousSpeed = contraption == null ? -1 : speed;

        // Runs after the collision check, so a pulse sent this tick has already set pulseUntil and
        // the ride output skips this tick.
        tickRideVibration(cfg, device, contraption, speed);

        // 应力过载警告：附近有过载的动力方块时按间隔重复脉冲
        if (cfg.enableStressWarning && ++stressTicks >= STRESS_WARNING_INTERVAL_TICKS) {
            stressTicks = 0;
            if (isOverStressedNearby(mc)) {
                sendKindPulse(device, "Stress warning", cfg.stressWarningStrengthA, cfg.stressWarningStrengthB,
                        cfg.stressWarningMinStrength, cfg.stressWarningMaxStrength, STRESS_WARNING_PULSE_MS);
            }
        }
    }

    // 乘坐振动：随速度增长的持续输出，下车或停下即结束
    private void tickRideVibration(IxteVanConfig cfg, DeviceManager device, Entity contraption, double speed) {
        // stopRide resets the device only if ride output was running, so calling it every tick
        // while idle sends nothing.
        if (!cfg.enableRideVibration || contraption == null || speed < RIDE_MIN_SPEED_MS) {
            stopRide(device);
            return;
        }
        // A pulse also cleared rideActive, so the first tick after it ends resends the ride
        // strength.
        if (System.currentTimeMillis() < pulseUntil) return; // 脉冲进行中不覆盖
        // Strength grows linearly with speed. For example, at 5 m/s the factor is 0.5, and a
        // configured A of 20 gives 10 before clamping.
        double factor = speed / RIDE_REFERENCE_SPEED_MS;
        int a = clamp(device, (int) Math.round(factor * cfg.rideVibrationStrengthA),
                cfg.rideVibrationMinStrength, cfg.rideVibrationMaxStrength);
        int b = clamp(device, (int) Math.round(factor * cfg.rideVibrationStrengthB),
                cfg.rideVibrationMinStrength, cfg.rideVibrationMaxStrength);
        // Both channels fell below the minimum strength and were clamped to 0, so this counts as
        // stopped.
        if (a <= 0 && b <= 0) {
            stopRide(device);
            return;
        }
        // 强度变化或窗口将尽时重发
        if (!rideActive || a != lastRideA || b != lastRideB
                || device.getPulseEndTime() - System.currentTimeMillis() < RIDE_BEAT_MS / 2) {
            device.forceUpdateStrength(a, b, RIDE_BEAT_MS);
            device.refreshPulseWindow(RIDE_BEAT_MS); // 顶替先前脉冲留下的归零定时
            rideActive = true;
            lastRideA = a;
            lastRideB = b;
        }
    }

    private void stopRide(DeviceManager device) {
        if (!rideActive) return;
        rideActive = false;
        device.resetOutputState();
    }

    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Join and leave share one handler; only the logged label differs.
        onAssembly(event.getEntity(), event.getLevel().isClientSide(), "Assembly");
    }

    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        onAssembly(event.getEntity(), event.getLevel().isClientSide(), "Disassembly");
    }

    // 装配/拆解：机械装置实体在玩家附近加入或离开世界
    private void onAssembly(Entity entity, boolean clientSide, String kind) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // Only client-side level events count.
        if (cfg == null || !cfg.enableCreateIntegration || !cfg.enableAssemblyFeedback || !clientSide) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            DeviceManager device = DeviceManager.getInstance();
            // mc.player is checked first because canOutput dereferences it.
            if (mc.player == null || !canOutput(mc, device) || !isContraption(entity)) return;
            // Distance is in blocks, between the entity and the player.
            if (entity.distanceTo(mc.player) > ASSEMBLY_RADIUS) return;
            sendKindPulse(device, kind, cfg.assemblyStrengthA, cfg.assemblyStrengthB,
                    cfg.assemblyMinStrength, cfg.assemblyMaxStrength, cfg.assemblyDuration);
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().warn("CreateIntegration: Error in onAssembly", e);
        }
    }

    private boolean canOutput(Minecraft mc, DeviceManager device) {
        return !mc.isPaused() && !mc.player.isCreative() && !mc.player.isSpectator()
                && device.getState() == ConnectionState.CONNECTED;
    }

    // 各类脉冲：钳到本类的最小/最大强度和游戏上限；脉冲接管输出，结束后乘坐振动再恢复
    private void sendKindPulse(DeviceManager device, String kind, int strengthA, int strengthB, int min, int max, int durationMs) {
        int a = clamp(device, strengthA, min, max);
        int b = clamp(device, strengthB, min, max);
        // When both channels clamp to 0, nothing is sent and the ride state is left untouched.
        if (a <= 0 && b <= 0) return;
        device.sendPulse(a, b, durationMs);
        rideActive = false;
        pulseUntil = System.currentTimeMillis() + durationMs;
        IxteVanNeoForge.getLogger().info("CreateIntegration: {} pulse A={}, B={}, {}ms", kind, a, b, durationMs);
    }

    // 低于最小强度为 0，否则不超过最大强度，再不超过游戏上限
    private int clamp(DeviceManager device, int value, int min, int max) {
        // For example, with min 5, max 30 and a game limit of 25: 3 gives 0, 40 gives 25, and 20
        // gives 20.
        return value < min ? 0 : Math.min(Math.min(value, max), device.getGameLimit());
    }

    private boolean isOverStressedNearby(Minecraft mc) {
        initReflection();
        if (isOverStressedMethod == null) return false;
        BlockPos c = BlockPos.containing(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        int r = STRESS_SCAN_RADIUS;
        try {
            // The range is inclusive, so r = 8 gives 17 positions per axis, or 4913 block entity
            // lookups per scan.
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(c.getX() - r, c.getY() - r, c.getZ() - r),
                    new BlockPos(c.getX() + r, c.getY() + r, c.getZ() + r))) {
                Object be = mc.level.getBlockEntity(pos);
                // isInstance is false for a null block entity. kineticBlockEntityClass is non-null
                // here because the method was resolved from it.
                if (kineticBlockEntityClass.isInstance(be) && Boolean.TRUE.equals(isOverStressedMethod.invoke(be))) return true;
            }
        } catch (Exception e) {
            // Reflection failures end the scan and count as not overstressed.
            IxteVanNeoForge.getLogger().debug("CreateIntegration: isOverStressed failed: {}", e.getMessage());
        }
        return false;
    }

    private boolean isContraption(Entity entity) {
        initReflection();
        return contraptionEntityClass != null && contraptionEntityClass.isInstance(entity);
    }

    private void initReflection() {
        if (reflectionInitialized) return;
        reflectionInitialized = true;
        try {
            contraptionEntityClass = Class.forName("com.simibubi.create.content.contraptions.AbstractContraptionEntity");
            kineticBlockEntityClass = Class.forName("com.simibubi.create.content.kinetics.base.KineticBlockEntity");
            // If either class or the method is missing, the exception leaves isOverStressedMethod
            // null; if the contraption class is missing, contraptionEntityClass stays null too.
            isOverStressedMethod = kineticBlockEntityClass.getMethod("isOverStressed");
            IxteVanNeoForge.getLogger().info("CreateIntegration: Reflection initialized");
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().warn("CreateIntegration: Create classes not available: {}", e.getMessage());
        }
    }
}
