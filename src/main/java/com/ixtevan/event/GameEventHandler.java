/*
 * Turns the local player's in-game state into strength values for two output channels, A and B,
 * and hands them to DeviceManager. The client tick drives it: it compares health plus absorption
 * with the previous tick to catch damage or death, then expires the transient pulse and recomputes
 * the long-running low-health and low-hunger contributions, while attack and left-click-block
 * listeners inject transient pulses in between. All state lives in static fields shared by these
 * paths, and nearly every device write goes through updateCombinedStrength, which sums the
 * transient strength with both long-term contributions, clamps it, applies the channel mode and
 * chooses sendPulse or updateStrength. Death pulses skip that sum and are sent directly.
 */
package com.ixtevan.event;

import com.ixtevan.IxteVanNeoForge;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DeviceManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * 游戏事件处理器 - 监听游戏事件和玩家状态，驱动硬件输出。
 *
 * 【事件分类】
 *
 * ── 客户端 Tick 检测 ──
 *   1. 掉血                           →  伤害脉冲 onPlayerHurt
 *   2. 死亡                           →  死亡脉冲 onPlayerDeath
 *   3. 低血量 / 饥饿                   →  长期反馈分量
 *
 * ── 攻击实体（通过 AttackEntityEvent，仅客户端） ──
 *   4. 攻击                           →  攻击脉冲 onPlayerAttack
 *
 * ── 点击方块（通过 PlayerInteractEvent.LeftClickBlock） ──
 *   5. 左键方块                        →  方块脉冲
 *
 */
public class GameEventHandler {

    // ==================== 掉血追踪 ====================
    // 使用合并血量 (health + absorption) 检测真实伤害
    private static float prevCombinedHealth = -1f;

    // ==================== 低血量反馈追踪 ====================
    private static boolean lowHealthActive = false;
    /**
     * Millisecond timestamp of when health first read as full while low-health feedback was
     * active; 0 means not yet recorded. It goes back to 0 whenever health drops again, so the
     * grace period restarts.
     */
    private static long fullHealthSince = 0;
    /**
     * Milliseconds that health must stay full before the low-health contribution is dropped, so
     * brief top-ups do not stop and restart the output.
     */
    private static final long FULL_HEALTH_STOP_DELAY = 2000;

    // ==================== 饥饿反馈追踪 ====================
    private static boolean lowHungerActive = false;
    /**
     * Plays the same role as fullHealthSince, but for the food level.
     */
    private static long fullHungerSince = 0;
    private static final long FULL_HUNGER_STOP_DELAY = 2000;

    // ==================== 脉冲强度追踪 ====================
    // damageStrengthA/B: 瞬态脉冲分量
    private static float damageStrengthA = 0f;
    private static float damageStrengthB = 0f;
    /**
     * Wall-clock millisecond at which the transient pulse ends; 0 means there is none. Each
     * trigger overwrites it with now plus its own duration, so the latest trigger decides when
     * tickPulseReset zeroes A/B.
     */
    private static long damageEndTime = 0;

    // ==================== 游戏暂停处理 ====================
    private static boolean wasPaused = false;

    /**
     * 伤害类别枚举
     */
    public enum DamageCategory {
        /**
         * GENERAL is the fallback: onPlayerHurt scales it by the damage amount instead of using
         * fixed strengths. Every other value selects its own enable flag, A/B strengths and
         * duration, and uses GENERAL handling when that flag is off.
         */
        GENERAL,
        PROJECTILE,
        FIRE,
        FALL,
        DOT,        // DOT / Wither
        MAGIC,      // 魔法 / Thorns
        EXPLOSION,
        DROWN,
        ENVIRONMENTAL
    }

    /**
     * 注册事件处理器
     */
    public static void register() {
        // Each call adds another set of three listeners, so register is expected to run once.
        registerAttackBlockCallback();
        // Only attacks seen on the client side trigger a pulse, since onPlayerAttack itself does
        // not check the side.
        NeoForge.EVENT_BUS.addListener((AttackEntityEvent event) -> { if (event.getEntity().level().isClientSide()) onPlayerAttack(); });

        // All damage detection and pulse bookkeeping below run from this post-tick callback.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> onClientTick(event));
    }

    // ==================== 客户端 Tick（掉血检测 + 禁用检查 + 脉冲衰减 + 低血量/饥饿反馈） ====================

    private static void onClientTick(ClientTickEvent.Post event) {
        // ===== 游戏暂停检测 =====
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;

        // With no player (a menu or between worlds), every counter is dropped so the next world
        // starts from a fresh baseline instead of an old health value.
        if (player == null) {
            wasPaused = false;
            resetAllState();
            return;
        }

        // wasPaused makes the device reset happen once, on entering the pause, rather than on
        // every paused tick. The early return also suspends damage detection and the low-health
        // and hunger updates until play resumes.
        if (client.isSameThread() && client.isPaused()) {
            if (!wasPaused) {
                wasPaused = true;
                DeviceManager device = DeviceManager.getInstance();
                if (device.getState() == ConnectionState.CONNECTED) {
                    device.resetStrength();
                }
            }
            return;
        }

        if (wasPaused) {
            wasPaused = false;
        }

        // ===== 检测创造/旁观模式 =====
        if (isCreativeOrSpectator(client)) {
            // State is cleared only if something was contributing, so the device is not reset on
            // every tick spent in creative.
            if (lowHealthContribution > 0 || lowHungerContribution > 0
                    || damageStrengthA > 0 || damageStrengthB > 0) {
                resetAllState();
                DeviceManager device = DeviceManager.getInstance();
                if (device.getState() == ConnectionState.CONNECTED) {
                    device.resetStrength();
                }
            }
            // The baseline keeps tracking health here, so switching back to survival does not
            // register the difference as damage.
            prevCombinedHealth = player.getHealth() + player.getAbsorptionAmount();
            return;
        }
        // ===== 掉血检测（只检测真实伤害，忽略治疗） =====
        float currentCombined = player.getHealth() + player.getAbsorptionAmount();

        // A negative value is the sentinel set by resetAllState: the first tick only seeds the
        // baseline, so loading into a world at any health triggers nothing.
        if (prevCombinedHealth < 0) {
            prevCombinedHealth = currentCombined;
            return;
        }

        // 只在血量减少时触发（忽略治疗）
        if (currentCombined < prevCombinedHealth) {
            // Example: the previous total is 20 (18 health + 2 absorption) and the current total
            // is 15, so damageAmount is 5. Lost absorption counts as damage, and healing never
            // enters this branch.
            float damageAmount = prevCombinedHealth - currentCombined;
            DamageSource source = player.getLastDamageSource();

            // Death is decided by real health reaching 0, not by the combined value. In that case
            // onPlayerDeath sends its own pulse and onPlayerHurt is skipped.
            if (player.getHealth() <= 0) {
                onPlayerDeath(damageAmount, source);
            } else {
                onPlayerHurt(damageAmount, source);
            }
        }

        // The baseline is updated on every live tick, including heals, so the next comparison is
        // against this tick.
        prevCombinedHealth = currentCombined;

        // ===== 脉冲强度自动恢复 + 透传输出 =====
        tickPulseReset();

        // ===== 低血量/饥饿反馈驱动 =====
        tickLowHealth(player);
        // Low-health and low-hunger run after tickPulseReset. Each writes to the device only when
        // its own contribution changes by more than 0.01 and no transient spike is running.
        tickLowHunger(player);
    }

    /**
     * Reads client.player again rather than the caller's player; a null player yields false.
     */
    private static boolean isCreativeOrSpectator(Minecraft client) {
        if (client.player == null) return false;
        return client.player.isCreative() || client.player.isSpectator();
    }

    /**
     * Returns every tracked value to idle and puts prevCombinedHealth back to the -1 sentinel so
     * the next live tick reseeds it. It does not touch the device; callers reset that separately.
     */
    private static void resetAllState() {
        prevCombinedHealth = -1f;
        lowHealthActive = false;
        lowHungerActive = false;
        lowHealthContribution = 0f;
        lowHungerContribution = 0f;
        damageStrengthA = 0f;
        damageStrengthB = 0f;
        damageEndTime = 0;
        fullHealthSince = 0;
        fullHungerSince = 0;
    }

    // ==================== 脉冲强度管理 ====================

    private static void tickPulseReset() {
        // The transient pulse expires once its end time has passed. A damageEndTime of 0 means no
        // pulse and is skipped.
        if (damageEndTime > 0 && System.currentTimeMillis() >= damageEndTime) {
            damageStrengthA = 0f;
            damageStrengthB = 0f;
            damageEndTime = 0;
        }

        DeviceManager device = DeviceManager.getInstance();

        // While the device reports a running pulse window, its output is left alone; the combined
        // value is reapplied only after the window ends.
        if (device.isPulseActive()) {
            return;
        }

        // 瞬态脉冲仍在进行时不干预
        if (isTransientSpikeActive()) {
            return;
        }

        // 瞬态归零，若长期分量仍在，重新拉起长期输出
        float compA = damageStrengthA + lowHealthContribution + lowHungerContribution;
        // Example: the pulse has expired, lowHealth is 6 and hunger is 0, so compA = compB = 6 and
        // updateCombinedStrength raises the long-term output again.
        float compB = damageStrengthB + lowHealthContribution + lowHungerContribution;

        if (compA > 0 || compB > 0) {
            updateCombinedStrength();
            return;
        }

        // With nothing contributing, the device is reset only if it still holds non-zero strength,
        // which avoids a reset call on every idle tick.
        if (device.getStrengthA() != 0 || device.getStrengthB() != 0) {
            device.resetStrength();
        }
    }

    // ==================== 脉冲强度更新（叠加 + 钳位） ====================

    /** 瞬态脉冲与长期反馈叠加后，统一写入设备状态。 */
    private static void updateCombinedStrength() {
        // Uses a default 3000 ms window. The long-term feedback paths and tickPulseReset call this
        // overload.
        updateCombinedStrength(3000);
    }

    /** 瞬态脉冲持续时间由触发方指定。 */
    private static void updateCombinedStrength(int transientDurationMs) {
        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() != ConnectionState.CONNECTED) return;

        // 统一把瞬态分量和长期反馈一起并到 A/B，再做通道过滤。
        float compositeA = damageStrengthA + lowHealthContribution + lowHungerContribution;
        float compositeB = damageStrengthB + lowHealthContribution + lowHungerContribution;

        // The negated comparisons also send a NaN composite to the reset branch.
        if (!(compositeA > 0) && !(compositeB > 0)) {
            device.resetStrength();
            return;
        }

        // Each channel is rounded, then clamped to [minStrength, maxStrength]. Example: damage 10
        // + lowHealth 6 + hunger 4.6 = 20.6, which rounds to 21 and becomes 15 when maxStrength is
        // 15. A channel whose sum is 0 is still raised to minStrength here if the other channel is
        // positive.
        int finalA = clampStrength(Math.round(compositeA));
        int finalB = clampStrength(Math.round(compositeB));

        IxteVanConfig.ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        // The channel mode is applied after clamping, so a hidden channel sends 0 whatever
        // minStrength is.
        if (!mode.showA()) finalA = 0;
        if (!mode.showB()) finalB = 0;
        if (finalA <= 0 && finalB <= 0) {
            device.resetStrength();
            return;
        }

        // 没有瞬态脉冲时，只维持长期输出的持续窗口。
        boolean hasTransientPulse = damageStrengthA > 0 || damageStrengthB > 0;
        // With only long-term contributions, a new 3000 ms window is opened when none is running.
        // An already running window only gets new levels through updateStrength, so steady
        // feedback is not restarted on every change.
        if (!hasTransientPulse) {
            if (!device.isPulseActive()) {
                device.sendPulse(finalA, finalB, 3000);
            } else {
                device.updateStrength(finalA, finalB);
            }
            return;
        }

        // 触发短脉冲，强度中已包含长期反馈分量。
        device.sendPulse(finalA, finalB, transientDurationMs);
    }

    /** 是否还有尚未结束的瞬态脉冲。 */
    private static boolean isTransientSpikeActive() {
        // Compares the wall clock with damageEndTime; the result is false when damageEndTime is 0.
        return damageEndTime > System.currentTimeMillis();
    }

    // ==================== 低血量反馈 ====================

    private static float lowHealthContribution = 0f;

    /**
     * The long-term component is proportional to the hearts missing from max health, and
     * updateCombinedStrength adds it equally to both channels. It is cleared at once when disabled
     * or disconnected; otherwise it is cleared only after FULL_HEALTH_STOP_DELAY of full health.
     */
    private static void tickLowHealth(LocalPlayer player) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;

        // 以合并血量（生命值＋吸收）作为反馈输入。
        if (!cfg.enableLowHealthFeedback) {
            if (lowHealthContribution > 0) {
                lowHealthContribution = 0f;
                lowHealthActive = false;
                updateCombinedStrength();
            }
            return;
        }

        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() != ConnectionState.CONNECTED) {
            if (lowHealthContribution > 0) {
                lowHealthContribution = 0f;
                lowHealthActive = false;
                updateCombinedStrength();
            }
            return;
        }

        float currentHealth = player.getHealth();
        float absorption = player.getAbsorptionAmount();
        float maxHealth = player.getMaxHealth();
        float effectiveHealth = currentHealth + absorption;
        float effectiveMax = maxHealth + absorption;

        // Absorption counts toward full: health 16 + absorption 4 with a max of 20 counts as full.
        // A dead player (health 0) also takes this branch, so the contribution is never raised on
        // the death tick.
        if (effectiveHealth >= maxHealth || currentHealth <= 0) {
            // 满血或死亡：记录进入高血状态，经过延迟后再清除残留脉冲。
            if (lowHealthActive) {
                if (fullHealthSince == 0) fullHealthSince = System.currentTimeMillis();
                if (System.currentTimeMillis() - fullHealthSince >= FULL_HEALTH_STOP_DELAY) {
                    stopLowHealth();
                    fullHealthSince = 0;
                }
            }
            return;
        }

        fullHealthSince = 0;

        // 分级计算：每损失 1 心，叠加 lowHealthStrengthPer10Percent 的强度。
        float healthLost = maxHealth - effectiveHealth;
        // Example: max 20, health 13 and absorption 0 give 7 health lost, which is 3.5 hearts.
        // With lowHealthStrengthPer10Percent at 2, the contribution is 7.
        float lostHearts = healthLost / 2f; // 1 心 = 2 血量
        if (lostHearts < 0) lostHearts = 0;

        float newStrength = lostHearts * cfg.lowHealthStrengthPer10Percent;

        lowHealthActive = true;
        // The 0.01 tolerance avoids rewriting the device when the value has barely changed. During
        // a transient spike only the field is updated; the spike's own write or tickPulseReset
        // picks it up later.
        if (Math.abs(newStrength - lowHealthContribution) > 0.01f) {
            lowHealthContribution = newStrength;
            if (!isTransientSpikeActive()) {
                updateCombinedStrength();
            }
        }
    }

    /**
     * Writes immediately, so the device drops the low-health share, or is reset if nothing else
     * remains.
     */
    private static void stopLowHealth() {
        lowHealthActive = false;
        lowHealthContribution = 0f;
        updateCombinedStrength();
    }

    // ==================== 饥饿反馈 ====================

    private static float lowHungerContribution = 0f;

    /**
     * Mirrors tickLowHealth for the food level, using FULL_HUNGER_STOP_DELAY as the grace period
     * before clearing.
     */
    private static void tickLowHunger(LocalPlayer player) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;

        // 未启用或未连接时清除饥饿分量。
        if (!cfg.enableLowHungerFeedback) {
            if (lowHungerContribution > 0) {
                lowHungerContribution = 0f;
                lowHungerActive = false;
                updateCombinedStrength();
            }
            return;
        }

        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() != ConnectionState.CONNECTED) {
            if (lowHungerContribution > 0) {
                lowHungerContribution = 0f;
                lowHungerActive = false;
                updateCombinedStrength();
            }
            return;
        }

        FoodData foodData = player.getFoodData();
        int currentFood = foodData.getFoodLevel();
        // The food level is measured against a fixed 20 rather than a value read from FoodData.
        int maxFood = 20;

        if (currentFood >= maxFood) {
            // 饥饿值满：记录进入满饥饿状态，经过延迟后再清除残留脉冲。
            if (lowHungerActive) {
                if (fullHungerSince == 0) fullHungerSince = System.currentTimeMillis();
                if (System.currentTimeMillis() - fullHungerSince >= FULL_HUNGER_STOP_DELAY) {
                    stopLowHunger();
                    fullHungerSince = 0;
                }
            }
            return;
        }

        fullHungerSince = 0;

        // 每损失 2 点 food_level 提高一档长期反馈。
        int foodLost = maxFood - currentFood;
        // Example: food 14 means foodLost is 6; with lowHungerStrengthPer10Percent at 3, the
        // contribution is 6 × 3 / 2 = 9. Float division keeps odd losses: food 19 gives 1.5 with
        // the same setting.
        float strength = (foodLost * cfg.lowHungerStrengthPer10Percent) / 2f;

        lowHungerActive = true;
        // Uses the same 0.01 threshold and spike deferral as the low-health path.
        if (Math.abs(strength - lowHungerContribution) > 0.01f) {
            lowHungerContribution = strength;
            if (!isTransientSpikeActive()) {
                updateCombinedStrength();
            }
        }
    }

    private static void stopLowHunger() {
        lowHungerActive = false;
        lowHungerContribution = 0f;
        updateCombinedStrength();
    }

    // ==================== 方块反馈 ====================

    private static void registerAttackBlockCallback() {
        // Left-click pulses replace the transient A/B values instead of adding to them, and they
        // set their own end time.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.LeftClickBlock event) -> {
            if (!IxteVanConfig.INSTANCE.enableBlockBreakFeedback) return;
            // 只处理客户端的点击（单人/局域网时服务端线程也会为各玩家触发）
            if (!event.getEntity().level().isClientSide()) return;

            DeviceManager device = DeviceManager.getInstance();
            if (device.getState() != ConnectionState.CONNECTED) return;

            Player player = event.getEntity();
            // Checks the event's player directly, unlike onPlayerAttack, which reads Minecraft's
            // local player.
            if (player.isCreative() || player.isSpectator()) return;

            IxteVanConfig cfg = IxteVanConfig.INSTANCE;
            damageStrengthA = cfg.blockBreakStrengthA;
            damageStrengthB = cfg.blockBreakStrengthB;
            damageEndTime = System.currentTimeMillis() + cfg.blockBreakPulseDuration;

            // 刷新设备端的持续输出窗口。
            device.refreshPulseWindow(cfg.blockBreakPulseDuration);

            // refreshPulseWindow runs first with the same duration. Then updateCombinedStrength
            // sends the transient plus long-term sum as a pulse of that length.
            updateCombinedStrength(cfg.blockBreakPulseDuration);
            IxteVanNeoForge.getLogger().info("Block break: A={}, B={}", damageStrengthA, damageStrengthB);
        });
    }

    // ==================== 攻击反馈 ====================

    /**
     * 玩家攻击时调用
     */
    public static void onPlayerAttack() {
        // 未启用攻击反馈时直接忽略。
        if (!IxteVanConfig.INSTANCE.enableAttackFeedback) return;

        // 排除创造/旁观模式。
        Minecraft mc = Minecraft.getInstance();
        // A null local player is not rejected here; the connection check below is the remaining
        // gate.
        if (mc.player != null && (mc.player.isCreative() || mc.player.isSpectator())) return;

        // 只有已连接设备才需要发送硬件输出。
        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() != ConnectionState.CONNECTED) return;

        // 配置中的 A/B 强度会作为本次攻击脉冲的基础值。
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // Assigning rather than adding means an attack replaces any stacked damage strength,
        // whereas damage pulses add to it.
        damageStrengthA = cfg.attackStrengthA;
        damageStrengthB = cfg.attackStrengthB;
        damageEndTime = System.currentTimeMillis() + cfg.attackPulseDuration;

        // 刷新设备端的持续输出窗口。
        device.refreshPulseWindow(cfg.attackPulseDuration);

        updateCombinedStrength(cfg.attackPulseDuration);
        IxteVanNeoForge.getLogger().info("Attack: A={}, B={}", damageStrengthA, damageStrengthB);
    }

    // ==================== 受伤反馈 ====================

    /**
     * 玩家受伤时调用
     * 自动识别伤害类别并应用对应的脉冲参数。
     */
    public static void onPlayerHurt(float damageAmount, DamageSource source) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        DeviceManager device = DeviceManager.getInstance();

        // Either the disabled flag or a missing connection stops the pulse before categorisation
        // runs.
        if (!cfg.enableDamageFeedback) return;
        if (device.getState() != ConnectionState.CONNECTED) return;

        // 按伤害来源分类查找对应的脉冲参数，未被识别或未启用的类别走通用分支。
        DamageCategory category = categorizeDamage(source);

        int strengthA, strengthB, duration;

        // Each specific category falls back to onPlayerHurtGeneral when its flag is off, so a
        // disabled category still gives feedback scaled by the damage amount.
        switch (category) {
            case PROJECTILE:
                if (!cfg.enableProjectileFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.projectileStrengthA;
                strengthB = cfg.projectileStrengthB;
                duration = cfg.projectilePulseDuration;
                break;
            case FIRE:
                if (!cfg.enableFireFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.fireStrengthA;
                strengthB = cfg.fireStrengthB;
                duration = cfg.firePulseDuration;
                break;
            case FALL:
                if (!cfg.enableFallFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.fallStrengthA;
                strengthB = cfg.fallStrengthB;
                duration = cfg.fallPulseDuration;
                break;
            case DOT:
                if (!cfg.enableDotFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.dotStrengthA;
                strengthB = cfg.dotStrengthB;
                duration = cfg.dotPulseDuration;
                break;
            case MAGIC:
                if (!cfg.enableMagicFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.magicStrengthA;
                strengthB = cfg.magicStrengthB;
                duration = cfg.magicPulseDuration;
                break;
            case EXPLOSION:
                if (!cfg.enableExplosionFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.explosionStrengthA;
                strengthB = cfg.explosionStrengthB;
                duration = cfg.explosionPulseDuration;
                break;
            case DROWN:
                if (!cfg.enableDrownFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.drownStrengthA;
                strengthB = cfg.drownStrengthB;
                duration = cfg.drownPulseDuration;
                break;
            case ENVIRONMENTAL:
                if (!cfg.enableEnvironmentalFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.environmentalStrengthA;
                strengthB = cfg.environmentalStrengthB;
                duration = cfg.environmentalPulseDuration;
                break;
            case GENERAL:
            default:
                onPlayerHurtGeneral(damageAmount, cfg, device);
                return;
        }

        // 叠加模式：本次强度与尚未结束的瞬态分量累加，并以 maxStrength 为上限。
        int maxStr = IxteVanConfig.INSTANCE.maxStrength;
        // Stacking example: A is 10 from an unfinished hit, a fall adds 15 and maxStrength is 20,
        // so A becomes 20. Each new hit resets damageEndTime from now, so rapid hits extend the
        // spike at the summed strength.
        damageStrengthA = Math.min(damageStrengthA + strengthA, maxStr);
        damageStrengthB = Math.min(damageStrengthB + strengthB, maxStr);
        damageEndTime = System.currentTimeMillis() + duration;

        // 刷新设备端的持续输出窗口。
        device.refreshPulseWindow(duration);

        updateCombinedStrength(duration);
        // The log reports the category's configured strengths, not the stacked totals.
        IxteVanNeoForge.getLogger().info("Damage [{}]: dmg={}, A={}, B={}", category, damageAmount, strengthA, strengthB);
    }

    /**
     * 通用伤害处理（兜底）
     * 按 damageMultiplierA/B 根据伤害量计算强度
     */
    private static void onPlayerHurtGeneral(float damageAmount, IxteVanConfig cfg, DeviceManager device) {
        // Scales the damage by per-channel multipliers and clamps the result to
        // [damageMinStrength, damageMaxStrength]. Example: damage 4, multiplier 5, min 5 and max
        // 30 give 20; damage 0.5 gives 2.5, which is raised to 5.
        float calculatedA = Math.max(cfg.damageMinStrength, Math.min(cfg.damageMaxStrength,
                damageAmount * cfg.damageMultiplierA));
        float calculatedB = Math.max(cfg.damageMinStrength, Math.min(cfg.damageMaxStrength,
                damageAmount * cfg.damageMultiplierB));

        int maxStr = IxteVanConfig.INSTANCE.maxStrength;
        // Stacks like the categorized path, but is capped by the global maxStrength rather than
        // damageMaxStrength.
        damageStrengthA = Math.min(damageStrengthA + calculatedA, maxStr);
        damageStrengthB = Math.min(damageStrengthB + calculatedB, maxStr);
        damageEndTime = System.currentTimeMillis() + cfg.damagePulseDuration;

        // 通用受伤也刷新持续输出窗口。
        device.refreshPulseWindow(cfg.damagePulseDuration);

        updateCombinedStrength(cfg.damagePulseDuration);
        IxteVanNeoForge.getLogger().info("Damage [GENERAL]: dmg={}, A={}, B={}", damageAmount, calculatedA, calculatedB);
    }

    // ==================== 死亡反馈 ====================

    /**
     * 玩家死亡反馈（按配置输出一次性脉冲）
     * 死亡脉冲直接发送，不参与瞬态/长期分量叠加。
     */
    public static void onPlayerDeath(float damageAmount, DamageSource source) {
        // damageAmount and source are not used here, and the transient fields are left untouched.
        if (!IxteVanConfig.INSTANCE.enableDeathPulse) return;

        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() != ConnectionState.CONNECTED) return;

        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // Configured values go through the same min/max clamp and channel mode as the combined
        // output, so a hidden channel sends 0.
        int strengthA = clampStrength(cfg.deathPulseStrengthA);
        int strengthB = clampStrength(cfg.deathPulseStrengthB);

        IxteVanConfig.ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (!mode.showA()) strengthA = 0;
        if (!mode.showB()) strengthB = 0;

        // 直接发送一次性死亡脉冲。
        device.sendPulse(strengthA, strengthB, cfg.deathPulseDurationMs);
        IxteVanNeoForge.getLogger().info("Death pulse: A={}, B={}, duration={}ms",
                strengthA, strengthB, cfg.deathPulseDurationMs);
    }

    // ==================== 伤害分类器 ====================

    /**
     * 根据 DamageSource 分类伤害类型。
     *
     * 优先级：原版伤害类型标签 > 具体 DamageTypes > GENERAL
     */
    public static DamageCategory categorizeDamage(DamageSource source) {
        // A missing source, when no last damage is recorded, counts as GENERAL.
        if (source == null) return DamageCategory.GENERAL;

        // 先按伤害类型标签匹配。
        if (source.is(DamageTypeTags.IS_PROJECTILE)) return DamageCategory.PROJECTILE;
        // Checks run in order and the first match wins, so a type covered by one of these vanilla
        // tags is categorized by the tag before any of the individual type checks below.
        if (source.is(DamageTypeTags.IS_FIRE)) return DamageCategory.FIRE;
        if (source.is(DamageTypeTags.IS_EXPLOSION)) return DamageCategory.EXPLOSION;
        if (source.is(DamageTypeTags.IS_FALL)) return DamageCategory.FALL;
        if (source.is(DamageTypeTags.IS_DROWNING)) return DamageCategory.DROWN;
        if (source.is(DamageTypeTags.IS_FREEZING)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypeTags.IS_LIGHTNING)) return DamageCategory.ENVIRONMENTAL;

        // 其余按具体伤害类型逐个匹配。
        if (source.is(DamageTypes.WITHER)) return DamageCategory.DOT;
        // Individual types not caught by the tags: wither is the only DOT source, and the next
        // several types are grouped as MAGIC.
        if (source.is(DamageTypes.MAGIC)) return DamageCategory.MAGIC;
        if (source.is(DamageTypes.INDIRECT_MAGIC)) return DamageCategory.MAGIC;
        if (source.is(DamageTypes.THORNS)) return DamageCategory.MAGIC;
        if (source.is(DamageTypes.DRAGON_BREATH)) return DamageCategory.MAGIC;
        if (source.is(DamageTypes.SONIC_BOOM)) return DamageCategory.MAGIC;

        // 未匹配到前面的专门分类时，再落到环境类伤害归类。
        if (source.is(DamageTypes.CACTUS)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.SWEET_BERRY_BUSH)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.STARVE)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.IN_WALL)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.FLY_INTO_WALL)) return DamageCategory.ENVIRONMENTAL;
        // HOT_FLOOR is the one individual type in this group mapped to FIRE rather than
        // ENVIRONMENTAL.
        if (source.is(DamageTypes.HOT_FLOOR)) return DamageCategory.FIRE;
        if (source.is(DamageTypes.STALAGMITE)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.FREEZE)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.DRY_OUT)) return DamageCategory.ENVIRONMENTAL;

        // Anything unmatched, including mob and player attacks that no check above names, falls
        // back to GENERAL.
        return DamageCategory.GENERAL;
    }

    // ==================== 工具方法 ====================

    private static int clampStrength(int strength) {
        // If minStrength exceeds maxStrength, the outer max makes the result minStrength.
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        return Math.max(cfg.minStrength, Math.min(cfg.maxStrength, strength));
    }
}
