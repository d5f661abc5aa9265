/*
 * Defines the mod's saved settings and builds the in-game screen that edits them. Fields marked
 * for serialization are stored in ixtevan.json in the platform config directory. A Gson serializer
 * does the storing, with adapters for five of the enums that write lowercase constant names and
 * fall back to a default on unreadable text. load() must run before INSTANCE is read. The screen
 * is generated from SCREEN_LAYOUT: each field is resolved by reflection, and settingOption picks a
 * control from the field's type and name. buildConfigScreen then links options through listeners
 * that rewrite other options' pending values, with three static flags keeping those listeners from
 * setting one another off.
 */
package com.ixtevan.config;

import com.ixtevan.IxteVanNeoForge;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.ixtevan.screen.PresetListScreen;
import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.ControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;
import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.config.v2.api.SerialEntry;
import dev.isxander.yacl3.config.v2.api.serializer.GsonConfigSerializerBuilder;
import dev.isxander.yacl3.platform.YACLPlatform;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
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
        /**
         * Matches the lowercased text, so "WAVE" and "wave" both give WAVE. "bar" and any
         * unrecognised text reach BAR through the default branch.
         */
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
        /**
         * Only "horizontal", in any case, gives HORIZONTAL; "vertical" and any other text read as
         * VERTICAL.
         */
        static HudLayout fromString(String s) {
            return switch (s.toLowerCase()) {
                case "horizontal" -> HORIZONTAL;
                default -> VERTICAL;
            };
        }
    }

    /**
     * Constant order matters because the main-preset listener uses ordinal() - 1 as an index into
     * StrengthPreset.getBuiltInPresets(). LIGHT maps to index 0 and EXTREME to 3, and CUSTOM
     * (ordinal 0) never reaches the lookup. toString supplies the label shown by the screen's enum
     * selector.
     */
    public enum PresetType { CUSTOM("自定义"), LIGHT("轻度体验 (上限40)"), MEDIUM("中等刺激 (上限80)"), STRONG("强烈刺激 (上限100)"), EXTREME("极限刺激 (上限120)");
        final String displayName;
        PresetType(String displayName) { this.displayName = displayName; }
        public String toString() { return displayName; }
    }

    /**
     * showA is true for BOTH and ONLY_A, and showB for BOTH and ONLY_B, so BOTH includes both
     * channels.
     */
    public enum ChannelMode { BOTH("双通道 (A+B)"), ONLY_A("仅 A 通道"), ONLY_B("仅 B 通道");
        final String displayName;
        ChannelMode(String displayName) { this.displayName = displayName; }
        public String toString() { return displayName; }
        public boolean showA() { return this != ONLY_B; }
        public boolean showB() { return this != ONLY_A; }
    }

    /**
     * The ordinal encodes the level read by the integration listener. CREATE_CUSTOM (0) changes
     * nothing and CREATE_OFF (1) turns the integration off. CREATE_LIGHT to CREATE_EXTREME (2 to
     * 5) become levels 1 to 4, meaning quarters of the main maximum strength, so reordering
     * constants changes that mapping.
     */
    public enum CreatePreset { CREATE_CUSTOM("自定义"), CREATE_OFF("关闭"), CREATE_LIGHT("轻度 (上限同主预设)"), CREATE_MEDIUM("中等 (上限同主预设)"), CREATE_STRONG("强烈 (上限同主预设)"), CREATE_EXTREME("极限 (上限同主预设)");
        final String displayName;
        CreatePreset(String displayName) { this.displayName = displayName; }
        public String toString() { return displayName; }
        /**
         * Uppercases the stored text, so the adapter's "create_light" becomes CREATE_LIGHT; any
         * text that valueOf rejects yields CREATE_OFF.
         */
        static CreatePreset fromString(String s) {
            try { return valueOf(s.toUpperCase()); } catch (Exception e) { return CREATE_OFF; }
        }
    }

    /**
     * Uses the same ordinal-to-level scheme as CreatePreset, applied to the Aeronautics category.
     * AERO_CUSTOM leaves values alone, AERO_OFF disables the integration, and AERO_LIGHT to
     * AERO_EXTREME set quarter steps of the maximum strength.
     */
    public enum AeronauticsPreset { AERO_CUSTOM("自定义"), AERO_OFF("关闭"), AERO_LIGHT("轻度 (上限同主预设)"), AERO_MEDIUM("中等 (上限同主预设)"), AERO_STRONG("强烈 (上限同主预设)"), AERO_EXTREME("极限 (上限同主预设)");
        final String displayName;
        AeronauticsPreset(String displayName) { this.displayName = displayName; }
        public String toString() { return displayName; }
        /**
         * Unknown stored text loads as AERO_OFF instead of throwing.
         */
        static AeronauticsPreset fromString(String s) {
            try { return valueOf(s.toUpperCase()); } catch (Exception e) { return AERO_OFF; }
        }
    }

    /**
     * Constants follow PresetType's order because the Deep Seas listener indexes the built-in
     * preset list with ordinal() - 1. For example, MEDIUM (ordinal 2) takes the maxStrength of the
     * second built-in preset.
     */
    public enum DeepSeasPreset { CUSTOM("自定义"), LIGHT("轻度体验 (上限40)"), MEDIUM("中等刺激 (上限80)"), STRONG("强烈刺激 (上限100)"), EXTREME("极限刺激 (上限120)");
        final String displayName;
        DeepSeasPreset(String displayName) { this.displayName = displayName; }
        @Override public String toString() { return displayName; }
    }

    // ========== 自定义 Gson TypeAdapters ==========
    private static class HudStyleAdapter extends TypeAdapter<HudStyle> {
        /**
         * Stores the lowercase name, so WAVE becomes "wave". read hands the text to
         * HudStyle.fromString, which lowercases again, so the stored case does not matter.
         */
        @Override public void write(JsonWriter out, HudStyle value) throws IOException { out.value(value.name().toLowerCase()); }
        @Override public HudStyle read(JsonReader in) throws IOException { return HudStyle.fromString(in.nextString()); }
    }

    private static class HudLayoutAdapter extends TypeAdapter<HudLayout> {
        /**
         * Same lowercase round trip as the style adapter; on reading, unknown values become
         * VERTICAL.
         */
        @Override public void write(JsonWriter out, HudLayout value) throws IOException { out.value(value.name().toLowerCase()); }
        @Override public HudLayout read(JsonReader in) throws IOException { return HudLayout.fromString(in.nextString()); }
    }

    private static class PresetTypeAdapter extends TypeAdapter<PresetType> {
        @Override public void write(JsonWriter out, PresetType value) throws IOException { out.value(value.name().toLowerCase()); }
        /**
         * Uppercases the stored text to find the constant. Because the try covers both reading and
         * lookup, a malformed or unknown value loads as CUSTOM instead of failing.
         */
        @Override public PresetType read(JsonReader in) throws IOException {
            try { return PresetType.valueOf(in.nextString().toUpperCase()); } catch (Exception e) { return PresetType.CUSTOM; }
        }
    }

    private static class CreatePresetAdapter extends TypeAdapter<CreatePreset> {
        /**
         * Writes text such as "create_off", which CreatePreset.fromString turns back into the
         * constant or into CREATE_OFF.
         */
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

    /**
     * Assigned from the handler inside load(), so it stays null until load() has run.
     */
    public static IxteVanConfig INSTANCE;

    /**
     * True while a built-in preset is being written into the covered options, so their listeners
     * do not switch the main preset back to CUSTOM.
     */
    private static boolean applyingPreset = false;
    /**
     * True while the maxStrength listener lowers other strengths. Those changes are clamping
     * rather than user edits and must not mark the main preset as custom.
     */
    private static boolean clampingFromMaxStrength = false;
    /**
     * True while a covered option switches the main preset to CUSTOM, so the preset listener
     * returns without applying anything.
     */
    private static boolean optionTriggeredPresetCustom = false;

    // 预设应用器，用于应用导入的预设（未设置时导入不生效）
    private static Consumer<StrengthPreset> presetApplier = null;
    /**
     * Forwards to the applier installed by the most recently built config screen, which writes
     * into that screen's pending values. Returns false when no screen has been built yet.
     */
    public static boolean applyImportedPreset(StrengthPreset preset) {
        if (presetApplier != null) {
            presetApplier.accept(preset);
            return true;
        }
        return false;
    }

    // ========== 基础设置 ==========
    @SerialEntry public int serverPort = 8877;
    /**
     * Its String type makes settingOption give it a plain text field.
     */
    @SerialEntry public String manualIp = "";
    /**
     * Acts as the ceiling for the screen's other strengths: lowering it clamps every Strength or
     * Limit option above the new value. The Create and Aeronautics presets also derive their
     * numbers from its pending value.
     */
    @SerialEntry public int maxStrength = 40;
    @SerialEntry public int minStrength = 0;
    /**
     * Its name contains "Limit", so it gets the 0–200 strength slider and is clamped when
     * maxStrength drops.
     */
    @SerialEntry public int channelLimitA = 40;
    @SerialEntry public int channelLimitB = 40;
    @SerialEntry public boolean syncABChannels = true;
    @SerialEntry public ChannelMode channelMode = ChannelMode.BOTH;
    /**
     * Picking a non-custom value overwrites the covered basic and survival options. Editing any
     * covered option afterwards sets this back to CUSTOM.
     */
    @SerialEntry public PresetType selectedPreset = PresetType.LIGHT;

    // Create 独立预设
    @SerialEntry public CreatePreset createPreset = CreatePreset.CREATE_OFF;

    // Aeronautics 独立预设
    @SerialEntry public AeronauticsPreset aeronauticsPreset = AeronauticsPreset.AERO_OFF;

    // 生存反馈
    @SerialEntry public boolean enableLowHealthFeedback = true;
    /**
     * The "Interval" in the name gives it the millisecond slider from 50 to 10000 in steps of 50.
     */
    @SerialEntry public int lowHealthPulseInterval = 2000;
    /**
     * The "Strength" in the name gives it the strength slider and puts it in the list clamped by
     * maxStrength.
     */
    @SerialEntry public int lowHealthStrengthPer10Percent = 5;

    @SerialEntry public boolean enableLowHungerFeedback = false;
    @SerialEntry public int lowHungerPulseInterval = 3000;
    @SerialEntry public int lowHungerStrengthPer10Percent = 3;

    @SerialEntry public boolean enableDamageFeedback = true;
    /**
     * A float whose name contains "Multiplier" gets a slider from 0 to 5 in steps of 0.1.
     */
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
    /**
     * A Create preset from light upward sets every field in this category ending in StrengthA or
     * StrengthB to a quarter step of maxStrength. With maxStrength 80, CREATE_MEDIUM (level 2)
     * sets this to 80 * 2 / 4 = 40.
     */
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
    /**
     * Names ending in MinStrength are skipped by the integration presets, though the maxStrength
     * clamp still reaches them.
     */
    @SerialEntry public int rideVibrationMinStrength = 2;
    @SerialEntry public int stressWarningMinStrength = 3;
    @SerialEntry public int assemblyMinStrength = 5;
    // 各类型独立最大强度
    @SerialEntry public int collisionMaxStrength = 30;
    /**
     * Names ending in MaxStrength are set to the full pending maxStrength by any Create preset
     * from light upward.
     */
    @SerialEntry public int rideVibrationMaxStrength = 20;
    @SerialEntry public int stressWarningMaxStrength = 15;
    @SerialEntry public int assemblyMaxStrength = 25;
    /**
     * The "Duration" in the name gives it the 50–10000 ms slider; presets never change it.
     */
    @SerialEntry public int collisionDuration = 1500;
    @SerialEntry public int assemblyDuration = 800;

    // ========== Aeronautics Reimagined 空气动力学模组集成 ==========
    @SerialEntry public boolean enableAeronauticsIntegration = true;
    @SerialEntry public boolean enableAeroCollisionFeedback = true;
    @SerialEntry public int aeroCollisionStrengthA = 30;
    @SerialEntry public int aeroCollisionStrengthB = 30;
    @SerialEntry public int aeroCollisionMinStrength = 5;
    @SerialEntry public int aeroCollisionMaxStrength = 50;
    /**
     * Ends in StrengthA, so Aeronautics presets set it like the channel strengths. With
     * maxStrength 66, AERO_STRONG gives 66 * 3 / 4 = 49 after integer division.
     */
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
    /**
     * No type or name rule matches this field, so it falls through to an integer entry field
     * limited to 1..1000.
     */
    @SerialEntry public int aeroDetectionHorizontalRadius = 100;
    @SerialEntry public int aeroDetectionVerticalRadius = 50;
    // 速度、转向、垂直运动的参考值及对应强度
    @SerialEntry public float aeroSpeedReferenceMs = 10.0f;
    @SerialEntry public int aeroSpeedReferenceStrength = 5;
    /**
     * Floats without Multiplier, Ratio or Scale in the name get the general slider from 0.5 to 50
     * in 0.5 steps.
     */
    @SerialEntry public float aeroTurnReferenceDeg = 5.0f;
    @SerialEntry public int aeroTurnReferenceStrength = 5;
    @SerialEntry public float aeroVerticalReferenceMs = 5.0f;
    @SerialEntry public int aeroVerticalReferenceStrength = 5;

    // ========== Deep Seas 深海探险模组集成 ==========
    @SerialEntry public boolean enableDeepSeasIntegration = false;
    /**
     * Choosing a value other than CUSTOM copies the matching built-in preset's maxStrength into
     * deepSeasDepthStrength.
     */
    @SerialEntry public DeepSeasPreset deepSeasPreset = DeepSeasPreset.CUSTOM;
    /**
     * Shown as an integer entry field with range 1..1000.
     */
    @SerialEntry public int deepSeasDepthRef = 30;
    @SerialEntry public int deepSeasDepthStrength = 40;
    /**
     * The "Interval" in its name makes it a 50–10000 ms slider.
     */
    @SerialEntry public int detectionIntervalMs = 100;

    // ========== HUD 设置 ==========
    @SerialEntry public boolean showHud = true;
    @SerialEntry public HudStyle hudStyle = HudStyle.BAR;
    @SerialEntry public HudLayout hudLayout = HudLayout.VERTICAL;
    /**
     * The name contains "Ratio", giving a slider from 0 to 1 in steps of 0.01.
     */
    @SerialEntry public float hudXRatio = 0.0f;
    @SerialEntry public float hudYRatio = 0.3f;
    /**
     * The name contains "Scale", giving a slider from 0.5 to 2 in steps of 0.1.
     */
    @SerialEntry public float hudScale = 1.0f;

    // ========== 调试 ==========
    @SerialEntry public boolean showConnectionLog = false;

    // ========== 生命周期 ==========
    public static void load() { HANDLER.load(); INSTANCE = HANDLER.instance(); IxteVanNeoForge.getLogger().info("Blank DG-LAB config loaded."); }
    /**
     * Writes the handler's current values back to ixtevan.json.
     */
    public static void save() { HANDLER.save(); }

    // ========== Helpers ==========
    private static Option<Integer> strengthOption(String name, String desc, int def, Supplier<Integer> getter, Consumer<Integer> setter) {
        // Every strength-like option gets the same 0–200 slider with step 1, and a fixed note is
        // appended to its description.
        return Option.<Integer>createBuilder().name(Component.literal(name)).description(OptionDescription.of(Component.literal(desc + " (1000毫秒 = 1秒)"))).binding(def, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(0, 200).step(1)).build();
    }

    private static Option<Integer> durationMsOption(String name, String desc, int def, int min, int max, int step, Supplier<Integer> getter, Consumer<Integer> setter) {
        // Range and step come from the caller; settingOption passes 50 to 10000 in steps of 50.
        return Option.<Integer>createBuilder().name(Component.literal(name)).description(OptionDescription.of(Component.literal(desc))).binding(def, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(min, max).step(step)).build();
    }

    private static Option<Boolean> enableOption(String name, String desc, boolean def, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        // A check box bound to a boolean field.
        return Option.<Boolean>createBuilder().name(Component.literal(name)).description(OptionDescription.of(Component.literal(desc))).binding(def, getter, setter)
                .controller(TickBoxControllerBuilder::create).build();
    }

    private static <T> Option<T> option(String name, T def, Supplier<T> getter, Consumer<T> setter, Function<Option<T>, ControllerBuilder<T>> controller) {
        // The display name is reused as the description text.
        return Option.<T>createBuilder().name(Component.literal(name)).description(OptionDescription.of(Component.literal(name))).binding(def, getter, setter)
                .controller(controller).build();
    }

    private static <E extends Enum<E>> Option<E> enumOption(String name, Class<E> type, E def, Supplier<E> getter, Consumer<E> setter) {
        // Shows each constant through toString, so the enum's displayName text appears rather than
        // the constant name.
        return option(name, def, getter, setter, opt -> EnumControllerBuilder.create(opt).enumClass(type).formatValue(v -> Component.literal(v.toString())));
    }

    private static Field field(Class<?> owner, String name) {
        // getField only finds public fields, which is why the config and StrengthPreset fields
        // read here are public. A missing name becomes an IllegalArgumentException carrying that
        // name.
        try { return owner.getField(name); } catch (NoSuchFieldException e) { throw new IllegalArgumentException(name, e); }
    }

    /**
     * The cast is unchecked, so a wrong expected type only fails as a ClassCastException where the
     * value is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T read(Field f, Object target) {
        try { return (T) f.get(target); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    /**
     * The value goes through reflection and must fit the field type; boxed numbers and booleans
     * are unboxed for primitive fields.
     */
    private static void write(Field f, Object target, Object value) {
        try { f.set(target, value); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    // 控件按字段类型与名称选择：开关、强度、时长/间隔、整数输入、浮点滑块、文本、枚举选择
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Option<?> settingOption(String fieldName, String name, IxteVanConfig defaults, IxteVanConfig config) {
        // Looks up the field by its layout name, so a typo in SCREEN_LAYOUT fails here when the
        // screen is built.
        Field f = field(IxteVanConfig.class, fieldName);
        Class<?> type = f.getType();
        // The default comes from the defaults instance, while the getter and setter act on the
        // live config instance.
        Object def = read(f, defaults);
        Supplier getter = () -> read(f, config);
        Consumer setter = v -> write(f, config, v);
        // Checks run in this order: boolean, String, enum, float, then integers by name. A float
        // is therefore never given a duration or strength slider, whatever its name.
        if (type == boolean.class) return enableOption(name, name, (Boolean) def, getter, setter);
        if (type == String.class) return option(name, (String) def, getter, setter, StringControllerBuilder::create);
        if (type.isEnum()) return enumOption(name, (Class) type, (Enum) def, getter, setter);
        if (type == float.class) {
            // Picks {min, max, step} by the first matching name substring: Multiplier 0–5/0.1,
            // Ratio 0–1/0.01, Scale 0.5–2/0.1, otherwise 0.5–50/0.5.
            float[] r = fieldName.contains("Multiplier") ? new float[]{0f, 5f, 0.1f} : fieldName.contains("Ratio") ? new float[]{0f, 1f, 0.01f}
                    : fieldName.contains("Scale") ? new float[]{0.5f, 2f, 0.1f} : new float[]{0.5f, 50f, 0.5f};
            return option(name, (Float) def, getter, setter, opt -> FloatSliderControllerBuilder.create(opt).range(r[0], r[1]).step(r[2]));
        }
        // Duration and Interval are tested before Strength and Limit, so a name containing both
        // kinds would get the millisecond slider.
        if (fieldName.contains("Duration") || fieldName.contains("Interval")) return durationMsOption(name, name + " (毫秒)", (Integer) def, 50, 10000, 50, getter, setter);
        if (fieldName.contains("Strength") || fieldName.contains("Limit")) return strengthOption(name, name, (Integer) def, getter, setter);
        // Remaining integers get an entry field: serverPort is limited to 1024..65535 and every
        // other field to 1..1000.
        int min = fieldName.equals("serverPort") ? 1024 : 1, max = fieldName.equals("serverPort") ? 65535 : 1000;
        return option(name, (Integer) def, getter, setter, opt -> IntegerFieldControllerBuilder.create(opt).range(min, max));
    }

    // ========== 配置界面布局：{分类, 字段, 名称, 字段, 名称, ...} ==========
    private static final String[][] SCREEN_LAYOUT = {
            {"基础设置", "serverPort", "服务器端口", "manualIp", "手动局域网IP", "selectedPreset", "主预设",
                    "maxStrength", "最大强度", "minStrength", "最小强度", "channelLimitA", "A通道上限", "channelLimitB", "B通道上限",
                    "syncABChannels", "A/B通道同步", "channelMode", "通道模式"},
            {"生存反馈",
                    "enableLowHealthFeedback", "低血量反馈", "lowHealthPulseInterval", "低血量脉冲间隔", "lowHealthStrengthPer10Percent", "低血量每10%强度",
                    "enableLowHungerFeedback", "饥饿反馈", "lowHungerPulseInterval", "饥饿脉冲间隔", "lowHungerStrengthPer10Percent", "饥饿每10%强度",
                    "enableDamageFeedback", "受伤反馈", "damageMultiplierA", "受伤A倍率", "damageMultiplierB", "受伤B倍率",
                    "damageMinStrength", "受伤最小强度", "damageMaxStrength", "受伤最大强度", "damagePulseDuration", "受伤脉冲时长",
                    "enableProjectileFeedback", "投射物命中反馈", "projectileStrengthA", "投射物A强度", "projectileStrengthB", "投射物B强度", "projectilePulseDuration", "投射物脉冲时长",
                    "enableFireFeedback", "火焰伤害反馈", "fireStrengthA", "火焰A强度", "fireStrengthB", "火焰B强度", "firePulseDuration", "火焰脉冲时长",
                    "enableFallFeedback", "坠落伤害反馈", "fallStrengthA", "坠落A强度", "fallStrengthB", "坠落B强度", "fallPulseDuration", "坠落脉冲时长",
                    "enableDotFeedback", "持续伤害反馈", "dotStrengthA", "持续伤害A强度", "dotStrengthB", "持续伤害B强度", "dotPulseDuration", "持续伤害脉冲时长",
                    "enableMagicFeedback", "魔法伤害反馈", "magicStrengthA", "魔法A强度", "magicStrengthB", "魔法B强度", "magicPulseDuration", "魔法脉冲时长",
                    "enableExplosionFeedback", "爆炸伤害反馈", "explosionStrengthA", "爆炸A强度", "explosionStrengthB", "爆炸B强度", "explosionPulseDuration", "爆炸脉冲时长",
                    "enableDrownFeedback", "溺水伤害反馈", "drownStrengthA", "溺水A强度", "drownStrengthB", "溺水B强度", "drownPulseDuration", "溺水脉冲时长",
                    "enableEnvironmentalFeedback", "环境伤害反馈", "environmentalStrengthA", "环境A强度", "environmentalStrengthB", "环境B强度", "environmentalPulseDuration", "环境脉冲时长",
                    "enableDeathPulse", "死亡脉冲", "deathPulseStrengthA", "死亡A强度", "deathPulseStrengthB", "死亡B强度", "deathPulseDurationMs", "死亡脉冲时长",
                    "enableAttackFeedback", "攻击反馈", "attackStrengthA", "攻击A强度", "attackStrengthB", "攻击B强度", "attackPulseDuration", "攻击脉冲时长",
                    "enableBlockBreakFeedback", "采掘反馈", "blockBreakStrengthA", "采掘A强度", "blockBreakStrengthB", "采掘B强度", "blockBreakPulseDuration", "采掘脉冲时长"},
            {"Create 机械动力", "createPreset", "Create预设", "enableCreateIntegration", "启用Create联动",
                    "enableCollisionFeedback", "碰撞反馈", "collisionStrengthA", "碰撞A强度", "collisionStrengthB", "碰撞B强度",
                    "collisionMinStrength", "碰撞最小强度", "collisionMaxStrength", "碰撞最大强度", "collisionDuration", "碰撞时长",
                    "enableRideVibration", "乘坐震动", "rideVibrationStrengthA", "乘坐震动A强度", "rideVibrationStrengthB", "乘坐震动B强度",
                    "rideVibrationMinStrength", "乘坐震动最小强度", "rideVibrationMaxStrength", "乘坐震动最大强度",
                    "enableStressWarning", "应力过载警告", "stressWarningStrengthA", "应力警告A强度", "stressWarningStrengthB", "应力警告B强度",
                    "stressWarningMinStrength", "应力警告最小强度", "stressWarningMaxStrength", "应力警告最大强度",
                    "enableAssemblyFeedback", "装配反馈", "assemblyStrengthA", "装配A强度", "assemblyStrengthB", "装配B强度",
                    "assemblyMinStrength", "装配最小强度", "assemblyMaxStrength", "装配最大强度", "assemblyDuration", "装配时长"},
            {"Aeronautics 空气动力学", "aeronauticsPreset", "航空预设", "enableAeronauticsIntegration", "启用航空联动",
                    "enableAeroCollisionFeedback", "航空碰撞反馈", "aeroCollisionStrengthA", "航空碰撞A强度", "aeroCollisionStrengthB", "航空碰撞B强度",
                    "aeroCollisionMinStrength", "航空碰撞最小强度", "aeroCollisionMaxStrength", "航空碰撞最大强度", "aeroCrashStrengthA", "坠毁A强度", "aeroCrashStrengthB", "坠毁B强度",
                    "enableEngineVibration", "引擎震动", "engineVibrationStrengthA", "引擎震动A强度", "engineVibrationStrengthB", "引擎震动B强度",
                    "engineVibrationMinStrength", "引擎震动最小强度", "engineVibrationMaxStrength", "引擎震动最大强度",
                    "enableGForceFeedback", "过载反馈", "gForceStrengthA", "过载A强度", "gForceStrengthB", "过载B强度", "gForceMinStrength", "过载最小强度", "gForceMaxStrength", "过载最大强度",
                    "enableStallWarning", "失速警告", "stallWarningStrengthA", "失速警告A强度", "stallWarningStrengthB", "失速警告B强度",
                    "stallWarningMinStrength", "失速警告最小强度", "stallWarningMaxStrength", "失速警告最大强度",
                    "enableBalloonFeedback", "气球反馈", "balloonStrengthA", "气球A强度", "balloonStrengthB", "气球B强度", "balloonMinStrength", "气球最小强度", "balloonMaxStrength", "气球最大强度",
                    "enableStructuralFeedback", "结构损坏反馈", "structuralStrengthA", "结构损坏A强度", "structuralStrengthB", "结构损坏B强度",
                    "structuralMinStrength", "结构损坏最小强度", "structuralMaxStrength", "结构损坏最大强度",
                    "enableLiftFeedback", "升力反馈", "liftStrengthA", "升力A强度", "liftStrengthB", "升力B强度", "liftMinStrength", "升力最小强度", "liftMaxStrength", "升力最大强度",
                    "enableSpeedVibration", "速度震动", "speedVibrationStrengthA", "速度震动A强度", "speedVibrationStrengthB", "速度震动B强度",
                    "speedVibrationMinStrength", "速度震动最小强度", "speedVibrationMaxStrength", "速度震动最大强度",
                    "aeroDetectionHorizontalRadius", "水平探测半径", "aeroDetectionVerticalRadius", "垂直探测半径",
                    "aeroSpeedReferenceMs", "参考速度(m/s)", "aeroSpeedReferenceStrength", "参考速度强度", "aeroTurnReferenceDeg", "参考转向角(度)",
                    "aeroTurnReferenceStrength", "参考转向强度", "aeroVerticalReferenceMs", "参考垂直速度(m/s)", "aeroVerticalReferenceStrength", "参考垂直速度强度"},
            {"Deep Seas 深海探险", "enableDeepSeasIntegration", "启用深海联动", "deepSeasPreset", "深海预设",
                    "deepSeasDepthRef", "参考深度", "deepSeasDepthStrength", "深度强度", "detectionIntervalMs", "检测间隔"},
            {"HUD 显示", "showHud", "显示HUD", "hudStyle", "HUD样式", "hudLayout", "HUD布局", "hudXRatio", "HUD水平位置", "hudYRatio", "HUD垂直位置", "hudScale", "HUD缩放"},
            {"调试", "showConnectionLog", "显示连接日志"}
    };

    // 主预设不套用攻击/采掘强度（内置预设只带它们的配置默认值）
    private static final Set<String> NOT_IN_BUILT_IN_PRESETS = Set.of("attackStrengthA", "attackStrengthB", "blockBreakStrengthA", "blockBreakStrengthB");

    /**
     * Copies each named field from the preset into the same-named option as a pending value. Each
     * name must exist in opts and as a public field of StrengthPreset, or the lookup fails.
     */
    private static void putPreset(Map<String, Option<Object>> opts, StrengthPreset preset, List<String> fields) {
        for (String f : fields) opts.get(f).requestSet(read(field(StrengthPreset.class, f), preset));
    }

    /**
     * Builds one category per SCREEN_LAYOUT row, records each field's option by name, then adds
     * the listeners that link them. Rows 0 and 1 feed the main preset and rows 2 and 3 are the
     * Create and Aeronautics rows, so reordering rows changes behaviour.
     */
    @SuppressWarnings("unchecked")
    private static YetAnotherConfigLib.Builder buildConfigScreen(IxteVanConfig defaults, IxteVanConfig config, YetAnotherConfigLib.Builder builder) {
        // Maps field names to their options in layout order; every listener below looks options up
        // here.
        Map<String, Option<Object>> opts = new LinkedHashMap<>();
        // presetFields holds every layout field that StrengthPreset also declares, and covered
        // holds the subset the main preset rewrites. strengths holds each Strength or Limit option
        // that maxStrength clamps.
        List<String> presetFields = new ArrayList<>(), covered = new ArrayList<>(), strengths = new ArrayList<>();
        builder.title(Component.literal("郊狼电机联动 配置"));
        // StrengthPreset's public field names decide which options count as preset values.
        List<String> inPreset = Arrays.stream(StrengthPreset.class.getFields()).map(Field::getName).toList();
        for (int c = 0; c < SCREEN_LAYOUT.length; c++) {
            String[] layout = SCREEN_LAYOUT[c];
            ConfigCategory.Builder category = ConfigCategory.createBuilder().name(Component.literal(layout[0]));
            // Element 0 of a row is the category title, so name/label pairs start at index 1. A
            // row of even length would make layout[i + 1] run past the end.
            for (int i = 1; i < layout.length; i += 2) {
                String f = layout[i];
                Option<Object> opt = (Option<Object>) settingOption(f, layout[i + 1], defaults, config);
                opts.put(f, opt);
                category.option(opt);
                if (f.equals("selectedPreset")) {
                    // The import and export buttons sit directly after the main preset option.
                    category.option(presetButton("导入预设", true)).option(presetButton("导出预设", false));
                }
                if (inPreset.contains(f)) presetFields.add(f);
                // 内置预设覆盖的值：基础设置与生存反馈中的预设字段
                if (inPreset.contains(f) && c <= 1 && !NOT_IN_BUILT_IN_PRESETS.contains(f)) covered.add(f);
                // maxStrength is the bound the others are clamped to, so it is kept out of its own
                // clamp list.
                if (!f.equals("maxStrength") && (f.contains("Strength") || f.contains("Limit"))) strengths.add(f);
            }
            builder.category(category.build());
        }

        // 主预设：套用内置预设到待定值
        Option<Object> selected = opts.get("selectedPreset"), max = opts.get("maxStrength");
        // Returns without change when a covered option caused the switch to CUSTOM, or when CUSTOM
        // was picked by hand, so current values stay. Otherwise ordinal() - 1 picks the built-in
        // preset, with LIGHT mapping to index 0, and its values go into the covered options.
        selected.addListener((opt, v) -> {
            if (optionTriggeredPresetCustom || v == PresetType.CUSTOM) return;
            applyingPreset = true;
            // The finally clears the flag even when the lookup throws; a stuck flag would stop
            // later edits from marking the preset custom.
            try { putPreset(opts, StrengthPreset.getBuiltInPresets().get(((PresetType) v).ordinal() - 1), covered); } finally { applyingPreset = false; }
        });
        // 用户修改预设覆盖的值 → 主预设变为自定义
        for (String f : covered) {
            // A user edit of a covered value marks the main preset as CUSTOM. This is skipped when
            // the change came from applying a preset or from clamping, or when the preset is
            // already custom.
            opts.get(f).addListener((opt, v) -> {
                if (applyingPreset || clampingFromMaxStrength || selected.pendingValue() == PresetType.CUSTOM) return;
                optionTriggeredPresetCustom = true;
                try { selected.requestSet(PresetType.CUSTOM); } finally { optionTriggeredPresetCustom = false; }
            });
        }
        // 最大强度降低：通道上限与超出的强度一并降到它
        max.addListener((opt, v) -> {
            // The clamp only lowers values: a strength whose pending value exceeds the new maximum
            // is set to it. For example, lowering 80 to 40 turns channelLimitA 80 into 40 and
            // leaves minStrength 0 alone; raising the maximum changes nothing.
            clampingFromMaxStrength = true;
            try {
                for (String f : strengths) if ((Integer) opts.get(f).pendingValue() > (Integer) v) opts.get(f).requestSet(v);
            } finally { clampingFromMaxStrength = false; }
        });
        // Create / Aeronautics 预设：关闭 = 关闭联动；轻度..极限 = 开启，强度为主最大强度的 1/4..4/4，各类上限同主最大强度
        String[][] integrations = {{"createPreset", "enableCreateIntegration"}, {"aeronauticsPreset", "enableAeronauticsIntegration"}};
        // Index k pairs each preset option with its enable option and with SCREEN_LAYOUT row 2 +
        // k, so Create must be row 2 and Aeronautics row 3.
        for (int k = 0; k < integrations.length; k++) {
            String[] in = integrations[k], layout = SCREEN_LAYOUT[2 + k];
            opts.get(in[0]).addListener((opt, v) -> {
                // level is ordinal() - 1. Custom gives -1 and returns untouched; off gives 0,
                // which only clears the enable option; light to extreme give 1 to 4.
                int level = ((Enum<?>) v).ordinal() - 1;
                if (level < 0) return;
                opts.get(in[1]).requestSet(level > 0);
                // Reads the pending maximum, so an unsaved change to maxStrength is already used.
                int m = (Integer) max.pendingValue();
                for (int i = 1; level > 0 && i < layout.length; i += 2) {
                    // Channel strengths become m * level / 4 with integer division, so m = 30 at
                    // light gives 7. Fields ending in MaxStrength get m itself, and MinStrength
                    // fields are left as they are.
                    if (layout[i].endsWith("StrengthA") || layout[i].endsWith("StrengthB")) opts.get(layout[i]).requestSet(m * level / 4);
                    else if (layout[i].endsWith("MaxStrength")) opts.get(layout[i]).requestSet(m);
                }
            });
        }
        // Deep Seas 预设：深度强度 = 名称中的上限
        opts.get("deepSeasPreset").addListener((opt, v) -> {
            // Takes the built-in preset's maxStrength at index ordinal() - 1; CUSTOM leaves the
            // depth strength unchanged.
            if (v != DeepSeasPreset.CUSTOM) opts.get("deepSeasDepthStrength").requestSet(StrengthPreset.getBuiltInPresets().get(((DeepSeasPreset) v).ordinal() - 1).maxStrength);
        });
        // 导入的预设写入本界面的待定值，随界面保存
        presetApplier = preset -> putPreset(opts, preset, presetFields);
        return builder;
    }

    /**
     * Opens the preset list on top of the current screen, which becomes its parent. importMode
     * selects between the list's import and export behaviour and picks the description text.
     */
    private static ButtonOption presetButton(String name, boolean importMode) {
        return ButtonOption.createBuilder().name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(importMode ? "从 config/ixtevan-presets/ 导入预设" : "把当前配置导出为预设文件")))
                .action((screen, opt) -> Minecraft.getInstance().setScreen(new PresetListScreen(screen, importMode))).build();
    }

    /**
     * The builder callback receives the handler's default and current instances and runs on each
     * generation, so every call rebuilds the options and replaces presetApplier.
     */
    public static Screen createConfigScreen(Screen parent) {
        return YetAnotherConfigLib.create(HANDLER,
                (defaults, config, builder) -> buildConfigScreen(defaults, config, builder)).generateScreen(parent);
    }

}
