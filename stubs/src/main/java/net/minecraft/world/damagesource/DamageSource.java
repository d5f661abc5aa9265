/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class DamageSource {
    private final ResourceKey<DamageType> type;

    public DamageSource(ResourceKey<DamageType> type) { this.type = type; }

    public boolean is(TagKey<DamageType> tag) { return tag.contains(type); }
    public boolean is(ResourceKey<DamageType> key) { return type.equals(key); }
}
