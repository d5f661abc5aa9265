/*
 * Holds one complete snapshot of the tunable strength settings and moves it between the live
 * IxteVanConfig.INSTANCE, pretty-printed JSON text and .json files in a relative
 * config/ixtevan-presets directory. createFromConfig copies the live config into a new preset, and
 * applyToConfig copies a preset back field by field and then persists the config with
 * IxteVanConfig.save(). exportJson and importJson wrap one shared Gson instance, and
 * savePresetFile and loadPresetFiles build on them. The four built-in presets are built in code by
 * fillDefaults, which seeds every field from a freshly constructed default IxteVanConfig and then
 * overrides a fixed subset. File errors are logged through the mod logger rather than thrown.
 */
package com.ixtevan.config;

import com.ixtevan.IxteVanNeoForge;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * 强度预设 — 将整套配置（强度上限 + 所有联动系数 + 脉冲时长等）保存为一个预设。
 * 含 applyToConfig() 应用预设、exportJson()/importJson() JSON 导入导出、
 * createFromConfig() 从当前配置快照生成预设。
 * 文件存储在 config/ixtevan-presets/ 目录下。
 */
public class StrengthPreset {
    /**
     * Display name. savePresetFile turns it into the file name, and loadPresetFiles drops any file
     * whose JSON yields a null name, so a preset that must round-trip through disk needs a
     * non-null value. applyToConfig never writes it into the config.
     */
    public String name;
    /**
     * Overall cap. createFromConfig takes it from its caller instead of from the live config, but
     * applyToConfig does write it back into cfg.maxStrength.
     */
    public int maxStrength;
    public int minStrength;

    // A/B 通道上限
    public int channelLimitA;
    public int channelLimitB;
    // A/B 同步
    public boolean syncABChannels;

    // 玩家受伤联动
    public boolean enableDamageFeedback;
    /**
     * Float, unlike the int strengths around it, so JSON from exportJson keeps the decimal part.
     * fillDefaults resets both multipliers to 1.0.
     */
    public float damageMultiplierA;
    public float damageMultiplierB;
    /**
     * The built-in presets set damageMaxStrength equal to their cap, and damageMinStrength to 2,
     * 5, 5 or 8 respectively.
     */
    public int damageMinStrength;
    public int damageMaxStrength;
    public int damagePulseDuration;

    // 投射物命中
    public boolean enableProjectileFeedback;
    public int projectileStrengthA;
    public int projectileStrengthB;
    public int projectilePulseDuration;

    // 灼烧
    public boolean enableFireFeedback;
    public int fireStrengthA;
    public int fireStrengthB;
    public int firePulseDuration;

    // 跌落
    public boolean enableFallFeedback;
    public int fallStrengthA;
    public int fallStrengthB;
    public int fallPulseDuration;

    // 持续伤害
    public boolean enableDotFeedback;
    public int dotStrengthA;
    public int dotStrengthB;
    public int dotPulseDuration;

    // 魔法
    public boolean enableMagicFeedback;
    public int magicStrengthA;
    public int magicStrengthB;
    public int magicPulseDuration;

    // 爆炸
    public boolean enableExplosionFeedback;
    public int explosionStrengthA;
    public int explosionStrengthB;
    public int explosionPulseDuration;

    // 溺水
    public boolean enableDrownFeedback;
    public int drownStrengthA;
    public int drownStrengthB;
    public int drownPulseDuration;

    // 环境
    public boolean enableEnvironmentalFeedback;
    public int environmentalStrengthA;
    public int environmentalStrengthB;
    public int environmentalPulseDuration;

    // 死亡
    public boolean enableDeathPulse;
    public int deathPulseStrengthA;
    public int deathPulseStrengthB;
    /**
     * Carries an Ms suffix, unlike the other pulse-duration fields. fillDefaults sets it to 2000,
     * in the same millisecond block as the other durations.
     */
    public int deathPulseDurationMs;

    // 攻击反馈
    public boolean enableAttackFeedback;
    public int attackStrengthA;
    public int attackStrengthB;
    public int attackPulseDuration;

    // 挖掘反馈
    public boolean enableBlockBreakFeedback;
    public int blockBreakStrengthA;
    public int blockBreakStrengthB;
    public int blockBreakPulseDuration;

    // 低血量警告
    public boolean enableLowHealthFeedback;
    /**
     * An interval rather than a pulse length. fillDefaults gives 2000 for low health and 3000 for
     * low hunger, in the same millisecond block as the durations.
     */
    public int lowHealthPulseInterval;
    public int lowHealthStrengthPer10Percent;

    // 饥饿
    public boolean enableLowHungerFeedback;
    public int lowHungerPulseInterval;
    public int lowHungerStrengthPer10Percent;

    // Create 整合
    public boolean enableCreateIntegration;
    public boolean enableCollisionFeedback;
    public boolean enableRideVibration;
    public boolean enableStressWarning;
    public boolean enableAssemblyFeedback;

    /**
     * Per-channel strengths for the Create-integration events. No built-in preset overrides them,
     * so built-ins carry whatever the default IxteVanConfig holds, copied in by fillDefaults.
     */
    public int collisionStrengthA;
    public int collisionStrengthB;
    public int rideVibrationStrengthA;
    public int rideVibrationStrengthB;
    public int stressWarningStrengthA;
    public int stressWarningStrengthB;
    public int assemblyStrengthA;
    public int assemblyStrengthB;

    public int collisionMinStrength;
    public int rideVibrationMinStrength;
    public int stressWarningMinStrength;
    public int assemblyMinStrength;

    public int collisionMaxStrength;
    public int rideVibrationMaxStrength;
    public int stressWarningMaxStrength;
    public int assemblyMaxStrength;

    public int collisionDuration;
    public int assemblyDuration;

    // === 航空整合字段 ===
    public boolean enableAeronauticsIntegration;
    public boolean enableAeroCollisionFeedback;

    /**
     * The aeronautics settings follow an A/B plus min/max pattern per effect, while crash has only
     * A/B values. As with the Create block, built-in presets leave all of these at the
     * default-config values.
     */
    public int aeroCollisionStrengthA;
    public int aeroCollisionStrengthB;
    public int aeroCollisionMinStrength;
    public int aeroCollisionMaxStrength;

    public int aeroCrashStrengthA;
    public int aeroCrashStrengthB;

    public boolean enableEngineVibration;
    public int engineVibrationStrengthA;
    public int engineVibrationStrengthB;
    public int engineVibrationMinStrength;
    public int engineVibrationMaxStrength;

    public boolean enableGForceFeedback;
    public int gForceStrengthA;
    public int gForceStrengthB;
    public int gForceMinStrength;
    public int gForceMaxStrength;

    public boolean enableStallWarning;
    public int stallWarningStrengthA;
    public int stallWarningStrengthB;
    public int stallWarningMinStrength;
    public int stallWarningMaxStrength;

    public boolean enableBalloonFeedback;
    public int balloonStrengthA;
    public int balloonStrengthB;
    public int balloonMinStrength;
    public int balloonMaxStrength;

    public boolean enableStructuralFeedback;
    public int structuralStrengthA;
    public int structuralStrengthB;
    public int structuralMinStrength;
    public int structuralMaxStrength;

    public boolean enableLiftFeedback;
    public int liftStrengthA;
    public int liftStrengthB;
    public int liftMinStrength;
    public int liftMaxStrength;

    public boolean enableSpeedVibration;
    public int speedVibrationStrengthA;
    public int speedVibrationStrengthB;
    public int speedVibrationMinStrength;
    public int speedVibrationMaxStrength;

    /**
     * These are the only fields with initializers. Gson builds instances through the no-argument
     * constructor when one exists, so a JSON file that lacks these keys leaves them at 10, 5, 5,
     * 5, 5 and 5 instead of zero. Every other absent key stays 0, false or null.
     */
    public float aeroSpeedReferenceMs = 10f;
    public int aeroSpeedReferenceStrength = 5;
    public float aeroTurnReferenceDeg = 5f;
    public int aeroTurnReferenceStrength = 5;
    public float aeroVerticalReferenceMs = 5f;
    public int aeroVerticalReferenceStrength = 5;

    /**
     * Leaves every field at its Java default apart from the aero reference initializers.
     * importJson and fillDefaults go through it when Gson creates an instance, which is why those
     * initializers survive in loaded presets.
     */
    public StrengthPreset() {
        // Gson deserialization 辅助构造
    }

    /**
     * Sets only name and maxStrength. Every other field stays zero, false or null until a caller
     * such as createFromConfig or fillDefaults fills it in.
     */
    public StrengthPreset(String name, int maxStrength) {
        this.name = name;
        this.maxStrength = maxStrength;
    }

    /**
     * Shared by exportJson, importJson and fillDefaults. Because it is static, Gson does not write
     * it out, since Gson serializes instance fields only. Pretty printing puts one field per line
     * in saved files.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting().create();

    // === 从当前配置创建预设快照 ===
    public static StrengthPreset createFromConfig(String name, int maxStrength) {
        // Reads from the live singleton, so the snapshot reflects whatever the in-memory config
        // holds at call time, not what is on disk.
        var cfg = IxteVanConfig.INSTANCE;
        // maxStrength comes from the argument, not from cfg.maxStrength. For example,
        // createFromConfig(n, 60) with a live cap of 100 yields a preset capped at 60, while every
        // other field matches the config.
        var p = new StrengthPreset(name, maxStrength);
        // Each line copies one same-named field. A field added to the class needs a line here and
        // a matching line in applyToConfig, or snapshots and applied presets will leave it out.
        p.minStrength = cfg.minStrength;
        p.channelLimitA = cfg.channelLimitA;
        p.channelLimitB = cfg.channelLimitB;
        p.syncABChannels = cfg.syncABChannels;

        p.enableDamageFeedback = cfg.enableDamageFeedback;
        p.damageMultiplierA = cfg.damageMultiplierA;
        p.damageMultiplierB = cfg.damageMultiplierB;
        p.damageMinStrength = cfg.damageMinStrength;
        p.damageMaxStrength = cfg.damageMaxStrength;
        p.damagePulseDuration = cfg.damagePulseDuration;

        p.enableProjectileFeedback = cfg.enableProjectileFeedback;
        p.projectileStrengthA = cfg.projectileStrengthA;
        p.projectileStrengthB = cfg.projectileStrengthB;
        p.projectilePulseDuration = cfg.projectilePulseDuration;

        p.enableFireFeedback = cfg.enableFireFeedback;
        p.fireStrengthA = cfg.fireStrengthA;
        p.fireStrengthB = cfg.fireStrengthB;
        p.firePulseDuration = cfg.firePulseDuration;

        p.enableFallFeedback = cfg.enableFallFeedback;
        p.fallStrengthA = cfg.fallStrengthA;
        p.fallStrengthB = cfg.fallStrengthB;
        p.fallPulseDuration = cfg.fallPulseDuration;

        p.enableDotFeedback = cfg.enableDotFeedback;
        p.dotStrengthA = cfg.dotStrengthA;
        p.dotStrengthB = cfg.dotStrengthB;
        p.dotPulseDuration = cfg.dotPulseDuration;

        p.enableMagicFeedback = cfg.enableMagicFeedback;
        p.magicStrengthA = cfg.magicStrengthA;
        p.magicStrengthB = cfg.magicStrengthB;
        p.magicPulseDuration = cfg.magicPulseDuration;

        p.enableExplosionFeedback = cfg.enableExplosionFeedback;
        p.explosionStrengthA = cfg.explosionStrengthA;
        p.explosionStrengthB = cfg.explosionStrengthB;
        p.explosionPulseDuration = cfg.explosionPulseDuration;

        p.enableDrownFeedback = cfg.enableDrownFeedback;
        p.drownStrengthA = cfg.drownStrengthA;
        p.drownStrengthB = cfg.drownStrengthB;
        p.drownPulseDuration = cfg.drownPulseDuration;

        p.enableEnvironmentalFeedback = cfg.enableEnvironmentalFeedback;
        p.environmentalStrengthA = cfg.environmentalStrengthA;
        p.environmentalStrengthB = cfg.environmentalStrengthB;
        p.environmentalPulseDuration = cfg.environmentalPulseDuration;

        p.enableDeathPulse = cfg.enableDeathPulse;
        p.deathPulseStrengthA = cfg.deathPulseStrengthA;
        p.deathPulseStrengthB = cfg.deathPulseStrengthB;
        p.deathPulseDurationMs = cfg.deathPulseDurationMs;

        p.enableAttackFeedback = cfg.enableAttackFeedback;
        p.attackStrengthA = cfg.attackStrengthA;
        p.attackStrengthB = cfg.attackStrengthB;
        p.attackPulseDuration = cfg.attackPulseDuration;

        p.enableBlockBreakFeedback = cfg.enableBlockBreakFeedback;
        p.blockBreakStrengthA = cfg.blockBreakStrengthA;
        p.blockBreakStrengthB = cfg.blockBreakStrengthB;
        p.blockBreakPulseDuration = cfg.blockBreakPulseDuration;

        p.enableLowHealthFeedback = cfg.enableLowHealthFeedback;
        p.lowHealthPulseInterval = cfg.lowHealthPulseInterval;
        p.lowHealthStrengthPer10Percent = cfg.lowHealthStrengthPer10Percent;

        p.enableLowHungerFeedback = cfg.enableLowHungerFeedback;
        p.lowHungerPulseInterval = cfg.lowHungerPulseInterval;
        p.lowHungerStrengthPer10Percent = cfg.lowHungerStrengthPer10Percent;

        // The Create and aeronautics switches are copied as plain values whatever their state.
        // This method only transfers fields and checks nothing.
        p.enableCreateIntegration = cfg.enableCreateIntegration;
        p.enableCollisionFeedback = cfg.enableCollisionFeedback;
        p.enableRideVibration = cfg.enableRideVibration;
        p.enableStressWarning = cfg.enableStressWarning;
        p.enableAssemblyFeedback = cfg.enableAssemblyFeedback;

        p.collisionStrengthA = cfg.collisionStrengthA;
        p.collisionStrengthB = cfg.collisionStrengthB;
        p.rideVibrationStrengthA = cfg.rideVibrationStrengthA;
        p.rideVibrationStrengthB = cfg.rideVibrationStrengthB;
        p.stressWarningStrengthA = cfg.stressWarningStrengthA;
        p.stressWarningStrengthB = cfg.stressWarningStrengthB;
        p.assemblyStrengthA = cfg.assemblyStrengthA;
        p.assemblyStrengthB = cfg.assemblyStrengthB;

        p.collisionMinStrength = cfg.collisionMinStrength;
        p.rideVibrationMinStrength = cfg.rideVibrationMinStrength;
        p.stressWarningMinStrength = cfg.stressWarningMinStrength;
        p.assemblyMinStrength = cfg.assemblyMinStrength;

        p.collisionMaxStrength = cfg.collisionMaxStrength;
        p.rideVibrationMaxStrength = cfg.rideVibrationMaxStrength;
        p.stressWarningMaxStrength = cfg.stressWarningMaxStrength;
        p.assemblyMaxStrength = cfg.assemblyMaxStrength;

        p.collisionDuration = cfg.collisionDuration;
        p.assemblyDuration = cfg.assemblyDuration;

        // 航空
        p.enableAeronauticsIntegration = cfg.enableAeronauticsIntegration;
        p.enableAeroCollisionFeedback = cfg.enableAeroCollisionFeedback;
        p.aeroCollisionStrengthA = cfg.aeroCollisionStrengthA;
        p.aeroCollisionStrengthB = cfg.aeroCollisionStrengthB;
        p.aeroCollisionMinStrength = cfg.aeroCollisionMinStrength;
        p.aeroCollisionMaxStrength = cfg.aeroCollisionMaxStrength;
        p.aeroCrashStrengthA = cfg.aeroCrashStrengthA;
        p.aeroCrashStrengthB = cfg.aeroCrashStrengthB;

        p.enableEngineVibration = cfg.enableEngineVibration;
        p.engineVibrationStrengthA = cfg.engineVibrationStrengthA;
        p.engineVibrationStrengthB = cfg.engineVibrationStrengthB;
        p.engineVibrationMinStrength = cfg.engineVibrationMinStrength;
        p.engineVibrationMaxStrength = cfg.engineVibrationMaxStrength;

        p.enableGForceFeedback = cfg.enableGForceFeedback;
        p.gForceStrengthA = cfg.gForceStrengthA;
        p.gForceStrengthB = cfg.gForceStrengthB;
        p.gForceMinStrength = cfg.gForceMinStrength;
        p.gForceMaxStrength = cfg.gForceMaxStrength;

        p.enableStallWarning = cfg.enableStallWarning;
        p.stallWarningStrengthA = cfg.stallWarningStrengthA;
        p.stallWarningStrengthB = cfg.stallWarningStrengthB;
        p.stallWarningMinStrength = cfg.stallWarningMinStrength;
        p.stallWarningMaxStrength = cfg.stallWarningMaxStrength;

        p.enableBalloonFeedback = cfg.enableBalloonFeedback;
        p.balloonStrengthA = cfg.balloonStrengthA;
        p.balloonStrengthB = cfg.balloonStrengthB;
        p.balloonMinStrength = cfg.balloonMinStrength;
        p.balloonMaxStrength = cfg.balloonMaxStrength;

        p.enableStructuralFeedback = cfg.enableStructuralFeedback;
        p.structuralStrengthA = cfg.structuralStrengthA;
        p.structuralStrengthB = cfg.structuralStrengthB;
        p.structuralMinStrength = cfg.structuralMinStrength;
        p.structuralMaxStrength = cfg.structuralMaxStrength;

        p.enableLiftFeedback = cfg.enableLiftFeedback;
        p.liftStrengthA = cfg.liftStrengthA;
        p.liftStrengthB = cfg.liftStrengthB;
        p.liftMinStrength = cfg.liftMinStrength;
        p.liftMaxStrength = cfg.liftMaxStrength;

        p.enableSpeedVibration = cfg.enableSpeedVibration;
        p.speedVibrationStrengthA = cfg.speedVibrationStrengthA;
        p.speedVibrationStrengthB = cfg.speedVibrationStrengthB;
        p.speedVibrationMinStrength = cfg.speedVibrationMinStrength;
        p.speedVibrationMaxStrength = cfg.speedVibrationMaxStrength;

        // These assignments overwrite the initializer defaults that the constructor left on p.
        p.aeroSpeedReferenceMs = cfg.aeroSpeedReferenceMs;
        p.aeroSpeedReferenceStrength = cfg.aeroSpeedReferenceStrength;
        p.aeroTurnReferenceDeg = cfg.aeroTurnReferenceDeg;
        p.aeroTurnReferenceStrength = cfg.aeroTurnReferenceStrength;
        p.aeroVerticalReferenceMs = cfg.aeroVerticalReferenceMs;
        p.aeroVerticalReferenceStrength = cfg.aeroVerticalReferenceStrength;

        return p;
    }

    // === 把预设数据应用到运行时配置 ===
    public void applyToConfig() {
        // Writes straight into the live singleton and overwrites every setting this class mirrors,
        // including maxStrength. name is the only field that is not transferred.
        var cfg = IxteVanConfig.INSTANCE;
        cfg.maxStrength = this.maxStrength;
        cfg.minStrength = this.minStrength;
        cfg.channelLimitA = this.channelLimitA;
        cfg.channelLimitB = this.channelLimitB;
        cfg.syncABChannels = this.syncABChannels;

        cfg.enableDamageFeedback = this.enableDamageFeedback;
        cfg.damageMultiplierA = this.damageMultiplierA;
        cfg.damageMultiplierB = this.damageMultiplierB;
        cfg.damageMinStrength = this.damageMinStrength;
        cfg.damageMaxStrength = this.damageMaxStrength;
        cfg.damagePulseDuration = this.damagePulseDuration;

        cfg.enableProjectileFeedback = this.enableProjectileFeedback;
        cfg.projectileStrengthA = this.projectileStrengthA;
        cfg.projectileStrengthB = this.projectileStrengthB;
        cfg.projectilePulseDuration = this.projectilePulseDuration;

        cfg.enableFireFeedback = this.enableFireFeedback;
        cfg.fireStrengthA = this.fireStrengthA;
        cfg.fireStrengthB = this.fireStrengthB;
        cfg.firePulseDuration = this.firePulseDuration;

        cfg.enableFallFeedback = this.enableFallFeedback;
        cfg.fallStrengthA = this.fallStrengthA;
        cfg.fallStrengthB = this.fallStrengthB;
        cfg.fallPulseDuration = this.fallPulseDuration;

        cfg.enableDotFeedback = this.enableDotFeedback;
        cfg.dotStrengthA = this.dotStrengthA;
        cfg.dotStrengthB = this.dotStrengthB;
        cfg.dotPulseDuration = this.dotPulseDuration;

        cfg.enableMagicFeedback = this.enableMagicFeedback;
        cfg.magicStrengthA = this.magicStrengthA;
        cfg.magicStrengthB = this.magicStrengthB;
        cfg.magicPulseDuration = this.magicPulseDuration;

        cfg.enableExplosionFeedback = this.enableExplosionFeedback;
        cfg.explosionStrengthA = this.explosionStrengthA;
        cfg.explosionStrengthB = this.explosionStrengthB;
        cfg.explosionPulseDuration = this.explosionPulseDuration;

        cfg.enableDrownFeedback = this.enableDrownFeedback;
        cfg.drownStrengthA = this.drownStrengthA;
        cfg.drownStrengthB = this.drownStrengthB;
        cfg.drownPulseDuration = this.drownPulseDuration;

        cfg.enableEnvironmentalFeedback = this.enableEnvironmentalFeedback;
        cfg.environmentalStrengthA = this.environmentalStrengthA;
        cfg.environmentalStrengthB = this.environmentalStrengthB;
        cfg.environmentalPulseDuration = this.environmentalPulseDuration;

        cfg.enableDeathPulse = this.enableDeathPulse;
        cfg.deathPulseStrengthA = this.deathPulseStrengthA;
        cfg.deathPulseStrengthB = this.deathPulseStrengthB;
        cfg.deathPulseDurationMs = this.deathPulseDurationMs;

        cfg.enableAttackFeedback = this.enableAttackFeedback;
        cfg.attackStrengthA = this.attackStrengthA;
        cfg.attackStrengthB = this.attackStrengthB;
        cfg.attackPulseDuration = this.attackPulseDuration;

        cfg.enableBlockBreakFeedback = this.enableBlockBreakFeedback;
        cfg.blockBreakStrengthA = this.blockBreakStrengthA;
        cfg.blockBreakStrengthB = this.blockBreakStrengthB;
        cfg.blockBreakPulseDuration = this.blockBreakPulseDuration;

        cfg.enableLowHealthFeedback = this.enableLowHealthFeedback;
        cfg.lowHealthPulseInterval = this.lowHealthPulseInterval;
        cfg.lowHealthStrengthPer10Percent = this.lowHealthStrengthPer10Percent;

        cfg.enableLowHungerFeedback = this.enableLowHungerFeedback;
        cfg.lowHungerPulseInterval = this.lowHungerPulseInterval;
        cfg.lowHungerStrengthPer10Percent = this.lowHungerStrengthPer10Percent;

        cfg.enableCreateIntegration = this.enableCreateIntegration;
        cfg.enableCollisionFeedback = this.enableCollisionFeedback;
        cfg.enableRideVibration = this.enableRideVibration;
        cfg.enableStressWarning = this.enableStressWarning;
        cfg.enableAssemblyFeedback = this.enableAssemblyFeedback;

        cfg.collisionStrengthA = this.collisionStrengthA;
        cfg.collisionStrengthB = this.collisionStrengthB;
        cfg.rideVibrationStrengthA = this.rideVibrationStrengthA;
        cfg.rideVibrationStrengthB = this.rideVibrationStrengthB;
        cfg.stressWarningStrengthA = this.stressWarningStrengthA;
        cfg.stressWarningStrengthB = this.stressWarningStrengthB;
        cfg.assemblyStrengthA = this.assemblyStrengthA;
        cfg.assemblyStrengthB = this.assemblyStrengthB;

        cfg.collisionMinStrength = this.collisionMinStrength;
        cfg.rideVibrationMinStrength = this.rideVibrationMinStrength;
        cfg.stressWarningMinStrength = this.stressWarningMinStrength;
        cfg.assemblyMinStrength = this.assemblyMinStrength;

        cfg.collisionMaxStrength = this.collisionMaxStrength;
        cfg.rideVibrationMaxStrength = this.rideVibrationMaxStrength;
        cfg.stressWarningMaxStrength = this.stressWarningMaxStrength;
        cfg.assemblyMaxStrength = this.assemblyMaxStrength;

        cfg.collisionDuration = this.collisionDuration;
        cfg.assemblyDuration = this.assemblyDuration;

        // 航空
        cfg.enableAeronauticsIntegration = this.enableAeronauticsIntegration;
        cfg.enableAeroCollisionFeedback = this.enableAeroCollisionFeedback;
        cfg.aeroCollisionStrengthA = this.aeroCollisionStrengthA;
        cfg.aeroCollisionStrengthB = this.aeroCollisionStrengthB;
        cfg.aeroCollisionMinStrength = this.aeroCollisionMinStrength;
        cfg.aeroCollisionMaxStrength = this.aeroCollisionMaxStrength;
        cfg.aeroCrashStrengthA = this.aeroCrashStrengthA;
        cfg.aeroCrashStrengthB = this.aeroCrashStrengthB;

        cfg.enableEngineVibration = this.enableEngineVibration;
        cfg.engineVibrationStrengthA = this.engineVibrationStrengthA;
        cfg.engineVibrationStrengthB = this.engineVibrationStrengthB;
        cfg.engineVibrationMinStrength = this.engineVibrationMinStrength;
        cfg.engineVibrationMaxStrength = this.engineVibrationMaxStrength;

        cfg.enableGForceFeedback = this.enableGForceFeedback;
        cfg.gForceStrengthA = this.gForceStrengthA;
        cfg.gForceStrengthB = this.gForceStrengthB;
        cfg.gForceMinStrength = this.gForceMinStrength;
        cfg.gForceMaxStrength = this.gForceMaxStrength;

        cfg.enableStallWarning = this.enableStallWarning;
        cfg.stallWarningStrengthA = this.stallWarningStrengthA;
        cfg.stallWarningStrengthB = this.stallWarningStrengthB;
        cfg.stallWarningMinStrength = this.stallWarningMinStrength;
        cfg.stallWarningMaxStrength = this.stallWarningMaxStrength;

        cfg.enableBalloonFeedback = this.enableBalloonFeedback;
        cfg.balloonStrengthA = this.balloonStrengthA;
        cfg.balloonStrengthB = this.balloonStrengthB;
        cfg.balloonMinStrength = this.balloonMinStrength;
        cfg.balloonMaxStrength = this.balloonMaxStrength;

        cfg.enableStructuralFeedback = this.enableStructuralFeedback;
        cfg.structuralStrengthA = this.structuralStrengthA;
        cfg.structuralStrengthB = this.structuralStrengthB;
        cfg.structuralMinStrength = this.structuralMinStrength;
        cfg.structuralMaxStrength = this.structuralMaxStrength;

        cfg.enableLiftFeedback = this.enableLiftFeedback;
        cfg.liftStrengthA = this.liftStrengthA;
        cfg.liftStrengthB = this.liftStrengthB;
        cfg.liftMinStrength = this.liftMinStrength;
        cfg.liftMaxStrength = this.liftMaxStrength;

        cfg.enableSpeedVibration = this.enableSpeedVibration;
        cfg.speedVibrationStrengthA = this.speedVibrationStrengthA;
        cfg.speedVibrationStrengthB = this.speedVibrationStrengthB;
        cfg.speedVibrationMinStrength = this.speedVibrationMinStrength;
        cfg.speedVibrationMaxStrength = this.speedVibrationMaxStrength;

        // The float references go back unchanged. A preset loaded from JSON without these keys
        // therefore applies the initializer values 10, 5 and 5 rather than zero.
        cfg.aeroSpeedReferenceMs = this.aeroSpeedReferenceMs;
        cfg.aeroSpeedReferenceStrength = this.aeroSpeedReferenceStrength;
        cfg.aeroTurnReferenceDeg = this.aeroTurnReferenceDeg;
        cfg.aeroTurnReferenceStrength = this.aeroTurnReferenceStrength;
        cfg.aeroVerticalReferenceMs = this.aeroVerticalReferenceMs;
        cfg.aeroVerticalReferenceStrength = this.aeroVerticalReferenceStrength;

        // Called once after every field is assigned, so save() sees the complete new set rather
        // than a half-applied mix.
        IxteVanConfig.save();
    }

    // === JSON 导出 ===
    public String exportJson() {
        // Serializes every public instance field, name included, as pretty-printed JSON. The
        // result is what savePresetFile writes and importJson reads.
        return GSON.toJson(this);
    }

    // === JSON 导入 ===
    public static StrengthPreset importJson(String json) throws JsonSyntaxException {
        // Gson skips keys that have no matching field, and fields whose keys are absent keep their
        // constructor defaults, so files with more or fewer keys still load. Malformed text throws
        // JsonSyntaxException. loadPresetFiles checks the returned reference for null before using
        // it.
        return GSON.fromJson(json, StrengthPreset.class);
    }

    // === 文件存取 ===
    public static Path getPresetDir() {
        // A relative path, so it resolves against the process working directory. Each call builds
        // a fresh Path object.
        return Paths.get("config", "ixtevan-presets");
    }

    public static void savePresetFile(StrengthPreset preset) {
        try {
            Path dir = getPresetDir();
            // Also creates missing parent directories, and does nothing if the directory already
            // exists, so the first save works on a fresh setup.
            Files.createDirectories(dir);
            // Every character other than an ASCII letter or digit, a character in the range 一 to
            // 鿿, an underscore or a hyphen becomes an underscore. For example, 轻度体验 (上限40) becomes
            // 轻度体验__上限40_.json, with the space and both parentheses each turned into _. Different
            // names that map to the same string share one file. A null name throws
            // NullPointerException before any write, and only IOException is caught below.
            String filename = preset.name.replaceAll("[^a-zA-Z0-9一-鿿_-]", "_") + ".json";
            Path file = dir.resolve(filename);
            // CREATE together with TRUNCATE_EXISTING makes a save replace an older file of the
            // same name entirely, leaving no trailing bytes from a longer earlier version.
            Files.writeString(file, preset.exportJson(),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            // The method returns normally after a logged failure, so callers cannot tell whether
            // the file was written.
            IxteVanNeoForge.getLogger().error("Failed to save preset", e);
        }
    }

    public static List<StrengthPreset> loadPresetFiles() {
        // Every normal return hands back this list, possibly empty.
        List<StrengthPreset> presets = new ArrayList<>();
        try {
            Path dir = getPresetDir();
            // A missing directory counts as having no presets rather than as an error, so nothing
            // is logged before the first save.
            if (!Files.exists(dir)) return presets;
            // The glob admits only names ending in .json. try-with-resources closes the directory
            // handle even when a file fails. Iteration order is whatever the file system yields,
            // so list order is not fixed.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
                for (Path file : stream) {
                    // Each file has its own try, so a bad or unreadable file is logged at warn
                    // level and skipped while the loop moves on to the rest.
                    try {
                        String json = Files.readString(file);
                        StrengthPreset p = importJson(json);
                        // Files whose JSON produces null, or a preset without a name, are dropped
                        // without a log entry. Duplicate names from different files are all kept.
                        if (p != null && p.name != null) presets.add(p);
                    } catch (Exception e) {
                        IxteVanNeoForge.getLogger().warn("Failed to load preset {}", file, e);
                    }
                }
            }
        } catch (IOException e) {
            // Reached when the directory cannot be listed. Whatever was collected before the
            // failure is still returned.
            IxteVanNeoForge.getLogger().error("Failed to load presets", e);
        }
        return presets;
    }

    /** 填充所有字段的默认值（新预设不必从 0 开始） */
    private static StrengthPreset fillDefaults(StrengthPreset preset) {
        // 先取配置的全部默认值（攻击/采掘强度、Create 与航空联动等），再套用下面的预设默认值
        StrengthPreset p = GSON.fromJson(GSON.toJsonTree(new IxteVanConfig()), StrengthPreset.class);
        // Only name and maxStrength come from the argument, and all its other fields are ignored.
        // Callers therefore pass a preset built with the two-argument constructor.
        p.name = preset.name;
        p.maxStrength = preset.maxStrength;

        // 布尔默认值：默认启用所有玩家受伤反馈，关闭攻击、挖掘和饥饿反馈
        p.syncABChannels = true;
        p.enableDamageFeedback = true;
        p.enableProjectileFeedback = true;
        p.enableFireFeedback = true;
        p.enableFallFeedback = true;
        p.enableDotFeedback = true;
        p.enableMagicFeedback = true;
        p.enableExplosionFeedback = true;
        p.enableDrownFeedback = true;
        p.enableEnvironmentalFeedback = true;
        p.enableDeathPulse = true;
        p.enableAttackFeedback = false;
        p.enableBlockBreakFeedback = false;
        p.enableLowHealthFeedback = true;
        p.enableLowHungerFeedback = false;

        // 脉冲时长默认值（ms）
        p.damagePulseDuration = 500;
        p.projectilePulseDuration = 500;
        p.firePulseDuration = 400;
        p.fallPulseDuration = 600;
        p.dotPulseDuration = 300;
        p.magicPulseDuration = 500;
        p.explosionPulseDuration = 800;
        p.drownPulseDuration = 400;
        p.environmentalPulseDuration = 300;
        p.deathPulseDurationMs = 2000;
        p.attackPulseDuration = 200;
        p.blockBreakPulseDuration = 200;
        p.lowHealthPulseInterval = 2000;
        p.lowHungerPulseInterval = 3000;

        // 倍率默认值
        p.damageMultiplierA = 1.0f;
        p.damageMultiplierB = 1.0f;
        // minStrength is pinned to 0 for every built-in. The damage floor is set separately per
        // preset through damageMinStrength.
        p.minStrength = 0;
        return p;
    }

    // === 四套开箱即用内置预设 ===
    public static List<StrengthPreset> getBuiltInPresets() {
        // Builds a new list and new preset objects on every call, so callers may change or apply
        // them without affecting later calls. Nothing here writes to disk.
        List<StrengthPreset> list = new ArrayList<>();

        // 轻度体验（上限 40）
        var p40 = fillDefaults(new StrengthPreset("轻度体验 (上限40)", 40));
        // Both channel limits, damageMaxStrength and both death-pulse strengths equal the cap in
        // the name, 40 here. The other three presets follow the same rule.
        p40.channelLimitA = 40; p40.channelLimitB = 40;
        p40.damageMinStrength = 2; p40.damageMaxStrength = 40;
        p40.projectileStrengthA = 20; p40.projectileStrengthB = 20;
        p40.fireStrengthA = 16; p40.fireStrengthB = 16;
        p40.fallStrengthA = 24; p40.fallStrengthB = 24;
        p40.dotStrengthA = 8; p40.dotStrengthB = 8;
        p40.magicStrengthA = 18; p40.magicStrengthB = 18;
        p40.explosionStrengthA = 28; p40.explosionStrengthB = 28;
        p40.drownStrengthA = 12; p40.drownStrengthB = 12;
        p40.environmentalStrengthA = 10; p40.environmentalStrengthB = 10;
        p40.deathPulseStrengthA = 40; p40.deathPulseStrengthB = 40;
        p40.lowHealthStrengthPer10Percent = 5;
        p40.lowHungerStrengthPer10Percent = 3;
        list.add(p40);

        // 中等刺激（上限 80）
        var p80 = fillDefaults(new StrengthPreset("中等刺激 (上限80)", 80));
        // Same layout as the 40 preset at a cap of 80. For example, explosion at 70 sits below the
        // cap, while the death pulse uses the full 80.
        p80.channelLimitA = 80; p80.channelLimitB = 80;
        p80.damageMinStrength = 5; p80.damageMaxStrength = 80;
        p80.projectileStrengthA = 50; p80.projectileStrengthB = 50;
        p80.fireStrengthA = 40; p80.fireStrengthB = 40;
        p80.fallStrengthA = 60; p80.fallStrengthB = 60;
        p80.dotStrengthA = 20; p80.dotStrengthB = 20;
        p80.magicStrengthA = 45; p80.magicStrengthB = 45;
        p80.explosionStrengthA = 70; p80.explosionStrengthB = 70;
        p80.drownStrengthA = 30; p80.drownStrengthB = 30;
        p80.environmentalStrengthA = 25; p80.environmentalStrengthB = 25;
        p80.deathPulseStrengthA = 80; p80.deathPulseStrengthB = 80;
        p80.lowHealthStrengthPer10Percent = 8;
        p80.lowHungerStrengthPer10Percent = 5;
        list.add(p80);

        // 强烈刺激（上限 100）
        var p100 = fillDefaults(new StrengthPreset("强烈刺激 (上限100)", 100));
        // At a cap of 100, explosion is 90 and fall is 75, and lowHealthStrengthPer10Percent rises
        // to 10.
        p100.channelLimitA = 100; p100.channelLimitB = 100;
        p100.damageMinStrength = 5; p100.damageMaxStrength = 100;
        p100.projectileStrengthA = 60; p100.projectileStrengthB = 60;
        p100.fireStrengthA = 50; p100.fireStrengthB = 50;
        p100.fallStrengthA = 75; p100.fallStrengthB = 75;
        p100.dotStrengthA = 25; p100.dotStrengthB = 25;
        p100.magicStrengthA = 55; p100.magicStrengthB = 55;
        p100.explosionStrengthA = 90; p100.explosionStrengthB = 90;
        p100.drownStrengthA = 40; p100.drownStrengthB = 40;
        p100.environmentalStrengthA = 30; p100.environmentalStrengthB = 30;
        p100.deathPulseStrengthA = 100; p100.deathPulseStrengthB = 100;
        p100.lowHealthStrengthPer10Percent = 10;
        p100.lowHungerStrengthPer10Percent = 6;
        list.add(p100);

        // 极限刺激（上限 120）
        var p120 = fillDefaults(new StrengthPreset("极限刺激 (上限120)", 120));
        // The highest cap. Here the channel limits, damageMaxStrength, explosion at 110 and death
        // at 120 all exceed 100, and damageMinStrength rises to 8.
        p120.channelLimitA = 120; p120.channelLimitB = 120;
        p120.damageMinStrength = 8; p120.damageMaxStrength = 120;
        p120.projectileStrengthA = 70; p120.projectileStrengthB = 70;
        p120.fireStrengthA = 60; p120.fireStrengthB = 60;
        p120.fallStrengthA = 90; p120.fallStrengthB = 90;
        p120.dotStrengthA = 30; p120.dotStrengthB = 30;
        p120.magicStrengthA = 65; p120.magicStrengthB = 65;
        p120.explosionStrengthA = 110; p120.explosionStrengthB = 110;
        p120.drownStrengthA = 50; p120.drownStrengthB = 50;
        p120.environmentalStrengthA = 35; p120.environmentalStrengthB = 35;
        p120.deathPulseStrengthA = 120; p120.deathPulseStrengthB = 120;
        p120.lowHealthStrengthPer10Percent = 12;
        p120.lowHungerStrengthPer10Percent = 8;
        list.add(p120);

        // The order is fixed at 40, 80, 100, 120, so index 0 is the mildest and index 3 the
        // strongest.
        return list;
    }
}
