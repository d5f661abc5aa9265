/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final FoodData foodData = new FoodData();
    /** survival / creative / spectator */
    public String gameMode = "survival";

    protected Player(Level level) { super(level); }

    public FoodData getFoodData() { return foodData; }
    public boolean isCreative() { return "creative".equals(gameMode); }
    public boolean isSpectator() { return "spectator".equals(gameMode); }
    @Override public Component getName() { return Component.literal("Player"); }
    public abstract void sendSystemMessage(Component message);
}
