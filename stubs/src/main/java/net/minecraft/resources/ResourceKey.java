/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
    public static <T> ResourceKey<T> create(ResourceLocation location) { return new ResourceKey<>(location); }
}
