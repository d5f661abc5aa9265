/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** 标签替身：直接带着成员表（真实游戏由数据包注册表给出）。 */
public record TagKey<T>(ResourceLocation location, Set<ResourceKey<T>> members) {
    public boolean contains(ResourceKey<T> key) { return members.contains(key); }
}
