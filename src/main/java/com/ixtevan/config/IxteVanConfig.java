package com.ixtevan.config;

import com.ixtevan.IxteVanNeoForge;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;
import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.config.v2.api.SerialEntry;
import dev.isxander.yacl3.config.v2.api.serializer.GsonConfigSerializerBuilder;
import dev.isxander.yacl3.platform.YACLPlatform;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class IxteVanConfig {

    // ========== 预设枚举 ==========
    public enum HudStyle {
        BAR("进度条"), WAVE("波浪"), NUMBER("纯数字"), PULSE("脉冲");
        final String displayName;
        HudStyle(String displayName) { this.displayName = displayName; }
        public String toString() { return displayName; }
        static HudStyle fromString(String s) {
            return switch (s.toLowerCase()) {
                case "wave" -> WAVE;
                case "number" -> NUMBER;
                case "pulse" -> PULSE;
                default -> BAR;
            };
        }
    }

    public enum HudLayout {
        VERTICAL("纵向"), HORIZONTAL("横向");
        final String displayName;
        HudLayout(String displayName) { this.displayName = displayName; }
        public String toString() { return displayName; }
        static HudLayout fromString(String s) {
            return switch (s.toLowerCase()) {
                case "horizontal" -> HORIZONTAL;
                default -> VERTICAL;
            };
        }
    }

    public enum PresetType { CUSTOM("自定义"), LIGHT("轻度体验 (上限40)"), MEDIUM("中等刺激 (上限80)"), STRONG("强烈刺激 (上限100)"), EXTREME("极限刺激 (上限120)");
        final String displayName;
        PresetType(String displayName) { this.displayName = displayName; }
        public String toString() { return displayName; }
    }

    public enum ChannelMode { BOTH("双通道 (A+B)"), ONLY_A("仅 A 通道"), ONLY_B("仅 B 通道");
        final String displayName;
        ChannelMode(String displayName) { this.displayName = displayName; }
        public String toString() { return displayName; }
        public boolean showA() { return this != ONLY_B; }
        public boolean showB() { return this != ONLY_A; }
    }

    public enum CreatePreset { CREATE_CUSTOM("自定义"), CREATE_OFF("关闭"), CREATE_LIGHT("轻度 (上限同主预设)"), CREATE_MEDIUM("中等 (上限同主预设)"), CREATE_STRONG("强烈 (上限同主预设)"), CREATE_EXTREME("极限 (上限同主预设)");
        final String displayName;
        CreatePreset(String displayName) { this.displayName = displayName; }
        public String toString() { return displayName; }
        static CreatePreset fromString(String s) {
            try { return valueOf(s.toUpperCase()); } catch (Exception e) { return CREATE_OFF; }
        }
    }

    public enum AeronauticsPreset { AERO_CUSTOM("自定义"), AERO_OFF("关闭"), AERO_LIGHT("轻度 (上限同主预设)"), AERO_MEDIUM("中等 (上限同主预设)"), AERO_STRONG("强烈 (上限同主预设)"), AERO_EXTREME("极限 (上限同主预设)");
        final String displayName;
        AeronauticsPreset(String displayName) { this.displayName = displayName; }
        public String toString() { return displayName; }
        static AeronauticsPreset fromString(String s) {
            try { return valueOf(s.toUpperCase()); } catch (Exception e) { return AERO_OFF; }
        }
    }

    public enum DeepSeasPreset { CUSTOM("自定义"), LIGHT("轻度体验 (上限40)"), MEDIUM("中等刺激 (上限80)"), STRONG("强烈刺激 (上限100)"), EXTREME("极限刺激 (上限120)");
        final String displayName;
        DeepSeasPreset(String displayName) { this.displayName = displayName; }
        @Override public String toString() { return displayName; }
    }

    // ========== 自定义 Gson TypeAdapters ==========
    private static class HudStyleAdapter extends TypeAdapter<HudStyle> {
        @Override public void write(JsonWriter out, HudStyle value) throws IOException { out.value(value.name().toLowerCase()); }
        @Override public HudStyle read(JsonReader in) throws IOException { return HudStyle.fromString(in.nextString()); }
    }

    private static class HudLayoutAdapter extends TypeAdapter<HudLayout> {
        @Override public void write(JsonWriter out, HudLayout value) throws IOException { out.value(value.name().toLowerCase()); }
        @Override public HudLayout read(JsonReader in) throws IOException { return HudLayout.fromString(in.nextString()); }
    }

    private static class PresetTypeAdapter extends TypeAdapter<PresetType> {
        @Override public void write(JsonWriter out, PresetType value) throws IOException { out.value(value.name().toLowerCase()); }
        @Override public PresetType read(JsonReader in) throws IOException {
            try { return PresetType.valueOf(in.nextString().toUpperCase()); } catch (Exception e) { return PresetType.CUSTOM; }
        }
    }

    private static class CreatePresetAdapter extends TypeAdapter<CreatePreset> {
        @Override public void write(JsonWriter out, CreatePreset value) throws IOException { out.value(value.name().toLowerCase()); }
        @Override public CreatePreset read(JsonReader in) throws IOException { return CreatePreset.fromString(in.nextString()); }
    }

    private static class AeronauticsPresetAdapter extends TypeAdapter<AeronauticsPreset> {
        @Override public void write(JsonWriter out, AeronauticsPreset value) throws IOException { out.value(value.name().toLowerCase()); }
        @Override public AeronauticsPreset read(JsonReader in) throws IOException { return AeronauticsPreset.fromString(in.nextString()); }
    }

    // ========== 配置处理器 ==========
    public static final ConfigClassHandler<IxteVanConfig> HANDLER = ConfigClassHandler.createBuilder(IxteVanConfig.class)
            .id(ResourceLocation.fromNamespaceAndPath("ixtevan", "config"))
            .serializer(config -> GsonConfigSerializerBuilder.create(config)
                    .setPath(YACLPlatform.getConfigDir().resolve("ixtevan.json"))
                    .appendGsonBuilder(b -> b
                            .registerTypeAdapter(HudStyle.class, new HudStyleAdapter())
                            .registerTypeAdapter(HudLayout.class, new HudLayoutAdapter())
                            .registerTypeAdapter(PresetType.class, new PresetTypeAdapter())
                            .registerTypeAdapter(CreatePreset.class, new CreatePresetAdapter())
                            .registerTypeAdapter(AeronauticsPreset.class, new AeronauticsPresetAdapter())).build())
            .build();

    public static IxteVanConfig INSTANCE;

    private static boolean applyingPreset = false;
    private static boolean clampingFromMaxStrength = false;
    private static boolean optionTriggeredPresetCustom = false;

    // 预设应用器，用于应用导入的预设（未设置时导入不生效）
    private static java.util.function.Consumer<StrengthPreset> presetApplier = null;
    public static boolean applyImportedPreset(StrengthPreset preset) {
        if (presetApplier != null) {
            presetApplier.accept(preset);
            return true;
        }
        return false;
    }

    // ========== 基础设置 ==========
    @SerialEntry public int serverPort = 8877;
    @SerialEntry public String manualIp = "";
    @SerialEntry public int maxStrength = 40;
    @SerialEntry public int minStrength = 0;
    @SerialEntry public int channelLimitA = 40;
    @SerialEntry public int channelLimitB = 40;
    @SerialEntry public boolean syncABChannels = true;
    @SerialEntry public ChannelMode channelMode = ChannelMode.BOTH;
    @SerialEntry public PresetType selectedPreset = PresetType.LIGHT;

    // Create 独立预设
    @SerialEntry public CreatePreset createPreset = CreatePreset.CREATE_OFF;

    // Aeronautics 独立预设
    @SerialEntry public AeronauticsPreset aeronauticsPreset = AeronauticsPreset.AERO_OFF;

    // 生存反馈
    @SerialEntry public boolean enableLowHealthFeedback = true;
    @SerialEntry public int lowHealthPulseInterval = 2000;
    @SerialEntry public int lowHealthStrengthPer10Percent = 5;

    @SerialEntry public boolean enableLowHungerFeedback = false;
    @SerialEntry public int lowHungerPulseInterval = 3000;
    @SerialEntry public int lowHungerStrengthPer10Percent = 3;

    @SerialEntry public boolean enableDamageFeedback = true;
    @SerialEntry public float damageMultiplierA = 1.0f;
    @SerialEntry public float damageMultiplierB = 1.0f;
    @SerialEntry public int damageMinStrength = 2;
    @SerialEntry public int damageMaxStrength = 40;
    @SerialEntry public int damagePulseDuration = 500;

    // 投射物命中
    @SerialEntry public boolean enableProjectileFeedback = true;
    @SerialEntry public int projectileStrengthA = 20;
    @SerialEntry public int projectileStrengthB = 20;
    @SerialEntry public int projectilePulseDuration = 500;

    // 火焰伤害
    @SerialEntry public boolean enableFireFeedback = true;
    @SerialEntry public int fireStrengthA = 16;
    @SerialEntry public int fireStrengthB = 16;
    @SerialEntry public int firePulseDuration = 400;

    // 坠落伤害
    @SerialEntry public boolean enableFallFeedback = true;
    @SerialEntry public int fallStrengthA = 24;
    @SerialEntry public int fallStrengthB = 24;
    @SerialEntry public int fallPulseDuration = 600;

    // 持续伤害 (DoT)
    @SerialEntry public boolean enableDotFeedback = true;
    @SerialEntry public int dotStrengthA = 8;
    @SerialEntry public int dotStrengthB = 8;
    @SerialEntry public int dotPulseDuration = 300;

    // 魔法/元素伤害
    @SerialEntry public boolean enableMagicFeedback = true;
    @SerialEntry public int magicStrengthA = 18;
    @SerialEntry public int magicStrengthB = 18;
    @SerialEntry public int magicPulseDuration = 500;

    // 爆炸伤害
    @SerialEntry public boolean enableExplosionFeedback = true;
    @SerialEntry public int explosionStrengthA = 28;
    @SerialEntry public int explosionStrengthB = 28;
    @SerialEntry public int explosionPulseDuration = 800;

    // 溺水伤害
    @SerialEntry public boolean enableDrownFeedback = true;
    @SerialEntry public int drownStrengthA = 12;
    @SerialEntry public int drownStrengthB = 12;
    @SerialEntry public int drownPulseDuration = 400;

    // 环境性伤害
    @SerialEntry public boolean enableEnvironmentalFeedback = true;
    @SerialEntry public int environmentalStrengthA = 10;
    @SerialEntry public int environmentalStrengthB = 10;
    @SerialEntry public int environmentalPulseDuration = 300;

    @SerialEntry public boolean enableDeathPulse = true;
    @SerialEntry public int deathPulseStrengthA = 40;
    @SerialEntry public int deathPulseStrengthB = 40;
    @SerialEntry public int deathPulseDurationMs = 2000;

    // 攻击反馈
    @SerialEntry public boolean enableAttackFeedback = false;
    @SerialEntry public int attackStrengthA = 30;
    @SerialEntry public int attackStrengthB = 30;
    @SerialEntry public int attackPulseDuration = 200;

    // 采掘反馈
    @SerialEntry public boolean enableBlockBreakFeedback = false;
    @SerialEntry public int blockBreakStrengthA = 15;
    @SerialEntry public int blockBreakStrengthB = 15;
    @SerialEntry public int blockBreakPulseDuration = 200;

    // ========== Create 机械模组集成 ==========
    @SerialEntry public boolean enableCreateIntegration = true;
    @SerialEntry public boolean enableCollisionFeedback = true;
    @SerialEntry public boolean enableRideVibration = true;
    @SerialEntry public boolean enableStressWarning = true;
    @SerialEntry public boolean enableAssemblyFeedback = true;
    @SerialEntry public int collisionStrengthA = 25;
    @SerialEntry public int collisionStrengthB = 25;
    @SerialEntry public int rideVibrationStrengthA = 10;
    @SerialEntry public int rideVibrationStrengthB = 10;
    @SerialEntry public int stressWarningStrengthA = 8;
    @SerialEntry public int stressWarningStrengthB = 8;
    @SerialEntry public int assemblyStrengthA = 15;
    @SerialEntry public int assemblyStrengthB = 15;
    // 各类型独立最小强度
    @SerialEntry public int collisionMinStrength = 5;
    @SerialEntry public int rideVibrationMinStrength = 2;
    @SerialEntry public int stressWarningMinStrength = 3;
    @SerialEntry public int assemblyMinStrength = 5;
    // 各类型独立最大强度
    @SerialEntry public int collisionMaxStrength = 30;
    @SerialEntry public int rideVibrationMaxStrength = 20;
    @SerialEntry public int stressWarningMaxStrength = 15;
    @SerialEntry public int assemblyMaxStrength = 25;
    @SerialEntry public int collisionDuration = 1500;
    @SerialEntry public int assemblyDuration = 800;

    // ========== Aeronautics Reimagined 空气动力学模组集成 ==========
    @SerialEntry public boolean enableAeronauticsIntegration = true;
    @SerialEntry public boolean enableAeroCollisionFeedback = true;
    @SerialEntry public int aeroCollisionStrengthA = 30;
    @SerialEntry public int aeroCollisionStrengthB = 30;
    @SerialEntry public int aeroCollisionMinStrength = 5;
    @SerialEntry public int aeroCollisionMaxStrength = 50;
    @SerialEntry public int aeroCrashStrengthA = 50;
    @SerialEntry public int aeroCrashStrengthB = 50;
    @SerialEntry public boolean enableEngineVibration = true;
    @SerialEntry public int engineVibrationStrengthA = 10;
    @SerialEntry public int engineVibrationStrengthB = 10;
    @SerialEntry public int engineVibrationMinStrength = 2;
    @SerialEntry public int engineVibrationMaxStrength = 25;
    @SerialEntry public boolean enableGForceFeedback = true;
    @SerialEntry public int gForceStrengthA = 15;
    @SerialEntry public int gForceStrengthB = 15;
    @SerialEntry public int gForceMinStrength = 3;
    @SerialEntry public int gForceMaxStrength = 35;
    @SerialEntry public boolean enableStallWarning = true;
    @SerialEntry public int stallWarningStrengthA = 20;
    @SerialEntry public int stallWarningStrengthB = 20;
    @SerialEntry public int stallWarningMinStrength = 5;
    @SerialEntry public int stallWarningMaxStrength = 40;
    @SerialEntry public boolean enableBalloonFeedback = true;
    @SerialEntry public int balloonStrengthA = 12;
    @SerialEntry public int balloonStrengthB = 12;
    @SerialEntry public int balloonMinStrength = 3;
    @SerialEntry public int balloonMaxStrength = 30;
    @SerialEntry public boolean enableStructuralFeedback = true;
    @SerialEntry public int structuralStrengthA = 18;
    @SerialEntry public int structuralStrengthB = 18;
    @SerialEntry public int structuralMinStrength = 5;
    @SerialEntry public int structuralMaxStrength = 40;
    @SerialEntry public boolean enableLiftFeedback = true;
    @SerialEntry public int liftStrengthA = 12;
    @SerialEntry public int liftStrengthB = 12;
    @SerialEntry public int liftMinStrength = 2;
    @SerialEntry public int liftMaxStrength = 25;
    @SerialEntry public boolean enableSpeedVibration = true;
    @SerialEntry public int speedVibrationStrengthA = 10;
    @SerialEntry public int speedVibrationStrengthB = 10;
    @SerialEntry public int speedVibrationMinStrength = 2;
    @SerialEntry public int speedVibrationMaxStrength = 20;
    @SerialEntry public int aeroDetectionHorizontalRadius = 100;
    @SerialEntry public int aeroDetectionVerticalRadius = 50;
    // 速度、转向、垂直运动的参考值及对应强度
    @SerialEntry public float aeroSpeedReferenceMs = 10.0f;
    @SerialEntry public int aeroSpeedReferenceStrength = 5;
    @SerialEntry public float aeroTurnReferenceDeg = 5.0f;
    @SerialEntry public int aeroTurnReferenceStrength = 5;
    @SerialEntry public float aeroVerticalReferenceMs = 5.0f;
    @SerialEntry public int aeroVerticalReferenceStrength = 5;

    // ========== Deep Seas 深海探险模组集成 ==========
    @SerialEntry public boolean enableDeepSeasIntegration = false;
    @SerialEntry public DeepSeasPreset deepSeasPreset = DeepSeasPreset.CUSTOM;
    @SerialEntry public int deepSeasDepthRef = 30;
    @SerialEntry public int deepSeasDepthStrength = 40;
    @SerialEntry public int detectionIntervalMs = 100;

    // ========== HUD 设置 ==========
    @SerialEntry public boolean showHud = true;
    @SerialEntry public HudStyle hudStyle = HudStyle.BAR;
    @SerialEntry public HudLayout hudLayout = HudLayout.VERTICAL;
    @SerialEntry public float hudXRatio = 0.0f;
    @SerialEntry public float hudYRatio = 0.3f;
    @SerialEntry public float hudScale = 1.0f;

    // ========== 调试 ==========
    @SerialEntry public boolean showConnectionLog = false;

    // ========== 生命周期 ==========
    public static void load() { HANDLER.load(); INSTANCE = HANDLER.instance(); IxteVanNeoForge.getLogger().info("Blank DG-LAB config loaded."); }
    public static void save() { HANDLER.save(); }

    // ========== Helpers ==========
    private static Option<Integer> strengthOption(String name, String desc, int def, Supplier<Integer> getter, Consumer<Integer> setter) {
        return Option.<Integer>createBuilder().name(Component.literal(name)).description(OptionDescription.of(Component.literal(desc + " (1000毫秒 = 1秒)"))).binding(def, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(0, 200).step(1)).build();
    }

    private static Option<Integer> durationMsOption(String name, String desc, int def, int min, int max, int step, Supplier<Integer> getter, Consumer<Integer> setter) {
        return Option.<Integer>createBuilder().name(Component.literal(name)).description(OptionDescription.of(Component.literal(desc))).binding(def, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(min, max).step(step)).build();
    }

    private static Option<Boolean> enableOption(String name, String desc, boolean def, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder().name(Component.literal(name)).description(OptionDescription.of(Component.literal(desc))).binding(def, getter, setter)
                .controller(TickBoxControllerBuilder::create).build();
    }

    // TEMP-PLACEHOLDER (issue 3 replaces)
    private static YetAnotherConfigLib.Builder _lambda$createConfigScreen$358(IxteVanConfig defaults, IxteVanConfig config, YetAnotherConfigLib.Builder builder) {
        return builder.title(Component.literal("郊狼电机联动 配置"));
    }

    public static Screen createConfigScreen(Screen parent) {
        return YetAnotherConfigLib.create(HANDLER,
                (defaults, config, builder) -> _lambda$createConfigScreen$358(defaults, config, builder)).generateScreen(parent);
    }

}
