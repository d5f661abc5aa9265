/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.tags;

import java.util.Arrays;
import java.util.stream.Collectors;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

/** 原版 1.21.1 数据包中这些标签的成员。 */
public class DamageTypeTags {
    public static final TagKey<DamageType> IS_PROJECTILE = tag("is_projectile",
            "arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball", "wither_skull", "thrown", "wind_charge");
    public static final TagKey<DamageType> IS_FIRE = tag("is_fire",
            "in_fire", "campfire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball");
    public static final TagKey<DamageType> IS_EXPLOSION = tag("is_explosion",
            "fireworks", "explosion", "player_explosion", "bad_respawn_point");
    public static final TagKey<DamageType> IS_FALL = tag("is_fall", "fall", "stalagmite");
    public static final TagKey<DamageType> IS_DROWNING = tag("is_drowning", "drown");
    public static final TagKey<DamageType> IS_FREEZING = tag("is_freezing", "freeze");
    public static final TagKey<DamageType> IS_LIGHTNING = tag("is_lightning", "lightning_bolt");

    /**
     * Members are fixed when the class loads, so data packs cannot change them here as they can in
     * the game.
     */
    private static TagKey<DamageType> tag(String name, String... members) {
        return new TagKey<>(ResourceLocation.withDefaultNamespace(name),
                Arrays.stream(members).map(DamageTypes::key).collect(Collectors.toUnmodifiableSet()));
    }
}
