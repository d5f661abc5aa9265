/*
 * Gives static getters for the aeronautics feedback settings, each reading one field of the shared
 * IxteVanConfig.INSTANCE on every call with no caching. While INSTANCE is null, every enable*
 * toggle returns false, so the features read as off. Every numeric getter returns a built-in
 * default instead. Most feedback kinds come as a set: a toggle, A and B strengths, and a minimum
 * and maximum. Detection radii and speed, turn and vertical reference pairs are also included. The
 * getters return stored values unchanged and do not check that a strength lies between its min and
 * max.
 */
package com.ixtevan.compat.aeronautics;

import com.ixtevan.config.IxteVanConfig;

/**
 * Aeronautics 兼容配置工具类
 * 提供便捷的配置值获取方法
 */
public class AeronauticsCompatConfig {
    
    /**
     * The && short-circuit means a null INSTANCE never reaches the field access and gives false.
     * All the other toggles below follow the same pattern.
     */
    public static boolean enableAeronauticsIntegration() {
        return IxteVanConfig.INSTANCE != null && IxteVanConfig.INSTANCE.enableAeronauticsIntegration;
    }

    public static boolean enableCollisionFeedback() {
        return IxteVanConfig.INSTANCE != null && IxteVanConfig.INSTANCE.enableAeroCollisionFeedback;
    }

    public static boolean enableEngineVibration() {
        return IxteVanConfig.INSTANCE != null && IxteVanConfig.INSTANCE.enableEngineVibration;
    }

    public static boolean enableGForceFeedback() {
        return IxteVanConfig.INSTANCE != null && IxteVanConfig.INSTANCE.enableGForceFeedback;
    }

    public static boolean enableStallWarning() {
        return IxteVanConfig.INSTANCE != null && IxteVanConfig.INSTANCE.enableStallWarning;
    }

    public static boolean enableBalloonFeedback() {
        return IxteVanConfig.INSTANCE != null && IxteVanConfig.INSTANCE.enableBalloonFeedback;
    }

    public static boolean enableStructuralFeedback() {
        return IxteVanConfig.INSTANCE != null && IxteVanConfig.INSTANCE.enableStructuralFeedback;
    }

    /**
     * The ternary falls back to a constant when INSTANCE is null. Here both A and B collision
     * strengths default to 30.
     */
    public static int collisionStrengthA() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroCollisionStrengthA : 30;
    }

    public static int collisionStrengthB() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroCollisionStrengthB : 30;
    }

    /**
     * The crash default of 50 equals the default collisionMaxStrength. With no config, a crash
     * strength therefore sits at the top of the default 5 to 50 collision range.
     */
    public static int crashStrengthA() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroCrashStrengthA : 50;
    }

    public static int crashStrengthB() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroCrashStrengthB : 50;
    }

    public static int engineVibrationStrengthA() {//引擎强度分通道
        // With no config, A and B both default to 10, inside the default engine range of 2 to 25.
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.engineVibrationStrengthA : 10;
    }

    public static int engineVibrationStrengthB() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.engineVibrationStrengthB : 10;
    }

    public static int gForceStrengthA() {
        // The G-force strength defaults to 15 on both A and B, inside the default 3 to 35 range.
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.gForceStrengthA : 15;
    }

    public static int gForceStrengthB() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.gForceStrengthB : 15;
    }

    public static int stallWarningStrengthA() {
        // The stall warning strength defaults to 20, inside the default 5 to 40 range.
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.stallWarningStrengthA : 20;
    }

    public static int stallWarningStrengthB() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.stallWarningStrengthB : 20;
    }

    public static int balloonStrengthA() {
        // The balloon strength defaults to 12, inside the default 3 to 30 range.
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.balloonStrengthA : 12;
    }

    public static int balloonStrengthB() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.balloonStrengthB : 12;
    }

    public static int structuralStrengthA() {
        // The structural strength defaults to 18, inside the default 5 to 40 range.
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.structuralStrengthA : 18;
    }

    public static int structuralStrengthB() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.structuralStrengthB : 18;
    }

    public static int collisionMinStrength() {//碰撞强度范围
        // Min and max come from separate getters. Ordering between them is only what the config
        // holds; these getters do not swap or clamp the pair.
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroCollisionMinStrength : 5;
    }

    public static int collisionMaxStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroCollisionMaxStrength : 50;
    }

    public static int engineVibrationMinStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.engineVibrationMinStrength : 2;
    }

    public static int engineVibrationMaxStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.engineVibrationMaxStrength : 25;
    }

    public static int gForceMinStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.gForceMinStrength : 3;
    }

    public static int gForceMaxStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.gForceMaxStrength : 35;
    }

    public static int stallWarningMinStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.stallWarningMinStrength : 5;
    }

    public static int stallWarningMaxStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.stallWarningMaxStrength : 40;
    }

    public static int balloonMinStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.balloonMinStrength : 3;
    }

    public static int balloonMaxStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.balloonMaxStrength : 30;
    }

    public static int structuralMinStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.structuralMinStrength : 5;
    }

    public static int structuralMaxStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.structuralMaxStrength : 40;
    }

    public static boolean enableLiftFeedback() {
        // When INSTANCE is null, lift feedback is off like the other toggles.
        return IxteVanConfig.INSTANCE != null && IxteVanConfig.INSTANCE.enableLiftFeedback;
    }

    public static int liftStrengthA() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.liftStrengthA : 12;
    }

    public static int liftStrengthB() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.liftStrengthB : 12;
    }

    public static int liftMinStrength() {//升力强度范围
        // The lift range defaults to 2 to 25, and its A and B strengths default to 12.
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.liftMinStrength : 2;
    }

    public static int liftMaxStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.liftMaxStrength : 25;
    }

    public static int detectionHorizontalRadius() {//舰船检测
        // With no config, the horizontal radius defaults to 100 and the vertical radius to 50.
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroDetectionHorizontalRadius : 100;
    }

    public static int detectionVerticalRadius() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroDetectionVerticalRadius : 50;
    }

    // 速度振动系统配置项
    public static boolean enableSpeedVibration() {
        // When INSTANCE is null, speed vibration is off like the other toggles.
        return IxteVanConfig.INSTANCE != null && IxteVanConfig.INSTANCE.enableSpeedVibration;
    }

    public static int speedVibrationStrengthA() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.speedVibrationStrengthA : 10;
    }

    public static int speedVibrationStrengthB() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.speedVibrationStrengthB : 10;
    }

    public static int speedVibrationMinStrength() {
        // The speed vibration range defaults to 2 to 20, and its A and B strengths default to 10.
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.speedVibrationMinStrength : 2;
    }

    public static int speedVibrationMaxStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.speedVibrationMaxStrength : 20;
    }

    public static float speedReferenceMs() {
        // This is a float read together with speedReferenceStrength as a reference pair. Without
        // config the pair is 10.0 and 5.
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroSpeedReferenceMs : 10.0f;
    }

    public static int speedReferenceStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroSpeedReferenceStrength : 5;
    }

    public static float turnReferenceDeg() {
        // The turn reference pair defaults to 5.0 and 5.
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroTurnReferenceDeg : 5.0f;
    }

    public static int turnReferenceStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroTurnReferenceStrength : 5;
    }

    public static float verticalReferenceMs() {
        // The vertical reference pair defaults to 5.0 and 5, the same numbers as the turn pair.
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroVerticalReferenceMs : 5.0f;
    }

    public static int verticalReferenceStrength() {
        return IxteVanConfig.INSTANCE != null ? IxteVanConfig.INSTANCE.aeroVerticalReferenceStrength : 5;
    }
}
